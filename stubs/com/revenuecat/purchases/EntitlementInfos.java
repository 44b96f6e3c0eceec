/* Stand-in for RevenueCat's EntitlementInfos: entitlements by identifier. */
package com.revenuecat.purchases;

import java.util.Map;

public class EntitlementInfos {
    private final Map<String, EntitlementInfo> all;

    EntitlementInfos(Map<String, EntitlementInfo> all) {
        this.all = all;
    }

    /** The entitlement with this identifier, or null. */
    public EntitlementInfo get(String identifier) {
        return all.get(identifier);
    }
}
