package com.prironex.placemaker;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.database.FirebaseDatabase;
import com.here.replacement.HereReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/**
 * Test helpers: the app started as a user starts it, with the HERE replacement running and the
 * cloud replacement empty, and stops added through RCPlaceList as the app adds them.
 */
public class TestApp {

    public static ActivityController<MainActivity> start(String userEmail) throws Exception {
        HereReplacementServer.start();
        FirebaseDatabase.reset();
        if (userEmail == null) {
            System.clearProperty("placemaker.user");
        } else {
            System.setProperty("placemaker.user", userEmail);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /**
     * Runs the main looper until the HERE replacement's answers, which arrive on other threads,
     * have been handled.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    public static RCPlace place(String name, String address, double lat, double lng) {
        RCPlace place = new RCPlace();
        place.displayName = name;
        place.formattedAddress = address;
        place.latitude = lat;
        place.longitude = lng;
        return place;
    }

    /**
     * Four London stops, added one by one as a chosen search result is added.
     */
    public static void addLondonStops(MainActivity activity) throws InterruptedException {
        activity.addPlace(place("Trafalgar Square", "Trafalgar Square, London WC2N 5DN", 51.5080, -0.1281));
        activity.addPlace(place("British Museum", "Great Russell St, London WC1B 3DG", 51.5194, -0.1270));
        activity.addPlace(place("Tower of London", "London EC3N 4AB", 51.5081, -0.0759));
        activity.addPlace(place("Buckingham Palace", "London SW1A 1AA", 51.5014, -0.1419));
        settle();
    }
}
