/*
 * Robolectric tests that drive place search, long-press reverse geocoding, route legs and route
 * optimisation from the app's start against the HERE replacement server, reading the results back
 * from rows, the status line, map markers, polylines and dialogs. start adds the given stops and
 * settles the app so that routing has finished before a test reads. rows lays the RecyclerView out
 * tall enough to bind every row, and searchRows and stopRows read the search results and stop rows
 * through it. searchMarkers keeps only markers tagged as autosuggestions. alert joins the latest
 * dialog's title and message; CsvImportExportTest also uses it.
 */
package com.prironex.placemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.here.replacement.HereReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search, reverse geocoding, routing and route optimization, driven from the app's start
 * against the HERE replacement. Expected legs are great-circle metres and seconds at 40 km/h
 * between the stops' coordinates; the search answers come from the replacement's gazetteer.
 */
@RunWith(RobolectricTestRunner.class)
public class HereServicesTest {

    // Manchester: town hall, stadium east, stadium west, station.
    static RCPlace townHall() { return TestApp.place("Town Hall", "Albert Square", 53.47944, -2.24458); }
    /**
     * Each call builds a new place. Willis Tower is far from the Manchester stops, and the routing
     * and optimisation error tests use it as the stop that cannot be reached.
     */
    static RCPlace etihad() { return TestApp.place("Etihad", "Ashton New Road", 53.48310, -2.20040); }
    static RCPlace oldTrafford() { return TestApp.place("Old Trafford", "Sir Matt Busby Way", 53.46310, -2.29130); }
    static RCPlace piccadilly() { return TestApp.place("Piccadilly", "Piccadilly Approach", 53.47740, -2.23090); }
    static RCPlace willisTower() { return TestApp.place("Willis Tower", "233 S Wacker Dr", 41.87886, -87.63591); }

    /**
     * Called with no stops, it returns the app with its starting list.
     */
    static MainActivity start(RCPlace... stops) throws Exception {
        MainActivity activity = TestApp.start(null).get();
        for (RCPlace stop : stops) {
            activity.addPlace(stop);
        }
        // Settling once, after all stops are added, lets routing run over the complete list.
        TestApp.settle();
        return activity;
    }

