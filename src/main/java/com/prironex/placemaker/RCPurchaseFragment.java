/*
 * Shows the subscription paywall: three tier buttons, plus buttons to restore purchases and to
 * open the store's subscription page. onCreateView binds the views and calls updateOfferings,
 * which asks the Purchases shared instance for the current offering asynchronously and stores its
 * three monthly packages. updateButtons runs right away and again when that result arrives. Until
 * all three packages are known, every tier button reads "Loading..." and is disabled. After that,
 * the highest active entitlement given through the setters decides which button shows the current
 * plan and which become upgrades or downgrades, with each click going to the hosting
 * MainActivity's makePurchase.
 */
package com.prironex.placemaker;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.GoogleProrationMode;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.Date;

/**
 * The paywall containing all offered products
 */

public class RCPurchaseFragment extends Fragment {

    private static final String TAG = "RCPurchaseFragment";
    /**
     * Tier buttons and packages come in threes, matching the stop-count limits in the button
     * texts. The buttons are bound in onCreateView, and the packages stay null until the offerings
     * arrive.
     */
    private Button over150purchasebutton;
    private Button upto150purchasebutton;
    private Button upto25purchasebutton;
    private Button manageSubscriptionButton;
    private Button restorePurchasesButton;
    private com.revenuecat.purchases.Package over150Package;
    private com.revenuecat.purchases.Package upto150Package;
    private com.revenuecat.purchases.Package upto25Package;
    /**
     * Entitlements supplied from outside; null or inactive means the user does not hold that tier.
     */
    private EntitlementInfo upto25Entitlement;
    private EntitlementInfo upto150Entitlement;
    private EntitlementInfo over150Entitlement;
    /**
     * Default-pattern formatter for the renew and expiry dates shown on the current-plan button.
     */
    private java.text.DateFormat dateFormatter = new java.text.SimpleDateFormat();


    /**
     * The entitlement setters only take effect when updateButtons runs, that is when the view is
     * created and when the offerings arrive.
     */
    public void setUpto25Entitlement(EntitlementInfo upto25Entitlement) {

        this.upto25Entitlement=upto25Entitlement;

    }

    public void setUpto150Entitlement(EntitlementInfo upto150Entitlement) {

        this.upto150Entitlement=upto150Entitlement;

    }

    public void setOver150Entitlement(EntitlementInfo over150Entitlement) {

        this.over150Entitlement=over150Entitlement;

    }

