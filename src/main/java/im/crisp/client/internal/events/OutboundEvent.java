/*
 * An abstract base with one abstract name getter and no state of its own.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

/**
 * An event sent to the relay under {@link #getName()}; its fields are the frame's data.
 */
public abstract class OutboundEvent {

    @NonNull
    public abstract String getName();
}
