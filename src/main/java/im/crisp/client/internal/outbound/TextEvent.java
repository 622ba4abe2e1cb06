/*
 * Holds one text string under the event name "text"; the value is not checked and may be null.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.OutboundEvent;

public final class TextEvent extends OutboundEvent {

    private final String text;

    public TextEvent(String text) {
        this.text = text;
    }

    @NonNull
    @Override
    public String getName() {
        return "text";
    }
}
