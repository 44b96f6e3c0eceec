// Stand-in for Google Maps' SupportMapFragment (play-services-maps): a real androidx Fragment whose
// view is a plain tinted FrameLayout in place of the rendered map. getMapAsync hands over this
// fragment's one in-memory GoogleMap on the main looper, once the view exists (like the real one).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final String TAG = "SupportMapFragment";

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.setBackgroundColor(0xffdde6d5); // light gray-green where the map would be drawn
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
        return mapView;
    }

    /** Like the real map view, the map tells its listeners nothing more once its view is gone. */
    @Override
    public void onDestroyView() {
        map.removeListeners();
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) {
            pendingCallbacks.add(callback);
        } else {
            deliver(callback);
        }
    }

    /** Stand-in reading aid: the GoogleMap this fragment hands to getMapAsync callbacks. */
    public GoogleMap getMap() {
        return map;
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onMapReady");
                callback.onMapReady(map);
                map.cameraChanged(); // the first frame settles the camera, as on the real map
            }
        });
    }
}
