/*
 * saveList writes the whole list as a JSON document plus summary columns, and getList reads the
 * document back. The listing queries read only the summary columns, so the saved lists and trash
 * screens never parse JSON. The trash only flips a flag on the row, and deleteList removes the
 * row. searchPlaces reads every list that is not in the trash, one document at a time. The cloud
 * directory is cached under one key in the meta table.
 */
package com.prironex.placemaker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The lists kept on the device: each list is one JSON document (Jackson) in Android's SQLite,
 * beside its name, version, stop count and dates for the saved lists screen. Lists moved to the
 * trash keep their row with the deleted flag set. The cloud directory last seen is cached as
 * JSON in the meta table.
 */
public class RCDatabase extends SQLiteOpenHelper {

    private static final String TAG = "RCDatabase";
    /**
     * The put and get methods for the cached directory must use this same key.
     */
    private static final String CACHED_META_KEY = "cachedListMetaData";

    /**
     * Unknown JSON fields are skipped rather than failing the read. Untyped whole numbers, such as
     * values in Object maps, come back as Long rather than Integer.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true);

    public RCDatabase(Context context) {
        // SQLiteOpenHelper runs onCreate only when the file is new, so table changes there reach
        // existing databases only if this version number rises.
        super(context, "placemaker.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns beside doc copy fields of the document so that lists can be sorted and shown
        // without parsing it.
        db.execSQL("CREATE TABLE lists (uuid TEXT PRIMARY KEY, name TEXT, version INTEGER, stops INTEGER,"
                + " modified INTEGER, opened INTEGER, deleted INTEGER DEFAULT 0, doc TEXT)");
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveList(RCPlaceList list) {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", list.uuid);
            values.put("name", list.getDisplayName());
            values.put("version", list.version);
            values.put("stops", list.getCount());
            values.put("modified", list.lastModifiedDateAsUnixTimeMillis);
            values.put("opened", list.lastOpenedDateAsUnixTimeMillis);
            // Saving always clears the trash flag, so saving a trashed list brings it back.
            values.put("deleted", 0);
            values.put("doc", mapper.writeValueAsString(list));
            // On the uuid primary key, CONFLICT_REPLACE removes any old row and inserts this one
            // whole, which makes the call an upsert.
            getWritableDatabase().insertWithOnConflict("lists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            // Errors are only logged; the caller cannot tell that nothing was stored.
            Log.d(TAG, "saveList " + e);
        }
    }

    public RCPlaceList getList(String uuid) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT doc FROM lists WHERE uuid = ?", new String[]{uuid})) {
            // Returns null both when no row matches and when the stored JSON fails to parse.
            return c.moveToFirst() ? mapper.readValue(c.getString(0), RCPlaceList.class) : null;
        } catch (Exception e) {
            Log.d(TAG, "getList " + e);
            return null;
        }
    }

    public String getMostRecentlyUsedListUUID() {
        ArrayList<ListMetaData> lists = getListsByMostRecentlyUsed();
        // This is null when there are no lists or every list is in the trash.
        return lists.isEmpty() ? null : lists.get(0).uuid;
    }

    public ArrayList<ListMetaData> getListsByMostRecentlyUsed() {
        return query("SELECT uuid, name, version, stops, modified FROM lists WHERE deleted = ? ORDER BY opened DESC", "0");
    }

    public ArrayList<ListMetaData> getDeletedListsByMostRecent() {
        // setDeleted stamps modified when a list is trashed, so the most recently trashed list
        // comes first.
        return query("SELECT uuid, name, version, stops, modified FROM lists WHERE deleted = ? ORDER BY modified DESC", "1");
    }

    /**
     * Both callers select the same five columns in the order read below. The flag is bound as the
     * text "0" or "1". Unlike getList, this method does not catch database errors.
     */
    private ArrayList<ListMetaData> query(String sql, String deleted) {
        ArrayList<ListMetaData> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{deleted})) {
            while (c.moveToNext()) {
                ListMetaData meta = new ListMetaData(c.getString(0));
                meta.name = c.getString(1);
                meta.localVersion = c.getInt(2);
                meta.stops = c.getInt(3);
                meta.localLastModifiedDateAsUnixTimeMillis = c.getLong(4);
                result.add(meta);
            }
        }
        return result;
    }

    public void moveListToTrash(String uuid) {
        setDeleted(uuid, 1);
    }

    public void restoreList(String uuid) {
        setDeleted(uuid, 0);
    }

    private void setDeleted(String uuid, int deleted) {
        ContentValues values = new ContentValues();
        values.put("deleted", deleted);
        // Restoring a list also gives it a fresh modified time.
        values.put("modified", System.currentTimeMillis());
        getWritableDatabase().update("lists", values, "uuid = ?", new String[]{uuid});
    }

    public void deleteList(String uuid) {
        // Unlike moveListToTrash, this removes the row, so getList returns null afterwards.
        getWritableDatabase().delete("lists", "uuid = ?", new String[]{uuid});
    }

    public ArrayList<ListMetaData> getCachedListMetaData() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM meta WHERE key = ?", new String[]{CACHED_META_KEY})) {
            if (c.moveToFirst()) {
                // The anonymous TypeReference keeps the element type, so the items become
                // ListMetaData rather than plain maps.
                return mapper.readValue(c.getString(0), new TypeReference<ArrayList<ListMetaData>>() {});
            }
        } catch (Exception e) {
            Log.d(TAG, "getCachedListMetaData " + e);
        }
        // The result is empty both when nothing is cached and when the cached JSON fails to parse.
        return new ArrayList<>();
    }

    public void putCachedListMetaData(ArrayList<ListMetaData> listMetaData) {
        try {
            ContentValues values = new ContentValues();
            values.put("key", CACHED_META_KEY);
            values.put("value", mapper.writeValueAsString(listMetaData));
            getWritableDatabase().insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Log.d(TAG, "putCachedListMetaData " + e);
        }
    }

    /**
     * Places of the lists on the device (not in the trash) whose name, address or postal code
     * holds the text, each place once.
     */
    public ArrayList<RCPlace> searchPlaces(String text) {
        ArrayList<RCPlace> places = new ArrayList<>();
        HashMap<String, RCPlace> seen = new HashMap<>();
        // The search text is lowercased once; contains lowercases each field. For example, "Main"
        // matches the address "12 main st".
        String lower = text.toLowerCase(Locale.ROOT);
        // Lists come most recently opened first, so when a place appears in several lists the copy
        // from the most recently opened list is kept.
        for (ListMetaData meta : getListsByMostRecentlyUsed()) {
            // Each list is parsed in full, so the cost grows with the number of stops across all
            // lists.
            RCPlaceList list = getList(meta.uuid);
            if (list == null) {
                continue;
            }
            for (RCListItemInfo item : list.getListItems()) {
                RCPlace place = item.getPlace();
                if (place != null && !seen.containsKey(place.uuid) && (contains(place.displayName, lower)
                        || contains(place.formattedAddress, lower) || contains(place.postalCode, lower))) {
                    seen.put(place.uuid, place);
                    places.add(place);
                }
            }
        }
        return places;
    }

    private static boolean contains(String value, String lowerText) {
        // A null field never matches, and empty search text matches every non-null field.
        return value != null && value.toLowerCase(Locale.ROOT).contains(lowerText);
    }
}
