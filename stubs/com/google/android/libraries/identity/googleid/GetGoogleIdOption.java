// Stand-in for com.google.android.libraries.identity.googleid (not served by any registry here): the
// option that asks the account chooser for a Google ID token.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetGoogleIdOption extends CredentialOption {
    private final String serverClientId;
    private final String nonce;

    private GetGoogleIdOption(String serverClientId, String nonce) {
        this.serverClientId = serverClientId;
        this.nonce = nonce;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public String getNonce() {
        return nonce;
    }

    public static final class Builder {
        private String serverClientId;
        private String nonce;

        /**
         * The flag is ignored here; with the library, true limits the chooser to accounts already
         * signed in to the app.
         */
        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(serverClientId, nonce);
        }
    }
}
