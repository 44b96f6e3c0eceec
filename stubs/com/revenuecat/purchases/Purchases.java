/*
 * Stand-in for RevenueCat's Purchases (a billing service, not rebuilt here); it answers unpaid.
 * Offerings come from the data file offerings.json beside this class (a class-path resource).
 * Every purchase is refused with a PurchasesError; restoring or reading customer info finds no
 * active entitlement. Callbacks are posted to the main looper, after the call returns, as the
 * SDK's answers arrive from the store. Only test code can grant an entitlement, through the
 * package-private field entitlements.
 */
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.GoogleProrationMode;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Purchases {
    private static final String TAG = "Purchases";
    private static Purchases sharedInstance;

    /** Entitlements by identifier. Empty here; only a test in this package puts one in. */
    final Map<String, EntitlementInfo> entitlements = new HashMap<>();

    public static synchronized Purchases getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new Purchases();
        }
        return sharedInstance;
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        Map<String, Package> packages = new LinkedHashMap<>();
        try (InputStream in = Purchases.class.getResourceAsStream("offerings.json")) {
            for (JsonNode item : new ObjectMapper().readTree(in).get("packages")) {
                StoreProduct product = new StoreProduct(item.get("productId").asText(), item.get("description").asText(),
                        new Price(item.get("price").asText(), item.get("currencyCode").asText()));
                packages.put(item.get("identifier").asText(), new Package(product));
            }
        } catch (Exception e) {
            Log.e(TAG, "offerings.json: " + e);
            dispatch(() -> callback.onError(new PurchasesError("There was a problem with the store.")));
            return;
        }
        Offerings offerings = new Offerings(new Offering(packages));
        dispatch(() -> callback.onReceived(offerings));
    }

    public void purchasePackage(Activity activity, Package packageToPurchase, PurchaseCallback callback) {
        Log.d(TAG, "purchasePackage " + packageToPurchase.getProduct().getSku() + " refused");
        dispatch(() -> callback.onError(new PurchasesError("Purchases are not available."), false));
    }

    /** Change of subscription from oldProductId to packageToPurchase; refused like every purchase. */
    public void purchasePackage(Activity activity, Package packageToPurchase, String oldProductId,
                                GoogleProrationMode googleProrationMode, PurchaseCallback callback) {
        Log.d(TAG, "purchasePackage " + oldProductId + " -> " + packageToPurchase.getProduct().getSku()
                + " (" + googleProrationMode + ") refused");
        dispatch(() -> callback.onError(new PurchasesError("Purchases are not available."), false));
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        getCustomerInfo(callback);
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        CustomerInfo customerInfo = new CustomerInfo(new EntitlementInfos(new HashMap<>(entitlements)));
        dispatch(() -> callback.onReceived(customerInfo));
    }

    private static void dispatch(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
