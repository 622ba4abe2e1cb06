/*
 * Holds its referent weakly but compares by the referent's identity, so two wrappers of one live
 * object are equal and hash alike.
 */
package im.crisp.client.internal.util;

import java.lang.ref.WeakReference;

/**
 * A weak reference equal to another one holding the same object.
 */
public final class EqualWeakReference<T> extends WeakReference<T> {

    public EqualWeakReference(T referent) {
        super(referent);
    }

    @Override
    public boolean equals(Object o) {
        // A cleared reference holds null, so any two cleared ones compare equal; they also hash to
        // 0.
        return o instanceof EqualWeakReference && ((EqualWeakReference<?>) o).get() == get();
    }

    @Override
    public int hashCode() {
        T referent = get();
        return referent != null ? referent.hashCode() : 0;
    }
}
