/*
 * Stand-in for Firebase Auth's FirebaseAuth (sign-in is a service not rebuilt here). The signed-in
 * user is read from system properties at each getCurrentUser() call: placemaker.user holds the
 * email (none signed in when unset or empty); placemaker.uid holds the uid, or, when unset, the uid
 * is derived from the email ("uid-" + lower-case email with every non-alphanumeric replaced by '_').
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String email = System.getProperty("placemaker.user");
        if (email == null || email.isEmpty()) {
            return null;
        }
        String uid = System.getProperty("placemaker.uid");
        if (uid == null || uid.isEmpty()) {
            uid = "uid-" + email.toLowerCase().replaceAll("[^a-z0-9]", "_");
        }
        return new FirebaseUser(email, uid);
    }
}
