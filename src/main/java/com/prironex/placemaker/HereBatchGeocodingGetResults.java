package com.prironex.placemaker;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * HERE Batch Geocoder 6.2: the zipped result file of the job at url ("6.2/jobs/<requestId>/result").
 */
public interface HereBatchGeocodingGetResults {

    @GET
    Call<ResponseBody> getResults(@Url String url, @QueryMap Map<String, String> params);
}
