// Stand-in for com.google.firebase.auth (not served by any registry here): a Google ID token to sign
// in with.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
