// Stand-in for androidx.credentials (not served by any registry here): a failed credential request.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    private final CharSequence errorMessage;

    public GetCredentialException(CharSequence errorMessage) {
        super(errorMessage == null ? null : errorMessage.toString());
        this.errorMessage = errorMessage;
    }

    public CharSequence getErrorMessage() {
        return errorMessage;
    }
}
