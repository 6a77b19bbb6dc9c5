// Stand-in for Firebase's FirebaseInstanceId (Firebase's servers can't be reached here): the push
// token is made on this device, a random UUID kept for the life of the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null here; the library's returns null until a token exists.
     */
    public String getToken() {
        return token;
    }
}
