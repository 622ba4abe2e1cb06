/*
 * Audio message content read by Gson: the recording's address and its length, built only through
 * the private constructor.
 */
package im.crisp.client.internal.content;

import java.net.URL;

public final class AudioContent extends MessageContent {

    private URL url;

    /**
     * Length in seconds.
     */
    private int duration;

    private AudioContent() {
    }

    public URL getUrl() {
        return url;
    }

    public int getDuration() {
        return duration;
    }
}
