/*
 * Keeps an ordered route of stops, each an RCListItemInfo tied to an RCPlace, along with the
 * list's sharing roles, undo and redo version bookkeeping, and route timing and distance totals.
 * Per-list, per-item and per-place extras round-trip through one flat, short-keyed map.
 * setExtendedMap decodes that map into fields, items and places, and getExtendedMap writes the
 * current state back into it. Items and their places must therefore be loaded before
 * setExtendedMap runs, because it applies data by item index and by the places already attached.
 * Insert, delete, move, reverse and renumber keep each stop's 1-based stopOrder equal to its index
 * plus one.
 */
package com.prironex.placemaker;

import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RCPlaceList {

    private static final String TAG = "RCPlaceList";
    public final static Integer placemakerOrangeColorAsInteger = Color.parseColor("#f17a30");
    /**
     * These short strings are the exact keys setExtendedMap looks up and getExtendedMap writes,
     * both at the top level and inside the nested item, place and event-log maps. Changing one
     * makes previously stored data unreadable under the new key.
     */
    public static final String KEY_VERSION = "v";
    public static final String KEY_ITEMS = "i";
    public static final String KEY_ITEM_STOP_TIME = "ist";
    public static final String KEY_DISPLAYNAME = "na";
    public static final String KEY_ITEM_EVENT_LOG = "el";
    public static final String KEY_ITEM_EVENT_LOG_CODE = "c";
    public static final String KEY_ITEM_EVENT_LOG_DATE = "d";
    public static final String KEY_ITEM_EVENT_LOG_TEXT = "t";
    public static final String KEY_ITEM_EVENT_SHAPE ="s";
    public static final String KEY_ITEM_EXTENDED_SWIPE_ARRAY = "es";
    public static final String KEY_EXTENDED_PLACE_COLUMN_ARRAY = "xp";
    public static final String KEY_EXTENDED_COLUMN_ARRAY_KEY = "xc";
    public static final String KEY_EXTENDED_ITEM_DEFINITION_ARRAY = "xs";
    public static final String KEY_LOCKED = "l";
    public static final String KEY_ESTIMATEDSTOPTIME = "e";
    public static final String KEY_LIST_ESTIMATED_START_TIME = "est";
    public static final String KEY_LIST_STOP_TIME = "lst";
    public static final String KEY_PLACE_STOP_TIME = "pst";
    public static final String KEY_STOP_TIME_SOURCE = "sts";
    public static final String KEY_PLACES = "p";
    private static ObjectMapper mapper = new ObjectMapper();
    public int docType = 1;
    /**
     * Gson stores this under "id". The no-argument constructor fills it with a random UUID, and
     * the other constructor takes it from the caller.
     */
    @SerializedName("id")
    public String uuid;
    public Long lastModifiedDateAsUnixTimeMillis;
    public Long lastOpenedDateAsUnixTimeMillis;
    public Long lastFirebaseLastModifiedDateAsUnixTimeMillis;
    public Long lastFirebaseVersion;
    @SerializedName(KEY_VERSION)
    public Integer version;
    public Integer lst = 0; // Stop time setting for the list
    @JsonIgnore
    public Long est; // Estimated StartTime
    public Integer color;
    public ArrayList<Long> undoArray;
    @JsonIgnore
    public ArrayList<Long> redoArray;
    @JsonIgnore
    public ArrayList<LatLng> polylinePoints;
    @JsonIgnore
    public ArrayList<Object> lastMaps;
    /**
     * The stop duration in minutes used for items whose source is neither item (0) nor place (1).
     * getStopTimeForPositionInMinutes treats zero here the same as unset.
     */
    public Long listStopTime;
    /**
     * Kept non-null: setDisplayName turns null into "", and getDisplayName also guards the raw
     * field.
     */
    private String displayName= "";
    private ArrayList<RCListItemInfo> itemInfoArray;
    /**
     * The authoritative lock flag. It is mirrored into extendedMap under KEY_LOCKED, and when set
     * it blocks writing and commenting for every user, editors included.
     */
    private Boolean locked;
    /**
     * Seconds since the epoch. getEstimatedArrivalTimeForPosition adds elapsed seconds to it
     * directly, and uses the current time divided by 1000 when it is null.
     */
    private Long estimatedStartTime;
    /**
     * Raw extended data, keyed by the KEY_ constants. Keys that this class does not interpret pass
     * through untouched, because getExtendedMap only overwrites the keys it manages.
     */
    private HashMap<String,Object> extendedMap;
    @JsonIgnore
    public List<RCPlaceExtendedColumn> extendedPlaceDefinitions; // Extend the place grid view to add columns
    private ArrayList<RCExtendedItemDefinition> extendedItemDefinitions; // Extended item prompts
    /**
     * The role list behind the permission checks. When it is empty, canUserWrite and
     * canUserComment allow anyone, but canUserReadList allows no one.
     */
    private ArrayList<ListUsersMetaData> user2Array;
    public HashMap<String, String> users;
    public boolean fb3PublishReadOnly;
    /*
        Version number as a key and map as a value. Stores previous versions of this RCPlaceList for undo and redo.
         */
    public Map<Long, Object> lastMapsAsMap;

    /**
     * Marked transient, so Java serialization and Gson both skip it. It is only a runtime handle
     * set through setUri.
     */
    private transient Uri uri;

    /**
     * Gives every collection an empty instance so that later methods can iterate without null
     * checks. Both timestamps are set to now, version starts at 0, and a fresh random UUID
     * identifies the new list.
     */
    RCPlaceList()
    {
        lst = 0;
        locked = false;
        extendedMap = new HashMap<String, Object>();
        user2Array = new ArrayList<ListUsersMetaData>();
        users = new HashMap<String, String>();
        fb3PublishReadOnly = false;
        lastMapsAsMap = new HashMap <Long, Object>();
        itemInfoArray = new ArrayList<RCListItemInfo>();
        lastModifiedDateAsUnixTimeMillis = System.currentTimeMillis();
        version = 0;
        lastOpenedDateAsUnixTimeMillis=System.currentTimeMillis();
        polylinePoints = new ArrayList<LatLng>();
        undoArray = new ArrayList<Long>();
        redoArray= new ArrayList<>();
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Uses the same defaults as the no-argument constructor, but takes the identity from the
     * caller, so an existing list can be rebuilt under its stored UUID.
     */
    RCPlaceList(String uuid) {
        lst = 0;
        locked = false;
        extendedMap = new HashMap<String, Object>();
        user2Array = new ArrayList<ListUsersMetaData>();
        users = new HashMap<String, String>();
        fb3PublishReadOnly = false;
        lastMapsAsMap = new HashMap <Long, Object>();
        itemInfoArray = new ArrayList<RCListItemInfo>();
        lastModifiedDateAsUnixTimeMillis = System.currentTimeMillis();
        version = 0;
        lastOpenedDateAsUnixTimeMillis=System.currentTimeMillis();
        polylinePoints = new ArrayList<LatLng>();
        undoArray = new ArrayList<Long>();
        redoArray= new ArrayList<>();
        this.uuid = uuid;
    }

    @SerializedName(KEY_DISPLAYNAME)
    public String getDisplayName() {
        String displayName;
        if (this.displayName == null) {
            displayName = "";
        }
        else {
            displayName = this.displayName;
        }
        return displayName;
    }

    public void setDisplayName(String displayName){
        if (displayName==null){
            this.displayName = "";
        } else{
            this.displayName = displayName;
        }
    }

    @JsonIgnore
    public Long getEstimatedStartTime(){
        return this.estimatedStartTime;
    }
    @JsonIgnore
    public void setEstimatedStartTime(Long estimatedStartTime){
        this.estimatedStartTime = estimatedStartTime;
    }

    /**
     * Lazily assigns the orange default to the field itself, so once the color has been read,
     * later reads and serialization see a concrete value instead of null.
     */
    public Integer getColor() {
        if (color==null) {color = placemakerOrangeColorAsInteger;}
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    /**
     * Overwrites the color of every current stop. The list's own color field is left unchanged,
     * and stops added later take the list color through addPlaceAtPosition.
     */
    public void setAllStopsColorTo(Integer color) {

        for (int i = 0 ; i < itemInfoArray.size() ; i ++)
        {
            itemInfoArray.get(i).setColor(color);
        }
    }

    /**
     * Returns true when at least one definition is present. The other extended-item helpers rely
     * on this so they can call get(0) without a size check.
     */
    public Boolean validExtendedItemDefinitionExists()
    {
        if (extendedItemDefinitions != null && extendedItemDefinitions.size() > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }
    @JsonIgnore
    public int getExtendedPlaceColumnCount()
    {
        if (extendedPlaceDefinitions != null)
        {
            return extendedPlaceDefinitions.size();
        } else
        {
            return 0;
        }
    }
    @JsonIgnore
    public int getExtendedSwipeColumnCount()
    {
        if (validExtendedItemDefinitionExists())
        {
            return extendedItemDefinitions.size();
        } else
        {
            return 0;
        }
    }

    /**
     * Only the first definition's prompt flag decides this. setExtendedMap stores at most that
     * first definition anyway.
     */
    public Boolean willDisplayExtendedItemUI()
    {
        if (validExtendedItemDefinitionExists())
        {
            return extendedItemDefinitions.get(0).prompt;
        } else
        {
            return false;
        }
    }

    public void setExtendedItemDefinitions(ArrayList<HashMap> definitionsArray)
    {
        RCExtendedItemDefinition def;
        Iterator<HashMap> iterator = definitionsArray.iterator();

        while (iterator.hasNext())
        {
            def = new RCExtendedItemDefinition(iterator.next());
        }
    }

    @JsonIgnore
    public ArrayList<RCExtendedItemDefinition> getExtendedItemDefinitions()
    {
        return extendedItemDefinitions;
    }

    @JsonIgnore
    public ArrayList<String> getExtendedItemNames()
    {
        ArrayList<String> names = new ArrayList<>();
        if (extendedItemDefinitions != null) {
            Iterator<RCExtendedItemDefinition> iterator = extendedItemDefinitions.iterator();
            while (iterator.hasNext()) {
                names.add(iterator.next().name);
            }
        }
        return names;
    }

    @JsonIgnore
    public Long getStopTimeForPositionInMinutes(int position) {
        RCListItemInfo item = getItemForPosition(position);
        switch (item.getStopDurationSourceAsInt()){
            case 0: // Stop duration set on the item itself
                if (item.stopDuration != null && item.stopDuration != 0)
                {
                    return item.stopDuration;
                } else {
                    return null;
                }
            case 1: // Stop duration taken from the place
                if (item.getPlace() != null && item.getPlace().placeStopTime != null && item.getPlace().placeStopTime != 0){
                    return item.getPlace().placeStopTime;
                } else{
                    return null;
                }
            // setExtendedMap accepts sources 0 to 2, so this branch handles source 2, the
            // list-level default.
            default:
                if (listStopTime!= null && listStopTime != 0){
                    return listStopTime;
                } else{
                    return null;
                }
        }
    }

    /**
     * Returns an arrival time in epoch seconds for the stop at position. It adds each stop's
     * travel time from its predecessor for indices 1 through position, plus the stop time of every
     * earlier stop from index 1, converted from minutes to seconds. Example: position 2, where
     * item 1 has travel 600 and a 5-minute stop and item 2 has travel 300, gives 600 + 300 + 300 =
     * 1200 seconds after the start. Position 0 returns null as well, because the first stop has no
     * arrival to estimate.
     */
    public Long getEstimatedArrivalTimeForPosition(int position){
        Long elapsedStopTime = 0L; // Elapsed stop time in seconds
        // We start with index 0 since we only add the length from item 1 to the current index
        if (position <= 0 || position >= itemInfoArray.size()){
            return null;
        } else{
            // Get the sum of all travel and stop times leading up to the position in the array
            for (int i=1;i<=position;i++){
                RCListItemInfo item = itemInfoArray.get(i);
                if (item != null){
                    if (item.previousStopTravelTime != null){
                        elapsedStopTime += item.previousStopTravelTime;
                    }

                    // Don't include the stop time of the current item since we are starting at the
                    // completion time of the current item so we just add the travel time for the
                    // current position.
                    Long stopTime = getStopTimeForPositionInMinutes(i);
                    if (i<position && stopTime != null){
                        elapsedStopTime += (stopTime*60);
                    }
                }

            }
        }
        // Without a planned start time, the estimate counts forward from the current moment,
        // converted from milliseconds to seconds so that it matches the units of the elapsed
        // total.
        if (estimatedStartTime == null){
            Date currentDate = new Date();
            Long currentTime = currentDate.getTime()/1000;
            return currentTime+elapsedStopTime;
        } else{
            return estimatedStartTime+elapsedStopTime;
        }
    }

    @JsonIgnore
    public void setLocked(Boolean locked){
        if (locked != this.locked)
        {
            this.locked=locked;
            if (locked)
                extendedMap.put(KEY_LOCKED, 1);
            else{
                extendedMap.put(KEY_LOCKED, null);
            }
        }
    }

    @JsonIgnore
    public Boolean isLocked(){
        return this.locked;
    }

    /**
     * Decodes stored extended data into this list. It sets the lock, start time and list stop
     * time, then each place's stop time and columns, the place column definitions, per-item stop
     * settings, event logs, shapes and swipe arrays, and finally the item definition. Items and
     * places must already be loaded, because data is applied by item index and through
     * getPlaceMap. Any exception is logged and ends decoding, leaving the values assigned before
     * it in place. A null map just resets extendedMap to empty.
     */
    public void setExtendedMap(HashMap<String, Object> extendedMap) {
        try {
            if (extendedMap == null) {
                this.extendedMap = new HashMap<String, Object>();
            } else {
                this.extendedMap = extendedMap;

                // Lock
                if (extendedMap.get(KEY_LOCKED) == null || (Long)extendedMap.get(KEY_LOCKED) != 1L) {
                    this.locked = false; // Default to permissive
                } else {
                    this.locked=true;
                }

                // Estimated StartTime for list
                if ((extendedMap.get(KEY_LIST_ESTIMATED_START_TIME)) != null){
                    estimatedStartTime = (Long)(extendedMap.get(KEY_LIST_ESTIMATED_START_TIME));
                }

                // Stop time for list
                if ((extendedMap.get(KEY_LIST_STOP_TIME)) != null){
                    listStopTime = (Long)(extendedMap.get(KEY_LIST_STOP_TIME));
                }

                // Place-related extended data
                Map<String, Object>placeMap = (HashMap<String, Object>) extendedMap.get(KEY_PLACES);
                if (placeMap != null){
                    Iterator<Map.Entry<String, Object>> iterator = placeMap.entrySet().iterator();
                    Map.Entry<String, Object> entry;
                    while(iterator.hasNext()){
                        entry = iterator.next();
                        String placeUUID = entry.getKey();
                        HashMap<String,Object> map = (HashMap<String,Object>)entry.getValue();

                        Long stopTime = (Long)map.get(KEY_PLACE_STOP_TIME);
                        List<Object> extendedPlaceColumnArray =(List<Object>) map.get(KEY_EXTENDED_PLACE_COLUMN_ARRAY);
                        RCPlace place = getPlaceMap().get(placeUUID);
                        if (place != null){
                            place.placeStopTime = stopTime;
                            place.extendedPlaceColumnArray = extendedPlaceColumnArray;
                        }
                    }
                }

                // Extended place column definitions
                List<Object> extendedColumnArray = (List<Object>) extendedMap.get(KEY_EXTENDED_COLUMN_ARRAY_KEY);
                // The column definitions are rebuilt from scratch on each call, with each entry's
                // "type" and "name" copied into a new RCPlaceExtendedColumn.
                if (extendedColumnArray != null) {
                    extendedPlaceDefinitions = new ArrayList<RCPlaceExtendedColumn>();

                    for (int i = 0; i < extendedColumnArray.size() ; i++)
                    {
                        HashMap <String, String> info = (HashMap <String, String>)extendedColumnArray.get(i);
                        RCPlaceExtendedColumn column = new RCPlaceExtendedColumn();
                        column.columnType =  info.get("type");
                        column.name = info.get("name");
                        extendedPlaceDefinitions.add(column);
                    }
                }

                // Per-item metadata (Custom fields, start times, event logs, swipe stored as arrays)
                Object tempItem;
                tempItem = extendedMap.get(KEY_ITEMS);
                ArrayList<HashMap<String,Object>> items = null;
                if (tempItem != null) {
                    // In this form the keys are decimal item indices. A list pre-filled with nulls
                    // keeps each map at its index, even when entries arrive out of order or some
                    // are missing. Example: keys "2" and "0" with three items give [map0, null,
                    // map2]. A key at or beyond the item count throws, which ends decoding.
                    if (tempItem instanceof HashMap) //Using firestore, hashmap of the items is stored
                    {
                        items = new ArrayList<>(Collections.nCopies(itemInfoArray.size(), null)); // Need to be in right order; fill array according to document ID
                        HashMap <String, Object> itemsMap = (HashMap)tempItem;
                        Iterator<HashMap.Entry<String, Object>> iterator = itemsMap.entrySet().iterator();
                        HashMap.Entry<String, Object> entry;
                        while(iterator.hasNext()){
                            entry = iterator.next();
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            if (key != null && value != null) {
                                int index = Integer.parseInt(key);
                                if (value instanceof HashMap) {
                                    HashMap<String, Object> hashMap = (HashMap<String, Object>) value;
                                    items.set(index, hashMap);
                                }
                            }
                        }
                    }
                    else if (tempItem instanceof ArrayList) {
                        items = (ArrayList) tempItem;
                    } else
                    {
                        // Any other shape for the items entry ends decoding here, so the item
                        // definition that follows is not read either.
                        return;
                    }
                }

                // Both forms are applied item by item.
                if (items != null) {

                    // Entries are matched to itemInfoArray by index, so there must be no more
                    // entries than items. Null slots stand for items with nothing stored.
                    for (int i = 0; i < items.size(); i++) {
                        HashMap<String, Object> item = items.get(i);
                        if (item != null) {
                            if (item.get(KEY_ITEM_STOP_TIME) != null) {
                                itemInfoArray.get(i).stopDuration = (Long) item.get(KEY_ITEM_STOP_TIME);
                            }
                            if (item.get(KEY_STOP_TIME_SOURCE) != null){
                                // Math.toIntExact throws if the stored Long does not fit in an
                                // int. Values outside 0 to 2 are ignored, leaving the item's
                                // current source.
                                int stopTimeSource = Math.toIntExact((Long)item.get(KEY_STOP_TIME_SOURCE));
                                if (stopTimeSource >= 0 && stopTimeSource < 3){
                                    itemInfoArray.get(i).setStopDurationSourceAsInt(stopTimeSource);
                                }
                            }

                            // Event log
                            RCListItemInfo itemInfo = itemInfoArray.get(i);

                            // Log entries are appended to the item's existing eventLogArray rather
                            // than replacing it. A date may be stored as either a Long or a
                            // Double, and both are normalized to Double for
                            // RCListItemEventLogEntry.
                            if (item.get(KEY_ITEM_EVENT_LOG) != null && item.get(KEY_ITEM_EVENT_LOG) instanceof ArrayList)
                            {
                                ArrayList<HashMap<String, Object>> eventLogArray = (ArrayList<HashMap<String, Object>>)item.get(KEY_ITEM_EVENT_LOG);
                                for (int k = 0 ; k < eventLogArray.size() ; k++)
                                {
                                    HashMap<String,Object> eventItem = eventLogArray.get(k);
                                    Long code = (Long)eventItem.get(KEY_ITEM_EVENT_LOG_CODE);
                                    Object dateTemp = eventItem.get(KEY_ITEM_EVENT_LOG_DATE);
                                    Double date;
                                    if (dateTemp instanceof Long){
                                        date = Double.valueOf((Long)dateTemp);
                                    } else {
                                        date = (Double)dateTemp;
                                    }
                                    String eventText= (String)eventItem.get(KEY_ITEM_EVENT_LOG_TEXT);
                                    RCListItemEventLogEntry logEntry = new RCListItemEventLogEntry(code, date, eventText);
                                    itemInfo.eventLogArray.add(logEntry);
                                }
                            }

                            if (item.get(KEY_ITEM_EXTENDED_SWIPE_ARRAY) != null && item.get(KEY_ITEM_EXTENDED_SWIPE_ARRAY) instanceof ArrayList){
                                ArrayList<HashMap> extendedSwipeArray = (ArrayList<HashMap>) item.get(KEY_ITEM_EXTENDED_SWIPE_ARRAY);
                                itemInfo.setExtendedSwipeArray(extendedSwipeArray);
                            }
                            if(item.get(KEY_ITEM_EVENT_SHAPE) != null &&
                                    (Long)item.get(KEY_ITEM_EVENT_SHAPE) != null){
                                itemInfoArray.get(i).shape = (Long)item.get(KEY_ITEM_EVENT_SHAPE);
                            }
                        }
                    }
                }

                // List Item Definition
                Object itemDefinitionArray;
                itemDefinitionArray = extendedMap.get(KEY_EXTENDED_ITEM_DEFINITION_ARRAY);

                // The existing definition list is cleared or created first, and then only the
                // first element is decoded, and only if it is a map. Later elements are ignored.
                if (itemDefinitionArray != null && itemDefinitionArray instanceof ArrayList){
                    ArrayList<Object> definitionArray = (ArrayList<Object>) itemDefinitionArray;

                    if (extendedItemDefinitions != null)
                    {
                        extendedItemDefinitions.clear();
                    } else {
                        extendedItemDefinitions = new ArrayList<RCExtendedItemDefinition>();
                    }
                    RCExtendedItemDefinition def;
                    if (definitionArray != null && definitionArray.size() > 0) {
                        Object obj = definitionArray.get(0);
                        if (obj instanceof HashMap) {
                            HashMap<String, Object> hashMap = (HashMap<String, Object>) obj;
                            def = new RCExtendedItemDefinition(hashMap);
                            extendedItemDefinitions.add(def);
                        }
                    }
            }
            }

        }catch(Exception e)  {
            // Errors are only logged. The list keeps whatever fields were decoded before the
            // failure, and nothing is rethrown to the caller.
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Writes the current fields, places and items back into extendedMap, then returns a shallow
     * copy. Callers therefore cannot add or remove top-level keys in the live map, but nested maps
     * and lists are still shared. If something fails, the error is logged and the copy holds
     * whatever was written up to that point.
     */
    public HashMap<String,Object> getExtendedMap(){
        RCPlace place = null;
        try {
            // Locking
            if (locked) {
                // Written as Long 1 because setExtendedMap only treats a Long 1 as locked.
                updateExtendedMapWithValue(KEY_LOCKED, 1L);
            } else {
                updateExtendedMapWithValue(KEY_LOCKED, null);
            }

            // Estimated StartTime
            updateExtendedMapWithValue(KEY_LIST_ESTIMATED_START_TIME, estimatedStartTime);
            updateExtendedMapWithValue(KEY_LIST_STOP_TIME, listStopTime);

            // Places
            Map<String,RCPlace> placeMap = getPlaceMap();
            HashMap <String, HashMap<String,Object>> placeMapDictionary = new HashMap <String, HashMap<String,Object>>();
            Iterator<Map.Entry<String, RCPlace>> iterator = placeMap.entrySet().iterator();
            Map.Entry<String, RCPlace> entry;
            while(iterator.hasNext()){
                entry = iterator.next();
                String placeUUID = entry.getKey();
                place = entry.getValue();
                HashMap<String, Object> sparseExtendedPlaceMap = place.getSparseExtendedPlaceMap();

                if (sparseExtendedPlaceMap.size() > 0) {
                    placeMapDictionary.put(placeUUID, sparseExtendedPlaceMap);
                }
            }
            // If no place has extended data, an earlier KEY_PLACES entry is cleared.
            if (placeMapDictionary.size() > 0) {
                extendedMap.put(KEY_PLACES, placeMapDictionary);
            } else {
                updateExtendedMapWithValue(KEY_PLACES, null);
            }

            // Items

            ArrayList<Object> itemMapArray = new ArrayList<Object>();

            for (int i = 0; i < itemInfoArray.size(); i++) {
                itemMapArray.add(null);
                RCListItemInfo itemInfo = itemInfoArray.get(i);

                HashMap<String, Object> itemSparseMap = new HashMap<String, Object>();

                // Source 2, the list default, is written as no source key at all. A stop time is
                // only stored when the source is the item itself (0), since sources 1 and 2 take
                // their value from the place or the list.
                if (itemInfo.getStopDurationSource() != null || itemInfo.stopDuration!= null) {
                    if (itemInfo.getStopDurationSourceAsInt()==2){
                        // Leave the stopDurationSource blank since the default in list is to use list's stopDuration
                    }else {
                        itemSparseMap.put(KEY_STOP_TIME_SOURCE, (long) itemInfo.getStopDurationSourceAsInt());

                        if (itemInfo.getStopDurationSourceAsInt() == 0 && itemInfo.stopDuration != null) {
                            itemSparseMap.put(KEY_ITEM_STOP_TIME, itemInfo.stopDuration);
                        }
                    }

                }
                if (itemInfo.eventLogArray != null && itemInfo.eventLogArray.size() > 0)
                {
                    ArrayList<HashMap<String,Object>>eventLogArray = new ArrayList<HashMap<String,Object>>();
                    for (int j = 0 ; j < itemInfo.eventLogArray.size(); j++) {
                        eventLogArray.add(itemInfo.eventLogArray.get(j).getEventLogMap());
                    }
                    itemSparseMap.put(KEY_ITEM_EVENT_LOG, eventLogArray);
                    itemSparseMap.put(KEY_ITEM_EXTENDED_SWIPE_ARRAY, itemInfo.getExtendedSwipeArray());
                }
                // Circle is the default shape, so only other shapes are stored, and a missing key
                // reads back as circle.
                if (itemInfo.shape != RCListItemInfo.KEY_SHAPE_CIRCLE){
                    itemSparseMap.put(KEY_ITEM_EVENT_SHAPE, itemInfo.shape);}
                ArrayList<HashMap> itemExtendedSwipeArray = itemInfo.getExtendedSwipeArray();
                if (itemExtendedSwipeArray != null)
                {
                    itemSparseMap.put(KEY_ITEM_EXTENDED_SWIPE_ARRAY, itemInfo.getExtendedSwipeArray());
                }
                if (itemSparseMap.size() > 0) {
                    itemMapArray.set(i, itemSparseMap);
                }

            }

            // The items are always written as a list. setExtendedMap accepts both this list form
            // and the index-keyed map form.
            updateExtendedMapWithValue(KEY_ITEMS, itemMapArray);
           }catch(Exception e){
            Log.e(TAG, e.getLocalizedMessage());
        }

        return new HashMap<String, Object>(extendedMap);
    }
    
    /**
     * value is the key and object the value. Passing null replaces an existing non-null entry with
     * an explicit null but leaves an absent key absent, so once a key has been written, it stays
     * present in the map.
     */
    private void updateExtendedMapWithValue(String value, Object object){
        if (object != null){
            extendedMap.put(value, object);
        } else{
            if (extendedMap.get(value) != null){
                extendedMap.put(value, null);
            }
        }
    }

    @JsonIgnore
    public ArrayList<ListUsersMetaData> getUser2Array(){
        return user2Array;
    }
    @JsonIgnore
    public void setUser2Array(ArrayList<ListUsersMetaData> user2Array){
        this.user2Array = user2Array;
    }

    /**
     * Groups users by role into the "e", "c" and "r" maps, keyed by the lower-cased,
     * period-replaced email and holding the original email as the value. Users with any other type
     * are dropped. If two users normalize to the same key in one role, the later one wins.
     */
    public Map<String, Object> getUser2Map(){
        Map <String, Object> newMap = new HashMap<String, Object>();
        Map <String, String> editors = new HashMap<String, String>();
        Map <String, String> commenters = new HashMap<String, String>();
        Map <String, String> readers = new HashMap<String, String>();

        Iterator<ListUsersMetaData> iterator = user2Array.iterator();
        ListUsersMetaData object;

        while (iterator.hasNext()){
            object = iterator.next();
            switch(object.type){
                case "e":
                    editors.put(object.getLowerCasePeriodReplacedEmail(),object.email);
                    break;
                case "c":
                    commenters.put(object.getLowerCasePeriodReplacedEmail(),object.email);
                    break;
                case "r":
                    readers.put(object.getLowerCasePeriodReplacedEmail(),object.email);
                    break;
                default:
                    break;
            }
        }

        newMap.put("e", editors);
        newMap.put("c", commenters);
        newMap.put("r", readers);

        return newMap;
    }

    /**
     * Replaces the whole role list. Only the map values are kept, as emails, and the normalized
     * keys are discarded. A null map leaves the list empty, which opens writing and commenting to
     * anyone.
     */
    public void setUser2Map(Map<String, Object> map){
        this.user2Array = new ArrayList<ListUsersMetaData>();

        if (map != null) {
            Map<String, String> editors = (Map<String, String>) map.get("e");
            this.user2Array.addAll(getArrayListFromUserMap(editors, "e"));

            Map<String, String> commenters = (Map<String, String>) map.get("c");
            this.user2Array.addAll(getArrayListFromUserMap(commenters, "c"));

            Map<String, String> readers = (Map<String, String>) map.get("r");
            this.user2Array.addAll(getArrayListFromUserMap(readers, "r"));
        }
    }
    /**
     * This leans on canUserWrite, so an unlocked list with no users returns true for any email. A
     * locked list always returns false.
     */
    public boolean isUserOnlyUserOfList(String email){
        if (canUserWrite(email)){ // User should at least be in the users array as an editor
            if (user2Array.size() <= 1){
                return true; // Boolean for the user being the only user of the list
            }
        }
        return false;
    }

    /**
     * The email must match exactly, without normalization. Breaking right after the removal ends
     * the for-each loop before its iterator would detect the changed list.
     */
    public boolean removeUser(String email){
        Boolean userRemoved = false;
        for(ListUsersMetaData user: this.user2Array) {
            if (user.email.equals(email)){
                this.user2Array.remove( user);
                userRemoved = true; // Removed user
                break;
            }
        }
        return userRemoved;
    }

    private int numberOfEditors(){
        int i = 0;
        for(ListUsersMetaData user: this.user2Array) {
            if (user.type.equals("e")){
                i ++;
            }
        }
        return i;
    }
    /**
     * On a list with no users, canUserWrite is true but the editor count is 0, so this returns
     * false.
     */
    public boolean isUserTheOnlyEditor(String email){
        return (numberOfEditors() == 1) && canUserWrite(email);
    }

    /**
     * Builds one ListUsersMetaData per map entry, taking the map value as the email and giving
     * every entry the same role. A null map yields an empty list.
     */
    private ArrayList<ListUsersMetaData> getArrayListFromUserMap(Object object, String type){
        ArrayList<ListUsersMetaData> array = new ArrayList<ListUsersMetaData>();

        Map<String, String> map = (Map<String, String>) object;
        if (map != null){
            Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
            Map.Entry<String, String> entry;

            while (iterator.hasNext()) {
                ListUsersMetaData user = new ListUsersMetaData();
                entry = iterator.next();
                user.email = entry.getValue();
                user.type = type;
                array.add(user);
            }
        }
        return array;
    }

    /**
     * Matching uses normalized emails, so adding an address that differs only in case or periods
     * changes the existing user's role instead of creating a duplicate. A new user keeps the email
     * exactly as passed.
     */
    public void addUserToList(String email, String type){
        String lowercasePeriodReplacedEmail = ListUsersMetaData.getLowerCasePeriodReplacedEmail(email);
        Boolean foundUser = false;
        for(ListUsersMetaData user: this.user2Array) {
            if (lowercasePeriodReplacedEmail.equals(user.getLowerCasePeriodReplacedEmail())){
                user.type = type;
                foundUser = true;
                break;
            }
        }
        if (!foundUser){
            ListUsersMetaData user = new ListUsersMetaData();
            user.email = email;
            user.type = type;
            user2Array.add(user);
        }
    }

    /**
     * Unlike the write and comment checks, this ignores the lock and grants nothing on an empty
     * user list. Any listed role, including an unknown type, allows reading.
     */
    public Boolean canUserReadList(String email) {
        String userEmail = ListUsersMetaData.getLowerCasePeriodReplacedEmail(email);
        for (ListUsersMetaData user : user2Array) {
            if (userEmail.equals(user.getLowerCasePeriodReplacedEmail()) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lock overrides every role. When unlocked, an empty user list allows anyone, and
     * otherwise only a normalized-email match with type "e" allows writing.
     */
    public boolean canUserWrite (String email){
        if (!locked) {
            if (user2Array.size()==0){ // No user2array means anyone can write
                return true;
            }
            String userEmail = ListUsersMetaData.getLowerCasePeriodReplacedEmail(email);
            for (ListUsersMetaData user : user2Array) {
                if (user.getLowerCasePeriodReplacedEmail().equals(userEmail)) {
                    if (user.type.equals("e")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Follows the same rules as canUserWrite, except that commenters ("c") are allowed as well as
     * editors.
     */
    public boolean canUserComment(String email){
        if (!locked) {
            if (user2Array.size()==0){ // No user2array means anyone can comment
                return true;
            }
            String userEmail = ListUsersMetaData.getLowerCasePeriodReplacedEmail(email);
            for (ListUsersMetaData user : user2Array) {
                if (user.getLowerCasePeriodReplacedEmail().equals(userEmail)) {
                    if (user.type.equals("c") || user.type.equals("e")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @JsonIgnore
    public Map<String,Object> getLastMapForVersion(Long version){
        return (Map<String, Object>)lastMapsAsMap.get(version);
    }

    /**
     * The snapshot must contain a map under "m" whose "v" entry is a Long version. A null version
     * means nothing is stored. Saving under an existing version replaces the older snapshot.
     */
    public void saveMapAsLastMap(Map<String,Object> map){
        Long version = getMapVersion(map);
        if (version != null) {
            lastMapsAsMap.put(version, map);
        }
    }

    private Long getMapVersion(Map<String,Object> map){
        Map<String,Object> packet = (Map<String,Object>)map.get("m");
        return (Long)packet.get("v");
    }
    /**
     * Assigns stopOrder 1, 2, 3 and so on in list order, which is the same numbering that the
     * insert, delete and move methods maintain incrementally.
     */
    public void renumberStops(){
        int i = 1; // the order of the first item is 1
        for(RCListItemInfo item: this.itemInfoArray) {
            item.stopOrder = i;
            i ++;
        }
    }

    /**
     * Attaches to each item the place from the map that has its place UUID. If none exists, the
     * item gets a new RCPlace carrying that UUID, so every item ends up with a non-null place.
     */
    public void setPlaceMap(Map<String, RCPlace>placeMap){
        for(RCListItemInfo item: itemInfoArray){
            RCPlace place = placeMap.get(item.getPlaceUUID());
            if (place != null){
                item.setPlace(place);
            }else {
                item.setPlace(new RCPlace(item.getPlaceUUID()));
            }
        }
    }

    /**
     * Built fresh from the items on each call. Stops that share a place UUID collapse into one
     * entry, holding the last such stop's place.
     */
    public Map<String,RCPlace>getPlaceMap(){
        HashMap <String, RCPlace> placeMap = new HashMap<String, RCPlace>();

        for(RCListItemInfo item: getListItems()){
            placeMap.put(item.getPlaceUUID(),item.getPlace());
        }

        return placeMap;
    }

    public void setLastModifiedDate(Date date){
        lastModifiedDateAsUnixTimeMillis = date.getTime();
    }
    public void updateLastModifiedDate(){ // Updates the last modified date to the current date
        lastModifiedDateAsUnixTimeMillis = System.currentTimeMillis();
    }
    /**
     * Used when the content changes in a way that should count as a new version, as appendPlace
     * does. The plain list mutators only touch the date.
     */
    public void incrementVersionAndLastModifiedDate() {
        version= version + 1;
        updateLastModifiedDate();
    }
    @JsonIgnore
    public int getLastModifiedDateAsUnixtime(){
        // Converts milliseconds to whole seconds, truncated, and narrows the result to int.
        return (int) (lastModifiedDateAsUnixTimeMillis / 1000);
    }

    /**
     * Records the version and modification time that were last synced successfully, so they can
     * later be compared with the live values.
     */
    public void updateLastFirebaseStatusSuccess(){
        lastFirebaseVersion = version.longValue();
        lastFirebaseLastModifiedDateAsUnixTimeMillis=lastModifiedDateAsUnixTimeMillis;
    }

    /**
     * Narrows the start time to an int and returns 0 when it is unset, which is the value sete
     * reads back as unset.
     */
    public Integer gete(){
        if (estimatedStartTime != null) {
            return estimatedStartTime.intValue();
        }
        return 0;
    }

    /**
     * value must be non-null; 0, which gete writes for an unset start time, reads back as unset.
     */
    public void sete(Integer value) {
        estimatedStartTime = value != 0 ? value.longValue() : null;
    }
    @SerializedName(KEY_ITEMS)
    public ArrayList<RCListItemInfo> getListItems(){
        return itemInfoArray;
    }
    /**
     * Replaces the list reference as given, without renumbering stopOrder or touching the dates.
     */
    public void setListItems(ArrayList<RCListItemInfo> itemInfoArray){
        this.itemInfoArray = itemInfoArray;
    }
    @JsonIgnore
    public Integer getCount() { return itemInfoArray.size(); }

    public void updateLastOpenedDate() {
        lastOpenedDateAsUnixTimeMillis=System.currentTimeMillis();
    }
    @JsonIgnore
    public Integer getTotalTravelDistance(){
        int totalTravelDistance = 0;
        RCListItemInfo item = null;

        for (int i = 1 ; i < getCount() ; i ++){
            item = itemInfoArray.get(i);
            if (item.previousStopDistance == null){
                return null;
            } else{
                totalTravelDistance = totalTravelDistance + item.previousStopDistance;
            }
        }
        return totalTravelDistance;
    }
    @JsonIgnore
    public Integer getTotalTravelDistanceExcludingCheckedStops(){
        int totalTravelDistance = 0;
        RCListItemInfo item = null;

        for (int i = 1 ; i < getCount() ; i ++){
            item = itemInfoArray.get(i);
            if (item.previousStopDistance == null){
                return null;
            } else{
                if (!item.checked) { // Exclude checked stops
                    totalTravelDistance = totalTravelDistance + item.previousStopDistance;
                }
            }
        }
        return totalTravelDistance;
    }
    @JsonIgnore
    public Integer getTotalTravelTime(){
        int totalTravelTime = 0;
        RCListItemInfo item = null;

        for (int i = 1 ; i < getCount() ; i ++){
            item = itemInfoArray.get(i);
            if (item.previousStopTravelTime == null){
                return null;
            } else{
                totalTravelTime = totalTravelTime + item.previousStopTravelTime;
            }
        }
        return totalTravelTime;
    }
    @JsonIgnore
    public Integer getTotalTravelTimeExcludingCheckedStops(){
        int totalTravelTime = 0;
        RCListItemInfo item = null;

        for (int i = 1 ; i < getCount() ; i ++){
            item = itemInfoArray.get(i);
            if (item.previousStopTravelTime == null){
                return null;
            } else{
                if (!item.checked) { // Exclude checked stops
                    totalTravelTime = (int) (totalTravelTime + item.previousStopTravelTime + (item.getStopDurationInMinutes(this) * 60));
                }
            }
        }
        return totalTravelTime;
    }
    public void RCPLaceList() {

        uuid = UUID.randomUUID().toString();
    }

    /**
     * Adds the item as given. It does not set stopOrder or increment the version, it only
     * refreshes the modified date.
     */
    public void appendItem(RCListItemInfo myListItem){
        itemInfoArray.add(myListItem);
        updateLastModifiedDate();
    }

    /**
     * Inserting at getCount() places the new stop last. This path also increments the version,
     * which addPlaceAtPosition alone does not.
     */
    public RCListItemInfo appendPlace(RCPlace myPlace){
        RCListItemInfo newListItem = addPlaceAtPosition(myPlace, getCount());
        incrementVersionAndLastModifiedDate();

        return newListItem;
    }

    /**
     * A position equal to the count appends, and a larger one returns null without any change. The
     * new stop takes the raw list color field, not getColor's default. Every stop from the
     * insertion point on is renumbered as its index plus one. Example: inserting at 1 into three
     * stops gives the old stops at 1, 2 and 3 the numbers 2, 3 and 4.
     */
    public RCListItemInfo addPlaceAtPosition (RCPlace myPlace, int position){
        RCListItemInfo newListItem;
        if (position <= getCount()) {
            newListItem = new RCListItemInfo();
            newListItem.setPlace(myPlace);
            newListItem.setColor(color); // Set default stop color to list color
            newListItem.dateAdded = System.currentTimeMillis() / 1000.0;
            itemInfoArray.add(position, newListItem);
            int index = position;
            while (index < getCount()) {
                RCListItemInfo item = itemInfoArray.get(index);
                index++;
                item.stopOrder = index;
            }
            updateLastModifiedDate();
        } else{
            newListItem=null;
        }
        return newListItem;
    }

    /**
     * Builds a new list in reverse order and numbers the stops from 1. Each stop's previous-leg
     * distance and travel time are cleared, because its predecessor has changed.
     */
    public void reverseStops(){
        ArrayList <RCListItemInfo> newInfoArray = new ArrayList<RCListItemInfo>();

        for (int i = getCount() - 1; i >= 0 ; i --) {
            RCListItemInfo item = itemInfoArray.get(i);
            item.previousStopDistance = null;
            item.previousStopTravelTime = null;
            item.stopOrder = newInfoArray.size() + 1;
            newInfoArray.add(item);
        }
        itemInfoArray.clear();
        itemInfoArray = newInfoArray;
    }

    /**
     * Out-of-range positions are ignored. Only the stops after the removed one shift, so they
     * alone are renumbered, each as its new index plus one.
     */
    public void deleteItemAtPosition (int position){
        RCListItemInfo item;

        if (position >= 0 && position < getCount()) {
            String placeUUID = itemInfoArray.get(position).getPlaceUUID();
            itemInfoArray.remove(position);
            if (position < getCount()) {
                int index = position;
                while (index < getCount()) {
                    item = itemInfoArray.get(index);
                    index++;
                    item.stopOrder = index;
                }
            }
            updateLastModifiedDate();
        }
    }

    /**
     * Only the span between the two indices changes position, so only that span is renumbered.
     * Example: moving index 0 to 2 in [A, B, C, D] gives [B, C, A, D], with numbers 1, 2 and 3 on
     * B, C and A, while D keeps 4.
     */
    public void moveItem(int fromIndex, int toIndex)
    {
        if (isValidIndex(fromIndex) && isValidIndex(toIndex))
        {
            RCListItemInfo item = itemInfoArray.get(fromIndex);
            itemInfoArray.remove(fromIndex);
            itemInfoArray.add(toIndex, item);
            int lowValue = Math.min(fromIndex, toIndex);
            int highValue = Math.max(fromIndex, toIndex);
            int i = lowValue;
            while (i <= highValue) {
                item = getItemForPosition(i);
                item.stopOrder = i + 1; // Set item order where human-readable index starts at 1
                i++;
            }
            updateLastModifiedDate();
        }
    }

    public Boolean isValidIndex(int index)
    {
        if ((index >= 0) && (index < itemInfoArray.size()))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Flips the checked state through logAndUpdateCheck instead of setting the field directly.
     * Out-of-range positions are ignored.
     */
    public void toggleCheckItemAtPosition (int position)
    {
        if (position >= 0 && position < getCount())
        {
            itemInfoArray.get(position).logAndUpdateCheck(!itemInfoArray.get(position).checked);
        }
    }
    public RCListItemInfo getItemForPosition (int position)
    {
        if (position >= 0 && position < getCount())
        {
            return itemInfoArray.get(position);
        } else
        {
            return null;
        }
    }

    /**
     * Returns the first stop with that place UUID. A place used by several stops only ever finds
     * its first occurrence.
     */
    public RCListItemInfo getItemForPlaceUUID (String uuid)
    {
        int position = 0;
        while (position < itemInfoArray.size())
        {
            RCListItemInfo item = itemInfoArray.get(position);
            if (item.getPlaceUUID().equals(uuid))
            {
                return item;
            } else
            {
                position++;
            }
        }

        return null;
    }

    public RCPlace getPlaceForIndex (int position)
    {
        if (position >= 0 && position < getCount())
        {
            return itemInfoArray.get(position).getPlace();
        } else
        {
            return null;
        }
    }


    /**
     * Matching is by item uuid, not by reference, so an equal-uuid copy of a stop finds the stored
     * stop's index. The method returns null when no stop matches.
     */
    public Integer getpositionForItem(RCListItemInfo item) {
        int i = 0;
        while (i < itemInfoArray.size()) {
            if (itemInfoArray.get(i).uuid.equals(item.uuid)) {
                return i;
            } else {
                i++;
            }
        }
        return null;
    }

    public RCListItemInfo getItemForItemUUID (String uuid) {
        int i = 0;
        RCListItemInfo item= null;

        while (i < itemInfoArray.size())
        {
            item = itemInfoArray.get(i);
            if (item.uuid.compareTo(uuid) == 0)
            {
                return item;
            }
            i++;
        }
        return null;
    }

    public void setUri(Uri uri){
        this.uri = uri;
    }
    public Uri getUri(){
        return uri;
    }

    /**
     * Adds up the polyline point counts of all stops. The list-level polylinePoints field is not
     * included.
     */
    @JsonIgnore
    public Integer getPolylinePointCount() {
        Integer count = 0;
        Iterator<RCListItemInfo> iterator = itemInfoArray.iterator();
        RCListItemInfo object;

        while (iterator.hasNext()) {
            object = iterator.next();
            count = count + object.getPolylinePoints().size();
        }
        return count;
    }

    public void clearPolyline() {
        Iterator<RCListItemInfo> iterator = itemInfoArray.iterator();
        RCListItemInfo object;

        while (iterator.hasNext()) {
            object=iterator.next();
            object.clearPolyLinePoints();
        }
    }

    /**
     * Sorts a copy, case-sensitively by item uuid, and leaves the stop order of the list itself
     * unchanged.
     */
    public List<RCListItemInfo> itemsSortedByUUID(){
        //sort items by uuid
        List<RCListItemInfo> serializeItemsArray = new ArrayList<RCListItemInfo>();
        serializeItemsArray.addAll(itemInfoArray);

        Collections.sort(serializeItemsArray, new Comparator<RCListItemInfo>() {
            public int compare(RCListItemInfo  o1, RCListItemInfo  o2) {
                return o1.uuid.compareTo(o2.uuid);
            }
        });

        return serializeItemsArray;
    }

    /**
     * Straight-line distance in meters from Location.distanceBetween, truncated to int. The method
     * returns null when either stop has no place.
     */
    public Integer getDistanceBetweenTwoItems(RCListItemInfo item1, RCListItemInfo item2) {
        float[] results = new float[1];
        if (item1.getPlace() != null && item2.getPlace() != null) {
            Location.distanceBetween(item1.getPlace().latitude, item1.getPlace().longitude, item2.getPlace().latitude, item2.getPlace().longitude, results);

            float distanceMeters = results[0];
            return (int)distanceMeters;
        }
        return null;
    }
    /**
     * The copy gets a new list UUID from the constructor, stop copies with new UUIDs, and version
     * 1. It shares this list's polylinePoints object rather than copying its contents. Sharing
     * roles, undo history and extended data are not carried over.
     */
    public RCPlaceList makeLocalCopyOfList(){
        RCPlaceList list = new RCPlaceList();
        list.displayName = this.displayName + " (copy)";
        list.color = this.color;
        list.setEstimatedStartTime(getEstimatedStartTime());
        list.polylinePoints = polylinePoints;
        for( int i = 0 ; i < itemInfoArray.size() ; i ++){
            RCListItemInfo item = getItemForPosition(i);
            if (item != null){
                list.appendItem(item.getItemCopyWithNewUUID());
            }
        }
        list.version = 1;
        list.updateLastModifiedDate();
        return list;
    }
    @JsonIgnore
    public Integer getUndoVersion(){
        if (undoArray.size() > 0){
            return undoArray.get(0).intValue();
        } else {
            return null;
        }
    }

    /**
     * Removes only the first matching entry, compared by Long value.
     */
    public void removeUndoVersion(Long versionNumber){
        for(int i = 0; i < undoArray.size() ; i ++){
            if (undoArray.get(i).equals(versionNumber)){
                undoArray.remove(i);
                break;

            }
        }
    }

    @JsonIgnore
    public Integer getRedoVersion(){
        if (redoArray.size() > 0){
            return redoArray.get(0).intValue();
        } else {
            return null;
        }
    }

    public void clearRedoArray(){
        redoArray.clear();
    }

    /**
     * New versions go to the front, and the oldest entries beyond five are dropped. Snapshots are
     * then kept only for versions still listed in either array. Example: undo [9, 8, 7, 6, 5] plus
     * 10 becomes [10, 9, 8, 7, 6], and the snapshot for 5 is discarded unless redo lists it.
     */
    public void addUndoVersion(Integer value){
        // Add the version to the undo array
        Long version = Long.valueOf(value);
        undoArray.add(0, version);

        // Limit the size to 5 entries
        while (undoArray.size() > 5){
            undoArray.remove(undoArray.size() - 1); // Remove last entry
        }

        // Rebuild the lastMaps array with the five versions (delete anything earlier)
        HashMap <Long, Object> newMaps = new HashMap<Long, Object>();
        //      Undo
        for(int i = 0 ; i < undoArray.size() ; i++){
            Long undoKey = undoArray.get(i);
            Map <String, Object> lastMap = (Map <String, Object> ) lastMapsAsMap.get(undoKey);
            if (lastMap != null){
                newMaps.put(undoKey, lastMap);
            }
        }
        //      Redo
        for(int i = 0 ; i < redoArray.size() ; i++){
            Long redoKey = redoArray.get(i);
            Map <String, Object> lastMap = (Map <String, Object> ) lastMapsAsMap.get(redoKey);
            if (lastMap != null){
                newMaps.put(redoKey, lastMap);
            }
        }
        lastMapsAsMap = newMaps; // Replace the current lastMapsAsMap object with the new one
    }

    /**
     * Keeps at most five entries, newest first. Unlike addUndoVersion, it leaves lastMapsAsMap
     * unpruned, so dropped redo snapshots linger until the next undo addition.
     */
    public void addRedoVersion(Integer value){
        // Add the version to the redo array
        Long version = Long.valueOf(value);
        redoArray.add(0, version);

        // Limit the size to 5 entries
        while (redoArray.size() > 5){
            redoArray.remove(redoArray.size() - 1); // Remove last entry
        }

    }

    /**
     * Undo needs both a listed version and a stored snapshot for it. After pruning or a lost save,
     * this returns false even though undoArray is non-empty.
     */
    public Boolean canUndo(){
        if (undoArray.size() > 0){
            Long oldVersion = undoArray.get(0);
            Object object = lastMapsAsMap.get(oldVersion);
            if (object != null){
                return true;
            }
        }
        return false;
    }

    public Boolean canRedo(){
        if (redoArray.size() > 0){
            Long oldVersion = redoArray.get(0);
            Object object = lastMapsAsMap.get(oldVersion);
            if (object != null){
                return true;
            }
        }
        return false;
    }


    /**
     * Builds a CSVExporter for this list on every call and returns its generated text.
     */
    @JsonIgnore
    public String getCSVExport(){
        CSVExporter exp= new CSVExporter(this);
        return exp.generateCSV();
    }

    /**
     * Compares the two sets of stop uuids while ignoring order. Both lists are copied, so the
     * callers' order is untouched. After a case-insensitive sort, the uuids must match exactly at
     * each index.
     */
    public static Boolean areStopsTheSame(ArrayList<RCListItemInfo> oldStops, ArrayList<RCListItemInfo> newStops){
        // Compare Old and New Stops
        if (oldStops.size() != newStops.size()){
            return false;
        }

        ArrayList <RCListItemInfo> firstStops = new ArrayList<>(oldStops);
        ArrayList <RCListItemInfo> secondStops = new ArrayList<>(newStops);

        // Sort both arrays by the stop's uuid
        sortListByUUID(firstStops);
        sortListByUUID(secondStops);

        for (int i = 0 ; i < firstStops.size() ; i ++)
        {
            RCListItemInfo firstStop = firstStops.get(i);
            RCListItemInfo secondStop = secondStops.get(i);
            if (!firstStop.uuid.equals(secondStop.uuid)){
                return false;
            }
        }
        return true;
    }
    /**
     * A change in stop count or in place order always forces recalculation. Otherwise the first
     * stop whose coordinates differ returns true at once. Every stop in both lists needs a
     * non-null place.
     */
    public static Boolean shouldRouteBeRecalculated(ArrayList<RCListItemInfo> oldStops, ArrayList<RCListItemInfo> newStops){
        Boolean shouldRecalculate = false;
        if (areStopsOrderedTheSame(oldStops, newStops)){
            for (int j = 0; j < oldStops.size(); j++) {
                Double firstLatitude = oldStops.get(j).getPlace().latitude;
                Double secondLatitude = newStops.get(j).getPlace().latitude;
                Double firstLongitude = oldStops.get(j).getPlace().longitude;
                Double secondLongitude = newStops.get(j).getPlace().longitude;
                // Coordinates are compared exactly. Example: a latitude moving from 37.2 to 37.9
                // triggers recalculation.
                if (firstLatitude.doubleValue() != secondLatitude.doubleValue() || firstLongitude.doubleValue() != secondLongitude.doubleValue()){
                    return true;
                }
            }
        }else{
            shouldRecalculate = true; // Route should be recalculated because the order of stops has changed
        }
        return shouldRecalculate;
    }

    /**
     * Sorts in place and ignores case. itemsSortedByUUID, by contrast, uses a case-sensitive
     * comparison.
     */
    public static void sortListByUUID(ArrayList<RCListItemInfo> items){
        Collections.sort(items, new Comparator<RCListItemInfo>() {
            @Override
            public int compare(RCListItemInfo item1, RCListItemInfo item2) {
                return item1.uuid.compareToIgnoreCase(item2.uuid);
            }
        });
    }

    /**
     * Compares place UUIDs rather than item uuids at each index. Two different stops at the same
     * places in the same order therefore count as the same order.
     */
    public static Boolean areStopsOrderedTheSame(ArrayList<RCListItemInfo> oldStops, ArrayList<RCListItemInfo> newStops){
        // Compare Old and New Stops
        if (oldStops.size() != newStops.size()){
            return false;
        }

        for (int i = 0 ; i < oldStops.size() ; i ++)
        {
            RCListItemInfo firstStop = oldStops.get(i);
            RCListItemInfo secondStop = newStops.get(i);
            if (!firstStop.getPlaceUUID().equals(secondStop.getPlaceUUID())){
                return false;
            }
        }
        return true;
    }
}
