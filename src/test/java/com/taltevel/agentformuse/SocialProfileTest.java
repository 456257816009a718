/*
 * Tests that the JavaScript bridge opens a provider's sign-in page in an overlay WebView that has
 * its own WebView profile, and that it tells the main page about the result through window
 * callbacks. Each test drives the overlay's WebViewClient, the back key or overlay buttons by
 * hand. It then reads the scripts recorded on the main WebView to see which callback fired for
 * which profile id. The @Before sign-in matters here, because the Google chooser URL is expected
 * to carry the signed-in email.
 */
package com.taltevel.agentformuse;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialProfileTest extends VirgoTestBase {

    @Before
    public void signIn() {
        // The account chosen here is the one the Google test later expects as the chooser's Email
        // parameter.
        launchSignedIn("ayu.lestari@gmail.com");
    }

    /**
     * Read by reflection from the activity's private field, so it returns null once the overlay is
     * torn down, as the tests check after clearing or cancelling.
     */
    private WebView overlay() {
        return field("socialWebView");
    }

    /**
     * Matches the guarded call form, so the callback runs only if the page defined it; for
     * example, "__profileConnected" and "p1" give window.__profileConnected &&
     * window.__profileConnected("p1").
     */
    private boolean pageGot(String callback, String profileId) {
        return scripts(mainWebView()).contains("window." + callback + " && window." + callback + "(\"" + profileId + "\")");
    }

    /** Calls the bridge as the WebView does, from a thread of its own, while the UI thread runs. */
    private static String fromBridgeThread(Callable<String> call) throws Exception {
        // The test thread is the main looper's thread, so the loop below idles that looper until
        // the task ends; a bridge call that waits for work posted to the UI thread would otherwise
        // never return, and get() rethrows any failure.
        FutureTask<String> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) idle();
        return task.get();
    }

    @Test
    public void aProfileConnectsOnceTheProviderShowsItsApp() throws Exception {
        assertEquals("ok", bridge().openSocialProfile("p1", "chatgpt", "ChatGPT", "", ""));
        assertEquals(View.VISIBLE, this.<View>field("socialLayout").getVisibility());
        String profile = WebViewCompat.getProfile(overlay()).getName();
        // The profile name is "virgo_", 16 lowercase hex digits, then the profile id.
        assertTrue(profile, profile.matches("virgo_[0-9a-f]{16}_p1"));
        assertEquals("https://chatgpt.com/auth/login", shadowOf(overlay()).getLastLoadedUrl());

        // Page loads are simulated by calling onPageFinished directly: leaving the auth host for
        // the app host connects, and landing on the login page again afterwards asks for a new
        // login.
        WebViewClient client = shadowOf(overlay()).getWebViewClient();
        client.onPageFinished(overlay(), "https://auth.openai.com/log-in");
        client.onPageFinished(overlay(), "https://chatgpt.com/");
        assertTrue(pageGot("__profileConnected", "p1"));
        assertEquals("Terhubung", this.<Button>field("socialConfirmButton").getText().toString());
        client.onPageFinished(overlay(), "https://auth.openai.com/log-in");
        assertTrue(pageGot("__profileNeedsRelogin", "p1"));

        MainActivity.Bridge bridge = bridge();
        // Deleting returns "true", removes the named WebView profile from the ProfileStore and
        // hides the overlay.
        assertEquals("true", fromBridgeThread(() -> bridge.deleteSocialProfile("p1")));
        assertNull(ProfileStore.getInstance().getProfile(profile));
        assertEquals(View.GONE, this.<View>field("socialLayout").getVisibility());
        // Reopened only so that clearing has an overlay to remove; clearing also answers "true"
        // and drops the overlay field.
        bridge.openSocialProfile("p1", "chatgpt", "ChatGPT", "", "");
        assertEquals("true", fromBridgeThread(() -> bridge.clearSocialProfile("p1")));
        assertNull(overlay());
    }

    @Test
    public void googleProvidersOpenTheAccountChooser() {
        bridge().openSocialProfile("g1", "gmail", "Gmail", "", "");
        Uri chooser = Uri.parse(shadowOf(overlay()).getLastLoadedUrl());
        assertEquals("accounts.google.com", chooser.getHost());
        assertEquals("/AccountChooser", chooser.getPath());
        assertEquals("ayu.lestari@gmail.com", chooser.getQueryParameter("Email"));
        assertEquals("https://mail.google.com/mail/", chooser.getQueryParameter("continue"));

        // The fifth argument "other" leaves out the Email hint, and a provider the app doesn't
        // know gives "error".
        bridge().openSocialProfile("g2", "gmail", "Gmail kantor", "", "other");
        assertNull(Uri.parse(shadowOf(overlay()).getLastLoadedUrl()).getQueryParameter("Email"));
        assertEquals("error", bridge().openSocialProfile("x1", "myspace", "", "", ""));
    }

    @Test
    public void closingAnUnconfirmedProfileAsksFirst() {
        bridge().openSocialProfile("p1", "chatgpt", "ChatGPT", "", "");
        // While the overlay has history, back steps back in it; only with none left does it ask
        // whether the login worked.
        shadowOf(overlay()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(overlay()).getGoBackInvocations());

        shadowOf(overlay()).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Apakah login ChatGPT berhasil?", shadowOf(ask).getTitle().toString());
        // The negative button cancels the connection; idle() runs what the click posts, before the
        // checks below.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(pageGot("__profileConnectionCancelled", "p1"));
        assertNull(overlay());

        bridge().openSocialProfile("p2", "claude", "Claude", "", "");
        // The Cancel button asks the same question, with the provider's label in the title; the
        // relogin button is looked up by its text in the overlay layout.
        button(field("socialLayout"), "Batal").performClick();
        assertEquals("Apakah login Claude berhasil?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        button(field("socialLayout"), "Perlu login ulang").performClick();
        assertTrue(pageGot("__profileNeedsRelogin", "p2"));
        assertEquals(View.GONE, this.<View>field("socialLayout").getVisibility());
    }
}
