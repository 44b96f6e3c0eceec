package com.prironex.placemaker;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * HERE Batch Geocoder 6.2: status of the job at url ("6.2/jobs/<requestId>").
 */
public interface HereBatchGeocodingStatusCheck {

    @GET
    Call<HereBatchGeocodingStartResponse> checkStatus(@Url String url, @QueryMap Map<String, String> params);
}
