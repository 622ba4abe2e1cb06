/*
 * Builds its message from the given name, so "rating" gives "rating is not available".
 */
package im.crisp.client.internal.errors;

/**
 * Thrown when a setting is read before it was set.
 */
public final class UnavailableException extends Exception {

    public UnavailableException(String what) {
        super(what + " is not available");
    }
}
