package com.prironex.placemaker;

import java.util.List;

/**
 * Gson model of a HERE Routing v8 answer: routes[].sections[] with summary (length m, duration s)
 * and a flexible polyline.
 */
public class HereV8RoutingResults {

    public List<Route> routes;

    public static class Route {
        public List<Section> sections;
    }

    public static class Section {
        public Summary summary;
        public String polyline;
    }

    public static class Summary {
        public int length;
        public int duration;
    }
}
