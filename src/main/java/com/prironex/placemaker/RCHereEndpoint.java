package com.prironex.placemaker;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Base URL of the HERE REST services. The app's own URLs stay as written; the system property
 * here.base.url, when set, points every HERE call at that one server instead.
 */
public class RCHereEndpoint {

    public static String baseUrl(String hereUrl) {
        return System.getProperty("here.base.url", hereUrl);
    }

    /**
     * Runs Retrofit callbacks on the main looper, as Retrofit does on a device; on any other VM
     * (the JVM host) it would run them on OkHttp's threads.
     */
    public static Executor mainThread() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
