package com.prironex.placemaker;

import com.prironex.placemaker.ui.home.HereV7Results;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * HERE Geocoding and Search v7 reverse geocoding: addresses near the "at" coordinate.
 */
public interface HereRESTAPIReverseGeocodeClient {

    @GET("v1/revgeocode")
    Call<HereV7Results> reverseGeocode(@QueryMap Map<String, String> params);
}
