package com.revenuecat.purchases;

import java.util.Date;

/**
 * Test code only: gives the billing stand-in's customer an active entitlement, or takes them all
 * back. Main code never reaches this.
 */
public class TestCustomer {

    public static void grant(String identifier, Date expirationDate) {
        Purchases.getSharedInstance().entitlements.put(identifier, new EntitlementInfo(true, true, expirationDate));
    }

    public static void clear() {
        Purchases.getSharedInstance().entitlements.clear();
    }
}
