/*
 * Asks the HERE reverse geocoding service for the address at a coordinate and reports back to
 * MainActivity through hereReverseGeocodeCompleted with the coordinate, an address and an error. A
 * found address is the first item's title; an empty item list gives a null address and no error. A
 * response with no body gives a null address, plus an IOException when the HTTP status was not
 * successful. A network failure passes its throwable on with a null address.
 */
package com.prironex.placemaker;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.prironex.placemaker.ui.home.HereV7Results;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RCHereReverseGeocoding {
    private static final String TAG = "RCHereReverseGeocoding";
    private MainActivity activity;
    /**
     * Holds the most recent request; each reverseGeocode call replaces it with the new one.
     */
    private Call<HereV7Results> hereV7Request;

    RCHereReverseGeocoding(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void reverseGeocode(LatLng coord) {

        // A new Retrofit is built on every call, and its callbacks run on the main thread through
        // the callback executor.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RCHereEndpoint.baseUrl("https://revgeocode.search.hereapi.com/"))
                .callbackExecutor(RCHereEndpoint.mainThread())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        HereRESTAPIReverseGeocodeClient service = retrofit.create(HereRESTAPIReverseGeocodeClient.class);

        Map<String, String> params = new HashMap<>();
        params.put("apiKey", "YOUR_HERE_API_KEY");
        params.put("at", HereV7Results.getMapCenterString(coord));
        hereV7Request = service.reverseGeocode(params);

        hereV7Request.enqueue(new Callback<HereV7Results>() {
            @Override
            public void onResponse(Call<HereV7Results> call, Response<HereV7Results> response) {

                Log.d(TAG, "onResponse Callback");

                if (response.body() != null && response.body().items != null) {
                    List<HereV7Results.Item> itemList = response.body().items;
                    if (itemList.size() > 0) {
                        // Only the first item's title is used; any further items are ignored.
                        String addr = itemList.get(0).title;
                        activity.hereReverseGeocodeCompleted(coord, addr, null);
                    } else {
                        activity.hereReverseGeocodeCompleted(coord, null, null);
                    }

                } else  {
                    // An HTTP error status has no body; it goes on as the failure.
                    activity.hereReverseGeocodeCompleted(coord, null, response.isSuccessful() ? null
                            : new IOException("Error " + response.code() + " " + response.message()));
                }

            }

            @Override
            public void onFailure(Call<HereV7Results> call, Throwable throwable) {
                Log.d(TAG, "onFailure Callback");
                activity.hereReverseGeocodeCompleted(coord, null, throwable);

            }

        });
    }
}
