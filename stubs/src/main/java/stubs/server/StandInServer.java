// Stands in for the ROM update server (rom-server.example, update.rom-server.example) and the
// u-blox AssistNow servers (online-live1/offline-live1.services.u-blox.com), serving from a data folder:
//   apps.tsv                      packagename<TAB>version<TAB>rom_versions, one app a line (# comments)
//   roms/<model>/version.txt      latest ROM version string, e.g. CARPE_V4_JKR_106
//   roms/<model>/boot.img, boot_system_back.zip, boot_system_data_back.zip   (checksummed, downloadable)
//   assistnow/online.ubx, assistnow/offline.ubx
// Every answer is computed from the folder at request time.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final File dataDir;
    private final HttpsServer server;
    private final ExecutorService executor;

    private StandInServer(File dataDir, File keystore, int port) throws Exception {
        this.dataDir = dataDir;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    public static StandInServer start(File dataDir, File keystore) throws Exception { return start(dataDir, keystore, 443); }

    public static StandInServer start(File dataDir, File keystore, int port) throws Exception {
        return new StandInServer(dataDir, keystore, port);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    /** args: dataDir [keystore]; keystore defaults to ${stubs.dir or dataDir's parent}/target/tls/server.p12. Port: -Dstubs.port (443). */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("usage: StandInServer dataDir [keystore]"); System.exit(2); }
        File data = new File(args[0]).getAbsoluteFile();
        File keystore = args.length > 1 ? new File(args[1])
                : new File(System.getProperty("stubs.dir", data.getParent()), "target/tls/server.p12");
        StandInServer s = start(data, keystore, Integer.getInteger("stubs.port", 443));
        System.out.println("StandInServer serving " + data + " on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", null); return; }
            if (path.contains("..")) { send(ex, 400, "text/plain", null); return; }
            String model = romModel(param(query, "id"));
            switch (path) {
                case "/api/apps" -> send(ex, 200, "application/json", appsJson().getBytes(StandardCharsets.UTF_8));
                case "/api/roms" -> {
                    File f = romFile(model, "version.txt");
                    send(ex, 200, "text/plain", f == null ? null : Files.readString(f.toPath()).trim().getBytes(StandardCharsets.UTF_8));
                }
                case "/api/checksumboot" -> sendMd5(ex, romFile(model, "boot.img"));
                case "/api/checksumsystem" -> sendMd5(ex, romFile(model, "boot_system_back.zip"));
                case "/api/checksumdata" -> sendMd5(ex, romFile(model, "boot_system_data_back.zip"));
                // The query, token included, is ignored, and the same stored file is sent on every
                // request. The AssistNow service itself checks the token and builds its data from
                // the query's parameters.
                case "/GetOnlineData.ashx" -> sendFile(ex, new File(dataDir, "assistnow/online.ubx"));
                case "/GetOfflineData.ashx" -> sendFile(ex, new File(dataDir, "assistnow/offline.ubx"));
                default -> {
                    String[] p = path.split("/");   // "", api, files, roms, <model>, <file>
                    if (p.length == 6 && path.startsWith("/api/files/roms/") && !p[4].isEmpty() && !p[5].isEmpty()) sendFile(ex, romFile(p[4], p[5]));
                    else send(ex, 404, "text/plain", null);
                }
            }
        } catch (Exception e) {
            System.err.println("StandInServer: " + e);
        }
    }

    /** Value of a query parameter; the raw query may use '&' or ';' as separators. */
    static String param(String query, String name) {
        if (query == null) return null;
        for (String part : query.split("[&;]")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name))
                return java.net.URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** "carpe_v4b_rom" -> "v4b"; anything else -> null. */
    static String romModel(String id) {
        if (id == null || !id.startsWith("carpe_") || !id.endsWith("_rom") || id.length() <= 10) return null;
        return id.substring(6, id.length() - 4);
    }

    private File romFile(String model, String name) {
        if (model == null || model.contains("/") || model.contains("\\") || name.contains("/") || name.contains("\\")
                || model.contains("..") || name.contains("..")) return null;
        File f = new File(dataDir, "roms/" + model + "/" + name);
        return f.isFile() ? f : null;
    }

    private String appsJson() throws IOException {
        StringBuilder sb = new StringBuilder("{\"entries\":[");
        File f = new File(dataDir, "apps.tsv");
        boolean first = true;
        if (f.isFile()) for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] c = line.split("\t", -1);
            if (!first) sb.append(',');
            first = false;
            sb.append("{\"packagename\":").append(quote(c[0].trim()))
              .append(",\"version\":").append(quote(c.length > 1 ? c[1].trim() : ""))
              .append(",\"rom_versions\":").append(quote(c.length > 2 ? c[2].trim() : "")).append('}');
        }
        return sb.append("]}").toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> { if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch)); else sb.append(ch); }
            }
        }
        return sb.append('"').toString();
    }

    private void sendMd5(HttpExchange ex, File f) throws Exception {
        if (f == null) { send(ex, 404, "text/plain", null); return; }
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        send(ex, 200, "text/plain", hex.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) { send(ex, 404, "text/plain", null); return; }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, head ? -1 : f.length());
        if (!head) try (OutputStream out = ex.getResponseBody()) { Files.copy(f.toPath(), out); }
    }

    /** Sends body with status; a null body means 404 Not Found. */
    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (body == null) { status = status == 200 ? 404 : status; body = (status == 404 ? "not found" : "error").getBytes(StandardCharsets.US_ASCII); }
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
