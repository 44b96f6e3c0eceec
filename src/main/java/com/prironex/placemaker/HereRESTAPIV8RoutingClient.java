package com.prironex.placemaker;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * HERE Routing v8: route from origin through via points to destination.
 */
public interface HereRESTAPIV8RoutingClient {

    @GET("v8/routes")
    Call<HereV8RoutingResults> calculateRoute(@QueryMap Map<String, String> params);
}
