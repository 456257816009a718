/*
 * Follows MainActivity's sign-in screens under Robolectric with Firebase Auth, using the
 * VirgoTestBase helpers to create, show and launch the activity, add device accounts and read its
 * private fields. assertLoginScreen pins the state after the intro: intro gone, the auth layout
 * and the Gmail button visible, and the web view gone. The tests cover the timed and the tapped
 * intro, back during the intro, signing in and cancelling, restoring a signed-in user, logout from
 * the page, and the account state given to the page.
 */
package com.taltevel.agentformuse;

import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends VirgoTestBase {

    private void assertLoginScreen() {
        assertEquals(View.GONE, this.<View>field("introLayout").getVisibility());
        assertEquals(View.VISIBLE, this.<View>field("authLayout").getVisibility());
        Button login = field("loginButton");
        assertEquals(View.VISIBLE, login.getVisibility());
        // The label must match exactly, including the two spaces after G.
        assertEquals("G  Login dengan Gmail", login.getText().toString());
        assertEquals(View.GONE, mainWebView().getVisibility());
    }

    @Test
    public void firstLaunchShowsTheIntroThenTheLoginScreen() {
        // created() alone leaves the intro up with the login button hidden; after show(), at least
        // DURATION_MS of uptime has passed before the login screen appears.
        created();
        assertEquals(View.VISIBLE, this.<View>field("introLayout").getVisibility());
        assertEquals(View.GONE, this.<View>field("loginButton").getVisibility());
        long shown = SystemClock.uptimeMillis();
        show();
        assertTrue(SystemClock.uptimeMillis() - shown >= IntroState.DURATION_MS);
        assertLoginScreen();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        created();
        // Tapping the intro ends it early, so less than DURATION_MS passes before the login
        // screen.
        this.<View>field("introLayout").performClick();
        long tapped = SystemClock.uptimeMillis();
        show();
        assertTrue(SystemClock.uptimeMillis() - tapped < IntroState.DURATION_MS);
        assertLoginScreen();

        // Back during the intro moves on to the login screen rather than finishing the activity.
        created().onBackPressed();
        show();
        assertLoginScreen();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signingInWithGmailOpensTheMainScreen() throws Exception {
        launchSignedIn("ayu.lestari@gmail.com");
        assertEquals(View.GONE, this.<View>field("authLayout").getVisibility());
        assertEquals(View.VISIBLE, mainWebView().getVisibility());
        // After sign-in the page is loaded from the app's assets with a session query parameter.
        assertTrue(shadowOf(mainWebView()).getLastLoadedUrl().startsWith("file:///android_asset/index.html?session="));
        List<JSONObject> results = results("window.__googleSignInResult");
        JSONObject account = results.get(results.size() - 1).getJSONObject("account");
        assertTrue(results.get(results.size() - 1).getBoolean("ok"));
        assertEquals("ayu.lestari@gmail.com", account.getString("email"));
        assertEquals("ayu.lestari", account.getString("name"));
        // The uid given to the page is the Firebase user's uid, and in this setup the name is the
        // part of the address before @.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), account.getString("uid"));

        // Asking to sign in again while signed in opens the account dialog; cancelling it leaves
        // the main screen showing.
        bridge().signInWithGoogle();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(View.VISIBLE, mainWebView().getVisibility());
    }

    @Test
    public void signInWithoutAnAccountOrCancelledShowsWhy() {
        launch();
        // With no device account, the login button reports that in authError instead of opening a
        // dialog.
        this.<Button>field("loginButton").performClick();
        idle();
        assertTrue(this.<TextView>field("authError").getText().toString().startsWith("Tidak ada akun Google"));

        // With an account present, cancelling the dialog shows the cancel message and creates no
        // Firebase user.
        addAccount("ayu.lestari@gmail.com");
        this.<Button>field("loginButton").performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("Login Gmail dibatalkan.", this.<TextView>field("authError").getText().toString());
        assertLoginScreen();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void aSignedInUserIsRestoredOnTheNextStart() {
        launchSignedIn("ayu.lestari@gmail.com");
        // The second launch finds the Firebase user and goes straight to the page without the
        // login screen.
        launch();
        assertEquals(View.GONE, this.<View>field("authLayout").getVisibility());
        assertEquals(View.VISIBLE, mainWebView().getVisibility());
        assertTrue(shadowOf(mainWebView()).getLastLoadedUrl().startsWith("file:///android_asset/index.html"));
    }

    @Test
    public void logoutFromThePageBringsTheLoginBack() throws Exception {
        launchSignedIn("ayu.lestari@gmail.com");
        // Logout clears the Firebase user, brings back the login screen and answers the page
        // exactly once.
        bridge().logoutGoogle();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertLoginScreen();
        assertEquals(1, results("window.__googleLogoutResult").size());
    }

    @Test
    public void accountStateNamesTheSignedInAccount() throws Exception {
        launchSignedIn("ayu.lestari@gmail.com");
        JSONObject state = new JSONObject(bridge().getGoogleAccountState());
        assertTrue(state.getBoolean("configured"));
        assertEquals("ayu.lestari@gmail.com", state.getJSONObject("account").getString("email"));
        // A sign-out made directly through FirebaseAuth shows in the next state as a JSON null
        // account.
        FirebaseAuth.getInstance().signOut();
        idle();
        assertTrue(new JSONObject(bridge().getGoogleAccountState()).isNull("account"));
    }
}
