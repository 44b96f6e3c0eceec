package com.prironex.placemaker.ui.home;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

/**
 * Gson model of a HERE v7 search reply (autosuggest, reverse geocode): a list of items.
 */
public class HereV7Results {
    @SerializedName("items")
    public List<Item> items;

    /**
     * The "at" query value, "lat,lng" with a '.' decimal separator whatever the locale.
     */
    public static String getMapCenterString(LatLng latLng) {
        return String.format(Locale.US, "%.6f,%.6f", latLng.latitude, latLng.longitude);
    }

    public static class Item {
        @SerializedName("title")
        public String title;

        @SerializedName("id")
        public String id;

        @SerializedName("resultType")
        public String resultType;

        @SerializedName("address")
        public Address address;

        /**
         * Absent for category and chain suggestions.
         */
        @SerializedName("position")
        public Position position;
    }

    public static class Address {
        @SerializedName("label")
        public String label;

        @SerializedName("postalCode")
        public String postalCode;
    }

    public static class Position {
        @SerializedName("lat")
        public Double lat;

        @SerializedName("lng")
        public Double lng;
    }
}
