/*
 * Reads and writes app settings keyed by string resources, through a singleton that holds the
 * private "PlaceMaker" SharedPreferences file. setActivity opens that file and has to run before
 * most static helpers, since they use namedPref directly; only putInt opens it on demand, and
 * getIntValue skips it while it is unset. Each getter checks the shared file first and falls back
 * to the calling activity's own preference file when the key is absent there. Each setter writes
 * only to the shared file, with apply. Trial status, customer code and expiry text are derived
 * from two of these stored keys.
 */
package com.prironex.placemaker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class RCPreferences {

    /**
     * Shared preference file behind every static helper; null until setActivity or putInt opens
     * it.
     */
    private SharedPreferences namedPref;

    /**
     * Opening the same file name from any activity gives the same store, so later calls made with
     * another activity keep working on one set of data.
     */
    public void setActivity(Activity imputActivity) {
        namedPref = imputActivity.getSharedPreferences("PlaceMaker", Context.MODE_PRIVATE);
    }

    /**
     * Throws when the singleton already exists, so no second object with its own namedPref can be
     * built.
     */
    private RCPreferences() {

        if (sSoleInstance != null) {

            throw new RuntimeException("Use the getInstance() method");

        }

    }

    /**
     * Volatile, so a thread that skips the lock still sees a fully built instance.
     */
    private static volatile RCPreferences sSoleInstance;

    /*
    Note the double-check to make sure we only initialize the
    sole instance once.
    */
    public static RCPreferences getInstance() {

        if (sSoleInstance == null) {

            // The lock is FirebaseProxy's class object, so it is shared with any other code that
            // synchronizes on that class.
            synchronized (FirebaseProxy.class) {

                if (sSoleInstance == null) sSoleInstance = new RCPreferences();

            }

        }

        return sSoleInstance;

    }

    /**
     * Adds one to a stored int. A key missing from both files reads as 0 and becomes 1; a stored 4
     * becomes 5. The new value lands in the shared file even when the old one came from the
     * activity's file. A null activity leaves everything unchanged.
     */
    public void increment(Activity imputActivity, int index) {

        if (imputActivity==null) {return;}

        Integer x = getIntValue(imputActivity, index);

        if (x == null) {

            x = new Integer(0);

        }

        x++;

        putInt(imputActivity, index,x );

    }

    /**
     * apply updates the in-memory map at once and writes to disk in the background, so a following
     * get already sees the value.
     */
    public static void putString(Activity imputActivity, int index, String value) {

        if (imputActivity == null) {return;}

        SharedPreferences.Editor editor = getInstance().namedPref.edit();
        editor.putString(imputActivity.getString(index), value);
        editor.apply();
    }

    /**
     * Returns "" for a null activity and when the key is absent from both files.
     */
    public static String getStringValue(Activity imputActivity, int index) {
        if (imputActivity == null) {return "";}

        if (getInstance().namedPref.contains(imputActivity.getString(index))) {

            return getInstance().namedPref
                    .getString(imputActivity.
                            getString(index), "");

        } else {

            return imputActivity.getPreferences(Context.MODE_PRIVATE)
                    .getString(imputActivity.getString(index), "");

        }
    }

    public static void putFloat(Activity imputActivity, int index, Float value) {

        SharedPreferences.Editor editor = getInstance().namedPref.edit();
        editor.putFloat(imputActivity.getString(index), value);
        editor.apply();
    }

    public static Float getFloatValue(Activity imputActivity, int index) {

        if (getInstance().namedPref.contains(imputActivity.getString(index))) {

            return getInstance().namedPref
                    .getFloat(imputActivity
                            .getString(index), 0);

        } else {

            return imputActivity.getPreferences(Context.MODE_PRIVATE)
                    .getFloat(imputActivity.getString(index), 0);

        }

    }


    /**
     * Opens the shared file itself if setActivity has not run yet, so it can serve as the first
     * write; increment relies on this.
     */
    public static void putInt(Activity imputActivity, int index, Integer value) {

        if (getInstance().namedPref == null) {

            getInstance().setActivity(imputActivity);

        }

        SharedPreferences.Editor editor = getInstance().namedPref.edit();
        editor.putInt(imputActivity.getString(index), value);
        editor.apply();
    }

    /**
     * While namedPref is still null the lookup goes straight to the activity's own file, so reads
     * made before setActivity fall back instead of failing. A missing key gives 0, so a returned
     * value is never null.
     */
    public static Integer getIntValue(Activity imputActivity, int index) {

        if (imputActivity != null
                && getInstance().namedPref != null
                && getInstance().namedPref.contains(imputActivity.getString(index))) {

            return getInstance().namedPref
                    .getInt(imputActivity
                            .getString(index), 0);

        } else {

            return imputActivity
                    .getPreferences(Context.MODE_PRIVATE)
                    .getInt(imputActivity.getString(index), 0);

        }
    }

    public static void putLong(Activity imputActivity, int index, Long value) {

        SharedPreferences.Editor editor = getInstance().namedPref.edit();

        editor.putLong(imputActivity.getString(index), value);
        editor.apply();

    }

    /**
     * A missing key gives 0, which getIsTrialActive and getExpirationDateAsString turn into the
     * epoch.
     */
    public static Long getLongValue(Activity imputActivity, int index) {
        if (imputActivity != null &&getInstance().namedPref.contains(imputActivity.getString(index))) {

            return getInstance().namedPref
                    .getLong(imputActivity
                            .getString(index), 0);

        } else {

            return imputActivity.getPreferences(Context.MODE_PRIVATE)
                    .getLong(imputActivity.getString(index), 0);

        }

    }

    /**
     * True when either file holds the key. The shared file is checked first, and the activity's
     * file answers only when the shared one lacks the key.
     */
    public static boolean contains(Activity imputActivity, int index) {
        if (getInstance().namedPref.contains(imputActivity.getString(index))) {
            return getInstance().namedPref
                    .contains(imputActivity.getString(index));

        } else {

            return imputActivity.getPreferences(Context.MODE_PRIVATE)
                    .contains(imputActivity.getString(index));

        }

    }

    public static Boolean getBoolValue(Activity imputActivity, int index) {
        if (getInstance().namedPref.contains(imputActivity.getString(index))) {
            return getInstance().namedPref
                    .getBoolean(imputActivity.getString(index), false);

        } else {

            return imputActivity.getPreferences(Context.MODE_PRIVATE)
                    .getBoolean(imputActivity.getString(index), false);

        }

    }

    public static void putBool(Activity imputActivity, int index, Boolean value) {

        SharedPreferences.Editor editor = getInstance().namedPref.edit();

        editor.putBoolean(imputActivity.getString(index), value);
        editor.apply();

    }


    /**
     * Compares the stored expiry timestamp with the current time. An expiry at or before now
     * counts as inactive, as does a missing key, which reads as 0, the epoch.
     */
    public static Boolean getIsTrialActive(Activity imputActivity) {

        Long imputDateAsMilliseconds = getLongValue(imputActivity
                , R.string.preference_exp_date_as_timestamp_in_millis);

        Date imputDate = new Date(imputDateAsMilliseconds);

        return imputDate.after(new Date());

    }

    /**
     * The stored customer code is handed out only while the trial is active; otherwise callers get
     * "".
     */
    public static String getCustomerCodeIfActive(Activity imputActivity) {

        if (getIsTrialActive(imputActivity)) {

            return getStringValue(imputActivity
                    , R.string.preference_customer_code);

        } else {

            return "";

        }


    }


    /**
     * SimpleDateFormat's no-argument constructor uses the default locale's short date and time
     * pattern, so the text differs between devices.
     */
    public static String getExpirationDateAsString(Activity imputActivity) {

        Long imputDateAsMilliseconds = getLongValue(imputActivity
                , R.string.preference_exp_date_as_timestamp_in_millis);

        Date imputDate = new Date(imputDateAsMilliseconds);

        java.text.DateFormat df = new java.text.SimpleDateFormat();

        return df.format(imputDate);

    }



    /**
     * Stores the list as JSON text under the resource-named key, e.g. [3, 7] becomes "[3,7]". A
     * null list or a null element throws inside the try, and the catch leaves arrayAsString empty,
     * so "" is stored in that case.
     */
    public static void putIntArray(Activity imputActivity, int key,ArrayList<Integer> value) {

        SharedPreferences.Editor editor = getInstance().namedPref.edit();

        String arrayAsString = "";
        try {

            JSONArray jsonArray = new JSONArray();

            for (Integer theInt : value) {

                jsonArray.put(theInt.intValue());
            }

            arrayAsString = jsonArray.toString();
        } catch (Exception ignored) {}

        editor.putString(imputActivity.getString(key), arrayAsString);
        editor.apply();
    }

    /**
     * Reads the JSON text from the shared file, or from the activity's file when the shared one
     * lacks the key, and parses it back, so "[3,7]" gives [3, 7]. Missing or unparsable text
     * yields an empty list. A non-numeric entry stops parsing and keeps only the entries before
     * it.
     */
    public static ArrayList<Integer> getIntArray(Activity imputActivity, int key) {

        String arrayString="";

        if (getInstance().namedPref.contains(imputActivity.getString(key))) {

            arrayString = getInstance()
                    .namedPref.getString(imputActivity.getString(key),"");

        } else {

            arrayString = imputActivity.getPreferences(Context.MODE_PRIVATE)
                    .getString(imputActivity.getString(key),"");

        }

        ArrayList<Integer> resultantArray = new ArrayList<>();

        try {

            JSONArray jsonArray = new JSONArray(new JSONTokener(arrayString));

            for (int x=0;x<jsonArray.length();x++) {

                resultantArray.add(jsonArray.getInt(x));

            }

        } catch (JSONException ignored) {}

        return resultantArray;

    }


}
