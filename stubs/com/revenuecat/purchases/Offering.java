/* Stand-in for RevenueCat's Offering: its packages by identifier. */
package com.revenuecat.purchases;

import java.util.Map;

public class Offering {
    private final Map<String, Package> packages;

    Offering(Map<String, Package> packages) {
        this.packages = packages;
    }

    /** The package with this identifier, or null. */
    public Package get(String identifier) {
        return packages.get(identifier);
    }
}
