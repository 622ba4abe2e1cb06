/*
 * A checked exception whose message is the reason string as passed in.
 */
package im.crisp.client.internal.errors;

/**
 * An error the relay answered with; the message is the relay's error reason.
 */
public final class ServerException extends Exception {

    public ServerException(String reason) {
        super(reason);
    }
}
