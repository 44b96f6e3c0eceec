package com.prironex.placemaker.ui.home;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Retrofit interface of the HERE searches of the search screen.
 */
interface HereSearchClient {
    @GET("v1/autosuggest")
    Call<HereV7Results> autosuggest(@QueryMap Map<String, String> params);

    @GET("6.2/geocode.json")
    Call<HereV62Response> geocode(@QueryMap Map<String, String> params);
}
