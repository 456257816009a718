/*
 * Gates a local web app, loaded into a WebView, behind Firebase sign-in that uses a Google ID
 * token from Credential Manager. Sign-in results and Firebase auth-state changes update AuthGate.
 * applyAuthGate then decides whether the native login screen or the per-user page is shown. The
 * page calls back through the Bridge object named "Android" for per-user state in
 * SharedPreferences, Gemini key storage and requests, update checks and installs, and provider
 * login overlays. Each overlay runs in its own WebView profile and reports connect, relogin,
 * cancel and identity events to the page through window callbacks.
 */
package com.taltevel.agentformuse;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Every key below lives in this one private preferences file. Per-user workspace state is stored
   * under KEY_STATE_PREFIX plus the Firebase uid. The single legacy state becomes unavailable to
   * everyone once KEY_LEGACY_CLAIMED_BY is set, and it is hidden per uid for any uid listed in
   * KEY_LEGACY_DECLINED_UIDS.
   */
  private static final String PREFS_NAME = "virgo_agent_state";
  private static final String KEY_LEGACY_STATE = "state_json";
  private static final String KEY_STATE_PREFIX = "state_json_uid_";
  private static final String KEY_LEGACY_CLAIMED_BY = "legacy_state_claimed_by";
  private static final String KEY_LEGACY_DECLINED_UIDS = "legacy_state_declined_uids";
  /**
   * Holds native WebView profile names whose deletion failed. They are retried in onCreate and
   * before each overlay opens, and removed from the set once deletion succeeds.
   */
  private static final String KEY_PENDING_PROFILE_DELETIONS = "pending_profile_deletions";
  /**
   * Request code that onActivityResult uses to route the picker result back to the pending overlay
   * file-chooser callback.
   */
  private static final int FILE_CHOOSER_REQUEST = 4711;

  private enum RegState { UNKNOWN, CHECKING, ACTIVE, WAITLIST, SETUP_ERROR }

  private WebView webView;
  private LinearLayout authLayout;
  private LinearLayout socialLayout;
  private TextView authStatus;
  private TextView authError;
  private ProgressBar authProgress;
  private Button loginButton;
  private Button retryButton;
  private Button logoutButton;
  private TextView socialTitle;
  private TextView socialHint;
  private Button socialConfirmButton;
  private WebView socialWebView;
  private WebView socialPopupWebView;
  private FrameLayout introLayout;
  private IntroView introView;
  private FirebaseAuth.AuthStateListener authStateListener;
  /**
   * Records whether the main page may be shown. It is fed by onAuthStateChanged, onLoginFailed and
   * onLogout, and it is read through canShowMain and isChecking.
   */
  private final AuthGate authGate = new AuthGate();
  /**
   * startIntro replaces this with a state built from the first-launch flag. Until then it holds
   * the state built with false. finishIntro, applyAuthGate and onBackPressed all consult its
   * isActive.
   */
  private IntroState introState = new IntroState(false);
  private final Handler introHandler = new Handler(Looper.getMainLooper());
  /**
   * The timed finish is kept so that finishIntro and onDestroy can remove it from introHandler
   * before it fires.
   */
  private Runnable introFinishRunnable;
  private RegState regState = RegState.UNKNOWN;
  private int registrationNumber = 0;
  private String registrationUid = "";
  private String registrationError = "";
  /**
   * These fields describe the single open overlay. closeSocialProfile resets all of them to "" or
   * false. An empty currentSocialProfileId means no overlay is open, and inspectSocialUrl and the
   * delayed callbacks check for that.
   */
  private String currentSocialProfileName = "";
  private String currentSocialProfileId = "";
  private String currentSocialProvider = "";
  private String currentSocialLabel = "";
  private String currentSocialInitialStatus = "";
  /**
   * Set once any auth URL has been seen in this overlay. A later provider app URL then confirms
   * the login at once, without the delayed page probe.
   */
  private boolean currentSocialSawAuthPage = false;
  private boolean currentSocialAutoConfirmed = false;
  /**
   * Starts true when the page opened the overlay with status "connected". Seeing an auth page
   * afterwards clears it and reports a relogin.
   */
  private boolean currentSocialConnectedConfirmed = false;
  /**
   * Limits probeProfileIdentity to one run per overlay. closeSocialProfile and openSocialProfile
   * reset it.
   */
  private boolean currentSocialIdentityProbed = false;
  private SecureKeyStore secureKeys;
  /**
   * Gemini requests and update checks and downloads all run on this one background thread, one at
   * a time and in submission order. onDestroy shuts it down.
   */
  private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
  /**
   * webLoaded and loadedUid record whether index.html is loaded and for which uid. Native-to-page
   * callbacks are skipped while webLoaded is false, and a different uid makes applyAuthGate load
   * the page again.
   */
  private boolean webLoaded = false;
  private String loadedUid = "";
  /**
   * True from the moment the login button starts sign-in until sendGoogleResult or the auth
   * listener clears it. While it is true, the button is disabled and the spinner shows.
   */
  private boolean signingIn = false;
  /**
   * Holds at most one pending chooser callback. It is answered with null when another chooser
   * replaces it or the activity is destroyed, so the page is not left waiting.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * These fields are volatile because the UI thread, the bridge thread and ioExecutor all read and
   * write them. updateOperationRunning refuses overlapping checks and downloads, and
   * pendingUpdateManifest is set only by a check that found a newer version.
   * awaitingInstallPermission and pendingUpdateRequestId carry a detour to the install-permission
   * settings screen over to onResume.
   */
  private volatile boolean updateOperationRunning = false;
  private volatile boolean awaitingInstallPermission = false;
  private volatile UpdateManager.ManifestInfo pendingUpdateManifest = null;
  private volatile String pendingUpdateRequestId = "";

  /**
   * getSharedPreferences returns the same cached instance for the same name, so calling this on
   * every access does not reopen the file.
   */
  private SharedPreferences prefs() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * Returns "" when Firebase cannot start, nobody is signed in, or the lookup throws. Callers
   * treat "" as "no user", so every per-user read or write refuses on it. The uid is trimmed
   * through safe.
   */
  private String currentUid() {
    if (!initializeFirebase()) return "";
    try {
      FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
      return user == null ? "" : safe(user.getUid());
    } catch (Exception error) {
      return "";
    }
  }

  /**
   * Follows the same contract as currentUid and returns "" for every failure. providerConnectUrl
   * uses it as the account-chooser email hint.
   */
  private String currentEmail() {
    if (!initializeFirebase()) return "";
    try {
      FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
      return user == null ? "" : safe(user.getEmail());
    } catch (Exception error) {
      return "";
    }
  }

  /**
   * For example, uid "abc" maps to the key "state_json_uid_abc", so each account's workspace is
   * kept separate within one preferences file.
   */
  private String stateKeyForUid(String uid) {
    return KEY_STATE_PREFIX + uid;
  }

  /**
   * True only when the uid is non-empty, the legacy JSON is non-blank, no uid is recorded as its
   * claimer, and this uid has not declined it. For example, after uid A declines, uid B still sees
   * the state; after B claims it, nobody does.
   */
  private boolean legacyStateAvailableFor(String uid) {
    if (uid == null || uid.isEmpty()) return false;
    String legacy = prefs().getString(KEY_LEGACY_STATE, "");
    if (legacy == null || legacy.trim().isEmpty()) return false;
    if (!safe(prefs().getString(KEY_LEGACY_CLAIMED_BY, "")).isEmpty()) return false;
    Set<String> declined = prefs().getStringSet(KEY_LEGACY_DECLINED_UIDS, Collections.emptySet());
    return declined == null || !declined.contains(uid);
  }

  /**
   * Resetting loadedUid and webLoaded forces applyAuthGate to load index.html again for the next
   * user. Loading about:blank removes the previous user's page from the WebView in the meantime.
   */
  private void clearWebWorkspace() {
    loadedUid = "";
    webLoaded = false;
    if (webView != null) webView.loadUrl("about:blank");
  }

  private String googleWebClientId() {
    // Utamakan resource yang dihasilkan dari google-services.json, lalu nilai manual.
    int resourceId = getResources().getIdentifier("default_web_client_id", "string", getPackageName());
    // getIdentifier returns 0 when the generated string resource does not exist. A generated value
    // that is blank also falls through to R.string.google_web_client_id. The result is trimmed and
    // may be empty.
    if (resourceId != 0) {
      String generated = getString(resourceId).trim();
      if (!generated.isEmpty()) return generated;
    }
    return getString(R.string.google_web_client_id).trim();
  }

  private boolean hasManualFirebaseConfig() {
    return !getString(R.string.firebase_app_id).trim().isEmpty()
        && !getString(R.string.firebase_api_key).trim().isEmpty()
        && !getString(R.string.firebase_project_id).trim().isEmpty();
  }

  /**
   * Requires a client id ending in ".apps.googleusercontent.com". An id such as
   * "123-x.apps.googleusercontent.com" passes. Anything else makes startGoogleSignIn report
   * incomplete setup without calling Credential Manager.
   */
  private boolean isGoogleConfigured() {
    String clientId = googleWebClientId();
    return isFirebaseConfigured() && !clientId.isEmpty() && clientId.endsWith(".apps.googleusercontent.com");
  }

  /**
   * Reuses the default app when one already exists, and otherwise initializes it from the bundled
   * configuration. Any exception yields false. Every Firebase access calls this first, so callers
   * do not depend on any setup order.
   */
  private boolean initializeFirebase() {
    if (!isFirebaseConfigured()) return false;
    try {
      if (!FirebaseApp.getApps(this).isEmpty()) return true;
      return FirebaseApp.initializeApp(this) != null;
    } catch (Exception error) {
      return false;
    }
  }

  private JSONObject accountJsonFromFirebaseUser(FirebaseUser user) throws JSONException {
    String email = safe(user.getEmail());
    String displayName = safe(user.getDisplayName());
    if (displayName.isEmpty()) displayName = email;
    JSONObject account = new JSONObject();
    account.put("uid", safe(user.getUid()));
    account.put("name", displayName);
    account.put("email", email);
    account.put("photoUrl", user.getPhotoUrl() == null ? "" : user.getPhotoUrl().toString());
    account.put("provider", "firebase-google");
    return account;
  }

  /**
   * Returns null when Firebase is unavailable, nobody is signed in, or building the JSON fails.
   * sendGoogleResult treats that null as a failed login.
   */
  private JSONObject syncFirebaseAccount() {
    if (!initializeFirebase()) return null;
    try {
      FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
      if (user == null) return null;
      return accountJsonFromFirebaseUser(user);
    } catch (Exception error) {
      return null;
    }
  }

  /**
   * May be called from any thread: the JSON is built on the caller's thread and the UI work is
   * posted to the main thread. Success with an account moves AuthGate to signed-in. A failure
   * calls onLoginFailed and shows the message, or a default text when the message is null. The
   * result object is inserted as a literal, whereas the Gemini and update callbacks pass a quoted
   * string. The page is told only when it is loaded; otherwise the native authError text is what
   * the user sees.
   */
  private void sendGoogleResult(boolean ok, String error, JSONObject account) {
    try {
      JSONObject result = new JSONObject();
      result.put("ok", ok);
      result.put("configured", isGoogleConfigured());
      if (error != null) result.put("error", error);
      if (account != null) result.put("account", account);
      String script = "window.__googleSignInResult && window.__googleSignInResult(" + result.toString() + ")";
      runOnUiThread(() -> {
        signingIn = false;
        if (ok && account != null) {
          if (authError != null) authError.setText("");
          authGate.onAuthStateChanged(true);
        } else if (!ok) {
          authGate.onLoginFailed();
          if (authError != null) authError.setText(error == null ? "Login Gmail gagal." : error);
        }
        applyAuthGate();
        if (webView != null && webLoaded) webView.evaluateJavascript(script, null);
      });
    } catch (JSONException ignored) {
    }
  }

  /**
   * Runs without checking webLoaded and calls the page hook only when the page defines it, through
   * the window.__googleLogoutResult && guard.
   */
  private void sendGoogleLogoutResult() {
    runOnUiThread(() -> {
      if (webView != null) {
        webView.evaluateJavascript("window.__googleLogoutResult && window.__googleLogoutResult({ok:true})", null);
      }
    });
  }

  /**
   * Turns 32 random bytes into 43 characters of URL-safe Base64 without padding, because 32 × 4 /
   * 3 rounds up to 43. A fresh value is made for each sign-in request.
   */
  private String secureNonce() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /**
   * signingIn is set and the gate applied before any check, so the button is disabled with a
   * spinner at once. Every failure path, synchronous or asynchronous, goes through
   * sendGoogleResult, which clears signingIn again. Credential Manager is only attempted on
   * Android 9 and later.
   */
  private void startGoogleSignIn() {
    signingIn = true;
    if (authError != null) authError.setText("");
    applyAuthGate();
    if (!isGoogleConfigured()) {
      sendGoogleResult(false, isFirebaseConfigured()
          ? "Konfigurasi dasar Firebase sudah ada, tetapi login Google belum lengkap. Aktifkan Authentication > Google, tambahkan SHA-1 sertifikat signing, unduh ulang google-services.json terbaru, lalu build ulang."
          : "Firebase belum dikonfigurasi. Pengembang perlu membuat proyek Firebase, mengaktifkan Authentication > Google, lalu memasukkan google-services.json dan build ulang.", null);
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      sendGoogleResult(false, "Login Gmail membutuhkan Android 9 atau yang lebih baru.", null);
      return;
    }

    // setFilterByAuthorizedAccounts(false) offers every Google account on the device, not only
    // those already used with the app. The web client id is the server client id, so the returned
    // ID token can be exchanged with Firebase in handleGoogleCredential.
    GetGoogleIdOption googleOption = new GetGoogleIdOption.Builder()
      .setFilterByAuthorizedAccounts(false)
      .setServerClientId(googleWebClientId())
      .setNonce(secureNonce())
      .build();

    GetCredentialRequest request = new GetCredentialRequest.Builder()
      .addCredentialOption(googleOption)
      .build();

    // Results arrive on mainExecutor, which posts to the main looper. As a result, the UI code in
    // the callbacks runs on the main thread.
    CredentialManager.create(this).getCredentialAsync(this, request, new CancellationSignal(), mainExecutor,
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override
          public void onResult(GetCredentialResponse response) {
            handleGoogleCredential(response.getCredential());
          }

          @Override
          public void onError(GetCredentialException error) {
            // The cancellation and no-account cases get their own messages. Any other error
            // appends the library's message when there is one, for example "Login Gmail gagal:
            // <message>".
            if (error instanceof GetCredentialCancellationException) {
              sendGoogleResult(false, "Login Gmail dibatalkan.", null);
            } else if (error instanceof NoCredentialException) {
              sendGoogleResult(false, "Tidak ada akun Google yang tersedia di perangkat ini. Tambahkan akun Google di Pengaturan Android, lalu coba lagi.", null);
            } else {
              String message = error.getErrorMessage() == null ? "" : error.getErrorMessage().toString();
              sendGoogleResult(false, "Login Gmail gagal" + (message.isEmpty() ? "." : ": " + message), null);
            }
          }
        });
  }

  /**
   * Accepts only a CustomCredential whose type is one of the two Google ID token credential types
   * from the googleid library. It then exchanges the token with Firebase. Completion counts as
   * success only when the task succeeded and a current user exists. Any exception while parsing
   * the credential produces the generic "cannot be read" failure.
   */
  private void handleGoogleCredential(Credential credential) {
    try {
      if (credential instanceof CustomCredential
          && ("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())
          || "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL".equals(credential.getType()))) {
        GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(credential.getData());
        String idToken = googleCredential.getIdToken();
        if (idToken == null || idToken.isEmpty()) {
          sendGoogleResult(false, "Google tidak mengembalikan ID token.", null);
          return;
        }
        if (!initializeFirebase()) {
          sendGoogleResult(false, "Firebase belum dikonfigurasi dengan benar.", null);
          return;
        }
        AuthCredential authCredential = GoogleAuthProvider.getCredential(idToken, null);
        // The listener is registered against this activity, so it is dropped if the activity stops
        // before Firebase finishes.
        FirebaseAuth.getInstance().signInWithCredential(authCredential).addOnCompleteListener(this, task -> {
          if (task.isSuccessful() && FirebaseAuth.getInstance().getCurrentUser() != null) {
            JSONObject account = syncFirebaseAccount();
            if (account != null) {
              sendGoogleResult(true, null, account);
              return;
            }
          }
          String message = task.getException() == null ? "" : safe(task.getException().getMessage());
          sendGoogleResult(false, "Login Firebase gagal" + (message.isEmpty() ? "." : ": " + message), null);
        });
      } else {
        sendGoogleResult(false, "Jenis kredensial Google tidak dikenal.", null);
      }
    } catch (Exception error) {
      sendGoogleResult(false, "Data login Google tidak dapat dibaca.", null);
    }
  }

  private static String safe(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * The overlay is closed first so no provider session stays on screen. Then Firebase signs out,
   * the workspace is cleared, the registration fields and AuthGate are reset, and the UI is
   * refreshed. The page is told through sendGoogleLogoutResult after credential state is cleared,
   * whether that succeeds or fails. Below Android 9, or if the call throws, the page is told at
   * once instead.
   */
  private void logoutGoogle() {
    closeSocialProfile();
    if (initializeFirebase()) {
      try { FirebaseAuth.getInstance().signOut(); } catch (Exception ignored) {}
    }
    clearWebWorkspace();
    regState = RegState.UNKNOWN;
    registrationNumber = 0;
    registrationUid = "";
    registrationError = "";
    signingIn = false;
    authGate.onLogout();
    if (authError != null) authError.setText("");
    applyAuthGate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        CredentialManager.create(this).clearCredentialStateAsync(
            new ClearCredentialStateRequest(), new CancellationSignal(), mainExecutor,
            new CredentialManagerCallback<Void, ClearCredentialException>() {
              @Override public void onResult(Void result) { sendGoogleLogoutResult(); }
              @Override public void onError(ClearCredentialException error) { sendGoogleLogoutResult(); }
            });
        return;
      } catch (Exception ignored) {
      }
    }
    sendGoogleLogoutResult();
  }

  /**
   * Converts dp to pixels with rounding. For example, at density 2.75, dp(28) = round(77.0) = 77
   * px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Reduced motion counts as preferred when the animator or transition scale is set to 0, or when
   * animators are globally disabled. If reading the settings throws, it returns false and the full
   * animation runs.
   */
  private boolean reducedMotionPreferred() {
    try {
      float animationScale = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
      float transitionScale = Settings.Global.getFloat(getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 1f);
      return animationScale == 0f || transitionScale == 0f || !ValueAnimator.areAnimatorsEnabled();
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * The whole layout is clickable and focusable, so a tap anywhere, including on the IntroView,
   * skips the intro through finishIntro(true).
   */
  private FrameLayout buildIntroLayout(boolean reducedMotion) {
    FrameLayout layout = new FrameLayout(this);
    layout.setBackgroundColor(Color.BLACK);
    layout.setClickable(true);
    layout.setFocusable(true);
    layout.setContentDescription("Virgo, Multiple Agent for Muse. Ketuk untuk melewati intro.");
    introView = new IntroView(this, reducedMotion);
    layout.addView(introView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    layout.setOnClickListener(view -> finishIntro(true));
    return layout;
  }

  /**
   * onCreate passes whether there is no saved instance state. It returns early when the new state
   * is not active or the layout was never built. bringToFront keeps the intro above the auth
   * screen, and the timed finish uses a duration that depends on the reduced-motion setting.
   */
  private void startIntro(boolean firstLaunch) {
    introState = new IntroState(firstLaunch);
    if (!introState.isActive() || introLayout == null) return;
    introLayout.setVisibility(View.VISIBLE);
    introLayout.bringToFront();
    if (introView != null) introView.startAnimation();
    introFinishRunnable = () -> finishIntro(false);
    introHandler.postDelayed(introFinishRunnable, introState.durationMs(reducedMotionPreferred()));
  }

  /**
   * Returns at once when the intro is not active. Otherwise it records a skip or a finish, cancels
   * the pending timer, and fades the layout out over 180 ms. After the fade the layout becomes
   * GONE and alpha is reset to 1 so it is fully visible if shown again. applyAuthGate follows,
   * because it keeps the page hidden while the intro is active.
   */
  private void finishIntro(boolean skipped) {
    if (!introState.isActive()) return;
    if (skipped) introState.skip(); else introState.finish();
    if (introFinishRunnable != null) {
      introHandler.removeCallbacks(introFinishRunnable);
      introFinishRunnable = null;
    }
    if (introView != null) introView.stopAnimation();
    if (introLayout != null) {
      introLayout.animate().cancel();
      introLayout.animate().alpha(0f).setDuration(180).withEndAction(() -> {
        introLayout.setVisibility(View.GONE);
        introLayout.setAlpha(1f);
      }).start();
    }
    applyAuthGate();
  }

  /**
   * Builds the login screen and stores the views that applyAuthGate later toggles. All three
   * buttons start GONE, and applyAuthGate decides which ones appear. A corner radius of dp(999)
   * exceeds half of any button height, which gives pill-shaped ends.
   */
  private LinearLayout buildAuthLayout() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(dp(28), dp(28), dp(28), dp(28));
    layout.setBackgroundColor(Color.BLACK);

    OrbitBadgeView badge = new OrbitBadgeView(this);
    LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(dp(118), dp(118));
    badgeParams.gravity = Gravity.CENTER_HORIZONTAL;
    badgeParams.bottomMargin = dp(26);
    layout.addView(badge, badgeParams);

    TextView title = new TextView(this);
    title.setText("VIRGO");
    title.setTextColor(Color.WHITE);
    title.setTextSize(31);
    title.setTypeface(null, Typeface.BOLD);
    title.setLetterSpacing(0.14f);
    title.setGravity(Gravity.CENTER);
    layout.addView(title, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView subtitle = new TextView(this);
    subtitle.setText("Multiple Agent for Muse");
    subtitle.setTextColor(0xFFC4B5FD);
    subtitle.setTextSize(13);
    subtitle.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    subtitleParams.topMargin = dp(5);
    layout.addView(subtitle, subtitleParams);

    authStatus = new TextView(this);
    authStatus.setText("Semua akun AI, media sosial, dan email Anda rapi dalam satu aplikasi.");
    authStatus.setTextColor(0xFFA99BC2);
    authStatus.setTextSize(14);
    authStatus.setLineSpacing(0, 1.35f);
    authStatus.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    statusParams.topMargin = dp(28);
    statusParams.bottomMargin = dp(24);
    layout.addView(authStatus, statusParams);

    authProgress = new ProgressBar(this);
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(42), dp(42));
    progressParams.gravity = Gravity.CENTER_HORIZONTAL;
    progressParams.bottomMargin = dp(20);
    layout.addView(authProgress, progressParams);

    loginButton = new Button(this);
    loginButton.setText("G  Login dengan Gmail");
    loginButton.setTextColor(0xFF171025);
    loginButton.setTextSize(14);
    loginButton.setTypeface(null, Typeface.BOLD);
    loginButton.setAllCaps(false);
    GradientDrawable lightButton = new GradientDrawable();
    lightButton.setColor(Color.WHITE);
    lightButton.setCornerRadius(dp(999));
    loginButton.setBackground(lightButton);
    loginButton.setVisibility(View.GONE);
    loginButton.setOnClickListener(view -> startGoogleSignIn());
    LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
    loginParams.bottomMargin = dp(14);
    layout.addView(loginButton, loginParams);

    retryButton = new Button(this);
    retryButton.setText("Coba lagi");
    retryButton.setTextColor(Color.WHITE);
    retryButton.setTextSize(16);
    retryButton.setTypeface(null, Typeface.BOLD);
    retryButton.setAllCaps(false);
    GradientDrawable retryAction = new GradientDrawable();
    retryAction.setColor(0xFF7C3AED);
    retryAction.setCornerRadius(dp(999));
    retryButton.setBackground(retryAction);
    retryButton.setVisibility(View.GONE);
    retryButton.setOnClickListener(view -> {
      String uid = currentUid();
      if (!uid.isEmpty()) startRegistrationCheck(uid, true);
    });
    LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
    retryParams.bottomMargin = dp(12);
    layout.addView(retryButton, retryParams);

    logoutButton = new Button(this);
    logoutButton.setText("Logout");
    logoutButton.setTextColor(0xFFFECACA);
    logoutButton.setTextSize(15);
    logoutButton.setAllCaps(false);
    GradientDrawable logoutAction = new GradientDrawable();
    logoutAction.setColor(0xFF1D1730);
    logoutAction.setCornerRadius(dp(999));
    logoutButton.setBackground(logoutAction);
    logoutButton.setVisibility(View.GONE);
    logoutButton.setOnClickListener(view -> logoutGoogle());
    LinearLayout.LayoutParams logoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
    logoutParams.bottomMargin = dp(16);
    layout.addView(logoutButton, logoutParams);

    authError = new TextView(this);
    authError.setTextColor(0xFFFECACA);
    authError.setTextSize(14);
    authError.setGravity(Gravity.CENTER);
    layout.addView(authError, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView footer = new TextView(this);
    footer.setText("Login diperlukan untuk membuka Virgo.\nTidak ada mode tamu.");
    footer.setTextColor(0xFF7E6D9C);
    footer.setTextSize(11);
    footer.setLineSpacing(0, 1.35f);
    footer.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    footerParams.topMargin = dp(2);
    layout.addView(footer, footerParams);
    return layout;
  }

  private boolean canShowMainUi() {
    return authGate.canShowMain();
  }

  /**
   * This is the single place that switches between the page and the login screen, called after
   * every auth or intro change. It does nothing before onCreate has built the views. When the main
   * page is allowed, the page stays hidden while the intro runs and is reloaded when it was never
   * loaded or belongs to another uid. For example, if user A signs out and B signs in, loadedUid
   * "A" differs from "B", so a fresh load with a new timestamp follows.
   */
  private void applyAuthGate() {
    if (webView == null || authLayout == null) return;
    if (canShowMainUi()) {
      String activeUid = currentUid();
      authLayout.setVisibility(View.GONE);
      webView.setVisibility(introState.isActive() ? View.GONE : View.VISIBLE);
      if (!webLoaded || !activeUid.equals(loadedUid)) {
        loadedUid = activeUid;
        webLoaded = true;
        // Parameter session memaksa halaman dimuat ulang untuk sesi ini.
        webView.loadUrl("file:///android_asset/index.html?session=" + System.currentTimeMillis());
      }
      return;
    }

    // When the login screen is shown, every control is hidden first, and only the branch below
    // makes the relevant ones visible again. This keeps an earlier state's buttons or spinner from
    // lingering.
    webView.setVisibility(View.GONE);
    authLayout.setVisibility(View.VISIBLE);
    loginButton.setVisibility(View.GONE);
    retryButton.setVisibility(View.GONE);
    logoutButton.setVisibility(View.GONE);
    authProgress.setVisibility(View.GONE);
    if (authGate.isChecking()) {
      authStatus.setText("Memeriksa sesi login...");
      authProgress.setVisibility(View.VISIBLE);
    } else if (!authGate.canShowMain()) {
      // While sign-in runs, the button stays visible but disabled and dimmed to 65% opacity, and
      // the spinner shows.
      authStatus.setText(signingIn
          ? "Membuka login Gmail..."
          : "Semua akun AI, media sosial, dan email Anda rapi dalam satu aplikasi.");
      authProgress.setVisibility(signingIn ? View.VISIBLE : View.GONE);
      loginButton.setVisibility(View.VISIBLE);
      loginButton.setEnabled(!signingIn);
      loginButton.setAlpha(signingIn ? 0.65f : 1f);
    } else {
      authStatus.setText("Memeriksa nomor pengguna Anda...");
      authProgress.setVisibility(View.VISIBLE);
    }
  }

  private static RegistrationGate.Decision registrationTransaction(DocumentReference userRef,
      DocumentReference waitlistRef, DocumentReference counterRef, Transaction transaction)
      throws FirebaseFirestoreException {
    DocumentSnapshot existingUser = transaction.get(userRef);
    int existingNumber = 0;
    if (existingUser.exists()) {
      Long stored = existingUser.getLong("number");
      if (stored != null) {
        existingNumber = stored.intValue();
      }
    }
    DocumentSnapshot waitlist = transaction.get(waitlistRef);
    DocumentSnapshot counter = transaction.get(counterRef);
    int activeCount = 0;
    if (counter.exists()) {
      Long stored = counter.getLong("count");
      if (stored != null) {
        activeCount = stored.intValue();
      }
    }
    RegistrationGate.Decision decision = RegistrationGate.decide(
        existingNumber, waitlist.exists(), activeCount, RegistrationGate.CAPACITY);
    if (decision.action == RegistrationGate.Action.CLAIM
        || decision.action == RegistrationGate.Action.PROMOTE) {
      Map<String, Object> countUpdate = new HashMap<>();
      countUpdate.put("count", decision.number);
      countUpdate.put("capacity", RegistrationGate.CAPACITY);
      transaction.set(counterRef, countUpdate);
      Map<String, Object> userRecord = new HashMap<>();
      userRecord.put("number", decision.number);
      userRecord.put("status", "active");
      userRecord.put("createdAt", FieldValue.serverTimestamp());
      transaction.set(userRef, userRecord);
      if (decision.action == RegistrationGate.Action.PROMOTE) {
        transaction.delete(waitlistRef);
      }
    } else if (decision.action == RegistrationGate.Action.WAITLIST && !waitlist.exists()) {
      Map<String, Object> waitlistRecord = new HashMap<>();
      waitlistRecord.put("status", "waitlisted");
      waitlistRecord.put("createdAt", FieldValue.serverTimestamp());
      transaction.set(waitlistRef, waitlistRecord);
    }
    return decision;
  }

  // Firebase selalu dianggap terkonfigurasi; pemeriksaan pendaftaran tidak aktif.
  private boolean isFirebaseConfigured() { return true; }
  private void startRegistrationCheck(String uid, boolean retry) {}

  private void onRegistrationDecided(String uid, RegistrationGate.Decision decision) {
    if (!uid.equals(currentUid())) return; // abaikan hasil transaksi setelah ganti sesi
    if (RegistrationGate.canShowMain(decision)) {
      regState = RegState.ACTIVE;
      registrationNumber = decision.number;
      if (authError != null) authError.setText("");
    } else {
      regState = RegState.WAITLIST;
      registrationNumber = 0;
    }
    applyAuthGate();
  }

  private void onRegistrationFailed(String uid, Exception error) {
    if (!uid.equals(currentUid())) return;
    regState = RegState.SETUP_ERROR;
    registrationNumber = 0;
    String code = error instanceof FirebaseFirestoreException
        ? ((FirebaseFirestoreException) error).getCode().name() : "";
    if ("UNAVAILABLE".equals(code) || "DEADLINE_EXCEEDED".equals(code)) {
      registrationError = "Tidak dapat terhubung ke server pendaftaran. Periksa koneksi internet lalu coba lagi.";
    } else {
      registrationError = "Pendaftaran 100 pengguna pertama belum siap: Firestore belum dibuat atau rules belum dipasang oleh pengembang, jadi nomor pengguna belum dapat diterbitkan. Ikuti tools/README-firestore-100-pengguna.md, lalu coba lagi.";
    }
    applyAuthGate();
  }

  /**
   * applyAuthGate runs first so the screen reflects AuthGate's current state before Firebase
   * reports. If Firebase cannot start, the gate is told the user is signed out and an error text
   * is set. Otherwise the listener, which Firebase calls when it is added and on every sign-in or
   * sign-out, clears the workspace on sign-out and always clears signingIn. onDestroy removes the
   * listener.
   */
  private void startAuthGate() {
    applyAuthGate();
    if (!initializeFirebase()) {
      authGate.onAuthStateChanged(false);
      if (authError != null) authError.setText(isFirebaseConfigured()
          ? "Firebase belum dapat dimulai. Periksa konfigurasi aplikasi."
          : "Firebase belum dikonfigurasi oleh pengembang.");
      applyAuthGate();
      return;
    }
    authStateListener = firebaseAuth -> {
      FirebaseUser currentUser = firebaseAuth.getCurrentUser();
      if (currentUser == null) {
        clearWebWorkspace();
        regState = RegState.UNKNOWN;
        registrationNumber = 0;
        registrationUid = "";
        registrationError = "";
      } else {
        syncFirebaseAccount();
      }
      signingIn = false;
      authGate.onAuthStateChanged(currentUser != null);
      applyAuthGate();
    };
    FirebaseAuth.getInstance().addAuthStateListener(authStateListener);
  }

  /**
   * Maps a provider key to its home page, and returns "" for null or unknown keys.
   * openSocialProfile treats an empty URL as "error", and the page can read the same mapping
   * through providerUrlFor.
   */
  private static String providerUrl(String provider) {
    switch (provider == null ? "" : provider) {
      case "chatgpt": return "https://chatgpt.com/";
      case "claude": return "https://claude.ai/";
      case "gemini": return "https://gemini.google.com/";
      case "x": return "https://x.com/";
      case "grok": return "https://grok.com/";
      case "tiktok": return "https://www.tiktok.com/";
      case "facebook": return "https://www.facebook.com/";
      case "threads": return "https://www.threads.net/";
      case "instagram": return "https://www.instagram.com/";
      case "muse": return "https://muse.ai/";
      case "elevenlabs": return "https://elevenlabs.io/";
      case "flow": return "https://labs.google/flow";
      case "higgsfield": return "https://higgsfield.ai/";
      case "kling": return "https://kling.ai/";
      case "runway": return "https://app.runwayml.com/";
      case "pixverse": return "https://app.pixverse.ai/";
      case "dola": return "https://www.dola.com/chat";
      case "youtube": return "https://www.youtube.com/";
      case "gmail": return "https://mail.google.com/";
      case "yahoo": return "https://mail.yahoo.com/";
      case "outlook": return "https://outlook.live.com/";
      case "proton": return "https://mail.proton.me/";
      default: return "";
    }
  }

  /**
   * These four keys sign in through the Google account chooser in providerConnectUrl instead of a
   * provider login page.
   */
  private static boolean isGoogleProvider(String provider) {
    switch (provider == null ? "" : provider) {
      case "gmail":
      case "gemini":
      case "youtube":
      case "flow":
        return true;
      default:
        return false;
    }
  }

  /**
   * Gives the page the account chooser returns to after an account is picked. Keys without an
   * entry fall back to the provider's home page.
   */
  private static String googleContinueUrl(String provider) {
    switch (provider == null ? "" : provider) {
      case "gmail": return "https://mail.google.com/mail/";
      case "gemini": return "https://gemini.google.com/app";
      case "youtube": return "https://www.youtube.com/";
      case "flow": return "https://labs.google/flow";
      default: return providerUrl(provider);
    }
  }

  /**
   * Only two keys carry a service parameter. An empty result means the parameter is left out of
   * the chooser URL.
   */
  private static String googleServiceName(String provider) {
    switch (provider == null ? "" : provider) {
      case "gmail": return "mail";
      case "youtube": return "youtube";
      default: return "";
    }
  }

  /**
   * A profile already marked "connected" opens the provider's home page, because its session
   * should already be in the profile. Google-backed keys go through AccountChooser, and the other
   * keys open a fixed login page or fall back to the home page. For example, for key "gmail" with
   * an empty prompt and signed-in email e, the result is
   * AccountChooser?service=mail&continue=https%3A%2F%2Fmail.google.com%2Fmail%2F&Email=e, encoded
   * by Uri.Builder.
   */
  private String providerConnectUrl(String provider, String prompt, String currentStatus) {
    if ("connected".equals(currentStatus)) return providerUrl(provider);
    if (isGoogleProvider(provider)) {
      Uri.Builder builder = Uri.parse("https://accounts.google.com/AccountChooser").buildUpon();
      String service = googleServiceName(provider);
      if (!service.isEmpty()) builder.appendQueryParameter("service", service);
      builder.appendQueryParameter("continue", googleContinueUrl(provider));
      // Untuk "Akun lain", email akun Virgo tidak dikirim sebagai petunjuk.
      if (!"other".equals(prompt)) {
        String email = currentEmail();
        if (!email.isEmpty()) builder.appendQueryParameter("Email", email);
      }
      return builder.build().toString();
    }
    switch (provider == null ? "" : provider) {
      case "chatgpt": return "https://chatgpt.com/auth/login";
      case "claude": return "https://claude.ai/login";
      case "x": return "https://x.com/i/flow/login";
      case "tiktok": return "https://www.tiktok.com/login";
      case "facebook": return "https://www.facebook.com/login/";
      case "threads": return "https://www.threads.net/login";
      case "instagram": return "https://www.instagram.com/accounts/login/";
      case "elevenlabs": return "https://elevenlabs.io/sign-in";
      case "yahoo": return "https://login.yahoo.com/";
      case "proton": return "https://account.proton.me/login";
      case "runway": return "https://app.runwayml.com/login";
      default: return providerUrl(provider);
    }
  }

  /**
   * Builds the name from "virgo_", the first 8 bytes of SHA-256(uid) as 16 hex digits, "_", and
   * the profile id with every character other than letters, digits, "_" and "-" removed. For
   * example, the id "work #2" becomes "virgo_<16 hex>_work2". The same uid and id always give the
   * same name, so sessions persist, and different uids get different prefixes. Ids that differ
   * only in removed characters share one profile. Any exception yields "".
   */
  private String socialProfileName(String uid, String profileId) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(uid.getBytes(StandardCharsets.UTF_8));
      StringBuilder name = new StringBuilder("virgo_");
      for (int index = 0; index < 8; index++) {
        name.append(String.format("%02x", hash[index]));
      }
      name.append("_").append(profileId.replaceAll("[^A-Za-z0-9_-]", ""));
      return name.toString();
    } catch (Exception error) {
      return "";
    }
  }

  /**
   * Returns false when the installed WebView lacks multi-profile support or the check throws.
   * Overlays then report "unsupported", and profile deletion treats that case as having nothing to
   * delete.
   */
  private boolean multiProfileSupported() {
    try {
      return WebViewFeature.isFeatureSupported("MULTI_PROFILE");
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Returns "ok", "unsupported" or "error" to the bridge. Input is checked before any UI change,
   * and any previous overlay is closed. The new WebView is bound to its per-account profile before
   * its first load. Popups are allowed so that login windows reach openSocialPopup. The
   * confirmation flags restart for each overlay, with the connected flag taken from the page's
   * initial status. Any exception tears the overlay down again and returns "error".
   */
  private String openSocialProfile(String profileId, String provider, String label, String initialStatus, String connectPrompt) {
    String uid = currentUid();
    String url = providerConnectUrl(provider, connectPrompt, initialStatus);
    if (uid.isEmpty() || url.isEmpty() || profileId == null || profileId.isEmpty()) return "error";
    if (!multiProfileSupported()) return "unsupported";
    try {
      closeSocialProfile();
      // Runs after closeSocialProfile has cleared currentSocialProfileName, so no pending name is
      // skipped as "in use" here.
      retryPendingProfileDeletions();
      String profileName = socialProfileName(uid, profileId);
      currentSocialProfileName = profileName;
      ProfileStore.getInstance().getOrCreateProfile(profileName);
      socialWebView = new WebView(this);
      // The profile has to be set before the WebView is used for anything else. Cookies and
      // storage then belong to this account's profile, not the default one.
      WebViewCompat.setProfile(socialWebView, profileName);
      WebSettings settings = socialWebView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setSupportMultipleWindows(true);
      settings.setJavaScriptCanOpenWindowsAutomatically(true);
      CookieManager.getInstance().setAcceptCookie(true);
      // Third-party cookies are enabled for this WebView so that login flows spanning several
      // domains can keep their session cookies.
      CookieManager.getInstance().setAcceptThirdPartyCookies(socialWebView, true);
      socialWebView.setWebViewClient(new WebViewClient() {
        // Both callbacks feed inspectSocialUrl. onPageFinished covers full loads, and
        // doUpdateVisitedHistory covers in-page navigations that change the URL without a new
        // load.
        @Override public void onPageFinished(WebView view, String loadedUrl) { inspectSocialUrl(loadedUrl); }
        @Override public void doUpdateVisitedHistory(WebView view, String visitedUrl, boolean isReload) { inspectSocialUrl(visitedUrl); }
      });
      socialWebView.setWebChromeClient(new WebChromeClient() {
        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
          return showSocialFileChooser(callback, params);
        }
        @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
          return openSocialPopup(resultMsg);
        }
        @Override public void onCloseWindow(WebView window) { closeSocialPopup(); }
      });
      currentSocialProfileId = profileId;
      currentSocialProvider = provider == null ? "" : provider;
      currentSocialLabel = label == null || label.isEmpty() ? provider : label;
      currentSocialInitialStatus = initialStatus == null ? "" : initialStatus;
      currentSocialSawAuthPage = false;
      currentSocialAutoConfirmed = false;
      currentSocialIdentityProbed = false;
      currentSocialConnectedConfirmed = "connected".equals(currentSocialInitialStatus);
      updateSocialConfirmButton();
      // A height of 0 with weight 1 makes the WebView take all the vertical space left over by the
      // bar and the footer.
      socialWebView.setLayoutParams(new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      socialTitle.setText(label == null || label.isEmpty() ? provider : label);
      socialLayout.addView(socialWebView);
      socialLayout.setVisibility(View.VISIBLE);
      socialWebView.loadUrl(url);
      return "ok";
    } catch (Exception error) {
      closeSocialProfile();
      return "error";
    }
  }

  /**
   * An earlier unanswered callback gets null before it is replaced, so only one is ever pending.
   * The picker result comes back through onActivityResult. If no activity can handle the intent,
   * the callback is dropped and false tells WebView the chooser was not shown.
   */
  private boolean showSocialFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
    if (filePathCallback != null) filePathCallback.onReceiveValue(null);
    filePathCallback = callback;
    try {
      startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
      return true;
    } catch (Exception error) {
      filePathCallback = null;
      return false;
    }
  }

  /**
   * Keeps one popup at a time, because any previous popup is closed first. The popup uses the
   * overlay's profile so it shares cookies with the window that opened it, which login popups rely
   * on. The main overlay is hidden while the popup shows. Handing the new WebView to the
   * WebViewTransport and sending the message completes the page's window.open. If the profile name
   * is empty, the popup stays on the default profile.
   */
  private boolean openSocialPopup(Message resultMsg) {
    try {
      closeSocialPopup();
      WebView popup = new WebView(this);
      if (!currentSocialProfileName.isEmpty()) {
        WebViewCompat.setProfile(popup, currentSocialProfileName);
      }
      WebSettings settings = popup.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setSupportMultipleWindows(true);
      settings.setJavaScriptCanOpenWindowsAutomatically(true);
      CookieManager.getInstance().setAcceptThirdPartyCookies(popup, true);
      popup.setWebViewClient(new WebViewClient() {
        @Override public void onPageFinished(WebView view, String loadedUrl) { inspectSocialUrl(loadedUrl); }
        @Override public void doUpdateVisitedHistory(WebView view, String visitedUrl, boolean isReload) {
          inspectSocialUrl(visitedUrl);
        }
      });
      popup.setWebChromeClient(new WebChromeClient() {
        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
          return showSocialFileChooser(callback, params);
        }
        @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
          return openSocialPopup(message);
        }
        @Override public void onCloseWindow(WebView window) { closeSocialPopup(); }
      });
      socialPopupWebView = popup;
      popup.setLayoutParams(new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      if (socialWebView != null) socialWebView.setVisibility(View.GONE);
      socialLayout.addView(popup);
      WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
      transport.setWebView(popup);
      resultMsg.sendToTarget();
      return true;
    } catch (Exception error) {
      closeSocialPopup();
      return false;
    }
  }

  /**
   * The popup is removed from the layout before it is destroyed. The main overlay WebView becomes
   * visible again whether or not a popup existed.
   */
  private void closeSocialPopup() {
    if (socialPopupWebView != null) {
      try {
        socialPopupWebView.stopLoading();
        if (socialLayout != null) socialLayout.removeView(socialPopupWebView);
        socialPopupWebView.destroy();
      } catch (Exception ignored) {}
      socialPopupWebView = null;
    }
    if (socialWebView != null) socialWebView.setVisibility(View.VISIBLE);
  }

  /**
   * Matches the domain itself or any subdomain. For example, "a.example.com" matches
   * "example.com", while "badexample.com" does not, because a dot must come before the domain.
   */
  private static boolean hostIs(String host, String domain) {
    return host.equals(domain) || host.endsWith("." + domain);
  }

  /**
   * Detects login pages from the URL alone. A page counts when its lowercased host is in the fixed
   * list or starts with "accounts.", "auth." or "login.", when its path contains a known login
   * flow, or when any single path segment is a login keyword. For example, "/u/0/SignIn" counts
   * through the segment "signin", while "/signing-room" does not, because segments must match
   * exactly.
   */
  private static boolean isAuthUrl(Uri uri) {
    if (uri == null) return false;
    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
    if (host.equals("accounts.google.com")
        || host.equals("auth.openai.com")
        || host.equals("login.microsoftonline.com")
        || host.equals("account.proton.me")
        || host.equals("auth.muse.ai")
        || host.equals("login.yahoo.com")
        || host.equals("accounts.x.com")
        || host.startsWith("accounts.")
        || host.startsWith("auth.")
        || host.startsWith("login.")
        || path.contains("/i/flow/login")
        || path.contains("/accounts/login")) {
      return true;
    }
    for (String part : path.split("/")) {
      if (part.equals("login") || part.equals("signin") || part.equals("sign-in")
          || part.equals("auth") || part.equals("oauth") || part.equals("checkpoint")
          || part.equals("signup") || part.equals("sign-up") || part.equals("challenge")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reports whether a URL is an app page that a signed-in user reaches, and auth URLs never count.
   * Some keys accept any page on their domain, while others also need a path prefix. With a path
   * rule, a page on the right host but outside the listed paths does not count. Unknown keys
   * return false.
   */
  private static boolean isStrongProviderAppUrl(String provider, Uri uri) {
    if (uri == null || isAuthUrl(uri)) return false;
    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
    switch (provider == null ? "" : provider) {
      case "chatgpt": return host.equals("chatgpt.com");
      case "claude":
        return host.equals("claude.ai") && (path.startsWith("/new") || path.startsWith("/chat")
            || path.startsWith("/projects") || path.equals("/"));
      case "gemini": return host.equals("gemini.google.com") && path.startsWith("/app");
      case "x":
        return (host.equals("x.com") || host.equals("mobile.x.com"))
            && (path.startsWith("/home") || path.startsWith("/notifications")
            || path.startsWith("/messages") || path.startsWith("/i/"));
      case "grok": return hostIs(host, "grok.com");
      case "tiktok":
        return hostIs(host, "tiktok.com") && (path.startsWith("/foryou")
            || path.startsWith("/following") || path.startsWith("/@")
            || path.startsWith("/live") || path.equals("/") || path.isEmpty());
      case "facebook": return hostIs(host, "facebook.com");
      case "threads": return hostIs(host, "threads.net") || hostIs(host, "threads.com");
      case "instagram": return hostIs(host, "instagram.com");
      case "muse": return host.equals("muse.ai");
      case "elevenlabs":
        return hostIs(host, "elevenlabs.io") && (path.startsWith("/app")
            || path.startsWith("/speech") || path.startsWith("/voice"));
      case "flow": return host.equals("labs.google") && path.startsWith("/flow");
      case "higgsfield": return hostIs(host, "higgsfield.ai");
      case "kling": return host.equals("kling.ai") || hostIs(host, "klingai.com");
      case "runway": return hostIs(host, "runwayml.com") || hostIs(host, "runway.com");
      case "pixverse": return hostIs(host, "pixverse.ai");
      case "dola": return hostIs(host, "dola.com") && path.startsWith("/chat");
      case "youtube": return hostIs(host, "youtube.com");
      case "gmail": return host.equals("mail.google.com") && path.startsWith("/mail");
      case "yahoo": return host.equals("mail.yahoo.com");
      case "outlook": return host.equals("outlook.live.com") && path.startsWith("/mail");
      case "proton": return host.equals("mail.proton.me") && path.startsWith("/u/");
      default: return false;
    }
  }

  /**
   * Runs for every page load and history update in the overlay or its popup. An auth page marks
   * that login was seen and, if the profile was confirmed, withdraws the confirmation and tells
   * the page a relogin is needed. An app page does one of three things: probes identity when
   * already confirmed, confirms at once when a login page was seen earlier, or starts a delayed
   * page check.
   */
  private void inspectSocialUrl(String loadedUrl) {
    if (socialWebView == null || currentSocialProfileId.isEmpty()) return;
    Uri uri = Uri.parse(loadedUrl == null ? "" : loadedUrl);
    if (isAuthUrl(uri)) {
      currentSocialSawAuthPage = true;
      if (currentSocialConnectedConfirmed) {
        currentSocialConnectedConfirmed = false;
        currentSocialAutoConfirmed = false;
        updateSocialConfirmButton();
        notifyProfileRelogin(currentSocialProfileId);
      }
      return;
    }
    if (!isStrongProviderAppUrl(currentSocialProvider, uri)) return;
    if (currentSocialConnectedConfirmed) {
      probeProfileIdentity();
      return;
    }
    if (currentSocialSawAuthPage) {
      autoConfirmSocialLogin();
      return;
    }

    // Belum pernah melewati halaman login: tunggu sejenak, lalu konfirmasi otomatis hanya
    // bila URL masih sama dan halaman tidak menampilkan form atau tautan login.
    String profileId = currentSocialProfileId;
    String expectedUrl = loadedUrl == null ? "" : loadedUrl;
    // After 1200 ms the check proceeds only if the same profile's overlay is still open, it is not
    // yet confirmed, and the main overlay or the popup still shows the same URL. This keeps
    // redirects and quick navigations from being confirmed.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (socialWebView == null || !profileId.equals(currentSocialProfileId)
          || currentSocialConnectedConfirmed) return;
      if (!expectedUrl.equals(socialWebView.getUrl())
          && (socialPopupWebView == null || !expectedUrl.equals(socialPopupWebView.getUrl()))) return;
      // The script returns '1' when a password field or a visible sign-in or sign-up control or
      // link is found, '0' otherwise, and '1' on any script error. evaluateJavascript delivers the
      // result JSON-encoded, which is why the comparison is against "\"0\"".
      String script = "(function(){try{if(document.querySelector('input[type=password]'))return '1';var els=document.querySelectorAll('a,button,[role=button],input[type=submit]');for(var i=0;i<els.length;i++){var e=els[i];var r=e.getBoundingClientRect();if(!r||r.width===0||r.height===0)continue;var t=((e.innerText||e.textContent||e.value||'')+' '+(e.href||'')+' '+(e.getAttribute('aria-label')||'')+' '+(e.getAttribute('title')||'')).toLowerCase();if(/sign in|log in|masuk|sign up|create account|continue with google|accounts\\.google\\.com|\\/(login|signin|sign-in|auth|oauth)(\\/|\\?|$)/.test(t))return '1';}return '0';}catch(e){return '1';}})()";
      socialWebView.evaluateJavascript(script, result -> {
        if ("\"0\"".equals(result) && profileId.equals(currentSocialProfileId)
            && !currentSocialConnectedConfirmed) {
          autoConfirmSocialLogin();
        }
      });
    }, 1200);
  }

  /**
   * Shows one of two looks: a disabled green "connected" button, or an enabled purple confirm
   * button. It is called after every change of currentSocialConnectedConfirmed so the hint and the
   * button stay in step with that flag.
   */
  private void updateSocialConfirmButton() {
    if (socialHint != null) {
      socialHint.setText(currentSocialConnectedConfirmed
          ? "Terhubung • sesi tersimpan di profil ini."
          : "Sudah masuk? Status berubah otomatis; tombol ungu hanya cadangan.");
    }
    if (socialConfirmButton == null) return;
    if (currentSocialConnectedConfirmed) {
      socialConfirmButton.setText("Terhubung");
      socialConfirmButton.setEnabled(false);
      GradientDrawable connected = new GradientDrawable();
      connected.setColor(0xFF15803D);
      connected.setCornerRadius(dp(999));
      socialConfirmButton.setBackground(connected);
    } else {
      socialConfirmButton.setText("Saya sudah login");
      socialConfirmButton.setEnabled(true);
      GradientDrawable action = new GradientDrawable();
      action.setColor(0xFF7C3AED);
      action.setCornerRadius(dp(999));
      socialConfirmButton.setBackground(action);
    }
  }

  /**
   * Behaves like confirmSocialLogin but also marks the confirmation as automatic and shows a
   * toast. The early return keeps repeated app-page loads from notifying the page more than once.
   */
  private void autoConfirmSocialLogin() {
    if (currentSocialConnectedConfirmed) return;
    currentSocialAutoConfirmed = true;
    currentSocialConnectedConfirmed = true;
    updateSocialConfirmButton();
    notifyProfileConnected(currentSocialProfileId);
    probeProfileIdentity();
    Toast.makeText(MainActivity.this, "Terhubung • sesi tersimpan", Toast.LENGTH_SHORT).show();
  }

  /**
   * Runs at most once per overlay. After 900 ms it scans elements carrying aria-label, title or a
   * mailto link, keeps only those whose text mentions an account or profile, and returns the first
   * email-like match in lowercase. The identity is passed to the page only while the same profile
   * is open and the page is loaded.
   */
  private void probeProfileIdentity() {
    if (currentSocialIdentityProbed || socialWebView == null || currentSocialProfileId.isEmpty()) return;
    currentSocialIdentityProbed = true;
    String profileId = currentSocialProfileId;
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (socialWebView == null || !profileId.equals(currentSocialProfileId)) return;
      String script = "(function(){try{var re=/[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}/;var els=document.querySelectorAll('[aria-label],[title],a[href^=\"mailto:\"]');for(var i=0;i<els.length;i++){var e=els[i];var t=((e.getAttribute('aria-label')||'')+' '+(e.getAttribute('title')||'')+' '+(e.getAttribute('href')||''));if(!/account|akun|profile|profil|mailto/i.test(t))continue;var m=t.match(re);if(m)return m[0].toLowerCase();}return '';}catch(e){return '';}})()";
      socialWebView.evaluateJavascript(script, result -> {
        if (result == null || result.length() < 3
            || !profileId.equals(currentSocialProfileId) || webView == null || !webLoaded) return;
        String identity = result.replace("\"", "").trim();
        if (!identity.contains("@")) return;
        String jsProfileId = JSONObject.quote(profileId);
        String jsIdentity = JSONObject.quote(identity);
        webView.evaluateJavascript(
            "window.__profileIdentity && window.__profileIdentity(" + jsProfileId + "," + jsIdentity + ")", null);
      });
    }, 900);
  }

  /**
   * JSONObject.quote turns the id into a JavaScript string literal. For example, ab"c becomes
   * "ab\"c", so the id cannot break out of the call.
   */
  private void notifyProfileConnected(String profileId) {
    if (profileId.isEmpty() || webView == null || !webLoaded) return;
    String jsProfileId = JSONObject.quote(profileId);
    webView.evaluateJavascript("window.__profileConnected && window.__profileConnected(" + jsProfileId + ")", null);
  }

  /**
   * This is the manual path behind the purple button, and it shows no toast. The early return
   * keeps a second tap from notifying the page again.
   */
  private void confirmSocialLogin() {
    if (currentSocialConnectedConfirmed) return;
    currentSocialConnectedConfirmed = true;
    updateSocialConfirmButton();
    notifyProfileConnected(currentSocialProfileId);
    probeProfileIdentity();
  }

  /**
   * The confirmation has to come first, because closeSocialProfile clears currentSocialProfileId,
   * which confirmSocialLogin passes to the page.
   */
  private void confirmSocialLoginAndClose() {
    confirmSocialLogin();
    closeSocialProfile();
  }

  /**
   * The id is captured before closeSocialProfile clears it. The page is told only when there was
   * an open profile and the page is loaded.
   */
  private void cancelSocialLogin() {
    String profileId = currentSocialProfileId;
    closeSocialProfile();
    if (profileId.isEmpty() || webView == null || !webLoaded) return;
    String jsProfileId = JSONObject.quote(profileId);
    webView.evaluateJavascript(
        "window.__profileConnectionCancelled && window.__profileConnectionCancelled(" + jsProfileId + ")", null);
  }

  /**
   * A confirmed overlay closes at once. Otherwise the dialog asks whether the login worked: "yes"
   * confirms and closes, "no" cancels, and the neutral button leaves the overlay open.
   */
  private void requestCloseSocialProfile() {
    if (socialWebView == null) return;
    if (currentSocialConnectedConfirmed) {
      closeSocialProfile();
      return;
    }
    // Belum terkonfirmasi: minta pengguna memastikan status login sebelum menutup.
    String label = currentSocialLabel.isEmpty() ? currentSocialProvider : currentSocialLabel;
    new AlertDialog.Builder(this)
        .setTitle("Apakah login " + label + " berhasil?")
        .setMessage("Pilih Ya, terhubung bila Anda sudah masuk ke akun " + label + ". Status kartu akan menjadi Terhubung.")
        .setPositiveButton("Ya, terhubung", (dialog, which) -> confirmSocialLoginAndClose())
        .setNegativeButton("Belum", (dialog, which) -> cancelSocialLogin())
        .setNeutralButton("Tetap di halaman ini", null)
        .show();
  }

  private void notifyProfileRelogin(String profileId) {
    if (profileId.isEmpty() || webView == null || !webLoaded) return;
    String jsProfileId = JSONObject.quote(profileId);
    webView.evaluateJavascript(
        "window.__profileNeedsRelogin && window.__profileNeedsRelogin(" + jsProfileId + ")", null);
  }

  /**
   * The id is captured before closing, because closeSocialProfile clears it. The page is then told
   * that this profile needs to log in again.
   */
  private void markSocialRelogin() {
    String profileId = currentSocialProfileId;
    closeSocialProfile();
    notifyProfileRelogin(profileId);
  }

  /**
   * The popup is closed first, then the overlay state is reset, and finally the WebView is
   * stopped, blanked, removed and destroyed. It can be called when no overlay is open, because the
   * null checks skip the teardown. The layout is hidden in every case.
   */
  private void closeSocialProfile() {
    closeSocialPopup();
    currentSocialProfileName = "";
    currentSocialProfileId = "";
    currentSocialProvider = "";
    currentSocialLabel = "";
    currentSocialInitialStatus = "";
    currentSocialSawAuthPage = false;
    currentSocialAutoConfirmed = false;
    currentSocialConnectedConfirmed = false;
    currentSocialIdentityProbed = false;
    updateSocialConfirmButton();
    if (socialWebView != null) {
      try {
        socialWebView.stopLoading();
        socialWebView.loadUrl("about:blank");
        if (socialLayout != null) socialLayout.removeView(socialWebView);
        socialWebView.destroy();
      } catch (Exception ignored) {}
      socialWebView = null;
    }
    if (socialLayout != null) socialLayout.setVisibility(View.GONE);
  }


  /**
   * An overlay showing this profile is closed first so its WebView no longer uses the profile
   * during deletion. It returns false only when there is no uid or id or the name cannot be built.
   * When deletion fails, the profile's data is wiped and the name is queued for a later retry, and
   * the result is still true.
   */
  private boolean deleteSocialProfileData(String profileId) {
    if (profileId != null && profileId.equals(currentSocialProfileId)) closeSocialProfile();
    String uid = currentUid();
    if (uid.isEmpty() || profileId == null || profileId.isEmpty()) return false;
    if (!multiProfileSupported()) return true; // Tidak ada profil native untuk dihapus.
    String nativeName = socialProfileName(uid, profileId);
    if (nativeName.isEmpty()) return false;
    if (tryDeleteNativeProfile(nativeName)) {
      removePendingProfileDeletion(nativeName);
      return true;
    }
    // Penghapusan gagal: bersihkan datanya dan tandai untuk dicoba hapus lagi nanti.
    clearNativeProfileData(nativeName);
    addPendingProfileDeletion(nativeName);
    return true;
  }

  /**
   * Differs from deleteSocialProfileData in one way: when deletion fails, the profile's data is
   * wiped and nothing is queued for retry. The result then comes from clearNativeProfileData.
   */
  private boolean clearSocialProfileData(String profileId) {
    if (profileId != null && profileId.equals(currentSocialProfileId)) closeSocialProfile();
    String uid = currentUid();
    if (uid.isEmpty() || profileId == null || profileId.isEmpty()) return false;
    if (!multiProfileSupported()) return true;
    String nativeName = socialProfileName(uid, profileId);
    if (nativeName.isEmpty()) return false;
    if (tryDeleteNativeProfile(nativeName)) return true;
    return clearNativeProfileData(nativeName);
  }

  /**
   * A profile that does not exist counts as deleted. Any exception, for example when a WebView
   * still uses the profile, gives false so the caller can fall back to wiping the data.
   */
  private boolean tryDeleteNativeProfile(String profileName) {
    try {
      ProfileStore store = ProfileStore.getInstance();
      if (store.getProfile(profileName) == null) return true;
      return store.deleteProfile(profileName);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Each wipe step has its own try so that one failure does not skip the others. It returns false
   * only when the profile lookup throws, and true when the profile is absent.
   */
  private boolean clearNativeProfileData(String profileName) {
    Profile profile;
    try {
      profile = ProfileStore.getInstance().getProfile(profileName);
    } catch (Exception ignored) {
      return false;
    }
    if (profile == null) return true;
    try {
      profile.getCookieManager().removeAllCookies(null);
      profile.getCookieManager().flush();
    } catch (Exception ignored) {
    }
    try {
      profile.getWebStorage().deleteAllData();
    } catch (Exception ignored) {
    }
    try {
      profile.getGeolocationPermissions().clearAll();
    } catch (Exception ignored) {
    }
    return true;
  }

  /**
   * The set returned by getStringSet must not be modified, so callers always get a fresh copy that
   * they can change and write back.
   */
  private Set<String> pendingProfileDeletions() {
    Set<String> stored = prefs().getStringSet(KEY_PENDING_PROFILE_DELETIONS, Collections.emptySet());
    return new HashSet<>(stored == null ? Collections.emptySet() : stored);
  }

  /**
   * commit writes synchronously, so the name is on disk before the caller returns.
   */
  private void addPendingProfileDeletion(String profileName) {
    Set<String> values = pendingProfileDeletions();
    values.add(profileName);
    prefs().edit().putStringSet(KEY_PENDING_PROFILE_DELETIONS, values).commit();
  }

  private void removePendingProfileDeletion(String profileName) {
    Set<String> values = pendingProfileDeletions();
    if (values.remove(profileName)) {
      prefs().edit().putStringSet(KEY_PENDING_PROFILE_DELETIONS, values).commit();
    }
  }

  /**
   * Iterates over a copy, so the removals inside the loop do not disturb it. The open overlay's
   * profile is skipped. A name whose deletion fails again has its data wiped and stays queued.
   */
  private void retryPendingProfileDeletions() {
    if (!multiProfileSupported()) return;
    for (String profileName : pendingProfileDeletions()) {
      if (profileName.equals(currentSocialProfileName)) continue;
      if (tryDeleteNativeProfile(profileName)) removePendingProfileDeletion(profileName);
      else clearNativeProfileData(profileName);
    }
  }

  private void openExternalUrl(String url) {
    try {
      // Any failure to start the view intent, including when no app handles it, ends in a short
      // toast instead of an exception.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception ignored) {
      Toast.makeText(MainActivity.this, "Tidak ada browser untuk membuka tautan", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The whole result is serialized and then quoted, so the page receives one JSON string to parse.
   * The response body is nested inside it as a string. It may be called from ioExecutor, and the
   * script runs on the UI thread only while the page is loaded.
   */
  private void sendGeminiResult(String requestId, boolean ok, int httpCode, String responseBody) {
    try {
      JSONObject result = new JSONObject();
      result.put("requestId", requestId == null ? "" : requestId);
      result.put("ok", ok);
      result.put("httpCode", httpCode);
      result.put("body", responseBody == null ? "" : responseBody);
      String script = "window.__geminiResult && window.__geminiResult("
          + JSONObject.quote(result.toString()) + ")";
      runOnUiThread(() -> {
        if (webView != null && webLoaded) webView.evaluateJavascript(script, null);
      });
    } catch (JSONException ignored) {
    }
  }

  /**
   * WebView invokes these methods on its own bridge thread, not the main thread. Methods that
   * touch views hop to the UI thread, and three of them block until it answers. Per-user methods
   * read currentUid first and refuse or return empty results when it is "". Booleans are returned
   * as the strings "true" and "false".
   */
  public class Bridge {
    @JavascriptInterface
    public String loadState() {
      String uid = currentUid();
      return uid.isEmpty() ? "" : prefs().getString(stateKeyForUid(uid), "");
    }

    @JavascriptInterface
    public void saveState(String stateJson) {
      String uid = currentUid();
      if (uid.isEmpty() || stateJson == null) return;
      prefs().edit().putString(stateKeyForUid(uid), stateJson).commit();
    }

    @JavascriptInterface
    public String getLegacyStateInfo() {
      try {
        JSONObject result = new JSONObject();
        result.put("available", legacyStateAvailableFor(currentUid()));
        return result.toString();
      } catch (JSONException ignored) {
        return "{\"available\":false}";
      }
    }

    @JavascriptInterface
    public String claimLegacyState() {
      String uid = currentUid();
      if (!legacyStateAvailableFor(uid)) return "false";
      // Data versi lama hanya dipindahkan bila akun ini belum punya workspace sendiri.
      String activeState = prefs().getString(stateKeyForUid(uid), "");
      if (activeState != null && !activeState.trim().isEmpty()) return "false";
      String legacy = prefs().getString(KEY_LEGACY_STATE, "");
      if (legacy == null || legacy.trim().isEmpty()) return "false";
      boolean saved = prefs().edit()
          .putString(stateKeyForUid(uid), legacy)
          .putString(KEY_LEGACY_CLAIMED_BY, uid)
          .remove(KEY_LEGACY_STATE)
          .commit();
      return saved ? "true" : "false";
    }

    @JavascriptInterface
    public String getLegacyStateForClaim() {
      if (!legacyStateAvailableFor(currentUid())) return "";
      String legacy = prefs().getString(KEY_LEGACY_STATE, "");
      return legacy == null ? "" : legacy;
    }

    @JavascriptInterface
    public String markLegacyClaimed() {
      String uid = currentUid();
      if (uid.isEmpty()) return "false";
      boolean saved = prefs().edit().putString(KEY_LEGACY_CLAIMED_BY, uid).remove(KEY_LEGACY_STATE).commit();
      return saved ? "true" : "false";
    }

    @JavascriptInterface
    public void declineLegacyState() {
      // The stored set is copied before a uid is added, because a set returned by getStringSet
      // must not be modified.
      String uid = currentUid();
      if (uid.isEmpty()) return;
      Set<String> declined = new HashSet<>(prefs().getStringSet(KEY_LEGACY_DECLINED_UIDS, Collections.emptySet()));
      declined.add(uid);
      prefs().edit().putStringSet(KEY_LEGACY_DECLINED_UIDS, declined).commit();
    }

    @JavascriptInterface
    public String verifyLicense(String licenseKey) {
      return LicenseVerifier.verify(licenseKey);
    }

    @JavascriptInterface
    public String getGoogleAccountState() {
      try {
        JSONObject result = new JSONObject();
        result.put("configured", isGoogleConfigured());
        result.put("firebaseConfigured", isFirebaseConfigured());
        result.put("oauthConfigured", isGoogleConfigured());
        JSONObject account = isGoogleConfigured() ? syncFirebaseAccount() : null;
        if (account != null) result.put("account", account);
        else result.put("account", JSONObject.NULL);
        return result.toString();
      } catch (JSONException ignored) {
        return "{\"configured\":false,\"account\":null}";
      }
    }

    @JavascriptInterface
    public void signInWithGoogle() {
      runOnUiThread(MainActivity.this::startGoogleSignIn);
    }

    @JavascriptInterface
    public void logoutGoogle() {
      runOnUiThread(MainActivity.this::logoutGoogle);
    }

    @JavascriptInterface
    public String getRegistrationState() {
      try {
        // Pendaftaran 100 pengguna pertama tidak aktif: UI web selalu menerima false.
        JSONObject result = new JSONObject();
        result.put("enabled", false);
        return result.toString();
      } catch (JSONException ignored) {
        return "{\"enabled\":false}";
      }
    }

    @JavascriptInterface
    public String hasGeminiKey() {
      String uid = currentUid();
      return !uid.isEmpty() && secureKeys != null && secureKeys.hasKey(uid) ? "true" : "false";
    }

    @JavascriptInterface
    public void validateGeminiKey(String requestId, String apiKey) {
      String uid = currentUid();
      String key = apiKey == null ? "" : apiKey.trim();
      ioExecutor.execute(() -> {
        if (uid.isEmpty() || key.isEmpty()) {
          sendGeminiResult(requestId, false, 0, "{\"error\":{\"message\":\"API key kosong.\"}}");
          return;
        }
        GeminiClient.Result result = GeminiClient.listModels(key);
        sendGeminiResult(requestId, result.ok, result.httpCode, result.body);
      });
    }

    @JavascriptInterface
    public String saveGeminiKey(String apiKey) {
      String uid = currentUid();
      String key = apiKey == null ? "" : apiKey.trim();
      if (uid.isEmpty() || key.isEmpty() || secureKeys == null) return "false";
      return secureKeys.saveKey(uid, key) ? "true" : "false";
    }

    @JavascriptInterface
    public void geminiListModels(String requestId) {
      String uid = currentUid();
      ioExecutor.execute(() -> {
        String key = uid.isEmpty() || secureKeys == null ? null : secureKeys.loadKey(uid);
        if (key == null) {
          sendGeminiResult(requestId, false, 0, "{\"error\":{\"message\":\"Gemini belum terhubung.\"}}");
          return;
        }
        GeminiClient.Result result = GeminiClient.listModels(key);
        sendGeminiResult(requestId, result.ok, result.httpCode, result.body);
      });
    }

    @JavascriptInterface
    public void geminiChat(String requestId, String modelName, String payloadJson) {
      String uid = currentUid();
      ioExecutor.execute(() -> {
        String key = uid.isEmpty() || secureKeys == null ? null : secureKeys.loadKey(uid);
        if (key == null) {
          sendGeminiResult(requestId, false, 0, "{\"error\":{\"message\":\"Gemini belum terhubung.\"}}");
          return;
        }
        GeminiClient.Result result = GeminiClient.generateContent(key, modelName, payloadJson);
        sendGeminiResult(requestId, result.ok, result.httpCode, result.body);
      });
    }

    @JavascriptInterface
    public String disconnectGemini() {
      String uid = currentUid();
      if (!uid.isEmpty() && secureKeys != null) secureKeys.deleteKey(uid);
      return "true";
    }

    @JavascriptInterface
    public String openSocialProfile(String profileId, String provider, String label, String initialStatus, String connectPrompt) {
      final String[] result = {"error"};
      CountDownLatch latch = new CountDownLatch(1);
      runOnUiThread(() -> {
        result[0] = MainActivity.this.openSocialProfile(profileId, provider, label, initialStatus, connectPrompt);
        latch.countDown();
      });
      try {
        latch.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
      return result[0];
    }

    @JavascriptInterface
    public String deleteSocialProfile(String profileId) {
      return onUiThread(() -> deleteSocialProfileData(profileId));
    }

    @JavascriptInterface
    public String clearSocialProfile(String profileId) {
      return onUiThread(() -> clearSocialProfileData(profileId));
    }

    /**
     * Overlay, WebView and profile-store calls belong on the UI thread, so the bridge thread waits
     * for them there, as openSocialProfile does, for at most 5 seconds and then reports "false".
     */
    private String onUiThread(BooleanSupplier call) {
      final String[] result = {"false"};
      CountDownLatch latch = new CountDownLatch(1);
      runOnUiThread(() -> {
        result[0] = call.getAsBoolean() ? "true" : "false";
        latch.countDown();
      });
      try {
        latch.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
      return result[0];
    }

    @JavascriptInterface
    public String getAppInfo() {
      try {
        JSONObject info = new JSONObject();
        info.put("versionName", BuildConfig.VERSION_NAME);
        info.put("versionCode", BuildConfig.VERSION_CODE);
        // Gate pendaftaran tidak aktif; Virgo hanya mensyaratkan login Gmail/Firebase.
        info.put("registrationGateEnabled", false);
        info.put("updateChannelConfigured", true);
        info.put("updateManifestUrl", UpdateManager.DEFAULT_MANIFEST_URL);
        info.put("multiProfileSupported", multiProfileSupported());
        return info.toString();
      } catch (JSONException ignored) {
        return "{}";
      }
    }

    @JavascriptInterface
    public void checkForUpdate(String requestId) {
      MainActivity.this.checkForUpdate(requestId);
    }

    @JavascriptInterface
    public void downloadAndInstallUpdate(String requestId) {
      MainActivity.this.downloadAndInstallUpdate(requestId);
    }

    @JavascriptInterface
    public void postponeUpdate() {
      if (!updateOperationRunning) {
        pendingUpdateManifest = null;
        awaitingInstallPermission = false;
        pendingUpdateRequestId = "";
      }
    }

    @JavascriptInterface
    public String providerUrlFor(String provider) {
      return providerUrl(provider);
    }

    @JavascriptInterface
    public void openExternal(String url) {
      if (url == null || !url.startsWith("https://")) return;
      runOnUiThread(() -> openExternalUrl(url));
    }

    @JavascriptInterface
    public void copyText(String text) {
      runOnUiThread(() -> {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
          Toast.makeText(MainActivity.this, "Clipboard tidak tersedia", Toast.LENGTH_SHORT).show();
          return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("Multiple Agent for Muse", text));
        Toast.makeText(MainActivity.this, "Tersalin", Toast.LENGTH_SHORT).show();
      });
    }

    @JavascriptInterface
    public void shareText(String text) {
      runOnUiThread(() -> {
        try {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(Intent.createChooser(intent, "Bagikan paket tugas"));
        } catch (Exception ignored) {
          Toast.makeText(MainActivity.this, "Tidak ada aplikasi untuk membagikan teks", Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  /**
   * Creates a new main-looper Handler for each runnable, so Credential Manager callbacks run on
   * the main thread.
   */
  private final Executor mainExecutor = runnable -> new Handler(Looper.getMainLooper()).post(runnable);

  /**
   * A second request while one is running gets an immediate error. The previous manifest is
   * cleared before fetching, so downloadAndInstallUpdate cannot act on an outdated result. The
   * fetch runs on ioExecutor, and the finally block releases the busy flag on success and on
   * failure.
   */
  private void checkForUpdate(String requestId) {
    String safeId = requestId == null ? "" : requestId;
    if (updateOperationRunning) {
      sendUpdateResult(safeId, false, "error", null,
          "Pemeriksaan atau unduhan update sedang berjalan.", -1, 0, 0);
      return;
    }
    updateOperationRunning = true;
    pendingUpdateManifest = null;
    ioExecutor.execute(() -> {
      try {
        UpdateManager.ManifestInfo info = UpdateManager.fetchManifest(getPackageName());
        // Only a manifest newer than this build is kept for downloadAndInstallUpdate.
        if (UpdateManager.isNewer(info, BuildConfig.VERSION_CODE)) {
          pendingUpdateManifest = info;
          sendUpdateResult(safeId, true, "update_available", info,
              "Update tersedia. Anda dapat memilih Update Sekarang atau Nanti.", -1, 0, 0);
        } else {
          sendUpdateResult(safeId, true, "up_to_date", info,
              "Virgo sudah menggunakan versi terbaru.", -1, 0, 0);
        }
      } catch (UpdateManager.UpdateException error) {
        sendUpdateResult(safeId, false, "error", null, error.getMessage(), -1, 0, 0);
      } finally {
        updateOperationRunning = false;
      }
    });
  }

  /**
   * Needs a pending manifest from a successful check that is still newer than this build. When
   * install permission is missing, the request id is kept and onResume continues the download
   * after the user returns from settings.
   */
  private void downloadAndInstallUpdate(String requestId) {
    String safeId = requestId == null ? "" : requestId;
    UpdateManager.ManifestInfo info = pendingUpdateManifest;
    // isNewer is checked again here, so a manifest saved earlier cannot start a download for a
    // version that is no longer newer than the running build.
    if (info == null || !UpdateManager.isNewer(info, BuildConfig.VERSION_CODE)) {
      sendUpdateResult(safeId, false, "error", info,
          "Periksa update terlebih dahulu.", -1, 0, 0);
      return;
    }
    if (updateOperationRunning) {
      sendUpdateResult(safeId, false, "error", info,
          "Unduhan update sedang berjalan.", -1, 0, 0);
      return;
    }
    // Without install permission, the request id is saved and the permission settings screen
    // opens. onResume then continues or reports. If settings cannot be opened, the detour is
    // cancelled and an error is reported.
    if (!UpdateManager.canInstallPackages(this)) {
      awaitingInstallPermission = true;
      pendingUpdateRequestId = safeId;
      sendUpdateResult(safeId, false, "permission_required", info,
          "Izinkan Virgo memasang aplikasi dari sumber ini, lalu kembali ke Virgo untuk melanjutkan update pilihan Anda.",
          -1, 0, 0);
      runOnUiThread(() -> {
        try {
          startActivity(UpdateManager.installPermissionIntent(this));
        } catch (Exception error) {
          awaitingInstallPermission = false;
          sendUpdateResult(safeId, false, "error", info,
              "Pengaturan izin pemasangan tidak dapat dibuka.", -1, 0, 0);
        }
      });
      return;
    }
    startUpdateDownload(safeId, info);
  }

  /**
   * Returns without a message when another operation already runs. "downloading" is sent at 0%,
   * then progress arrives from the download thread, with a negative percent producing a message
   * without a figure. After verification, "installer_opened" reports the file size as both done
   * and total, and the installer starts on the UI thread. A launch failure is then reported as an
   * error.
   */
  private void startUpdateDownload(String safeId, UpdateManager.ManifestInfo info) {
    if (updateOperationRunning) return;
    updateOperationRunning = true;
    sendUpdateResult(safeId, true, "downloading", info,
        "Mengunduh update...", 0, 0, 0);
    ioExecutor.execute(() -> {
      try {
        File apk = UpdateManager.downloadAndVerify(this, info, BuildConfig.VERSION_CODE,
            (done, total, percent) -> {
              String message = percent >= 0 ? "Mengunduh update... " + percent + "%" : "Mengunduh update...";
              sendUpdateResult(safeId, true, "downloading", info, message, percent, done, total);
            });
        sendUpdateResult(safeId, true, "installer_opened", info,
            "File update terverifikasi. Konfirmasi pemasangan di installer Android.",
            100, apk.length(), apk.length());
        runOnUiThread(() -> {
          try {
            startActivity(UpdateManager.installerIntent(MainActivity.this, apk));
          } catch (Exception error) {
            sendUpdateResult(safeId, false, "error", info,
                "Installer Android tidak dapat dibuka.", -1, 0, 0);
          }
        });
      } catch (UpdateManager.UpdateException error) {
        sendUpdateResult(safeId, false, "error", info, error.getMessage(), -1, 0, 0);
      } finally {
        updateOperationRunning = false;
      }
    });
  }

  /**
   * Every update event goes to the page in this one JSON shape, quoted as a string. A percent of
   * -1 means no progress value, and the version fields are added only when a manifest is known.
   */
  private void sendUpdateResult(String requestId, boolean ok, String status,
                                UpdateManager.ManifestInfo info, String message,
                                int percent, long downloadedBytes, long totalBytes) {
    try {
      JSONObject result = new JSONObject();
      result.put("requestId", requestId == null ? "" : requestId);
      result.put("ok", ok);
      result.put("status", status == null ? "error" : status);
      result.put("message", message == null ? "" : message);
      result.put("percent", percent);
      result.put("downloadedBytes", downloadedBytes);
      result.put("totalBytes", totalBytes);
      if (info != null) {
        result.put("versionCode", info.versionCode);
        result.put("versionName", info.versionName);
        result.put("notes", info.notes);
      }
      String script = "window.__updateResult && window.__updateResult("
          + JSONObject.quote(result.toString()) + ")";
      runOnUiThread(() -> {
        if (webView != null && webLoaded) webView.evaluateJavascript(script, null);
      });
    } catch (JSONException ignored) {
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!awaitingInstallPermission) return;
    awaitingInstallPermission = false;
    UpdateManager.ManifestInfo info = pendingUpdateManifest;
    String requestId = pendingUpdateRequestId;
    pendingUpdateRequestId = "";
    if (info == null) return;
    if (UpdateManager.canInstallPackages(this)) {
      startUpdateDownload(requestId, info);
    } else {
      sendUpdateResult(requestId, false, "permission_required", info,
          "Izin pemasangan belum diberikan. Anda dapat mencoba lagi atau memilih Nanti.", -1, 0, 0);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    secureKeys = new SecureKeyStore(this);

    webView = new WebView(this);
    webView.setBackgroundColor(Color.BLACK);
    webView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl() == null ? "" : request.getUrl().toString();
        if (url.startsWith("file:///android_asset/")) return false;
        if (url.startsWith("https://")) openExternalUrl(url);
        return true;
      }
    });
    webView.setWebChromeClient(new WebChromeClient());
    // Exposes the Bridge to page scripts as window.Android.
    webView.addJavascriptInterface(new Bridge(), "Android");
    webView.setVisibility(View.GONE);

    authLayout = buildAuthLayout();
    authLayout.setVisibility(View.VISIBLE);

    socialLayout = new LinearLayout(this);
    socialLayout.setOrientation(LinearLayout.VERTICAL);
    socialLayout.setBackgroundColor(Color.BLACK);
    LinearLayout socialBar = new LinearLayout(this);
    socialBar.setOrientation(LinearLayout.HORIZONTAL);
    socialBar.setGravity(Gravity.CENTER_VERTICAL);
    socialBar.setPadding(dp(10), dp(8), dp(10), dp(8));
    socialBar.setBackgroundColor(0xFF100C1C);
    Button backButton = new Button(this);
    backButton.setText("‹ Kembali");
    backButton.setTextColor(0xFFA78BFA);
    backButton.setAllCaps(false);
    backButton.setBackgroundColor(Color.TRANSPARENT);
    backButton.setOnClickListener(view -> requestCloseSocialProfile());
    socialBar.addView(backButton, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    socialTitle = new TextView(this);
    socialTitle.setTextColor(Color.WHITE);
    socialTitle.setTextSize(15);
    socialTitle.setTypeface(null, Typeface.BOLD);
    socialTitle.setSingleLine(true);
    socialBar.addView(socialTitle, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    socialConfirmButton = new Button(this);
    socialConfirmButton.setText("Saya sudah login");
    socialConfirmButton.setTextColor(Color.WHITE);
    socialConfirmButton.setAllCaps(false);
    socialConfirmButton.setTextSize(14);
    GradientDrawable confirmAction = new GradientDrawable();
    confirmAction.setColor(0xFF7C3AED);
    confirmAction.setCornerRadius(dp(999));
    socialConfirmButton.setBackground(confirmAction);
    socialConfirmButton.setOnClickListener(view -> confirmSocialLogin());
    Button reloginButton = new Button(this);
    reloginButton.setText("Perlu login ulang");
    reloginButton.setTextColor(0xFFA78BFA);
    reloginButton.setAllCaps(false);
    reloginButton.setTextSize(11);
    reloginButton.setBackgroundColor(Color.TRANSPARENT);
    reloginButton.setOnClickListener(view -> markSocialRelogin());
    socialBar.addView(reloginButton, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    socialLayout.addView(socialBar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout socialFooter = new LinearLayout(this);
    socialFooter.setOrientation(LinearLayout.HORIZONTAL);
    socialFooter.setGravity(Gravity.CENTER_VERTICAL);
    socialFooter.setPadding(dp(10), dp(6), dp(10), dp(10));
    socialFooter.setBackgroundColor(0xFF100C1C);
    Button cancelSocial = new Button(this);
    cancelSocial.setText("Batal");
    cancelSocial.setTextColor(0xFFC4B5FD);
    cancelSocial.setAllCaps(false);
    cancelSocial.setBackgroundColor(Color.TRANSPARENT);
    cancelSocial.setOnClickListener(view -> requestCloseSocialProfile());
    socialFooter.addView(cancelSocial, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    socialHint = new TextView(this);
    socialHint.setText("Sudah masuk? Ketuk tombol ungu.");
    socialHint.setTextColor(0xFFA78BFA);
    socialHint.setTextSize(11);
    socialFooter.addView(socialHint, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    socialFooter.addView(socialConfirmButton, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    socialLayout.addView(socialFooter, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    socialLayout.setVisibility(View.GONE);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    root.addView(webView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(socialLayout, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(authLayout, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    introLayout = buildIntroLayout(reducedMotionPreferred());
    introLayout.setVisibility(View.GONE);
    root.addView(introLayout, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // Pending profile deletions are retried before any overlay can open, so no retried profile is
    // in use yet.
    retryPendingProfileDeletions();
    startIntro(savedInstanceState == null);
    startAuthGate();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
      filePathCallback.onReceiveValue(
          WebChromeClient.FileChooserParams.parseResult(resultCode, data));
      filePathCallback = null;
    }
  }

  @Override
  protected void onDestroy() {
    if (introFinishRunnable != null) introHandler.removeCallbacks(introFinishRunnable);
    if (introView != null) introView.stopAnimation();
    closeSocialProfile();
    if (filePathCallback != null) {
      filePathCallback.onReceiveValue(null);
      filePathCallback = null;
    }
    if (authStateListener != null && initializeFirebase()) {
      FirebaseAuth.getInstance().removeAuthStateListener(authStateListener);
    }
    ioExecutor.shutdown();
    super.onDestroy();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onBackPressed() {
    if (introState.isActive()) {
      finishIntro(true);
      return;
    }
    if (socialPopupWebView != null) {
      if (socialPopupWebView.canGoBack()) socialPopupWebView.goBack();
      else closeSocialPopup();
      return;
    }
    if (socialWebView != null) {
      if (socialWebView.canGoBack()) socialWebView.goBack();
      else requestCloseSocialProfile();
      return;
    }
    if (webView != null && canShowMainUi()) {
      // The page's __handleBack returns a truthy value when it consumed the event. The
      // JSON-encoded result "\"1\"" then suppresses the default back action, which the lambda
      // reaches through MainActivity.super.
      webView.evaluateJavascript("(window.__handleBack && window.__handleBack()) ? '1' : '0'",
          value -> {
            if (!"\"1\"".equals(value)) {
              MainActivity.super.onBackPressed();
            }
          });
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Draws the login badge in a 118-unit design space scaled to the view's size. For example, a 118
   * dp view at density 3 is 354 px wide, so one unit is 3 px and the outer ring radius of 58 units
   * is 174 px.
   */
  private final class OrbitBadgeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    OrbitBadgeView(Context context) {
      super(context);
      setContentDescription("Logo Virgo dalam orbit ungu");
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float centerX = getWidth() / 2f;
      float centerY = getHeight() / 2f;
      float unit = Math.min(getWidth(), getHeight()) / 118f;

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xFF2A1450);
      paint.setAlpha(105);
      canvas.drawCircle(centerX, centerY, 57f * unit, paint);
      paint.setAlpha(255);

      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.4f * unit);
      paint.setColor(0xFF7C3AED);
      canvas.drawCircle(centerX, centerY, 58f * unit, paint);

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xFFC4B5FD);
      canvas.drawCircle(centerX + 39f * unit, centerY - 43f * unit, 5f * unit, paint);
      canvas.drawCircle(centerX - 45f * unit, centerY + 36f * unit, 5f * unit, paint);

      float half = 36f * unit;
      RectF badge = new RectF(centerX - half, centerY - half, centerX + half, centerY + half);
      LinearGradient gradient = new LinearGradient(
          badge.left, badge.top, badge.right, badge.bottom,
          new int[] {0xFFE9D5FF, 0xFF7C3AED, 0xFF1E1038},
          new float[] {0f, 0.48f, 1f}, Shader.TileMode.CLAMP);
      paint.setShader(gradient);
      canvas.drawRoundRect(badge, 22f * unit, 22f * unit, paint);
      paint.setShader(null);

      paint.setColor(Color.WHITE);
      paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(39f * unit);
      Paint.FontMetrics metrics = paint.getFontMetrics();
      // Pusatkan huruf secara vertikal berdasarkan metrik font.
      float baseline = centerY - (metrics.ascent + metrics.descent) / 2f;
      canvas.drawText("V", centerX, baseline, paint);
    }
  }

  /**
   * The intro progress runs from 0 to 1 over IntroState.DURATION_MS. With reduced motion it is
   * fixed at 1, so the final frame is drawn at once. onDraw maps the overall progress into a
   * separate time window for each element, so the elements appear one after another.
   */
  private final class IntroView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean reducedMotion;
    private ValueAnimator animator;
    private float progress;

    IntroView(Context context, boolean reducedMotion) {
      super(context);
      this.reducedMotion = reducedMotion;
      this.progress = reducedMotion ? 1f : 0f;
    }

    void startAnimation() {
      if (reducedMotion) {
        progress = 1f;
        invalidate();
        return;
      }
      animator = ValueAnimator.ofFloat(0f, 1f);
      animator.setDuration(IntroState.DURATION_MS);
      animator.addUpdateListener(value -> {
        progress = (float) value.getAnimatedValue();
        invalidate();
      });
      animator.start();
    }

    void stopAnimation() {
      if (animator != null) animator.cancel();
    }

    private float clamp01(float value) {
      return Math.max(0f, Math.min(1f, value));
    }

    /**
     * A cubic ease-out on the clamped input, so a window's progress starts fast and settles. For
     * example, 0.5 gives 1 − 0.5³ = 0.875.
     */
    private float easeOut(float value) {
      float t = clamp01(value);
      return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float width = getWidth();
      float height = getHeight();
      float centerX = width / 2f;
      float centerY = height * 0.40f;
      float unit = Math.min(width, height) / 360f;
      float t = reducedMotion ? 1f : progress;

      canvas.drawColor(Color.BLACK);

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xFF231244);
      // The glow fades in during the first 55% of the intro. For example, at t = 0.275,
      // easeOut(0.5) = 0.875, so the alpha is (int)(0.875 × 90) = 78.
      paint.setAlpha((int) (easeOut(t / 0.55f) * 90f));
      canvas.drawCircle(centerX, centerY, 118f * unit, paint);
      paint.setColor(0xFF4C1D95);
      paint.setAlpha((int) (easeOut(t / 0.55f) * 70f));
      canvas.drawCircle(centerX, centerY, 76f * unit, paint);
      paint.setAlpha(255);

      float orbitPhase = easeOut((t - 0.05f) / 0.65f);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(1.6f * unit);
      paint.setColor(0xFF8B5CF6);
      paint.setAlpha((int) (orbitPhase * 150f));
      canvas.save();
      // The orbit arc turns from −18° to +10° over the animation while its sweep grows to 300°.
      canvas.rotate(-18f + t * 28f, centerX, centerY);
      canvas.drawArc(new RectF(centerX - 104f * unit, centerY - 58f * unit,
          centerX + 104f * unit, centerY + 58f * unit), 18f, 300f * orbitPhase, false, paint);
      canvas.restore();

      float networkPhase = easeOut((t - 0.08f) / 0.62f);
      float[][] satellites = {{-88f, -34f}, {-52f, 48f}, {0f, 66f}, {56f, 44f}, {90f, -36f}};
      paint.setStyle(Paint.Style.FILL);
      for (int index = 0; index < satellites.length; index++) {
        // The five satellites start 72° apart on an ellipse that rotates 55° over the animation.
        // Each one slides from the ellipse toward its fixed target as networkPhase grows, and a
        // fading line links it to a point just below the centre.
        float baseAngle = -90f + index * 72f + t * 55f;
        float orbitRadiusX = 150f * unit;
        float orbitRadiusY = 118f * unit;
        float angle = (float) Math.toRadians(baseAngle);
        float startX = centerX + (float) Math.cos(angle) * orbitRadiusX;
        float startY = centerY + (float) Math.sin(angle) * orbitRadiusY;
        float targetX = centerX + satellites[index][0] * unit;
        float targetY = centerY + satellites[index][1] * unit;
        float endX = startX + (targetX - startX) * networkPhase;
        float endY = startY + (targetY - startY) * networkPhase;
        paint.setColor(0xFFA78BFA);
        paint.setAlpha((int) (networkPhase * 65f));
        paint.setStrokeWidth(1.2f * unit);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(centerX, centerY + 28f * unit, endX, endY, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(index % 2 == 0 ? 0xFFC4B5FD : 0xFF8B5CF6);
        paint.setAlpha((int) (networkPhase * 255f));
        canvas.drawCircle(endX, endY, (index == 2 ? 5.5f : 4.5f) * unit, paint);
      }
      paint.setAlpha(255);

      float logoPhase = easeOut((t - 0.12f) / 0.58f);
      Path checkPath = new Path();
      checkPath.moveTo(centerX - 52f * unit, centerY - 58f * unit);
      checkPath.lineTo(centerX, centerY + 42f * unit);
      checkPath.lineTo(centerX + 52f * unit, centerY - 58f * unit);
      Path animatedPath = new Path();
      PathMeasure measure = new PathMeasure(checkPath, false);
      // The V stroke is drawn progressively by copying only the first logoPhase fraction of the
      // path's length. A wide translucent stroke goes under a narrow bright one.
      measure.getSegment(0f, measure.getLength() * logoPhase, animatedPath, true);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setColor(0xFF7C3AED);
      paint.setAlpha(110);
      paint.setStrokeWidth(17f * unit);
      canvas.drawPath(animatedPath, paint);
      paint.setColor(0xFFEDE9FE);
      paint.setAlpha(255);
      paint.setStrokeWidth(9f * unit);
      canvas.drawPath(animatedPath, paint);

      paint.setStyle(Paint.Style.FILL);
      paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
      paint.setTextSize(42f * unit);
      paint.setTextAlign(Paint.Align.CENTER);
      String logoText = "VIRGO";
      float letterSpacing = 39f * unit;
      // Centres the five letters by shifting the first letter left by two letter spacings, half of
      // (5 − 1) × spacing.
      float startX = centerX - (logoText.length() - 1) * letterSpacing / 2f;
      for (int index = 0; index < logoText.length(); index++) {
        // Letter i fades in and rises 14 units during the window from 0.38 + 0.07i to 0.66 +
        // 0.07i. The last letter therefore finishes at t = 0.94.
        float letterPhase = easeOut((t - 0.38f - index * 0.07f) / 0.28f);
        paint.setColor(Color.WHITE);
        paint.setAlpha((int) (letterPhase * 255f));
        canvas.drawText(String.valueOf(logoText.charAt(index)),
            startX + index * letterSpacing,
            centerY + 122f * unit + (1f - letterPhase) * 14f * unit, paint);
      }

      // The subtitle fades in during the window from t = 0.72 to t = 0.96, rising 8 units and
      // reaching at most alpha 235.
      float subtitlePhase = easeOut((t - 0.72f) / 0.24f);
      paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      paint.setTextSize(15f * unit);
      paint.setColor(0xFFC4B5FD);
      paint.setAlpha((int) (subtitlePhase * 235f));
      canvas.drawText("Multiple Agent for Muse", centerX,
          centerY + 154f * unit + (1f - subtitlePhase) * 8f * unit, paint);
      paint.setAlpha(255);
    }
  }
}
