// Stand-in for androidx.credentials (not served by any registry here): clearing the sign-in state
// failed.
package androidx.credentials.exceptions;

public class ClearCredentialException extends Exception {
}
