package com.prironex.placemaker;

import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own. MainActivity calls
 * init at start.
 */
public class ContextHolder {

    private static final ContextHolder instance = new ContextHolder();
    private Context applicationContext;

    public static void init(Context context) {
        instance.applicationContext = context.getApplicationContext();
    }

    public static ContextHolder getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
