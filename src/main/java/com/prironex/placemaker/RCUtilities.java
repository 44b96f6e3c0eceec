package com.prironex.placemaker;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Small shared helpers: coordinate text, locale, distance and travel time text, messages.
 */
public class RCUtilities {

    private static final double METERS_PER_MILE = 1609.344;

    /**
     * "lat,lng" with a '.' decimal point whatever the locale, e.g. "52.520008,13.404954".
     */
    public static String getLatLngAsString(LatLng latLng) {
        return String.format(Locale.US, "%.6f,%.6f", latLng.latitude, latLng.longitude);
    }

    public static Locale getLocale(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    /**
     * Kilometers or miles with one decimal, e.g. "2.4 km" or "1.5 mi"; "" for null.
     */
    public static String distanceString(Integer meters, Boolean isMetric) {
        if (meters == null) {
            return "";
        }
        if (isMetric) {
            return String.format(Locale.getDefault(), "%.1f km", meters / 1000.0);
        }
        return String.format(Locale.getDefault(), "%.1f mi", meters / METERS_PER_MILE);
    }

    /**
     * Rounded to the minute, e.g. "12 min", "1 h 5 min" or "2 h"; "" for null.
     */
    public static String travelTimeStringForTimeInSeconds(Integer seconds) {
        if (seconds == null) {
            return "";
        }
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 60) {
            return minutes + " min";
        }
        if (minutes % 60 == 0) {
            return (minutes / 60) + " h";
        }
        return (minutes / 60) + " h " + (minutes % 60) + " min";
    }

    public static void displayMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
