// Stand-in for androidx.credentials (not served by any registry here): the request to clear the
// device's sign-in state.
package androidx.credentials;

public class ClearCredentialStateRequest {
    public ClearCredentialStateRequest() {
    }
}
