/*
 * Syncs either the session state or a list of messages under "session:sync:state". The constructor
 * is private, and each of the three factories sets exactly one of state and messages, leaving the
 * other null. A single message goes through the list factory as a one-element list.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.events.OutboundEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the relay's copy of the session state, or of messages' states, in step with this device.
 */
public final class StateSyncEvent extends OutboundEvent {

    @Nullable
    private SessionState state;

    @Nullable
    private ArrayList<ChatMessage> messages;

    private StateSyncEvent() {
    }

    @NonNull
    public static StateSyncEvent of(@NonNull SessionState state) {
        StateSyncEvent event = new StateSyncEvent();
        event.state = state;
        return event;
    }

    @NonNull
    public static StateSyncEvent of(@NonNull ChatMessage message) {
        return of(Collections.singletonList(message));
    }

    @NonNull
    public static StateSyncEvent of(@NonNull List<ChatMessage> messages) {
        StateSyncEvent event = new StateSyncEvent();
        // Copying gives the event its own mutable ArrayList, even when the input is the immutable
        // one-element list from singletonList.
        event.messages = new ArrayList<>(messages);
        return event;
    }

    @NonNull
    @Override
    public String getName() {
        return "session:sync:state";
    }
}
