/*
 * Free-text field content: the visitor's answer lives in value, and the field stays pending until
 * value holds at least one character.
 */
package im.crisp.client.internal.content;

import androidx.annotation.Nullable;

public final class FieldContent extends MessageContent {

    private String text;

    /**
     * The hint shown in the empty field.
     */
    private String explain;

    @Nullable
    private String value;

    private FieldContent() {
    }

    public String getText() {
        return text;
    }

    public String getExplain() {
        return explain;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    public void setValue(@Nullable String value) {
        this.value = value;
    }

    @Override
    public boolean isPending() {
        // An answer of " " counts as given; only null or "" keeps the field pending.
        return value == null || value.isEmpty();
    }
}
