package com.prironex.placemaker;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a HERE Routing 7.2 answer: response.route[].leg[] with length (m), travelTime (s)
 * and shape ("lat,lng" strings).
 */
public class HereV7RoutingResults {

    public RouteResponse response;

    public static class RouteResponse {
        @SerializedName("route")
        public List<Route> routes;
    }

    public static class Route {
        public List<Leg> leg;
    }

    public static class Leg {
        public Integer length;
        public Integer travelTime;
        public List<String> shape;
    }
}
