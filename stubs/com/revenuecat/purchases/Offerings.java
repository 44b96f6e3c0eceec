/* Stand-in for RevenueCat's Offerings: holds the current Offering read by Purchases. */
package com.revenuecat.purchases;

public class Offerings {
    private final Offering current;

    Offerings(Offering current) {
        this.current = current;
    }

    public Offering getCurrent() {
        return current;
    }
}
