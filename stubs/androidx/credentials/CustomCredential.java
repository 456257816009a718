// Stand-in for androidx.credentials (not served by any registry here): a credential whose type a
// provider library defines, such as a Google ID token.
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
