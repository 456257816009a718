// Stand-in for androidx.credentials (not served by any registry here): one kind of credential that a
// request asks for.
package androidx.credentials;

public abstract class CredentialOption {
}
