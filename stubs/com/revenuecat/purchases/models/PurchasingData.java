/* Stand-in for RevenueCat's PurchasingData: the store product id used to buy or replace it. */
package com.revenuecat.purchases.models;

public class PurchasingData {
    private final String productId;

    public PurchasingData(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
