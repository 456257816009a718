// Stand-in for androidx.credentials (not served by any registry here): the answer of an
// asynchronous credential call.
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E error);
}
