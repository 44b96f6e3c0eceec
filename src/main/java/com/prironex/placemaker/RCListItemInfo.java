package com.prironex.placemaker;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One stop of a list: its place, position, checked state, colour, shape, stop duration, leg from
 * the previous stop (travel time in seconds, distance in meters), event log and route polyline.
 */
public class RCListItemInfo implements Cloneable {

    public static final long KEY_SHAPE_CIRCLE = 0;
    public String uuid;
    public int stopOrder; // 1-based
    public boolean checked;
    public Integer previousStopTravelTime; // Seconds
    public Integer previousStopDistance; // Meters
    public Double dateAdded; // Seconds since the epoch
    public Long stopDuration; // Minutes, used when the source is 0
    public Long shape = KEY_SHAPE_CIRCLE;
    public ArrayList<RCListItemEventLogEntry> eventLogArray = new ArrayList<>();
    private Integer color;
    private StopDurationSource stopDurationSource; // null means the list's stop time (source 2)
    private ArrayList<HashMap> extendedSwipeArray; // Maps {"name": definition name, "value": value}
    private ArrayList<LatLng> polylinePoints = new ArrayList<>(); // Route from the previous stop
    private RCPlace place;

    public RCListItemInfo() {
        uuid = UUID.randomUUID().toString();
    }

    /**
     * The stop's colour; the app's orange when none is set.
     */
    public Integer getColor() {
        return color != null ? color : RCPlaceList.placemakerOrangeColorAsInteger;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public RCPlace getPlace() {
        return place;
    }

    public void setPlace(RCPlace place) {
        this.place = place;
    }

    @JsonIgnore
    public String getPlaceUUID() {
        return place != null ? place.uuid : null;
    }

    /**
     * 0 = the stop's own duration, 1 = the place's, 2 = the list's (the default).
     */
    public int getStopDurationSourceAsInt() {
        return stopDurationSource != null ? stopDurationSource.source : 2;
    }

    public void setStopDurationSourceAsInt(int source) {
        stopDurationSource = new StopDurationSource(source);
    }

    @JsonIgnore
    public StopDurationSource getStopDurationSource() {
        return stopDurationSource;
    }

    /**
     * The stop duration in minutes from the chosen source, as RCPlaceList
     * .getStopTimeForPositionInMinutes reads it, but 0 instead of null when unset.
     */
    public Long getStopDurationInMinutes(RCPlaceList list) {
        Long minutes;
        switch (getStopDurationSourceAsInt()) {
            case 0:
                minutes = stopDuration;
                break;
            case 1:
                minutes = place != null ? place.placeStopTime : null;
                break;
            default:
                minutes = list != null ? list.listStopTime : null;
                break;
        }
        return minutes != null ? minutes : 0L;
    }

    public ArrayList<HashMap> getExtendedSwipeArray() {
        return extendedSwipeArray;
    }

    public void setExtendedSwipeArray(ArrayList<HashMap> extendedSwipeArray) {
        this.extendedSwipeArray = extendedSwipeArray;
    }

    /**
     * The value stored for the extended item definition with this name as text, or null.
     */
    public String getExtendedSwipeDisplayNameAsString(String name) {
        if (extendedSwipeArray != null && name != null) {
            for (HashMap map : extendedSwipeArray) {
                if (map != null && name.equals(map.get("name"))) {
                    Object value = map.get("value");
                    return value != null ? value.toString() : null;
                }
            }
        }
        return null;
    }

    @JsonIgnore
    public List<LatLng> getPolylinePoints() {
        return polylinePoints;
    }

    @JsonIgnore
    public void setPolyLinePointsFromLatLngArray(ArrayList<LatLng> points) {
        polylinePoints = points;
    }

    public void clearPolyLinePoints() {
        polylinePoints = new ArrayList<>();
    }

    /**
     * Sets checked and logs the change with the current time.
     */
    public void logAndUpdateCheck(boolean checked) {
        this.checked = checked;
        long code = checked ? RCListItemEventLogEntry.CODE_CHECKED : RCListItemEventLogEntry.CODE_UNCHECKED;
        eventLogArray.add(new RCListItemEventLogEntry(code, System.currentTimeMillis() / 1000.0, null));
    }

    /**
     * Same uuid and the same place; the lists are copies, so changing the clone's log or route
     * leaves this item as it is.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        RCListItemInfo item = (RCListItemInfo) super.clone();
        item.eventLogArray = new ArrayList<>(eventLogArray);
        if (extendedSwipeArray != null) {
            item.extendedSwipeArray = new ArrayList<>(extendedSwipeArray);
        }
        item.polylinePoints = new ArrayList<>(polylinePoints);
        return item;
    }

    /**
     * A copy (see clone) with a new uuid, whose place is a copy with a new uuid too: a list keeps
     * one place per place uuid (getPlaceMap, the cloud's d/p), so a copied stop that kept the uuid
     * would lose its own edits, or the original's, at the next save.
     */
    @JsonIgnore
    public RCListItemInfo getItemCopyWithNewUUID() {
        try {
            RCListItemInfo item = (RCListItemInfo) clone();
            item.uuid = UUID.randomUUID().toString();
            if (place != null) {
                item.place = place.copyWithNewUUID();
            }
            return item;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
