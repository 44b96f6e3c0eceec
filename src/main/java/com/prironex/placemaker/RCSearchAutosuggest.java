package com.prironex.placemaker;

import com.google.android.gms.maps.model.LatLng;

/**
 * One row of the search screen and one search marker on the map. type 0 is a place found in the
 * lists kept on the device (no map marker), type 1 a result of a HERE search.
 */
public class RCSearchAutosuggest {
    public String title;
    public int type;
    public String address;
    public String postalCode;
    public Double latitude;
    public Double longitude;

    /**
     * Null when the result has no coordinates (a place never geocoded, a HERE category query).
     */
    public LatLng getLatLng() {
        if (latitude == null || longitude == null) {
            return null;
        }
        return new LatLng(latitude, longitude);
    }
}
