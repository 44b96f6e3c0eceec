package com.prironex.placemaker.ui.home;

/**
 * Values of the app's remote configuration. Only the status bar colour is used; it keeps its
 * default here.
 */
public class FirebaseConfig {
    // Light gray, so the dark status text on it stays readable.
    private static final int DEFAULT_STATUS_BAR_COLOR = 0xFFE0E0E0;

    public static FirebaseConfig instance = new FirebaseConfig();

    public int statusBarColor() {
        return DEFAULT_STATUS_BAR_COLOR;
    }
}
