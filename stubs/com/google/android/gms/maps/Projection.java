// Stand-in for Google Maps' Projection (play-services-maps): maps the camera to the area it shows.
// Plain approximation: the shown square spans 360 / 2^zoom degrees around the camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double half = 180.0 / Math.pow(2, camera.zoom);
        double lat = camera.target.latitude;
        double lng = camera.target.longitude;
        LatLng nearLeft = new LatLng(lat - half, lng - half);
        LatLng nearRight = new LatLng(lat - half, lng + half);
        LatLng farLeft = new LatLng(lat + half, lng - half);
        LatLng farRight = new LatLng(lat + half, lng + half);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
