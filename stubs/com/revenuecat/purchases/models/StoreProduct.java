/* Stand-in for RevenueCat's StoreProduct: a subscription product read from offerings.json. */
package com.revenuecat.purchases.models;

/**
 * A plain class here, unlike RevenueCat's StoreProduct interface.
 */
public class StoreProduct {
    private final String productId;
    private final String description;
    private final Price price;

    public StoreProduct(String productId, String description, Price price) {
        this.productId = productId;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    public Price getPrice() {
        return price;
    }

    public PurchasingData getPurchasingData() {
        return new PurchasingData(productId);
    }
}
