/*
 * Replacement for Firebase Realtime Database's Query: a path in the in-process tree of
 * FirebaseDatabase, optionally narrowed by orderByChild(key).equalTo(value) to the children whose
 * key child holds that string. Reads are delivered on the main looper.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class Query {
    final String path;
    final String orderBy;
    final String equalTo;

    Query(String path, String orderBy, String equalTo) {
        this.path = String.join("/", FirebaseDatabase.split(path));
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public Query orderByChild(String key) {
        return new Query(path, key, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(getRef(), FirebaseDatabase.getInstance().read(this));
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    /** Fires now and again each time the value seen by this query changes, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().addListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().removeListener(this, listener);
    }

    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        DataSnapshot snapshot = new DataSnapshot(getRef(), FirebaseDatabase.getInstance().read(this));
        FirebaseDatabase.post(() -> source.setResult(snapshot));
        return source.getTask();
    }
}
