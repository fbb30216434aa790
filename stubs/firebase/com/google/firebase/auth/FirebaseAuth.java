// Stand-in for Firebase Authentication (stubs/, see README): firebase-auth is not served and its
// sign-in servers can't be reached, so nobody is ever signed in.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }
}
