/*
 * Sets the session company under "session:set_company". The Company object is held as given,
 * neither copied nor checked for null.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.events.OutboundEvent;

public final class SessionSetCompanyEvent extends OutboundEvent {

    private final Company company;

    public SessionSetCompanyEvent(Company company) {
        this.company = company;
    }

    @NonNull
    @Override
    public String getName() {
        return "session:set_company";
    }
}
