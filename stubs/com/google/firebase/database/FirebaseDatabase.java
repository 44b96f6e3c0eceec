/*
 * Replacement for Firebase Realtime Database's FirebaseDatabase (the real one is a server): the
 * database is a JSON tree kept in this process as nested maps. A node is never changed once
 * stored; each write copies the maps on its path, so snapshots keep the tree as it was. Values are
 * stored normalized (whole numbers as Long, other numbers as Double, lists as children "0".."n-1",
 * nulls and empty maps dropped). Value listeners fire when the value at their path (or query)
 * changes. Callbacks are posted to the main looper, like the real SDK. Permission rules are not
 * simulated. When the system property placemaker.firebase.file names a file, the tree is loaded
 * from it at first use and saved to it after each change. It starts empty.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final String TAG = "FirebaseDatabase";
    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private DatabaseError failNextWrite;
    private final File file;

    private static class Registration {
        Query query;
        ValueEventListener listener;
        Object last;
    }

    private FirebaseDatabase() {
        String name = System.getProperty("placemaker.firebase.file");
        file = name == null || name.isEmpty() ? null : new File(name);
        if (file != null && file.length() > 0) {
            try {
                root = normalize(new ObjectMapper().readValue(file, Map.class));
            } catch (IOException e) {
                throw new RuntimeException("Cannot read " + file, e);
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** Test aid: drops the instance with its in-memory tree and listeners (the file, if any, stays). */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /** Test aid: the next write is not applied and its completion receives this error. */
    public synchronized void setFailNextWrite(DatabaseError error) {
        failNextWrite = error;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The node a query sees: the node at its path, its children filtered when equalTo is set. */
    synchronized Object read(Query query) {
        Object node = root;
        for (String key : split(query.path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        if (query.equalTo == null || !(node instanceof Map)) {
            return node;
        }
        Map<String, Object> filtered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            Object value = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get(query.orderBy) : null;
            if (query.equalTo.equals(value)) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered.isEmpty() ? null : filtered;
    }

    synchronized void addListener(Query query, ValueEventListener listener) {
        Registration registration = new Registration();
        registration.query = query;
        registration.listener = listener;
        registration.last = read(query);
        registrations.add(registration);
        deliver(registration, registration.last);
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(query.path));
    }

    private void deliver(Registration registration, Object node) {
        DataSnapshot snapshot = new DataSnapshot(registration.query.getRef(), node);
        post(() -> {
            synchronized (this) {
                if (!registrations.contains(registration)) {
                    return;
                }
            }
            registration.listener.onDataChange(snapshot);
        });
    }

    /**
     * Applies updates (paths relative to ref mapped to values; null deletes) as one change, then
     * reports to listener and/or task on the main looper.
     */
    void write(DatabaseReference ref, Map<String, Object> updates, DatabaseReference.CompletionListener listener,
               com.google.android.gms.tasks.TaskCompletionSource<Void> task) {
        Map<List<String>, Object> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : updates.entrySet()) {
            normalized.put(split(ref.path + "/" + entry.getKey()), normalize(entry.getValue()));
        }
        DatabaseError error;
        synchronized (this) {
            error = failNextWrite;
            failNextWrite = null;
            if (error == null) {
                for (Map.Entry<List<String>, Object> entry : normalized.entrySet()) {
                    root = put(root, entry.getKey(), 0, entry.getValue());
                }
                save();
                for (Registration registration : registrations) {
                    Object now = read(registration.query);
                    if (!Objects.equals(now, registration.last)) {
                        registration.last = now;
                        deliver(registration, now);
                    }
                }
            }
        }
        Log.d(TAG, "write " + ref.path + " " + updates.keySet() + (error == null ? "" : " failed: " + error.getMessage()));
        post(() -> {
            if (listener != null) {
                listener.onComplete(error, ref);
            }
            if (task != null) {
                if (error == null) {
                    task.setResult(null);
                } else {
                    task.setException(new Exception(error.getMessage()));
                }
            }
        });
    }

    private void save() {
        if (file != null) {
            try {
                new ObjectMapper().writeValue(file, root == null ? new LinkedHashMap<>() : root);
            } catch (IOException e) {
                Log.e(TAG, "Cannot save " + file + ": " + e);
            }
        }
    }

    /** Returns a copy of node with value at path[i..] (null removes it); empty maps are dropped. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new LinkedHashMap<>((Map<String, Object>) node) : new LinkedHashMap<>();
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            copy.remove(path.get(i));
        } else {
            copy.put(path.get(i), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** Converts a written value to the stored form; throws for values the database cannot hold. */
    static Object normalize(Object value) {
        if (value instanceof Map || value instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    Object child = normalize(list.get(i));
                    if (child != null) {
                        map.put(String.valueOf(i), child);
                    }
                }
            } else {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    String key = String.valueOf(entry.getKey());
                    if (key.isEmpty() || key.matches(".*[.#$\\[\\]/].*")) {
                        throw new IllegalArgumentException("Invalid key: " + key);
                    }
                    Object child = normalize(entry.getValue());
                    if (child != null) {
                        map.put(key, child);
                    }
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (value == null || value instanceof String || value instanceof Long || value instanceof Boolean) {
            return value;
        }
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
    }
}
