// Stand-in for com.google.firebase.auth (not served by any registry here): wraps a Google ID token as
// a Firebase credential.
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
