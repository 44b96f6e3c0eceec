/*
 * Holds the decoded waypoint-order answer. It also reorders each result's waypoints by id or by
 * visit order, each time into a new list, so the decoded order stays as received.
 */
package com.prironex.placemaker;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Gson model of a HERE Waypoints Sequence answer: results[] with waypoints (id, lat, lng,
 * sequence) and interconnections (distance m, time s) between consecutive waypoints.
 */
public class HereFindSequenceResults {
    private static final String TAG = "HereFindSequenceResults";

    private List<Result> results;

    public List<Result> getResults() {
        return results;
    }

    public static class Result {
        public List<Waypoint> waypoints;
        public List<Interconnection> interconnections;

        /**
         * For debugging: logs each waypoint as sequence, id and coordinates, in received order.
         */
        public void printWaypoints() {
            for (Waypoint wp : waypoints) {
                Log.d(TAG, wp.sequence + " " + wp.id + " " + wp.lat + "," + wp.lng);
            }
        }

        /**
         * Ids compare as plain strings, so the order is lexicographic: "10" comes before "9".
         */
        public List<Waypoint> waypointsSortedByUUID() {
            List<Waypoint> sorted = new ArrayList<>(waypoints);
            Collections.sort(sorted, new Comparator<Waypoint>() {
                public int compare(Waypoint o1, Waypoint o2) {
                    return o1.id.compareTo(o2.id);
                }
            });
            return sorted;
        }

        /**
         * The smallest sequence comes first; Collections.sort is stable, so equal sequences keep
         * their received order.
         */
        public List<Waypoint> waypointsSortedBySequence() {
            List<Waypoint> sorted = new ArrayList<>(waypoints);
            Collections.sort(sorted, new Comparator<Waypoint>() {
                public int compare(Waypoint o1, Waypoint o2) {
                    return o1.sequence - o2.sequence;
                }
            });
            return sorted;
        }
    }

    public static class Waypoint {
        public String id;
        public double lat;
        public double lng;
        public int sequence;
    }

    /**
     * Boxed, so a value absent from the answer stays null rather than 0.
     */
    public static class Interconnection {
        public Integer distance;
        public Integer time;
    }
}
