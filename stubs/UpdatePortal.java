/*
 * A stand-in for the maker's update portal, for tests and tries. It serves only what AppUpdater
 * and InstallerDownload call, over HTTPS with the certificate in stubs/server.p12:
 *   GET /evlavex/apps/api/v1/consultor/latest?package_name=...&version_code=...
 *   GET /evlavex/apps/download/<file>   (with Range: bytes=N- and If-Range support)
 * The release is read from a small JSON file (stubs/release.json) on every request, so a test may
 * change it; the package file it names lies next to it, and its size and SHA-256 are computed
 * here. Standalone, from the project root: java stubs/UpdatePortal.java [port] [release file]
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdatePortal {

    private static final String ORIGIN = "https://updates.example";
    private static final String LATEST = "/evlavex/apps/api/v1/consultor/latest";
    private static final String DOWNLOAD = "/evlavex/apps/download/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern FIELD =
            Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|true|false|-?\\d+)");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-$");

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path releaseFile;
    private final Path dir;

    private UpdatePortal(int port, Path releaseFile) throws Exception {
        this.releaseFile = releaseFile.toAbsolutePath();
        this.dir = this.releaseFile.getParent();
        KeyStore keys = KeyStore.getInstance(dir.resolve("server.p12").toFile(), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(LATEST, this::latest);
        server.createContext(DOWNLOAD, this::download);
        server.setExecutor(executor);
    }

    /** Starts a portal on 127.0.0.1:port serving the release described by releaseFile. */
    public static UpdatePortal start(int port, Path releaseFile) throws Exception {
        UpdatePortal portal = new UpdatePortal(port, releaseFile);
        portal.server.start();
        return portal;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path release = Paths.get(args.length > 1 ? args[1] : "stubs/release.json");
        start(port, release);
        System.out.println("Update portal on 127.0.0.1:" + port + " serving " + release);
    }

    private void latest(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String pkg = query.get("package_name");
        String asked = query.getOrDefault("version_code", "");
        if (pkg == null || !asked.matches("\\d{1,18}")) {
            send(ex, 400, "{\"ok\":false,\"error\":\"package_name and version_code are required\"}");
            return;
        }
        Map<String, String> r = release();
        long code = Long.parseLong(r.get("version_code"));
        if (!pkg.equals(text(r.get("package_name"))) || code <= Long.parseLong(asked)) {
            send(ex, 200, "{\"ok\":true,\"update_available\":false}");
            return;
        }
        byte[] data = Files.readAllBytes(dir.resolve(text(r.get("file"))));
        String json = "{\"ok\":true,\"update_available\":true,\"release\":{"
                + "\"package_name\":" + r.get("package_name")
                + ",\"version_code\":" + code
                + ",\"version_name\":" + r.get("version_name")
                + ",\"release_notes\":" + r.getOrDefault("release_notes", "\"\"")
                + ",\"mandatory\":" + r.getOrDefault("mandatory", "false")
                + ",\"file_size\":" + data.length
                + ",\"sha256\":\"" + sha256(data) + "\""
                + ",\"download_url\":\"" + ORIGIN + DOWNLOAD + text(r.get("file")) + "\"}}";
        send(ex, 200, json);
    }

    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(DOWNLOAD.length());
        if (!name.equals(text(release().get("file")))) {
            send(ex, 404, "{\"ok\":false,\"error\":\"not found\"}");
            return;
        }
        byte[] data = Files.readAllBytes(dir.resolve(name));
        String etag = "\"" + sha256(data) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        String range = ex.getRequestHeaders().getFirst("Range");
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || (ifRange != null && !ifRange.equals(etag))) {
            reply(ex, 200, data, 0);
            return;
        }
        long start = Long.parseLong(m.group(1));
        if (start >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        String span = start + "-" + (data.length - 1) + "/" + data.length;
        ex.getResponseHeaders().set("Content-Range", "bytes " + span);
        reply(ex, 206, data, (int) start);
    }

    /** Reads the flat release JSON: each key maps to its raw JSON value (strings keep quotes). */
    private Map<String, String> release() throws IOException {
        String json = Files.readString(releaseFile, UTF_8);
        Matcher m = FIELD.matcher(json);
        Map<String, String> values = new HashMap<>();
        while (m.find()) values.put(m.group(1), m.group(2));
        return values;
    }

    /** A raw JSON string value without its quotes (release names and file names have no escapes). */
    private static String text(String raw) {
        return raw == null ? "" : raw.substring(1, raw.length() - 1);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return values;
    }

    private static String sha256(byte[] data) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(ex, status, json.getBytes(UTF_8), 0);
    }

    private static void reply(HttpExchange ex, int status, byte[] data, int from) throws IOException {
        ex.sendResponseHeaders(status, data.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }
}
