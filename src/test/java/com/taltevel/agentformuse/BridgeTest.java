/*
 * Exercises the page-facing bridge of a signed-in MainActivity through the VirgoTestBase helpers:
 * licence checks, external links, clipboard and sharing, app info and the back key. Results are
 * read through Robolectric shadows, such as the next started activity, the clipboard, or the web
 * view's last evaluated script and its callback.
 */
package com.taltevel.agentformuse;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends VirgoTestBase {

    /**
     * Runs before each test, so every bridge call is made with an account signed in.
     */
    @Before
    public void signIn() {
        launchSignedIn("ayu.lestari@gmail.com");
    }

    @Test
    public void licenceKeysThatAreNotGenuineAreRefusedWithTheirReason() throws Exception {
        // Blank input, a key with only two dot-separated parts, and one whose parts are not valid
        // base64url each get their own error message.
        assertEquals("ERR|Kunci lisensi kosong.", bridge().verifyLicense(" "));
        assertEquals("ERR|Format kunci lisensi tidak dikenal.", bridge().verifyLicense("VIRGO-PRO.abc"));
        assertEquals("ERR|Kunci lisensi rusak atau tidak terbaca.", bridge().verifyLicense("VIRGO-PRO.@@.##"));

        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
            "{\"v\":1,\"plan\":\"pro\",\"holder\":\"Ayu\",\"licenseId\":\"L-1\"}".getBytes(StandardCharsets.UTF_8));
        // The payload is correctly encoded and signed with SHA256withECDSA over the prefix plus
        // payload, but with a freshly generated EC key, so only the signature itself can be the
        // reason for the refusal; startsWith allows extra text after the message.
        PrivateKey otherKey = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(otherKey);
        signer.update(("VIRGO-PRO." + payload).getBytes(StandardCharsets.US_ASCII));
        String forged = "VIRGO-PRO." + payload + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
        assertTrue(bridge().verifyLicense(forged).startsWith("ERR|Tanda tangan lisensi tidak valid."));
    }

    @Test
    public void linksOpenInTheBrowserAndTextIsCopiedOrShared() {
        // An unknown provider name gives an empty string rather than an error.
        assertEquals("https://claude.ai/", bridge().providerUrlFor("claude"));
        assertEquals("", bridge().providerUrlFor("myspace"));
        bridge().openExternal("https://claude.ai/");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://claude.ai/", browser.getDataString());
        // Neither a plain http link nor a javascript: link starts anything; the https activity was
        // already taken above, so the null proves these two started none.
        bridge().openExternal("http://claude.ai/");
        bridge().openExternal("javascript:alert(1)");
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge().copyText("Paket tugas: posting harian");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Paket tugas: posting harian", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Sharing goes through a chooser, so the intent carrying the text is read back from the
        // chooser's EXTRA_INTENT.
        bridge().shareText("Paket tugas: posting harian");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Bagikan paket tugas", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Paket tugas: posting harian", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appInfoNamesThisBuild() throws Exception {
        // These values come from the build configuration, so the asserts have to change with each
        // release.
        JSONObject info = new JSONObject(bridge().getAppInfo());
        assertEquals("1.7.1", info.getString("versionName"));
        assertEquals(16, info.getInt("versionCode"));
        assertTrue(info.getBoolean("multiProfileSupported"));
    }

    @Test
    public void backGoesToThePageFirst() {
        // Back is first offered to the page through window.__handleBack(); the reply arrives
        // JSON-quoted as evaluateJavascript delivers it, and "1" means the page handled it, so the
        // activity does not finish.
        activity.onBackPressed();
        assertTrue(shadowOf(mainWebView()).getLastEvaluatedJavascript().contains("window.__handleBack()"));
        shadowOf(mainWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(activity.isFinishing());
    }
}
