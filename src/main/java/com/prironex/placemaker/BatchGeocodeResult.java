package com.prironex.placemaker;

/**
 * One geocoded row of a batch geocoding job, keyed by the record id sent.
 */
public class BatchGeocodeResult {

    public String recID;
    public Double latitude;
    public Double longitude;
    public Double displayLatitude;
    public Double displayLongitude;
}
