/*
 * Runs the search screen's queries and publishes one list of rows through LiveData.
 * searchCouchbase replaces the stored device matches and publishes them on their own. A HERE
 * autosuggest or UK postal code request then runs asynchronously, and its answer is published as
 * those stored matches followed by the HERE rows, so a text's device matches should be stored
 * before that text's HERE answer arrives. Only the latest request of each kind is kept: a new one
 * or clearSearchResults cancels the older, and a cancelled call publishes nothing.
 */
package com.prironex.placemaker.ui.home;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.RCHereEndpoint;
import com.prironex.placemaker.RCPlace;
import com.prironex.placemaker.RCSearchAutosuggest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Search of the search screen: places from the lists kept on the device (type 0) followed by
 * HERE autosuggest or UK postal code results (type 1). Activity-scoped; the fragments set context
 * to the activity.
 */
public class RcsearchViewModel extends ViewModel {
    private static final String TAG = "RcsearchViewModel";

    /**
     * Must be a MainActivity, because searchCouchbase and getLocationByPosition cast it; any other
     * Context throws ClassCastException there.
     */
    public Context context;

    /**
     * Every publish passes a fresh list, so a list already handed to observers is never changed in
     * place by a later search.
     */
    private MutableLiveData<ArrayList<RCSearchAutosuggest>> searchAutosuggestResults = new MutableLiveData<>();
    private MutableLiveData<String> visibleRegionString = new MutableLiveData<>();
    /**
     * Null until setMapCenter is first called.
     */
    private LatLng mapCenter;
    // Matches from the device for the latest text; HERE results are appended after them.
    private ArrayList<RCSearchAutosuggest> couchbaseResults = new ArrayList<>();
    /**
     * The pending call of each kind is kept so that the next search or a clear can cancel it.
     */
    private Call<HereV7Results> autosuggestRequest;
    private Call<HereV62Response> postalCodeRequest;

    public LiveData<ArrayList<RCSearchAutosuggest>> getSearchAutosuggestResults() {
        return searchAutosuggestResults;
    }

    public LiveData<String> getVisibleRegionString() {
        return visibleRegionString;
    }

