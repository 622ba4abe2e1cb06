/*
 * Immutable text-and-colour pair; Gson writes the colour under its lower-case @SerializedName
 * value, so GREEN becomes green, and reads it back from that.
 */
package im.crisp.client.external.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Something the visitor did, pushed to the session's timeline.
 */
public final class SessionEvent {

    /**
     * Each constant's name on the wire comes from its annotation, not from the Java name.
     */
    public enum Color {
        @SerializedName("red") RED,
        @SerializedName("orange") ORANGE,
        @SerializedName("yellow") YELLOW,
        @SerializedName("green") GREEN,
        @SerializedName("blue") BLUE,
        @SerializedName("purple") PURPLE,
        @SerializedName("pink") PINK,
        @SerializedName("brown") BROWN,
        @SerializedName("grey") GREY,
        @SerializedName("black") BLACK
    }

    @NonNull
    private final String text;

    @NonNull
    private final Color color;

    public SessionEvent(@NonNull String text, @NonNull Color color) {
        this.text = text;
        this.color = color;
    }
}
