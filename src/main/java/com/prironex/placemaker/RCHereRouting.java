/*
 * Requests driving routes for an RCPlaceList from HERE web services through Retrofit, and writes
 * each stop's leg distance, travel time and path points back into the list items. getRoute sends
 * every stop that has a place as a waypoint. The answer is parsed on a one-off background thread,
 * matched to the stops leg by leg, stored with setListItems, and reported through the listener on
 * the main looper. optimizeRoute first asks a sequence service for a better visiting order with
 * the first and last stops fixed. It rebuilds the stops in that order as clones, then routes that
 * order and hands the result to optimizedRouteComputed instead of storing it. cancel stops pending
 * calls and sets a shared flag that each response handler checks before it touches the list.
 */
package com.prironex.placemaker;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RCHereRouting {

    /**
     * Pending request of the path chosen by useV8Routing; kept only so cancel can stop it.
     */
    private Call<HereV8RoutingResults> call;
    /**
     * Pending request of the getV72Route path; kept so cancel can stop it.
     */
    private Call<HereV7RoutingResults> v7call;
    /**
     * Read when a request is built and again when its answer arrives. Replacing it through setList
     * while a request is pending changes what the answer is compared with and written into.
     */
    private RCPlaceList list;
    /**
     * Receives completion, optimized-order, alert and error calls. The routing handlers call it
     * from their worker thread except where they post to the main looper.
     */
    private OnHereRoutingRequestCompletionListener mListener;
    /**
     * Set by cancel and cleared by getRoute. Response handlers return early while it is true, so a
     * late answer does not overwrite the list after a cancel.
     */
    private Boolean canceled = false;
    /**
     * Nothing in this class sets it, so getRoute and optimizeRoute take the getV72Route path.
     */
    private boolean useV8Routing = false;

    RCHereRouting(RCPlaceList placeList, OnHereRoutingRequestCompletionListener listener) {
        list = placeList;
        mListener = listener;
    }

    public void setList(RCPlaceList placeList) { list = placeList; }

    /**
     * Starts routing for the whole current list and returns at once; the result arrives later
     * through hereRoutingRequestComplete. Does nothing when no list is set.
     */
    public void getRoute() {
        if (list != null) {
            // Clears an earlier cancel; otherwise the canceled checks would drop the new answer.
            canceled = false;
            ArrayList<RCListItemInfo> sortedArray = list.getListItems();
            if (useV8Routing) {
                getV8RouteNOTUSED(sortedArray,false);
            }
            else {
                getV72Route(sortedArray, false);
            }
        }
    }

    /**
     * Sent with every getV72Route request. optimizeRoute writes its own literal values instead of
     * reading these fields.
     */
    public static String APP_ID = "YOUR_HERE_APP_ID";
    public static String APP_CODE = "YOUR_HERE_APP_CODE";

    /**
     * Builds one routing request for the stops in their given order and handles the answer
     * asynchronously. With forOptimization false the legs are stored into the list and completion
     * is posted to the main looper; with true the stops go to optimizedRouteComputed and the list
     * is left alone.
     */
    private void getV72Route(ArrayList<RCListItemInfo> sortedArray, Boolean forOptimization) {
        final String sourceThread = Thread.currentThread().getName();
        System.out.println(sourceThread);

        // A route needs a start and an end. With fewer than two stops, or when either end has no
        // place, it returns without calling the listener.
        int stopCt = sortedArray.size();
        if(stopCt < 2) {
            return;
        }
        RCListItemInfo startItem = sortedArray.get(0);
        RCListItemInfo endItem = sortedArray.get(sortedArray.size() - 1);

        if (startItem.getPlace() == null || endItem.getPlace() == null) {
            return;
        }

        // Un-escapes '&' and '=' so the joined waypoint string turns into separate query parameters
        Interceptor htmlReplacementInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request originalRequest = chain.request();

                HttpUrl originalHttpUrl = originalRequest.url();

                String urlStr = originalHttpUrl.toString();
                urlStr = urlStr.replace("%26", "&");
                urlStr = urlStr.replace("%3D", "=");

                Request newRequest = new Request.Builder()
                        .url(urlStr)
                        .build();

                return chain.proceed(newRequest);
            }
        };

        // A new client is built for each request, with one minute to connect and ten to read or
        // write. The interceptor must sit on this client because the joined waypoint string is
        // only split when the URL is rewritten.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .addInterceptor(htmlReplacementInterceptor)
                .build();

        String baseUrl = "https://route.api.here.com";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RCHereEndpoint.baseUrl(baseUrl))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        HereRESTAPIV7RoutingClient client2 = retrofit.create(HereRESTAPIV7RoutingClient.class);

        Map<String, String> params = new HashMap<>();
        params.put("app_id", APP_ID);
        params.put("app_code", APP_CODE);
        // Fixed options sent with every request: fastest mode by car, departing now.
        params.put("mode", "fastest;car");
        params.put("legAttributes", "sh");
        params.put("departure", "now");
        // Packs every stop that has a place into the single waypoint0 value. The first place goes
        // in as is, and each later one is appended as &waypointN=latlng, where N is its list
        // index. With places A at 0 and C at 2 and none at 1, this gives "A&waypoint2=C", which
        // becomes waypoint0=A&waypoint2=C on the wire.
        String waypointsString = "";
        for (int i = 0; i < sortedArray.size(); i++) {
            RCListItemInfo itemInfo = sortedArray.get(i);
            if (itemInfo.getPlace() == null) {
                continue;
            }
            String waypointStr = "waypoint" + i;
            if (waypointsString.length() == 0) {
                waypointsString = itemInfo.getPlace().getLatLngString();
            } else {
                waypointsString = waypointsString + "&" + waypointStr + "=";
                waypointsString = waypointsString + (itemInfo.getPlace().getLatLngString());
            }
        }

        // Always true here, since the first and last stops were checked to have places.
        if (waypointsString.length() > 0) {
            params.put("waypoint0", waypointsString);
        }

        v7call = client2.calculateRoute(params);

        // On Android, Retrofit's default callback executor is the main thread, so the parsing and
        // list writes are moved to a worker thread below.
        v7call.enqueue(new Callback<HereV7RoutingResults>() {

            @Override
            public void onResponse(Call<HereV7RoutingResults> call, final retrofit2.Response<HereV7RoutingResults> response) {
                ExecutorService executorService = Executors.newSingleThreadExecutor();

                Callable<Void> callable = () -> {
                    final String destThread = Thread.currentThread().getName();
                    System.out.println(destThread);

                    // Checked on the worker thread, so a cancel made while the answer was in
                    // flight still discards it.
                    if (canceled) {
                        return null;
                    }
                    Log.d("Constraints", "onResponse Callback");
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        HereV7RoutingResults routingResults = response.body();
                        // A 200 answer without a response object is dropped without a listener
                        // call.
                        if (routingResults.response == null) {
                            return null;
                        }

                        // If the list's stops changed while the request was pending, the legs no
                        // longer fit them. The list is left unchanged and the listener is only
                        // told that the request finished.
                        if (!RCPlaceList.areStopsTheSame(list.getListItems(), sortedArray)) {
                            routingRequestFinished();
                        }
                        else {
                            List<HereV7RoutingResults.Route> routes = routingResults.response.routes;
                            if (routes.size() > 0) {
                                // There must be fewer legs than stops. Leg i runs from the i-th
                                // stop sent to the next one sent, so its length and time are stored
                                // on that next item, and the first stop gets zero. Stops without a
                                // place were not sent and are passed over.
                                if (routes.get(0).leg != null && sortedArray.size() > routes.get(0).leg.size()) {
                                    // The first stop has no leg before it, so it gets zero
                                    // distance and time.
                                    sortedArray.get(0).previousStopDistance = 0;
                                    sortedArray.get(0).previousStopTravelTime = 0;
                                    // next starts at the first stop. The do-while steps at least
                                    // once and then past stops without a place. Example: with
                                    // places at 0, 2 and 3 and two legs, leg 0 lands on item 2 and
                                    // leg 1 on item 3.
                                    int next = 0;
                                    for (int i = 0; i < routes.get(0).leg.size(); i++) {
                                        // A fresh list for each leg, so each item holds only the
                                        // path of the leg that ends at it.
                                        ArrayList<LatLng> polyLinePoints = new ArrayList<LatLng>();
                                        HereV7RoutingResults.Leg leg = routes.get(0).leg.get(i);
                                        do {
                                            next++;
                                        } while (sortedArray.get(next).getPlace() == null);
                                        RCListItemInfo item = sortedArray.get(next);

                                        // Length and travel time are stored as ints, which drops
                                        // any fraction.
                                        item.previousStopDistance = leg.length.intValue();
                                        item.previousStopTravelTime = leg.travelTime.intValue();
                                        // Each shape entry is "lat,lng" text; entries with fewer
                                        // than two comma-separated parts add no point.
                                        for (String pt : leg.shape) {
                                            String[] values = pt.split(",");
                                            if (values.length >= 2) {
                                                Double lat = Double.parseDouble(values[0]);
                                                Double lng = Double.parseDouble(values[1]);
                                                LatLng newPoint = new LatLng(lat, lng);
                                                polyLinePoints.add(newPoint);
                                            }
                                            item.setPolyLinePointsFromLatLngArray(polyLinePoints);
                                        }

                                    }

                                    // For optimization the stops go to the listener straight from
                                    // this worker thread. Otherwise they replace the list items
                                    // and completion is posted to the main looper.
                                    if (forOptimization) {
                                        mListener.optimizedRouteComputed(sortedArray);
                                    } else {
                                        list.setListItems(sortedArray);
                                        routingRequestFinished();
                                    }
                                    Log.d("Constraints", "HereV7RequestCompleted");
                                }

                            }
                        }

                    } else {
                        // Non-200 answers go to logHereRoutingError with the error body text when
                        // it can be read, else with the HTTP message. The list is not changed and
                        // hereRoutingRequestComplete is not called.
                        String msg = "error " + response.code() + " " + response.message();
                        Log.d("Constraints", msg);
                        if (response.errorBody() != null) {
                            try {
                                String errBody = response.errorBody().string();
                                mListener.logHereRoutingError(response.code(), errBody);
                            } catch (Exception ex) {
                                mListener.logHereRoutingError(response.code(), response.message());
                            }
                        } else {
                            mListener.logHereRoutingError(response.code(), response.message());
                        }
                    }
                    return null;

                };

                // shutdown right after submit lets the queued task run to its end and then lets
                // the executor's thread finish.
                executorService.submit(callable);
                executorService.shutdown();

            }

            // Network failures, including a call stopped by cancel, are only logged; the listener
            // is not told.
            @Override
            public void onFailure(Call<HereV7RoutingResults> call, Throwable t) {
                Log.d("Constraints", "onFailure Callback " + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Posts the completion call to the main looper, so the listener runs on the main thread
     * whichever thread finished the work.
     */
    private void routingRequestFinished() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.hereRoutingRequestComplete(list);
            }
        });
    }

    /**
     * Same flow as getV72Route for the other HERE routing API. Origin and destination are separate
     * parameters, and intermediate stops go into via. Each section's encoded polyline is decoded
     * and thinned with canRemovePoint.
     */
    private void getV8RouteNOTUSED(ArrayList<RCListItemInfo> sortedArray, Boolean forOptimization) {
        final String sourceThread = Thread.currentThread().getName();
        System.out.println(sourceThread);

        int stopCt = sortedArray.size();
        if(stopCt < 2) {
            return;
        }
        RCListItemInfo startItem = sortedArray.get(0);
        RCListItemInfo endItem = sortedArray.get(sortedArray.size() - 1);

        if (startItem.getPlace() == null || endItem.getPlace() == null) {
            return;
        }

        String startLatLng = startItem.getPlace().getLatLngString();
        String endLatLng = endItem.getPlace().getLatLngString();

        // Un-escapes '&' and '=' so the joined via string turns into separate query parameters
        Interceptor htmlReplacementInterceptor = new Interceptor() {
            @Override public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();

                HttpUrl originalHttpUrl = originalRequest.url();

                String urlStr = originalHttpUrl.toString();
                urlStr = urlStr.replace("%26" , "&");
                urlStr = urlStr.replace("%3D" , "=");

                Request newRequest = new Request.Builder()
                        .url(urlStr)
                        .build();

                return chain.proceed(newRequest);
            }
        };

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .addInterceptor(htmlReplacementInterceptor)
                .build();

        String baseUrl = "https://router.hereapi.com";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RCHereEndpoint.baseUrl(baseUrl))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        HereRESTAPIV8RoutingClient client2 = retrofit.create(HereRESTAPIV8RoutingClient.class);

        Map<String, String> params = new HashMap<>();
        // The key is written here directly; APP_ID and APP_CODE are not sent on this path.
        params.put("apiKey", "YOUR_HERE_API_KEY");
        params.put("transportMode", "car");
        params.put("origin", startLatLng);
        String viaString = "";
        // Only stops between the first and last become vias, and unplaced ones are skipped. Later
        // vias are joined with "&via=" so that, after the interceptor, each becomes its own via
        // parameter.
        for (int i = 1; i < sortedArray.size()-1; i++) {
            RCListItemInfo itemInfo = sortedArray.get(i);
            if (itemInfo.getPlace() == null) {
                continue;
            }
            if (viaString.length() == 0) {
                viaString = itemInfo.getPlace().getLatLngString();
            } else {
                viaString = viaString + "&via=" + itemInfo.getPlace().getLatLngString();
            }

            // A positive placeStopTime is multiplied by 60 and attached to that via as a
            // stopDuration.
            if (itemInfo.getPlace().placeStopTime != null && itemInfo.getPlace().placeStopTime > 0) {
                viaString = viaString + "!stopDuration" + (itemInfo.getPlace().placeStopTime * 60);
            }

            // Rewritten on each pass with the growing string, so the map ends up holding all vias.
            // With no placed intermediate stop, no via is sent.
            if (viaString.length() > 0) {
                params.put("via", viaString);
            }
        }

        params.put("destination", endLatLng);
        // Asks for the summary and polyline that are read from each section below.
        params.put("return", "summary,polyline");

        call = client2.calculateRoute(params);

        call.enqueue(new Callback<HereV8RoutingResults> () {

            @Override
            public void onResponse(Call<HereV8RoutingResults> call, final retrofit2.Response<HereV8RoutingResults> response) {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                Callable<Void> callable = () -> {
                    final String destThread = Thread.currentThread().getName();
                    System.out.println(destThread);

                    if (canceled) {
                        return null;
                    }
                    Log.d("Constraints", "onResponse Callback");
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        // A 200 answer without routes is dropped without a listener call.
                        if (response.body().routes == null) {
                            return null;
                        }
                        List<HereV8RoutingResults.Route> routes = response.body().routes;
                        if (routes.size() > 0) {
                            // Section i covers the trip from the i-th stop sent to the next one
                            // sent, so the same mapping as the v7 legs applies.
                            if (routes.get(0).sections != null && sortedArray.size() > routes.get(0).sections.size()) {
                                // Created once before the loop, so thinning carries across section
                                // boundaries: the first new point of a section is tested against
                                // the last points kept from the previous one.
                                ArrayList<LatLng> polyLinePoints = new ArrayList<LatLng>();
                                // Used only for logging. decode_time is measured from this start,
                                // so for later sections it also counts the earlier sections' work.
                                long startTime = System.nanoTime();
                                int next = 0;
                                for (int i = 0; i < routes.get(0).sections.size(); i++) {
                                    HereV8RoutingResults.Section section = routes.get(0).sections.get(i);
                                    do {
                                        next++;
                                    } while (sortedArray.get(next).getPlace() == null);
                                    RCListItemInfo item = sortedArray.get(next);
                                    // The summary values go to the item this section reaches,
                                    // chosen by the same do-while as in getV72Route.
                                    item.previousStopDistance = section.summary.length;
                                    item.previousStopTravelTime = section.summary.duration;


                                    List<PolylineEncoderDecoder.LatLngZ> llzs = PolylineEncoderDecoder.decode(section.polyline);
                                    long decode_finishTime = System.nanoTime();
                                    long decode_time = (System.nanoTime() - startTime) / 1000000;
                                    Log.d("Constraints", "PolylineEncoderDecoder took " + decode_time);
                                    int foundRemoveCt = 0;
                                    for (PolylineEncoderDecoder.LatLngZ llz : llzs) {
                                        LatLng newPoint = new LatLng(llz.lat, llz.lng);

                                        int polycount = polyLinePoints.size();
                                        // The last kept point is tested only once at least three
                                        // points are kept; the test uses the last two kept points
                                        // and the new one.
                                        if (polycount > 2) {
                                            LatLng beforeLast = polyLinePoints.get(polycount-2);
                                            LatLng last = polyLinePoints.get(polycount-1);
                                            // When the last kept point lies almost on the direct
                                            // path from the point before it to the new point, it
                                            // is dropped and the new point takes its place.
                                            // Repeated, this shrinks straight runs to their ends.
                                            boolean foundRemove = canRemovePoint(beforeLast, last, newPoint);
                                            if (foundRemove) {
                                                polyLinePoints.remove(polycount-1);
                                                foundRemoveCt++;
                                            }
                                        }
                                        polyLinePoints.add(newPoint);
                                    }
                                    Log.d("Constraints", "removed points = " + foundRemoveCt);
                                    long point_time = (System.nanoTime() - decode_finishTime) / 1000000;
                                    Log.d("Constraints", "polyLinePoints.add(newPoint) took " + point_time);
                                }
                                // Same hand-off as in getV72Route, with the completion post
                                // written out inline.
                                if (forOptimization) {
                                    mListener.optimizedRouteComputed(sortedArray);
                                } else {
                                    list.setListItems(sortedArray);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mListener.hereRoutingRequestComplete(list);
                                        }
                                    });
                                }

                            }

                        }

                    } else {
                        String msg = "error " + response.code() + " " + response.message();
                        Log.d("Constraints", msg);
                        // Only the HTTP message is reported here; the error body is not read on
                        // this path.
                        mListener.logHereRoutingError(response.code(), response.message());
                    }
                    return null;
                };

                executorService.submit(callable);
                executorService.shutdown();
            }

            @Override
            public void onFailure(Call<HereV8RoutingResults> call, Throwable t) {
                Log.d("Constraints", "onFailure Callback " + t.getLocalizedMessage());
            }
        });
    }

    /**
     * intermediate can be dropped when the detour through it is longer than the direct
     * lastPoint-to-nextPoint distance by less than one ten-thousandth of that distance. Example: a
     * direct 10 km allows a 0.001 km (one metre) detour.
     */
    private boolean canRemovePoint(LatLng lastPoint, LatLng intermediate, LatLng nextPoint) {
        double distance = distance(nextPoint, lastPoint);

        double distanceOut = distance(lastPoint, intermediate) + distance(intermediate, nextPoint);

        double err = Math.abs(distanceOut - distance);
        double eps = distance / 10000;

        if (err /*error*/ < eps /*epsilon*/) return true;

        return false;
    }

    private double distance(LatLng pt1, LatLng pt2) {
        return distance(pt1.latitude, pt1.longitude, pt2.latitude, pt2.longitude);
    }


    /**
     * Great-circle distance in kilometres by the spherical law of cosines. acos gives the central
     * angle, which is turned into degrees. Times 60 gives nautical miles, times 1.1515 about
     * statute miles, and times 1.609344 kilometres. One degree of arc comes to 60 × 1.1515 ×
     * 1.609344 ≈ 111.19 km.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {


        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;

        return (dist * 1.609344);
    }

    private double deg2rad(double degrees) {
        return (degrees * Math.PI / 180.0);
    }

    private double rad2deg(double radians) {
        return (radians * 180.0 / Math.PI);
    }

    // ********************************************************
    // Route Optimization
    // ********************************************************

    private Call<HereFindSequenceResults> optimizationCall;

    /**
     * Stops any pending routing or optimization call and sets canceled, so handlers already
     * running discard their results. Retrofit reports a canceled call through onFailure, which for
     * optimization shows the "Optimization canceled" alert.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
        if (v7call != null) {
            v7call.cancel();
        }
        if (optimizationCall != null) {
            optimizationCall.cancel();
        }
        canceled = true;
    }

    /**
     * Asks the sequence service for a time-improving order of the stops between the fixed first
     * and last ones, then routes that order with forOptimization true. If the new order equals the
     * current one, the listener gets optimizedRouteComputedButOrderIsUnchanged instead.
     */
    public void optimizeRoute() {

        // Below 4 stops at most one stop sits between the fixed ends, so there is no order to
        // choose; the user is told and nothing is sent.
        if (list.getCount().intValue() < 4) {
            mListener.displayAlert("Route Optimization", "Optimization requires at least 4 stops.");
            return;
        }

        RCListItemInfo startItem = list.getItemForPosition(0);
        RCListItemInfo endItem = list.getItemForPosition(list.getCount() - 1);

        // Returns without any alert when either fixed end has no place.
        if (startItem.getPlace() == null || endItem.getPlace() == null) {
            return;
        }

        // No interceptor here, since each stop is its own map entry and nothing needs splitting.
        // Callbacks run on RCHereEndpoint.mainThread(), and the handler does all its work there.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .build();

        String baseUrl = "https://wse.api.here.com";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RCHereEndpoint.baseUrl(baseUrl))
                .callbackExecutor(RCHereEndpoint.mainThread())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        HereRESTAPIFindSequenceClient client2 = retrofit.create(HereRESTAPIFindSequenceClient.class);

        Map<String, String> params = new HashMap<>();
        params.put("app_id", "YOUR_HERE_APP_ID");
        params.put("app_code", "YOUR_HERE_APP_CODE");
        params.put("improveFor", "time");
        params.put("mode", "fastest;car");

        // Each stop is sent as "uuid;latlng", so the answer's waypoints carry ids that
        // optimizedItemInfoList matches back to items.
        params.put("start", startItem.uuid + ";" + startItem.getPlace().getLatLngString());

        params.put("end", endItem.uuid + ";" + endItem.getPlace().getLatLngString());

        // Intermediate stops are keyed destinationN by list position. Leaving out unplaced stops
        // makes the answer's waypoint count differ from the list count.
        for (int i = 1; i < list.getCount().intValue() - 1; i++) {

            RCListItemInfo itemInfo = list.getItemForPosition(i);

            if (itemInfo.getPlace() == null) {
                continue;
            }

            String destStr = String.format("destination%d",i);
            String val = itemInfo.uuid + ";" + itemInfo.getPlace().getLatLngString();
            params.put(destStr, val);
        }


        optimizationCall = client2.findSequence(params);

        optimizationCall.enqueue(new Callback<HereFindSequenceResults>() {
            @Override
            public void onResponse(Call<HereFindSequenceResults> call, retrofit2.Response<HereFindSequenceResults> response) {

                if (canceled) {
                    return;
                }

                Log.d("Constraints", "onResponse Callback");
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    HereFindSequenceResults results = response.body();

                    // Only the first result is used.
                    HereFindSequenceResults.Result res = results.getResults().get(0);
                    res.printWaypoints();

                    ArrayList<RCListItemInfo> pointArray = optimizedItemInfoList(list, res);
                    // No result when the answer's stops are not the list's, e.g. a stop without
                    // a place was not sent: the list is left as it is.
                    if (pointArray == null) {
                        return;
                    }

                    // Interconnection i is stored on item i+1, the stop it leads to in the new
                    // order. The first stop keeps the null values set by optimizedItemInfoList.
                    for (int i = 0; i < res.interconnections.size(); i++) {
                        HereFindSequenceResults.Interconnection intercon = res.interconnections.get(i);
                        RCListItemInfo itemInfo = pointArray.get(i+1);
                        itemInfo.previousStopTravelTime = intercon.time;
                        itemInfo.previousStopDistance = intercon.distance;
                    }

                    // Checked again so that a cancel arriving during processing still stops the
                    // follow-up request.
                    if (canceled) {
                        return;
                    }

                    // The follow-up runs only if the list still holds the same stops; otherwise
                    // the answer is dropped without a listener call.
                    if (RCPlaceList.areStopsTheSame(list.getListItems(), pointArray)) {

                        if (RCPlaceList.areStopsOrderedTheSame(list.getListItems(),pointArray)) {
                            mListener.optimizedRouteComputedButOrderIsUnchanged();
                        }
                        else {
                            // Passing true keeps the list itself from being replaced; the
                            // reordered stops reach the listener through optimizedRouteComputed.
                            if (useV8Routing) {
                                getV8RouteNOTUSED(pointArray, true);
                            }
                            else {
                                getV72Route(pointArray, true);
                            }
                        }
                    }
                } else {
                    String errorString = "error " + response.code() + " " + response.message();
                    Log.d("Constraints", errorString);


                    // For a 400, the first entry of the errors array is parsed to name the two
                    // stops that could not be connected. Any parse or lookup exception leaves the
                    // generic message.
                    if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        try {
                            JSONObject obj = new JSONObject(response.errorBody().string());

                            JSONArray arrErrors = obj.getJSONArray("errors");
                            String errorStr = (String)arrErrors.get(0);

                            int ndx = errorStr.indexOf(" to ");
                            // The text is used only when " to " sits at index 50. The 36
                            // characters at 14–50 are taken as the from id, and those at 54–90,
                            // right after the four-character " to ", as the to id.
                            if (ndx == 50) {

                                String fromId = errorStr.substring(14, 50);
                                RCListItemInfo fromItem = list.getItemForItemUUID(fromId);
                                String toId = errorStr.substring(54, 90);

                                RCListItemInfo toItem = list.getItemForItemUUID(toId);

                                errorString = "Can't calculate route from Stop " + fromItem.stopOrder + " to " + toItem.stopOrder + ".  Please check the locations.";
                            }


                        }
                        catch (Exception ex) {
                            Log.d("Constraints", ex.getMessage());
                        }
                    }

                    mListener.displayAlert("Optimization Error", errorString);
                }
            }

            // Only the canceled flag tells a cancel apart from a network failure here; both end in
            // an alert.
            @Override
            public void onFailure(Call<HereFindSequenceResults> call, Throwable t) {
                if (canceled) {
                    Log.d("Constraints", "Canceled");
                    mListener.displayAlert("Route Optimization", "Optimization canceled.");
                }
                else {
                    Log.d("Constraints", "onFailure Callback");
                    mListener.displayAlert("Error", "Error optimizing route. " + t.getLocalizedMessage());
                }


            }
        });
    }



    /**
     * Returns the list's items reordered by the service's sequence, or null when the answer does
     * not cover exactly the list's stops. stopOrder and leg values are set on clones, not on the
     * list's own items.
     */
    private ArrayList<RCListItemInfo> optimizedItemInfoList(RCPlaceList placeList, HereFindSequenceResults.Result result) {

        int ct1 = placeList.getCount();
        int ct2 = result.waypoints.size();
        // A count mismatch, as when an unplaced stop was not sent, ends the match at once.
        if (ct1 != ct2) {
            return null;
        }

        // Sorting both sides by id and comparing pair by pair checks that they hold the same ids.
        // compareTo requires an exact textual match.
        List<RCListItemInfo> sortedList = placeList.itemsSortedByUUID();
        List<HereFindSequenceResults.Waypoint> sortedWps = result.waypointsSortedByUUID();

        for (int i = 0; i < sortedList.size(); i++) {
            RCListItemInfo item1 = sortedList.get(i);
            HereFindSequenceResults.Waypoint wp = sortedWps.get(i);
            if (item1.uuid.compareTo(wp.id) != 0) {
                return null;
            }
        }

        // The new order comes from the service's sequence numbers, not from the positions the
        // stops were sent in.
        List<HereFindSequenceResults.Waypoint> optWps = result.waypointsSortedBySequence();

        ArrayList<RCListItemInfo> optPoints = new ArrayList<RCListItemInfo>();
        // stopOrder is renumbered from 1 in the new order.
        int i = 1;
        for (HereFindSequenceResults.Waypoint wp : optWps) {
            RCListItemInfo item = placeList.getItemForItemUUID(wp.id);
            try {
                RCListItemInfo clonedItem = (RCListItemInfo)item.clone();
                // Leg values are cleared because they belonged to the old neighbours; onResponse
                // refills them from the interconnections.
                clonedItem.previousStopTravelTime = null;
                clonedItem.previousStopDistance = null;

                clonedItem.stopOrder = i;
                i++;
                optPoints.add(clonedItem);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // A clone failure drops the whole result, as a mismatch does.
                return null;
            }
        }

        return optPoints;
    }

}
