/*
 * Tells whether the operator began or stopped typing; the wire strings "start" and "stop" map onto
 * State through SerializedName.
 */
package im.crisp.client.internal.inbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.events.InboundEvent;

/**
 * The operator started or stopped typing.
 */
public final class MessageComposeReceivedEvent extends InboundEvent {

    public static final String NAME = "message:compose:received";

    public enum State {
        @SerializedName("start") START,
        @SerializedName("stop") STOP
    }

    /**
     * Named type to match the payload key, but exposed as getState; it is null when the payload
     * carries no value or an unknown one.
     */
    private State type;

    private MessageComposeReceivedEvent() {
        super(NAME);
    }

    public State getState() {
        return type;
    }
}
