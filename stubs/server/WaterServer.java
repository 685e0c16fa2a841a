// Server replacement: stands in for the app's HTTP server, which is not available here; a JDK HTTP
// server on 127.0.0.1 that answers the app's endpoints from H2 (Endpoints, Db) and serves its files.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's HTTP server (LoginActivity.ip = "http://server.example/Water/"), which
 * we do not have. Written from the app's callers alone: every endpoint is answered at
 * /Water/&lt;Name&gt; on 127.0.0.1 (the table is {@link Endpoints#TABLE}), uploaded files are
 * served back under /pdata/, /pfldimage/, /pflddrawing/ and /pfldaudio/. Data live in H2 (Db).
 * Plain JDK + H2, nothing Android, so it runs inside a Robolectric test JVM as well as on its own:
 * <pre>
 *   int port = WaterServer.start(0, "jdbc:h2:mem:water", "admin", "secret", 30, dir);
 *   LoginActivity.ip = "http://127.0.0.1:" + port + "/Water/"; ... WaterServer.stop();
 *   java -cp classes:h2.jar server.WaterServer &lt;port&gt; &lt;dbFile&gt; &lt;adminLogin&gt; &lt;password&gt; &lt;validityDays&gt;
 * </pre>
 * The starting state is the master organisation (orgId 1) and its admin user, made from the start
 * arguments, and the demo organisation (orgId 4, where Demo registrations get their logins);
 * everything else comes in through the endpoints. Messages the real server would
 * e-mail (generated credentials) are printed to System.out.
 */
public final class WaterServer {
    private WaterServer() {}

    private static HttpServer http;
    static File fileDir;

    /** Static file folders, URL prefix -> folder under fileDir. */
    private static final Map<String, String> STATIC = Map.of("/pdata/", "pdata", "/pfldimage/", "pfldimage",
            "/pflddrawing/", "pflddrawing", "/pfldaudio/", "pfldaudio");

    /**
     * Starts the server (stopping one already running in this class loader) and returns the bound
     * port. port 0 picks a free one. jdbcUrl: e.g. "jdbc:h2:mem:water" (gone at stop()) or
     * "jdbc:h2:file:/path/water". fileDir keeps the uploaded files.
     */
    public static synchronized int start(int port, String jdbcUrl, String adminLogin, String adminPassword,
                                         int validityDays, File fileDir) {
        stop();
        if (adminLogin == null || adminLogin.isEmpty() || adminPassword == null || adminPassword.isEmpty()
                || validityDays <= 0)
            throw new IllegalArgumentException("admin login, password and validity days > 0 are required");
        try {
            WaterServer.fileDir = fileDir;
            for (String d : STATIC.values()) new File(fileDir, d).mkdirs();
            Db.open(jdbcUrl);
            Endpoints.createMaster(adminLogin, adminPassword, validityDays);
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.createContext("/", WaterServer::handle);
            http.start();
            return http.getAddress().getPort();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("WaterServer did not start", e);
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
        Db.close();
    }

    /** args: port dbFile adminLogin adminPassword validityDays; prints the bound port. */
    public static void main(String[] a) {
        if (a.length < 5) {
            System.err.println("usage: WaterServer <port> <dbFile> <adminLogin> <adminPassword> <validityDays>");
            System.exit(2);
        }
        File db = new File(a[1].replaceFirst("\\.mv\\.db$", "")).getAbsoluteFile();
        int port = start(Integer.parseInt(a[0]), "jdbc:h2:file:" + db.getPath(), a[2], a[3], Integer.parseInt(a[4]),
                new File(db.getPath() + "-files"));
        Runtime.getRuntime().addShutdownHook(new Thread(WaterServer::stop));
        System.out.println(port);
    }

    private static void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getRawPath();
            if (path.startsWith("/Water/")) api(x, path.substring("/Water/".length()));
            else file(x, path);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    private static void api(HttpExchange x, String name) throws IOException {
        Endpoints.Api h = Endpoints.TABLE.get(name);
        if (h == null) {
            System.err.println("WaterServer: no endpoint " + name);
            send(x, 404, "no endpoint " + name, "text/plain; charset=UTF-8");
            return;
        }
        Req p = new Req(x);
        String r;
        try {
            r = Endpoints.call(name, h, p);
        } catch (Exception e) {
            System.err.println("WaterServer: " + name + " failed");
            e.printStackTrace();
            r = "0";
        }
        send(x, 200, r == null || r.isEmpty() ? "0" : r, "text/plain; charset=UTF-8");
    }

    private static void file(HttpExchange x, String path) throws IOException {
        for (Map.Entry<String, String> e : STATIC.entrySet()) {
            if (!path.startsWith(e.getKey())) continue;
            String name = decode(path.substring(e.getKey().length()), false);
            File f = stored(e.getValue(), name);
            if (f.isFile()) {
                byte[] b = Files.readAllBytes(f.toPath());
                x.getResponseHeaders().set("Content-Type", type(name));
                x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                x.getResponseBody().write(b);
                return;
            }
        }
        send(x, 404, "not found", "text/plain; charset=UTF-8");
    }

    private static String type(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".3gp") ? "audio/3gpp" : n.endsWith(".m4a") ? "audio/mp4"
                : n.endsWith(".amr") ? "audio/amr" : n.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    private static void send(HttpExchange x, int code, String body, String type) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }

    /** The file `name` in folder `dir` under fileDir. */
    static File stored(String dir, String name) {
        return new File(new File(fileDir, dir), name);
    }

    /** Saves the uploaded part `part` under its own file name in `dir`; returns that name or null. */
    static String upload(Req p, String part, String dir) throws IOException {
        Object[] f = p.files.get(part);
        if (f == null) return null;
        File out = stored(dir, new File(((String) f[0]).replace('\\', '/')).getName());
        Files.write(out.toPath(), (byte[]) f[1]);
        return out.getName();
    }

    /**
     * %XX -> byte, the rest kept as is (a '+' stays a plus: the app never sends a space as '+'),
     * bytes read as UTF-8. form=true is the x-www-form-urlencoded body of a Volley POST, which
     * Volley writes with URLEncoder, so there '+' is a space.
     */
    static String decode(String s, boolean form) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int lo = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
            if (c == '%' && hi >= 0 && lo >= 0) {
                b.write(hi * 16 + lo);
                i += 2;
            } else if (c == '+' && form) b.write(' ');
            else if (c < 256) b.write(c);
            else b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** The parameters of one request: query string, form body or multipart parts. */
    public static final class Req {
        final Map<String, String> m = new HashMap<>();
        /** multipart file parts: name -> {file name, bytes} */
        final Map<String, Object[]> files = new HashMap<>();

        Req(HttpExchange x) throws IOException {
            form(x.getRequestURI().getRawQuery(), false);
            byte[] body = x.getRequestBody().readAllBytes();
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) multipart(body, ct);
            else if (body.length > 0) form(new String(body, StandardCharsets.ISO_8859_1), true);
        }

        private void form(String q, boolean plusIsSpace) {
            if (q == null) return;
            for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                if (kv.isEmpty()) continue;
                m.putIfAbsent(decode(eq < 0 ? kv : kv.substring(0, eq), plusIsSpace),
                        eq < 0 ? "" : decode(kv.substring(eq + 1), plusIsSpace));
            }
        }

        private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
        private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
        private static final Pattern FILE = Pattern.compile("(?i)filename=\"([^\"]*)\"");

        private void multipart(byte[] b, String ct) {
            Matcher bm = BOUNDARY.matcher(ct);
            if (!bm.find()) return;
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(b, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2;          // past the delimiter and its CRLF
                int next = indexOf(b, delim, start);
                if (next < 0) break;
                int head = indexOf(b, blank, start);
                if (head >= 0 && head < next) {
                    String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
                    byte[] data = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
                    Matcher n = NAME.matcher(headers), f = FILE.matcher(headers);
                    if (n.find()) {
                        if (f.find()) files.put(n.group(1), new Object[]{f.group(1), data});
                        else m.putIfAbsent(n.group(1), new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] b, byte[] what, int from) {
            outer:
            for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
                return i;
            }
            return -1;
        }

        /** Raw value ("" when missing). */
        String s(String k) {
            String v = m.get(k);
            return v == null ? "" : v;
        }

        /** Text to store inside a '#' record. */
        String t(String k) {
            return Db.clean(s(k));
        }

        /** Text returned later as a whole reply (drawing and design strings). */
        String v(String k) {
            return Db.verbatim(s(k));
        }

        /** Integer, or null when missing or not a number ("null", ""). */
        Integer n(String k) {
            try {
                double d = Double.parseDouble(s(k).trim());
                return d == Math.rint(d) ? (int) d : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Double d(String k) {
            try {
                return Double.valueOf(s(k).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Integer org() {
            return n("orgId");
        }

        boolean has(String k) {
            return m.containsKey(k);
        }
    }
}
