/* Stand-in for RevenueCat's StoreTransaction: only a type of PurchaseCallback; never created. */
package com.revenuecat.purchases.models;

public class StoreTransaction {
    private StoreTransaction() {
    }
}
