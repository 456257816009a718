// Stand-in for the Gemini API server, which can't be reached here (no served package does its work):
// the two endpoints GeminiClient calls, GET {base}/models and POST {base}/models/{model}:generateContent,
// on 127.0.0.1. Only the API key it was started with passes (header x-goog-api-key); errors come in
// the API's shape. The reply is computed from the request's conversation.
// By hand: mvn -q compile exec:java -Dexec.mainClass=standin.GeminiStandInServer -Dexec.args="PORT KEY"
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loopback server sends every /v1beta/ request to handle. Handle checks the key first, then
 * serves the model list, a generateContent call or a 404, and turns malformed JSON into a 400.
 */
public final class GeminiStandInServer implements AutoCloseable {
    /** Model name and the one generation method it supports. */
    private static final String[][] MODELS = {
        {"gemini-standin-chat", "generateContent"},
        {"gemini-standin-embedding", "embedContent"},
    };

    private final HttpServer server;
    private final String apiKey;

    private GeminiStandInServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1beta/", this::handle);
        server.start();
    }

    public static GeminiStandInServer start(int port, String apiKey) throws IOException {
        return new GeminiStandInServer(port, apiKey);
    }

    /** The address to give GeminiClient's setting virgo.gemini.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1beta";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GeminiStandInServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Gemini stand-in at " + server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/v1beta/".length());
            String method = exchange.getRequestMethod();
            // Only the header is read, while the real API also accepts the key as a "key" query
            // parameter.
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-goog-api-key"))) {
                reply(exchange, error(400, "The API key is not valid.", "INVALID_ARGUMENT"));
            } else if ("GET".equals(method) && path.equals("models")) {
                JSONArray models = new JSONArray();
                for (String[] model : MODELS) {
                    models.put(new JSONObject().put("name", "models/" + model[0]).put("displayName", model[0])
                        .put("supportedGenerationMethods", new JSONArray().put(model[1])));
                }
                // This is a single page without nextPageToken, token limits or the other model
                // fields the real list has.
                reply(exchange, new JSONObject().put("models", models));
            } else if ("POST".equals(method) && path.startsWith("models/") && path.endsWith(":generateContent")) {
                String model = path.substring("models/".length(), path.length() - ":generateContent".length());
                // The embedding model is listed but cannot be called here, and no embedContent
                // endpoint is served.
                if (!MODELS[0][0].equals(model)) {
                    reply(exchange, error(404, "models/" + model + " is not found or does not support generateContent.", "NOT_FOUND"));
                    return;
                }
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject content = new JSONObject().put("role", "model")
                    .put("parts", new JSONArray().put(new JSONObject().put("text", answer(request.getJSONArray("contents")))));
                // The real reply also carries usageMetadata, which is absent here.
                reply(exchange, new JSONObject().put("candidates", new JSONArray()
                    .put(new JSONObject().put("content", content).put("finishReason", "STOP").put("index", 0))));
            } else {
                reply(exchange, error(404, "No such method: " + method + " " + path, "NOT_FOUND"));
            }
        } catch (JSONException badRequest) {
            reply(exchange, error(400, "Invalid JSON payload: " + badRequest.getMessage(), "INVALID_ARGUMENT"));
        }
    }

    /** Names the turns it was given and echoes the last user message back. */
    private static String answer(JSONArray contents) throws JSONException {
        int userTurns = 0;
        String lastUserText = "";
        for (int i = 0; i < contents.length(); i++) {
            JSONObject turn = contents.getJSONObject(i);
            if (!"user".equals(turn.optString("role"))) continue;
            userTurns++;
            lastUserText = turn.getJSONArray("parts").getJSONObject(0).optString("text");
        }
        // No model answers. Turns user "a", model, user "hi" give: Pesan ke-2 dari 3 giliran:
        // "hi", built only from the first part of each user turn.
        return "Pesan ke-" + userTurns + " dari " + contents.length() + " giliran: \"" + lastUserText + "\"";
    }

    private static JSONObject error(int code, String message, String status) {
        return new JSONObject(Map.of("error", new JSONObject(Map.of("code", code, "message", message, "status", status))));
    }

    private static void reply(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        JSONObject error = body.optJSONObject("error");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(error == null ? 200 : error.optInt("code", 500), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
