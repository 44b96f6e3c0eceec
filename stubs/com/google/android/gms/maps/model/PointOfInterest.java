// Stand-in for Google Maps' PointOfInterest (play-services-maps): a place on the base map that the
// user tapped (position, Google place id and name).
package com.google.android.gms.maps.model;

public final class PointOfInterest {
    public final LatLng latLng;
    public final String placeId;
    public final String name;

    public PointOfInterest(LatLng latLng, String placeId, String name) {
        this.latLng = latLng;
        this.placeId = placeId;
        this.name = name;
    }
}
