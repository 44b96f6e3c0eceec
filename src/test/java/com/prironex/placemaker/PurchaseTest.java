/*
 * Drives the subscriptions screen of MainActivity under Robolectric with native graphics, opening
 * it through the options menu and calling TestApp.settle after each action so the work it starts
 * runs before anything is checked. The helpers read back button labels and states, the latest
 * dialog, and the log lines tagged "Purchases" that record which purchase or product change was
 * asked for and refused. TestCustomer keeps granted tiers across tests, so the @After method
 * clears them after every test. The last test grants tiers and presses restore so the screen shows
 * them as active.
 */
package com.prironex.placemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.revenuecat.purchases.TestCustomer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

/**
 * The subscriptions screen, reached from the menu, on the billing stand-in that answers
 * unpaid (offerings from its offerings.json, purchases refused, restore finding nothing active).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest {

    @After
    public void unpaid() {
        // TestCustomer is reached through static calls only, so a tier granted in one test would
        // otherwise still be active in the next.
        TestCustomer.clear();
    }

    /**
     * Opens the screen the way a user does, through the menu item; settling before returning lets
     * the screen load its packages and label its buttons.
     */
    private static MainActivity openSubscriptions() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_subscriptions));
        TestApp.settle();
        return activity;
    }

    private static Button button(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Reads the title through the appcompat title view and the text through the platform message
     * view, so it fits dialogs built with the AppCompat alert builder.
     */
    private static void assertAlert(String title, String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * The unpaid state: all three tiers show their name and monthly price, and each button can be
     * tapped.
     */
    private static void assertOffered(MainActivity activity) {
        assertEquals("Up to 25 stops per list, monthly $2.99", button(activity, R.id.upto25purchasebutton).getText());
        assertEquals("Up to 150 stops per list, monthly $9.99", button(activity, R.id.upto150purchasebutton).getText());
        assertEquals("Over 150 stops per list, monthly $19.99", button(activity, R.id.over150purchasebutton).getText());
        assertTrue(button(activity, R.id.upto25purchasebutton).isEnabled());
        assertTrue(button(activity, R.id.upto150purchasebutton).isEnabled());
        assertTrue(button(activity, R.id.over150purchasebutton).isEnabled());
    }

    /**
     * Looks for an exact match among the lines logged under the "Purchases" tag, so the message
     * must include the product names and any replacement mode word for word.
     */
    private static boolean storeLogged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Purchases")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void subscriptionsShowsThePackagesOverTheMainScreenUntilBack() throws Exception {
        MainActivity activity = openSubscriptions();
        assertOffered(activity);

        // Opaque: the add button below neither shows through nor takes a tap.
        View fab = activity.findViewById(R.id.fab);
        View root = activity.getWindow().getDecorView();
        int[] at = new int[2];
        fab.getLocationInWindow(at);
        // A point a quarter of the button's width in from its left edge and halfway down, so
        // inside its bounds; a button at (900, 1700) sized 160 by 160 gives (940, 1780).
        int x = at[0] + fab.getWidth() / 4;
        int y = at[1] + fab.getHeight() / 2;
        // Drawing the whole decor view into a bitmap gives real pixels only because of the native
        // graphics mode; white at the point means the screen's background covers the button.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        assertEquals(Color.WHITE, shot.getPixel(x, y));
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap; the purchase buttons still
        // shown afterwards confirm that the tap was taken by the subscriptions screen and left it
        // in place.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.settle();
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertTrue(button(activity, R.id.upto25purchasebutton).isShown());

        // Back removes the subscriptions screen from the view tree, so its buttons are no longer
        // found, while the main screen's button stays visible.
        activity.onBackPressed();
        TestApp.settle();
        assertNull(activity.findViewById(R.id.upto25purchasebutton));
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void tappingAPackageEndsInThePurchaseError() throws Exception {
        MainActivity activity = openSubscriptions();
        button(activity, R.id.upto150purchasebutton).performClick();
        TestApp.settle();
        assertAlert("Purchase Error", "Purchases are not available.");
        // The log line names the tapped package, which shows the refusal came from the purchase
        // call and not from an earlier step.
        assertTrue(storeLogged("purchasePackage upto150_monthly refused"));
    }

    @Test
    public void restoreFindsNothingActiveAndThePackagesStayOffered() throws Exception {
        MainActivity activity = openSubscriptions();
        button(activity, R.id.restorePurchasesbutton).performClick();
        TestApp.settle();
        // Restore with nothing active opens no dialog at all, not even an error.
        assertNull(ShadowDialog.getLatestDialog());
        assertOffered(activity);
    }

    @Test
    public void manageSubscriptionOpensTheStorePageOrSaysItCannot() throws Exception {
        MainActivity activity = openSubscriptions();
        button(activity, R.id.manageSubscriptionButton).performClick();
        // With no tier active, the manage button names the lowest tier's product in the view
        // intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=upto25_monthly&package=com.prironex.placemaker",
                intent.getDataString());

        // From here on, startActivity throws when no activity resolves the intent, and the screen
        // answers that with the error alert.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button(activity, R.id.manageSubscriptionButton).performClick();
        TestApp.settle();
        assertAlert("Error", "Can't open the browser.");
    }

    /**
     * With an active tier (granted by test code only), restore shows it, the other tiers change
     * the subscription through the overload (upgrades at once, downgrades deferred), refused too,
     * and manage names the active upto150 product.
     */
    @Test
    public void activeTierChangesTheSubscriptionAndIsRefused() throws Exception {
        MainActivity activity = openSubscriptions();
        // Pressing restore after the grant makes the screen read the granted tier with its renewal
        // date.
        TestCustomer.grant("upto25", new Date(System.currentTimeMillis() + 86400000L));
        button(activity, R.id.restorePurchasesbutton).performClick();
        TestApp.settle();
        assertTrue(button(activity, R.id.upto25purchasebutton).getText().toString()
                .startsWith("Up to 25 stops per list subscription active\nrenews "));
        assertFalse(button(activity, R.id.upto25purchasebutton).isEnabled());
        assertEquals("Upgrade To Up to 150 stops per list", button(activity, R.id.upto150purchasebutton).getText());
        button(activity, R.id.upto150purchasebutton).performClick();
        TestApp.settle();
        assertAlert("Purchase Error", "Purchases are not available.");
        // Going from upto25 to upto150 counts as an upgrade, so it is requested with the
        // immediate, prorated replacement mode.
        assertTrue(storeLogged("purchasePackage upto25_monthly -> upto150_monthly (IMMEDIATE_AND_CHARGE_PRORATED_PRICE) refused"));

        // Without clearing, upto25 stays granted as well; the screen takes over150 as the active
        // tier, so tapping upto25 is a downgrade, requested as deferred.
        TestCustomer.grant("over150", new Date(System.currentTimeMillis() + 86400000L));
        button(activity, R.id.restorePurchasesbutton).performClick();
        TestApp.settle();
        assertFalse(button(activity, R.id.over150purchasebutton).isEnabled());
        button(activity, R.id.upto25purchasebutton).performClick();
        TestApp.settle();
        assertTrue(storeLogged("purchasePackage over150_monthly -> upto25_monthly (DEFERRED) refused"));

        // Clearing first leaves upto150 as the only active tier, and the manage link then names
        // its product.
        TestCustomer.clear();
        TestCustomer.grant("upto150", new Date(System.currentTimeMillis() + 86400000L));
        button(activity, R.id.restorePurchasesbutton).performClick();
        TestApp.settle();
        assertFalse(button(activity, R.id.upto150purchasebutton).isEnabled());
        button(activity, R.id.manageSubscriptionButton).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("?sku=upto150_monthly&"));
    }
}
