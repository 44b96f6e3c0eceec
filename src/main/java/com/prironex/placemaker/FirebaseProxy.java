/*
 * Syncs place lists with a Firebase Realtime Database through a lazily created singleton that
 * reports results only to two registered listener objects. A list lives under l/<uuid> as
 * short-keyed maps: m for metadata, d for items, places, extended data and color, c for per-item
 * checked flags and colors, u for collaborators; a/<uid> is each user's directory and x holds
 * invitations. differentialCloudUpdate reads l/<uuid>/m first, then picks a no-op, a delta write,
 * a full put, a download or a conflict callback. Directory and invitation loads fan out one
 * metadata read per list and join them with Tasks.whenAll.
 */
package com.prironex.placemaker;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FirebaseProxy {
    /**
     * Volatile so that the double-checked locking in getInstance never hands a thread a reference
     * to a half-built instance.
     */
    private static volatile FirebaseProxy sSoleInstance;
    /**
     * Receives every list sync result, version change and log event; most callbacks check it for
     * null before calling, and removeListener clears it.
     */
    private OnFirebaseProxyListCompletionListener listener;
    /**
     * Receives directory and invitation results from getListsFromArray and
     * getListsFromInvitations, and their error reports.
     */
    private OnFirebaseProxyDirectoryCompletionListener directoryListener;

    /**
     * Static root reference shared by every path below; it is assigned inside the locked block of
     * getInstance, so it is set before the first instance is returned.
     */
    private static DatabaseReference mDatabase;
    /**
     * Non-null only while a getList read is outstanding; getList returns early while it is set, so
     * overlapping download requests are dropped rather than queued.
     */
    private OnCompleteListener<DataSnapshot> onGetListCompleteListener;

    /**
     * The one version listener currently attached; listenForVersionChanges and
     * cancelListenForVersionChanges both need this same object to detach it.
     */
    private ValueEventListener valueEventListenerForListVersion;
    /**
     * UUID whose m/v node the version listener watches, or null when no listener is attached.
     */
    private String listUUIDForValueEventListener;

    public String getListUUIDForValueEventListener() {
        return listUUIDForValueEventListener;
    }

    public void setDirectoryListener(OnFirebaseProxyDirectoryCompletionListener directoryListener) {
        this.directoryListener = directoryListener;
    }

    /**
     * Filled by getListMetaData callbacks in completion order, cleared at the start of
     * getListsForUser, and handed whole to directoryListener once every read has finished.
     */
    ArrayList<ListMetaData> getListsFromArrayResults = new ArrayList<>();
    /**
     * Cleared by getInvitationsForUser and filled from the joined task results, so lists that were
     * deleted or unreadable appear here as null entries.
     */
    ArrayList<ListMetaData> getListMetaDataFromInvitations = new ArrayList<>();
    /**
     * Push keys of every matching invitation, passed on with the metadata so a caller can remove
     * them afterwards through deleteInvitations.
     */
    HashSet<String> invitationPushKeys = new HashSet<>();

    /**
     * Only getInstance calls this, and it does so only while the instance field is still null, so
     * a second construction by any other route throws.
     */
    private FirebaseProxy() {
        if (sSoleInstance != null) {
            // Prevent reflection attack
            throw new RuntimeException("Use the getInstance() method");
        }

    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both passed the outer check from each creating an instance.
     */
    public static FirebaseProxy getInstance() {
        if (sSoleInstance == null) { // if there is no instance available... create new one
            synchronized (FirebaseProxy.class) {
                if (sSoleInstance == null) sSoleInstance = new FirebaseProxy();
                mDatabase = FirebaseDatabase.getInstance().getReference();
            }
        }

        return sSoleInstance;
    }

    public void setListener(OnFirebaseProxyListCompletionListener listener) {
        this.listener = listener;
    }

    private static final String TAG = "FirebaseProxy";

    public void removeListener() {
        this.listener = null;
    }


    /**
     * Keeps at most one version listener on l/<uuid>/m/v. Each call first removes the listener
     * on the previous UUID, the same one or another. Each version change is passed to the list
     * listener narrowed to int.
     */
    public void listenForVersionChanges(String listUUID) {

        // Only one listener reference is kept, so the previous one must be detached first;
        // otherwise it would stay attached with no way left to remove it.
        if (listUUIDForValueEventListener != null){
            cancelListenForVersionChanges(listUUIDForValueEventListener);
        }
        // Watches only the version number, not the whole list, so an update anywhere else in the
        // list fires nothing unless the writer also bumps m/v.
        DatabaseReference listVersionRef = mDatabase.child("l").child(listUUID).child("m").child("v");
        this.listUUIDForValueEventListener = listUUID;
        // The anonymous listener captures the listUUID parameter, so each callback reports the
        // UUID it was attached for.
        valueEventListenerForListVersion = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Whole numbers come back from the database as Long; a missing node, such as a
                // list replaced by the deleted marker, gives null and nothing is reported.
                Long newVersion = (Long) dataSnapshot.getValue();
                if (newVersion != null) {
                    Integer version = newVersion.intValue();
                    if (listener != null) {
                        listener.updatedVersionOnServer(listUUID, version);
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Item failed, log a message
                Log.d(TAG, "listenForVersionChanges error = " + databaseError.getMessage());
            }
        };
        // A value listener fires once with the current value and then on each change, so the list
        // listener hears the present version straight away.
        listVersionRef.addValueEventListener(valueEventListenerForListVersion);
    }

    /**
     * The path is rebuilt from the argument, so callers pass the watched UUID, which
     * getListUUIDForValueEventListener returns.
     */
    public void cancelListenForVersionChanges(String listUUID) {
        DatabaseReference listVersionRef = mDatabase.child("l").child(listUUID).child("m").child("v");
        if (valueEventListenerForListVersion != null) {
            listVersionRef.removeEventListener(valueEventListenerForListVersion);
            // Clearing the UUID tells listenForVersionChanges there is nothing to detach next
            // time; the listener object itself is left in the field.
            this.listUUIDForValueEventListener = null;
        }
    }

    /**
     * Put a list in the cloud.  A user who can write replaces the whole list; a user who can
     * only comment updates just the comments and the version metadata.
     *
     * @param list - the list to put in the cloud
     * @param email - the email of the current user
     */
    public void putList(RCPlaceList list, String email) {
        // A null email, or a user who can neither write nor comment, sends nothing and produces no
        // callback at all.
        if (email != null && list.canUserWrite(email)) {
            putList(list);
        } else if (email != null && list.canUserComment(email)) {
            putListForCommenterOnly(list);
        }
    }

    /**
     * Full overwrite: setValue replaces the whole l/<uuid> node, so any key missing from
     * createSparseListMap, such as an unpublished p flag, is removed from the cloud.
     */
    public void putList(RCPlaceList list) {
        // A version of 0 also produces no listener callback, so the caller receives no signal that
        // nothing was sent.
        if (list.version > 0) { //can't push list with version == 0 to cloud.
            if (listener != null) {
                listener.logEvent("putList",null);
            }
            // The completion callback runs after the server has accepted or refused the write, so
            // success handling happens only on a confirmed write.
            mDatabase.child("l").child(list.uuid).setValue(createSparseListMap(list), new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        Log.d(TAG, "pushList Completed error = " + databaseError.toString());
                        // Permission denied goes to its own callback so the caller can treat a
                        // read-only list separately from other sync errors.
                        switch (databaseError.getCode()) {
                            // Permission denied is raised when the database rules refuse the
                            // write, for example for a user without write rights on this list.
                            case DatabaseError.PERMISSION_DENIED:
                                if (listener != null){
                                    listener.putListPermissionsError(list);
                                }
                                break;
                            default:
                                if (listener != null) {
                                    Error error = new Error(databaseError.getMessage());
                                    listener.syncError(error);
                                }
                                break;
                        }
                    } else {
                        Log.d(TAG, "pushList Success!");
                        // Called only after the server confirms the write; on any error this is
                        // skipped.
                        list.updateLastFirebaseStatusSuccess();

                        if (listener != null) {
                            listener.syncCompletedPut("put");
                        }

                    }
                }
            });
        }
    }

    /**
     * Writes only c and the version and timestamp in m, leaving the places, items, name and
     * collaborators untouched, which a user with only comment rights can do.
     */
    public void putListForCommenterOnly(RCPlaceList list) {

        if (listener != null) {
            listener.logEvent("putListForCommenterOnly", null);
        }

        // Paired with flattenMapEntry below: {"c":{"0":{"c":true}},"m":{"v":7}} becomes "c/0/c" ->
        // true and "m/v" -> 7.
        Map<String, Object> combinedUpdates = new HashMap<>();
        combinedUpdates.put("c", createSparseCommentsMap(list));
        combinedUpdates.put("m", createSparseListMetaMapForCommenters(list));

        // Slash paths make updateChildren set only those leaves; passing the nested maps instead
        // would replace all of c and m, wiping the name and stop count.
        Map<String, Object> flattenedCombinedUpdates = flattenMapEntry("", combinedUpdates);

        DatabaseReference dataRef = mDatabase.child("l").child(list.uuid);

        Map<String, Object> childUpdates = new HashMap<>();
        // A null value from an unchecked item, such as "c/1/c" -> null, is kept here and deletes
        // that child in the cloud.
        for (Map.Entry<String, Object> entry : flattenedCombinedUpdates.entrySet()) {
            childUpdates.put(entry.getKey(), entry.getValue());
        }
        dataRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference reference) {
                if (databaseError == null) {
                    Log.d(TAG, "putListForCommenterOnly DONE");
                    list.updateLastFirebaseStatusSuccess();

                    if (listener != null) {
                        listener.syncCompletedPut("putListForCommenterOnly");
                        listener.logEvent("putListForCommenterOnly",null);
                    }

                } else {
                    Log.d(TAG, "putListForCommenterOnly FAILED");
                    Error error = new Error(databaseError.getMessage());
                    if (listener != null) {
                        listener.syncError(error);
                        listener.logEvent("putListForCommenterOnly_failure " + databaseError.getMessage(),null);
                    }
                }
            }
        });

    }



    /**
     * Copies one level only: keys of the direct children map to their getValue results, which are
     * nested Maps or Lists for subtrees; a missing node gives an empty map.
     */
    private HashMap<String, Object> getMapFromDataSnapshot(DataSnapshot dataSnapshot) {
        HashMap<String, Object> resultMap = new HashMap<>();
        Iterable<DataSnapshot> mapContents = dataSnapshot.getChildren();
        for (DataSnapshot mapEntry: mapContents){
            resultMap.put(mapEntry.getKey(), mapEntry.getValue());
        }
        return resultMap;
    }

    /**
     * The database hands back whole-number values such as 40.0 as Long 40, so these are widened
     * back to Double; null passes through as null, and any other type throws ClassCastException.
     */
    private Double getDoubleFromUnknownValue(Object object){
        if (object instanceof Long)
            return ((Long) object).doubleValue();
        else
            return (Double) object;
    }
    /**
     * Builds a list from a plain nested map with the same layout that createSparseListMap writes,
     * parsing the same fields that getList reads from a snapshot.
     */
    public RCPlaceList getListFromMap(String uuid, Map<String, Object> listMap){

            RCPlaceList currentList = new RCPlaceList(uuid);

            Map<String, Object> listMetaMap = (Map<String, Object>) listMap.get("m");
            currentList.lastModifiedDateAsUnixTimeMillis = (Long) listMetaMap.get("l");
            Long versionLong = (Long) listMetaMap.get("v");
            if (versionLong != null) { //won't be null unless disaster.  should test for this
                currentList.version = versionLong.intValue();
            }
            // The publish flag is set only for an explicit true; absent or false leaves the list
            // unpublished.
            if (listMetaMap != null && listMetaMap.get("p") != null && ((boolean) listMetaMap.get("p")) == true) {
                currentList.fb3PublishReadOnly = true;
            }

            currentList.setDisplayName((String) listMetaMap.get("n"));

            // d must be present with both p and i, because the loops below iterate them without
            // null checks.
            Map<String, Object> listDataMap = (Map<String, Object>) listMap.get("d");
            Map<String, Object> cloudPlaces = (Map<String, Object>) listDataMap.get("p");

            HashMap<String, RCPlace> placeMap = new HashMap<>();

            // Places are keyed by their own UUID so that items, which refer to a place only by
            // UUID, can be joined to them below.
            for (Map.Entry<String, Object> mapItem : cloudPlaces.entrySet()) {
                String placeUUID = mapItem.getKey();
                RCPlace place = new RCPlace(placeUUID);
                Map<String, Object> cloudPlace = (Map<String, Object>) mapItem.getValue();
                place.displayName = (String) cloudPlace.get("n");
                place.formattedAddress = (String) cloudPlace.get("a");
                place.postalCode = (String) cloudPlace.get("p");
                place.notes = (String) cloudPlace.get("o");
                place.phoneNumber = (String) cloudPlace.get("f");
                place.website = (String) cloudPlace.get("w");
                place.hours = (String) cloudPlace.get("h");
                place.latitude = getDoubleFromUnknownValue(cloudPlace.get("la"));
                place.longitude = getDoubleFromUnknownValue(cloudPlace.get("lo"));
                place.displayLatitude = getDoubleFromUnknownValue(cloudPlace.get("da"));
                place.displayLongitude = getDoubleFromUnknownValue(cloudPlace.get("do"));
                placeMap.put(place.uuid, place);
            }

            // The items were written as an ArrayList, and the database returns nodes with keys 0,
            // 1, 2 as a List, hence this cast.
            ArrayList<Map<String, Object>> cloudItems = (ArrayList<Map<String, Object>>) listDataMap.get("i");
            ArrayList<RCListItemInfo> additionalListInfoItems = new ArrayList<>();
            for (int i = 0; i < cloudItems.size(); i++) {
                Map<String, Object> itemMap = cloudItems.get(i);
                RCListItemInfo item = new RCListItemInfo();
                // An item whose place UUID is not in d/p is still added, with a null place.
                item.setPlace(placeMap.get((String) itemMap.get("p")));
                // Stop orders are one-based: the item at index 0 gets stopOrder 1, the third item
                // gets 3.
                item.stopOrder = i + 1;
                Long colorLong = (Long) itemMap.get("i");
                if (colorLong != null){
                    item.setColor(colorLong.intValue());
                }
                additionalListInfoItems.add(item);
            }

            // Comments are keyed by item position as a string, so key "2" applies to the third
            // item; positions at or beyond the item count are ignored.
            Map<String, Object> cloudComments = (Map<String, Object>) listMap.get("c");
            if (cloudComments != null) {
                for (Map.Entry<String, Object> mapItem : cloudComments.entrySet()) {
                    // A key that is not a decimal integer throws NumberFormatException here.
                    Integer position = Integer.parseInt(mapItem.getKey());
                    if (position != null && position < additionalListInfoItems.size()) {
                        // A comment may be a map with c and i, or a bare Boolean; for the bare
                        // form an empty map stands in so the lookups below return null.
                        Map<String, Object> commentMap = mapItem.getValue() instanceof Map ? (Map<String, Object>) mapItem.getValue() : new HashMap<>();
                        Boolean checked = (Boolean) commentMap.get("c");
                        if (checked != null && checked == true) {
                            additionalListInfoItems.get(position).checked = true;
                        } else if (mapItem.getValue() instanceof Boolean){
                            Boolean checked2 = (Boolean)mapItem.getValue();
                            if (checked2 != null && checked2 == true) {
                                additionalListInfoItems.get(position).checked = true;
                            }
                        }
                        // A color in the comment overrides any color already read from d/i for the
                        // same item.
                        Long colorLong = (Long) commentMap.get("i");
                        if (colorLong != null){
                            additionalListInfoItems.get(position).setColor(colorLong.intValue());
                        }
                    }
                }

            }

            //Extended map
            HashMap<String, Object> cloudExtended = (HashMap<String, Object>) listDataMap.get("x");

            //Background color
            Object color = listDataMap.get("c");

            // The background color is accepted as either Long or Integer; any other type, or no
            // value at all, leaves the list color unchanged.
            if (color instanceof Long) {
                if (color != null) {
                    currentList.color = ((Long) color).intValue();
                }
            } else {
                if (color instanceof Integer) {
                    if (color != null) {
                        currentList.color = ((Integer) color).intValue();
                    }
                }
            }

            currentList.setListItems(additionalListInfoItems);

            currentList.setExtendedMap(cloudExtended);

            currentList.setUser2Map((Map<String, Object>) listMap.get("u"));

            // The raw map is kept on the list alongside the parsed fields.
            currentList.saveMapAsLastMap(listMap);

            return currentList;
    }


    /**
     * Clearing the marker lets the next getList call start a new read.
     */
    private void onGetListFinished() {

            this.onGetListCompleteListener = null;
    }


    /**
     * Without a listener or a UUID nothing is read and no callback is made.
     */
    public void getList(String listUUID) {
        if (listener != null && listUUID != null) {
            final DatabaseReference dataRef = mDatabase.child("l").child(listUUID);
            listener.logEvent("getList",null);
            // The log event above is sent even when this call is then dropped because an earlier
            // read is still running.
            if (onGetListCompleteListener != null) {
                return;
            }
            onGetListCompleteListener = new OnCompleteListener<DataSnapshot>() {

                @Override
                public void onComplete(Task<DataSnapshot> task) {

                    // An unsuccessful task, such as a refused or failed read, is reported with a
                    // fixed message; parse problems are reported separately by the catch below.
                    if (task.isSuccessful()) {
                        DataSnapshot snapshot = task.getResult();
                        RCPlaceList currentList = new RCPlaceList(listUUID);
                        try {

                            // Parsing throws on any missing or mistyped required field, and every
                            // throw becomes a syncError callback through the catch below.
                            currentList.lastModifiedDateAsUnixTimeMillis = (Long) snapshot.child("m").child("l").getValue();

                            Long versionLong = (Long) snapshot.child("m").child("v").getValue();

                            if (versionLong != null) { //won't be null unless disaster.  should test for this
                                currentList.version = versionLong.intValue();
                            } else {
                                // deleteList replaces l/<uuid> with the string "deleted", so that
                                // value tells a deleted list apart from one that never existed.
                                if ("deleted".equals(snapshot.getValue())) {
                                    throw new Exception("List deleted on cloud. Copy the cloud to save a new version.");
                                } else {
                                    throw new Exception("List not on cloud.");
                                }
                            }
                            currentList.setDisplayName((String) snapshot.child("m").child("n").getValue());
                            Long colorLong = (Long) snapshot.child("d").child("c").getValue();
                            if (colorLong != null){
                                currentList.color = colorLong.intValue();
                            }

                            Iterable<DataSnapshot> listGlobalPlacesSnapshot = snapshot.child("d").child("p").getChildren();
                            Boolean fb3PublishReadOnly;
                            // Checking exists first keeps a missing flag from being unboxed as
                            // null in the comparison below.
                            if (snapshot.child("m").child("p").exists()) {
                                fb3PublishReadOnly = (Boolean) snapshot.child("m").child("p").getValue();
                                if (fb3PublishReadOnly == true) {
                                    currentList.fb3PublishReadOnly = true;
                                }
                            }
                            HashMap<String, RCPlace> placeMap = new HashMap<>();
                            for (DataSnapshot child : listGlobalPlacesSnapshot) {
                                String placeUUID = child.getKey();
                                RCPlace place = new RCPlace(placeUUID);
                                place.displayName = (String) child.child("n").getValue();
                                place.formattedAddress = (String) child.child("a").getValue();
                                place.postalCode = (String) child.child("p").getValue();
                                place.notes = (String) child.child("o").getValue();
                                place.phoneNumber = (String) child.child("f").getValue();
                                place.website = (String) child.child("w").getValue();
                                place.hours = (String) child.child("h").getValue();
                                place.latitude = getDoubleFromUnknownValue(child.child("la").getValue());
                                place.longitude = getDoubleFromUnknownValue(child.child("lo").getValue());
                                place.displayLatitude = getDoubleFromUnknownValue(child.child("da").getValue());
                                place.displayLongitude = getDoubleFromUnknownValue(child.child("do").getValue());
                                placeMap.put(placeUUID, place);
                            }

                            // Unlike getListFromMap, items are read as snapshot children, whose
                            // keys are the positions "0", "1" and so on.
                            Iterable<DataSnapshot> listPlacesSnapshot = snapshot.child("d").child("i").getChildren();
                            ArrayList<RCListItemInfo> additionalListInfoItems = new ArrayList<>();
                            for (DataSnapshot child : listPlacesSnapshot) {
                                // The key gives the one-based stop order: key "4" yields stopOrder
                                // 5.
                                Integer position = Integer.parseInt(child.getKey());

                                RCListItemInfo listItemInfo = new RCListItemInfo();
                                if (position != null) {
                                    listItemInfo.stopOrder = position + 1;
                                }
                                // Items whose place UUID is missing from d/p are left out, so the
                                // result can hold fewer items than the cloud.
                                RCPlace place = placeMap.get((String) child.child("p").getValue());
                                if (place != null) {
                                    listItemInfo.setPlace(place);
                                    Long color2 = (Long) child.child("i").getValue();
                                    if (color2 != null){
                                        listItemInfo.setColor(color2.intValue());
                                    }
                                    additionalListInfoItems.add(listItemInfo);
                                }

                                // Travel time and distance from the previous stop are stored as
                                // whole numbers and read as Long; absent values leave the
                                // defaults.
                                Long tValue = (Long) child.child("t").getValue();
                                if (tValue != null) {
                                    listItemInfo.previousStopTravelTime = tValue.intValue();
                                }
                                Long dValue = (Long) child.child("d").getValue();
                                if (dValue != null) {
                                    listItemInfo.previousStopDistance = dValue.intValue();
                                }
                                // dateAdded may come back as Long or Double;
                                // getDoubleFromUnknownValue handles both and yields null when
                                // absent.
                                Double daValue = getDoubleFromUnknownValue(child.child("da").getValue());
                                if (daValue != null) {
                                    listItemInfo.dateAdded = daValue;
                                }
                            }

                            // Comment keys index into the kept items; a key at or past their count
                            // is skipped.
                            Iterable<DataSnapshot> listCommentsSnapshot = snapshot.child("c").getChildren();
                            for (DataSnapshot child : listCommentsSnapshot) {
                                Integer position = Integer.parseInt(child.getKey());
                                // The size check keeps get from throwing IndexOutOfBoundsException
                                // when there are more comments than kept items.
                                if (position < additionalListInfoItems.size()) {
                                    if (child.child("c") != null) {
                                        Boolean checked = (Boolean) child.child("c").getValue();
                                        if (checked != null && checked == true) {
                                            RCListItemInfo listItemInfo = additionalListInfoItems.get(position);
                                            if (listItemInfo != null) {
                                                listItemInfo.checked = true;
                                            }
                                        } else if (child.getValue() instanceof Boolean){
                                            Boolean checked2 = (Boolean)child.getValue();
                                            if (checked2 != null && checked2 == true) {
                                                RCListItemInfo listItemInfo = additionalListInfoItems.get(position);
                                                if (listItemInfo != null) {
                                                    listItemInfo.checked = true;
                                                }
                                            }
                                        }
                                    }
                                    // A comment color overrides a color read from d/i for the same
                                    // position.
                                    if (child.child("i") != null) {
                                        Long color2 = (Long) child.child("i").getValue();
                                        if (color2 != null) {
                                            additionalListInfoItems.get(position).setColor(color2.intValue());
                                        }
                                    }
                                }
                            }
                            currentList.setListItems(additionalListInfoItems);

                            // Only the first level of d/x is split into entries; deeper values
                            // stay as the Maps or Lists the SDK returns.
                            HashMap<String, Object> cloudExtended = getMapFromDataSnapshot(snapshot.child("d").child("x"));

                            currentList.setExtendedMap(cloudExtended);

                            //user2 map for collaboration
                            DataSnapshot user2Map = snapshot.child("u");
                            HashMap<String, Object> collaborationMap = getMapFromDataSnapshot(user2Map);

                            currentList.setUser2Map(collaborationMap);

                            // Stored as a map of the list's top-level keys m, d, c and u.
                            currentList.saveMapAsLastMap(getMapFromDataSnapshot(snapshot));

                            currentList.updateLastFirebaseStatusSuccess();


                            Log.d(TAG, "List downloaded");

                            // Reaching this point means every required field parsed; only then is
                            // the downloaded list handed to the listener.
                            listener.syncCompleteNewerListOnServer(currentList);
                            listener.logEvent("getList",null);

                        } catch (Exception exceptionThrown) {
                            Error error = new Error(exceptionThrown.toString());
                            listener.syncError(error);
                            Log.d(TAG, exceptionThrown.toString());
                        }
                    } else {
                        Log.d(TAG, "Error Downloading List.");
                        if (listener != null) {
                            listener.syncError(new Error("Error Downloading List."));
                        }
                    }

                    // Runs after success, parse failure and read failure alike, so a failed
                    // download does not block later getList calls.
                    onGetListFinished();
                }
            };

            // get() performs one read and completes the task once, so this listener fires exactly
            // once per started read.
            dataRef.get().addOnCompleteListener(onGetListCompleteListener);
        }
    }

    /**
     * Redeems a trial code stored at codes/<code>: it turns the code into an expiry date for the
     * listener and then removes the code.
     */
    public void checkCode(String code) {
        if (listener != null && code != null) {
            final DatabaseReference dataRef = mDatabase.child("codes").child(code);
            listener.logEvent("checkCode",null);
            dataRef.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // The customer code defaults to an empty string when the node has none.
                    String customerCode;
                    if (snapshot.child("customerCode").exists()) {
                        customerCode = (String)snapshot.child("customerCode").getValue();
                    } else {
                        customerCode = "";
                    }

                    // days takes precedence over date when both exist.
                    if (snapshot.child("days").exists()) {
                        Long days = (Long) snapshot.child("days").getValue();

                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        // Adds calendar days to the current moment: a days value of 30 yields now
                        // plus 30 days at the same clock time, rolling into later months as
                        // needed.
                        c.add(Calendar.DATE, days.intValue());

                        listener.trialCodeRetrieved(c.getTime(), customerCode);
                    } else if (snapshot.child("date").exists()) {
                        String dateString = (String) snapshot.child("date").getValue();
                        // The date string is read as month/day/year in the device's default time
                        // zone; a string that fails to parse reports a problem message instead.
                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                        Date date;
                        try {
                            date = format.parse(dateString);
                            listener.trialCodeRetrieved(date, customerCode);
                        } catch (ParseException e) {
                            listener.displayMessage("Problem retrieving code.");
                        }

                    } else {
                        listener.displayMessage("Invalid code.");
                    }

                    // The code node is removed after every outcome, including invalid and
                    // unparseable ones, so checking the same code again finds nothing and reports
                    // Invalid code.
                    snapshot.getRef().setValue(null);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Error error = new Error(databaseError.toString());
                    listener.syncError(error);
                    Log.d(TAG, databaseError.toString());
                }

            });
        }
    }

    /**
     * Reads from the cloud whether the backup routing engine is enabled.
     *
     */
    public void getEnableBackupRoutingEngine(){
        // Without a listener there is nowhere to send the answer, so no read is made.
        if (listener == null){
            return;
        }
        final DatabaseReference dataRef = mDatabase.child("z");
        listener.logEvent("getEnableBackupRoutingEngine",null);
        dataRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Only z/a is consulted; when it is absent no callback is made and the app keeps
                // whatever setting it already has.
                if (snapshot.child("a").exists()) {
                    Boolean enable = (Boolean) snapshot.child("a").getValue();
                    if (listener != null) {
                        listener.updateEnableBackupRoutingEngine(enable);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Error error = new Error(databaseError.toString());
                listener.syncError(error);
                Log.d(TAG, databaseError.toString());
            }

        });
    }

    /**
     *  data source updates on cloud.  Using differential updates when possible.
     */
    public void differentialCloudUpdate(RCPlaceList list, String email) {

        // The completion source connects getVersion's callback to the decision logic below;
        // getVersion runs last, after the listeners are attached.
        TaskCompletionSource<DataSnapshot> task = new TaskCompletionSource();
        Task<DataSnapshot> dataSnapshotTask = task.getTask();
        dataSnapshotTask.addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object result) {


                if (list == null) {
                    return;
                }

                // getVersion never sets an exception; a cancelled read arrives here as a null
                // snapshot, so the failure listener below is not reached from that path.
                DataSnapshot snapshot = (DataSnapshot) result;
                if (snapshot == null) {
                    // Without cloud metadata the whole list is sent, using the overload that skips
                    // the email permission check.
                    putList(list); //The cloud version could not be read.
                } else {
                    // The snapshot is l/<uuid>/m, so v and l here are the cloud version and
                    // last-modified time.
                    Long cloudVersion = null;
                    Long cloudTimestamp = 0L;

                    Map<String, Object> previouslySentList = null;

                    // previouslySentList is the map the list kept for the cloud's current version;
                    // it is the base against which deltas are computed.
                    if (snapshot.child("v") != null) { //if this is not nil get last sent list and use value
                        cloudVersion = (Long) snapshot.child("v").getValue();
                        if (cloudVersion != null) {
                            previouslySentList = list.getLastMapForVersion(cloudVersion);
                        }
                    }
                    if (snapshot.child("l") != null) {
                        cloudTimestamp = (Long) snapshot.child("l").getValue();
                    }


                    // No stored map for the cloud version: compare versions only. Local 8, cloud 6
                    // puts; local 6, cloud 6 does nothing and sends no callback; local 6, cloud 9
                    // downloads.
                    if (previouslySentList == null && cloudVersion != null) { //History gone. Cloud version could be higher or lower than version.
                        // A null local version falls to the else branch and downloads the cloud
                        // list.
                        if (list.version != null && cloudVersion <= list.version) {
                            if (cloudVersion == null || list.version > cloudVersion) {
                                //history is gone and cloud is older: copy this list to the cloud.
                                putList(list, email);
                            }
                        } else { //cloud is newer...copy from cloud
                            getList(list.uuid);
                        }
                    } else if (cloudVersion != null &&
                            list.lastFirebaseVersion != null &&           // this is not our first upload for this list on this device
                            list.lastFirebaseLastModifiedDateAsUnixTimeMillis != null &&
                            list.version.longValue() == list.lastFirebaseVersion.longValue() &&   // no changes from what we have as last version on firebase
                            list.lastFirebaseVersion.longValue() == cloudVersion.longValue() &&   // no changes to firebase from what we have the last version
                            list.lastFirebaseLastModifiedDateAsUnixTimeMillis.longValue() == cloudTimestamp.longValue()) {
                        //the cloud version is the same as the previous cloud version.  No need to update version.
                        list.updateLastFirebaseStatusSuccess();
                        // Nothing changed locally or in the cloud since the last upload from this
                        // device, so no write is made and the listener only hears the cache is
                        // current.
                        if (listener != null) {
                            listener.syncCompletedCacheCurrent("cache current");
                            listener.logEvent("diffCloudUpdate_cache_current",null);
                        }
                    } else if (list.lastFirebaseVersion != null && //Make the differential update if there is no conflict
                            list.lastFirebaseLastModifiedDateAsUnixTimeMillis != null && //This list has been uploaded previously from this device
                            list.version > list.lastFirebaseVersion && //There are local changes
                            cloudVersion != null && cloudVersion.longValue() == list.lastFirebaseVersion.longValue() && //No changes on cloud
                            cloudTimestamp.longValue() == list.lastFirebaseLastModifiedDateAsUnixTimeMillis.longValue()) { //No changes on cloud
                        //we can write deltas to the cloud.

                        Map<String, Object> listMetaData = (Map<String, Object>)previouslySentList.get("m");
                        // Reaching this branch requires a non-null cloud version with a stored map
                        // for it, so previouslySentList and its metadata are present.
                        Long oldCloudVersion = (Long)listMetaData.get("v");
                        Long oldCloudTimestamp = (Long)listMetaData.get("l");

                        //Make sure the last sent map matches the cloud metadata
                        if (cloudVersion != null && cloudVersion.longValue() == oldCloudVersion.longValue()
                                && cloudTimestamp.longValue() == oldCloudTimestamp.longValue()) {

                            // Delta example: last upload version 7, local version 9, cloud still
                            // version 7 with the same timestamp; only the paths that differ from
                            // the version 7 map are written.
                            Map<String, Object> combinedUpdates = createSparseListMap(list);

                            // Deletes are keys present in the old map but absent from the new one;
                            // updates are keys that are new or whose values changed.
                            HashMap<String, Object> deleteMap = getKeysToDelete(combinedUpdates, previouslySentList);
                            HashMap<String, Object> updateMap = getKeysToUpdate(combinedUpdates, previouslySentList);

                            // A full put is cheaper when the deltas touch more keys than the whole list has
                            int currentKeyCount = flattenMapEntry("", combinedUpdates).size();
                            // Lists are leaves in the flattening, so a changed d/i array counts as
                            // one key and is sent whole.
                            Map<String, Object> flattenedDeleteMap = flattenMapEntry("", deleteMap);
                            Map<String, Object> flattenedUpdateMap = flattenMapEntry("", updateMap);
                            int keysToUpdate = flattenedDeleteMap.size() + flattenedUpdateMap.size();
                            // A full list that flattens to 40 leaves with 3 deletes and 5 updates
                            // sends a delta of 8 paths; 45 changed paths would exceed 40 and
                            // trigger a full put instead.
                            if (keysToUpdate > currentKeyCount) {
                                putList(list, email);
                            } else {

                                DatabaseReference dataRef = mDatabase.child("l").child(list.uuid);

                                // Delete and update paths come from disjoint keys at each level,
                                // so no path is written twice.
                                Map<String, Object> flattenedCombinedUpdates = new HashMap<String, Object>();
                                for (Map.Entry<String, Object> entry : flattenedDeleteMap.entrySet()) {
                                    flattenedCombinedUpdates.put(entry.getKey(), null);
                                }
                                for (Map.Entry<String, Object> entry : flattenedUpdateMap.entrySet()) {
                                    flattenedCombinedUpdates.put(entry.getKey(), entry.getValue());
                                }

                                // A multi-path updateChildren is applied atomically, so the cloud
                                // never holds half of the delta.
                                dataRef.updateChildren(flattenedCombinedUpdates, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference reference) {
                                        if (databaseError == null) {
                                            Log.d(TAG, "DIFFERENCES DONE");
                                            list.updateLastFirebaseStatusSuccess();

                                            if (listener != null) {
                                                listener.syncCompletedDifferential("differential");
                                                listener.logEvent("diffCloudUpdate_differential", null);
                                            }
                                        } else {
                                            Log.d(TAG, "DIFFERENCES FAILED");
                                            Error error = new Error(databaseError.getMessage());
                                            if (listener != null) {
                                                listener.syncError(error);
                                                listener.logEvent("diffCloudUpdate_failure " + databaseError.getMessage(), null);
                                            }
                                        }
                                    }
                                });
                            }
                        } 
                        else {
                            // The stored map's version or timestamp no longer matches the cloud,
                            // so a delta could be applied to the wrong base; the listener decides
                            // instead.
                            Log.d(TAG, "VERSIONS DON'T MATCH.  CONFLICT");
                            if (listener != null) {
                                listener.conflictError(list, "", cloudVersion, cloudTimestamp);
                                listener.logEvent("diffCloudUpdate_conflictError", null);
                            }
                        }
                    } else if (cloudVersion == null ||
                            cloudVersion <= list.version) {
                        // Reached when a stored map exists but the versions or timestamps rule out
                        // a no-op or a delta, or when the cloud has no version, as for a list
                        // never uploaded.
                        putList(list, email);
                    }

                    else { //cloud version is newer than this version
                        // The cloud holds a higher version than this device, so the cloud copy is
                        // downloaded rather than overwritten.
                        if (cloudVersion != null && cloudVersion > list.version) {
                            getList(list.uuid);
                        }
                    }
                }
            }
        });
        dataSnapshotTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                Log.d(TAG, "FAILED");
            }
        });



        // Starts the metadata read that completes the task and drives the decision logic above.
        getVersion(list,task);
    }

    /**
     * Recursively turns nested maps into slash paths: {"m":{"v":3,"n":"A"}} with an empty prefix
     * becomes "m/v" -> 3 and "m/n" -> "A". Empty nested maps add nothing, and non-map values,
     * Lists included, become leaves.
     */
    private HashMap<String, Object> flattenMapEntry(String mapName, Object object) {
        HashMap<String, Object> resultMap = new HashMap<>();
        if (object instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) object;
            Set<Map.Entry<String, Object>> entrySet = map.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                // The empty prefix marks the top level, so no leading slash is added to top-level
                // keys.
                if (!mapName.isEmpty()) { //Not the top of the map
                    resultMap.putAll(flattenMapEntry(mapName + "/" + entry.getKey(), entry.getValue()));
                } else { //Top level keys
                    resultMap.putAll(flattenMapEntry(entry.getKey(), entry.getValue()));
                }
            }
        } else { //Not a map
            resultMap.put(mapName, object);
        }
        return resultMap;
    }

    /**
     * Left is the new map and right the map sent before. Left {"m":{"v":9,"n":"A"}} against right
     * {"m":{"v":7,"n":"A"}} yields {"m":{"v":9}}.
     */
    private HashMap<String, Object> getKeysToUpdate(Map<String, Object> leftMap, Map<String, Object> rightMap) {
        HashMap<String, Object> modMap = new HashMap<>();
        MapDifference<String, Object> diff = Maps.difference(leftMap, rightMap);

        if (!diff.areEqual()) {
            // Keys that exist only in the new map are taken whole, subtrees included.
            for (Map.Entry<String, Object> entry : diff.entriesOnlyOnLeft().entrySet()) {
                modMap.put(entry.getKey(), entry.getValue());
            }
        }
        if (!diff.areEqual()) {
            for (Map.Entry<String, MapDifference.ValueDifference<Object>> entry : diff.entriesDiffering().entrySet()) {
                MapDifference.ValueDifference<Object> difference = entry.getValue();

                //Need to differentiate a value that is a map and one that is not
                if (difference.leftValue() instanceof Map && difference.rightValue() instanceof Map) {
                    // When both sides are maps, the recursion keeps only the changed leaves, and
                    // an empty result is dropped so unchanged subtrees add no keys.
                    Map<String, Object> leftMapValue = (Map<String, Object>)difference.leftValue();
                    Map<String, Object> rightMapValue = (Map<String, Object>)difference.rightValue();

                    if (leftMapValue != null && rightMapValue != null) {
                        HashMap<String, Object> modMapValue = getKeysToUpdate(leftMapValue, rightMapValue);
                        if (modMapValue != null && modMapValue.size() > 0) {
                            modMap.put(entry.getKey(), modMapValue);
                        }
                    }
                } else  { //Not equal
                    // A changed non-map value, or a value whose type changed between map and
                    // non-map, is sent whole.
                    modMap.put(entry.getKey(), difference.leftValue());
                }
            }
        }

        return modMap;
    }

    /**
     * Returns a nested map whose null leaves mark keys to remove. Left {"c":{"0":{}}} against
     * right {"c":{"0":{},"1":{}}} yields {"c":{"1":null}}, which flattens to "c/1" -> null.
     */
    private HashMap<String, Object> getKeysToDelete(Map<String, Object> leftMap, Map<String, Object> rightMap) {
        HashMap<String, Object> delMap = new HashMap<>();
        MapDifference<String, Object> diff = Maps.difference(leftMap, rightMap);

        if (!diff.areEqual()) {
            // Keys that exist only in the old map are marked null; differing non-map values are
            // left to getKeysToUpdate, which overwrites them.
            for (Map.Entry<String, Object> entry : diff.entriesOnlyOnRight().entrySet()) {
                delMap.put(entry.getKey(),null);
            }
        }

        if (!diff.areEqual()) {
            for (Map.Entry<String, MapDifference.ValueDifference<Object>> entry : diff.entriesDiffering().entrySet()) {
                MapDifference.ValueDifference<Object> difference = entry.getValue();

                //Need to differentiate a value that is a map and one that is not
                if (difference.leftValue() instanceof Map && difference.rightValue() instanceof Map) {
                    Map<String, Object> leftMapValue = (Map<String, Object>)difference.leftValue();
                    Map<String, Object> rightMapValue = (Map<String, Object>)difference.rightValue();

                    //If both map values are null, no need to get difference
                    if (leftMapValue != null && rightMapValue != null) {
                        // Recursing only into map pairs lets a removed leaf deep in a subtree be
                        // deleted without rewriting the rest of that subtree.
                        HashMap<String, Object> delMapValue = getKeysToDelete(leftMapValue, rightMapValue);
                        if (delMapValue != null && delMapValue.size() > 0) {
                            delMap.put(entry.getKey(),delMapValue);
                        }
                    }
                }
            }
        }
        return delMap;
    }

    /*****
     * Remove a list from the directory of a specific user
     */
    public void deleteListInDirectoryOnly(String uuid, String uid ) {

        // Only the directory entry a/<uid>/<uuid> is removed; the list data under l/<uuid> stays
        // untouched.
        DatabaseReference dataRef = mDatabase;

        Map<String, Object> childUpdates = new HashMap<>();

        // A null value in updateChildren deletes that path.
        childUpdates.put("a/" + uid + "/" + uuid, null);

        dataRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference reference) {
                if (databaseError == null) {
                    Log.d(TAG, "DONE");
                    listener.deleteListCompleted(null);
                } else {
                    Log.d(TAG, "FAILED");
                    Error error = new Error(databaseError.getMessage());
                    listener.deleteListError(error);
                }
            }
        });

    }

    /***********
     * Delete a list in the directory for the current user and mark the list deleted by replacing it with "deleted".
     */
    public void deleteList(String uuid, String uid ) {

        // Both paths go in one update, so the directory entry is removed and the tombstone written
        // together.
        DatabaseReference dataRef = mDatabase;

        Map<String, Object> childUpdates = new HashMap<>();

        childUpdates.put("a/" + uid + "/" + uuid, null);
        // The "deleted" string replaces the whole list; getList recognises it and getListMetaData
        // drops directory entries that point to it.
        childUpdates.put("l/" + uuid, "deleted");

        dataRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference reference) {
                if (databaseError == null) {
                    Log.d(TAG, "DONE");
                    listener.deleteListCompleted(null);
                } else {
                    Log.d(TAG, "FAILED");
                    Error error = new Error(databaseError.getMessage());
                    listener.deleteListError(error);
                }
            }
        });

    }

    public boolean canUserWriteToList(FirebaseUser user, RCPlaceList list) {

        // A null list cannot be written.
        if (list != null) {
            // A locked list refuses writes regardless of the user.
            if (list.isLocked()) {
                return false;
            } else if (user == null && list.getUser2Array().size() == 0 ) {
                // Without a signed-in user, writing is allowed only when the list has no
                // collaborators.
                return true;
            } else if (user != null && list.canUserWrite(user.getEmail())) {
                // A signed-in user needs write rights for their email on the list.
                return true;
            }
        }

        return false;
    }

    public boolean canUserCommentOnList(FirebaseUser user, RCPlaceList list) {
        // Unlike canUserWriteToList, a null list allows commenting.
        if (list == null) {
            return true;
        } else if (list.isLocked()) {
            return false;
        } else if (user == null && list.getUser2Array().size() == 0) {
            // Without a signed-in user, commenting is allowed only when the list has no
            // collaborators; a null user on a shared list falls through to false.
            return true;
        } else if (user != null) {
           return list.canUserComment(user.getEmail());
        }
        return false;
    }

    private void getVersion(final RCPlaceList list, TaskCompletionSource<DataSnapshot> task) {
        // Reads only the metadata node, which is enough to compare versions and timestamps without
        // downloading the list.
        final DatabaseReference dataRef = mDatabase.child("l").child(list.uuid).child("m");

        dataRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // For a missing list the snapshot has a null value, so differentialCloudUpdate
                // sees no version and takes the put branch.
                task.setResult(dataSnapshot);
                Log.d(TAG, "getVersion completed");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read completes the task with null instead of an exception, which
                // differentialCloudUpdate treats as an unreadable cloud version.
                task.setResult(null);
                Log.d(TAG, "getVersion error " + databaseError.toString());

            }
        });
    }

    /**
     * Looks up user entries under u whose e field equals the email; the matching keys are only
     * logged and nobody is notified.
     */
    public void getUIDForUser(String email) {
        final Query dataRef = mDatabase.child("u").orderByChild("e").equalTo(email);

        dataRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Iterable<DataSnapshot> uids = dataSnapshot.getChildren();
                for (DataSnapshot uid : uids) {
                    Log.d(TAG,uid.getKey());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, databaseError.toString());

            }
        });
    }

    public void getInvitationsForUser(String email) {
        // Both collections are cleared before the query, so results from an earlier call are not
        // reported again.
        getListMetaDataFromInvitations.clear();
        invitationPushKeys.clear();

        // inviteUserToList stores emails in lower case, so lowering the query email lets
        // invitations match regardless of its case.
        final Query dataRef = mDatabase.child("x").orderByChild("e").equalTo(email.toLowerCase());

        // A single read is taken; invitations created after it are not seen until the next call.
        dataRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Iterable<DataSnapshot> invitations = dataSnapshot.getChildren();
                HashSet<String> listUUIDs = new HashSet<>();
                // Duplicate invitations to one list collapse in the UUID set, while every push key
                // is kept: two invitations to list A and one to B give two UUIDs and three keys.
                for (DataSnapshot invitation : invitations) {
                    String listUUID = invitation.child("l").getValue(String.class);
                    listUUIDs.add(listUUID);
                    invitationPushKeys.add(invitation.getKey());
                    Log.d(TAG,listUUID);
                }
                // Metadata is then fetched for each distinct invited list.
                getListsFromInvitations(listUUIDs);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Cancellation is reported to the directory listener, not to the list listener.
                Error error = new Error("getInvitationsForUser " + databaseError.getMessage());

                directoryListener.listsFromCloudError(error);
                listener.logEvent("getInvitationsForUser_failure" + databaseError.getMessage(), null);

            }
        });
    }

    /**
     * Starts one metadata read per invited list and reports once all have finished; any read that
     * fails with an error other than permission denied fails the whole batch.
     */
    private void getListsFromInvitations(final HashSet<String> listUUIDs) {
        final ArrayList<Task<ListMetaData>> tasks = new ArrayList<>();

        for (String listUUID : listUUIDs) {
            TaskCompletionSource<ListMetaData> task = new TaskCompletionSource<>();
            getListMetaDataForInvitations(listUUID, task);
            tasks.add(task.getTask());
        }

        // whenAll succeeds only when every task succeeds; a task completed with a null result
        // still counts as a success.
        final Task<Void> task = Tasks.whenAll(tasks);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG,"DONE");
                // Results follow the set's iteration order, not the order in which invitations
                // were created.
                for (Task<ListMetaData> task : tasks) {
                    ListMetaData result = task.getResult();
                    getListMetaDataFromInvitations.add(result);
                }

                // The invitations are reported only when a directory listener is set; otherwise
                // the collected data stays in the fields.
                if (directoryListener != null){
                    directoryListener.getInvitationsCompleted(getListMetaDataFromInvitations, invitationPushKeys);
                    listener.logEvent("getListsForUser_success", null);
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Error error = new Error(e.getMessage());
                Log.d(TAG,"FAILED");
                directoryListener.listsFromCloudError(error);
                listener.logEvent("getListsForUser_failure" + e.getMessage(), null);
            }
        });

    }

    /**
     * Each user gets a separate invitation write; nothing reports when they have all finished.
     */
    public void inviteUsersToList(HashSet<ListUsersMetaData> usersSet, String listUUID) {
        for (ListUsersMetaData users: usersSet) {
            inviteUserToList(users.email, listUUID);
        }
    }

    private void inviteUserToList(String email, String listUUID) {
        DatabaseReference dataRef = mDatabase;
        // push() creates a new unique key for the invitation without a round trip to the server.
        String inviteKey = dataRef.child("x").push().getKey();

        // The email and list UUID go in one multi-path update, so an invitation never appears with
        // only one of its two fields.
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("x/" + inviteKey + "/e", email.toLowerCase());
        childUpdates.put("x/" + inviteKey + "/l",listUUID);

        dataRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    Log.d(TAG, "error = " + databaseError.getMessage());
                }
            }
        });
    }

    /**
     * Adds the list to the user's directory without a completion listener, so nothing reports
     * failure.
     */
    public void putListForUser(String listUUID, String uid) {
        mDatabase.child("a").child(uid).child(listUUID).setValue(true);
    }

    public void getListsForUser(final String uid) {
        // Cleared here and filled by getListMetaData, so results from an earlier directory load
        // are not reported twice.
        getListsFromArrayResults.clear();

        final DatabaseReference dataRef = mDatabase.child("a").child(uid);

        final ArrayList<String> listUUIDs = new ArrayList<>();

        // Reads the directory once; its keys are the list UUIDs and their values are ignored.
        dataRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.d(TAG, snapshot.toString());
                Iterable<DataSnapshot> list = snapshot.getChildren();
                for (DataSnapshot item : list) {
                    String key = item.getKey();
                    listUUIDs.add(key);
                }
                // Each UUID found is then resolved to its metadata, and only when all are done is
                // the directory listener called.
                getListsFromArray(uid, listUUIDs);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Error error = new Error(databaseError.getMessage());
                Log.d(TAG, "FAILED");
                directoryListener.listsFromCloudError(error);
                listener.logEvent("getListsForUser_cancelled", null);
                Log.d(TAG, databaseError.toString());

            }
        });

    }

    /**
     * Adds several lists to a user's directory in one update and, on success, reloads the
     * directory so directoryListener receives the new set.
     */
    public void addListsForUser(final String uid, ArrayList<String> lists) {

        DatabaseReference dataRef = mDatabase.child("a");

        Map<String, Object> childUpdates = new HashMap<>();

        // Paths are relative to a, so each key /<uid>/<uuid> sets a/<uid>/<uuid> to true.
        for (String list : lists){
            childUpdates.put("/" + uid + "/" + list, true);
        }

        dataRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference reference) {
                if (databaseError == null) {
                    Log.d(TAG, "ADDED LISTS DONE");
                    getListsForUser(uid);
                } else {
                    Log.d(TAG, "ADDED LISTS  FAILED");
                }
            }
        });


    }

    /**
     * Removes invitations by push key, typically the keys gathered by getInvitationsForUser, in a
     * single multi-path update under x.
     */
    public void deleteInvitations(HashSet<String> keySet) {
        DatabaseReference dataRef = mDatabase.child("x");
        final Map<String, Object> childUpdates = new HashMap<>();
        for (String key : keySet) {
            //Each key is the push key of an invitation
            childUpdates.put(key, null);
        }

        //Remove the invitations from the cloud
        dataRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Log.d(TAG, "deleteInvitations DONE");
                } else {
                    Log.d(TAG, "deleteInvitations FAILED");
                }

            }
        });

    }

    /**
     * Starts one metadata read per directory UUID and reports the shared results list once all
     * reads have finished.
     */
    private void getListsFromArray(final String uid, ArrayList<String> listUUIDs) {
        final ArrayList<Task<ListMetaData>> tasks = new ArrayList<>();

        for (String uuid: listUUIDs) {
            TaskCompletionSource<ListMetaData> task = new TaskCompletionSource<>();
            getListMetaData(uid, uuid, task);
            tasks.add(task.getTask());
        }

        // A failure of any one read that is not a permission error fails the whole batch, and the
        // error path below runs instead.
        final Task<Void> task = Tasks.whenAll(tasks);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG,"DONE");
                // The reported list holds only lists that resolved to metadata; null task results
                // were never added to it.
                if (directoryListener != null && getListsFromArrayResults != null){
                    directoryListener.getListsFromCloud(getListsFromArrayResults);
                    listener.logEvent("getListsForUser_success", null);
                } else {
                    Log.d(TAG,"getListsFromArray Error");
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Error error = new Error(e.getMessage());
                Log.d(TAG,"FAILED");
                directoryListener.listsFromCloudError(error);
                listener.logEvent("getListsForUser_failure" + e.getMessage(), null);
            }
        });
    }

    /**
     * Completes the task with metadata for one directory entry, or with null after dropping an
     * entry that points at a missing, deleted or unreadable list.
     */
    private void getListMetaData(final String uid, final String listUUID, final TaskCompletionSource<ListMetaData> task) {
        DatabaseReference dataRef = mDatabase.child("l").child(listUUID).child("m");
        dataRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Success!");
                ListMetaData listMetaData = new ListMetaData(listUUID);

                // A list replaced by "deleted" has no m child, so its metadata reads as null and
                // the stale directory entry is removed.
                if (dataSnapshot.getValue() == null){
                    FirebaseProxy.mDatabase.child("a").child(uid).child(listUUID).setValue(null); //get rid of reference to deleted list and return null
                    task.setResult(null);
                    return;
                }

                Object name = dataSnapshot.child("n").getValue();
                if (name != null) {
                    listMetaData.name = name.toString();
                }
                // A missing timestamp defaults to 0 so callers always have a number to compare.
                Long ts = (Long)dataSnapshot.child("l").getValue();
                if (ts != null) {
                    listMetaData.firebaseLastModifiedDateAsUnixTimeMillis = ts;
                } else {
                    listMetaData.firebaseLastModifiedDateAsUnixTimeMillis = 0L;
                }
                Long version = (Long)dataSnapshot.child("v").getValue();
                if (version != null) {
                    listMetaData.firebaseVersion = version.intValue();
                }
                // The stop count is stored only when nonzero, so an absent value leaves the
                // default.
                Object stops = dataSnapshot.child("s").getValue();
                if (stops != null) {
                    listMetaData.stops = ((Long) stops).intValue();
                }
                task.setResult(listMetaData);
                // Only successful lookups are added to the shared results; null results never
                // reach it.
                getListsFromArrayResults.add(listMetaData);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A read refused by permissions is treated like a deleted list: the directory
                // entry is dropped and the batch continues.
                if (databaseError.getCode() == DatabaseError.PERMISSION_DENIED){
                    FirebaseProxy.mDatabase.child("a").child(uid).child(listUUID).setValue(null); //get rid of reference to deleted list and return null.  Means we don't have permission to read this list.
                    task.setResult(null);
                } else {
                    Exception exception = new Exception("Database error. " + databaseError.getMessage());
                    task.setException(exception);
                }

            }
        });

    }

    /**
     * Like getListMetaData, but it leaves no trace in getListsFromArrayResults and never edits the
     * user's directory.
     */
    private void getListMetaDataForInvitations(final String listUUID, final TaskCompletionSource<ListMetaData> task) {
        DatabaseReference dataRef = mDatabase.child("l").child(listUUID).child("m");
        dataRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Success!");
                // Name and timestamp are parsed before the version check, but a missing version
                // discards them.
                ListMetaData listMetaData = new ListMetaData(listUUID);
                Object name = dataSnapshot.child("n").getValue();
                if (name != null) {
                    listMetaData.name = name.toString();
                }
                Long ts = (Long)dataSnapshot.child("l").getValue();
                if (ts != null) {
                    listMetaData.firebaseLastModifiedDateAsUnixTimeMillis = ts;
                } else {
                    listMetaData.firebaseLastModifiedDateAsUnixTimeMillis = 0L;
                }
                // A list deleted since the invitation has no version: it is left out like an unreadable one.
                if (dataSnapshot.child("v").getValue() == null) {
                    task.setResult(null);
                    return;
                }
                // Safe to unbox here because the null case returned above.
                listMetaData.firebaseVersion = ((Long)dataSnapshot.child("v").getValue()).intValue();
                Object stops = dataSnapshot.child("s").getValue();
                if (stops != null) {
                    listMetaData.stops = ((Long) stops).intValue();
                }

                task.setResult(listMetaData);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Exception exception = new Exception("Database error. " + databaseError.getMessage());
                // A permission error yields a null result instead of failing the whole batch of
                // invitations.
                if (databaseError.getCode() == DatabaseError.PERMISSION_DENIED) { //if we have unauthorized access to list we probably need to clean out the invitations directory.
                    Log.d(TAG, databaseError.getDetails());
                    task.setResult(null);
                } else {
                    task.setException(exception);
                }

            }
        });

    }

    /**
     * Builds the full nested map for l/<uuid>; putList writes it whole and differentialCloudUpdate
     * diffs it against the map sent before.
     */
    public Map<String, Object> createSparseListMap(RCPlaceList list) {
        HashMap<String, Object> combinedUpdates = new HashMap<>();
        combinedUpdates.put("m", createSparseListMetaMap(list));
        combinedUpdates.put("d", createSparseDataMap(list));
        // The comments map has an entry for every item, so c is left out only when the list has no
        // items.
        Map<String, Object> commentsMap = createSparseCommentsMap(list);
        if (commentsMap != null && commentsMap.size() > 0) {
            combinedUpdates.put("c", commentsMap);
        }
        // u is always written; whatever getUser2Map returns goes in as is.
        combinedUpdates.put("u", list.getUser2Map());

        return combinedUpdates;
    }

    private Map<String, Object> createSparseListMetaMap(RCPlaceList list) {
        HashMap<String, Object> listMeta = new HashMap<>();
        // An empty name is left out, so a full put removes any name previously stored.
        if (!list.getDisplayName().isEmpty()) {
            listMeta.put("n", list.getDisplayName());
        }

        // A stop count of zero is left out; getListMetaData then keeps its default when reading.
        if (list.getCount() != 0) {
            listMeta.put("s", list.getCount().longValue());
        }
        // Version and timestamp are always written because the sync decisions compare both.
        listMeta.put("v", list.version.longValue());

        listMeta.put("l", list.lastModifiedDateAsUnixTimeMillis);

        // The publish flag is written only when true; since putList replaces the whole node,
        // clearing it locally removes it from the cloud.
        if (list.fb3PublishReadOnly) {
            listMeta.put("p", true);
        }

        return listMeta;
    }

    /**
     * Only the two fields a commenter's update needs to advance the version; other metadata is
     * left as the cloud has it.
     */
    private Map<String, Object> createSparseListMetaMapForCommenters(RCPlaceList list) {
        HashMap<String, Object> listMeta = new HashMap<>();
        listMeta.put("v", list.version.longValue());
        listMeta.put("l", list.lastModifiedDateAsUnixTimeMillis);
        return listMeta;
    }

    /**
     * Items, places and extended data are always present; the background color only when it is
     * set.
     */
    private Map<String, Object> createSparseDataMap(RCPlaceList list) {
        HashMap<String, Object> listData = new HashMap<>();

        listData.put("i", createSparseListItemsMap(list));
        listData.put("p", createSparseListPlacesMap(list));
        listData.put("x", createSparseListExtendedMap(list));

        if (list.color != null){
            listData.put("c",list.color.longValue());
        }

        return listData;
    }

    /**
     * The extended map is written as the list returns it, with no filtering.
     */
    private HashMap<String, Object> createSparseListExtendedMap(RCPlaceList list) {
        return list.getExtendedMap();
    }

    /**
     * Items are written in position order as a list, which the database stores under keys "0", "1"
     * and so on.
     */
    private ArrayList<HashMap> createSparseListItemsMap(RCPlaceList list) {
        ArrayList<HashMap> listItems = new ArrayList<>();

        for (int i = 0; i < list.getCount(); i++) {
            RCListItemInfo listItemInfo = list.getItemForPosition(i);
            HashMap<String, Object> listItem = new HashMap<>();
            // Item colors are not written here; createSparseCommentsMap writes them under
            // c/<position>/i.
            listItem.put("p",listItemInfo.getPlaceUUID());
            listItem.put("d",listItemInfo.previousStopDistance);
            listItem.put("t",listItemInfo.previousStopTravelTime);
            listItem.put("da", listItemInfo.dateAdded);
            listItems.add(listItem);
        }
        return listItems;
    }

    /**
     * Two items, the first checked and the second unchecked with color 3, give
     * {"0":{"c":true},"1":{"c":null,"i":3}}.
     */
    private Map<String, Object> createSparseCommentsMap(RCPlaceList list) {
        HashMap<String, Object> listComments = new HashMap<>();

        for (int i = 0; i < list.getCount(); i++) {
            RCListItemInfo listItemInfo = list.getItemForPosition(i);
            HashMap<String, Object> listComment = new HashMap<>();
            // Every position gets an entry even when it is unchecked and has no color, so a null c
            // can clear a flag stored earlier.
            listComments.put(Integer.toString(i), listComment);
            // Under updateChildren the null c deletes the stored flag; under setValue a null
            // simply leaves the key absent.
            if (listItemInfo.checked) {
                listComment.put("c", true);
            } else {
                //Add null to cloud as a way to get rid of comment.
                listComment.put("c", null);
            }
            // A null color is left out, so a color already in the cloud stays under the commenter
            // update.
            Integer color = listItemInfo.getColor();

            if (color != null){
                listComment.put("i",color.longValue());
            }
        }

        return listComments;
    }

    private Map<String, Object> createSparseListPlacesMap(RCPlaceList list) {
        HashMap<String, Object> listPlaces = new HashMap<>();
        // Every place in the list's place map is written, whether or not an item refers to it.
        Map<String, RCPlace> placeMap = list.getPlaceMap();

        Set<String> thisListPlaceKeys = placeMap.keySet();
        for (String key : thisListPlaceKeys) {
            RCPlace place = placeMap.get(key);
            Map<String, Object> placeMapToUpload = createSparsePlaceMap(place);
            // Keyed by the place's own UUID, which is how items refer to places and how both
            // readers look them up.
            listPlaces.put(place.uuid, placeMapToUpload);
        }
        return listPlaces;
    }

    /**
     * Empty strings and zero coordinates are omitted. A coordinate of exactly 0.0 is therefore not
     * stored and reads back as null; a display coordinate read back as null is omitted again.
     */
    private Map<String, Object> createSparsePlaceMap(RCPlace place) {
        HashMap<String, Object> placeMap = new HashMap<>();

        if (place.displayName != null && !place.displayName.isEmpty()) {
            placeMap.put("n", place.displayName);
        }

        if (place.formattedAddress != null && !place.formattedAddress.isEmpty()) {
            placeMap.put("a", place.formattedAddress);
        }

        if (place.postalCode != null && !place.postalCode.isEmpty()) {
            placeMap.put("p", place.postalCode);
        }

        if (place.notes != null && !place.notes.isEmpty()) {
            placeMap.put("o", place.notes);
        }

        if (place.phoneNumber != null && !place.phoneNumber.isEmpty()) {
            placeMap.put("f", place.phoneNumber);
        }

        if (place.website != null && !place.website.isEmpty()) {
            placeMap.put("w", place.website);
        }

        if (place.hours != null && !place.hours.isEmpty()) {
            placeMap.put("h", place.hours);
        }

        // The comparison uses the unboxed double, so -0.0 also counts as zero and is left out.
        if (place.latitude != null && place.latitude != 0) {
            placeMap.put("la", place.latitude);
        }

        if (place.longitude != null && place.longitude != 0) {
            placeMap.put("lo", place.longitude);
        }

        if (place.displayLatitude != null && place.displayLatitude != 0) {
            placeMap.put("da", place.displayLatitude);
        }

        if (place.displayLongitude != null && place.displayLongitude != 0) {
            placeMap.put("do", place.displayLongitude);
        }

        if (place.placeStopTime != null && place.placeStopTime != 0){
            placeMap.put("s",place.placeStopTime);
        }

        return placeMap;
    }

    public void putError(String errorMessage) {
        DatabaseReference dataRef = mDatabase;
        // push() creates a new unique key, so each reported error gets its own node under errors.
        String errorKey = dataRef.child("errors").push().getKey();
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("errors/" + errorKey + "/platform", "android");
        // The version string is the build's version name followed by its version code in
        // parentheses.
        childUpdates.put("errors/" + errorKey + "/version", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");

        childUpdates.put("errors/" + errorKey + "/stringValue", errorMessage);

        // One multi-path update writes all three fields together; failures are only logged.
        dataRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    Log.d(TAG, "error = " + databaseError.getMessage());
                }
            }
        });
    }
}
