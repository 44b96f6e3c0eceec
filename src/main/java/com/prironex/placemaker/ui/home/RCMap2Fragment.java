/*
 * Shows a Google map of the current list's stops as markers joined by route polylines, plus
 * markers for search results, under an overlay of three buttons for full screen, camera mode and
 * map type. The host activity pushes marker and polyline changes in through the public methods,
 * and receives full-screen and marker-tap events back through OnFragmentInteractionListener. Items
 * published by HomeViewModel's tapped-item LiveData pan the map to the matching marker. onMapReady
 * builds the markers, chooses the first camera and starts fused location updates, whose fixes
 * drive the follow-me camera modes. onPause saves the camera and mode to preferences, and the next
 * onMapReady restores them.
 */
package com.prironex.placemaker.ui.home;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.prironex.placemaker.MainActivity;
import com.prironex.placemaker.R;
import com.prironex.placemaker.RCIconFactory;
import com.prironex.placemaker.RCListItemInfo;
import com.prironex.placemaker.RCPlaceList;
import com.prironex.placemaker.RCPreferences;
import com.prironex.placemaker.RCSearchAutosuggest;
import com.prironex.placemaker.RCUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RCMap2Fragment extends SupportMapFragment implements  OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener,GoogleMap.OnPoiClickListener
  {

    /**
     * Overlay buttons from rcmap2fragment_overlay: button1 toggles full screen through the
     * listener, button2 steps through the camera modes and button3 steps through the map types.
     * All three are looked up in onActivityCreated and set to null in onDestroyView, so every use
     * checks for null first.
     */
    private ImageButton button1;
    private ImageButton button2;
    private ImageButton button3;

    private View rootView;
    private GoogleMap googleMap;

    /**
     * Camera modes held in currentMapState. Button2 cycles them in the order MYLOCATION, ALLSTOPS,
     * FOLLOWMEDIRECIONUP, FOLLOWMENORTHUP, then back to MYLOCATION, which is not the numeric order
     * of these constants.
     */
    private static final int MYLOCATION = 0;
    private static final int ALLSTOPS = 1;
    private static final int FOLLOWMENORTHUP = 2;
    private static final int FOLLOWMEDIRECIONUP = 3;

    /**
     * Saved to preferences in onPause and read back by restoreSavedCameraPosition, so the mode
     * survives across sessions.
     */
    private int currentMapState = MYLOCATION;

    private static final String TAG = "RCMap2Fragment";

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Newest fix delivered by mLocationCallback; it stays null until the first fix arrives, and
     * every location-based camera move returns early while it is null.
     */
    private Location mLastLocation;

    private LocationRequest mLocationRequest;
    private LocationCallbackReference locationCallbackReference;
    private HomeViewModel homeViewModel;
    private RcsearchViewModel searchViewModel;
    /**
     * Set to true only in the map-loaded callback; panToAllStops does nothing until then, because
     * framing bounds needs the map's laid-out size.
     */
    private Boolean isMapReady = false;

    /**
     * Stop markers, each tagged with its RCListItemInfo. insertMarkerAtPosition,
     * deleteMarkerAtPosition and removeMarkersAtPositionToLast address this list by index, so its
     * order has to match the positions their callers use.
     */
    private List<Marker> stopsMarkerArray = new ArrayList<Marker>();
    /**
     * Search-result markers, each tagged with its RCSearchAutosuggest; updateSearchMarkers
     * replaces the whole set on every call.
     */
    private List<Marker> searchMarkerArray = new ArrayList<Marker>();
    private List<Polyline> polylineList = new ArrayList<Polyline>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The map's own view becomes the root, and the overlay is added on top of it. The cast
        // requires the super view to be a ViewGroup.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        ((ViewGroup) rootView).addView(inflater.inflate(R.layout.rcmap2fragment_overlay, container, false));

        return rootView;
    }

      @Override
      public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);

          // Both view models are scoped to the activity rather than to this fragment, so other
          // fragments of the same activity share their state.
          homeViewModel = new ViewModelProvider(getActivity()).get(HomeViewModel.class);
          homeViewModel.getItemInfoTapped().observe(this, new Observer<RCListItemInfo>() {
              @Override
              public void onChanged(@Nullable RCListItemInfo itemInfo) {
                  // Looks for the stop marker whose tag has the same uuid, frames it through
                  // panToMarker and opens its info window. Only the first match is used, and an
                  // item with no marker changes nothing.
                  if (itemInfo != null) {
                      Log.d("RCMap2Fragment", "getItemInfoTapped itemInfo stopOrder = " + itemInfo.stopOrder);

                      for (Marker marker : stopsMarkerArray) {
                          RCListItemInfo markerInfo =  (RCListItemInfo)marker.getTag();
                          if ((markerInfo.uuid.equals(itemInfo.uuid))) {
                              panToMarker(itemInfo);
                              marker.showInfoWindow();
                              break;
                          }
                      }
                  }

              }
          });

          searchViewModel = new ViewModelProvider(getActivity()).get(RcsearchViewModel.class);
          // The activity context stored here is set back to null in onDestroyView, so the view
          // model does not keep the activity alive after the view is gone.
          searchViewModel.context = getActivity();

          button1 = rootView.findViewById(R.id.mapbutton_maximize);
          button2 = rootView.findViewById(R.id.mapbutton_pan);
          button3 = rootView.findViewById(R.id.mapbutton_changemaptype);

          if (button1 != null) {
              button1.setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View view) {
                      Log.d("RCMap2Fragment", "button1 onClick ");

                      mListener.onMapfullScreenButtonTapped();
                  }
              });
          }

          if (button2 != null) {
              button2.setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View view) {
                      Toast loctext;
                      if (googleMap == null) return;
                      Log.d("RCMap2Fragment", "button2 onClick ");

                      // Each tap advances one mode, swaps the icon, shows a toast near the top and
                      // moves the camera. For example, a tap in ALLSTOPS switches to direction-up
                      // follow-me and centres on the last fix rotated to its bearing.
                      switch (currentMapState) {
                          case MYLOCATION : {
                              currentMapState = ALLSTOPS;
                              button2.setImageResource(R.drawable.ic_019_map_icon);
                              loctext = Toast.makeText(getActivity(), "All Stops", Toast.LENGTH_SHORT);
                              loctext.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 40);
                              loctext.show();
                              updateCameraPosition();
                              break;
                          }
                          case FOLLOWMENORTHUP : {
                              // The mode changes to MYLOCATION even without a fix; in that case
                              // only the unavailable toast is shown and the camera stays where it
                              // is.
                              currentMapState = MYLOCATION;
                              button2.setImageResource(R.drawable.ic_locate_me);
                              if (mLastLocation != null) {
                                  loctext = Toast.makeText(getActivity(), "My Location", Toast.LENGTH_SHORT);
                                  loctext.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 40);
                                  loctext.show();
                                  updateCameraPosition();
                              } else {
                                  loctext = Toast.makeText(getActivity(), "Current Location Unavailable", Toast.LENGTH_SHORT);
                                  loctext.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 40);
                                  loctext.show();
                              }
                              break;
                          }
                          case FOLLOWMEDIRECIONUP : {
                              currentMapState = FOLLOWMENORTHUP;
                              button2.setImageResource(R.drawable.ic_006_navigation_ne);
                              loctext = Toast.makeText(getActivity(), "Follow-me North Up", Toast.LENGTH_SHORT);
                              loctext.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 40);
                              loctext.show();
                              updateCameraPosition();

                              break;
                          }
                          case ALLSTOPS : {
                              currentMapState = FOLLOWMEDIRECIONUP;
                              button2.setImageResource(R.drawable.ic_006_navigation_north);
                              loctext = Toast.makeText(getActivity(), "Follow-me Travel Direction Up", Toast.LENGTH_SHORT);
                              loctext.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 40);
                              loctext.show();
                              updateCameraPosition();
                              break;
                          }
                          default : { // error bad mapstate
                          }
                      }
                  }
              });
          }


          if (button3 != null) {
              button3.setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View view) {
                      if (googleMap == null) return;

                      Log.d("RCMap2Fragment", "button3 onClick ");

                      int mapType = googleMap.getMapType();

                      // Map type cycle: normal, then satellite, hybrid, terrain and back to
                      // normal. Any other type, such as none, is left unchanged, and setMapButton
                      // then makes the icon match whichever type is now shown.
                      switch (mapType) {
                          case GoogleMap.MAP_TYPE_NORMAL :
                              googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                              break;
                          case GoogleMap.MAP_TYPE_SATELLITE:
                              googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                              break;
                          case GoogleMap.MAP_TYPE_HYBRID:
                              googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                              break;
                          case GoogleMap.MAP_TYPE_TERRAIN:
                              googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                              break;
                          default:
                              break;
                      }
                      setMapButton();
                  }
              });
          }

          // move the zoom buttons
          View zoomControls = rootView.findViewById(Integer.parseInt("1"));
          // Moves the map's built-in zoom controls: the layout params of a view found by numeric
          // id in the same parent as zoomControls get a top alignment rule and a margin. Nothing
          // is changed if the first lookup finds no view.
          if (zoomControls != null) {
              RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                      ((View) zoomControls.getParent()).findViewById(Integer.parseInt("5"))
                              .getLayoutParams();

              // position on top left
              layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

              // Margins are in pixels: 30 from the left and 110 from the top.
              layoutParams.setMargins(30, 110, 0, 0);
          }

          // Created here but used only once the map is ready, because onMapReady is where location
          // updates are requested with it.
          mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
      }


  @Override
  public void onDestroyView() {
      if (searchViewModel != null) {
          searchViewModel.context = null;
      }
      // The listener is cleared here as well as in onDetach, so button and marker taps cannot
      // reach the activity after the view is gone.
      mListener = null;

      FrameLayout mapview = rootView.findViewById(R.id.map_fragment);

      if (mapview != null) {
          if (mapview.getParent() != null) {
              ((ViewGroup) mapview.getParent()).removeView(mapview);
          }
      }
      rootView = null;

      // Clearing the map removes every marker and polyline, and turning off the my-location layer
      // stops it from following the device after the view is destroyed.
      if (googleMap != null) {
          googleMap.clear();
          googleMap.setMyLocationEnabled(false);
          googleMap = null;
      }
      // Removes the plain callback, which is the one onRequestPermissionsResult registers directly
      // after a grant.
      mFusedLocationClient.removeLocationUpdates(mLocationCallback);
      // onMapReady registers the wrapper, not the callback itself.
      if (locationCallbackReference != null) {
          mFusedLocationClient.removeLocationUpdates(locationCallbackReference);
      }

      mFusedLocationClient = null;
      mLocationCallback = null;

      button1 = null;
      button2 = null;
      button3 = null;

      // These Marker objects belonged to the map that was just cleared, so the lists are emptied
      // to keep a new map from being treated as already holding them.
      if (stopsMarkerArray != null) {
          stopsMarkerArray.clear();
      }

      if (searchMarkerArray != null) {
          searchMarkerArray.clear();
      }

      // The superclass is called last, so all the teardown above runs while the map fragment's
      // state still exists.
      super.onDestroyView();

  }

  @Override
  public void onPause() {
      super.onPause();
      // Lat and lng are stored as floats, which keeps about four-millionths of a degree near a
      // latitude of 45, under half a metre. All six keys are written together, which is what
      // savedCameraPositionExists checks for.
      if (googleMap != null) {
          CameraPosition currentCameraPosition = googleMap.getCameraPosition();
          float lat = (float) currentCameraPosition.target.latitude;
          float lng = (float) currentCameraPosition.target.longitude;
          float zoom = currentCameraPosition.zoom;
          float tilt = currentCameraPosition.tilt;
          float bearing = currentCameraPosition.bearing;

          RCPreferences.putFloat(getActivity(), R.string.preference_map_lat, lat);
          RCPreferences.putFloat(getActivity(), R.string.preference_map_lng, lng);
          RCPreferences.putFloat(getActivity(), R.string.preference_map_zoom, zoom);
          RCPreferences.putFloat(getActivity(), R.string.preference_map_tilt, tilt);
          RCPreferences.putFloat(getActivity(), R.string.preference_map_bearing, bearing);
          RCPreferences.putInt(getActivity(), R.string.preference_map_mapstate, currentMapState);
     }
  }

  /**
   * True only when all six keys written by onPause are present, so a partial save is ignored. Once
   * onPause has run with a map, this takes precedence over framing the stops or the locale box on
   * later map loads.
   */
  private boolean savedCameraPositionExists()  {
      if (!RCPreferences.contains(getActivity(), R.string.preference_map_lat)) return false;
      if (!RCPreferences.contains(getActivity(), R.string.preference_map_lng)) return false;
      if (!RCPreferences.contains(getActivity(), R.string.preference_map_zoom)) return false;
      if (!RCPreferences.contains(getActivity(), R.string.preference_map_tilt)) return false;
      if (!RCPreferences.contains(getActivity(), R.string.preference_map_bearing)) return false;
      if (!RCPreferences.contains(getActivity(), R.string.preference_map_mapstate)) return false;

      return true;
  }
  private void restoreSavedCameraPosition()
  {
      float lat = RCPreferences.getFloatValue(getActivity(), R.string.preference_map_lat);
      float lng = RCPreferences.getFloatValue(getActivity(), R.string.preference_map_lng);
      float zoom = RCPreferences.getFloatValue(getActivity(), R.string.preference_map_zoom);
      float tilt = RCPreferences.getFloatValue(getActivity(), R.string.preference_map_tilt);
      float bearing = RCPreferences.getFloatValue(getActivity(), R.string.preference_map_bearing);
      // The saved mode is restored along with the camera, so follow-me modes pick up again as soon
      // as fixes arrive.
      currentMapState = RCPreferences.getIntValue(getActivity(), R.string.preference_map_mapstate);

      LatLng lastLoc = new LatLng(lat, lng);
      CameraPosition cp = new CameraPosition(lastLoc,zoom, tilt, bearing);
      // moveCamera jumps without animation, so the map opens directly at the saved view.
      googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
  }

  /**
   * Picks a fallback region from the country code of the configured locale. For example, fr_FR
   * gives FR, which falls into the shared European box from 37.0,-10.0 to 65.0,30.0. Any code not
   * listed, including an empty one, takes the default box.
   */
  private LatLngBounds getBoundingBoxForLocale()
  {

      Locale locale = RCUtilities.getLocale(getActivity().getResources().getConfiguration());
      String isoCountryCode = locale.getCountry();

      LatLng southwest;
      LatLng northeast;

      LatLngBounds.Builder builder = new LatLngBounds.Builder();

      switch (isoCountryCode) {
          case "CA":
              southwest = new LatLng(41.68, -141.0);
              northeast = new LatLng(73.23, -52.65);
              break;

          case "GB":
          case "ES":
          case "FR":
          case "SE":
          case "IT":
          case "PT":
          case "CZ":
          case "DK":
          case "DE":
          case "NO":
          case "FI":
          case "IE":
              southwest = new LatLng(37.0, -10.0);
              northeast = new LatLng(65.0, 30.0);
              break;

          default : southwest = new LatLng(25.0, -125.0);
              northeast = new LatLng(49.5, -66.96);
              break;
      }

      builder.include(southwest);
      builder.include(northeast);

      return builder.build();
  }

  /**
   * Requires googleMap to be non-null, because getMapType is read before the button check. It is
   * called after each button3 tap and at the end of onMapReady.
   */
  private void setMapButton() {
      int mapType = googleMap.getMapType();
      if (button3 != null) {
          switch (mapType) {
              case GoogleMap.MAP_TYPE_NORMAL:
                  button3.setImageResource(R.drawable.ic_008_map);
                  break;
              case GoogleMap.MAP_TYPE_SATELLITE:
                  button3.setImageResource(R.drawable.ic_022_satellite_2);
                  break;
              case GoogleMap.MAP_TYPE_HYBRID:
                  button3.setImageResource(R.drawable.ic_hybrid);
                  break;
              case GoogleMap.MAP_TYPE_TERRAIN:
                  button3.setImageResource(R.drawable.ic_013_terrain);
                  break;
              default:
                  break;
          }
      }
  }

  public void showMaximizeButton()
  {
      if (button1 != null) {
          button1.setImageResource(R.drawable.ic_016_maximize_map);
      }
  }

  public void showMinimizeButton()
  {
      if (button1 != null) {

          button1.setImageResource(R.drawable.ic_017_minimize_map);
      }
  }

    /**
     * Only button1 and button2 are toggled; button3 keeps its visibility. INVISIBLE rather than
     * GONE keeps their space in the layout.
     */
    public void showButtons()
    {
        if (button1 != null) {
            button1.setVisibility(View.VISIBLE);
        }

        if (button2 != null) {
            button2.setVisibility(View.VISIBLE);
        }
    }

    public void hideButtons()
    {
        if (button1 != null) {
            button1.setVisibility(View.INVISIBLE);
        }

        if (button2 != null) {
            button2.setVisibility(View.INVISIBLE);
        }
    }

  /**
   * Called when the mode changes and on each new fix in the follow-me modes. MYLOCATION only
   * recentres and keeps zoom, tilt and bearing; the follow modes keep zoom and tilt but set
   * bearing to 0 (north up) or to the fix's bearing (travel direction up).
   */
  private void updateCameraPosition() {
      if (googleMap == null) return;

      CameraPosition currentCameraPosition = googleMap.getCameraPosition();

      switch (currentMapState)
      {
          case MYLOCATION: {
              // With no fix yet, the location modes return without moving the camera.
              if (mLastLocation == null) return;
              LatLng currentLoc = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
              googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLoc));
              break;
          }

          case ALLSTOPS: {
              panToAllStops();
              break;
          }

          case FOLLOWMENORTHUP: {
              if (mLastLocation == null) return;
              LatLng currentLoc = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
              CameraPosition cp = new CameraPosition(currentLoc, currentCameraPosition.zoom, currentCameraPosition.tilt, 0);
              googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

              break;
          }

          case FOLLOWMEDIRECIONUP: {
              if (mLastLocation == null) return;
              LatLng currentLoc = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

              CameraPosition cp = new CameraPosition(currentLoc,currentCameraPosition.zoom, currentCameraPosition.tilt, mLastLocation.getBearing());
              googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

              break;
          }

          default: // error bad mapstate
              break;
      }
  }

    /**
     * Uses the bundled dark style when the UI is in night mode; otherwise a null style restores
     * the default map look. The mode is read from the current configuration at each call.
     */
    private void setMapStyle(GoogleMap map) {
        Configuration configuration = getContext().getResources().getConfiguration();
        int nightModeFlags  = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.dark_json));
        } else {
            map.setMapStyle(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the style on each start, so a day or night change made while the fragment was
        // stopped shows when it returns.
        if (googleMap != null) {
            setMapStyle(googleMap);
        }
    }

  @Override
  public void onMapReady(GoogleMap localMap) {
      googleMap = localMap;

      // The built-in my-location button and map toolbar are hidden, because the overlay buttons
      // provide those actions.
      googleMap.getUiSettings().setMyLocationButtonEnabled(false);
      googleMap.getUiSettings().setMapToolbarEnabled(false);

      setMapStyle(googleMap);

      googleMap.setPadding(10,20,10,10);

      // After each camera movement settles, the visible region and centre are published to the
      // search view model.
      googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
          @Override
          public void onCameraIdle() {
              searchViewModel.setVisibleRegion(googleMap.getProjection().getVisibleRegion());
              searchViewModel.setMapCenter(googleMap.getCameraPosition().target);
              Log.e(TAG,"onCameraIdle");
          }
      });

      // Markers and polylines are added before the camera is chosen, because framing the stops
      // reads stopsMarkerArray.
      ArrayList<RCListItemInfo> listItems = homeViewModel.getListItems();

      for (RCListItemInfo item : listItems) {
          addMarker(item);
      }

      RCPlaceList list = homeViewModel.getList();
      addPolylineForList(list);

      // A saved camera wins over framing the stops. Framing the stops wins over the locale box.
      // Both of those wait for the map to load (see the loaded callback below).
      if (savedCameraPositionExists()) {
          restoreSavedCameraPosition();
      } else if (stopsMarkerArray.size() > 0) {
          panToAllStops();
      } else {
          LatLngBounds boundBox = getBoundingBoxForLocale();
      }

      googleMap.setOnMarkerClickListener(this);
      googleMap.setOnMapLongClickListener(this);
      googleMap.setOnPoiClickListener(this);

      // Asks for a fix about once a second, with no faster delivery, at balanced power accuracy.
      mLocationRequest = new LocationRequest();
      mLocationRequest.setInterval(1000);
      mLocationRequest.setFastestInterval(1000);
      mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

      locationCallbackReference = new LocationCallbackReference(mLocationCallback);
      // Runtime permission checks only exist from API 23 (M). Below that, the permission granted
      // at install is assumed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (ContextCompat.checkSelfPermission(getActivity(),
                  Manifest.permission.ACCESS_FINE_LOCATION)
                  == PackageManager.PERMISSION_GRANTED) {

              // Looper.myLooper() is the main looper here, since onMapReady runs on the main
              // thread, so fixes are delivered on the UI thread and can move the camera directly.
              mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallbackReference, Looper.myLooper());
              googleMap.setMyLocationEnabled(true);
          } else {
              // request permission
              checkLocationPermission();
          }

      }
      // Permission already granted. (sdk < 23)
      else {
          mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallbackReference, Looper.myLooper());
          googleMap.setMyLocationEnabled(true);
      }
      // Brings button3's icon in line with the map type the map starts with.
      setMapButton();

      // isMapReady turns true only once the map has finished loading. Until then panToAllStops is
      // a no-op, so without a saved camera the stops, or with none the locale's box, are framed
      // only then, when the map has a size to fit them in.
      googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
          @Override
          public void onMapLoaded() {
              isMapReady = true;
              if (googleMap != null && !savedCameraPositionExists()) {
                  if (stopsMarkerArray.size() > 0) {
                      panToAllStops();
                  } else {
                      googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getBoundingBoxForLocale(), 0));
                  }
              }
          }
      });
  }

      /**
       * Does nothing if fine location is already granted. Otherwise it either shows an explanation
       * dialog whose OK button makes the request, or requests at once. Both paths use request code
       * 99 on the activity.
       */
      private void checkLocationPermission() {
          //Checking ACCESS_FINE_LOCATION permission since ACCESS_COARSE_LOCATION is not enough
          if (ContextCompat.checkSelfPermission(getActivity(),
                  Manifest.permission.ACCESS_FINE_LOCATION)
                  != PackageManager.PERMISSION_GRANTED) {
              // Check Permissions Now
              if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                      Manifest.permission.ACCESS_FINE_LOCATION)) {
                  // Show an explanation to the user *asynchronously* -- don't block
                  // this thread waiting for the user's response! After the user
                  // sees the explanation, try again to request the permission.
                  new AlertDialog.Builder(getActivity())
                          .setTitle("Location Permission Needed")
                          .setMessage("This app needs the Location permission, please accept to use location functionality")
                          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int i) {
                                  //Prompt the user once explanation has been shown
                                  ActivityCompat.requestPermissions(getActivity(),
                                          new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                          MY_PERMISSIONS_REQUEST_LOCATION);
                              }
                          })
                          .create()
                          .show();
              } else {
                  // No explanation needed, we can request the permission.
                  ActivityCompat.requestPermissions(getActivity(),
                          new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                          MY_PERMISSIONS_REQUEST_LOCATION);
              }
          }
      }
      /**
       * Request code that links the permission request to the branch in
       * onRequestPermissionsResult.
       */
      public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

      @Override
      public void onRequestPermissionsResult(int requestCode,
                                             @NonNull String permissions[], @NonNull int[] grantResults) {
          switch (requestCode) {
              case MY_PERMISSIONS_REQUEST_LOCATION: {
                  // If request is cancelled, the result arrays are empty.
                  if (grantResults.length > 0
                          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                      // permission was granted, start the location-related work.
                      if (ContextCompat.checkSelfPermission(getActivity(),
                              Manifest.permission.ACCESS_FINE_LOCATION)
                              == PackageManager.PERMISSION_GRANTED) {

                          mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                          googleMap.setMyLocationEnabled(true);
                      }

                  } else {

                      // permission denied
                      Toast.makeText(getActivity(), "permission denied", Toast.LENGTH_LONG).show();
                  }
                  return;
              }
          }
      }

  /**
   * Receives the fused location fixes. It only records the newest fix and, in the follow-me modes,
   * recentres the camera; an empty batch is ignored.
   */
  LocationCallback mLocationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
          List<Location> locationList = locationResult.getLocations();
          if (locationList.size() > 0) {
              //The last location in the list is the newest
              mLastLocation = locationList.get(locationList.size() - 1);
              // In MYLOCATION and ALLSTOPS the camera moves only when button2 is tapped, so the
              // user can pan freely; in the two follow modes every fix, about once a second,
              // recentres the camera.
              if (currentMapState != MYLOCATION && currentMapState != ALLSTOPS) {
                  updateCameraPosition();
              }
          }
      }
  };

  @Override
  public boolean onMarkerClick(final Marker marker) {

        // Dispatch depends on the tag type. For a stop, the listener is told and false is
        // returned, so the map's default handling still centres on the marker and opens its info
        // window. For a search result, the info window is opened here and true is returned, which
        // consumes the tap and leaves the camera alone. Any other tag gets the default handling.
        if (marker.getTag() instanceof RCListItemInfo) {
            RCListItemInfo itemInfo =  (RCListItemInfo) marker.getTag();
            Log.e(TAG,"onMarkerClick title =" + itemInfo.getPlace().displayName);
            mListener.onMapFragmentItemTapped(itemInfo);
            return false;
        } else if (marker.getTag() instanceof  RCSearchAutosuggest) {
            marker.showInfoWindow();
            return true;
        }
        return false;
    }

  @Override
  public void onMapLongClick(final LatLng point) {
      // Nothing is added until OK is tapped; the cast requires the host activity to be
      // MainActivity.
      new AlertDialog.Builder(getActivity())
              .setTitle("Add Place")
              .setMessage("Tap OK to add a place")
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                      ((MainActivity)getActivity()).addPlaceFromMap(point);
                  }
              })
              .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                  }
              })
              .create()
              .show();
    }

    /**
     * Adds a stop marker anchored at its centre, tagged with the item, and appended to the end of
     * stopsMarkerArray. When there is no map yet, no marker is added or recorded.
     */
    public void addMarker(RCListItemInfo itemInfo) {
        Bitmap bitmap = RCIconFactory.getMapIconBitmap(itemInfo,rootView);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

        if (googleMap != null) {
            Marker localMarker = googleMap.addMarker(new MarkerOptions()
                    .position(itemInfo.getPlace().getDisplayLatLng())
                    .title(itemInfo.getPlace().displayName)
                    .snippet(itemInfo.getPlace().formattedAddress)
                    .icon(descriptor)
                    .anchor(0.5f,0.5f));
            // A lower stop order draws on top: stopOrder 1 gives z 1.0 and stopOrder 4 gives 0.25.
            // The division is done in double, so a zero stopOrder gives infinity rather than an
            // exception.
            localMarker.setZIndex( (float) (1.0 /itemInfo.stopOrder));

            // Checked items are drawn at 40% opacity so they stand out from open stops.
            if (itemInfo.checked) {
                localMarker.setAlpha(0.4f);
            } else {
                localMarker.setAlpha(1);
            }
            localMarker.setTag(itemInfo);

            stopsMarkerArray.add(localMarker);
        }
    }

    /**
     * Linear search by uuid. It returns null when itemInfo is null or when no stop marker matches.
     */
    private Marker getMarkerForItem(RCListItemInfo itemInfo) {
        Marker markerForItem = null;
        for (Marker localMarker : stopsMarkerArray) {

            RCListItemInfo markerItem = (RCListItemInfo) localMarker.getTag();

            if ((markerItem != null) && (itemInfo != null) && (markerItem.uuid.equals(itemInfo.uuid))) {
                markerForItem = localMarker;
                break;
            }
        }

        return  markerForItem;
    }

    /**
     * Rebuilds the marker of an existing stop in place, with position, title, icon, opacity, z
     * order and tag, so its index in stopsMarkerArray is kept. An item with no marker is ignored.
     */
    public void updateMarker(RCListItemInfo itemInfo) {
        Marker marker = getMarkerForItem(itemInfo);
        if (marker != null) {
            marker.setPosition(itemInfo.getPlace().getDisplayLatLng());
            marker.setTitle(itemInfo.getPlace().displayName);
            Bitmap bitmap = RCIconFactory.getMapIconBitmap(itemInfo,rootView);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

            if (itemInfo.checked) {
                marker.setAlpha(0.4f);
            } else {
                marker.setAlpha(1);
            }
            marker.setZIndex( (float) (1.0 /itemInfo.stopOrder));
            marker.setIcon(descriptor);
            marker.setTag(itemInfo);
        }
    }

    /**
     * Removes markers from the end backwards, so each index is still valid when it is used. For
     * example, with five markers and position 2, indices 4, 3 and 2 go and 0 and 1 remain. A
     * position at or past the size removes nothing.
     */
    public void removeMarkersAtPositionToLast(int position) {
        if (position < stopsMarkerArray.size()) {
            for (int i = stopsMarkerArray.size() - 1; i >= position; i--) {
                stopsMarkerArray.get(i).remove();
                stopsMarkerArray.remove(i);
            }
        }
    }

    /**
     * Accepts positions from 0 to the current size inclusive; the size itself appends. For
     * example, with three markers, position 1 puts the new marker second and shifts the old second
     * and third markers up one.
     */
    public void insertMarkerAtPosition(int position, RCListItemInfo itemInfo) {
        if ((position >= 0) && (position <= stopsMarkerArray.size())){
            Bitmap bitmap = RCIconFactory.getMapIconBitmap(itemInfo,rootView);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

            if (googleMap != null) {
                Marker localMarker = googleMap.addMarker(new MarkerOptions()
                        .position(itemInfo.getPlace().getDisplayLatLng())
                        .title(itemInfo.getPlace().displayName)
                        .icon(descriptor)
                        .anchor(0.5f,0.5f));
                localMarker.setTag(itemInfo);
                if (itemInfo.checked) {
                    localMarker.setAlpha(0.4f);
                } else {
                    localMarker.setAlpha(1);
                }

                stopsMarkerArray.add(position, localMarker);
            }
        }
    }

    /**
     * Removes the marker from the map and from the list at the same index. Out-of-range positions
     * are ignored.
     */
    public void deleteMarkerAtPosition(int position) {
        if ((position >= 0) && (position < stopsMarkerArray.size())){
            stopsMarkerArray.get(position).remove();
            stopsMarkerArray.remove(position);
        }
    }

    /**
     * No stops: nothing happens. One stop: centred at zoom 13. Several: the camera fits the
     * min/max box of all positions with 80 px padding. For example, stops at (10,20) and (12,18)
     * give a box from (10,18) to (12,20).
     */
    public void panToAllStops() {
        if (!isMapReady) return;

        if (stopsMarkerArray.size() == 1) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(stopsMarkerArray.get(0).getPosition(), 13));
        } else if (stopsMarkerArray.size() > 1) {
            Double maxlat = stopsMarkerArray.get(0).getPosition().latitude;
            Double minlat = stopsMarkerArray.get(0).getPosition().latitude;
            Double maxlng = stopsMarkerArray.get(0).getPosition().longitude;
            Double minlng = stopsMarkerArray.get(0).getPosition().longitude;
            for (Marker marker : stopsMarkerArray) {
                maxlat = Math.max(maxlat, marker.getPosition().latitude);
                minlat = Math.min(minlat, marker.getPosition().latitude);
                maxlng = Math.max(maxlng, marker.getPosition().longitude);
                minlng = Math.min(minlng, marker.getPosition().longitude);
            }

            LatLngBounds latLngBounds = new LatLngBounds(new LatLng(minlat, minlng),
                    new LatLng(maxlat, maxlng));

            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 80));
        }
    }

    /**
     * With five or fewer stops it frames all of them instead. With more, it measures the distance
     * in metres from the item to every stop marker, opens the info window of the marker with the
     * item's uuid, and frames the first five entries after sorting.
     */
    public void panToMarker(RCListItemInfo itemInfo) {
        if (itemInfo.getPlace() == null) return;
        LatLng itemCoordinate = itemInfo.getPlace().getLatLng();
        Location itemLocation = new Location("");
        itemLocation.setLatitude(itemCoordinate.latitude);
        itemLocation.setLongitude(itemCoordinate.longitude);

        if (stopsMarkerArray.size() <= 5) {
            panToAllStops();
            return;
        }

        ArrayList<RCDistanceAndMarker> arrayList = new ArrayList<RCDistanceAndMarker>();

        for (Marker marker : stopsMarkerArray) {
            RCListItemInfo markerItem = (RCListItemInfo) marker.getTag();
            if (markerItem.uuid.equals(itemInfo.uuid)) {
                marker.showInfoWindow();
            }

            Location markerLocation = locationFromMarker(marker);
            RCDistanceAndMarker distFromCenter = new RCDistanceAndMarker();
            distFromCenter.distance = markerLocation.distanceTo(itemLocation);
            distFromCenter.marker = marker;
            arrayList.add(distFromCenter);
        }

        // The framing below reads entries 0 to 4 as the item and its nearest neighbours, so it
        // relies on sortList putting the shortest distances first. Having more than five markers
        // guarantees those five entries exist.
        RCDistanceAndMarker.sortList(arrayList);

        // frame the tapped item together with its nearest neighbours
        Double maxlat = arrayList.get(0).marker.getPosition().latitude;
        Double minlat = arrayList.get(0).marker.getPosition().latitude;
        Double maxlng = arrayList.get(0).marker.getPosition().longitude;
        Double minlng = arrayList.get(0).marker.getPosition().longitude;

        for (int i = 1; i < 5; i++) {
            Marker closeMarker = arrayList.get(i).marker;
            maxlat = Math.max(maxlat, closeMarker.getPosition().latitude);
            minlat = Math.min(minlat, closeMarker.getPosition().latitude);
            maxlng = Math.max(maxlng, closeMarker.getPosition().longitude);
            minlng = Math.min(minlng, closeMarker.getPosition().longitude);
        }

        LatLngBounds latLngBounds = new LatLngBounds(new LatLng(minlat, minlng),
                new LatLng(maxlat, maxlng));

        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 40));
    }

    /**
     * Turns a marker position into a Location so that distanceTo can compute the distance in
     * metres.
     */
    private Location locationFromMarker(Marker marker) {
        LatLng latLng = marker.getPosition();
        Location markerLocation = new Location("");
        markerLocation.setLatitude(latLng.latitude);
        markerLocation.setLongitude(latLng.longitude);

        return markerLocation;
    }

    /**
     * Clears only the stop markers; search markers and polylines stay on the map.
     */
    public void removeAllMarkers() {
        for (Marker localMarker : stopsMarkerArray) {
            localMarker.remove();
        }

        stopsMarkerArray.clear();
    }

    public void updateSearchMarkers( ArrayList<RCSearchAutosuggest> autosuggestArrayList) {
        for (Marker localMarker : searchMarkerArray) {
            localMarker.remove();
        }

        searchMarkerArray.clear();

        // Entries with no LatLng or with type 0 get no marker. Type 1 uses the gray icon and every
        // other type uses the search icon. The value i + 1 passed to the icon factory is the
        // entry's one-based position in the whole list, so skipped entries still use up a number:
        // if the first of three entries is skipped, the markers get 2 and 3.
        for (int i = 0; i < autosuggestArrayList.size(); i++) {
            RCSearchAutosuggest autosuggest = autosuggestArrayList.get(i);

            if ((autosuggest.getLatLng() != null) && (autosuggest.type != 0)) {
                Marker localMarker;

                if (autosuggest.type == 1) {
                    Bitmap bitmap = RCIconFactory.getGrayMapIconBitmap((i + 1), rootView);
                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

                    localMarker = googleMap.addMarker(new MarkerOptions()
                            .position(autosuggest.getLatLng())
                            .title(autosuggest.title)
                            .icon(descriptor)
                            .anchor(0.5f,0.5f));

                    localMarker.setTag(autosuggest);

                    searchMarkerArray.add(localMarker);
                } else {
                    Bitmap bitmap = RCIconFactory.getMapSearchIconBitmap((i + 1), rootView);
                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

                    localMarker = googleMap.addMarker(new MarkerOptions()
                            .position(autosuggest.getLatLng())
                            .title(autosuggest.title)
                            .icon(descriptor)
                            .anchor(0.5f,0.5f));
                    localMarker.setTag(autosuggest);

                    searchMarkerArray.add(localMarker);
                }
            }
        }
    }

    public void removeSearchMarkers() {
        for (Marker localMarker : searchMarkerArray) {
            localMarker.remove();
        }

        searchMarkerArray.clear();
    }

    /**
     * Removes every recorded polyline from the map and skips null entries.
     */
    public void removePolyLines() {
        for (Polyline polyline : polylineList) {
            if (polyline != null) {
                polyline.remove();
            }
        }
    }

    /**
     * Draws a non-clickable line through the points in the given order and colour, and records it
     * for removePolyLines. With no map, nothing is drawn or recorded.
     */
    public void addPolyLine(List<LatLng> polyLinePoints, int color) {
        if (googleMap != null) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .clickable(false)
                    .addAll(polyLinePoints)
                    .color(color);

            Polyline polyline = googleMap.addPolyline(polylineOptions);
            polylineList.add(polyline);
        }
    }

    /**
     * Draws one polyline per list item that has route points, in that item's colour. A null list
     * draws nothing.
     */
    public void addPolylineForList(RCPlaceList list) {
        if (list != null) {
            for (int i = 0; i < list.getCount(); i++) {
                RCListItemInfo itemInfo = list.getItemForPosition(i);
                if (itemInfo.getPolylinePoints() != null) {
                    addPolyLine(itemInfo.getPolylinePoints(), itemInfo.getColor());
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interaction interface; otherwise attaching fails straight
        // away instead of failing later on a button or marker tap.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPoiClick(final PointOfInterest pointOfInterest) {
        // Nothing is added until OK is tapped. The place id of the point of interest is handed to
        // MainActivity, which requires the host to be that class.
        new AlertDialog.Builder(getActivity())
                .setTitle("Add Place")
                .setMessage("Tap OK to add " + pointOfInterest.name + ".")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((MainActivity)getActivity()).addPGooglePoiFromMap(pointOfInterest.placeId);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create()
                .show();

    }

    /**
     * Returns null before the map is ready and after onDestroyView has released it.
     */
    public LatLng getMapCenter()
    {
        LatLng center = null;
        if (googleMap != null) {
            center = googleMap.getCameraPosition().target;

        }

        return center;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called when button1 is tapped.
         */
        void onMapfullScreenButtonTapped();
        /**
         * Called from onMarkerClick with the tapped stop's item.
         */
        void onMapFragmentItemTapped(RCListItemInfo itemInfo);
    }

    /**
     * Set in onAttach, and set to null in both onDestroyView and onDetach.
     */
    private OnFragmentInteractionListener mListener;
}
