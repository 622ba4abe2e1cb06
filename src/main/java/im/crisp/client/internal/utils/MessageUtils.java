/*
 * Marks the chat's local-only messages and the dates that pin them to the ends of the message
 * list.
 */
package im.crisp.client.internal.utils;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.ChatMessage;

import java.util.Date;

public final class MessageUtils {

    /**
     * Date of the welcome message: before every other message, shown without a date header.
     */
    public static final Date HIDDEN_DATE_PRIMARY = new Date(0L);

    /**
     * Date of the typing message: after every other message, shown without a date header.
     */
    public static final Date HIDDEN_DATE_SECONDARY = new Date(253402300799000L);

    /**
     * Sorting by date places these messages first and last only if every other message's date
     * falls between these two values.
     */
    private MessageUtils() {
    }

    /**
     * Tells whether the message is one of the fixed local messages (welcome, contact request,
     * typing, game, feedback), which live on this device only.
     */
    public static boolean isHidden(@NonNull ChatMessage message) {
        // Any fingerprint of zero or above counts as an ordinary message.
        return message.getFingerprint() < 0;
    }
}
