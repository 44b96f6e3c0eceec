package com.prironex.placemaker;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * HERE Waypoints Sequence: best order of destination1..N between a fixed start and end.
 */
public interface HereRESTAPIFindSequenceClient {

    @GET("2/findsequence.json")
    Call<HereFindSequenceResults> findSequence(@QueryMap Map<String, String> params);
}
