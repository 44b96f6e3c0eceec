/*
 * Turns a destination, given as coordinates or as an address string, into a view intent aimed at
 * one navigation app package (Google Maps, HERE WeGo or Waze) and starts it.
 * launchDefaultNavAppOrSelectApp reads the stored default app name and maps it to an intent
 * builder. When no stored name matches, selectApplication shows a chooser of installed apps, and
 * the chooser's last entry opens setDefaultNavAppDialog. That dialog stores a new default and
 * re-enters launchDefaultNavAppOrSelectApp. The display-name constants double as saved preference
 * values and switch labels, so renaming one stops saved defaults from matching, and those launches
 * fall back to the chooser.
 */
package com.prironex.placemaker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.R;
import com.prironex.placemaker.RCPreferences;
import com.prironex.placemaker.RCUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class Launcher {
    private static final String TAG = "Launcher";
    /**
     * Each display name below is shown in the dialogs, saved as the default-app preference and
     * matched in the switch statements, so every name must stay distinct.
     */
    private static final String googleName = "Google Maps";
    /**
     * Passed to Intent.setPackage so only that app can handle the intent; resolveActivity then
     * returns null when no activity in that package matches.
     */
    private static final String googlePackageName = "com.google.android.apps.maps";
    private static final String googleGPSName = "Google Maps using GPS";
    private static final String googleAddressName = "Google Maps using Address";
    private static final String hereWeGoName = "Here WeGo";
    private static final String hereWeGoPackageName = "com.here.app.maps";
    private static final String wazeName = "Waze";
    private static final String wazePackageName = "com.waze";
    private static final String wazeGPSName = "Waze using GPS";
    private static final String wazeAddressName = "Waze using Address";

    /**
     * Starts the intent and catches any exception, such as no matching activity in the target
     * package. Instead of propagating, the failure becomes an alert on the hosting MainActivity
     * plus a debug log line.
     */
    private static void launchIntent(Intent intent, Activity activity) {
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            MainActivity mainActivity = (MainActivity)activity;
            if (mainActivity != null) {
                mainActivity.displayAlert("Error Launching Nav App", e.getMessage());
            }
            Log.d(TAG, "launchIntentException = " + e.getMessage());
        }
    }

    /**
     * Builds a Google Maps navigation intent from coordinates; a null location yields a null
     * intent.
     */
    private static Intent getGoogleMapsIntent(LatLng location) {
        Intent intent;
        Uri intentUri;

        if (location != null) {
            // Locale.US keeps '.' as the decimal separator, and %f prints six decimals, so
            // (37.422, -122.084) becomes google.navigation:q=37.422000,-122.084000.
            String intentUriString = String.format(Locale.US, "google.navigation:q=%f,%f", location.latitude, location.longitude);
            intentUri = Uri.parse(intentUriString);
        } else {
            return null;
        }

        intent = new Intent(Intent.ACTION_VIEW, intentUri);
        intent.setPackage(googlePackageName);

        return intent;
    }

    /**
     * Address variant: the text is form-encoded into the q parameter, and a null address yields a
     * null intent.
     */
    private static Intent getGoogleMapsIntent(String address) {
        Intent intent = null;
        Uri intentUri;

        if (address != null) {
            String uriEncodedAddress = null;
            try {
                // Form encoding turns spaces into '+', so "1 Main St" becomes q=1+Main+St.
                uriEncodedAddress = URLEncoder.encode(address, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String intentUriString = "google.navigation:q=" + uriEncodedAddress;
            intentUri = Uri.parse(intentUriString);
            intent = new Intent(Intent.ACTION_VIEW, intentUri);
            intent.setPackage(googlePackageName);
        }

        return intent;
    }

    /**
     * Builds a HERE WeGo directions URI with mylocation as the origin segment and the coordinates
     * from RCUtilities.getLatLngAsString as the destination; a null location yields null.
     */
    public static Intent getHereWeGoIntent(LatLng location) {
        Intent intent;
        Uri intentUri;

        if (location != null) {
            String locationString = RCUtilities.getLatLngAsString(location);
            String intentUriString = "here.directions://v1.0/mylocation/" + locationString + "?m=d";
            intentUri =Uri.parse(intentUriString);
            intent = new Intent(Intent.ACTION_VIEW, intentUri);
            intent.setPackage(hereWeGoPackageName);

            return intent;
        }

        return null;
    }

    /**
     * Waze link with ll set to the coordinates and navigate=yes, routed to the Waze package; a
     * null location yields null.
     */
    public static Intent getWazeIntent(LatLng location) {
        Intent intent;
        Uri intentUri;

        if (location != null) {
            String locationString = RCUtilities.getLatLngAsString(location);
            String intentUriString = "https://waze.com/ul?ll=" + locationString + "&navigate=yes";
            intentUri = Uri.parse(intentUriString);
            intent  = new Intent(Intent.ACTION_VIEW, intentUri);
            intent.setPackage(wazePackageName);

            return intent;
        } else {
            return null;
        }
    }

    /**
     * Address variant of the Waze link: the encoded address goes in q instead of ll.
     */
    public static Intent getWazeIntent(String address) {
        Intent intent = null;
        Uri intentUri;

        if (address != null) {
            String uriEncodedAddress = null;
            try {
                uriEncodedAddress = URLEncoder.encode(address, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String intentUriString = "https://waze.com/ul?q=" + uriEncodedAddress + "&navigate=yes";
            intentUri = Uri.parse(intentUriString);
            intent = new Intent(Intent.ACTION_VIEW, intentUri);
            intent.setPackage(wazePackageName);
        }

        return intent;
    }

    /**
     * Lists the plain app names offered as a default; at launch time these names leave the
     * address-or-coordinates choice to the nav_prefer_address preference. The only caller passes a
     * non-null placeholder, so the intents built here are non-null.
     */
    private static ArrayList<String> defaultAppsWithoutGPSorAddressPreference(LatLng location, Activity activity) {
        ArrayList<String> returnArray = new ArrayList<>();

        PackageManager packageManager = activity.getPackageManager();
        Intent intent;

        intent = getGoogleMapsIntent(location);
        if (intent.resolveActivity(packageManager) != null) {
            returnArray.add(googleName);
        }

        intent = getHereWeGoIntent(location);
        if (intent.resolveActivity(packageManager) != null) {
            returnArray.add(hereWeGoName);
        }

        // Waze is added without a resolveActivity check, unlike the two apps above.
        returnArray.add(wazeName);

        return returnArray;
    }

    /**
     * Lists the chooser entries: Google Maps and Waze each get an address entry and a coordinates
     * entry, and each entry fixes the intent type regardless of nav_prefer_address. With a null
     * location the builders return null, so the null checks drop the Google Maps and HERE WeGo
     * entries.
     */
    private static ArrayList<String> installedAppsAndPreferenceOptions(LatLng location, Activity activity) {
        ArrayList<String> returnArray = new ArrayList<>();

        PackageManager packageManager = activity.getPackageManager();
        Intent intent;

        intent = getGoogleMapsIntent(location);
        if (intent != null && intent.resolveActivity(packageManager) != null) {
            returnArray.add(googleAddressName);
            returnArray.add(googleGPSName);
        }

        intent = getHereWeGoIntent(location);
        if (intent != null && intent.resolveActivity(packageManager) != null) {
            returnArray.add(hereWeGoName);
        }

        returnArray.add(wazeAddressName);
        returnArray.add(wazeGPSName);

        return returnArray;
    }

    /**
     * Dispatches on the stored default. The "using Address" and "using GPS" names pick the intent
     * type directly. The plain Google Maps and Waze names follow nav_prefer_address, where exactly
     * "address" selects the address intent and any other value selects coordinates. HERE WeGo
     * always uses coordinates. Any other stored value, including "Always Ask", opens the chooser.
     */
    public static void launchDefaultNavAppOrSelectApp(LatLng location, String addressString, Activity activity) {
        String appName = RCPreferences.getStringValue(activity, R.string.preference_default_nav_app);
        String preferredAddressAsString = RCPreferences.getStringValue(activity, R.string.nav_prefer_address);

        switch(appName) {
            case wazeAddressName:
                launchIntent(getWazeIntent(addressString), activity);
                break;
            case wazeName:
                if (preferredAddressAsString.equals("address")) {
                    launchIntent(getWazeIntent(addressString), activity);
                } else {
                    launchIntent(getWazeIntent(location), activity);
                }
                break;
            case wazeGPSName:
                launchIntent(getWazeIntent(location), activity);
                break;
            case googleAddressName:
                launchIntent(getGoogleMapsIntent(addressString), activity);
                break;
            case googleName:
                if (preferredAddressAsString.equals("address")) {
                    launchIntent(getGoogleMapsIntent(addressString), activity);
                } else {
                    launchIntent(getGoogleMapsIntent(location), activity);
                }
                break;
            case googleGPSName:
                launchIntent(getGoogleMapsIntent(location), activity);
                break;
            case hereWeGoName:
                launchIntent(getHereWeGoIntent(location), activity);
                break;
            default:
                Launcher.selectApplication(location, addressString, activity);
                break;
        }
    }

    /**
     * Shows the chooser. Picking an app launches it once without saving it as the default, while
     * the appended last entry opens setDefaultNavAppDialog.
     */
    private static void selectApplication(LatLng location, String addressString, Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.alert_select_nav_app);

        ArrayList<String> itemsArray = installedAppsAndPreferenceOptions(location, activity);
        if (itemsArray.size() == 0) {
            alertDialogBuilder.setMessage(R.string.alert_select_nav_app_install_supported_nav_app);
        } else if (itemsArray.size() == 1) {
            // A single option is saved as the default and launched through the normal dispatch,
            // with no dialog shown.
            RCPreferences.putString(activity, R.string.preference_default_nav_app, itemsArray.get(0));
            Launcher.launchDefaultNavAppOrSelectApp(location, addressString, activity);
            return;
        } else {
            // One slot more than the list, for the trailing entry; the array is final so the click
            // listener can index it by the clicked position.
            final String[] items = new String[itemsArray.size() + 1];
            for (int i = 0; i < itemsArray.size(); i++) {
                items[i] = itemsArray.get(i);
            }
            items[itemsArray.size()] = "Set Default Nav App";

            alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    String appName = items[i];

                    String preferredAddressAsString = RCPreferences.getStringValue(activity, R.string.nav_prefer_address);

                    // This switch mirrors the one in launchDefaultNavAppOrSelectApp, so a new app
                    // name must be handled in both.
                    switch (appName) {
                        case wazeAddressName: {
                            launchIntent(Launcher.getWazeIntent(addressString), activity);
                            break;
                        }
                        case wazeName: {
                            if (preferredAddressAsString.equals("address")) {
                                launchIntent(Launcher.getWazeIntent(addressString), activity);
                            } else {
                                launchIntent(Launcher.getWazeIntent(location), activity);
                            }
                            break;
                        }
                        case wazeGPSName: {
                            launchIntent(Launcher.getWazeIntent(location), activity);
                            break;
                        }
                        case googleAddressName: {
                            launchIntent(getGoogleMapsIntent(addressString), activity);
                            break;
                        }
                        case googleName: {
                            if (preferredAddressAsString.equals("address")) {
                                launchIntent(getGoogleMapsIntent(addressString), activity);
                            } else {
                                launchIntent(getGoogleMapsIntent(location), activity);
                            }
                            break;
                        }
                        case googleGPSName: {
                            launchIntent(getGoogleMapsIntent(location), activity);
                            break;
                        }
                        case hereWeGoName: {
                            launchIntent(getHereWeGoIntent(location), activity);
                            break;
                        }
                        // Only the trailing "Set Default Nav App" entry reaches here, because
                        // every other item in the array matches a case above.
                        default: {
                            Launcher.setDefaultNavAppDialog(location, addressString, activity);
                            break;
                        }
                    }
                }
            });
        }

        // Cancel also clears the map text view on MainActivity before dismissing.
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            MainActivity mainActivity = (MainActivity)activity;
            if (mainActivity != null) {
                mainActivity.displayMapTextViewText("");
            }
            dialog.dismiss();
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Lets the user store a default nav app or "Always Ask"; the choice is saved at once. When a
     * location was supplied, the launch is retried through launchDefaultNavAppOrSelectApp, which
     * now reads the new value. Passing a null location only updates the preference.
     */
    public static void setDefaultNavAppDialog(LatLng location, String addressString, Activity activity) {
        // Placeholder location, only used to find out which apps are installed
        LatLng defaultLocation = new LatLng(0,0);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.alert_select_nav_app);

        ArrayList<String> itemsArray = defaultAppsWithoutGPSorAddressPreference(defaultLocation, activity);
        if (itemsArray.size() == 0) {
            alertDialogBuilder.setMessage(R.string.alert_select_nav_app_install_supported_nav_app);
        } else {
            final String[] items = new String[itemsArray.size() + 1];
            for (int i = 0; i < itemsArray.size(); i++) {
                items[i] = itemsArray.get(i);
            }
            // Saving this string matches no dispatch case, so each later launch falls through to
            // selectApplication.
            items[itemsArray.size()] = "Always Ask";
            alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String appName = items[i];
                    RCPreferences.putString(activity, R.string.preference_default_nav_app, appName);
                    if (location != null) {
                        Launcher.launchDefaultNavAppOrSelectApp(location, addressString, activity);
                    }
                }
            });
        }

        // Cancel leaves the stored default unchanged.
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
