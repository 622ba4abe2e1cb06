/*
 * Immutable value handed to the app's callbacks: fingerprint, content, timestamp and whether the
 * visitor sent it, all set once in the constructor.
 */
package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.message.content.Content;

import java.util.Date;

/**
 * A message of the conversation, as the app's callbacks receive it.
 */
public final class Message {

    private final long fingerprint;

    @NonNull
    private final Content content;

    @NonNull
    private final Date timestamp;

    private final boolean fromUser;

    /**
     * Stores the arguments as given, with no checks and no copies, so the caller's Date object is
     * shared.
     */
    public Message(long fingerprint, @NonNull Content content, @NonNull Date timestamp, boolean fromUser) {
        this.fingerprint = fingerprint;
        this.content = content;
        this.timestamp = timestamp;
        this.fromUser = fromUser;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    @NonNull
    public Content getContent() {
        return content;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * True for the visitor's messages, false for the operator's.
     */
    public boolean isFromUser() {
        return fromUser;
    }
}
