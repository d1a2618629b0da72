// Stand-in for Google Sign-In: the client that gives the sign-in intent and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.stub.SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    // nothing is cached on this side, so signing out is done at once
    public Task<Void> signOut() {
        return new Task<>(null, null);
    }
}
