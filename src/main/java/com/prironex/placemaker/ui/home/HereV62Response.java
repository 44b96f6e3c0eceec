/*
 * Gson model for a reply with capitalised keys. Response holds Views, each View holds Results, and
 * each Result has a Location with display and navigation positions, a label and a postal code. The
 * classes are declared side by side rather than nested.
 */
package com.prironex.placemaker.ui.home;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class HereV62Response {
    @SerializedName("Response")
    public Response response = null;

    class Response {
        @SerializedName("View")
        public List<View> views = null;
    }

    class View {
        @SerializedName("ViewId")
        public int id;

        @SerializedName("Result")
        public List<Result> result = null;
    }

    class Result {
        /**
         * Boxed Double, so an absent key leaves null instead of 0.0; lat and lng below behave the
         * same way.
         */
        @SerializedName("Relevance")
        public Double relevance;

        @SerializedName("MatchLevel")
        public String matchLevel;

        @SerializedName("Location")
        public Location location = null;
    }

    class Location {
        @SerializedName("DisplayPosition")
        public Position displayPosition;

        @SerializedName("NavigationPosition")
        public List<Position> navigationPosition = null;

        @SerializedName("Address")
        public Address address = null;
    }

    class Position {
        @SerializedName("Latitude")
        public Double lat;

        @SerializedName("Longitude")
        public Double lng;
    }

    class Address {
        @SerializedName("Label")
        public String label;

        @SerializedName("PostalCode")
        public String postalCode;
    }
}
