// Stand-in for play-services-auth's com.google.android.gms.auth.api.signin.GoogleSignInClient:
// Google's sign-in service cannot be reached here. getSignInIntent() names the sign-in screen
// (action "com.google.android.gms.auth.GOOGLE_SIGN_IN"); the result the host returns is read by
// GoogleSignIn.getSignedInAccountFromIntent (see there for the extras). signOut() keeps no session,
// so it completes at once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