    /**
     * Kept as "west,south,east,north".
     */
    public void setVisibleRegion(VisibleRegion visibleRegion) {
        LatLngBounds bounds = visibleRegion.latLngBounds;
        // Locale.US keeps '.' as the decimal separator; bounds from (51.5, -0.2) to (51.6, -0.1)
        // give "-0.200000,51.500000,-0.100000,51.600000".
        visibleRegionString.setValue(String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f",
                bounds.southwest.longitude, bounds.southwest.latitude,
                bounds.northeast.longitude, bounds.northeast.latitude));
    }

    public void setMapCenter(LatLng center) {
        mapCenter = center;
    }

    public void searchCouchbase(String text) {
        ArrayList<RCPlace> places = ((MainActivity) context).getDatabase().searchPlaces(text);
        Log.d(TAG, "searchCouchbase " + text + " found " + places.size());
        // The list is replaced rather than added to, so matches for earlier text also drop out of
        // the next HERE publish.
        couchbaseResults = new ArrayList<>();
        for (RCPlace place : places) {
            RCSearchAutosuggest result = new RCSearchAutosuggest();
            result.type = 0;
            result.title = place.displayName;
            result.address = place.formattedAddress;
            result.postalCode = place.postalCode;
            result.latitude = place.latitude;
            result.longitude = place.longitude;
            couchbaseResults.add(result);
        }
        // Device matches show at once on their own; the HERE rows join them when an answer
        // arrives.
        searchAutosuggestResults.setValue(new ArrayList<>(couchbaseResults));
    }

    public void getV7Autosuggest(String text) {
        // A new Retrofit client is built for each request (see createService).
        HereSearchClient service = createService("https://autosuggest.search.hereapi.com/");
        Map<String, String> params = new HashMap<>();
        params.put("q", text);
        // Without a map centre yet, the search is not biased to a place.
        if (mapCenter != null) {
            // For example, a centre at 52.520008, 13.404954 sends at=52.520008,13.404954.
            params.put("at", HereV7Results.getMapCenterString(mapCenter));
        }
        params.put("apiKey", "YOUR_HERE_API_KEY");

        // Only the latest text's answer is shown.
        if (autosuggestRequest != null) {
            // Cancelling does not stop every late callback of the old call on its own; the
            // isCanceled check in showHereResults drops any such answer.
            autosuggestRequest.cancel();
        }
        autosuggestRequest = service.autosuggest(params);
        autosuggestRequest.enqueue(new Callback<HereV7Results>() {
            @Override
            public void onResponse(Call<HereV7Results> call, Response<HereV7Results> response) {
                Log.d(TAG, "getV7Autosuggest onResponse " + response.code());
                ArrayList<RCSearchAutosuggest> hereResults = new ArrayList<>();
                // A null body, as for an error status, or a reply without items gives no HERE
                // rows, so the device matches are published again on their own.
                if (response.body() != null && response.body().items != null) {
                    for (HereV7Results.Item item : response.body().items) {
                        RCSearchAutosuggest result = new RCSearchAutosuggest();
                        result.type = 1;
                        result.title = item.title;
                        if (item.address != null) {
                            result.address = item.address.label;
                            result.postalCode = item.address.postalCode;
                        }
                        // Without a position the row keeps null coordinates, and
                        // getLocationByPosition then refuses to add it as a stop.
                        if (item.position != null) {
                            result.latitude = item.position.lat;
                            result.longitude = item.position.lng;
                        }
                        hereResults.add(result);
                    }
                }
                showHereResults(call, hereResults);
            }

            @Override
            public void onFailure(Call<HereV7Results> call, Throwable throwable) {
                // Failures, cancellation included, are only logged; the rows published last stay
                // on screen.
                Log.d(TAG, "getV7Autosuggest onFailure " + throwable);
            }
        });
    }

    public void getV6UKPostalCode(String text) {
        HereSearchClient service = createService("https://geocoder.api.here.com/");
        Map<String, String> params = new HashMap<>();
        params.put("searchtext", text);
        // Restricts the geocode to the United Kingdom (ISO country code GBR).
        params.put("country", "GBR");
        params.put("app_id", "YOUR_HERE_APP_ID");
        params.put("app_code", "YOUR_HERE_APP_CODE");

        if (postalCodeRequest != null) {
            postalCodeRequest.cancel();
        }
        postalCodeRequest = service.geocode(params);
        postalCodeRequest.enqueue(new Callback<HereV62Response>() {
            @Override
            public void onResponse(Call<HereV62Response> call, Response<HereV62Response> response) {
                Log.d(TAG, "getV6UKPostalCode onResponse " + response.code());
                ArrayList<RCSearchAutosuggest> hereResults = new ArrayList<>();
                HereV62Response body = response.body();
                if (body != null && body.response != null && body.response.views != null) {
                    for (HereV62Response.View hereView : body.response.views) {
                        // Views without results and results without a location add no row.
                        if (hereView.result == null) {
                            continue;
                        }
                        for (HereV62Response.Result hereResult : hereView.result) {
                            if (hereResult.location == null) {
                                continue;
                            }
                            RCSearchAutosuggest result = new RCSearchAutosuggest();
                            result.type = 1;
                            if (hereResult.location.address != null) {
                                result.address = hereResult.location.address.label;
                                result.postalCode = hereResult.location.address.postalCode;
                            }
                            // The title is the postal code when one is known, e.g. "AB1 2CD";
                            // otherwise it is the address label, and it is null when both are
                            // missing.
                            result.title = result.postalCode != null ? result.postalCode : result.address;
                            if (hereResult.location.displayPosition != null) {
                                result.latitude = hereResult.location.displayPosition.lat;
                                result.longitude = hereResult.location.displayPosition.lng;
                            }
                            hereResults.add(result);
                        }
                    }
                }
                showHereResults(call, hereResults);
            }

            @Override
            public void onFailure(Call<HereV62Response> call, Throwable throwable) {
                Log.d(TAG, "getV6UKPostalCode onFailure " + throwable);
            }
        });
    }

    public void clearSearchResults() {
        // Both kinds are cancelled so that an answer still in flight cannot bring rows back after
        // the clear.
        if (autosuggestRequest != null) {
            autosuggestRequest.cancel();
        }
        if (postalCodeRequest != null) {
            postalCodeRequest.cancel();
        }
        // Emptied as well, so a later HERE answer is not preceded by old device matches.
        couchbaseResults = new ArrayList<>();
        searchAutosuggestResults.setValue(new ArrayList<RCSearchAutosuggest>());
    }

    /**
     * The chosen result becomes a new stop of the current list. A result without coordinates
     * cannot be a stop.
     */
    public void getLocationByPosition(int position, View view) {
        // position indexes the list published last, which must be the list the tapped row came
        // from.
        ArrayList<RCSearchAutosuggest> results = searchAutosuggestResults.getValue();
        RCSearchAutosuggest result = results.get(position);
        Log.d(TAG, "getLocationByPosition " + position + " " + result.title);
        MainActivity activity = (MainActivity) context;
        if (result.getLatLng() == null) {
            activity.displayAlert("Search", "No location is known for " + result.title);
            return;
        }
        // The new place gets a fresh uuid and zero display coordinates, so
        // RCPlace.getDisplayLatLng falls back to these coordinates.
        RCPlace place = new RCPlace();
        place.displayName = result.title;
        place.formattedAddress = result.address;
        place.postalCode = result.postalCode;
        place.latitude = result.latitude;
        place.longitude = result.longitude;
        activity.addPlaceFromSearch(place);
    }

    private HereSearchClient createService(String baseUrl) {
        // The callbacks call LiveData.setValue, which must run on the main thread, so this
        // callback executor has to deliver there; the base URL passes through
        // RCHereEndpoint.baseUrl before use.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RCHereEndpoint.baseUrl(baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(RCHereEndpoint.mainThread())
                .build();
        return retrofit.create(HereSearchClient.class);
    }

    // A cancelled (superseded or cleared) request shows nothing.
    private void showHereResults(Call<?> call, ArrayList<RCSearchAutosuggest> hereResults) {
        if (call.isCanceled()) {
            return;
        }
        // Device matches come first, then the HERE rows; copying keeps HERE rows out of
        // couchbaseResults itself.
        ArrayList<RCSearchAutosuggest> results = new ArrayList<>(couchbaseResults);
        results.addAll(hereResults);
        searchAutosuggestResults.setValue(results);
    }
}
