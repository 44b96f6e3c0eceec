/*
 * Runs the main screen around one current RCPlaceList. An edit first checks the user's write or
 * comment rights, saves an undo snapshot and changes the list. listChanged then renumbers the
 * stops, raises the version, saves to the device database, redraws the list and map, pushes to the
 * cloud and, when stops changed, asks for a new route. Another list comes in through openList,
 * which hands it to the view model and routing and resyncs. Callbacks from the cloud proxy, HERE
 * routing and batch geocoding land here, and those that may arrive off the main thread post back
 * with runOnUiThread.
 */
package com.prironex.placemaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.opencsv.CSVReader;
import com.prironex.placemaker.ui.home.HomeFragment;
import com.prironex.placemaker.ui.home.HomeViewModel;
import com.prironex.placemaker.ui.home.RCMap2Fragment;
import com.prironex.placemaker.ui.home.RCSearchFragment;
import com.prironex.placemaker.ui.savedLists.SavedListsFragment;
import com.prironex.placemaker.ui.sharedUsers.SharedUsersFragment;
import com.prironex.placemaker.ui.stopDetails.StopDetailFragment2;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.models.GoogleProrationMode;
import com.revenuecat.purchases.models.StoreTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The app's start: the map above the status text and the stop list, the add button and the
 * action bar menu. It holds the current list, keeps it on the device after every change, routes
 * it through HERE and syncs it with the cloud, and hosts the other screens over the content.
 */
