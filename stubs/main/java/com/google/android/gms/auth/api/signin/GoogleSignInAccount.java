// Stand-in for play-services-auth's GoogleSignInAccount: Google's sign-in service cannot be
// reached here. It holds what GoogleSignIn read from the sign-in result.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;
    private final String email;

    GoogleSignInAccount(String idToken, String email) {
        this.idToken = idToken;
        this.email = email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }
}
