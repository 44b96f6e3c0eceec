/*
 * Runs the main activity under Robolectric on a 400 by 1000 dp screen and checks what the stop
 * list, status line, saved-lists screen and settings screen show, and what the device store keeps,
 * as taps, swipes, drags, menu items and dialogs drive them. Most tests call start, which opens
 * the activity, adds four London stops and waits until the list has a total travel distance. The
 * helpers build on one another: rows scrolls the list to the top and idles so that holders for the
 * first rows exist, and holder, view and rowText read those rows. Swipe goes through the list's
 * ItemTouchHelper callback, while drag sends touch events to the window. The dialog helpers always
 * act on the latest dialog, so each call must come after the action that opened it. A test that
 * rebuilds the activity assigns the new one to the field, and the helpers read from it after that.
 */
package com.prironex.placemaker;

import static android.os.Looper.getMainLooper;
import static androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_IDLE;
import static androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_SWIPE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.prironex.placemaker.ui.home.HomeFragment;
import com.prironex.placemaker.ui.home.RCSearchFragment;
import com.prironex.placemaker.ui.savedLists.SavedListsFragment;
import com.prironex.placemaker.ui.stopDetails.StopDetailFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's stop list, its gestures, navigation, menu, settings and the lists
 * kept on the device, each driven from the app's start as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class MainScreenTest {

    /**
     * The activity under test, which every helper reads. A test that builds a new activity must
     * store it here, or the helpers keep reading the old one.
     */
    private MainActivity a;

    private void start() throws Exception {
        a = TestApp.start(null).get();
        TestApp.addLondonStops(a);
        routed();
    }

    /** Waits, if the machine is slow, for the route the HERE replacement answers on other threads. */
    private void routed() throws Exception {
        // Settles at most 20 times and stops as soon as the list has a total travel distance. If
        // none arrives, the loop just ends and the test goes on with what the list shows.
        for (int i = 0; i < 20 && a.getList().getTotalTravelDistance() == null; i++) {
            TestApp.settle();
        }
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 50 ms of shadow time, so that posted
        // layout and adapter updates land before a view is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private RecyclerView rows() {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Scrolling to the top and idling lays out the first rows, so
        // findViewHolderForAdapterPosition returns holders for low positions. A position that is
        // not laid out gives null, and the next call on it fails.
        rv.scrollToPosition(0);
        idle();
        return rv;
    }

    private RecyclerView.ViewHolder holder(int position) {
        return rows().findViewHolderForAdapterPosition(position);
    }

    private View view(int position, int id) {
        return holder(position).itemView.findViewById(id);
    }

    private String rowText(int position, int id) {
        return ((TextView) view(position, id)).getText().toString();
    }

    private RCPlaceList stored() {
        // Reads the current list back from the database by its UUID, so assertions check what was
        // stored and not the list in memory.
        return a.getDatabase().getList(a.getListUUID());
    }

    private String status() {
        return ((TextView) a.findViewById(R.id.statusText)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (RCListItemInfo item : a.getList().getListItems()) {
            names.add(item.getPlace().displayName);
        }
        return names;
    }

    private void menu(int id) {
        // Calls the activity's menu handler directly with a fake item that carries only the id,
        // without going through any menu view.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** The stop list's ItemTouchHelper callback, as HomeFragment attached it. */
    private ItemTouchHelper.Callback touch(RecyclerView rv) throws Exception {
        // The callback is read from ItemTouchHelper's private field. The helper is taken as the
        // list's first item decoration, because attachToRecyclerView adds it as one.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(rv.getItemDecorationAt(0));
    }

    /** A swipe as ItemTouchHelper reports it: selected, released, then swiped after the animation. */
    private void swipe(int position, int direction) throws Exception {
        RecyclerView rv = rows();
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
        ItemTouchHelper.Callback cb = touch(rv);
        // Swipe directions sit in the second byte of the movement flags. For RIGHT (8) the check
        // is 8 << 8 = 0x800, so a direction the row does not allow fails here before any swipe is
        // faked.
        assertTrue((cb.getMovementFlags(rv, vh) & (direction << 8)) != 0);
        // Same order as the helper uses: selected for swipe, back to idle on release, onSwiped
        // when the animation would end, then clearView. Code that tracks the selected holder in
        // onSelectedChanged therefore sees the sequence it sees on a device.
        cb.onSelectedChanged(vh, ACTION_STATE_SWIPE);
        cb.onSelectedChanged(null, ACTION_STATE_IDLE);
        cb.onSwiped(vh, direction);
        cb.clearView(rv, vh);
        idle();
    }

    /**
     * A finger's long press on a row, moved over the rows up to target (or lifted in place), with a
     * frame drawn between moves as on a device.
     */
    private void drag(int from, int to) {
        View row = holder(from).itemView;
        int[] xy = new int[2];
        row.getLocationInWindow(xy);
        float x = xy[0] + row.getWidth() / 2f;
        // Centre of the row in window coordinates, because the events are sent to the decor view
        // rather than to the row.
        float y = xy[1] + row.getHeight() / 2f;
        View window = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the finger down a little past the long-press timeout. The press then becomes a
        // drag, or, with no movement, opens the row's long-press menu.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // In quarter rows, ending a quarter past the target so the row's edge passes the target's.
        for (int step = 0; from != to && step <= 4 * Math.abs(to - from); step++) {
            // A move of n rows takes 4n+1 steps of a quarter row each. For drag(0,2) that is 9
            // moves, ending 2.25 rows below the start. When from equals to, no move is sent and
            // the finger lifts in place.
            y += Integer.signum(to - from) * row.getHeight() / 4f;
            window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            idle();
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A full second lets the drop and any settling animation finish before the list is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static EditText edit(View v) {
        // Searches the children depth-first before the view itself and returns the first EditText
        // found, or null when the tree has none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    /** Types into the latest dialog and taps OK. */
    private static void answer(String text) {
        edit(dialog().getWindow().getDecorView()).setText(text);
        // button1 is an alert dialog's positive button.
        click(dialog().findViewById(android.R.id.button1));
    }

    private static List<String> items() {
        List<String> items = new ArrayList<>();
        for (CharSequence s : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
            items.add(s.toString());
        }
        return items;
    }

    private static void pick(String item) {
        // Clicks by index in the shown items. A label that is not in the list gives index -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items().indexOf(item));
        idle();
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private View find(int id) {
        // Searches only the top fragment's view, so views with the same id on screens underneath
        // are not found.
        return top().getView().findViewById(id);
    }

    private Fragment top() {
        List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
        // The last fragment the manager lists is taken as the one on screen.
        return fragments.get(fragments.size() - 1);
    }

    /** A finger tap on the window at the centre of the view. */
    private void tapOver(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        long t = SystemClock.uptimeMillis();
        // Both events enter through the decor view at the view's centre. Whatever is drawn above
        // the view at that point gets the tap, not necessarily the view.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                    xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f, 0));
        }
        idle();
    }

    @Test
    public void currentListOpensAndIsKeptOnTheDevice() throws Exception {
        // No stops are added here, so the status shows the empty-list prompt until a list is
        // named.
        a = TestApp.start(null).get();
        assertEquals("Tap + to add a stop", status());
        menu(R.id.action_new_list);
        answer("Groceries");
        assertEquals("Groceries - Tap + to add a stop", status());
        TestApp.addLondonStops(a);
        routed();
        String shown = status(), uuid = a.getListUUID();
        // The status joins the list name, the stop count, the miles to one decimal and the whole
        // minutes, for example "Groceries - 4 stops, 2.3 mi, 12 min".
        assertTrue(shown, shown.matches("Groceries - 4 stops, \\d+\\.\\d mi, \\d+ min"));

        // A second activity, built over the same app store, must reopen the last list with the
        // same UUID, the same status and the stops in the same order.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.settle();
        assertEquals(uuid, a.getListUUID());
        assertEquals(shown, status());
        assertEquals("Buckingham Palace", names().get(3));
    }

    @Test
    public void localStoreKeepsListsTrashAndCache() throws Exception {
        start();
        RCDatabase db = a.getDatabase();
        String first = a.getListUUID();
        menu(R.id.action_new_list);
        answer("Groceries");
        String second = a.getListUUID();
        // A new list goes first by most recent use, and the earlier list with its four stops drops
        // to second.
        assertEquals(second, db.getListsByMostRecentlyUsed().get(0).uuid);
        assertEquals(4, db.getListsByMostRecentlyUsed().get(1).stops);
        a.openListWithListMeta(db.getListsByMostRecentlyUsed().get(1));
        // Opening a list moves it back to the front.
        assertEquals(first, db.getListsByMostRecentlyUsed().get(0).uuid);

        db.moveListToTrash(second);
        // Trashing takes the list out of the used lists and puts it at the head of the deleted
        // lists.
        assertEquals(1, db.getListsByMostRecentlyUsed().size());
        assertEquals("Groceries", db.getDeletedListsByMostRecent().get(0).name);

        ArrayList<ListMetaData> cached = db.getListsByMostRecentlyUsed();
        // The cache gives back the metadata as written, keeping both the version field and the
        // order.
        cached.get(0).firebaseVersion = 7;
        db.putCachedListMetaData(cached);
        assertEquals(7, db.getCachedListMetaData().get(0).firebaseVersion);
        assertEquals(first, db.getCachedListMetaData().get(0).uuid);
    }

    @Test
    public void rowsShowStartDistancesAndTick() throws Exception {
        start();
        assertEquals(View.VISIBLE, view(0, R.id.startTextView).getVisibility());
        assertEquals("Trafalgar Square", rowText(0, R.id.nameTextView));
        assertEquals("Great Russell St, London WC1B 3DG", rowText(1, R.id.addressTextView));
        assertTrue(rowText(1, R.id.carTextView).matches("\\d+\\.\\d mi\n\\d+ min"));

        // Stop time and note are set on the list in memory. They only reach the rows once the
        // fragment is told the list changed.
        a.getList().listStopTime = 15L;
        a.getList().getPlaceForIndex(1).notes = "Side door";
        ((HomeFragment) a.getSupportFragmentManager().findFragmentByTag("HomeFragment")).notifyListChanged();
        // With a stop time, the leg text gets a third line holding the minutes. The note replaces
        // the address line.
        assertTrue(rowText(1, R.id.carTextView).endsWith(" min\n15m"));
        assertEquals("Side door", rowText(1, R.id.addressTextView));

        swipe(2, ItemTouchHelper.RIGHT);
        // A right swipe checks the stop: the tick shows, and the leg text is made invisible but
        // keeps its place in the layout.
        assertEquals(View.VISIBLE, view(2, R.id.tickImageView).getVisibility());
        assertEquals(View.INVISIBLE, view(2, R.id.carTextView).getVisibility());

        // A stop the route cannot reach has no leg: the straight-line distance is shown.
        a.addPlace(TestApp.place("Times Square", "Manhattan, NY 10036", 40.7580, -73.9855));
        TestApp.settle();
        assertEquals(View.VISIBLE, view(4, R.id.birdTextView).getVisibility());
        // The pattern expects four digits beginning with 3, one decimal, then miles.
        assertTrue(rowText(4, R.id.birdTextView).matches("3\\d{3}\\.\\d mi"));

        // Scrolled to its end, the list shows the last row whole and clear of the + button.
        RecyclerView rv = rows();
        // Scrolling far beyond the list's height stops at its end.
        rv.scrollBy(0, 10000);
        idle();
        View last = rv.findViewHolderForAdapterPosition(4).itemView;
        Rect row = new Rect();
        Rect fab = new Rect();
        assertTrue(last.getGlobalVisibleRect(row));
        // The row is whole when its visible rect is as tall as the row. Its rect must also not
        // meet the add button's rect.
        assertEquals(last.getHeight(), row.height());
        a.findViewById(R.id.fab).getGlobalVisibleRect(fab);
        assertFalse(Rect.intersects(row, fab));
    }

    @Test
    public void tapNameOpensDetailsAndTapIconPansMap() throws Exception {
        start();
        // Tapping a stop's name opens its details. Back returns to the main screen.
        click(view(2, R.id.nameTextView));
        assertTrue(top() instanceof StopDetailFragment2);
        a.onBackPressed();
        idle();

        GoogleMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentByTag("RCMap2Fragment")).getMap();
        // The camera is moved away first so that the pan can be seen. With four stops the expected
        // centre is their bounding box: latitude (51.5014+51.5194)/2 = 51.5104 and longitude
        // (-0.1419-0.0759)/2 = -0.1089, both inside the tolerances below.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        click(view(2, R.id.leftButton));
        assertEquals(51.51, map.getCameraPosition().target.latitude, 0.02);
        assertEquals(-0.11, map.getCameraPosition().target.longitude, 0.05);
        for (Marker m : map.getMarkers()) {
            // Only the marker whose tag is the tapped row's item shows its info window.
            assertEquals(m.getTag() == a.getList().getItemForPosition(2), m.isInfoWindowShown());
        }
    }

    @Test
    public void rightButtonStartsNavigation() throws Exception {
        start();
        // Registers two apps for navigation schemes, so intents with those schemes resolve.
        install("com.google.android.apps.maps", "google.navigation");
        install("com.here.app.maps", "here.directions");
        click(view(1, R.id.rightButton));
        // While the chooser is open, the row's address shows over the map. Cancel hides it again.
        assertEquals("Great Russell St, London WC1B 3DG", ((TextView) a.findViewById(R.id.map_text)).getText().toString());
        assertEquals(List.of("Google Maps using Address", "Google Maps using GPS", "Here WeGo", "Waze using Address",
                "Waze using GPS", "Set Default Nav App"), items());
        click(dialog().findViewById(android.R.id.button2));
        assertEquals(View.GONE, a.findViewById(R.id.map_text).getVisibility());

        click(view(1, R.id.rightButton));
        pick("Set Default Nav App");
        assertEquals(List.of("Google Maps", "Here WeGo", "Waze", "Always Ask"), items());
        // Choosing a default launches at once for the row that opened the chooser, with
        // coordinates to six decimals. Later taps skip the chooser.
        pick("Google Maps");
        assertEquals("google.navigation:q=51.519400,-0.127000", shadowOf(a).getNextStartedActivity().getDataString());
        click(view(2, R.id.rightButton));
        assertEquals("google.navigation:q=51.508100,-0.075900", shadowOf(a).getNextStartedActivity().getDataString());
    }

    private void install(String pkg, String scheme) {
        // Adds an activity to the package manager with a VIEW, DEFAULT filter for the given
        // scheme, so intents with that scheme resolve to it.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test
    public void dragReordersAndLongPressOpensMoveDialog() throws Exception {
        start();
        // Trafalgar Square moves from 0 to 2. The stored list and the third map marker must
        // follow.
        drag(0, 2);
        assertEquals(List.of("British Museum", "Tower of London", "Trafalgar Square", "Buckingham Palace"), names());
        assertEquals(names().get(2), stored().getItemForPosition(2).getPlace().displayName);
        assertEquals(names().get(2), HereServicesTest.map(a).getMarkers().get(2).getTitle());

        // A swipe just before must not swallow the next long press, nor count as another move.
        int version = a.getList().version;
        swipe(1, ItemTouchHelper.RIGHT);
        // A swipe made just before must raise the version by exactly one.
        assertEquals(version + 1, (int) a.getList().version);
        // A long press in place must then open the move menu.
        drag(3, 3);
        assertEquals(List.of("Move to stop number…", "Make first stop", "Make last stop", "Copy Stop"), items());
        pick("Move to stop number…");
        answer("x");
        // An answer that is not a number gives a new dialog whose message reports it.
        assertEquals("Not a number.", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        drag(3, 3);
        pick("Move to stop number…");
        // 9 is past the four stops, so the stop goes last. It was already at index 3, so it stays
        // there.
        answer("9");
        assertEquals("Buckingham Palace", names().get(3));
        drag(3, 3);
        pick("Move to stop number…");
        // Stop numbers count from 1, so "2" moves the stop to index 1.
        answer("2");
        assertEquals("Buckingham Palace", names().get(1));
        drag(1, 1);
        pick("Make first stop");
        assertEquals("Buckingham Palace", names().get(0));
        drag(0, 0);
        pick("Make last stop");
        assertEquals("Buckingham Palace", names().get(3));
        drag(0, 0);
        pick("Copy Stop");
        // Copy appends a copy of row 0, British Museum, as a fifth stop, and the store holds five
        // as well.
        assertEquals("British Museum", names().get(4));
        assertEquals(5, stored().getCount().intValue());
    }

    @Test
    public void swipesDeleteAndCheckAsPermissionsAllow() throws Exception {
        // Starts signed in with an account and does not wait for a route.
        a = TestApp.start("ann@example.com").get();
        TestApp.addLondonStops(a);
        // A left swipe deletes row 1, British Museum, both in memory and in the store.
        swipe(1, ItemTouchHelper.LEFT);
        assertEquals(List.of("Trafalgar Square", "Tower of London", "Buckingham Palace"), names());
        assertEquals(3, stored().getCount().intValue());
        RCListItemInfo first = a.getList().getItemForPosition(0);
        swipe(0, ItemTouchHelper.RIGHT);
        assertTrue(first.checked);
        swipe(0, ItemTouchHelper.RIGHT);
        assertFalse(first.checked);
        // Each toggle logs one event: the check first, then the uncheck.
        assertEquals(RCListItemEventLogEntry.CODE_CHECKED, (long) first.eventLogArray.get(0).code);
        assertEquals(RCListItemEventLogEntry.CODE_UNCHECKED, (long) first.eventLogArray.get(1).code);

        RecyclerView rv = rows();
        menu(R.id.action_lock);
        // While locked, no row may be dragged or swiped. The second lock item unlocks.
        assertEquals(0, touch(rv).getMovementFlags(rv, holder(0)));
        menu(R.id.action_lock);
        ArrayList<ListUsersMetaData> users = new ArrayList<>();
        users.add(user("bob@example.com", "e"));
        users.add(user("Ann@Example.com", "c"));
        // A user whose email matches the signed-in account, ignoring case, with type "c" may only
        // swipe right. There is no drag and no left swipe.
        a.getList().setUser2Array(users);
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.RIGHT), touch(rv).getMovementFlags(rv, holder(0)));
        swipe(0, ItemTouchHelper.RIGHT);
        assertTrue(first.checked);
        // The type is changed on the same object without setting the array again. The next flags
        // query still picks it up and now allows nothing.
        users.get(1).type = "r";
        assertEquals(0, touch(rv).getMovementFlags(rv, holder(0)));
    }

    private static ListUsersMetaData user(String email, String type) {
        ListUsersMetaData user = new ListUsersMetaData();
        user.email = email;
        user.type = type;
        return user;
    }

    @Test
    public void undoAndRedoFromTheMenu() throws Exception {
        start();
        List<String> before = names();
        List<String> reversed = List.of("Buckingham Palace", "Tower of London", "British Museum", "Trafalgar Square");
        menu(R.id.action_reverse);
        assertEquals(reversed, names());
        menu(R.id.action_undo);
        assertEquals(before, names());
        menu(R.id.action_redo);
        assertEquals(reversed, names());
        // After the redo there is nothing left to redo.
        assertFalse(a.getList().canRedo());
        menu(R.id.action_lock);
        // Locking is an undoable step: undo right after lock leaves the list unlocked.
        menu(R.id.action_undo);
        assertFalse(a.getList().isLocked());

        // Deletes the first stop and stores the list before the restart.
        swipe(0, ItemTouchHelper.LEFT);
        // Restarted from the device, the undo history is still there.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.settle();
        // After the rebuild, the first undo restores the deleted stop (four stored again) and the
        // second undoes the reverse. The third undoes the adding of the last London stop, leaving
        // the first three.
        menu(R.id.action_undo);
        assertEquals(reversed, names());
        assertEquals(4, stored().getCount().intValue());
        menu(R.id.action_undo);
        assertEquals(before, names());
        menu(R.id.action_undo);
        assertEquals(before.subList(0, 3), names());
    }

    @Test
    public void savedListsScreenOpensTrashesAndRestoresLists() throws Exception {
        start();
        String first = a.getListUUID();
        menu(R.id.action_new_list);
        answer("Groceries");
        String groceries = a.getListUUID();
        RecyclerView rv = savedLists(R.id.action_saved_lists);
        // The saved-lists screen has a fully opaque background. A tap where the add button lies
        // reaches this screen instead, so it stays on top.
        assertEquals(0xFF, ((ColorDrawable) top().getView().getBackground()).getAlpha());
        tapOver(a.findViewById(R.id.fab));
        assertTrue(top() instanceof SavedListsFragment);
        assertEquals("(unnamed)", savedTitle(rv, 0));
        // The sort button puts Groceries first. The unnamed list is then child 1, and tapping it
        // opens it and closes the screen.
        click(find(R.id.sortButton));
        assertEquals("Groceries", savedTitle(rv, 0));
        click(rv.getChildAt(1));
        assertEquals(first, a.getListUUID());
        assertFalse(top() instanceof SavedListsFragment);

        rv = savedLists(R.id.action_saved_lists);
        // Reopened, a left swipe on row 0 trashes Groceries through the screen's own callback,
        // leaving one row.
        touch(rv).onSwiped(rv.getChildViewHolder(rv.getChildAt(0)), ItemTouchHelper.LEFT);
        idle();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(groceries, a.getDatabase().getDeletedListsByMostRecent().get(0).uuid);
        click(find(R.id.saved_lists_back_button));
        assertFalse(top() instanceof SavedListsFragment);

        // The trash lists Groceries. Tapping it both restores it from the trash and opens it.
        rv = savedLists(R.id.action_trash);
        assertEquals("Trash", ((TextView) find(R.id.saved_lists_title)).getText().toString());
        assertEquals("Groceries", savedTitle(rv, 0));
        click(rv.getChildAt(0));
        assertEquals(groceries, a.getListUUID());
        assertTrue(a.getDatabase().getDeletedListsByMostRecent().isEmpty());
        // The first list is trashed, and a swipe in the trash then removes it from the database
        // altogether.
        a.deleteListRequestFromSavedLists(first);
        rv = savedLists(R.id.action_trash);
        touch(rv).onSwiped(rv.getChildViewHolder(rv.getChildAt(0)), ItemTouchHelper.LEFT);
        idle();
        assertNull(a.getDatabase().getList(first));
    }

    private RecyclerView savedLists(int menuId) {
        menu(menuId);
        assertTrue(top() instanceof SavedListsFragment);
        RecyclerView rv = (RecyclerView) find(R.id.saved_lists_recyclerview);
        // Idles so that the rows are laid out before any child is read.
        idle();
        return rv;
    }

    private static String savedTitle(RecyclerView rv, int position) {
        // getChildAt reads by on-screen child index, not by adapter position, so this matches
        // positions only while the list shows from its start.
        return ((TextView) rv.getChildAt(position).findViewById(R.id.saved_list_item_title)).getText().toString();
    }

    @Test
    public void settingsAreKeptAndRead() throws Exception {
        start();
        // Distances show in miles before the settings change.
        assertTrue(status().contains(" mi, "));
        menu(R.id.action_settings);
        // The tap where the add button lies reaches the settings screen, which stays on top.
        tapOver(a.findViewById(R.id.fab));
        assertTrue(top() instanceof RCSettingsFragment);
        find(R.id.settings_metric).performClick();
        find(R.id.settings_nav_by_address).performClick();
        find(R.id.settings_by_most_recently_used).performClick();
        click(find(R.id.settings_default_nav_app));
        // No navigation app is registered in this test, so the default-app choice offers only
        // these two.
        assertEquals(List.of("Waze", "Always Ask"), items());
        pick("Waze");
        click(find(R.id.settings_back_button));
        assertFalse(top() instanceof RCSettingsFragment);
        // After leaving settings, the status and the rows use kilometres, and the
        // most-recently-used preference is stored.
        assertTrue(status(), status().contains(" km, "));
        assertTrue(rowText(1, R.id.carTextView).contains(" km\n"));
        assertTrue(RCPreferences.getBoolValue(a, R.string.by_most_recently_used));

        click(view(1, R.id.rightButton));
        // Navigation by address sends the chosen app's web link with the address form-encoded:
        // spaces become + and the comma becomes %2C.
        assertEquals("https://waze.com/ul?q=Great+Russell+St%2C+London+WC1B+3DG&navigate=yes",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void statusTextDragResizesMapAndFabReturnsAfterSearch() throws Exception {
        start();
        TextView st = a.findViewById(R.id.statusText);
        View map = a.findViewById(R.id.map_container);
        int[] mapXY = new int[2];
        map.getLocationOnScreen(mapXY);
        // The long press arms the resize. A move to y = 400 and a lift then size the map so its
        // bottom meets the status text: height = 400 - status height - map top.
        st.performLongClick();
        long now = SystemClock.uptimeMillis();
        st.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 400, 0));
        st.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 400, 0));
        idle();
        assertEquals(400 - st.getHeight() - mapXY[1], map.getHeight());
        // Without a new long press, moving the finger leaves the sizes.
        st.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 200, 0));
        idle();
        assertEquals(400 - st.getHeight() - mapXY[1], map.getHeight());

        View fab = a.findViewById(R.id.fab);
        click(fab);
        assertTrue(top() instanceof RCSearchFragment);
        // The search screen hides the add button, and its back arrow shows it again.
        assertEquals(View.GONE, fab.getVisibility());
        click(find(R.id.ic_arrow));
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void stopListViewMadeAgainStillReachesTheActivity() throws Exception {
        start();
        Fragment home = a.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        // Detaching and attaching rebuilds the fragment's view, so the list and its touch handling
        // are made again. The long-press menu must still reach the activity, copying Trafalgar
        // Square to the end.
        a.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        idle();
        ((TextView) a.findViewById(R.id.statusText)).performLongClick();
        drag(0, 0);
        pick("Copy Stop");
        assertEquals("Trafalgar Square", names().get(4));
    }

    @Test
    public void dragAlsoRedrawsTheLegOfTheRowAfterTheMovedOnes() throws Exception {
        a = TestApp.start(null).get();
        // Too far apart to be routed: each row shows the straight-line distance from the one before.
        a.addPlace(TestApp.place("Trafalgar Square", "London", 51.5080, -0.1281));
        a.addPlace(TestApp.place("Times Square", "New York", 40.7580, -73.9855));
        a.addPlace(TestApp.place("Shibuya Crossing", "Tokyo", 35.6595, 139.7005));
        a.addPlace(TestApp.place("Opera House", "Sydney", -33.8568, 151.2153));
        TestApp.settle();
        RecyclerView rv = rows();
        ItemTouchHelper.Callback cb = touch(rv);
        RecyclerView.ViewHolder tokyo = holder(2);
        // Drives the callback directly: Tokyo at 2 moves above New York, giving Trafalgar, Tokyo,
        // New York, Sydney.
        cb.onSelectedChanged(tokyo, ItemTouchHelper.ACTION_STATE_DRAG);
        cb.onMove(rv, tokyo, holder(1));
        idle();
        RCPlaceList list = a.getList();
        // Row 3, Sydney, was not moved, but its leg now starts from New York at position 2. Its
        // bird text must therefore be that distance.
        assertEquals(RCUtilities.distanceString(list.getDistanceBetweenTwoItems(list.getItemForPosition(2), list.getItemForPosition(3)), false),
                rowText(3, R.id.birdTextView));
        // Ends the drag as the helper does on release.
        cb.onSelectedChanged(null, ACTION_STATE_IDLE);
        cb.clearView(rv, tokyo);
    }
}