public class MainActivity extends AppCompatActivity implements RCSearchFragment.OnSearchFragmentInteractionListener,
        RCMap2Fragment.OnFragmentInteractionListener, StopDetailFragment2.OnListFragmentInteractionListener,
        OnFirebaseProxyListCompletionListener, OnHereRoutingRequestCompletionListener, HereBatchGeocodingListener {

    private static final String TAG = "MainActivity";
    /**
     * Fragment tags let onCreate find the map and list fragments again after the activity is
     * recreated.
     */
    private static final String HOME_TAG = "HomeFragment";
    private static final String MAP_TAG = "RCMap2Fragment";
    /**
     * Every overlay screen is added under this one tag; onBackPressed and updateEntitlements look
     * an overlay up by it to learn which screen is closing or open.
     */
    private static final String OVERLAY_TAG = "Overlay";

    /**
     * Device storage of lists, and the source of the most recently used list at start.
     */
    private RCDatabase database;
    /**
     * Reassigned only in onCreate, openList and replaceWithVersion, and each of these also hands
     * the new object to the view model or routing, which hold their own reference.
     */
    private RCPlaceList list;
    private HomeViewModel homeViewModel;
    private HomeFragment homeFragment;
    private RCMap2Fragment mapFragment;
    private RCHereRouting routing;
    private RCHereReverseGeocoding reverseGeocoding;
    private View fab;
    private TextView mapTextView;
    /**
     * True from the first step of a drag until moveCompleted, so a drag over several positions
     * saves one undo snapshot, not one per step.
     */
    private boolean moveInProgress = false;
    /**
     * Sparse map of the list taken when stop details opens; it becomes the undo state only if that
     * screen reports a change.
     */
    private Map<String, Object> listMapBeforeStopDetails;
    private boolean mapFullScreen = false;
    private Boolean enableBackupRoutingEngine = false;

    /**
     * Registered as a field initialiser because registerForActivityResult must be called before
     * the activity starts; a null uri means the picker was closed without a choice.
     */
    private final ActivityResultLauncher<String> importLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    importCSV(uri);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both singletons receive this activity before the database and fragments below are built.
        ContextHolder.init(this);
        RCPreferences.getInstance().setActivity(this);

        database = new RCDatabase(this);
        // The most recently used list reopens; when there is none, or it can't be loaded, a new
        // empty list is made and saved at once so it exists on the device before any change.
        String lastUUID = database.getMostRecentlyUsedListUUID();
        list = lastUUID != null ? database.getList(lastUUID) : null;
        if (list == null) {
            list = new RCPlaceList();
            database.saveList(list);
        }
        // The view model survives recreation, but its list is set again to the one just loaded.
        homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        homeViewModel.setList(list);

        mapTextView = findViewById(R.id.map_text);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });

        // On first creation both fragments are added synchronously with commitNow so they exist
        // for getMapAsync below; after recreation the framework has already restored them and they
        // are found by tag.
        if (savedInstanceState == null) {
            mapFragment = new RCMap2Fragment();
            homeFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.map_container, mapFragment, MAP_TAG)
                    .add(R.id.home_container, homeFragment, HOME_TAG)
                    .commitNow();
        } else {
            mapFragment = (RCMap2Fragment) getSupportFragmentManager().findFragmentByTag(MAP_TAG);
            homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOME_TAG);
        }
        // The map fragment is passed as its own map-ready callback.
        mapFragment.getMapAsync(mapFragment);

        reverseGeocoding = new RCHereReverseGeocoding(this);
        // Routing works on the same list object and reports back to this activity; the first route
        // is requested at once.
        routing = new RCHereRouting(list, this);
        routing.getRoute();

        FirebaseProxy proxy = FirebaseProxy.getInstance();
        // The proxy reports to this activity; the backup routing flag comes back through
        // updateEnableBackupRoutingEngine.
        proxy.setListener(this);
        proxy.getEnableBackupRoutingEngine();
        syncWithCloud();
    }

    public RCDatabase getDatabase() {
        return database;
    }

    public RCPlaceList getList() {
        return list;
    }

    public String getListUUID() {
        return list.uuid;
    }

    public boolean getIsDebugMode() {
        return BuildConfig.DEBUG;
    }

    public RCListItemInfo getItem(int position) {
        return list.getItemForPosition(position);
    }

    /**
     * Gives "" when nobody is signed in.
     */
    private String currentEmail() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getEmail() : "";
    }

    /**
     * Rights come from the list's own user entries for the current email.
     */
    private boolean canWrite() {
        return list.canUserWrite(currentEmail());
    }

    private boolean canComment() {
        return list.canUserComment(currentEmail());
    }

    // ---- the current list and its changes

    /**
     * Keeps the list's state before a change as its undo version, and forgets what could be redone.
     */
    private void saveUndoVersion() {
        // The snapshot is a sparse map of the list, the form the cloud proxy rebuilds a list from
        // in replaceWithVersion.
        saveUndoVersion(FirebaseProxy.getInstance().createSparseListMap(list));
    }

    /**
     * The map is stored for the current version and that version pushed on the undo stack, so undo
     * can later fetch it by number; any redo history is dropped because a new change branches away
     * from it.
     */
    private void saveUndoVersion(Map<String, Object> listMapBeforeChange) {
        list.saveMapAsLastMap(listMapBeforeChange);
        list.addUndoVersion(list.version);
        list.clearRedoArray();
    }

    /**
     * After every change: new version, kept on the device, shown, synced and, when the stops
     * changed, routed again.
     */
    private void listChanged(boolean stopsChanged) {
        // Renumbering first means the version, the saved copy, the screens and the cloud all see
        // the same stop numbers.
        list.renumberStops();
        // The version rises before the save and sync; syncWithCloud compares it with
        // lastFirebaseVersion to decide what to send.
        list.incrementVersionAndLastModifiedDate();
        database.saveList(list);
        refreshList();
        syncWithCloud();
        // A check, lock or user change leaves the stops' places and order alone, so no new route
        // is asked for.
        if (stopsChanged) {
            routing.setList(list);
            routing.getRoute();
        }
        // Rebuilds the menu so undo, redo and lock match the new state.
        invalidateOptionsMenu();
    }

    private void refreshList() {
        // Redraws everything from the list: all markers are cleared and one is added per item,
        // then the route polyline is replaced.
        homeFragment.notifyListChanged();
        homeFragment.updateStatusBar();
        mapFragment.removeAllMarkers();
        for (RCListItemInfo item : list.getListItems()) {
            mapFragment.addMarker(item);
        }
        mapFragment.removePolyLines();
        mapFragment.addPolylineForList(list);
    }

    private void openList(RCPlaceList newList) {
        // Stops listening for cloud changes to the list being left; syncWithCloud below starts
        // listening for the new one.
        if (!newList.uuid.equals(list.uuid)) {
            FirebaseProxy.getInstance().cancelListenForVersionChanges(list.uuid);
        }
        // Any routing request still running for the old list is cancelled before the swap.
        routing.cancel();
        list = newList;
        // The open date is set before the save so the stored copy carries it.
        list.updateLastOpenedDate();
        database.saveList(list);
        homeViewModel.setList(list);
        routing.setList(list);
        refreshList();
        routing.getRoute();
        syncWithCloud();
        invalidateOptionsMenu();
    }

    private void syncWithCloud() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Nothing is synced while signed out; changes stay on the device with their versions.
        if (user == null) {
            return;
        }
        FirebaseProxy proxy = FirebaseProxy.getInstance();
        // A changed list the cloud has no version for is first registered under the user's
        // account: a new list at version 1 with lastFirebaseVersion null is put for the user, then
        // updated below.
        if (list.version > 0 && list.lastFirebaseVersion == null) {
            proxy.putListForUser(list.uuid, user.getUid());
        }
        // A commenter may only write checks and colours; a writer's change goes as a differential update.
        if (!canWrite() && canComment() && list.lastFirebaseVersion != null && list.version > list.lastFirebaseVersion) {
            proxy.putListForCommenterOnly(list);
        } else {
            proxy.differentialCloudUpdate(list, user.getEmail());
        }
        // A listener is added only when the proxy is not already listening to this list, so
        // repeated syncs don't stack listeners.
        if (!list.uuid.equals(proxy.getListUUIDForValueEventListener())) {
            proxy.listenForVersionChanges(list.uuid);
        }
    }

    public void addPlace(RCPlace place) {
        // Readers get an alert and the list stays as it was, with no undo entry.
        if (!canWrite()) {
            displayAlert("Read Only", "This list can't be changed.");
            return;
        }
        saveUndoVersion();
        list.appendPlace(place);
        listChanged(true);
        // appendPlace puts the new stop at the end, so the last position is shown.
        homeFragment.scrollToPosition(list.getCount() - 1);
    }

    /**
     * A search result chosen in the search screen becomes a stop, and the search screen closes.
     */
    public void addPlaceFromSearch(RCPlace place) {
        addPlace(place);
        // popBackStack closes the overlay the search screen was added as.
        getSupportFragmentManager().popBackStack();
    }

    public void addPlaceFromMap(LatLng latLng) {
        reverseGeocoding.reverseGeocode(latLng);
    }

    public void hereReverseGeocodeCompleted(LatLng coord, String address, Throwable throwable) {
        // The error is shown, but the stop is still added at the tapped point.
        if (throwable != null) {
            displayAlert("Address Lookup Error", throwable.getLocalizedMessage());
        }
        RCPlace place = new RCPlace();
        place.latitude = coord.latitude;
        place.longitude = coord.longitude;
        place.formattedAddress = address;
        // The name is the address up to its first comma, so "1 Main St, Springfield" gives "1 Main
        // St"; with no address the name is the coordinate as text.
        place.displayName = address != null ? address.split(",")[0] : RCUtilities.getLatLngAsString(coord);
        addPlace(place);
    }

    /**
     * A place tapped on the map is looked up by its Google place id and added as a stop.
     */
    public void addPGooglePoiFromMap(String placeId) {
        Log.d(TAG, "addPGooglePoiFromMap " + placeId);
        Places.initialize(getApplicationContext(), "YOUR_GOOGLE_API_KEY");
        // Only these four fields are requested; success builds and adds the stop, failure shows an
        // alert.
        FetchPlaceRequest request = FetchPlaceRequest.newInstance(placeId,
                Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS));
        Places.createClient(this).fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
            @Override
            public void onSuccess(FetchPlaceResponse response) {
                Place googlePlace = response.getPlace();
                RCPlace place = new RCPlace();
                place.displayName = googlePlace.getName();
                place.formattedAddress = googlePlace.getAddress();
                place.latitude = googlePlace.getLatLng().latitude;
                place.longitude = googlePlace.getLatLng().longitude;
                addPlace(place);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                displayAlert("Place Lookup Error", e.getLocalizedMessage());
            }
        });
    }

    public void deleteItem(int position) {
        // A refused delete still notifies the list, so the swiped row is drawn back in place.
        if (!canWrite() || list.getItemForPosition(position) == null) {
            homeFragment.notifyListChanged();
            return;
        }
        saveUndoVersion();
        list.deleteItemAtPosition(position);
        // The removal is reported for its own row first; listChanged then renumbers and refreshes
        // the whole list.
        homeFragment.notifyItemRemoved(position);
        listChanged(true);
    }

    public void swipeRight(int position) {
        // Toggling the check is allowed to commenters too; the stops stay the same, so no route is
        // asked for. Without rights the row is redrawn unchanged.
        if (canComment()) {
            saveUndoVersion();
            list.toggleCheckItemAtPosition(position);
            listChanged(false);
        } else {
            homeFragment.notifyListChanged();
        }
    }

    public void copyItem(int position) {
        RCListItemInfo item = list.getItemForPosition(position);
        if (item != null && canWrite()) {
            saveUndoVersion();
            // The copy gets a new UUID so it is a separate item, appended at the end.
            list.appendItem(item.getItemCopyWithNewUUID());
            listChanged(true);
        }
    }

    public void move(int fromPosition, int toPosition) {
        // Called for each step of a drag; only the list order changes here, and saving, syncing
        // and rerouting wait for moveCompleted.
        if (!moveInProgress) {
            saveUndoVersion();
            moveInProgress = true;
        }
        list.moveItem(fromPosition, toPosition);
    }

    public void moveCompleted() {
        // Ends the drag with one listChanged: a drag from position 0 to 3 in three steps gives one
        // snapshot and one new version.
        moveInProgress = false;
        listChanged(true);
    }

    public void updateMarker(int position) {
        RCListItemInfo item = list.getItemForPosition(position);
        if (item != null) {
            mapFragment.updateMarker(item);
        }
    }

    private void undo() {
        Integer undoVersion = list.getUndoVersion();
        // Nothing happens when there is no undo version or the list says undo isn't possible.
        if (undoVersion == null || !list.canUndo()) {
            return;
        }
        Map<String, Object> map = list.getLastMapForVersion(undoVersion.longValue());
        // The current state is stored under the current version and that version pushed as redo
        // before the older map loads, so redo can return to it.
        list.saveMapAsLastMap(FirebaseProxy.getInstance().createSparseListMap(list));
        list.addRedoVersion(list.version);
        list.removeUndoVersion(undoVersion.longValue());
        replaceWithVersion(map);
    }

    private void redo() {
        Integer redoVersion = list.getRedoVersion();
        if (redoVersion == null || !list.canRedo()) {
            return;
        }
        Map<String, Object> map = list.getLastMapForVersion(redoVersion.longValue());
        // The redo entry is dropped, and the current state is stored and pushed on the undo stack,
        // so undo can come back here.
        list.redoArray.remove(redoVersion.longValue());
        list.saveMapAsLastMap(FirebaseProxy.getInstance().createSparseListMap(list));
        list.addUndoVersion(list.version);
        replaceWithVersion(map);
    }

    /**
     * The stored map is rebuilt as the list; the undo and redo history and the cloud bookkeeping
     * carry over, and the version moves on so the change is synced.
     */
    private void replaceWithVersion(Map<String, Object> map) {
        // Only the content comes from the map; the history and cloud fields below are copied from
        // the current list.
        RCPlaceList restored = FirebaseProxy.getInstance().getListFromMap(list.uuid, map);
        restored.undoArray = list.undoArray;
        restored.redoArray = list.redoArray;
        restored.lastMapsAsMap = list.lastMapsAsMap;
        restored.lastFirebaseVersion = list.lastFirebaseVersion;
        restored.lastFirebaseLastModifiedDateAsUnixTimeMillis = list.lastFirebaseLastModifiedDateAsUnixTimeMillis;
        // restored takes the current version and listChanged raises it, so undoing at version 7
        // gives version 8, and the restored content goes out as a newer version.
        restored.version = list.version;
        list = restored;
        // The view model and routing are pointed at the new object, since list has been replaced.
        homeViewModel.setList(list);
        routing.setList(list);
        listChanged(true);
    }

    // ---- screens

    private void showOverlay(Fragment fragment) {
        showOverlay(fragment, R.id.drawer_layout);
    }

    private void showOverlay(Fragment fragment, int containerId) {
        // Added to the back stack, so back removes the overlay and shows what lies beneath;
        // containerId chooses whether it covers the whole drawer layout or only the list area.
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, OVERLAY_TAG)
                .addToBackStack(OVERLAY_TAG)
                .commit();
    }

    /**
     * The search screen takes the list's place, so the map above shows its suggestions.
     */
    private void showSearch() {
        RCSearchFragment searchFragment = new RCSearchFragment();
        searchFragment.setList(list);
        // The add button is hidden while searching; showFab brings it back.
        fab.setVisibility(View.GONE);
        showOverlay(searchFragment, R.id.home_container);
    }

    public void showFab() {
        // Undoes showSearch: the add button returns and the search markers leave the map.
        fab.setVisibility(View.VISIBLE);
        mapFragment.removeSearchMarkers();
    }

    public void showStopDetails(int position) {
        // The stop details screen changes the list itself, so its state before is kept now.
        listMapBeforeStopDetails = FirebaseProxy.getInstance().createSparseListMap(list);
        StopDetailFragment2 fragment = StopDetailFragment2.newInstance(getResources().getDisplayMetrics().density);
        // The detail screen receives the write and comment rights as worked out now.
        fragment.setItemAndCanWriteCanComment(list, list.getItemForPosition(position), canWrite(), canComment());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.drawer_layout, fragment, StopDetailFragment2.TAG)
                .addToBackStack(StopDetailFragment2.TAG)
                .commit();
    }

    @Override
    public void onListFragmentInteractionFinished(RCListItemInfo item, boolean itemListModified) {
        // false means nothing changed, so no undo entry or new version is made; otherwise the
        // snapshot from showStopDetails becomes the undo state.
        if (itemListModified) {
            saveUndoVersion(listMapBeforeStopDetails);
            listChanged(true);
        }
    }

    public void displayExtendedSwipeAlert(RCListItemInfo item) {
        // One line per extended field name, shown as "name: value" in a dialog with no actions on
        // the items.
        ArrayList<String> names = list.getExtendedItemNames();
        String[] values = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            values[i] = names.get(i) + ": " + item.getExtendedSwipeDisplayNameAsString(names.get(i));
        }
        new AlertDialog.Builder(this)
                .setTitle(item.getPlace().displayName)
                .setItems(values, null)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void onSearchFragmentSearchResultsUpdated(ArrayList<RCSearchAutosuggest> results) {
        mapFragment.updateSearchMarkers(results);
    }

    @Override
    public void onMapfullScreenButtonTapped() {
        // Full screen hides the list and the add button, and the map shows the button that undoes
        // it.
        mapFullScreen = !mapFullScreen;
        findViewById(R.id.home_container).setVisibility(mapFullScreen ? View.GONE : View.VISIBLE);
        fab.setVisibility(mapFullScreen ? View.GONE : View.VISIBLE);
        if (mapFullScreen) {
            mapFragment.showMinimizeButton();
        } else {
            mapFragment.showMaximizeButton();
        }
    }

    @Override
    public void onMapFragmentItemTapped(RCListItemInfo itemInfo) {
        // Nothing scrolls when the list has no position for the tapped item.
        Integer position = list.getpositionForItem(itemInfo);
        if (position != null) {
            homeFragment.scrollToPosition(position);
        }
    }

    /**
     * The map asks for the location permission through the activity, so the answer is handed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void displayMapTextViewText(String text) {
        mapTextView.setText(text);
        // Empty or null text hides the view with GONE, so it takes no space.
        mapTextView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void statusBarLongPressStarted() {
        Log.d(TAG, "statusBarLongPressStarted");
    }

    /**
     * The map takes the height down to the finger; the list keeps at least the status text.
     */
    public void statusBarMoved(float y, int statusHeight) {
        View map = findViewById(R.id.map_container);
        View content = findViewById(R.id.main_content);
        int[] location = new int[2];
        map.getLocationOnScreen(location);
        // The map height is the finger's screen y less the map's top, kept between 0 and the
        // content height less the status text. With the map top at 200, a content height of 1600
        // and a status height of 100, y 900 gives 700 and y 1900 gives 1500.
        int height = Math.max(0, Math.min((int) y - location[1], content.getHeight() - statusHeight));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) map.getLayoutParams();
        params.height = height;
        // Weight 0 makes the fixed height apply instead of a share of the free space.
        params.weight = 0;
        map.setLayoutParams(params);
    }

    public void displayAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    // ---- menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Undo and redo are greyed out when the list has nothing to undo or redo, and the lock
        // item names the action it would take.
        menu.findItem(R.id.action_undo).setEnabled(list.canUndo());
        menu.findItem(R.id.action_redo).setEnabled(list.canRedo());
        menu.findItem(R.id.action_lock).setTitle(list.isLocked() ? R.string.menu_unlock : R.string.menu_lock);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_new_list) {
            // The name given, possibly empty, titles a new empty list that replaces the open one.
            textDialog(R.string.menu_new_list, name -> {
                RCPlaceList newList = new RCPlaceList();
                newList.setDisplayName(name);
                openList(newList);
            });
        } else if (id == R.id.action_reverse) {
            if (canWrite()) {
                saveUndoVersion();
                list.reverseStops();
                listChanged(true);
            }
        } else if (id == R.id.action_optimize) {
            // No undo entry is saved here: the reordered items arrive in optimizedRouteComputed,
            // which saves one.
            routing.setList(list);
            routing.optimizeRoute();
        } else if (id == R.id.action_undo) {
            undo();
        } else if (id == R.id.action_redo) {
            redo();
        } else if (id == R.id.action_lock) {
            // Unlocking is allowed without write rights; locking needs them.
            if (list.isLocked() || canWrite()) {
                saveUndoVersion();
                list.setLocked(!list.isLocked());
                listChanged(false);
            }
        } else if (id == R.id.action_saved_lists || id == R.id.action_trash) {
            SavedListsFragment fragment = new SavedListsFragment();
            // One screen serves both the saved lists and the trash.
            fragment.setShowTrashMode(id == R.id.action_trash);
            showOverlay(fragment);
        } else if (id == R.id.action_shared_users && currentEmail().isEmpty()) {
            // Sharing needs a signed-in owner: users stored without one would leave the list read only.
            displayAlert(getString(R.string.menu_shared_users), "Sign in to share this list.");
        } else if (id == R.id.action_shared_users) {
            SharedUsersFragment fragment = new SharedUsersFragment();
            ArrayList<ListUsersMetaData> users = list.getUser2Array();
            if (users.isEmpty()) {
                // The owner of a list not yet shared is shown as its editor, so sharing keeps their rights.
                ListUsersMetaData owner = new ListUsersMetaData();
                owner.email = currentEmail();
                owner.type = "e";
                users = new ArrayList<>();
                users.add(owner);
            }
            // canWrite tells the screen whether the user may change the entries.
            fragment.setUsersAndCurrentUserEmail(users, currentEmail(), canWrite());
            showOverlay(fragment);
        } else if (id == R.id.action_import) {
            importLauncher.launch("text/*");
        } else if (id == R.id.action_export) {
            exportCSV();
        } else if (id == R.id.action_subscriptions) {
            showOverlay(new RCPurchaseFragment());
        } else if (id == R.id.action_enter_code) {
            textDialog(R.string.menu_enter_code, code -> {
                // An empty code is not sent.
                if (!code.isEmpty()) {
                    FirebaseProxy.getInstance().checkCode(code);
                }
            });
        } else if (id == R.id.action_settings) {
            showOverlay(new RCSettingsFragment());
        } else {
            // Items not handled here go to the default handling.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Closing the shared users screen keeps its changes in the list and invites the added users;
     * closing the settings applies the distance units.
     */
    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentByTag(OVERLAY_TAG);
        if (top instanceof SharedUsersFragment) {
            // Invited are the users who could not read the list before this change, leaving out
            // the current user: adding one address to a list already shared with two others
            // invites only that one.
            ArrayList<ListUsersMetaData> users = ((SharedUsersFragment) top).getUsers();
            if (users != null) {
                HashSet<ListUsersMetaData> invited = new HashSet<>();
                for (ListUsersMetaData user : users) {
                    if (!list.canUserReadList(user.email) && !user.email.equalsIgnoreCase(currentEmail())) {
                        invited.add(user);
                    }
                }
                // The edited users replace the list's users as one undoable change, with no route
                // requested.
                saveUndoVersion();
                list.setUser2Array(users);
                listChanged(false);
                // Invitations go out only when signed in and someone new was added.
                if (FirebaseAuth.getInstance().getCurrentUser() != null && !invited.isEmpty()) {
                    FirebaseProxy.getInstance().inviteUsersToList(invited, list.uuid);
                }
            }
        } else if (top instanceof RCSettingsFragment) {
            homeFragment.updateUIincludingDisplayUnitsPreference();
        }
        // Called last, because it pops the overlay whose data was read above.
        super.onBackPressed();
    }

    /**
     * Asks for one line of text; OK hands it on, trimmed.
     */
    private void textDialog(int title, Consumer<String> onText) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onText.accept(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---- saved lists

    public void openListWithListMeta(ListMetaData listMetaData) {
        // A local copy is restored and opened at once. The cloud copy is fetched when there is no
        // local copy or the cloud version is newer, as with local 5 and cloud 7. A list not in the
        // cloud has firebaseVersion -1, so its local copy is never fetched again.
        RCPlaceList local = database.getList(listMetaData.uuid);
        if (local != null) {
            database.restoreList(local.uuid);
            openList(local);
        }
        if (FirebaseAuth.getInstance().getCurrentUser() != null
                && (local == null || listMetaData.firebaseVersion > local.version)) {
            FirebaseProxy.getInstance().getList(listMetaData.uuid);
        }
    }

    public void deleteLocalList(String uuid) {
        database.deleteList(uuid);
    }

    public void moveLocalListToTrash(String uuid) {
        database.moveListToTrash(uuid);
    }

    /**
     * The list goes to the trash on the device. In the cloud, a list the user alone edits is
     * marked deleted; otherwise the user only leaves it. The open list is replaced by a new one.
     */
    public boolean deleteListRequestFromSavedLists(String uuid) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The open list is used as it is; any other list is loaded from the device and may be
        // null.
        RCPlaceList toDelete = uuid.equals(list.uuid) ? list : database.getList(uuid);
        if (user != null && toDelete == null) {
            // A list known only from the cloud: the user leaves it, its roles are not known here.
            FirebaseProxy.getInstance().deleteListInDirectoryOnly(uuid, user.getUid());
        } else if (user != null) {
            // The list is deleted in the cloud when the user is its only user, its only editor, or
            // it has no users stored; otherwise it only leaves this user's directory.
            if (toDelete.isUserOnlyUserOfList(user.getEmail()) || toDelete.isUserTheOnlyEditor(user.getEmail())
                    || toDelete.getUser2Array().isEmpty()) {
                FirebaseProxy.getInstance().deleteList(uuid, user.getUid());
            } else {
                FirebaseProxy.getInstance().deleteListInDirectoryOnly(uuid, user.getUid());
            }
        }
        // Moved to the trash on the device whether signed in or not.
        database.moveListToTrash(uuid);
        if (uuid.equals(list.uuid)) {
            // A fresh empty list takes the place of the deleted open one.
            openList(new RCPlaceList());
        }
        return true;
    }

    // ---- CSV import and export

    private void importCSV(Uri uri) {
        // try-with-resources closes the reader and the stream; any read or parse failure shows as
        // an import alert. The geocoding results come back through the three listener methods
        // below.
        try (CSVReader reader = new CSVReader(new InputStreamReader(getContentResolver().openInputStream(uri), StandardCharsets.UTF_8))) {
            ArrayList<ImportRecord> records = new CSVImporter().processData(reader);
            new RCHereBatchGeocoding(this).geocode(records);
        } catch (Exception e) {
            displayAlert("Import Error", e.getLocalizedMessage());
        }
    }

    private void exportCSV() {
        // The file name is the list name with every character other than a letter, digit, '_' or
        // '-' replaced by '_': "Mon route #2" gives "Mon_route__2.csv", and an empty name gives
        // "PlaceMaker.csv".
        String name = (list.getDisplayName().isEmpty() ? "PlaceMaker" : list.getDisplayName()).replaceAll("[^A-Za-z0-9_-]", "_") + ".csv";
        // Written to the cache directory, replacing an earlier export of the same name.
        try (FileOutputStream out = new FileOutputStream(new File(getCacheDir(), name))) {
            out.write(list.getCSVExport().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            displayAlert("Export Error", e.getLocalizedMessage());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/csv");
        // The content uri names the file only by its cache name, for the file provider to serve;
        // the read grant lets the receiving app open it.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + AttachFileProvider.AUTHORITY + "/" + name));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.menu_export)));
    }

    @Override
    public void batchGeocodingUIMessage(String message) {
        // Posted to the main thread, as the geocoder may call from a background thread.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void batchGeocodingError(String message) {
        runOnUiThread(() -> displayAlert("Import Error", message));
    }

    @Override
    public void batchGeocodingListResult(RCPlaceList importedList) {
        runOnUiThread(() -> {
            // Named with the current date and time, renumbered and given a new version before
            // openList saves and syncs it.
            importedList.setDisplayName("Imported List " + DateFormat.getDateTimeInstance().format(new Date()));
            importedList.renumberStops();
            importedList.incrementVersionAndLastModifiedDate();
            openList(importedList);
        });
    }

    // ---- HERE routing

    @Override
    public void hereRoutingRequestComplete(RCPlaceList routedList) {
        // Only a route for the list still open is kept; a reply for a list replaced meanwhile is
        // ignored.
        if (routedList == list) {
            database.saveList(list);
            refreshList();
        }
    }

    @Override
    public void optimizedRouteComputed(ArrayList<RCListItemInfo> items) {
        runOnUiThread(() -> {
            // Applied on the main thread as one undoable change; listChanged asks for a route in
            // the new order.
            saveUndoVersion();
            list.setListItems(items);
            listChanged(true);
        });
    }

    @Override
    public void optimizedRouteComputedButOrderIsUnchanged() {
        runOnUiThread(() -> displayAlert("Route Optimization", "The stops are already in the best order."));
    }

    @Override
    public void logHereRoutingError(int code, String message) {
        Log.d(TAG, "logHereRoutingError " + code + " " + message);
        // Routing errors are also recorded in the cloud, with their code.
        FirebaseProxy.getInstance().putError("HERE routing " + code + " " + message);
    }

    // ---- purchases

    public void makePurchase(Package aPackage) {
        // Both purchases report to purchaseCallback; the second replaces the subscription oldSku
        // using the given proration mode.
        Purchases.getSharedInstance().purchasePackage(this, aPackage, purchaseCallback);
    }

    public void makePurchase(Package aPackage, String oldSku, GoogleProrationMode prorationMode) {
        Purchases.getSharedInstance().purchasePackage(this, aPackage, oldSku, prorationMode, purchaseCallback);
    }

    private final PurchaseCallback purchaseCallback = new PurchaseCallback() {
        @Override
        public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
            updateEntitlements(customerInfo);
        }

        @Override
        public void onError(PurchasesError error, boolean userCancelled) {
            // A cancelled purchase is silent.
            if (!userCancelled) {
                displayAlert("Purchase Error", error.getMessage());
            }
        }
    };

    public void restorePurchases() {
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                updateEntitlements(customerInfo);
            }

            @Override
            public void onError(PurchasesError error) {
                displayAlert("Restore Error", error.getMessage());
            }
        });
    }

    /**
     * Hands the store's entitlements to the subscriptions screen when it is open.
     */
    private void updateEntitlements(CustomerInfo customerInfo) {
        Fragment top = getSupportFragmentManager().findFragmentByTag(OVERLAY_TAG);
        if (top instanceof RCPurchaseFragment) {
            RCPurchaseFragment purchaseFragment = (RCPurchaseFragment) top;
            // Each lookup gives null when the customer info holds no entitlement of that name.
            purchaseFragment.setUpto25Entitlement(customerInfo.getEntitlements().get("upto25"));
            purchaseFragment.setUpto150Entitlement(customerInfo.getEntitlements().get("upto150"));
            purchaseFragment.setOver150Entitlement(customerInfo.getEntitlements().get("over150"));
            // The screen reads them when its view is made: make it again.
            getSupportFragmentManager().beginTransaction().detach(purchaseFragment).commitNow();
            getSupportFragmentManager().beginTransaction().attach(purchaseFragment).commitNow();
        }
    }

    // ---- cloud

    @Override
    public void updatedVersionOnServer(String listUUID, Integer version) {
        // Only a newer version of the open list is fetched, so versions this device has already
        // reached are not loaded again.
        if (listUUID.equals(list.uuid) && version > list.version) {
            FirebaseProxy.getInstance().getList(listUUID);
        }
    }

    @Override
    public void syncCompleteNewerListOnServer(RCPlaceList cloudList) {
        // The cloud list takes over the local undo stack and snapshots, so undo still works after
        // the swap; where both hold a snapshot for the same key, the local one is kept.
        RCPlaceList local = cloudList.uuid.equals(list.uuid) ? list : database.getList(cloudList.uuid);
        if (local != null) {
            cloudList.undoArray = local.undoArray;
            cloudList.lastMapsAsMap.putAll(local.lastMapsAsMap);
        }
        openList(cloudList);
    }

    @Override
    public void conflictError(RCPlaceList conflictList, String message, Long cloudVersion, Long cloudTimestamp) {
        // The local changes are not merged; the cloud copy is requested again.
        displayAlert("Sync Conflict", "This list was changed on another device. The cloud version is loaded.");
        FirebaseProxy.getInstance().getList(conflictList.uuid);
    }

    @Override
    public void syncError(Error error) {
        displayAlert("Sync Error", error.getMessage());
    }

    @Override
    public void putListPermissionsError(RCPlaceList permissionList) {
        displayAlert("Sync Error", "You don't have permission to change this list.");
    }

    @Override
    public void syncCompletedPut(String message) {
        // The open list is saved again once the cloud has it.
        database.saveList(list);
    }

    @Override
    public void syncCompletedDifferential(String message) {
        database.saveList(list);
    }

    @Override
    public void syncCompletedCacheCurrent(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void deleteListCompleted(Object result) {
        Log.d(TAG, "deleteListCompleted");
    }

    @Override
    public void deleteListError(Error error) {
        displayAlert("Delete Error", error.getMessage());
    }

    @Override
    public void displayMessage(String message) {
        displayAlert("PlaceMaker", message);
    }

    @Override
    public void logEvent(String event, Object parameters) {
        Log.d(TAG, "logEvent " + event);
    }

    @Override
    public void trialCodeRetrieved(Date expiration, String customerCode) {
        // The expiry is stored in milliseconds since the epoch together with the customer code;
        // the alert reads the date back from the preferences.
        RCPreferences.putLong(this, R.string.preference_exp_date_as_timestamp_in_millis, expiration.getTime());
        RCPreferences.putString(this, R.string.preference_customer_code, customerCode);
        displayAlert("Code Accepted", "Valid until " + RCPreferences.getExpirationDateAsString(this));
    }

    @Override
    public void updateEnableBackupRoutingEngine(Boolean enable) {
        enableBackupRoutingEngine = enable;
    }
}
