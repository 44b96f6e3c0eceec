/*
 * Exercises the stop details screen of MainActivity under Robolectric. Each test starts the app,
 * adds the London stops, opens a stop by tapping its name in the stop list, and reads or edits
 * rows found by their visible titles. After leaving with the details back button, edits are
 * checked in up to three places: the in-memory list from getList, the copy read back from the
 * database by list UUID, and the stop list's row text. Only rows on screen exist as views, so the
 * row helpers scroll the details list to reach them. Dialogs opened from rows are driven through
 * Robolectric shadows, with the main looper idled or TestApp.settle called after each step so
 * posted work runs.
 */
package com.prironex.placemaker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prironex.placemaker.ui.stopDetails.ColorPickerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The stop details screen, opened by tapping a stop's name in the stop list.
 */
@RunWith(RobolectricTestRunner.class)
public class StopDetailsTest {

    /**
     * Set by startWithStops, which must run first in each test because every other helper reads
     * it.
     */
    private MainActivity activity;

    private void startWithStops() throws Exception {
        activity = TestApp.start(null).get();
        TestApp.addLondonStops(activity);
    }

    /**
     * The name view inside the stop row is tapped because that is what opens details; the returned
     * list is null if the screen did not open.
     */
    private RecyclerView openStop(int position) throws InterruptedException {
        stopRow(position).findViewById(R.id.nameTextView).performClick();
        TestApp.settle();
        return activity.findViewById(R.id.stop_details_recyclerview);
    }

    private void back() throws InterruptedException {
        activity.findViewById(R.id.details_back_button).performClick();
        TestApp.settle();
    }

    /**
     * Depth-first search for a label equal to the text. EditTexts are skipped so that a typed
     * value matching a title, such as a name typed as "Notes", is not mistaken for that row's
     * title.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && !(view instanceof EditText)) {
            return ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Scrolls the details as a finger does until the row showing this title is on screen. */
    private static View row(RecyclerView details, String title) {
        // Checks the attached rows, then scrolls 60 pixels at a time until that direction is used
        // up: downward first, then upward for rows above the start. Reaching both ends without a
        // match fails the test.
        for (int direction : new int[]{1, -1}) {
            while (true) {
                for (int i = 0; i < details.getChildCount(); i++) {
                    if (shows(details.getChildAt(i), title)) return details.getChildAt(i);
                }
                if (!details.canScrollVertically(direction)) break;
                details.scrollBy(0, direction * 60);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void type(RecyclerView details, String title, int id, String text) {
        ((EditText) row(details, title).findViewById(id)).setText(text);
    }

    private static String detail(RecyclerView details, String title) {
        return ((TextView) row(details, title).findViewById(R.id.details_title)).getText().toString();
    }

    private static String alertText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Reads the stop from the database rather than the in-memory list, so it shows what was
     * actually written.
     */
    private RCPlace savedPlace(int position) {
        return activity.getDatabase().getList(activity.getListUUID()).getItemForPosition(position).getPlace();
    }

    private String stopRowText(int position, int id) {
        return ((TextView) stopRow(position).findViewById(id)).getText().toString();
    }

    /**
     * Scrolling the position into view and idling the looper lays the row out.
     * findViewHolderForAdapterPosition returns null for an unbound position, so the position must
     * exist in the list.
     */
    private View stopRow(int position) {
        RecyclerView stops = activity.findViewById(R.id.recyclerView);
        stops.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        return stops.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Formats epoch seconds with the same short time style the details rows use, so the expected
     * text follows the test's default locale.
     */
    private static String time(long seconds) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(seconds * 1000));
    }

    /**
     * Returns epoch seconds for today at that hour and minute; the seconds and milliseconds stay
     * those of the current moment.
     */
    private static long todayAt(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTimeInMillis() / 1000;
    }

    @Test
    public void editedFieldsAreSavedAndShownInTheList() throws Exception {
        startWithStops();
        RecyclerView details = openStop(0);
        assertEquals("Trafalgar Square", ((TextView) row(details, "Name").findViewById(R.id.edit_text)).getText().toString());
        type(details, "Name", R.id.edit_text, "Nelson's Column");
        type(details, "Address", R.id.edit_text, "Trafalgar Sq, London");
        type(details, "Postal code", R.id.edit_text, "WC2N 5DN");
        type(details, "Latitude", R.id.latitude_edit_text, "51.50772");
        type(details, "Longitude", R.id.longitude_edit_text, "-0.1282");
        type(details, "Notes", R.id.edit_text, "Meet by the lions");
        type(details, "Phone number", R.id.edit_text, "020 7946 0000");
        type(details, "Website", R.id.edit_text, "example.org");
        type(details, "Hours", R.id.edit_text, "Always open");
        row(details, "Checked"); // to the end: rows scrolled away are reused for others
        back();

        // The edits must appear both in the list held in memory and in the copy reloaded from the
        // database.
        for (RCPlace place : new RCPlace[]{activity.getList().getItemForPosition(0).getPlace(), savedPlace(0)}) {
            assertEquals("Nelson's Column", place.displayName);
            assertEquals("Trafalgar Sq, London", place.formattedAddress);
            assertEquals("WC2N 5DN", place.postalCode);
            assertEquals(51.50772, place.latitude, 1e-9);
            assertEquals(-0.1282, place.longitude, 1e-9);
            assertEquals("Meet by the lions", place.notes);
            assertEquals("020 7946 0000", place.phoneNumber);
            assertEquals("example.org", place.website);
            assertEquals("Always open", place.hours);
        }
        assertEquals("Nelson's Column", stopRowText(0, R.id.nameTextView));
        // When the stop has notes, the second line of its row in the stop list shows the notes
        // instead of the address.
        assertEquals("Meet by the lions", stopRowText(0, R.id.addressTextView));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_undo)); // the whole edit is one undo step
        TestApp.settle();
        assertEquals("Trafalgar Square", activity.getList().getItemForPosition(0).getPlace().displayName);
    }

