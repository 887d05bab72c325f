package com.jalvizo.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the JalviZo API, which cannot be reached here; not the real service. It holds
 * projects (a writeKey with its widget settings, registered by whoever starts it) and serves:
 * - POST /api/widget {writeKey, userId, ...}: 404 for an unknown writeKey, else 200
 *   {"widget": {settings, "visible": V}}, V true until that user has sent a response for it;
 * - POST /api/responses: records the body and answers 200 {}.
 * It keeps every body it was sent, and the headers of the last request, per path. It listens on
 * 127.0.0.1 on a free port; the library reaches it when the system property jalvizo.api is
 * origin().
 */
public class JalviZoApiStub implements HttpHandler {

    private final HttpServer server;
    private final Map<String, JSONObject> projects = new ConcurrentHashMap<>();
    private final Set<String> answered = ConcurrentHashMap.newKeySet();
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final Map<String, Headers> headers = new ConcurrentHashMap<>();

    public JalviZoApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/widget", this);
        server.createContext("/api/responses", this);
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addProject(String writeKey, JSONObject widgetSettings) {
        projects.put(writeKey, widgetSettings);
    }

    /** Every JSON body posted to path, in order. */
    public List<JSONObject> received(String path) {
        return received.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>());
    }

    public Headers lastHeaders(String path) {
        return headers.get(path);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "");
                return;
            }
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            headers.put(path, exchange.getRequestHeaders());
            received(path).add(body);
            String user = body.optString("writeKey") + "\n" + body.optString("userId");
            if (path.equals("/api/responses")) {
                answered.add(user);
                reply(exchange, 200, "{}");
                return;
            }
            JSONObject settings = projects.get(body.optString("writeKey"));
            if (settings == null) {
                reply(exchange, 404, "");
                return;
            }
            JSONObject widget = new JSONObject(settings.toString());
            widget.put("visible", !answered.contains(user));
            reply(exchange, 200, new JSONObject().put("widget", widget).toString());
        } catch (JSONException e) {
            reply(exchange, 400, "");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
