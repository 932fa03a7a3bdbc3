// Stand-in for the SDK's backend server (the real one cannot be had here): a small REST server on
// 127.0.0.1, built on the JDK's HTTP server and Gson, that answers every call the SDK makes from
// the venues, config and keys of a JSON data file (see example-data.json beside this file).
// Start: java ... tech.velridex.backend.BackendStandIn <data file> [port, 0 = any free one]
package tech.velridex.backend;

import com.google.gson.JsonPrimitive;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {
    private static final Pattern ITEM = Pattern.compile("/api/(v2/payloads|payloads|survey|surveys|event)/(\\d+)");

    private final JsonObject data;
    private final String mediaDir;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final JsonArray results = new JsonArray();
    private final JsonArray tokens = new JsonArray();

    public BackendStandIn(String dataFile, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        // "{base}" in the data file's media URLs stands for this server's API URL
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("{base}", url())).getAsJsonObject();
        mediaDir = Paths.get(dataFile).toAbsolutePath().resolveSibling("media").toString();
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        backend.start();
        System.out.println("Backend stand-in listening on " + backend.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The API URL for the SDK, ending in /api/. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** One line a request: method, path, status. */
    public List<String> requests() {
        return requests;
    }

    /** The posted survey results, with the ids given to them. */
    public JsonArray results() {
        return results;
    }

    public JsonArray tokens() {
        return tokens;
    }

    /** The payload ("payloads") or survey ("surveys") with this id, with any activation recorded. */
    public synchronized JsonObject find(String kind, int id) {
        for (JsonElement venue : data.getAsJsonArray("venues")) {
            for (JsonElement event : venue.getAsJsonObject().getAsJsonArray("events")) {
                for (JsonElement item : event.getAsJsonObject().getAsJsonArray(kind)) {
                    if (item.getAsJsonObject().get("id").getAsInt() == id) return item.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private synchronized JsonObject findEvent(int id) {
        for (JsonElement venue : data.getAsJsonArray("venues")) {
            for (JsonElement event : venue.getAsJsonObject().getAsJsonArray("events")) {
                if (event.getAsJsonObject().get("id").getAsInt() == id) {
                    JsonObject withVenue = event.getAsJsonObject().deepCopy();
                    JsonObject venueCopy = venue.getAsJsonObject().deepCopy();
                    venueCopy.remove("events");
                    withVenue.addProperty("venueId", venueCopy.get("id").getAsInt());
                    withVenue.add("venue", venueCopy);
                    return withVenue;
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JsonElement body;
        try {
            if (path.startsWith("/api/media/")) {
                serveMedia(exchange, path.substring("/api/media/".length()));
                return;
            }
            String key = exchange.getRequestHeaders().getFirst("X-ApiKey");
            if (key == null || !data.getAsJsonArray("keys").contains(new JsonPrimitive(key))) {
                status = 401;
                body = error("Invalid API key");
            } else {
                body = answer(method, path, exchange);
                if (body == null) {
                    status = 404;
                    body = error("Not found: " + method + " " + path);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body = error("Bad request: " + e.getMessage());
        }
        respond(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A media file beside the data file, for a URL that carries a listed key as ?apiKey=. */
    private void serveMedia(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String key = query != null && query.startsWith("apiKey=") ? query.substring("apiKey=".length()) : "";
        java.nio.file.Path file = Paths.get(mediaDir, name);
        if (!data.getAsJsonArray("keys").contains(new JsonPrimitive(key))) {
            respond(exchange, 401, "application/json; charset=utf-8", error("Invalid API key").toString().getBytes(StandardCharsets.UTF_8));
        } else if (name.contains("/") || !Files.isRegularFile(file)) {
            respond(exchange, 404, "application/json; charset=utf-8", error("Not found: " + name).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            respond(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
        }
    }

    private void respond(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status;
        requests.add(line);
        System.out.println(line);
        exchange.getResponseHeaders().set("Content-Type", contentType == null ? "application/octet-stream" : contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(String method, String path, HttpExchange exchange) throws IOException {
        if (method.equals("GET") && path.equals("/api/config")) return data.get("config");
        if (method.equals("GET") && path.equals("/api/v2/venue/current")) return data.get("venues");
        if (method.equals("POST") && path.equals("/api/results")) {
            JsonObject result = readBody(exchange).getAsJsonObject();
            synchronized (this) {
                result.addProperty("id", results.size() + 1);
                results.add(result);
            }
            return result;
        }
        if (method.equals("PUT") && path.equals("/api/push/register")) {
            synchronized (this) {
                tokens.add(readBody(exchange).getAsJsonObject().get("token"));
            }
            JsonObject success = new JsonObject();
            success.addProperty("success", true);
            return success;
        }
        Matcher matcher = ITEM.matcher(path);
        if (!matcher.matches()) return null;
        int id = Integer.parseInt(matcher.group(2));
        switch (method + " " + matcher.group(1)) {
            case "GET v2/payloads":
                return find("payloads", id);
            case "GET survey":
                return find("surveys", id);
            case "GET event":
                return findEvent(id);
            case "PUT payloads":
            case "PUT surveys":
                JsonObject item = find(matcher.group(1), id);
                if (item == null) return null;
                JsonObject activation = readBody(exchange).getAsJsonObject();
                synchronized (this) {
                    for (String field : activation.keySet()) item.add(field, activation.get(field));
                }
                return item;
            default:
                return null;
        }
    }

    private static JsonElement readBody(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", message);
        return error;
    }
}