    static GoogleMap map(MainActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag("RCMap2Fragment")).getMap();
    }

    static List<String> searchMarkers(MainActivity activity) {
        List<String> found = new ArrayList<>();
        for (Marker marker : map(activity).getMarkers()) {
            // Only suggestion markers carry an RCSearchAutosuggest tag; stop markers are skipped.
            if (marker.getTag() instanceof RCSearchAutosuggest) {
                found.add(marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
            }
        }
        return found;
    }

    /** "text of first | text of second" for every row, the list laid out tall enough to show all. */
    static List<String> rows(RecyclerView list, int first, int second) {
        // A 1000 by 5000 layout binds a view holder for every position; otherwise
        // findViewHolderForAdapterPosition returns null for rows off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            texts.add(((TextView) row.findViewById(first)).getText() + " | " + ((TextView) row.findViewById(second)).getText());
        }
        return texts;
    }

    static View searchScreen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("Overlay").getView();
    }

    static List<String> searchRows(MainActivity activity) {
        return rows(searchScreen(activity).findViewById(R.id.recyclerView), R.id.saved_list_item_title, R.id.saved_list_item_description);
    }

    static List<String> stopRows(MainActivity activity) {
        View home = activity.findViewById(R.id.home_container);
        // carTextView holds the leg's distance and time, as "2.2 mi\n5 min".
        return rows(home.findViewById(R.id.recyclerView), R.id.nameTextView, R.id.carTextView);
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing; the result reads "Title: message".
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void searchListsDevicePlacesThenAutosuggestAndAddsTheChosenOne() throws Exception {
        MainActivity activity = start(TestApp.place("Library drop-off", "Deansgate, Manchester", 53.4800, -2.2490));
        activity.findViewById(R.id.fab).performClick();
        TestApp.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        // The map panel stays in view above the search screen, to show the suggestions' markers.
        View mapPanel = activity.findViewById(R.id.map_container);
        int[] mapAt = new int[2];
        int[] searchAt = new int[2];
        mapPanel.getLocationInWindow(mapAt);
        searchScreen(activity).getLocationInWindow(searchAt);
        // The search screen starts at or below the map panel's bottom edge, and the panel has a
        // nonzero height.
        assertTrue(mapPanel.getHeight() > 0 && searchAt[1] >= mapAt[1] + mapPanel.getHeight());
        EditText text = searchScreen(activity).findViewById(R.id.searchTextInput);

        // With three letters only the device's own place is listed and no suggestion markers
        // appear; the fourth letter brings three suggestions with markers.
        text.append("Lib");
        TestApp.settle();
        assertEquals(Arrays.asList("1. Library drop-off | Deansgate, Manchester"), searchRows(activity));
        assertEquals(0, searchMarkers(activity).size());

        text.append("r");
        TestApp.settle();
        List<String> rows = searchRows(activity);
        assertEquals(4, rows.size());
        assertEquals("1. Library drop-off | Deansgate, Manchester", rows.get(0));
        List<String> markers = searchMarkers(activity);
        assertEquals(3, markers.size());
        assertTrue(markers.containsAll(Arrays.asList("Central Library 53.4782,-2.2446",
                "John Rylands Library 53.4803,-2.2488", "Chetham's Library 53.4858,-2.2425")));

        int chosen = 1;
        // The suggestions' order is not fixed, so the row is found by its text.
        while (!rows.get(chosen).contains("Central Library")) {
            chosen++;
        }
        // Rows are numbered from 1, so the row at position chosen starts with chosen + 1.
        assertEquals((chosen + 1) + ". Central Library | St Peter's Square, Manchester M2 5PD, United Kingdom", rows.get(chosen));
        RecyclerView results = searchScreen(activity).findViewById(R.id.recyclerView);
        results.findViewHolderForAdapterPosition(chosen).itemView.performClick();
        TestApp.settle();

        // Choosing a suggestion closes the search screen, brings the button back, clears the
        // suggestion markers and appends the place after the existing stop.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Overlay"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(0, searchMarkers(activity).size());
        RCPlace added = activity.getList().getItemForPosition(1).getPlace();
        assertEquals("Central Library", added.displayName);
        assertEquals("St Peter's Square, Manchester M2 5PD, United Kingdom", added.formattedAddress);
        assertEquals(53.4782, added.latitude, 1e-9);
        assertEquals(-2.2446, added.longitude, 1e-9);
    }

    @Test
    public void searchActionLooksUpTheUKPostalCode() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        TestApp.settle();
        EditText text = searchScreen(activity).findViewById(R.id.searchTextInput);
        text.append("M3 1SX");
        TestApp.settle();
        // The search action looks the postal code up, giving one row and one marker.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.settle();

        assertEquals(Arrays.asList("1. M3 1SX | Manchester M3 1SX, United Kingdom"), searchRows(activity));
        assertEquals(Arrays.asList("M3 1SX 53.4852,-2.2446"), searchMarkers(activity));
    }

    static void longPressAndConfirm(MainActivity activity, LatLng point) throws Exception {
        map(activity).performMapLongClick(point);
        TestApp.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    @Test
    public void longPressAddsTheReverseGeocodedAddress() throws Exception {
        MainActivity activity = start(townHall());
        // A point near Sir Matt Busby Way, which the reverse lookup names.
        longPressAndConfirm(activity, new LatLng(53.4640, -2.2900));

        assertEquals(2, activity.getList().getCount().intValue());
        RCPlace added = activity.getList().getItemForPosition(1).getPlace();
        assertEquals("Sir Matt Busby Way", added.displayName);
        assertEquals("Sir Matt Busby Way, Manchester M16 0RA, United Kingdom", added.formattedAddress);
        assertEquals(53.4640, added.latitude, 1e-9);
        assertEquals(-2.2900, added.longitude, 1e-9);
        // The new row shows the leg from the previous stop, and the second marker sits at the
        // pressed point.
        assertEquals("Sir Matt Busby Way | 2.2 mi\n5 min", stopRows(activity).get(1));
        assertEquals(new LatLng(53.4640, -2.2900), map(activity).getMarkers().get(1).getPosition());

        // Far from every address the service has none: the stop is named by its coordinates.
        longPressAndConfirm(activity, new LatLng(48.5, -25.0));
        RCPlace far = activity.getList().getItemForPosition(2).getPlace();
        // With no address, the name is the coordinates with six decimals each and the formatted
        // address stays null.
        assertEquals("48.500000,-25.000000", far.displayName);
        assertNull(far.formattedAddress);
    }

    @Test
    public void reverseGeocodingFailureIsShown() throws Exception {
        MainActivity activity = start(townHall());
        // start returns the server's base URL; once stopped, that URL refuses connections, so the
        // lookup fails. The server is restarted in finally.
        String url = HereReplacementServer.start();
        HereReplacementServer.stop();
        System.setProperty("here.base.url", url);
        try {
            longPressAndConfirm(activity, new LatLng(53.4640, -2.2900));
        } finally {
            HereReplacementServer.start();
        }
        assertTrue(alert(), alert().startsWith("Address Lookup Error: Failed to connect to /127.0.0.1:"));
    }

    @Test
    public void stopsChangedAreRoutedIntoRowsStatusAndMapLine() throws Exception {
        MainActivity activity = start(townHall(), etihad(), oldTrafford());

        // The first stop has no leg, so its row text is empty. The status sums the legs: 1.8 + 4.0
        // = 5.8 mi and 4 + 10 = 14 min.
        assertEquals(Arrays.asList("Town Hall | ", "Etihad | 1.8 mi\n4 min", "Old Trafford | 4.0 mi\n10 min"), stopRows(activity));
        assertEquals("(unnamed) - 3 stops, 5.8 mi, 14 min", status(activity));
        List<String> lines = new ArrayList<>();
        for (Polyline line : map(activity).getPolylines()) {
            if (!line.getPoints().isEmpty()) {
                // Each leg is drawn as a five-point line, and its first and fifth points are the
                // leg's end stops; empty polylines are skipped.
                lines.add(line.getPoints().size() + " " + line.getPoints().get(0) + " " + line.getPoints().get(4));
            }
        }
        assertEquals(Arrays.asList("5 " + new LatLng(53.47944, -2.24458) + " " + new LatLng(53.48310, -2.20040),
                "5 " + new LatLng(53.48310, -2.20040) + " " + new LatLng(53.46310, -2.29130)), lines);
    }

    @Test
    public void unroutableStopIsLoggedAsHereRoutingError() throws Exception {
        MainActivity activity = start(townHall(), etihad(), oldTrafford());
        activity.addPlace(willisTower());
        TestApp.settle();

        // Routing errors are stored under "errors" in the Firebase database and read back from
        // there.
        Task<DataSnapshot> errors = FirebaseDatabase.getInstance().getReference().child("errors").get();
        TestApp.settle();
        String logged = String.valueOf(errors.getResult().getValue());
        // Waypoints count from 0, so waypoint3 is the fourth stop added, Willis Tower.
        assertTrue(logged, logged.contains("stringValue=HERE routing 400 {\"errors\":[\"No route from waypoint2 to waypoint3\"]"));
    }

    @Test
    public void optimizeReordersBetweenFirstAndLastStop() throws Exception {
        MainActivity activity = start(townHall(), etihad(), oldTrafford(), piccadilly());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_optimize));
        TestApp.settle();

        // The first and last stops stay put while the middle two swap. The status becomes 2.2 +
        // 4.0 + 1.3 = 7.5 mi and 5 + 10 + 3 = 18 min.
        assertEquals(Arrays.asList("Town Hall | ", "Old Trafford | 2.2 mi\n5 min", "Etihad | 4.0 mi\n10 min", "Piccadilly | 1.3 mi\n3 min"),
                stopRows(activity));
        assertEquals("(unnamed) - 4 stops, 7.5 mi, 18 min", status(activity));
    }

    @Test
    public void optimizeNeedsFourStopsAndReportsAnUnchangedOrder() throws Exception {
        MainActivity activity = start(townHall(), oldTrafford(), etihad());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_optimize));
        TestApp.settle();
        // With three stops the request is refused; once a fourth is added in a good order,
        // optimisation reports no change.
        assertEquals("Route Optimization: Optimization requires at least 4 stops.", alert());

        ShadowDialog.getLatestDialog().dismiss();
        activity.addPlace(piccadilly());
        TestApp.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_optimize));
        TestApp.settle();
        assertEquals("Route Optimization: The stops are already in the best order.", alert());
    }

    @Test
    public void optimizationErrorNamesTheUnroutableStops() throws Exception {
        MainActivity activity = start(townHall(), etihad(), willisTower(), piccadilly());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_optimize));
        TestApp.settle();
        // The message is compared in full, including its double space.
        assertEquals("Optimization Error: Can't calculate route from Stop 1 to 3.  Please check the locations.", alert());
    }

    @Test
    public void stopWithoutPlaceIsPassedOverByRoutingAndOptimization() throws Exception {
        // The legs the app routes between three stops, expected again around a stop without a place.
        MainActivity activity = start(townHall(), etihad(), oldTrafford());
        // Legs routed over a list without a gap, to compare with the list below.
        int toEtihad = activity.getList().getItemForPosition(1).previousStopDistance;
        int toOldTrafford = activity.getList().getItemForPosition(2).previousStopDistance;

        // A list read from the cloud holds a stop without a place when its place is missing.
        RCPlaceList list = new RCPlaceList();
        // The null place sits at position 1, so the three routed stops move one position down.
        for (RCPlace place : new RCPlace[]{townHall(), null, etihad(), oldTrafford(), piccadilly()}) {
            list.appendPlace(place);
        }
        RCHereRouting routing = new RCHereRouting(list, activity);
        routing.getRoute();
        TestApp.settle();
        // The stop without a place is skipped, so Etihad's leg is still measured from Town Hall.
        assertEquals(toEtihad, (int) list.getItemForPosition(2).previousStopDistance);
        assertEquals(toOldTrafford, (int) list.getItemForPosition(3).previousStopDistance);

        // A copy of the order, so the comparison after optimisation is against the order before
        // it.
        List<RCListItemInfo> order = new ArrayList<>(list.getListItems());
        routing.optimizeRoute();
        TestApp.settle();
        // Optimising the five items, one without a place, leaves their order as it was.
        assertEquals(order, list.getListItems());
    }

    static Object field(Object o, String name) throws Exception {
        // getField finds public fields only, inherited ones included.
        Field f = o.getClass().getField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void geocodeReplyWithAFractionalRelevanceIsRead() throws Exception {
        // A relevance of 0.86, so the field must hold a fractional number.
        String reply = "{\"response\":{\"view\":[{\"result\":[{\"relevance\":0.86,\"matchLevel\":\"street\","
                + "\"location\":{\"displayPosition\":{\"latitude\":53.47944,\"longitude\":-2.24458}}}]}]}}";
        Object geocode = new Gson().fromJson(reply, Class.forName("com.prironex.placemaker.ui.home.HereGeocode"));
        // Walks response.view[0].result[0].
        Object result = ((List<?>) field(((List<?>) field(field(geocode, "response"), "view")).get(0), "result")).get(0);
        assertEquals(0.86, (double) field(result, "relevance"), 1e-9);
        assertEquals("street", field(result, "matchLevel"));
    }

    @Test
    public void searchScreenMadeAgainShowsEachResultOnce() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        TestApp.settle();
        Fragment search = activity.getSupportFragmentManager().findFragmentByTag("Overlay");
        // Detaching and attaching again makes the search screen build its view once more.
        activity.getSupportFragmentManager().beginTransaction().detach(search).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(search).commitNow();
        // Clears the log so only messages after the rebuild are counted.
        ShadowLog.clear();
        ((EditText) searchScreen(activity).findViewById(R.id.searchTextInput)).setText("Mus"); // the device's places only
        TestApp.settle();
        long shown = ShadowLog.getLogsForTag("RCSearchFragment").stream()
                .filter(l -> l.msg.equals("searchAutosuggestResults onChanged")).count();
        // Exactly one message means the results observer is registered once after the view is
        // rebuilt.
        assertEquals(1, shown);
    }
}
