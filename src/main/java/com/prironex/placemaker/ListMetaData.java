package com.prironex.placemaker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Summary of a saved list for the saved-lists screen: name, stop count, and the local and cloud
 * versions and modification times. A firebaseVersion of -1 means the list is not in the cloud.
 */
public class ListMetaData {

    public String uuid;
    public String name = "";
    public int stops;
    public int localVersion;
    public int firebaseVersion = -1;
    public Long localLastModifiedDateAsUnixTimeMillis;
    public Long firebaseLastModifiedDateAsUnixTimeMillis;
    public boolean lastMapExists;

    @JsonCreator
    public ListMetaData(@JsonProperty("uuid") String uuid) {
        this.uuid = uuid;
    }

    /**
     * The newer of the local and cloud modification times; null when neither is known.
     */
    @JsonIgnore
    public Long getDisplayLastModifiedDateAsUnixTimeMillis() {
        if (localLastModifiedDateAsUnixTimeMillis == null) {
            return firebaseLastModifiedDateAsUnixTimeMillis;
        }
        if (firebaseLastModifiedDateAsUnixTimeMillis == null) {
            return localLastModifiedDateAsUnixTimeMillis;
        }
        return Math.max(localLastModifiedDateAsUnixTimeMillis, firebaseLastModifiedDateAsUnixTimeMillis);
    }
}
