/*
 * Plain text message content; text starts empty, so content read by Gson without a text keeps an
 * empty string.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

public final class TextContent extends MessageContent {

    @NonNull
    private String text = "";

    private TextContent() {
    }

    public TextContent(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text;
    }
}
