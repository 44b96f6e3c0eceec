package com.prironex.placemaker;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * HERE Batch Geocoder 6.2: submits the delimited records as a new job.
 */
public interface HereBatchGeocodingStart2 {

    @POST("6.2/jobs")
    Call<HereBatchGeocodingStartResponse> startJob(@Body RequestBody body, @QueryMap Map<String, String> params);
}
