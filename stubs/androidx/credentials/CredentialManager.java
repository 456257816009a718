// Stand-in for androidx.credentials (not served by any registry here) and for the device's Google
// account chooser behind it: it lists the device's Google accounts (AccountManager, type
// "com.google") in a plain dialog and answers the chosen one as an unsigned Google ID token.
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialManager {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context context;

    private CredentialManager(Context context) {
        this.context = context;
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager(context);
    }

    public void getCredentialAsync(Context activityContext, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GetGoogleIdOption option = null;
        for (CredentialOption candidate : request.getCredentialOptions()) {
            if (candidate instanceof GetGoogleIdOption) option = (GetGoogleIdOption) candidate;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (option == null || accounts.length == 0) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device.")));
            return;
        }
        GetGoogleIdOption googleOption = option;
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
        new AlertDialog.Builder(activityContext)
            .setTitle("Pilih akun Google")
            .setItems(names, (dialog, which) -> {
                try {
                    Bundle data = new Bundle();
                    data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken(names[which], googleOption));
                    Credential credential = new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
                    executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                } catch (JSONException error) {
                    executor.execute(() -> callback.onError(new GetCredentialException(error.getMessage())));
                }
            })
            .setOnCancelListener(dialog -> executor.execute(() ->
                callback.onError(new GetCredentialCancellationException("The user closed the account chooser."))))
            .show();
    }

    /**
     * This clears nothing: it only reports success, while the library clears the provider's stored
     * sign-in state.
     */
    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    /** An unsigned JWT ("alg":"none") for the account: email, name, audience and nonce. */
    private static String idToken(String email, GetGoogleIdOption option) throws JSONException {
        JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
        JSONObject claims = new JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.getServerClientId())
            .put("email", email)
            .put("email_verified", true)
            .put("name", email.contains("@") ? email.substring(0, email.indexOf('@')) : email)
            .put("nonce", option.getNonce())
            .put("iat", System.currentTimeMillis() / 1000);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
            + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
