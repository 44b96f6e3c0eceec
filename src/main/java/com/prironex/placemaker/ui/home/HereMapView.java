package com.prironex.placemaker.ui.home;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the box around a place in a geocode reply (see HereGeocode).
 */
public class HereMapView {
    @SerializedName("topLeft")
    public HerePosition topLeft;

    @SerializedName("bottomRight")
    public HerePosition bottomRight;
}
