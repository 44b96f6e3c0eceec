package com.prironex.placemaker;

/**
 * Where a stop's duration comes from: 0 = the stop itself, 1 = its place, 2 = the list.
 */
public class StopDurationSource {

    public int source;

    public StopDurationSource(int source) {
        this.source = source;
    }
}
