package com.prironex.placemaker;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A place (address, contact details, coordinates) that a list item points to. Coordinates of 0
 * count as unset, as in the cloud format, so new places start at 0 rather than null.
 */
public class RCPlace {

    public String uuid;
    public String displayName;
    public String formattedAddress;
    public String postalCode;
    public String notes;
    public String phoneNumber;
    public String website;
    public String hours;
    public Double latitude = 0.0;
    public Double longitude = 0.0;
    public Double displayLatitude = 0.0; // Where the marker is drawn, e.g. the building entrance
    public Double displayLongitude = 0.0;
    public Long placeStopTime; // Minutes
    // Values of the list's extended place columns, each a map {"name": column name, "value": value}
    public List<Object> extendedPlaceColumnArray;

    public RCPlace() {
        this(UUID.randomUUID().toString());
    }

    public RCPlace(String uuid) {
        this.uuid = uuid;
    }

    private static double valueOf(Double d) {
        return d != null ? d : 0.0;
    }

    @JsonIgnore
    public LatLng getLatLng() {
        return new LatLng(valueOf(latitude), valueOf(longitude));
    }

    /**
     * The display coordinates when set (not null and not both 0), otherwise the coordinates.
     */
    @JsonIgnore
    public LatLng getDisplayLatLng() {
        if (valueOf(displayLatitude) != 0 || valueOf(displayLongitude) != 0) {
            return new LatLng(valueOf(displayLatitude), valueOf(displayLongitude));
        }
        return getLatLng();
    }

    /**
     * "lat,lng" with a '.' decimal point, e.g. "52.520008,13.404954".
     */
    @JsonIgnore
    public String getLatLngString() {
        return RCUtilities.getLatLngAsString(getLatLng());
    }

    /**
     * The place's entry in the list's extended map: stop time (KEY_PLACE_STOP_TIME) and extended
     * column values (KEY_EXTENDED_PLACE_COLUMN_ARRAY), each only when set. Read back by
     * RCPlaceList.setExtendedMap.
     */
    @JsonIgnore
    public HashMap<String, Object> getSparseExtendedPlaceMap() {
        HashMap<String, Object> map = new HashMap<>();
        if (placeStopTime != null && placeStopTime != 0) {
            map.put(RCPlaceList.KEY_PLACE_STOP_TIME, placeStopTime);
        }
        if (extendedPlaceColumnArray != null && extendedPlaceColumnArray.size() > 0) {
            map.put(RCPlaceList.KEY_EXTENDED_PLACE_COLUMN_ARRAY, extendedPlaceColumnArray);
        }
        return map;
    }

    /**
     * The value stored for the extended column with this name, or null.
     */
    public Object getExtendedValueForColumnName(String name) {
        if (extendedPlaceColumnArray != null) {
            for (Object object : extendedPlaceColumnArray) {
                if (object instanceof Map && name != null && name.equals(((Map) object).get("name"))) {
                    return ((Map) object).get("value");
                }
            }
        }
        return null;
    }

    /**
     * A copy with a new uuid; the extended column list is copied too.
     */
    RCPlace copyWithNewUUID() {
        RCPlace place = new RCPlace();
        place.displayName = displayName;
        place.formattedAddress = formattedAddress;
        place.postalCode = postalCode;
        place.notes = notes;
        place.phoneNumber = phoneNumber;
        place.website = website;
        place.hours = hours;
        place.latitude = latitude;
        place.longitude = longitude;
        place.displayLatitude = displayLatitude;
        place.displayLongitude = displayLongitude;
        place.placeStopTime = placeStopTime;
        if (extendedPlaceColumnArray != null) {
            place.extendedPlaceColumnArray = new ArrayList<>(extendedPlaceColumnArray);
        }
        return place;
    }
}
