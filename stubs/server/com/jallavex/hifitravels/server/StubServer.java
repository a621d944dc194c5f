// Stand-in for the app's PHP web API (not part of this repo): the JDK's HttpServer, data in memory seeded from data.json.
package com.jallavex.hifitravels.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    /** One endpoint: a JsonElement is sent as JSON, a String or byte[] as is, null as 404. */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** The form (urlencoded or multipart) and query fields, and the uploaded files, of a request. */
    public static class Request {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        public String p(String name) {
            return fields.get(name);
        }

        public byte[] file(String name) {
            return files.get(name);
        }
    }

    private static StubServer instance;
    public static Store store;

    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();

    /** Starts the server once per JVM at the port of hifitravels.host (the build picks a free one), else any free port. */
    public static synchronized StubServer start() throws IOException {
        String host = System.getProperty("hifitravels.host");
        return start(host == null ? 0 : Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
    }

    public static synchronized StubServer start(int port) throws IOException {
        if (instance == null) {
            store = new Store(StubServer.class.getResourceAsStream("data.json"));
            instance = new StubServer(port);
            System.setProperty("hifitravels.host", "http://127.0.0.1:" + instance.http.getAddress().getPort());
        }
        return instance;
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        AppApi.register(this);
        RideApi.register(this);
        CustomerApi.register(this);
        DriverApi.register(this);
        MeterApi.register(this);
        BookingApi.register(this);
        TariffApi.register(this);
        ProfileApi.register(this);
        http.start();
    }

    /** path: what follows "/api/", or a full path starting with "/". Returns the handler it replaces, if any. */
    public Handler route(String path, Handler handler) {
        return routes.put(path.startsWith("/") ? path : "/api/" + path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object reply;
        try {
            Request request = new Request();
            parseForm(exchange.getRequestURI().getRawQuery(), request);
            readBody(exchange, request);
            Handler handler = routes.get(path);
            reply = handler != null ? handler.handle(request) : store.file(path);
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(e.toString());
        }
        byte[] out;
        String type;
        if (reply instanceof byte[]) {
            out = (byte[]) reply;
            type = "image/jpeg";
        } else {
            out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            type = reply instanceof JsonElement ? "application/json" : "text/plain; charset=utf-8";
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void readBody(HttpExchange exchange, Request request) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(buf.toByteArray(), type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), request);
        } else {
            parseForm(buf.toString("UTF-8"), request);
        }
    }

    private static void parseForm(String body, Request request) throws IOException {
        if (body == null || body.isEmpty()) return;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            request.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            int at = headers.indexOf("name=\"");
            String name = headers.substring(at + 6, headers.indexOf('"', at + 6));
            if (headers.contains("filename=")) {
                request.files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                request.fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    /** {"status":true,"message":...} */
    public static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        o.addProperty("message", message);
        return o;
    }

    /** {"status":false,"message":...} */
    public static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", false);
        o.addProperty("message", message);
        return o;
    }

    /** {"status":true,"data":[...]} */
    public static JsonObject data(JsonArray rows) {
        JsonObject o = ok("");
        o.add("data", rows);
        return o;
    }

    static JsonElement parse(InputStream in) {
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
}
