/*
 * Reports a compose state change, start or stop, under "message:compose:send", together with an
 * excerpt of the typed text.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.events.OutboundEvent;

/**
 * The visitor started or stopped typing.
 */
public final class MessageComposeSendEvent extends OutboundEvent {

    public enum State {
        /**
         * When serialized with Gson, START is written as "start" and STOP as "stop", not as the
         * constant names.
         */
        @SerializedName("start") START,
        @SerializedName("stop") STOP
    }

    private final State type;

    /**
     * The constructor does not check it, so it may be null.
     */
    private final String excerpt;

    public MessageComposeSendEvent(String excerpt, @NonNull State type) {
        this.excerpt = excerpt;
        this.type = type;
    }

    @NonNull
    @Override
    public String getName() {
        return "message:compose:send";
    }
}
