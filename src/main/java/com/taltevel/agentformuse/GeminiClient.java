/*
 * Sends chat and model-list requests to the Gemini REST API and wraps every outcome in a Result
 * instead of throwing. generateContent turns a JSON array of role/text messages into the API's
 * contents array. Both public calls then go through request, which sets the key header, writes an
 * optional JSON body and reads either the success or the error stream. Local failures come back as
 * ok=false with httpCode 0 and an error JSON body shaped like the API's own.
 */
package com.taltevel.agentformuse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client kecil untuk Gemini API langsung dari perangkat pengguna.
 * Permintaan chat memakai endpoint generateContent dengan contents dan
 * generationConfig sederhana.
 */
final class GeminiClient {

    /**
     * Endpoints resolve under this base, e.g. BASE + "/models/gemini-x:generateContent". The
     * setting virgo.gemini.baseUrl (a system property) points it elsewhere.
     */
    private static final String BASE = "https://generativelanguage.googleapis.com/v1beta";
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 60000;

    /**
     * In the shown code, ok is true only for a 2xx status, httpCode is 0 when no HTTP response was
     * obtained, and body is never null.
     */
    static final class Result {
        final boolean ok;
        final int httpCode;
        final String body;

        Result(boolean ok, int httpCode, String body) {
            this.ok = ok;
            this.httpCode = httpCode;
            this.body = body == null ? "" : body;
        }
    }

    static Result listModels(String apiKey) {
        return request("GET",
            base() + "/models?pageSize=200",
            apiKey,
            null);
    }

    static Result generateContent(String apiKey, String model, String messagesJson) {
        try {
            String m = model == null ? "" : model.trim();
            if (m.startsWith("models/")) m = m.substring(7);
            // Only letters, digits, dot, underscore and hyphen pass, so the name can go into the
            // URL path unescaped. Anything else, including an empty name, fails before any network
            // call.
            if (!m.matches("[A-Za-z0-9._-]+")) {
                return new Result(false, 0, "{\"error\":{\"message\":\"Model Gemini tidak valid.\"}}");
            }
            JSONArray src = new JSONArray(messagesJson == null ? "[]" : messagesJson);
            JSONArray contents = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                JSONObject s = src.getJSONObject(i);
                // Any role other than "model", including a missing one, is sent as "user".
                String role = "model".equals(s.optString("role")) ? "model" : "user";
                String text = s.optString("text", "");
                // Messages with empty or missing text are dropped, so [{"role":"user","text":""}]
                // yields no contents at all.
                if (text.isEmpty()) continue;
                JSONObject part = new JSONObject().put("text", text);
                contents.put(new JSONObject()
                    .put("role", role)
                    .put("parts", new JSONArray().put(part)));
            }
            // Catches input that is empty or has only blank messages, so it never reaches the
            // network.
            if (contents.length() == 0) {
                return new Result(false, 0, "{\"error\":{\"message\":\"Pesan kosong.\"}}");
            }
            JSONObject body = new JSONObject()
                .put("contents", contents)
                .put("generationConfig", new JSONObject().put("maxOutputTokens", 4096));
            return request("POST",
                base() + "/models/" + m + ":generateContent",
                apiKey,
                body.toString());
        } catch (Exception e) {
            // Reached when messagesJson is not a JSON array or one of its elements is not an
            // object.
            return new Result(false, 0, "{\"error\":{\"message\":\"Permintaan chat tidak dapat disusun.\"}}");
        }
    }

    private static String base() {
        return System.getProperty("virgo.gemini.baseUrl", BASE);
    }

    private static Result request(String method, String url, String apiKey, String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            // Redirects are not followed, so a 3xx comes back as a non-ok Result carrying that
            // status.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("x-goog-api-key", apiKey);
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Non-2xx responses are read from the error stream, which may be null; readAll then
            // gives an empty body.
            InputStream in = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            String response = readAll(in);
            return new Result(code >= 200 && code < 300, code, response);
        } catch (Exception e) {
            return new Result(false, 0, "{\"error\":{\"message\":\"Tidak dapat terhubung ke Gemini API. Periksa koneksi internet lalu coba lagi.\"}}");
        } finally {
            // Runs on success and failure alike, so the connection is released even after an
            // exception.
            if (c != null) c.disconnect();
        }
    }

    static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
