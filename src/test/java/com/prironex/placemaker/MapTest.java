/*
 * Starts the main activity under Robolectric and checks that the map matches the current list: its
 * stop markers, route lines, camera, map type and full-screen state, and the markers shown while
 * searching. The map is taken from the fragment in the map container, and markers splits stop
 * markers from search markers by the type of their tag. Location comes through the shadow
 * LocationManager after fine location is granted. Stored lists are written to the database before
 * a start when a test needs them. Tests act through views, map callbacks or swipe callbacks, and
 * mostly let the looper run before they read.
 */
package com.prironex.placemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.prironex.placemaker.ui.home.RCListRecyclerViewAdapter;
import com.prironex.placemaker.ui.home.RcsearchViewModel;
import com.prironex.placemaker.ui.home.SwipeToDeleteCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The stops, route, buttons and location on the map, read back from the stand-in map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static GoogleMap map(MainActivity activity) {
        // Takes the map from the fragment placed in the map container, looked up by id.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_container)).getMap();
    }

    private static List<Marker> markers(MainActivity activity, Class<?> tagType) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : map(activity).getMarkers()) {
            // Markers whose tag is null or of another type are skipped, and the map's order is
            // kept.
            if (tagType.isInstance(marker.getTag())) found.add(marker);
        }
        return found;
    }

    /** The stop markers are the list's stops in order: name, position, and faded when checked. */
    private static void assertMarkersShowList(MainActivity activity) {
        List<Marker> markers = markers(activity, RCListItemInfo.class);
        ArrayList<RCListItemInfo> items = activity.getList().getListItems();
        // Same count and same order: the i-th stop marker must be the i-th stop. Checked stops are
        // drawn at alpha 0.4, the others at 1.
        assertEquals(items.size(), markers.size());
        for (int i = 0; i < items.size(); i++) {
            assertEquals(items.get(i).getPlace().displayName, markers.get(i).getTitle());
            assertEquals(items.get(i).getPlace().getLatLng(), markers.get(i).getPosition());
            assertEquals(items.get(i).checked ? 0.4f : 1f, markers.get(i).getAlpha(), 0.001);
        }
    }

    private static RecyclerView stopList(MainActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    private static void clickDialogButton(int which) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Settles so that the button's result lands before the next read.
        TestApp.settle();
    }

    /** A fix a second after the last one, as the app asks for one a second. */
    private static void feedLocation(double lat, double lng, float bearing) {
        // Moves shadow time on by 1.1 s first, so the fix comes a full request interval after the
        // previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setBearing(bearing);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Elapsed realtime is set to now, so the fix counts as current by its age.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Idles so that listeners posted to the main looper run before the map is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapPan(MainActivity activity) {
        activity.findViewById(R.id.mapbutton_pan).performClick();
    }

    @Test
    public void stopMarkersFollowTheList() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        TestApp.addLondonStops(activity);
        assertMarkersShowList(activity);

        RecyclerView rv = stopList(activity);
        rv.scrollToPosition(0);
        TestApp.settle();
        // A new callback over the list's adapter is used here and its methods are called directly,
        // not the one attached to the list.
        SwipeToDeleteCallback swipe = new SwipeToDeleteCallback((RCListRecyclerViewAdapter) rv.getAdapter());
        swipe.onSwiped(rv.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT);   // check
        TestApp.settle();
        assertTrue(activity.getList().getItemForPosition(1).checked);
        assertMarkersShowList(activity);

        RecyclerView.ViewHolder first = rv.findViewHolderForAdapterPosition(0);
        // Moves row 0 below row 1 in the same order the helper uses: select, move, back to idle,
        // clearView.
        swipe.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);            // drag 1st below 2nd
        swipe.onMove(rv, first, rv.findViewHolderForAdapterPosition(1));
        swipe.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        swipe.clearView(rv, first);
        TestApp.settle();
        assertEquals("British Museum", activity.getList().getItemForPosition(0).getPlace().displayName);
        assertMarkersShowList(activity);

        swipe.onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);    // delete
        TestApp.settle();
        assertEquals(3, (int) activity.getList().getCount());
        assertMarkersShowList(activity);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_reverse));
        TestApp.settle();
        assertEquals("Buckingham Palace", activity.getList().getItemForPosition(0).getPlace().displayName);
        assertMarkersShowList(activity);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_list));
        ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Other");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, (int) activity.getList().getCount());
        // The new, empty list leaves no markers and no route lines.
        assertTrue(map(activity).getMarkers().isEmpty());
        assertTrue(map(activity).getPolylines().isEmpty());
    }

    @Test
    public void routeLineIsDrawnInListColourAndRedrawn() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        TestApp.addLondonStops(activity);
        assertRouteShown(activity);

        RecyclerView rv = stopList(activity);
        new SwipeToDeleteCallback((RCListRecyclerViewAdapter) rv.getAdapter())
                .onSwiped(rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1), ItemTouchHelper.LEFT);
        TestApp.settle();
        assertEquals(3, (int) activity.getList().getCount());
        assertRouteShown(activity);
    }

    private static void assertRouteShown(MainActivity activity) {
        List<Polyline> lines = map(activity).getPolylines();
        ArrayList<RCListItemInfo> items = activity.getList().getListItems();
        // One line per stop, each equal to that stop's points and drawn in the list colour. The
        // last line must have more than one point.
        assertEquals(items.size(), lines.size());
        for (int i = 0; i < items.size(); i++) {
            assertEquals(items.get(i).getPolylinePoints(), lines.get(i).getPoints());
            assertEquals(activity.getList().getColor().intValue(), lines.get(i).getColor());
        }
        assertTrue(lines.get(lines.size() - 1).getPoints().size() > 1);
    }

    @Test
    public void panButtonCyclesAllStopsFollowMeAndMyLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = TestApp.start(null).get();
        TestApp.addLondonStops(activity);
        GoogleMap map = map(activity);
        feedLocation(51.50, -0.12, 90f);

        tapPan(activity);   // all stops: the box around the four stops
        assertEquals("All Stops", ShadowToast.getTextOfLatestToast());
        // The first mode frames all four stops. The centre of their box is latitude
        // (51.5014+51.5194)/2 = 51.5104 and longitude (-0.1419-0.0759)/2 = -0.1089.
        assertEquals(new LatLng((51.5014 + 51.5194) / 2, (-0.1419 + -0.0759) / 2), map.getCameraPosition().target);

        tapPan(activity);   // follow me, travel direction up
        // Follow-me with travel direction up moves the target and bearing to each new fix.
        assertEquals(new LatLng(51.50, -0.12), map.getCameraPosition().target);
        assertEquals(90f, map.getCameraPosition().bearing, 0.01);
        feedLocation(51.51, -0.10, 45f);
        assertEquals(new LatLng(51.51, -0.10), map.getCameraPosition().target);
        assertEquals(45f, map.getCameraPosition().bearing, 0.01);

        tapPan(activity);   // follow me, north up
        // North-up keeps the bearing at 0 whatever bearing a fix reports.
        assertEquals(0f, map.getCameraPosition().bearing, 0.01);
        feedLocation(51.52, -0.09, 45f);
        assertEquals(new LatLng(51.52, -0.09), map.getCameraPosition().target);
        assertEquals(0f, map.getCameraPosition().bearing, 0.01);

        tapPan(activity);   // my location: moves there once, then stays when the location changes
        assertEquals("My Location", ShadowToast.getTextOfLatestToast());
        float zoom = map.getCameraPosition().zoom;
        feedLocation(51.53, -0.08, 0f);
        // My-location moves the camera once. A later fix moves neither the target nor the zoom.
        assertEquals(new LatLng(51.52, -0.09), map.getCameraPosition().target);
        assertEquals(zoom, map.getCameraPosition().zoom, 0.001);
    }

    @Test
    public void withoutLocationPanSaysUnavailableUntilPermissionIsGranted() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        // Starting asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        GoogleMap map = map(activity);
        CameraPosition before = map.getCameraPosition();
        // Without the permission, the fourth tap's toast says the location is unavailable and the
        // camera stays untouched.
        for (int i = 0; i < 4; i++) tapPan(activity);
        assertEquals("Current Location Unavailable", ShadowToast.getTextOfLatestToast());
        assertEquals(before, map.getCameraPosition());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is granted and a fix arrives, four taps again end on my-location,
        // centred on the fix.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        feedLocation(51.50, -0.12, 0f);
        for (int i = 0; i < 4; i++) tapPan(activity);
        assertEquals("My Location", ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(51.50, -0.12), map.getCameraPosition().target);
    }

    @Test
    public void mapTypeAndFullScreenButtons() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        GoogleMap map = map(activity);
        // Starting from normal, each tap moves to the next type, and the fourth tap is back at
        // normal.
        int[] cycle = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        for (int type : cycle) {
            activity.findViewById(R.id.mapbutton_changemaptype).performClick();
            assertEquals(type, map.getMapType());
        }

        // Maximising hides the list container and the add button. A second tap shows both again.
        activity.findViewById(R.id.mapbutton_maximize).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.home_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        activity.findViewById(R.id.mapbutton_maximize).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void cameraAndPanModeAreSavedOnPauseAndRestoredAtNextStart() throws Exception {
        ActivityController<MainActivity> controller = TestApp.start(null);
        TestApp.addLondonStops(controller.get());
        tapPan(controller.get());   // all stops
        CameraPosition saved = map(controller.get()).getCameraPosition();
        // The saved zoom must be more than 0.5 away from 2, so the restored zoom checked below
        // differs from 2.
        assertNotEquals(2f, saved.zoom, 0.5);
        // Pausing saves the camera and the pan mode for the next start.
        controller.pause().stop().destroy();

        MainActivity activity = TestApp.start(null).get();
        CameraPosition restored = map(activity).getCameraPosition();
        assertEquals(saved.target.latitude, restored.target.latitude, 1e-5);
        assertEquals(saved.target.longitude, restored.target.longitude, 1e-5);
        assertEquals(saved.zoom, restored.zoom, 1e-5);
        // The saved mode comes back too: the next tap gives the mode after all-stops.
        tapPan(activity);   // the all-stops mode came back too: the next mode is follow-me
        assertEquals("Follow-me Travel Direction Up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markerTapSelectsStopAndStopIconPansToIt() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        TestApp.addLondonStops(activity);
        activity.addPlace(TestApp.place("Tate Modern", "Bankside, London SE1 9TG", 51.5076, -0.0994));
        activity.addPlace(TestApp.place("Wembley Stadium", "Wembley Way, London HA9 0WS", 51.5560, -0.2796));
        TestApp.settle();
        RecyclerView rv = stopList(activity);
        LinearLayoutManager layout = (LinearLayoutManager) rv.getLayoutManager();
        // After six stops the list no longer shows its first row.
        assertTrue(layout.findFirstVisibleItemPosition() > 0);

        Marker trafalgar = markers(activity, RCListItemInfo.class).get(0);
        // Tapping a stop marker scrolls the list to that stop's row.
        map(activity).performMarkerClick(trafalgar);
        TestApp.settle();
        assertEquals(0, layout.findFirstVisibleItemPosition());

        // Six stops: the tapped stop is framed with its four nearest, leaving Wembley out.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.leftButton).performClick();
        TestApp.settle();
        assertTrue(trafalgar.isInfoWindowShown());
        // Tate Modern (51.5076, -0.0994) lies inside the box of the four stops. Framing Trafalgar
        // Square with its four nearest therefore keeps the centre at (51.5104, -0.1089) and leaves
        // Wembley out.
        assertEquals(new LatLng((51.5014 + 51.5194) / 2, (-0.1419 + -0.0759) / 2), map(activity).getCameraPosition().target);
    }

    @Test
    public void longPressOnMapAddsStopThere() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        LatLng point = new LatLng(51.5076, -0.0994);
        map(activity).performMapLongClick(point);
        // Cancelling leaves the map empty. Confirming adds exactly one stop, at the pressed point.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(map(activity).getMarkers().isEmpty());

        map(activity).performMapLongClick(point);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, (int) activity.getList().getCount());
        assertMarkersShowList(activity);
        assertEquals(point, map(activity).getMarkers().get(0).getPosition());
    }

    @Test
    public void pointOfInterestTapAddsThePlace() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        LatLng tower = new LatLng(51.50812, -0.07595);
        map(activity).performPoiClick(new PointOfInterest(tower, "poi-tower-of-london", "Tower of London"));
        // Confirming adds one stop that carries the point of interest's name and position.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        List<Marker> markers = map(activity).getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Tower of London", markers.get(0).getTitle());
        assertEquals(tower, markers.get(0).getPosition());
        assertMarkersShowList(activity);
    }

    @Test
    public void searchResultsShowAsSearchMarkersWhileSearching() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        TestApp.addLondonStops(activity);
        // The add button opens search, and typing asks for suggestions.
        activity.findViewById(R.id.fab).performClick();
        TestApp.settle();
        ((EditText) activity.findViewById(R.id.searchTextInput)).setText("Museum");
        TestApp.settle();

        // Suggestions from the device's lists (type 0) get no marker; the others do, in order.
        List<RCSearchAutosuggest> shown = new ArrayList<>();
        for (RCSearchAutosuggest result : new ViewModelProvider(activity).get(RcsearchViewModel.class)
                .getSearchAutosuggestResults().getValue()) {
            // Suggestions without coordinates get no marker either.
            if (result.type != 0 && result.getLatLng() != null) shown.add(result);
        }
        List<Marker> searchMarkers = markers(activity, RCSearchAutosuggest.class);
        assertFalse(shown.isEmpty());
        assertEquals(shown.size(), searchMarkers.size());
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(shown.get(i).title, searchMarkers.get(i).getTitle());
            assertEquals(shown.get(i).getLatLng(), searchMarkers.get(i).getPosition());
        }

        // The back arrow closes search, which removes the search markers while the stop markers
        // still match the list.
        activity.findViewById(R.id.ic_arrow).performClick();
        TestApp.settle();
        assertTrue(markers(activity, RCSearchAutosuggest.class).isEmpty());
        assertMarkersShowList(activity);
    }

    @Test
    public void firstStartFramesTheStoredStopsAndClosingStopsLocationUpdates() throws Exception {
        RCPlaceList stored = new RCPlaceList();
        stored.appendPlace(TestApp.place("Buckingham Palace", "London SW1A 1AA", 51.5014, -0.1419));
        stored.appendPlace(TestApp.place("Tower of London", "London EC3N 4AB", 51.5081, -0.0759));
        // Two stops are saved before the start, so the activity opens them.
        new RCDatabase(RuntimeEnvironment.getApplication()).saveList(stored);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = TestApp.start(null);
        // The first start frames them: latitude (51.5014+51.5081)/2 = 51.50475, longitude
        // (-0.1419-0.0759)/2 = -0.1089.
        assertEquals(new LatLng((51.5014 + 51.5081) / 2, (-0.1419 + -0.0759) / 2), map(controller.get()).getCameraPosition().target);

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS requests exist while the activity runs, and none remain after it is destroyed.
        assertFalse(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
