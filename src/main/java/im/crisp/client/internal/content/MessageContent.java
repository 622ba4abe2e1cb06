/*
 * Base of the internal message contents; pickers and fields override isPending to wait for an
 * answer.
 */
package im.crisp.client.internal.content;

import im.crisp.client.external.data.message.content.Content;

public abstract class MessageContent extends Content {

    /**
     * Tells whether the content still waits for the visitor's answer.
     */
    public boolean isPending() {
        return false;
    }
}
