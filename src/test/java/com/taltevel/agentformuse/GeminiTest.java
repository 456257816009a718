/*
 * Drives the Gemini bridge calls of a signed-in MainActivity against a local HTTP server that each
 * test starts. startGemini starts the server with the accepted key and sets the system property
 * virgo.gemini.baseUrl to its address before launching; stopGemini closes it and clears the
 * property so that later tests see the default. Bridge calls take a request id and answer through
 * window.__geminiResult, which result reads back, and message pulls the error text out of the
 * answer's body.
 */
package com.taltevel.agentformuse;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GeminiStandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GeminiTest extends VirgoTestBase {
    /**
     * The key the local server is started with; the tests expect HTTP 200 for it and 400 for a
     * different key.
     */
    private static final String KEY = "AIza-kunci-uji-virgo";
    private GeminiStandInServer gemini;

    @Before
    public void startGemini() throws Exception {
        gemini = GeminiStandInServer.start(0, KEY);
        System.setProperty("virgo.gemini.baseUrl", gemini.baseUrl());
        launchSignedIn("ayu.lestari@gmail.com");
    }

    @After
    public void stopGemini() {
        gemini.close();
        System.clearProperty("virgo.gemini.baseUrl");
    }

    /**
     * Returns the window.__geminiResult answer carrying this request id, so answers to earlier
     * calls in the same test are not mixed up.
     */
    private JSONObject result(String requestId) throws Exception {
        return await("window.__geminiResult", requestId, null);
    }

    private static String message(JSONObject result) throws Exception {
        // Error answers carry a body of the form {"error":{"message":...}}, both from the server
        // and for requests refused with httpCode 0.
        return new JSONObject(result.getString("body")).getJSONObject("error").getString("message");
    }

    @Test
    public void connectingAKeyChecksItAgainstTheApiAndStoresItSealed() throws Exception {
        bridge().validateGeminiKey("v1", KEY);
        JSONObject valid = result("v1");
        assertTrue(valid.getBoolean("ok"));
        assertEquals(200, valid.getInt("httpCode"));
        assertEquals("models/gemini-standin-chat",
            new JSONObject(valid.getString("body")).getJSONArray("models").getJSONObject(0).getString("name"));
        // The string form of all entries covers both names and values, so the key must appear in
        // neither as plain text after saving.
        assertEquals("true", bridge().saveGeminiKey(KEY));
        assertEquals("true", bridge().hasGeminiKey());
        String stored = activity.getSharedPreferences("virgo_secure_keys", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains(KEY));

        bridge().validateGeminiKey("v2", "AIza-salah");
        JSONObject wrong = result("v2");
        assertFalse(wrong.getBoolean("ok"));
        assertEquals(400, wrong.getInt("httpCode"));
        assertEquals("INVALID_ARGUMENT", new JSONObject(wrong.getString("body")).getJSONObject("error").getString("status"));

        // A blank key is answered with httpCode 0 and a local message rather than a server status.
        bridge().validateGeminiKey("v3", "  ");
        JSONObject empty = result("v3");
        assertEquals(0, empty.getInt("httpCode"));
        assertEquals("API key kosong.", message(empty));
    }

    @Test
    public void modelsAreListedWithTheSavedKeyOnly() throws Exception {
        // Listing before any key is saved fails with the not-connected message; after saving, the
        // server's two models come back.
        bridge().geminiListModels("m1");
        assertEquals("Gemini belum terhubung.", message(result("m1")));
        bridge().saveGeminiKey(KEY);
        bridge().geminiListModels("m2");
        JSONObject listed = result("m2");
        assertTrue(listed.getBoolean("ok"));
        assertEquals(2, new JSONObject(listed.getString("body")).getJSONArray("models").length());
    }

    @Test
    public void chatSendsTheConversationAndGetsTheModelsReply() throws Exception {
        bridge().saveGeminiKey(KEY);
        // The server's reply echoes which user message it is, the number of turns and the last
        // user text, so it shows that all three turns were sent.
        bridge().geminiChat("c1", "models/gemini-standin-chat", "[{\"role\":\"user\",\"text\":\"Halo\"},"
            + "{\"role\":\"model\",\"text\":\"Hai, ada yang bisa dibantu?\"},{\"role\":\"user\",\"text\":\"Buat jadwal posting\"}]");
        JSONObject reply = result("c1");
        assertTrue(reply.getBoolean("ok"));
        assertEquals("Pesan ke-2 dari 3 giliran: \"Buat jadwal posting\"", new JSONObject(reply.getString("body"))
            .getJSONArray("candidates").getJSONObject(0).getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text"));

        // A model name containing a path segment such as ../x is refused with httpCode 0, while an
        // unknown but well-formed model gets the server's 404 in c4.
        bridge().geminiChat("c2", "../x", "[{\"role\":\"user\",\"text\":\"Halo\"}]");
        JSONObject invalid = result("c2");
        assertEquals(0, invalid.getInt("httpCode"));
        assertEquals("Model Gemini tidak valid.", message(invalid));

        // A bare model name without the models/ prefix passes the model check, so the empty text
        // is what fails here.
        bridge().geminiChat("c3", "gemini-standin-chat", "[{\"role\":\"user\",\"text\":\"\"}]");
        assertEquals("Pesan kosong.", message(result("c3")));

        bridge().geminiChat("c4", "gemini-standin-unknown", "[{\"role\":\"user\",\"text\":\"Halo\"}]");
        assertEquals(404, result("c4").getInt("httpCode"));
    }

    @Test
    public void disconnectingForgetsTheKeyAndAccountsKeepTheirOwn() throws Exception {
        bridge().saveGeminiKey(KEY);
        // Keys are kept per signed-in account: a second account sees none, and switching back
        // finds the first account's key again.
        switchAccount("bima.saputra@gmail.com");
        assertEquals("false", bridge().hasGeminiKey());
        switchAccount("ayu.lestari@gmail.com");
        assertEquals("true", bridge().hasGeminiKey());
        // Disconnecting removes the key, after which listing fails exactly as it did before any
        // key was saved.
        assertEquals("true", bridge().disconnectGemini());
        assertEquals("false", bridge().hasGeminiKey());
        bridge().geminiListModels("m1");
        assertEquals("Gemini belum terhubung.", message(result("m1")));
    }
}
