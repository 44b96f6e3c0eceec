package com.prironex.placemaker;

/**
 * Receives the progress and outcome of an RCHereBatchGeocoding job. batchGeocodingListResult is
 * called on a background thread.
 */
public interface HereBatchGeocodingListener {

    void batchGeocodingUIMessage(String message);

    void batchGeocodingError(String message);

    void batchGeocodingListResult(RCPlaceList list);
}
