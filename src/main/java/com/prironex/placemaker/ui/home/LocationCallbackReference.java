package com.prironex.placemaker.ui.home;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;

/**
 * Registered with the location client in place of the fragment's own callback. It holds that
 * callback only weakly, so the client's registration does not keep the fragment alive; results
 * are passed on while the callback still exists and dropped after it is gone.
 */
public class LocationCallbackReference extends LocationCallback {
    private final WeakReference<LocationCallback> callbackReference;

    public LocationCallbackReference(LocationCallback callback) {
        callbackReference = new WeakReference<LocationCallback>(callback);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        LocationCallback callback = callbackReference.get();
        if (callback != null) {
            callback.onLocationResult(locationResult);
        }
    }
}
