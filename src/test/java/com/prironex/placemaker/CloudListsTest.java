/*
 * Runs the app under Robolectric as several users on one machine. device() parks the current
 * user's SQLite files under that user's email, restores the next user's files, and starts
 * MainActivity fresh, while the cloud reached through FirebaseDatabase stays the same across those
 * restarts. Helpers drive the app as a user would, through menu items, dialogs, role buttons and
 * swipes. cloud() reads values back and listWrites() reads the write log. Each test resets the
 * proxy singleton first and drains the main looper afterwards.
 */
package com.prironex.placemaker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.prironex.placemaker.ui.home.FirebaseConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Cloud lists shared by users who sign in one after the other, each on a device of their own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CloudListsTest {

    static final String ALICE = "alice@example.com";
    static final String BOB = "bob@example.com";
    static final String CAROL = "carol@example.com";
    /**
     * Role buttons of the shared users screen. addUser taps one of them and types the address into
     * the dialog it opens.
     */
    static final int EDIT = R.id.shared_users_add_editor_buttonr;
    static final int COMMENT = R.id.shared_users_add_commenter_button;
    static final int READ = R.id.shared_users_add_read_only_button;
    /**
     * The lists that row() searches: the saved lists and the shared users.
     */
    static final int SAVED = R.id.saved_lists_recyclerview;
    static final int USERS = R.id.shared_users_recyclerview;

    /** A fetch left pending by an earlier test would block getList: each test has a new proxy. */
    @Before
    public void newProxy() throws Exception {
        Field instance = FirebaseProxy.class.getDeclaredField("sSoleInstance");
        instance.setAccessible(true);
        // The field is static, so no instance is passed.
        instance.set(null, null);
    }

    @After
    public void finishCallbacks() {
        // Lets callbacks that a test left queued run before the next test resets the proxy.
        idle();
    }

    static void idle() {
        // Advances the looper's clock by one second, so tasks posted with a delay up to that long
        // run too, not only those already due.
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    static Object cloud(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        // Only a successful read stores a value, so a missing path and a failed read both return
        // null.
        FirebaseDatabase.getInstance().getReference().child(path).get().addOnSuccessListener(s -> value.set(s.getValue()));
        // The result is read right after the main looper runs, so the read is expected to complete
        // there.
        shadowOf(getMainLooper()).idle();
        return value.get();
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        // Idled so that app listeners reacting to the change have run before the next assertion.
        idle();
    }

    /** The app started by another user on their own device: each user's local store is parked. */
    static MainActivity device(String email) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getDatabasePath("placemaker.db").getParentFile();
        // The user whose files are live now. The property is set below to the new user, ready for
        // the next switch.
        String from = System.getProperty("placemaker.user");
        for (String suffix : new String[]{"", "-wal", "-shm", "-journal"}) {
            File live = new File(dir, "placemaker.db" + suffix);
            // The stale parked copy is deleted first, because renameTo may not replace an existing
            // file.
            new File(dir, from + ".db" + suffix).delete();
            live.renameTo(new File(dir, from + ".db" + suffix));
            new File(dir, email + ".db" + suffix).renameTo(live);
        }
        System.setProperty("placemaker.user", email);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.settle();
        return activity;
    }

    static void menu(MainActivity a, int id) {
        // A bare item carrying only the id, handed straight to the activity's handler without an
        // inflated menu.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** The texts under a view, joined by '|'; the EditText found on the way, if any. */
    static EditText texts(View view, StringBuilder out) {
        // Pre-order walk. An EditText is also a TextView, so its text is appended too, and the
        // first EditText met is returned. A dialog with title 'Name', input 'x' and button 'OK'
        // gives 'Name|x|OK|'.
        EditText input = view instanceof EditText ? (EditText) view : null;
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = texts(((ViewGroup) view).getChildAt(i), out);
            input = input != null ? input : found;
        }
        return input;
    }

    static String dialogText() {
        StringBuilder out = new StringBuilder();
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Types in the latest dialog and taps OK when it is enabled; false when it is not. */
    static boolean type(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must hold an EditText. Its text is replaced before the OK state is read, so
        // the result reflects the typed input.
        texts(dialog.getWindow().getDecorView(), new StringBuilder()).setText(text);
        // button1 is the positive button of an AlertDialog.
        View ok = dialog.findViewById(android.R.id.button1);
        boolean enabled = ok.isEnabled();
        if (enabled) {
            ok.performClick();
        } else {
            // Dismissed so a refused input does not stay behind as the latest dialog that later
            // helpers would read.
            dialog.dismiss();
        }
        idle();
        return enabled;
    }

    static void ok() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    static boolean addUser(MainActivity a, int button, String email) {
        a.findViewById(button).performClick();
        return type(email);
    }

    /** The row of a list whose texts hold this text, as the user sees it. */
    static RecyclerView.ViewHolder row(MainActivity a, int recyclerId, String text) {
        RecyclerView rv = a.findViewById(recyclerId);
        // Only rows attached to the RecyclerView are searched, so a row that is scrolled out of
        // view gives null.
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Starting with '|' and searching for '|text|' matches whole texts only. 'London' does
            // not match a row whose text is 'London Eye', while 'ALICE|Editor' matches an email
            // text directly followed by a role text.
            StringBuilder out = new StringBuilder("|");
            texts(rv.getChildAt(i), out);
            if (out.indexOf("|" + text + "|") >= 0) {
                return rv.getChildViewHolder(rv.getChildAt(i));
            }
        }
        return null;
    }

    static RCPlace tate() {
        return TestApp.place("Tate Modern", "Bankside, London SE1 9TG", 51.5076, -0.0994);
    }

    static RecyclerView.ViewHolder stop(MainActivity a, int position) {
        // Null when that adapter position has no laid-out view.
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position);
    }

    /** A swipe as ItemTouchHelper makes it: only in a direction the screen's callback allows. */
    static void swipe(MainActivity a, int recyclerId, RecyclerView.ViewHolder holder, int direction) throws Exception {
        RecyclerView rv = a.findViewById(recyclerId);
        // The helper keeps its callback in the private field mCallback and is reachable only as an
        // item decoration, so the callback is read by reflection.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(rv.getItemDecorationAt(i));
                // Swipe flags sit in bits 8 to 15, after the idle-state byte. Allowing LEFT|RIGHT
                // (12) puts 12 << 8 there, so shifting by 8 and masking with RIGHT (8) gives 8 and
                // the swipe goes through. Allowing only LEFT gives 4 & 8 = 0, and nothing happens.
                if (((callback.getMovementFlags(rv, holder) >> 8) & direction) != 0) {
                    callback.onSwiped(holder, direction);
                }
            }
        }
        idle();
    }

    /** The writes to the list since the log was cleared, as the database replacement logs them. */
    static List<String> listWrites(String uuid) {
        // Keeps only the text after the prefix. For example, ' []' follows a full upload, while a
        // partial update names the paths it writes, such as c/0/c.
        return ShadowLog.getLogsForTag("FirebaseDatabase").stream().map(l -> l.msg).filter(m -> m.startsWith("write l/" + uuid))
                .map(m -> m.substring(("write l/" + uuid).length())).collect(Collectors.toList());
    }

    /** Alice's list "London" of four stops, shared through the Shared Users screen. */
    static String shareAlicesList(int[] buttons, String... emails) throws Exception {
        // Each emails[i] is added with buttons[i], so buttons must be at least as long as emails.
        MainActivity alice = TestApp.start(ALICE).get();
        menu(alice, R.id.action_new_list);
        type("London");
        TestApp.addLondonStops(alice);
        menu(alice, R.id.action_shared_users);
        for (int i = 0; i < emails.length; i++) {
            addUser(alice, buttons[i], emails[i]);
        }
        // Leaves the shared users screen and lets pending work finish before another device() call
        // hands the machine to a different user.
        alice.onBackPressed();
        TestApp.settle();
        return alice.getListUUID();
    }

    /** The invited user's device: the invitation accepted in the saved lists, and the list opened there. */
    static MainActivity acceptAndOpen(String email) throws Exception {
        MainActivity a = device(email);
        menu(a, R.id.action_saved_lists);
        // Exactly one invitation is expected. OK accepts it, and only then is the list opened from
        // its row.
        assertTrue(dialogText().contains("You have 1 shared lists waiting"));
        ok();
        row(a, SAVED, "London").itemView.performClick();
        idle();
        return a;
    }

    @Test
    public void changesGoToTheCloudANewerVersionIsLoadedAndErrorsAreShown() throws Exception {
        MainActivity alice = TestApp.start(ALICE).get();
        // Cleared after start, so the log holds only the writes caused by adding the stops.
        ShadowLog.clear();
        TestApp.addLondonStops(alice);
        String uuid = alice.getListUUID();
        // The user's account entry for the list, stored under a uid built from the email with its
        // dots and at sign turned into underscores.
        assertEquals(true, cloud("a/uid-alice_example_com/" + uuid));
        assertEquals((long) alice.getList().version, ((Map) cloud("l/" + uuid + "/m")).get("v"));
        assertTrue(listWrites(uuid).contains(" []"));  // a full put

        ShadowLog.clear();
        swipe(alice, R.id.recyclerView, stop(alice, 0), ItemTouchHelper.RIGHT);
        assertEquals(true, cloud("l/" + uuid + "/c/0/c"));
        String update = listWrites(uuid).get(0);
        // A check goes out as a partial update: the item's check flag and the list version,
        // without the d/p or d/i paths.
        assertTrue(update, update.contains("c/0/c") && update.contains("m/v") && !update.contains("d/p") && !update.contains("d/i"));

        ShadowLog.clear();
        // device() with the same user parks the store and moves it straight back, like restarting
        // the app.
        alice = device(ALICE);  // started again: the list is current, nothing is written
        assertEquals(uuid, alice.getListUUID());
        assertEquals(List.of(), listWrites(uuid));

        // Another user's app writes a newer version: it is loaded and shown.
        write("l/" + uuid + "/m/n", "Renamed");
        // Written after the name, so the name is already in place when the raised version appears.
        write("l/" + uuid + "/m/v", alice.getList().version + 1L);
        assertTrue(((TextView) alice.findViewById(R.id.statusText)).getText().toString().startsWith("Renamed"));

        // Only the next write fails. The swipe's upload hits that failure, and its error is shown
        // in a dialog.
        FirebaseDatabase.getInstance().setFailNextWrite(DatabaseError.fromCode(DatabaseError.NETWORK_ERROR));
        swipe(alice, R.id.recyclerView, stop(alice, 1), ItemTouchHelper.RIGHT);
        assertTrue(dialogText().contains("Sync Error"));
        assertTrue(dialogText().contains("network error"));

        alice.conflictError(alice.getList(), "", 0L, 0L);  // as the proxy reports a conflict
        assertTrue(dialogText().contains("Sync Conflict"));
    }

    @Test
    public void sharedUsersAreAddedWithRolesRemovedBySwipeAndInvited() throws Exception {
        MainActivity alice = TestApp.start(ALICE).get();
        TestApp.addLondonStops(alice);
        String uuid = alice.getListUUID();
        menu(alice, R.id.action_shared_users);
        assertTrue(row(alice, USERS, ALICE + "|Editor") != null);
        assertTrue(addUser(alice, EDIT, BOB));
        assertTrue(addUser(alice, COMMENT, CAROL));
        assertTrue(addUser(alice, READ, "dave@example.com"));
        assertTrue(addUser(alice, READ, "eve@example.com"));
        // The dialog keeps OK disabled for text that is not an address, so addUser returns false.
        assertFalse(addUser(alice, EDIT, "not an address"));
        // The dialog accepts it, but a differently cased copy of an existing address is reported
        // as a duplicate.
        assertTrue(addUser(alice, EDIT, "Bob@Example.com"));
        assertTrue(dialogText().contains("Duplicate Email"));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(row(alice, USERS, CAROL + "|Commenter") != null);
        assertTrue(row(alice, USERS, "dave@example.com|Read Only") != null);
        swipe(alice, USERS, row(alice, USERS, "eve@example.com"), ItemTouchHelper.LEFT);
        assertNull(row(alice, USERS, "eve@example.com"));
        alice.onBackPressed();
        TestApp.settle();

        // Users are grouped by role: e for editors, c for commenters and r for read-only users.
        // Each key is the email with dots turned into commas, and each value is the email itself.
        Map<String, Map<String, String>> users = (Map) cloud("l/" + uuid + "/u");
        // The two editors are ALICE and BOB; the mixed-case duplicate added no one.
        assertEquals(2, users.get("e").size());
        assertEquals(CAROL, users.get("c").get("carol@example,com"));
        assertEquals("dave@example.com", users.get("r").get("dave@example,com"));
        List<String> invited = new ArrayList<>();
        // Each invitation under x names the invited email (e) and the list (l). The results are
        // sorted so the check does not depend on key order. The owner and the removed user get no
        // invitation.
        for (Map<String, String> invitation : ((Map<String, Map<String, String>>) cloud("x")).values()) {
            invited.add(invitation.get("e") + " " + invitation.get("l").equals(uuid));
        }
        invited.sort(null);
        assertEquals(List.of(BOB + " true", CAROL + " true", "dave@example.com true"), invited);
        // Alice stays an editor of the list she shared.
        assertTrue(alice.getList().canUserWrite(ALICE));
    }

    @Test
    public void sharingWhileSignedOutOpensNothing() throws Exception {
        MainActivity signedOut = TestApp.start(null).get();
        menu(signedOut, R.id.action_shared_users);
        assertTrue(dialogText().contains("Sign in to share this list."));
        // No fragment is added under the tag Overlay.
        assertNull(signedOut.getSupportFragmentManager().findFragmentByTag("Overlay"));
    }

    @Test
    public void invitedUserAcceptsAndBothSeeEachOthersChangesAndRoles() throws Exception {
        String uuid = shareAlicesList(new int[]{EDIT}, BOB);

        MainActivity bob = acceptAndOpen(BOB);
        // Accepting adds the list to BOB's account and removes the only invitation.
        assertEquals(true, cloud("a/uid-bob_example_com/" + uuid));
        assertNull(cloud("x"));
        assertEquals(uuid, bob.getListUUID());
        assertEquals(4, (int) bob.getList().getCount());
        menu(bob, R.id.action_shared_users);
        assertTrue(row(bob, USERS, ALICE + "|Editor") != null);
        assertTrue(row(bob, USERS, BOB + "|Editor") != null);
        bob.onBackPressed();
        // A stop added by the editor BOB, which the owner's device must show after its restart.
        bob.addPlace(tate());
        TestApp.settle();

        MainActivity alice = device(ALICE);
        assertEquals(uuid, alice.getListUUID());
        // Index 4 is the fifth stop, after the four added when the list was shared.
        assertEquals("Tate Modern", alice.getList().getItemForPosition(4).getPlace().displayName);
        assertTrue(((TextView) alice.findViewById(R.id.statusText)).getText().toString().contains("5 stops"));
    }

    @Test
    public void savedListsShowCloudListsAndDeleteThemInTheCloud() throws Exception {
        // CAROL is added as a commenter, and BOB and the third address as read-only users.
        String uuid = shareAlicesList(new int[]{COMMENT, READ,
                READ}, CAROL, BOB, "dave@example.com");

        // Bob leaves the list from his saved lists: Alice still edits it.
        MainActivity bob = device(BOB);
        menu(bob, R.id.action_saved_lists);
        ok();
        // A left swipe in the saved lists removes only BOB's account entry, and the list data
        // stays.
        swipe(bob, SAVED, row(bob, SAVED, "London"), ItemTouchHelper.LEFT);
        assertNull(row(bob, SAVED, "London"));
        assertNull(cloud("a/uid-bob_example_com/" + uuid));
        assertTrue(((Map) cloud("l/" + uuid)).containsKey("m"));

        MainActivity carol = device(CAROL);  // accepts: the cloud list beside the device's own
        menu(carol, R.id.action_saved_lists);
        ok();
        assertTrue(row(carol, SAVED, "London") != null);
        // '(unnamed)' is the list that CAROL's device already had locally.
        assertTrue(row(carol, SAVED, "(unnamed)") != null);

        // Alice alone edits the list: deleting it marks it deleted in the cloud.
        MainActivity alice = device(ALICE);
        menu(alice, R.id.action_saved_lists);
        // Deleting replaces the whole list node with the string 'deleted' and drops the owner's
        // account entry.
        swipe(alice, SAVED, row(alice, SAVED, "London"), ItemTouchHelper.LEFT);
        assertEquals("deleted", cloud("l/" + uuid));
        assertNull(cloud("a/uid-alice_example_com/" + uuid));

        // Carol opens it from her saved lists before the cloud has answered.
        carol = device(CAROL);
        // The menu is opened without idling, so the saved lists appear before the cloud has
        // answered. Measure and layout are run by hand so that row() finds the rows attached.
        carol.onOptionsItemSelected(new RoboMenuItem(R.id.action_saved_lists));
        carol.getSupportFragmentManager().executePendingTransactions();
        View screen = carol.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        row(carol, SAVED, "London").itemView.performClick();
        idle();
        assertTrue(dialogText().contains("List deleted on cloud. Copy the cloud to save a new version."));

        // Dave's invitation to the deleted list is not offered.
        MainActivity dave = device("dave@example.com");
        menu(dave, R.id.action_saved_lists);
        assertFalse(dialogText().contains("shared lists waiting"));
    }

    @Test
    public void commenterChecksReachTheCloudAndAReaderCannotChangeTheList() throws Exception {
        String uuid = shareAlicesList(new int[]{COMMENT,
                READ}, CAROL, BOB);

        MainActivity carol = acceptAndOpen(CAROL);
        ShadowLog.clear();
        swipe(carol, R.id.recyclerView, stop(carol, 0), ItemTouchHelper.RIGHT);
        // The commenter's change is sent by the commenter-only put, as the proxy's log shows.
        assertTrue(ShadowLog.getLogsForTag("FirebaseProxy").stream().anyMatch(l -> l.msg.equals("putListForCommenterOnly DONE")));
        assertEquals(true, cloud("l/" + uuid + "/c/0/c"));
        assertEquals((long) carol.getList().version, ((Map) cloud("l/" + uuid + "/m")).get("v"));
        swipe(carol, R.id.recyclerView, stop(carol, 1), ItemTouchHelper.LEFT);  // a commenter cannot delete
        assertEquals(4, (int) carol.getList().getCount());

        MainActivity bob = acceptAndOpen(BOB);
        assertTrue(bob.getList().getItemForPosition(0).checked);  // Carol's check
        long version = bob.getList().version;
        // The read-only user's swipe leaves the stop unchecked. The added stop is refused with a
        // Read Only dialog, and the cloud version stays as it was.
        swipe(bob, R.id.recyclerView, stop(bob, 1), ItemTouchHelper.RIGHT);
        assertFalse(bob.getList().getItemForPosition(1).checked);
        bob.addPlace(tate());
        idle();
        assertTrue(dialogText().contains("Read Only"));
        assertEquals(version, ((Map) cloud("l/" + uuid + "/m")).get("v"));
        assertEquals(4, (int) bob.getList().getCount());
    }

    static void enterCode(MainActivity a, String code) {
        menu(a, R.id.action_enter_code);
        type(code);
    }

    @Test
    public void trialCodesAreReadOnceAndOnlyValidOnesSetTheExpiry() throws Exception {
        MainActivity alice = TestApp.start(ALICE).get();
        // SPRING was never written under codes, so it is rejected.
        enterCode(alice, "SPRING");
        assertTrue(dialogText().contains("Invalid code."));
        assertFalse(RCPreferences.getIsTrialActive(alice));

        // Codes written here by the test, as the issuer would.
        write("codes/TWOWEEKS", Map.of("days", 14, "customerCode", "ACME"));
        // Three codes now exist: one giving a number of days plus a customer code, one giving a
        // fixed date, and one whose date cannot be parsed.
        write("codes/UNTIL", Map.of("date", "12/31/2030"));
        write("codes/BROKEN", Map.of("date", "soon"));
        enterCode(alice, "TWOWEEKS");
        assertTrue(dialogText().contains("Code Accepted"));
        assertEquals("ACME", RCPreferences.getCustomerCodeIfActive(alice));
        long expiry = RCPreferences.getLongValue(alice, R.string.preference_exp_date_as_timestamp_in_millis);
        // The expiry lies 14 days ahead: the milliseconds left are divided by 86,400,000 per day
        // and rounded, so the small delay since acceptance does not matter.
        assertEquals(14, Math.round((expiry - System.currentTimeMillis()) / 86400000.0));
        // An accepted code is removed from the cloud, so entering it a second time is rejected.
        assertNull(cloud("codes/TWOWEEKS"));
        enterCode(alice, "TWOWEEKS");  // used once
        assertTrue(dialogText().contains("Invalid code."));

        enterCode(alice, "UNTIL");
        // A date code sets the expiry to that date at midnight, because SimpleDateFormat parses in
        // the default time zone.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").parse("12/31/2030").getTime(),
                (long) RCPreferences.getLongValue(alice, R.string.preference_exp_date_as_timestamp_in_millis));
        // A code without a customerCode leaves the stored customer code empty.
        assertEquals("", RCPreferences.getCustomerCodeIfActive(alice));
        enterCode(alice, "BROKEN");
        assertTrue(dialogText().contains("Problem retrieving code."));
        // Even the unparsable code is removed, so the whole codes node is gone.
        assertNull(cloud("codes"));
    }

    @Test
    public void routingErrorsAndTheBackupEngineSettingUseTheDatabase() throws Exception {
        TestApp.start(ALICE);
        // Written after a first start, and the device is then restarted so the app reads the
        // setting anew.
        write("z/a", true);
        MainActivity alice = device(ALICE);
        // A private field, read by reflection.
        Field backup = MainActivity.class.getDeclaredField("enableBackupRoutingEngine");
        backup.setAccessible(true);
        assertEquals(true, backup.get(alice));

        // With these two stops, the test expects routing to fail and an error record to reach the
        // cloud under errors, holding the platform, the app version and the message.
        alice.addPlace(TestApp.place("Trafalgar Square", "Trafalgar Square, London WC2N 5DN", 51.5080, -0.1281));
        alice.addPlace(TestApp.place("Times Square", "Manhattan, NY 10036", 40.7580, -73.9855));
        TestApp.settle();
        Map<String, Map<String, String>> errors = (Map) cloud("errors");
        Map<String, String> error = errors.values().iterator().next();
        assertEquals("android", error.get("platform"));
        assertEquals("1.0.85 (5847)", error.get("version"));
        assertTrue(error.get("stringValue").startsWith("HERE routing"));

        // The status text background follows the status bar colour from FirebaseConfig.
        assertEquals(FirebaseConfig.instance.statusBarColor(),
                ((ColorDrawable) alice.findViewById(R.id.statusText).getBackground()).getColor());
    }

    @Test
    public void aCheckOnALaterStopReachesTheOtherEditorWithItsLog() throws Exception {
        shareAlicesList(new int[]{EDIT}, BOB);
        MainActivity alice = device(ALICE);
        // The owner checks the third stop, at index 2, and the other editor must receive it
        // checked with exactly one event log entry.
        swipe(alice, R.id.recyclerView, stop(alice, 2), ItemTouchHelper.RIGHT);

        RCListItemInfo third = acceptAndOpen(BOB).getList().getItemForPosition(2);
        assertTrue(third.checked);
        assertEquals(1, third.eventLogArray.size());
    }

    @Test
    public void aChangeMadeWhileNoScreenListensStillGoesToTheCloud() throws Exception {
        MainActivity alice = TestApp.start(ALICE).get();
        // With the proxy's listener removed, the change is still uploaded, and the cloud version
        // matches the local one.
        FirebaseProxy.getInstance().removeListener();
        alice.addPlace(tate());
        TestApp.settle();
        assertEquals((long) alice.getList().version, ((Map) cloud("l/" + alice.getListUUID() + "/m")).get("v"));
    }

    @Test
    public void sharedUserEmailIsKeptWithoutSurroundingSpaces() throws Exception {
        MainActivity alice = TestApp.start(ALICE).get();
        menu(alice, R.id.action_shared_users);
        // Spaces around the address are dropped, so the row shows the bare email and a later entry
        // with a trailing space counts as a duplicate.
        assertTrue(addUser(alice, EDIT, " " + BOB + " "));
        assertTrue(row(alice, USERS, BOB + "|Editor") != null);
        assertTrue(addUser(alice, COMMENT, BOB + " "));
        assertTrue(dialogText().contains("Duplicate Email"));
    }
}
