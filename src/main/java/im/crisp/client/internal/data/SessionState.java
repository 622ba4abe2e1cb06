/*
 * Mutable session state holding the last sender, the waiting and active flags, the rating and
 * comment, and three statuses whose constants map to JSON strings through SerializedName. Setters
 * overwrite without checks. Only setActive reports whether the value changed, so a caller can
 * react to real transitions alone. The feedback status drives three queries: whether any status is
 * set, whether feedback was requested (DEFAULT), and whether the rating panel is hidden.
 */
package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The session's state that the SDK and the relay keep in sync.
 */
public final class SessionState implements Serializable {

    public static final class Status {

        public enum Game {
            @SerializedName("possible") POSSIBLE,
            @SerializedName("already_played_or_declined") ALREADY_PLAYED_OR_DECLINED
        }

        public enum Feedback {
            /** Requested, not answered yet. */
            @SerializedName("default") DEFAULT,
            @SerializedName("rate") RATE,
            @SerializedName("ignore") IGNORE,
            @SerializedName("submitted") SUBMITTED
        }

        public enum Chat {
            @SerializedName("opened") OPENED,
            @SerializedName("closed") CLOSED
        }

        private Status() {
        }
    }

    @Nullable
    private MessageAuthor lastSender;

    private boolean waiting;

    private boolean active;

    /**
     * Stays 0 until set. setRating stores any int as given.
     */
    private int rating;

    @Nullable
    private String comment;

    @Nullable
    private Status.Game game;

    @Nullable
    private Status.Feedback feedback;

    @Nullable
    private Status.Chat chat;

    @Nullable
    public MessageAuthor getLastSender() {
        return lastSender;
    }

    public void setLastSender(@Nullable MessageAuthor lastSender) {
        this.lastSender = lastSender;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    /**
     * @return whether the state changed.
     */
    public boolean setActive(boolean active) {
        // Compares before writing, so setActive(true) on an already active state returns false.
        boolean changed = this.active != active;
        this.active = active;
        return changed;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    /**
     * A null game status counts as not possible.
     */
    public boolean isGamePossible() {
        return game == Status.Game.POSSIBLE;
    }

    public void setGame(@Nullable Status.Game game) {
        this.game = game;
    }

    public boolean hasFeedback() {
        return feedback != null;
    }

    public boolean isFeedbackRequested() {
        // False for null and for every status other than DEFAULT.
        return feedback == Status.Feedback.DEFAULT;
    }

    /**
     * The rating panel shows only while the visitor rates.
     */
    public boolean isFeedbackHidden() {
        // Hidden for every value but RATE, null included. DEFAULT, IGNORE and SUBMITTED all hide
        // it.
        return feedback != Status.Feedback.RATE;
    }

    public void setFeedback(@Nullable Status.Feedback feedback) {
        this.feedback = feedback;
    }

    public void setChatStatus(@Nullable Status.Chat chat) {
        this.chat = chat;
    }
}
