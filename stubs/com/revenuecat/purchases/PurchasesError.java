/* Stand-in for RevenueCat's PurchasesError: the message of a refused or failed request. */
package com.revenuecat.purchases;

public class PurchasesError {
    private final String message;

    public PurchasesError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
