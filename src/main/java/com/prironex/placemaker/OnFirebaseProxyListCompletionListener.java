/*
 * Callbacks through which list operations report back: the outcomes of a sync (put, newer list on
 * server, cache current, differential, conflict), permission and delete errors, a retrieved trial
 * code, the backup routing setting, and requests to log an event or show a message.
 */
package com.prironex.placemaker;

import java.util.Date;

/**
 * Receives the results of FirebaseProxy's list operations (sync, delete, trial code, settings).
 */
public interface OnFirebaseProxyListCompletionListener {
    void logEvent(String event, Object params);

    void updatedVersionOnServer(String listUUID, Integer version);

    void putListPermissionsError(RCPlaceList list);

    void syncError(Error error);

    void syncCompletedPut(String message);

    void syncCompleteNewerListOnServer(RCPlaceList list);

    void syncCompletedCacheCurrent(String message);

    void syncCompletedDifferential(String message);

    /**
     * Carries the local list together with the cloud copy's version and timestamp.
     */
    void conflictError(RCPlaceList list, String message, Long cloudVersion, Long cloudTimestamp);

    void trialCodeRetrieved(Date expiration, String customerCode);

    void displayMessage(String message);

    void updateEnableBackupRoutingEngine(Boolean enable);

    void deleteListCompleted(Object result);

    void deleteListError(Error error);
}