    /**
     * The click handlers here and in updateButtons cast the host to MainActivity, so the host must
     * be a MainActivity; any other host makes the cast throw.
     */
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.rcpurchase, container, false);

        upto25purchasebutton = view.findViewById(R.id.upto25purchasebutton);
        upto150purchasebutton = view.findViewById(R.id.upto150purchasebutton);
        over150purchasebutton = view.findViewById(R.id.over150purchasebutton);

        manageSubscriptionButton = view.findViewById(R.id.manageSubscriptionButton);

        restorePurchasesButton = view.findViewById(R.id.restorePurchasesbutton);

        manageSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGooglePlaySubscriptionManagement();
            }
        });

        restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity) getActivity()).restorePurchases();

            }
        });

        // Runs after every button is bound, because updateButtons writes to all three tier buttons
        // straight away.
        updateOfferings();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    private void updateOfferings() {

        Purchases.getSharedInstance().getOfferings( new ReceiveOfferingsCallback() {

            public void onReceived(@NonNull Offerings offerings) {

                // With no current offering the packages are left as they were, so buttons that
                // were loading stay loading.
                if (offerings.getCurrent() != null) {

                    upto25Package = offerings.getCurrent().get("upto25monthly");
                    upto150Package = offerings.getCurrent().get("upto150monthly");
                    over150Package = offerings.getCurrent().get("over150monthly");

                }
                updateButtons();

            }

            public void onError(@NonNull PurchasesError error) {
                // Buttons keep whatever the last updateButtons call showed, which is "Loading..."
                // if no offering was ever loaded. The error is shown as an alert.
                Log.e(TAG, "Error loading current offering" + error.getMessage());

                displayPurchaseError(error);
            }



        });

        // Fills the buttons from the packages known at this moment, which is "Loading..." on a
        // fresh fragment, ahead of the asynchronous result.
        updateButtons();

    }

    /**
     * Builds a fresh formatter on each call, with the same default pattern as dateFormatter.
     */
    private String formatDate(Date date) {
        java.text.DateFormat df = new java.text.SimpleDateFormat();
        return df.format(date);
    }

    /**
     * Branches follow tier order: an active over150 entitlement wins over upto150, which wins over
     * upto25, and with none active each button simply offers its package. Upgrades charge the
     * prorated price at once; downgrades use DEFERRED. Each of these passes the current tier's
     * product id as the old SKU to replace. Example: with upto150 active, the over150 button
     * upgrades immediately, the upto150 button shows its date and is disabled, and the upto25
     * button downgrades with DEFERRED.
     */
    @SuppressLint("SetTextI18n")
    private void updateButtons() {
        if (upto25Package != null
                && upto150Package != null
                && over150Package !=null) {

            if (over150Entitlement != null && over150Entitlement.isActive()) {

                String purchaseCopy;

                // getWillRenew false means no renewal is scheduled, so the text names the
                // expiration date instead of a renewal date.
                if (over150Entitlement.getWillRenew()) {

                    purchaseCopy= "Over 150 stops per list subscription active\nrenews "
                            + dateFormatter.format(over150Entitlement.getExpirationDate());

                } else {

                    purchaseCopy= "Over 150 stops per list subscription active\nexpires "
                            + dateFormatter.format(over150Entitlement.getExpirationDate());
                }

                over150purchasebutton.setText(purchaseCopy);
                over150purchasebutton.setEnabled(false);


                upto150purchasebutton.setText("Downgrade to Up to 150 stops per list");
                upto150purchasebutton.setEnabled(true);
                upto150purchasebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The product id is read at click time and names the over150 subscription
                        // that this purchase replaces.
                        String oldSKU = over150Package.getProduct()
                                .getPurchasingData().getProductId();

                        // DEFERRED keeps the current tier until its period ends, and only then
                        // switches to the chosen one.
                        GoogleProrationMode googleProrationMode =
                                GoogleProrationMode.DEFERRED;

                        ((MainActivity)getActivity())
                                .makePurchase(upto150Package
                                        ,oldSKU,googleProrationMode);
                    }
                });



                upto25purchasebutton.setText("Downgrade to Up to 25 stops per list");
                upto25purchasebutton.setEnabled(true);
                upto25purchasebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oldSKU = over150Package.getProduct()
                                .getPurchasingData().getProductId();

                        GoogleProrationMode googleProrationMode =
                                GoogleProrationMode.DEFERRED;


                        ((MainActivity)getActivity())
                                .makePurchase(upto25Package
                                        ,oldSKU,googleProrationMode);
                    }
                });

            } else if (upto150Entitlement != null && upto150Entitlement.isActive()) {

                String purchaseCopy;
                if (upto150Entitlement.getWillRenew()) {

                    purchaseCopy= "Up to 150 stops per list subscription active\nrenews "
                            + dateFormatter.format(upto150Entitlement.getExpirationDate());

                } else {

                    purchaseCopy= "Up to 150 stops per list subscription active\nexpires "
                            + dateFormatter.format(upto150Entitlement.getExpirationDate());
                }

                over150purchasebutton.setText("Upgrade to Over 150 stops per list");
                over150purchasebutton.setEnabled(true);
                over150purchasebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oldSKU = upto150Package.getProduct()
                                .getPurchasingData().getProductId();

                        // The upgrade takes effect at once, and the prorated price for the rest of
                        // the current period is charged.
                        GoogleProrationMode googleProrationMode =
                                GoogleProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE;

                        ((MainActivity)getActivity())
                                .makePurchase(over150Package
                                        ,oldSKU,googleProrationMode);
                    }
                });



                upto150purchasebutton.setText(purchaseCopy);
                upto150purchasebutton.setEnabled(false);


                upto25purchasebutton.setText("Downgrade to Up to 25 stops per list");
                upto25purchasebutton.setEnabled(true);
                upto25purchasebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oldSKU = upto150Package.getProduct()
                                .getPurchasingData().getProductId();

                        GoogleProrationMode googleProrationMode =
                                GoogleProrationMode.DEFERRED;

                        ((MainActivity)getActivity())
                                .makePurchase(upto25Package
                                        ,oldSKU,googleProrationMode);
                    }
                });

            } else if (upto25Entitlement != null && upto25Entitlement.isActive()) {

                String purchaseCopy;

                if (upto25Entitlement.getWillRenew()) {

                    purchaseCopy= "Up to 25 stops per list subscription active\nrenews "
                            + dateFormatter.format(upto25Entitlement.getExpirationDate());

                } else {

                    purchaseCopy= "Up to 25 stops per list subscription active\nexpires "
                            + dateFormatter.format(upto25Entitlement.getExpirationDate());
                }

                // Disabled, like the current-plan button in the other branches, while its text
                // carries the renew or expiry date.
                upto25purchasebutton.setText(purchaseCopy);

                upto25purchasebutton.setEnabled(false);


                if (upto150Entitlement == null || !upto150Entitlement.isActive()) {

                    over150purchasebutton.setText("Upgrade to Over 150 stops per list");
                    over150purchasebutton.setEnabled(true);
                    over150purchasebutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The old SKU is the upto25 product, which this upgrade replaces
                            // immediately.
                            String oldSKU = upto25Package.getProduct()
                                                          .getPurchasingData().getProductId();

                            GoogleProrationMode googleProrationMode =
                                    GoogleProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE;


                            ((MainActivity)getActivity())
                                    .makePurchase(over150Package
                                            ,oldSKU,googleProrationMode);
                        }
                    });




                    upto150purchasebutton.setText("Upgrade To Up to 150 stops per list");
                    upto150purchasebutton.setEnabled(true);
                    upto150purchasebutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String oldSKU = upto25Package.getProduct()
                                    .getPurchasingData().getProductId();

                            GoogleProrationMode googleProrationMode =
                                    GoogleProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE;


                            ((MainActivity)getActivity())
                                    .makePurchase(upto150Package
                                            ,oldSKU,googleProrationMode);
                        }
                    });
                }

            } else {

                // With no active entitlement there is no old SKU, so each button offers its
                // package as a plain new purchase.
                setupPackageButton(upto25Package,
                        upto25purchasebutton);
                setupPackageButton(upto150Package,
                        upto150purchasebutton);
                setupPackageButton(over150Package,
                        over150purchasebutton);

            }
        }else{
            // Reached while any of the three packages is still null, including the first call from
            // updateOfferings.
            upto25purchasebutton.setText("Loading...");
            upto25purchasebutton.setEnabled(false);

            upto150purchasebutton.setText("Loading...");
            upto150purchasebutton.setEnabled(false);

            over150purchasebutton.setText("Loading...");
            over150purchasebutton.setEnabled(false);
        }
    }

    /**
     * Stores the button label in the view's tag, e.g. description "Monthly" with price "$4.99"
     * gives "Monthly $4.99". showLoading(false) then copies that label to the text and enables the
     * button. A null package leaves the button untouched and only logs.
     */
    private void setupPackageButton(com.revenuecat.purchases.Package aPackage,
                                    Button buttonView) {
        if (aPackage != null) {
            StoreProduct product = aPackage.getProduct();
            String subscriptionOptionText = product.getDescription();
            buttonView.setTag(subscriptionOptionText + " " + product.getPrice().getFormatted());
            showLoading(buttonView, false);
            buttonView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    ((MainActivity) getActivity()).makePurchase(aPackage);
                }
            });
        } else {
            Log.e("Purchases Sample", "Error loading package");
        }
    }


    /**
     * getActivity is null once the fragment is detached, which can happen before an asynchronous
     * error arrives; the alert is skipped then.
     */
    private void displayPurchaseError(PurchasesError error) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.displayAlert("Purchase Error", error.getMessage());
        }
    }

    /**
     * The tag set by setupPackageButton is the only source of the non-loading text, so it has to
     * be set first. On an untagged button, false casts null and the button shows empty text.
     */
    private void showLoading(Button buttonView, boolean isLoading) {
        String text;
        if (isLoading) {
            text = "Loading...";
        } else {
            text = (String) buttonView.getTag();
        }
        buttonView.setText(text);
        buttonView.setEnabled(!isLoading);
    }

    /**
     * Picks a sku to link to: the upto150 product when that entitlement is active and its package
     * has loaded, otherwise the upto25 product whenever that package has loaded. With a sku the
     * link adds the encoded sku and this app's package name; without one it opens the general
     * subscriptions page.
     */
    private void openGooglePlaySubscriptionManagement() {
        String sku = null;
        if (upto150Entitlement != null
                && upto150Entitlement.isActive()
                && upto150Package != null) {

            sku = upto150Package.getProduct().getSku();

        } else if (upto25Package != null) {

            sku = upto25Package.getProduct().getSku();

        }

        String url = "https://play.google.com/store/account/subscriptions";
        if (sku != null) {
            // Uri.encode escapes characters in the sku that would otherwise break the query
            // string.
            url += "?sku=" + Uri.encode(sku) + "&package=" + requireContext().getPackageName();
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException exception) {
            Log.e(TAG, exception.getMessage());
            ((MainActivity) getActivity()).displayAlert("Error", "Can't open the browser.");
        }
    }


}
