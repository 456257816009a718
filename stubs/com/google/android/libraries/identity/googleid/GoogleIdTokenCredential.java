// Stand-in for com.google.android.libraries.identity.googleid (not served by any registry here):
// reads the Google ID token back from a credential's data.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
        "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String BUNDLE_KEY_ID_TOKEN =
        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken, Bundle data) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
        this.idToken = idToken;
    }

    /**
     * A missing token gives IllegalArgumentException here, while the library throws
     * GoogleIdTokenParsingException.
     */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String idToken = data == null ? null : data.getString(BUNDLE_KEY_ID_TOKEN);
        if (idToken == null) throw new IllegalArgumentException("The credential holds no Google ID token.");
        return new GoogleIdTokenCredential(idToken, data);
    }

    public String getIdToken() {
        return idToken;
    }
}
