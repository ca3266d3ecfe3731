// Stand-in for Firebase Instance ID (pre-2019): com.google.firebase.iid.FirebaseInstanceId.
// Tokens are issued by Firebase's servers, which are not reachable here: there is none yet.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return null;
    }
}
