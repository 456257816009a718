// Stand-in for androidx.credentials (not served by any registry here): the user closed the chooser.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(CharSequence errorMessage) {
        super(errorMessage);
    }
}
