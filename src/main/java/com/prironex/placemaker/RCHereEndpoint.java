package com.prironex.placemaker;

/**
 * Base URL of the HERE REST services. The app's own URLs stay as written; the system property
 * here.base.url, when set, points every HERE call at that one server instead.
 */
public class RCHereEndpoint {

    public static String baseUrl(String hereUrl) {
        return System.getProperty("here.base.url", hereUrl);
    }
}
