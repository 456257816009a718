// Stand-in for androidx.credentials (not served by any registry here): the device has no credential
// that the request can use.
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(CharSequence errorMessage) {
        super(errorMessage);
    }
}
