/*
 * Exercises RCPlaceList under Robolectric, mostly on small lists built in code and in a few tests
 * through a started MainActivity. The helpers build lists of named places and print the stops as
 * "orderName" pairs, so a whole ordering can be checked with one string. Other helpers pass a list
 * through the FirebaseProxy map form and back, lay out a RecyclerView so its rows exist, and drive
 * swipes and taps. The activity tests call TestApp.settle after each UI step before they read the
 * list or the views. CLOUD is one shared instance across tests, and createSparseListMap is also
 * called for what it keeps between calls.
 */
package com.prironex.placemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.opencsv.CSVReader;
import com.prironex.placemaker.ui.stopDetails.ColorPickerFragment;
import com.prironex.placemaker.ui.stopDetails.StopDetailFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * The stop and list model as the app uses it: RCPlaceList with its stops, places, checks,
 * durations, times, users, undo history, CSV text and local store.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceListTest {

    /**
     * A single FirebaseProxy instance shared by every test here, used only to turn lists into maps
     * and maps back into lists.
     */
    private static final FirebaseProxy CLOUD = FirebaseProxy.getInstance();

    /**
     * Index i gets the address "i Main St" and the latitude 51.5 + i / 100, so the third name
     * lands at "2 Main St" and 51.52, and the 1-based stop numbers run one ahead of these indexes.
     */
    private static RCPlaceList list(String... names) {
        RCPlaceList list = new RCPlaceList();
        for (int i = 0; i < names.length; i++) {
            list.appendPlace(TestApp.place(names[i], i + " Main St", 51.5 + i / 100.0, -0.1));
        }
        return list;
    }

    /**
     * Joins stopOrder and displayName with no separator and puts spaces between stops, so
     * list("A", "B") prints "1A 2B" and an unchanged stopOrder shows up at once.
     */
    private static String stops(RCPlaceList list) {
        StringBuilder text = new StringBuilder();
        for (RCListItemInfo item : list.getListItems()) {
            text.append(item.stopOrder).append(item.getPlace().displayName).append(' ');
        }
        return text.toString().trim();
    }

    /** The list as the cloud map holds it and as undo brings it back. */
    private static RCPlaceList throughCloudMap(RCPlaceList list) {
        // The map is read back under the same uuid, so the result stands for the same list and not
        // for a new one.
        return CLOUD.getListFromMap(list.uuid, CLOUD.createSparseListMap(list));
    }

    /**
     * A RecyclerView only binds rows that fit in its laid-out area, so the fixed 1080 by 20000
     * size gives the test lists a view holder for every position before
     * findViewHolderForAdapterPosition is asked.
     */
    private static RecyclerView laidOut(View view) {
        RecyclerView recycler = (RecyclerView) view;
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 20000);
        return recycler;
    }

    /** A swipe on a stop row, handed to the list's ItemTouchHelper callback as the gesture ends. */
    private static void swipe(MainActivity activity, int position, int direction) throws Exception {
        // ItemTouchHelper attaches itself to the RecyclerView as an item decoration, so the loop
        // finds it there and skips the other decorations.
        RecyclerView recycler = laidOut(activity.findViewById(R.id.recyclerView));
        for (int i = 0; i < recycler.getItemDecorationCount(); i++) {
            if (recycler.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The callback sits in a private field read by reflection, so the test calls
                // onSwiped directly and no drag has to be simulated.
                ItemTouchHelper.Callback callback = ReflectionHelpers.getField(recycler.getItemDecorationAt(i), "mCallback");
                callback.onSwiped(recycler.findViewHolderForAdapterPosition(position), direction);
            }
        }
        TestApp.settle();
    }

    /** The row (a child of the recycler) that shows this text, or null. */
    private static View row(RecyclerView recycler, String text) {
        // Returns the direct child of the recycler, not the inner TextView, so a caller can click
        // the whole row; the text must match the full text exactly.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (holds(recycler.getChildAt(i), text)) {
                return recycler.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Searches depth first through nested ViewGroups and stops at the first TextView whose text
     * equals the given string.
     */
    private static boolean holds(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps a stop's name in the list and returns the stop details' rows. */
    private static RecyclerView openStopDetails(MainActivity activity, int position) throws Exception {
        RecyclerView list = laidOut(activity.findViewById(R.id.recyclerView));
        // The click goes to nameTextView in the stop's row, and the next lines expect that click
        // to show StopDetailFragment2 under its TAG.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.nameTextView).performClick();
        TestApp.settle();
        View details = activity.getSupportFragmentManager().findFragmentByTag(StopDetailFragment2.TAG).getView();
        // The details screen is also a RecyclerView, so it gets the same layout and its rows can
        // be searched with row.
        return laidOut(details.findViewById(R.id.stop_details_recyclerview));
    }

    @Test
    public void addingAPlaceAppendsOrInsertsAndRenumbers() {
        RCPlaceList list = list("A", "B", "C");
        list.setColor(ColorPickerFragment.routerBlue);
        // Position 1 is 0-based, so X goes in before B, and the inserted item takes the color set
        // on the list just before.
        RCListItemInfo inserted = list.addPlaceAtPosition(TestApp.place("X", "", 51, 0), 1);
        list.appendPlace(TestApp.place("Y", "", 51, 0));
        assertEquals("1A 2X 3B 4C 5Y", stops(list));
        assertEquals(ColorPickerFragment.routerBlue, (int) inserted.getColor());
    }

    @Test
    public void movingAStopRenumbersTheStops() {
        RCPlaceList list = list("A", "B", "C", "D");
        // D moves from index 3 to index 1 and the rest shift down; moving A from index 0 to index
        // 3 then sends it to the end.
        list.moveItem(3, 1);
        assertEquals("1A 2D 3B 4C", stops(list));
        list.moveItem(0, 3);
        assertEquals("1D 2B 3C 4A", stops(list));
    }

    @Test
    public void deletingAStopRenumbersTheRest() {
        RCPlaceList list = list("A", "B", "C");
        list.deleteItemAtPosition(0);
        assertEquals("1B 2C", stops(list));
    }

    @Test
    public void reversingTurnsTheOrderAndForgetsTheLegs() {
        RCPlaceList list = list("A", "B", "C");
        // This is B's leg from A; after the reverse B is still in the middle, but its leg is null
        // because it belonged to the old order.
        list.getItemForPosition(1).previousStopTravelTime = 60;
        list.reverseStops();
        assertEquals("1C 2B 3A", stops(list));
        assertNull(list.getItemForPosition(1).previousStopTravelTime);
    }

    @Test
    public void positionsOutOfRangeChangeNothing() {
        RCPlaceList list = list("A", "B");
        // With two stops, index 3 is out of range, so nothing is added and null comes back; each
        // later call uses index 2 or -1, and none of them may change the stops.
        assertNull(list.addPlaceAtPosition(TestApp.place("X", "", 0, 0), 3));
        list.deleteItemAtPosition(2);
        list.deleteItemAtPosition(-1);
        list.moveItem(0, 2);
        list.toggleCheckItemAtPosition(2);
        assertEquals("1A 2B", stops(list));
        assertNull(list.getItemForPosition(2));
    }

    @Test
    public void checkingAStopLogsEachChange() {
        RCPlaceList list = list("A");
        // Toggling twice leaves the stop unchecked and adds one log entry per toggle, oldest
        // first; the entry date is in seconds and is checked against the clock within 5.
        list.toggleCheckItemAtPosition(0);
        list.toggleCheckItemAtPosition(0);
        RCListItemInfo item = list.getItemForPosition(0);
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(item.checked);
        assertEquals("Checked", item.eventLogArray.get(0).getEventString(context));
        assertEquals("Not checked", item.eventLogArray.get(1).getEventString(context));
        assertEquals(System.currentTimeMillis() / 1000.0, item.eventLogArray.get(1).date, 5);
    }

    @Test
    public void aCopiedStopKeepsItsOwnEditsAndTheOriginalItsOwn() {
        RCPlaceList list = list("A", "B");
        list.appendItem(list.getItemForPosition(0).getItemCopyWithNewUUID());
        // stopOrder is renumbered before stops() reads it, so the appended copy prints as stop 3.
        list.renumberStops();
        assertEquals("1A 2B 3A", stops(list));
        assertNotEquals(list.getItemForPosition(0).uuid, list.getItemForPosition(2).uuid);
        list.getItemForPosition(0).getPlace().notes = "ring twice";
        list.getItemForPosition(2).getPlace().notes = "back door";
        // After the map round trip each stop still has its own notes, so the copy and the original
        // do not share one place.
        RCPlaceList back = throughCloudMap(list);
        assertEquals("ring twice", back.getItemForPosition(0).getPlace().notes);
        assertEquals("back door", back.getItemForPosition(2).getPlace().notes);
    }

    @Test
    public void copyingAListKeepsItsStopsUnderNewIds() {
        RCPlaceList list = list("A", "B");
        list.setDisplayName("Monday");
        list.setEstimatedStartTime(1700000000L);
        list.toggleCheckItemAtPosition(1);
        // The copy gets a new list uuid and new item uuids, keeps its checks and start time, adds
        // " (copy)" to the name, and a place edited in the copy leaves the original's place
        // unchanged.
        RCPlaceList copy = list.makeLocalCopyOfList();
        assertEquals("Monday (copy)", copy.getDisplayName());
        assertEquals("1A 2B", stops(copy));
        assertNotEquals(list.uuid, copy.uuid);
        assertNotEquals(list.getItemForPosition(0).uuid, copy.getItemForPosition(0).uuid);
        assertTrue(copy.getItemForPosition(1).checked);
        assertEquals(1700000000L, (long) copy.getEstimatedStartTime());
        copy.getItemForPosition(0).getPlace().notes = "changed in the copy";
        assertNull(list.getItemForPosition(0).getPlace().notes);
    }

    @Test
    public void stopDurationsComeFromTheStopThePlaceOrTheList() {
        // Stop A keeps its default source and takes the list's 5 minutes; source 1 takes the
        // place's 7; source 0 takes the stop's own 12. D has source 0 but no stopDuration, so the
        // list method gives null and the item method gives 0.
        RCPlaceList list = list("A", "B", "C", "D");
        list.listStopTime = 5L;
        list.getItemForPosition(1).setStopDurationSourceAsInt(1);
        list.getItemForPosition(1).getPlace().placeStopTime = 7L;
        list.getItemForPosition(2).setStopDurationSourceAsInt(0);
        list.getItemForPosition(2).stopDuration = 12L;
        list.getItemForPosition(3).setStopDurationSourceAsInt(0);
        long[] minutes = {5, 7, 12};
        for (int i = 0; i < 3; i++) {
            assertEquals(minutes[i], (long) list.getStopTimeForPositionInMinutes(i));
            assertEquals(minutes[i], (long) list.getItemForPosition(i).getStopDurationInMinutes(list));
        }
        assertNull(list.getStopTimeForPositionInMinutes(3));
        assertEquals(0L, (long) list.getItemForPosition(3).getStopDurationInMinutes(list));
    }

    @Test
    public void arrivalTimesAddTheLegsAndTheEarlierStopDurations() {
        // Times are in seconds; each arrival adds the legs and the list stop time of every stop
        // between, and none is added for the first stop.
        RCPlaceList list = list("A", "B", "C");
        list.listStopTime = 5L;
        list.getItemForPosition(1).previousStopTravelTime = 600;
        list.getItemForPosition(2).previousStopTravelTime = 900;
        list.setEstimatedStartTime(1700000000L);
        assertEquals(1700000600L, (long) list.getEstimatedArrivalTimeForPosition(1));
        // C's arrival is start + 600 (leg to B) + 300 (B's 5 minutes) + 900 (leg to C), so
        // 1700001800.
        assertEquals(1700000000L + 600 + 300 + 900, (long) list.getEstimatedArrivalTimeForPosition(2));
        // The first stop and any index past the end have no arrival, and once the start time is
        // cleared the current time, in seconds, takes its place.
        assertNull(list.getEstimatedArrivalTimeForPosition(0));
        assertNull(list.getEstimatedArrivalTimeForPosition(3));
        list.setEstimatedStartTime(null);
        assertEquals(System.currentTimeMillis() / 1000 + 600, list.getEstimatedArrivalTimeForPosition(1), 5);
    }

    @Test
    public void aStartTimePickedInStopDetailsGivesTheNextStopsArrival() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        TestApp.addLondonStops(activity);
        RecyclerView details = openStopDetails(activity, 0);
        // The arrival window row on the first stop's details opens a TimePickerDialog; setting
        // 9:30 and pressing OK, then going back, gives the list its start time.
        row(details, activity.getString(R.string.stop_detail_arrival_window)).performClick();
        TestApp.settle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.onBackPressed();
        TestApp.settle();

        RCPlaceList list = activity.getList();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(list.getEstimatedStartTime() * 1000);
        // The start time is today at 9:30 in local time, read back from seconds through a
        // Calendar.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
        // The expected arrival at the second stop is the start plus its leg, formatted the way
        // DateFormat SHORT shows a time in the default locale, and it must appear as a row on that
        // stop's details.
        long arrival = list.getEstimatedStartTime() + list.getItemForPosition(1).previousStopTravelTime;
        String shown = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(arrival * 1000));
        assertTrue(row(openStopDetails(activity, 1), shown) != null);
    }

    @Test
    public void totalsCountEveryLegOrOnlyTheUncheckedStops() {
        RCPlaceList list = list("A", "B", "C");
        list.listStopTime = 5L;
        list.getItemForPosition(1).previousStopDistance = 1000;
        list.getItemForPosition(1).previousStopTravelTime = 100;
        list.getItemForPosition(2).previousStopDistance = 2000;
        list.getItemForPosition(2).previousStopTravelTime = 200;
        // B is checked, so its leg is dropped from the figures that exclude checked stops: the
        // distance goes from 3000 to 2000 metres.
        list.toggleCheckItemAtPosition(1);
        assertEquals(3000, (int) list.getTotalTravelDistance());
        assertEquals(2000, (int) list.getTotalTravelDistanceExcludingCheckedStops());
        // The full travel time counts only the legs, 100 + 200; the time that excludes checked
        // stops keeps the 200 s leg into C and adds one 5 minute list stop duration, 500 s.
        assertEquals(300, (int) list.getTotalTravelTime());
        assertEquals(200 + 5 * 60, (int) list.getTotalTravelTimeExcludingCheckedStops());
        // One missing leg distance makes both distance totals null instead of a partial sum.
        list.getItemForPosition(1).previousStopDistance = null;
        assertNull(list.getTotalTravelDistance());
        assertNull(list.getTotalTravelDistanceExcludingCheckedStops());
    }

    @Test
    public void distanceAndTimeTextsInKilometresOrMiles() {
        // The distance is given in metres: 2414 m shows as 2.4 km or as 1.5 mi, each with one
        // decimal.
        assertEquals("2.4 km", RCUtilities.distanceString(2414, true));
        assertEquals("1.5 mi", RCUtilities.distanceString(2414, false));
        // Seconds become whole minutes and hours: 3900 s is 65 minutes, "1 h 5 min", and 7200 s
        // drops the minutes to give "2 h"; a null distance gives an empty string.
        assertEquals("12 min", RCUtilities.travelTimeStringForTimeInSeconds(720));
        assertEquals("1 h 5 min", RCUtilities.travelTimeStringForTimeInSeconds(3900));
        assertEquals("2 h", RCUtilities.travelTimeStringForTimeInSeconds(7200));
        assertEquals("", RCUtilities.distanceString(null, true));
    }

    @Test
    public void rolesAndTheLockDecideWhoMayWriteCommentOrRead() {
        RCPlaceList list = list("A");
        // A list with no users lets anyone write; once users are added, anyone not on it may not
        // even read.
        assertTrue(list.canUserWrite("anyone@example.com"));
        // Roles are the strings "e", "c" and "r", and writing, commenting and reading are checked
        // separately for each.
        list.addUserToList("Ed.Itor@Example.com", "e");
        list.addUserToList("com@example.com", "c");
        list.addUserToList("read@example.com", "r");
        // User keys are lower case with periods turned into commas, which is why a mixed-case
        // address is later matched in lower case.
        assertEquals("ed,itor@example,com", ListUsersMetaData.getLowerCasePeriodReplacedEmail("Ed.Itor@Example.com"));
        assertTrue(list.canUserWrite("ed.itor@example.com"));
        assertFalse(list.canUserWrite("com@example.com"));
        assertTrue(list.canUserComment("com@example.com"));
        assertFalse(list.canUserComment("read@example.com"));
        assertTrue(list.canUserReadList("read@example.com"));
        assertFalse(list.canUserReadList("anyone@example.com"));
        // The lock survives the cloud map; on the locked copy neither the writer nor the commenter
        // may write or comment, while reading is still allowed.
        list.setLocked(true);
        RCPlaceList back = throughCloudMap(list);
        assertTrue(back.isLocked());
        assertFalse(back.canUserWrite("ed.itor@example.com"));
        assertFalse(back.canUserComment("com@example.com"));
        assertTrue(back.canUserReadList("read@example.com"));
    }

    @Test
    public void undoKeepsTheFiveNewestVersionsThatStillHaveTheirState() {
        RCPlaceList list = list("A");
        // Each version first stores its map with saveMapAsLastMap and then goes on the undo list,
        // so every version has its state when it is added.
        for (int v = 1; v <= 7; v++) {
            list.version = v;
            list.saveMapAsLastMap(CLOUD.createSparseListMap(list));
            list.addUndoVersion(v);
        }
        // The undo list keeps the five newest versions, newest first, and the saved map for
        // version 2 is dropped along with it.
        assertEquals(Arrays.asList(7L, 6L, 5L, 4L, 3L), list.undoArray);
        assertNull(list.getLastMapForVersion(2L));
        // Moving version 7 from undo to redo leaves 6 as the next undo and makes both undo and
        // redo possible.
        list.removeUndoVersion(7L);
        list.addRedoVersion(7);
        assertEquals(6, (int) list.getUndoVersion());
        assertTrue(list.canUndo());
        assertTrue(list.canRedo());
        // Version 8 has no saved map, so canUndo turns false even though the undo list still holds
        // entries.
        list.addUndoVersion(8);
        assertFalse(list.canUndo());
    }

    @Test
    public void undoAndRedoBringBackEachVersionWithItsStopData() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        TestApp.addLondonStops(activity);
        // The right swipe on row 1 checks British Museum, the left swipe on row 0 removes
        // Trafalgar Square, and Tower of London gets a 12 minute stop in between.
        swipe(activity, 1, ItemTouchHelper.RIGHT);
        RCListItemInfo tower = activity.getList().getItemForPosition(2);
        tower.setStopDurationSourceAsInt(0); // as the stop details screen leaves it
        tower.stopDuration = 12L;
        swipe(activity, 0, ItemTouchHelper.LEFT);
        assertEquals("1British Museum 2Tower of London 3Buckingham Palace", stops(activity.getList()));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_undo));
        TestApp.settle();
        RCPlaceList list = activity.getList();
        // Undo brings back the list before the removal: all four stops, the check with its single
        // log entry, and Tower of London's 12 minutes, now at index 2.
        assertEquals("1Trafalgar Square 2British Museum 3Tower of London 4Buckingham Palace", stops(list));
        assertEquals(0, list.getItemForPosition(0).eventLogArray.size());
        assertTrue(list.getItemForPosition(1).checked);
        assertEquals(1, list.getItemForPosition(1).eventLogArray.size());
        assertEquals(12L, (long) list.getStopTimeForPositionInMinutes(2));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_redo));
        TestApp.settle();
        // Redo repeats the removal, and the 12 minutes move with Tower of London to index 1.
        assertEquals("1British Museum 2Tower of London 3Buckingham Palace", stops(activity.getList()));
        assertEquals(12L, (long) activity.getList().getStopTimeForPositionInMinutes(1));
    }

    @Test
    public void csvTextImportsAgainWithTheSameStops() {
        RCPlaceList list = new RCPlaceList();
        // The name holds a quote and a comma and the notes hold a comma and a newline, so the
        // export has to quote fields for CSVReader to split them correctly.
        RCPlace shop = TestApp.place("Café \"Blue\", Ltd", "1 Main St, Springfield IL 62701", 39.8, -89.6);
        shop.postalCode = "62701";
        shop.phoneNumber = "+1 217 555 0100";
        shop.notes = "Side door,\nring twice";
        list.appendPlace(shop);
        list.appendPlace(TestApp.place("Depot", "Trafalgar Square, London", 51.5, -0.1));
        list.getItemForPosition(1).setColor(ColorPickerFragment.routerGreen);

        // The exported text goes through CSVReader into CSVImporter, and the records must match
        // the list's places in order.
        ArrayList<ImportRecord> records = new CSVImporter().processData(new CSVReader(new StringReader(list.getCSVExport())));
        assertEquals(2, records.size());
        for (int i = 0; i < 2; i++) {
            RCPlace place = list.getPlaceForIndex(i);
            ImportRecord record = records.get(i);
            assertEquals(place.displayName, record.name);
            assertEquals(place.formattedAddress, record.streetAddress);
            // Fields left null on a place come back from the CSV as empty strings.
            assertEquals(place.postalCode == null ? "" : place.postalCode, record.postalCode);
            assertEquals(place.phoneNumber == null ? "" : place.phoneNumber, record.phoneNumber);
            assertEquals(place.notes == null ? "" : place.notes, record.notes);
            assertEquals((int) list.getItemForPosition(i).getColor(), record.color);
        }
    }

    @Test
    public void theLocalStoreKeepsEveryPartOfAList() {
        RCPlaceList list = list("A", "B");
        list.getItemForPosition(0).setColor(ColorPickerFragment.routerRed);
        list.getItemForPosition(0).setStopDurationSourceAsInt(1);
        list.getItemForPosition(0).getPlace().placeStopTime = 7L;
        list.getItemForPosition(1).setStopDurationSourceAsInt(0);
        list.getItemForPosition(1).stopDuration = 12L;
        list.toggleCheckItemAtPosition(1);
        list.listStopTime = 5L;
        list.addUserToList("ed@example.com", "e");
        list.addUserToList("com@example.com", "c");
        list.setLocked(true);
        RCDatabase database = new RCDatabase(RuntimeEnvironment.getApplication());
        // The list is saved, loaded, saved again from the loaded copy, and loaded once more, so
        // anything lost on one trip through the database shows up below.
        database.saveList(list);
        database.saveList(database.getList(list.uuid));
        RCPlaceList back = database.getList(list.uuid);

        assertEquals("1A 2B", stops(back));
        assertEquals("1 Main St", back.getPlaceForIndex(1).formattedAddress);
        assertEquals(ColorPickerFragment.routerRed, (int) back.getItemForPosition(0).getColor());
        assertTrue(back.getItemForPosition(1).checked);
        assertEquals(1, back.getItemForPosition(1).eventLogArray.size());
        assertEquals(7L, (long) back.getStopTimeForPositionInMinutes(0));
        assertEquals(12L, (long) back.getStopTimeForPositionInMinutes(1));
        assertEquals(5L, (long) back.listStopTime);
        assertTrue(back.isLocked());
        back.setLocked(false);
        assertTrue(back.canUserComment("com@example.com"));
        assertFalse(back.canUserWrite("com@example.com"));
        // No start time was ever set, so none comes back; one set after loading is kept on the
        // next save.
        assertNull(back.getEstimatedStartTime());
        back.setEstimatedStartTime(1700000000L);
        database.saveList(back);
        assertEquals(1700000000L, (long) database.getList(list.uuid).getEstimatedStartTime());
    }

    @Test
    public void aListLoadedAgainFindsTheSameStopAndNoticesASmallMove() {
        RCPlaceList list = list("A", "B");
        RCDatabase database = new RCDatabase(RuntimeEnvironment.getApplication());
        database.saveList(list);
        RCPlaceList loaded = database.getList(list.uuid);
        // The loaded list holds new objects, yet getpositionForItem still finds the original
        // second stop at index 1.
        assertEquals(1, (int) loaded.getpositionForItem(list.getItemForPosition(1)));
        // Moving one place by 0.3 degrees of latitude in the loaded copy is enough for
        // shouldRouteBeRecalculated to report a change.
        loaded.getPlaceForIndex(1).latitude += 0.3;
        assertTrue(RCPlaceList.shouldRouteBeRecalculated(list.getListItems(), loaded.getListItems()));
    }

    @Test
    public void theCloudMapReadsAPlainTrueCheckAndAPlaceDurationSetBackToZero() {
        RCPlaceList list = list("A", "B");
        Map<String, Object> map = CLOUD.createSparseListMap(list);
        ((Map<String, Object>) map.get("c")).put("1", true);
        assertTrue(CLOUD.getListFromMap(list.uuid, map).getItemForPosition(1).checked);

        list.getPlaceForIndex(0).placeStopTime = 7L;
        CLOUD.createSparseListMap(list);  // the state kept before the next change
        // The place's stop time goes from 7 back to 0 after the earlier map was made, and a 0
        // comes back from the map as null.
        list.getPlaceForIndex(0).placeStopTime = 0L;
        assertNull(throughCloudMap(list).getPlaceForIndex(0).placeStopTime);
    }
}
