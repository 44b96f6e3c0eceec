/*
 * Stand-in for RevenueCat's EntitlementInfo. Only test code in this package creates one (the
 * constructor is package-private); the stand-in itself grants none.
 */
package com.revenuecat.purchases;

import java.util.Date;

public class EntitlementInfo {
    private final boolean active;
    private final boolean willRenew;
    private final Date expirationDate;

    EntitlementInfo(boolean active, boolean willRenew, Date expirationDate) {
        this.active = active;
        this.willRenew = willRenew;
        this.expirationDate = expirationDate;
    }

    public boolean isActive() {
        return active;
    }

    public boolean getWillRenew() {
        return willRenew;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