    @Test
    public void coordinatesThatAreNotNumbersShowTheErrorAndAreKept() throws Exception {
        startWithStops();
        RecyclerView details = openStop(1);
        // A latitude that is not a number makes the whole pair rejected: the valid longitude is
        // not applied either, and the alert quotes the bad text.
        type(details, "Latitude", R.id.latitude_edit_text, "north");
        type(details, "Longitude", R.id.longitude_edit_text, "-0.2");
        back();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Latitude and Longitude Error", alertText(alert, androidx.appcompat.R.id.alertTitle));
        assertTrue(alertText(alert, android.R.id.message).contains("north"));
        RCPlace place = activity.getList().getItemForPosition(1).getPlace();
        // These are the stop's coordinates as added, unchanged by the rejected edit.
        assertEquals(51.5194, place.latitude, 1e-9);
        assertEquals(-0.1270, place.longitude, 1e-9);
    }

    @Test
    public void chosenColourGoesOnTheStopAndIsRememberedAsRecent() throws Exception {
        startWithStops();
        RecyclerView details = openStop(1);
        row(details, "Icon colour (tap the icon to change)").findViewById(R.id.icon_button).performClick();
        TestApp.settle();
        ColorPickerFragment picker = (ColorPickerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ColorPickerFragment");
        RecyclerView recent = picker.getView().findViewById(R.id.recentColorsRecyclerView);
        RecyclerView suggested = picker.getView().findViewById(R.id.suggestedColorsRecyclerView);
        // Before any choice the recent list holds one colour, the orange that the preference still
        // lists after the first pick below; the suggested grid has 21 entries.
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals(21, suggested.getAdapter().getItemCount());
        suggested.findViewHolderForAdapterPosition(1).itemView.performClick(); // red
        TestApp.settle();
        // Choosing a colour also closes the picker.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ColorPickerFragment"));
        back();

        assertEquals(ColorPickerFragment.routerRed, (int) activity.getList().getItemForPosition(1).getColor());
        assertEquals(ColorPickerFragment.routerRed,
                (int) activity.getDatabase().getList(activity.getListUUID()).getItemForPosition(1).getColor());
        // The picked colour goes to the front of the recently used list, ahead of the one already
        // there.
        assertEquals(Arrays.asList(ColorPickerFragment.routerRed, ColorPickerFragment.placeMakerOrange),
                RCPreferences.getIntArray(activity, R.string.preference_recently_used_colors));

        // Orange again, on another stop: it moves to the front, once.
        details = openStop(2);
        row(details, "Icon colour (tap the icon to change)").findViewById(R.id.icon_button).performClick();
        TestApp.settle();
        picker = (ColorPickerFragment) activity.getSupportFragmentManager().findFragmentByTag("ColorPickerFragment");
        recent = picker.getView().findViewById(R.id.recentColorsRecyclerView);
        assertEquals(2, recent.getAdapter().getItemCount());
        // Position 1 of the recent list is orange, behind red. Picking it moves orange to the
        // front instead of adding a second entry, so the list stays at two.
        recent.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestApp.settle();
        assertEquals(Arrays.asList(ColorPickerFragment.placeMakerOrange, ColorPickerFragment.routerRed),
                RCPreferences.getIntArray(activity, R.string.preference_recently_used_colors));
    }

    /**
     * Opens the duration chooser and picks the item at that index. When minutes is given, it types
     * them into the number dialog that follows and confirms; pass null for items that open no such
     * dialog. In the test below, items 0, 1 and 2 take a number for the list, place and stop,
     * while items 4 and 5 take none.
     */
    private void chooseDuration(RecyclerView details, int item, String minutes) {
        row(details, "Stop duration").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(getMainLooper()).idle();
        if (minutes != null) {
            AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(enter).getView()).setText(minutes);
            enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void stopDurationComesFromListPlaceOrStopAndMovesLaterArrivals() throws Exception {
        startWithStops();
        long nine = todayAt(9, 0);
        // A start time gives the stops estimated arrivals, which the end of the test checks.
        activity.getList().setEstimatedStartTime(nine);
        RecyclerView details = openStop(1);
        assertEquals("0 minutes from list", detail(details, "Stop duration"));
        chooseDuration(details, 0, "10");
        assertEquals("10 minutes from list", detail(details, "Stop duration"));
        chooseDuration(details, 1, "20");
        assertEquals("20 minutes from place", detail(details, "Stop duration"));
        // An empty entry is not a number and is answered with the Duration Error alert.
        chooseDuration(details, 2, "");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Duration Error", alertText(alert, androidx.appcompat.R.id.alertTitle));
        assertEquals("Not a number.", alertText(alert, android.R.id.message));
        chooseDuration(details, 2, "15");
        assertEquals("15 minutes from stop", detail(details, "Stop duration"));
        // Items 4 and 5 switch the source back to the place's 20 and then the stop's 15 without
        // asking for a number, showing that each source keeps its own value.
        chooseDuration(details, 4, null);
        assertEquals("20 minutes from place", detail(details, "Stop duration"));
        chooseDuration(details, 5, null);
        assertEquals("15 minutes from stop", detail(details, "Stop duration"));
        back();

        RCPlaceList list = activity.getDatabase().getList(activity.getListUUID());
        // Both the list-wide 10 minutes and the stop's own 15 are stored.
        assertEquals(Long.valueOf(10), list.listStopTime);
        assertEquals(Long.valueOf(15), list.getItemForPosition(1).stopDuration);
        assertTrue(stopRowText(1, R.id.carTextView).endsWith("\n15m"));
        // Arrival at the third stop is the start, plus travel to the second stop, plus 15 minutes
        // spent there, plus travel onward. Starting at 9:00 with 600 s and 720 s of travel, that
        // is 9:00 + 10 + 15 + 12 minutes = 9:37.
        long arrival = nine + activity.getList().getItemForPosition(1).previousStopTravelTime
                + 15 * 60 + activity.getList().getItemForPosition(2).previousStopTravelTime;
        assertEquals(time(arrival), detail(openStop(2), "Estimated arrival"));
    }

    @Test
    public void startTimePickedOnTheFirstStopSetsTheArrivalTimes() throws Exception {
        startWithStops();
        RecyclerView details = openStop(0);
        row(details, "Start time").performClick();
        shadowOf(getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker as a user would before pressing OK.
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(time(todayAt(9, 30)), detail(details, "Start time"));
        back();

        long start = activity.getDatabase().getList(activity.getListUUID()).getEstimatedStartTime();
        // Compared in whole minutes, because todayAt carries the current second.
        assertEquals(todayAt(9, 30) / 60, start / 60);
        // The second stop's arrival is the saved start plus the travel time stored on that stop.
        long arrival = start + activity.getList().getItemForPosition(1).previousStopTravelTime;
        assertEquals(time(arrival), detail(openStop(1), "Estimated arrival"));
        back();
        // Reopening the first stop shows the saved start time.
        assertEquals(time(todayAt(9, 30)), detail(openStop(0), "Start time"));
    }

    @Test
    public void phoneIsCalledOrMessagedAndWebsiteOpened() throws Exception {
        startWithStops();
        ShadowActivity shadowActivity = shadowOf(activity);
        RecyclerView details = openStop(1);
        type(details, "Phone number", R.id.edit_text, "02079460000");
        View phoneRow = row(details, "Phone number");
        // The message button needs no permission: it starts a view intent with an smsto URI for
        // the typed number.
        phoneRow.findViewById(R.id.button).performClick();
        Intent message = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, message.getAction());
        assertEquals("smsto:02079460000", message.getDataString());

        // Call: the permission is asked for; refused, the reason and a way to the settings.
        phoneRow.findViewById(R.id.button2).performClick();
        // With CALL_PHONE not yet granted, the call button asks for it. Robolectric records the
        // request and also starts the platform's permission request activity.
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowActivity.getNextStartedActivity().getAction());
        // Robolectric does not answer permission requests by itself, so the denial is fed back by
        // hand. The reason dialog's positive button then opens this app's details page in the
        // settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.send_message_reason), shadowOf(reason).getMessage().toString());
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowActivity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Granted, the call is made.
        phoneRow.findViewById(R.id.button2).performClick();
        request = shadowActivity.getLastRequestedPermission();
        // Takes the permission request activity started by this tap out of the queue, so the next
        // activity read is the call.
        shadowActivity.getNextStartedActivity();
        // The permission is granted in the shadow application before the result arrives, so any
        // permission check made while placing the call passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02079460000", call.getDataString());

        // Website: without a browser a message, with one the page.
        type(details, "Website", R.id.edit_text, "example.org");
        row(details, "Website").findViewById(R.id.button).performClick();
        // No activity resolves a view intent yet, so nothing starts and a toast reports it
        // instead.
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals(activity.getString(R.string.browser_not_available), ShadowToast.getTextOfLatestToast());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        row(details, "Website").findViewById(R.id.button).performClick();
        Intent page = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://example.org", page.getDataString());
    }

    @Test
    public void stopIsCheckedFromDetailsWithAnEventAndCustomFieldsShow() throws Exception {
        startWithStops();
        // A list that defines a custom item field, as one comes from the cloud.
        HashMap<String, Object> field = new HashMap<>();
        field.put("name", "Gate code");
        HashMap<String, Object> value = new HashMap<>();
        value.put("name", "Gate code");
        value.put("value", "1234");
        HashMap<String, Object> item = new HashMap<>();
        // Each entry of the items array holds one stop's field values. Index 1 pairs with the stop
        // at position 1, and the empty map leaves stop 0 without values.
        item.put(RCPlaceList.KEY_ITEM_EXTENDED_SWIPE_ARRAY, new ArrayList<>(Arrays.asList(value)));
        HashMap<String, Object> extended = new HashMap<>();
        // The definition array names the field, and that name becomes the row title in the details
        // screen.
        extended.put(RCPlaceList.KEY_EXTENDED_ITEM_DEFINITION_ARRAY, new ArrayList<>(Arrays.asList(field)));
        extended.put(RCPlaceList.KEY_ITEMS, new ArrayList<>(Arrays.asList(new HashMap<>(), item)));
        activity.getList().setExtendedMap(extended);

        RecyclerView details = openStop(1);
        assertEquals("1234", detail(details, "Gate code"));
        // Tapping the field row lists each field with its value, under the stop's name.
        row(details, "Gate code").performClick();
        androidx.appcompat.app.AlertDialog fields = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("British Museum", alertText(fields, androidx.appcompat.R.id.alertTitle));
        assertEquals("Gate code: 1234", fields.getListView().getAdapter().getItem(0));
        fields.dismiss();

        assertEquals("Not checked", detail(details, "Checked"));
        row(details, "Checked").performClick();
        // Item 0 of the Checked chooser marks the stop checked; the row updates at once, before
        // leaving.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Checked", detail(details, "Checked"));
        back();

        RCListItemInfo saved = activity.getDatabase().getList(activity.getListUUID()).getItemForPosition(1);
        assertTrue(saved.checked);
        // Checking logs exactly one event, carrying the checked code.
        assertEquals(1, saved.eventLogArray.size());
        assertEquals(Long.valueOf(RCListItemEventLogEntry.CODE_CHECKED), saved.eventLogArray.get(0).code);
        assertEquals(View.VISIBLE, stopRow(1).findViewById(R.id.tickImageView).getVisibility());
        // Each logged event shows as its own details row, titled with its date string and showing
        // what happened.
        String when = saved.eventLogArray.get(0).getDateString();
        assertEquals("Checked", detail(openStop(1), when));
    }

    @Test
    public void typedCoordinatesStayWhenTheirRowIsShownAgain() throws Exception {
        startWithStops();
        RecyclerView details = openStop(1);
        type(details, "Latitude", R.id.latitude_edit_text, "51.6");
        type(details, "Longitude", R.id.longitude_edit_text, "-0.2");
        row(details, "Checked"); // down and up again: the coordinates' row is bound once more
        row(details, "Name");
        back();
        // The values typed before the row was bound again still reach the database, so binding it
        // again did not replace them with the stored ones.
        assertEquals(51.6, savedPlace(1).latitude, 1e-9);
        assertEquals(-0.2, savedPlace(1).longitude, 1e-9);
    }
}
