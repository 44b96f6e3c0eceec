package com.prironex.placemaker.ui.home;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A stop marker together with its distance in metres from a chosen point, so that the markers can
 * be ordered nearest first.
 */
public class RCDistanceAndMarker {
    public float distance;
    public Marker marker;

    public RCDistanceAndMarker() {
    }

    /** Sorts in place by distance, nearest first. */
    public static void sortList(ArrayList<RCDistanceAndMarker> list) {
        Collections.sort(list, new Comparator<RCDistanceAndMarker>() {
            @Override
            public int compare(RCDistanceAndMarker a, RCDistanceAndMarker b) {
                return Float.compare(a.distance, b.distance);
            }
        });
    }
}
