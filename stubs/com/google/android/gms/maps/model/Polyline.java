// Stand-in for Google Maps' Polyline (play-services-maps): a line on the map, kept in memory in its
// map's polyline list (remove() takes it out). No rendering.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mapPolylines;
    private final List<LatLng> points;
    private final int color;

    /** Stand-in plumbing for GoogleMap.addPolyline: mapPolylines is the map's list this line lives in. */
    public Polyline(List<Polyline> mapPolylines, PolylineOptions options) {
        this.mapPolylines = mapPolylines;
        points = new ArrayList<LatLng>(options.getPoints());
        color = options.getColor();
    }

    public void remove() {
        mapPolylines.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }
}
