// Stand-in for the Places SDK's Places (com.google.android.libraries.places, a Google web service
// that Maven Central does not serve). Its client finds a place by its Google place id among the
// points of interest the stand-in map has shown (GoogleMap.findShownPointOfInterest), the only
// places this build knows; an unknown id fails as the service's NOT_FOUND would.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    /** The key is taken but not checked: there is no service to show it to. */
    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static PlacesClient createClient(Context context) {
        if (!initialized) throw new IllegalStateException("Places must be initialized first.");
        return new PlacesClient() {
            @Override
            public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
                PointOfInterest poi = GoogleMap.findShownPointOfInterest(request.getPlaceId());
                if (poi == null) {
                    return Tasks.forException(new Exception("NOT_FOUND: " + request.getPlaceId()));
                }
                // A point of interest knows no address, so ADDRESS stays null (as for a place
                // without one).
                return Tasks.forResult(new FetchPlaceResponse(new Place(poi.placeId,
                        request.getPlaceFields().contains(Place.Field.NAME) ? poi.name : null,
                        request.getPlaceFields().contains(Place.Field.LAT_LNG) ? poi.latLng : null, null)));
            }
        };
    }
}
