package com.prironex.placemaker.ui.home;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a position in a geocode reply (see HereGeocode).
 */
public class HerePosition {
    @SerializedName("latitude")
    public Double latitude;

    @SerializedName("longitude")
    public Double longitude;
}
