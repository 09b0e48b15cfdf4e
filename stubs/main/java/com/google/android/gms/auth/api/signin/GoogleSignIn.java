// Stand-in for play-services-auth's com.google.android.gms.auth.api.signin.GoogleSignIn: Google's
// sign-in service cannot be reached here. The account comes from the result intent the host hands
// back to the activity that started getSignInIntent(); its string extras are
//   "id_token" - the ID token for the server, and
//   "email"    - the account's e-mail address.
// With neither (or no intent, e.g. the user backed out) the Task fails with an ApiException
// (Status.RESULT_CANCELED). Task, Tasks, Status and ApiException are the real served classes
// (play-services-basement, -tasks).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final String EXTRA_ID_TOKEN = "id_token";
    private static final String EXTRA_EMAIL = "email";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (idToken == null && email == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        return Tasks.forResult(new GoogleSignInAccount(idToken, email));
    }
}
