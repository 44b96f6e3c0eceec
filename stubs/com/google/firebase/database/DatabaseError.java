/*
 * Stand-in for Firebase Realtime Database's DatabaseError: a code with its message. The
 * replacement database raises none by itself; fromCode makes one (e.g. for
 * FirebaseDatabase.setFailNextWrite in tests).
 */
package com.google.firebase.database;

public class DatabaseError {
    public static final int DATA_STALE = -1;
    public static final int OPERATION_FAILED = -2;
    public static final int PERMISSION_DENIED = -3;
    public static final int DISCONNECTED = -4;
    public static final int UNAVAILABLE = -10;
    public static final int NETWORK_ERROR = -24;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;
    private final String details;

    private DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public static DatabaseError fromCode(int code) {
        String message;
        switch (code) {
            case DATA_STALE:
                message = "The transaction needs to be run again with current data";
                break;
            case OPERATION_FAILED:
                message = "The server indicated that this operation failed";
                break;
            case PERMISSION_DENIED:
                message = "Permission denied";
                break;
            case DISCONNECTED:
                message = "The operation had to be aborted due to a network disconnect";
                break;
            case UNAVAILABLE:
                message = "The service is unavailable";
                break;
            case NETWORK_ERROR:
                message = "The operation could not be performed due to a network error";
                break;
            // Codes not listed here get this generic message; the SDK gives its other codes (such
            // as EXPIRED_TOKEN) their own messages and throws IllegalArgumentException for a code
            // it does not define.
            default:
                message = "An unknown error occurred";
        }
        return new DatabaseError(code, message, "");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
