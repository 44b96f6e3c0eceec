/*
 * Calls the Routing 7.2 path relative to the Retrofit base url; the query map carries every
 * parameter, waypoints included.
 */
package com.prironex.placemaker;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * HERE Routing 7.2: route through waypoint0..waypointN.
 */
public interface HereRESTAPIV7RoutingClient {

    @GET("routing/7.2/calculateroute.json")
    Call<HereV7RoutingResults> calculateRoute(@QueryMap Map<String, String> params);
}
