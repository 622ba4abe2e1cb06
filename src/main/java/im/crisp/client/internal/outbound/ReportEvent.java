/*
 * Reports the session under "session:report" with a numeric code and a reason text; neither is
 * checked, and the reason may be null.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.OutboundEvent;

public final class ReportEvent extends OutboundEvent {

    private final int code;

    private final String reason;

    public ReportEvent(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    @NonNull
    @Override
    public String getName() {
        return "session:report";
    }
}
