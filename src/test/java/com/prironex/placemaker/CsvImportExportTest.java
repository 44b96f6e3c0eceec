/*
 * Robolectric tests that import a CSV through the import menu item, geocode it in batch against a
 * local replacement for the HERE service, and export the open list as CSV through the share
 * chooser and the app's content provider. pick answers the picker request with a file Uri.
 * importFromMenu then advances the main looper until a new list is open. exportFromMenu returns
 * the shared Uri, which read opens through the content resolver. Tests that point the service at a
 * failing address or stop the replacement server restore it in a finally block, so later tests
 * find it running. The archive-extraction test calls the private unzip method by reflection.
 */
package com.prironex.placemaker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.here.replacement.HereReplacementServer;
import com.prironex.placemaker.ui.stopDetails.ColorPickerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * CSV import through HERE batch geocoding, and CSV export through AttachFileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class CsvImportExportTest {

    // A blank spreadsheet row (all cells empty) and an unknown colour ("teal").
    private static final String CSV = "Name,Address,Postal Code,PhoneNumber,Color,Notes\n"
            + "Museum visit,Great Russell Street London,WC1B 3DG,020 7323 8000,blue,Side entrance\n"
            + ",,,,,\n"
            + "Tower,Tower Hill London,EC3N 4AB,020 3166 6000,teal,Tickets booked\n";

    /**
     * Picks the file from the import menu item as the system picker answers, then runs the main
     * looper (its clock carries the 5 s polling delay) until the imported list is open.
     */
    private static void importFromMenu(MainActivity activity, Uri picked) throws Exception {
        // The current list's uuid is the completion signal: a successful import opens a new list,
        // so the loop ends once it differs.
        String before = activity.getList().uuid;
        pick(activity, picked);
        // At most 400 rounds, each moving the looper clock 500 ms, which is 200 s of simulated
        // time in all.
        for (int i = 0; i < 400 && activity.getList().uuid.equals(before); i++) {
            shadowOf(getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            // idleFor runs only tasks already posted, so the real sleep gives the HTTP calls on
            // other threads time to answer before the next round.
            Thread.sleep(20);
        }
        assertNotEquals("imported list opened", before, activity.getList().uuid);
    }

    private static void pick(MainActivity activity, Uri picked) {
        // The shadow records the picker request instead of launching it, and
        // getNextStartedActivityForResult takes it off the queue, so each pick consumes one
        // request.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("text/*", request.intent.getType());
        // Delivers the picked Uri to the activity's result handling as if the user had chosen the
        // file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static Uri exportFromMenu(MainActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri must be the provider authority followed by the file name alone, and the next
        // line requires a file of that name in the cache directory.
        assertEquals("content://com.prironex.placemaker.provider/" + uri.getLastPathSegment(), uri.toString());
        assertTrue(new File(activity.getCacheDir(), uri.getLastPathSegment()).isFile());
        return uri;
    }

    private static String read(MainActivity activity, Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Coordinates use a 1e-9 tolerance, so they must match the geocoded values to about nine
     * decimals.
     */
    private static void assertStop(RCListItemInfo item, String name, String address, String phone, String notes,
                                   int color, double lat, double lng) {
        RCPlace place = item.getPlace();
        assertEquals(name, place.displayName);
        assertEquals(address, place.formattedAddress);
        assertEquals(phone, place.phoneNumber);
        assertEquals(notes, place.notes);
        assertEquals(color, (int) item.getColor());
        assertEquals(lat, place.latitude, 1e-9);
        assertEquals(lng, place.longitude, 1e-9);
    }

    @Test
    public void importedCsvBecomesGeocodedListThatExportsAndImportsAgain() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stops.csv");
        Files.write(picked.toPath(), CSV.getBytes(StandardCharsets.UTF_8));

        importFromMenu(activity, Uri.fromFile(picked));

        // showedToast only checks that each message appeared at some point, not the order in which
        // they appeared.
        for (String message : new String[]{"File submitted to geocoding service.", "File Accepted. Waiting For Job to Start.",
                "Geocoding job is running.", "Batch Geocoding Completed."}) {
            assertTrue(message, ShadowToast.showedToast(message));
        }
        RCPlaceList imported = activity.getList();
        assertTrue(imported.getDisplayName().startsWith("Imported List "));
        // The blank row is left out; the coordinates are the replacement's for the postal codes.
        ArrayList<RCListItemInfo> items = imported.getListItems();
        // Three data rows minus the blank one leaves two stops.
        assertEquals(2, items.size());
        // The colour "blue" maps to routerBlue, and the unknown "teal" on the next stop becomes
        // placeMakerOrange.
        assertStop(items.get(0), "Museum visit", "Great Russell Street London WC1B 3DG", "020 7323 8000",
                "Side entrance", ColorPickerFragment.routerBlue, 51.51939, -0.12698);
        assertStop(items.get(1), "Tower", "Tower Hill London EC3N 4AB", "020 3166 6000",
                "Tickets booked", ColorPickerFragment.placeMakerOrange, 51.50812, -0.07595);
        // The second stop has order 2, so stop orders count from 1.
        assertEquals(2, items.get(1).stopOrder);
        ArrayList<String> shown = new ArrayList<>();
        AppStartTest.collectTexts(activity.findViewById(android.R.id.content), shown);
        assertTrue(shown.toString(), shown.contains("Museum visit") && shown.contains("Tower"));
        // The import becomes the most recently used list and is stored in the database with both
        // stops.
        assertEquals(imported.uuid, activity.getDatabase().getMostRecentlyUsedListUUID());
        assertEquals(2, activity.getDatabase().getList(imported.uuid).getListItems().size());

        String csv = read(activity, exportFromMenu(activity));
        // Every exported field is quoted, the postal code is split back out of the address, and
        // the teal row comes back as "orange".
        assertTrue(csv, csv.contains("\"Museum visit\",\"Great Russell Street London\",\"WC1B 3DG\",\"020 7323 8000\",\"blue\",\"Side entrance\""));
        assertTrue(csv, csv.contains("\"Tower\",\"Tower Hill London\",\"EC3N 4AB\",\"020 3166 6000\",\"orange\",\"Tickets booked\""));

        // The shared file, picked again, imports to the same stops.
        importFromMenu(activity, exportFromMenu(activity));
        ArrayList<RCListItemInfo> again = activity.getList().getListItems();
        assertEquals(2, again.size());
        for (int i = 0; i < 2; i++) {
            RCPlace p = items.get(i).getPlace();
            // The second import must reproduce the first import's fields, colours and coordinates.
            assertStop(again.get(i), p.displayName, p.formattedAddress, p.phoneNumber, p.notes, items.get(i).getColor(),
                    p.latitude, p.longitude);
        }
    }

    @Test
    public void batchGeocodingErrorIsShown() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        File picked = new File(activity.getFilesDir(), "stops.csv");
        Files.write(picked.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
        // The property is saved so the finally block can put it back.
        String url = System.getProperty("here.base.url");
        // Points the service at a local address where no connection succeeds, so submitting the
        // file fails.
        System.setProperty("here.base.url", "http://127.0.0.1:1/");
        try {
            String before = activity.getList().uuid;
            pick(activity, Uri.fromFile(picked));
            TestApp.settle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            assertEquals("Import Error", title.getText().toString());
            // A failed import leaves the previously open list in place.
            assertEquals(before, activity.getList().uuid);
        } finally {
            System.setProperty("here.base.url", url);
        }
    }

    @Test
    public void unzipKeepsEntriesInsideTheCacheFolder() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "PlaceMakerCache");
        cache.mkdirs();
        File zip = new File(cache, "job.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // One plain entry and two that climb out with "..". The second lands in a sibling
            // folder whose name starts with the cache folder's name, so a bare string-prefix check
            // on paths would let it through.
            for (String name : new String[]{"result_out.txt", "../escaped.txt", "../PlaceMakerCache2/sibling.txt"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write("recId,SeqNumber\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        // unzip is private and is reached by reflection; it returns the name of the entry it
        // extracted.
        Method unzip = RCHereBatchGeocoding.class.getDeclaredMethod("unzip", File.class, File.class);
        unzip.setAccessible(true);
        assertEquals("result_out.txt", unzip.invoke(new RCHereBatchGeocoding(null), zip, cache));
        assertTrue(new File(cache, "result_out.txt").isFile());
        // Neither escaping entry may be written beside or outside the cache folder.
        assertFalse(new File(cache.getParentFile(), "escaped.txt").exists());
        assertFalse(new File(cache.getParentFile(), "PlaceMakerCache2/sibling.txt").exists());
    }

    @Test
    public void exportIsServedReadOnlyFromTheCacheFolderOnly() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        TestApp.addLondonStops(activity);

        Uri uri = exportFromMenu(activity);
        String csv = read(activity, uri);
        for (String name : new String[]{"Trafalgar Square", "British Museum", "Tower of London", "Buckingham Palace"}) {
            assertTrue(csv, csv.contains("\"" + name + "\""));
        }

        // Asks for read-write access; the write below must still fail.
        ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "rw");
        try {
            // Writing to the descriptor throws IOException because the provider hands out
            // read-only files.
            new FileOutputStream(pfd.getFileDescriptor()).write('x');
            fail("written through the provider");
        } catch (IOException expected) {
            // opened read-only, whatever mode is asked
        } finally {
            pfd.close();
        }
        // The exported file is unchanged after the attempted write.
        assertEquals(csv, read(activity, uri));

        File outside = new File(activity.getCacheDir().getParentFile(), "secret.txt");
        Files.write(outside.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        try {
            // The encoded slash keeps "..%2Fsecret.txt" one path segment. The provider must still
            // refuse it with FileNotFoundException rather than serve the file beside the cache
            // folder.
            read(activity, Uri.parse("content://com.prironex.placemaker.provider/..%2Fsecret.txt"));
            fail("file outside the cache served");
        } catch (FileNotFoundException expected) {
            // refused
        }
    }

    /**
     * Same looper-driving loop as importFromMenu, ending when the given toast has been shown.
     */
    private static void runUntilToast(String text) throws InterruptedException {
        for (int i = 0; i < 400 && !ShadowToast.showedToast(text); i++) {
            shadowOf(getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(text, ShadowToast.showedToast(text));
    }

    @Test
    public void shortRowFailsTheImportAndASpreadsheetsByteOrderMarkIsRead() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        File picked = new File(activity.getFilesDir(), "stops.csv");
        // The extra last row has only two fields, fewer than the header's six.
        Files.write(picked.toPath(), (CSV + "Shard,London Bridge\n").getBytes(StandardCharsets.UTF_8));
        String before = activity.getList().uuid;
        pick(activity, Uri.fromFile(picked));
        TestApp.settle();
        // The short row turns the whole import into an error dialog, and no list is opened.
        assertTrue(HereServicesTest.alert(), HereServicesTest.alert().startsWith("Import Error: "));
        assertEquals(before, activity.getList().uuid);

        ShadowDialog.getLatestDialog().dismiss();
        // A UTF-8 byte order mark before the header must not break the header match, so the first
        // stop's name still reads correctly.
        Files.write(picked.toPath(), ("\uFEFF" + CSV).getBytes(StandardCharsets.UTF_8));
        importFromMenu(activity, Uri.fromFile(picked));
        assertEquals("Museum visit", activity.getList().getItemForPosition(0).getPlace().displayName);
    }

    /**
     * Imports until the job's "completed" status waits on the main looper, its result not yet
     * asked for: the status check alone is run, then its answer awaited.
     */
    private static void importUntilCompletedStatusWaits(MainActivity activity, Uri picked) throws Exception {
        // Clears earlier toasts so runUntilToast cannot match a message from a previous import in
        // the same test.
        ShadowToast.reset();
        pick(activity, picked);
        runUntilToast("Geocoding job is running.");
        // While nothing is pending, one task is run (the next delayed poll), then up to 2 s of
        // real time is allowed for an answer to be posted. The loop stops as soon as a task waits,
        // so that task is left unrun, and it gives up after 20 rounds.
        for (int i = 0; i < 20 && shadowOf(getMainLooper()).isIdle(); i++) {
            shadowOf(getMainLooper()).runOneTask();
            for (int j = 0; j < 100 && shadowOf(getMainLooper()).isIdle(); j++) {
                Thread.sleep(20);
            }
        }
        // The completion toast has not appeared, so the result download has not started.
        assertFalse(ShadowToast.showedToast("Batch Geocoding Completed."));
    }

    @Test
    public void batchJobEndingWithoutResultIsReportedAndItsPollingStops() throws Exception {
        MainActivity activity = TestApp.start(null).get();
        File picked = new File(activity.getFilesDir(), "stops.csv");
        Files.write(picked.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
        String before = activity.getList().uuid;

        // Deleted while it runs: its status is checked no more.
        pick(activity, Uri.fromFile(picked));
        runUntilToast("File submitted to geocoding service.");
        // Removes the jobs on the replacement server, so the next status check reports the job as
        // deleted.
        HereReplacementServer.deleteJobs();
        runUntilToast("deleted");
        int shown = ShadowToast.shownToastCount();
        // 30 s of simulated time covers several 5 s polling periods, so an unchanged toast count
        // shows polling has stopped.
        shadowOf(getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        TestApp.settle();
        assertEquals(shown, ShadowToast.shownToastCount());

        // Deleted once completed, before its result is downloaded: the error status is shown.
        importUntilCompletedStatusWaits(activity, Uri.fromFile(picked));
        // The completed status is already queued, so the result download that follows finds no job
        // and the 404 is shown.
        HereReplacementServer.deleteJobs();
        TestApp.settle();
        assertTrue(HereServicesTest.alert(), HereServicesTest.alert().startsWith("Import Error: Error 404"));

        // The service gone at that moment: the network failure is shown.
        ShadowDialog.getLatestDialog().dismiss();
        importUntilCompletedStatusWaits(activity, Uri.fromFile(picked));
        // Stops the server while a status answer waits, so the next request fails to connect; it
        // is restarted in finally for the other tests.
        HereReplacementServer.stop();
        try {
            TestApp.settle();
        } finally {
            HereReplacementServer.start();
        }
        assertTrue(HereServicesTest.alert(), HereServicesTest.alert().startsWith("Import Error: Error Failed to connect"));
        // None of the three failed imports replaced the list that was open at start.
        assertEquals(before, activity.getList().uuid);
    }
}
