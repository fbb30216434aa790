// Stand-in for Firebase Authentication's signed-in user (stubs/, see README).
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();
}
