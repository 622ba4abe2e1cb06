/*
 * A checked exception holding the Runnable that repeats the failed work. A catcher runs
 * getRetryAction to try again.
 */
package im.crisp.client.internal.errors;

import androidx.annotation.NonNull;

/**
 * A failure that the user can retry: carries the action that retries it.
 */
public final class RetryException extends Exception {

    /**
     * Transient, so the action is not written when the exception is serialized.
     */
    @NonNull
    private final transient Runnable retryAction;

    public RetryException(@NonNull Runnable retryAction) {
        super("retry");
        this.retryAction = retryAction;
    }

    @NonNull
    public Runnable getRetryAction() {
        return retryAction;
    }
}
