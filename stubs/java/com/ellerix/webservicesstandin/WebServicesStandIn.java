// Stand-in for the app maker's web services (manifest, mask packs, thumbnails, receipt validation, push registration, crash reports, ping), on the JDK's HttpServer.
package com.ellerix.webservicesstandin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves under /api/ exactly what the app calls (paths relative to the base URL):
 * <ul>
 * <li>GET v1/MOJO/manifest/android: manifest.json of the data directory, with its relative thumbnail
 * and package URLs made absolute against the request's Host. ETag is a hash of the body; a
 * matching If-None-Match gets 304. Thumbnails and pack zips are answered the same way.</li>
 * <li>GET v1/MOJO/thumbnails/&lt;name&gt;.png: thumbnails/&lt;name&gt;.png of the data directory.</li>
 * <li>GET v1/MOJO/packages/&lt;pack&gt;.zip: a zip of the files in packages/&lt;pack&gt;/, built per request.</li>
 * <li>POST v1/MOJO/receipts/android/validate: {"isValid": isReceiptValid(receipt), "data": {"productId": receipt's productId}}.</li>
 * <li>PUT v1/MOJO/devices/android/&lt;registration id&gt;: stores the JSON body under the id, answers it.</li>
 * <li>POST v1/MOJO/crashreports/android (multipart): stores the uploaded file, answers {"reportId": new id}.</li>
 * <li>GET v1/ping: 200.</li>
 * </ul>
 * A request carrying x-im-date (WebClient) gets its answer signed as WebClient checks it: x-im-signature =
 * HMAC-SHA256 of "&lt;x-im-date&gt; &lt;body&gt;" keyed with the app's package name.
 */
public class WebServicesStandIn {
    public static final String MANIFEST_PATH = "v1/MOJO/manifest/android";
    public static final String RECEIPT_PATH = "v1/MOJO/receipts/android/validate";
    public static final String DEVICES_PATH = "v1/MOJO/devices/android/";
    public static final String CRASH_REPORTS_PATH = "v1/MOJO/crashreports/android";
    public static final String PING_PATH = "v1/ping";
    /** Key of the response signature; WebClient signs with the app's package name. */
    public static final String APP_PACKAGE_NAME = "com.ellerix.mojomasksandroid";

    private static final Pattern THUMBNAIL = Pattern.compile("v1/MOJO/thumbnails/([\\w-]+\\.png)");
    private static final Pattern PACKAGE = Pattern.compile("v1/MOJO/packages/([\\w-]+)\\.zip");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final File dataDirectory;
    private HttpServer server;
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final Map<String, String> crashReports = new ConcurrentHashMap<>();
    private final Map<String, Headers> lastRequestHeaders = new ConcurrentHashMap<>();
    private final Map<String, Integer> requestCounts = new ConcurrentHashMap<>();
    private final Set<String> failingPrefixes = ConcurrentHashMap.newKeySet();

    /** Serves the data in stubs/data/webservices, relative to the working directory (the project root). */
    public WebServicesStandIn() {
        this(new File("stubs/data/webservices"));
    }

    public WebServicesStandIn(File dataDirectory) {
        if (!new File(dataDirectory, "manifest.json").isFile()) {
            throw new IllegalArgumentException("No manifest.json in " + dataDirectory.getAbsolutePath());
        }
        this.dataDirectory = dataDirectory;
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) with the default data directory. */
    public static WebServicesStandIn start(int port) throws IOException {
        return new WebServicesStandIn().listen(port);
    }

    /** Binds 127.0.0.1:port (0 = a free port) and starts serving. */
    public WebServicesStandIn listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Registration JSON bodies by registration id. */
    public Map<String, String> getRegistrations() {
        return registrations;
    }

    /** Uploaded crash report files (as text) by the report id answered. */
    public Map<String, String> getCrashReports() {
        return crashReports;
    }

    /** Headers of the last request to a path relative to the base URL, e.g. MANIFEST_PATH; null if none. */
    public Headers getLastRequestHeaders(String path) {
        return lastRequestHeaders.get(path);
    }

    /** Number of requests seen for a path relative to the base URL. */
    public int getRequestCount(String path) {
        return requestCounts.getOrDefault(path, 0);
    }

    /** While set, requests whose path (relative to the base URL) starts with pathPrefix get 500. */
    public void setFailing(String pathPrefix, boolean failing) {
        if (failing) {
            failingPrefixes.add(pathPrefix);
        } else {
            failingPrefixes.remove(pathPrefix);
        }
    }

    /**
     * Whether the store receipt is a paid, valid purchase. There is no store key to check its signature
     * with, so it never is; only a test subclass may answer otherwise.
     */
    protected boolean isReceiptValid(JsonObject receipt) {
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            String method = exchange.getRequestMethod();
            lastRequestHeaders.put(path, exchange.getRequestHeaders());
            requestCounts.merge(path, 1, Integer::sum);
            Matcher thumbnail = THUMBNAIL.matcher(path);
            Matcher pack = PACKAGE.matcher(path);
            if (failingPrefixes.stream().anyMatch(path::startsWith)) {
                send(exchange, 500, "application/json", json("error", "failing on purpose: " + path));
            } else if (path.equals(MANIFEST_PATH) && method.equals("GET")) {
                sendCacheable(exchange, "application/json", manifest(exchange).getBytes(StandardCharsets.UTF_8));
            } else if (thumbnail.matches() && method.equals("GET")) {
                File file = new File(dataDirectory, "thumbnails/" + thumbnail.group(1));
                if (file.isFile()) {
                    sendCacheable(exchange, "image/png", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "application/json", json("error", "no thumbnail " + thumbnail.group(1)));
                }
            } else if (pack.matches() && method.equals("GET")) {
                File directory = new File(dataDirectory, "packages/" + pack.group(1));
                if (directory.isDirectory()) {
                    sendCacheable(exchange, "application/zip", zip(directory));
                } else {
                    send(exchange, 404, "application/json", json("error", "no package " + pack.group(1)));
                }
            } else if (path.equals(RECEIPT_PATH) && method.equals("POST")) {
                JsonObject receipt = JsonParser.parseString(body(exchange)).getAsJsonObject().getAsJsonObject("receipt");
                JsonObject answer = new JsonObject();
                answer.addProperty("isValid", isReceiptValid(receipt));
                JsonObject data = new JsonObject();
                data.addProperty("productId", receipt.get("productId").getAsString());
                answer.add("data", data);
                send(exchange, 200, "application/json", GSON.toJson(answer));
            } else if (path.startsWith(DEVICES_PATH) && path.length() > DEVICES_PATH.length()
                    && !path.substring(DEVICES_PATH.length()).contains("/") && method.equals("PUT")) {
                String registration = GSON.toJson(JsonParser.parseString(body(exchange)));
                registrations.put(path.substring(DEVICES_PATH.length()), registration);
                send(exchange, 200, "application/json", registration);
            } else if (path.equals(CRASH_REPORTS_PATH) && method.equals("POST")) {
                String upload = uploadedFile(exchange);
                if (upload == null) {
                    send(exchange, 400, "application/json", json("error", "no file part in the multipart body"));
                } else {
                    String reportId = UUID.randomUUID().toString();
                    crashReports.put(reportId, upload);
                    send(exchange, 200, "application/json", json("reportId", reportId));
                }
            } else if (path.equals(PING_PATH) && method.equals("GET")) {
                send(exchange, 200, "application/json", json("time", java.time.Instant.now().toString()));
            } else {
                send(exchange, 404, "application/json", json("error", "no " + method + " " + path));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", json("error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** manifest.json with each relative "thumbnail" and "package" resolved against this server as the client named it. */
    private String manifest(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/api/v1/MOJO/";
        JsonObject manifest = JsonParser.parseString(Files.readString(new File(dataDirectory, "manifest.json").toPath())).getAsJsonObject();
        for (JsonElement pack : manifest.getAsJsonArray("packages")) {
            JsonObject p = pack.getAsJsonObject();
            p.addProperty("thumbnail", base + p.get("thumbnail").getAsString());
            p.addProperty("package", base + p.get("package").getAsString());
            for (JsonElement mask : p.getAsJsonArray("masks")) {
                JsonObject m = mask.getAsJsonObject();
                m.addProperty("thumbnail", base + m.get("thumbnail").getAsString());
            }
        }
        return GSON.toJson(manifest);
    }

    /** The directory's files as zip entries at the root, as they unpack into the pack's folder. */
    private static byte[] zip(File directory) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = directory.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files) {
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(file.lastModified()); // same files, same bytes, same ETag
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The content of the first part of a multipart/form-data body that carries a filename, or null. */
    private static String uploadedFile(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !boundary.find()) {
            return null;
        }
        // ISO-8859-1 maps bytes to chars one to one, so the text can be split and turned back into bytes.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("filename=")) {
                String content = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                return new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String json(String key, String value) {
        return GSON.toJson(Map.of(key, value));
    }

    /** Answers with an ETag (hash of the body), or 304 when If-None-Match names it. */
    private static void sendCacheable(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        String etag;
        try {
            etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)) + "\"";
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            send(exchange, 200, contentType, body);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        String date = exchange.getRequestHeaders().getFirst("x-im-date");
        if (date != null) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(APP_PACKAGE_NAME.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                byte[] signature = mac.doFinal((date + " " + body).getBytes(StandardCharsets.UTF_8));
                exchange.getResponseHeaders().set("x-im-date", date);
                exchange.getResponseHeaders().set("x-im-signature", Base64.getEncoder().encodeToString(signature));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: WebServicesStandIn [port (default 8080)] [data directory (default stubs/data/webservices)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WebServicesStandIn standIn = args.length > 1 ? new WebServicesStandIn(new File(args[1])) : new WebServicesStandIn();
        standIn.listen(port);
        System.out.println("Web services stand-in serving " + standIn.dataDirectory.getAbsolutePath() + " at " + standIn.getBaseUrl());
    }
}
