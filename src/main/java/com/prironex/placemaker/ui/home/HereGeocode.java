/*
 * Mirrors a nested geocoding JSON reply for Gson. response holds a list of views, each view a list
 * of results, and each result a relevance, a match level and a location carrying display and
 * navigation positions, a map view and a HereAddress. Object fields whose key is absent stay null,
 * so readers must null-check each level before descending.
 */
package com.prironex.placemaker.ui.home;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class HereGeocode {
    @SerializedName("response")
    public HereResponse response = null;
    
    class HereResponse {
        @SerializedName("metaInfo")
        public HereMetaInfo metaInfo = null;

        @SerializedName("view")
        public List<HereView> view;
        
        class HereMetaInfo {
            @SerializedName("timestamp")
            public String timestamp;
        }
        
        class HereView {
            @SerializedName("result")
            public List<HereResult> result;

            class HereResult {
                /**
                 * A primitive double, so a missing relevance reads as 0.0 rather than null.
                 */
                @SerializedName("relevance")
                public double relevance;

                @SerializedName("matchLevel")
                public String matchLevel;

                @SerializedName("location")
                public HereLocation location = null;

                class HereLocation {
                    @SerializedName("locationId")
                    public String locationId;

                    @SerializedName("displayPosition")
                    public HerePosition displayPosition = null;

                    @SerializedName("navigationPosition")
                    public List<HerePosition> navigationPosition = null;

                    @SerializedName("mapView")
                    public HereMapView mapView = null;

                    /**
                     * Parsed with the same lowercase keys that HereAddress declares.
                     */
                    @SerializedName("address")
                    public HereAddress address = null;
                }
            }
        }
    }
}
