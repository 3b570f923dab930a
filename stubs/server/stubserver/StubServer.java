// Stand-in for the app's REST server, which can't be had: this is NOT the real server.
// HTTP side (JDK com.sun.net.httpserver, 127.0.0.1 only): context path /money as in notes/protocol.md,
// HTTP Basic on /rest/private/**, plus the device-info collector /deviceinforeceiver/report.
// Run: java -cp <classes> stubserver.StubServer [port]   (default 8089; prints "OTP <phone> <code>"
// and "CHARGE <masked pan> <amount>" for every code and card micro-charge it issues).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final String CONTEXT = "/money";

    private final Bank bank = new Bank();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(CONTEXT, this::serve);
        http.createContext("/deviceinforeceiver/report", this::deviceInfo);
        http.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + CONTEXT;
    }

    /** The last OTP issued for that phone (any spacing, with or without +34), or null. */
    public String lastOtp(String phone) {
        synchronized (bank) {
            return bank.otps.get(Bank.normPhone(phone));
        }
    }

    /** The new password last mailed to that e-mail by "forgotten password", or null. */
    public String lastMail(String email) {
        synchronized (bank) {
            return bank.mails.get(email.toLowerCase());
        }
    }

    /** The micro-charge ("0.37") of the newest card with that masked PAN, full PAN or last 4 digits, or null. */
    public String microCharge(String maskedOrLast4Pan) {
        synchronized (bank) {
            return bank.microCharge(maskedOrLast4Pan);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in money server (not the real one) listening on " + s.url());
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith(CONTEXT + "/")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Bank.Call c = new Bank.Call();
            c.path = path.substring(CONTEXT.length()).replaceAll("/+$", "");
            c.body = ex.getRequestBody().readAllBytes();
            c.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String host = ex.getRequestHeaders().getFirst("Host");
            c.base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + CONTEXT;
            Map<String, Object> out = new LinkedHashMap<>();
            Object res;
            synchronized (bank) {
                if (c.path.startsWith("/rest/private/")) {
                    c.me = bank.auth(ex.getRequestHeaders().getFirst("Authorization"));
                    if (c.me == null) {
                        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"money\"");
                        ex.sendResponseHeaders(401, -1);
                        return;
                    }
                }
                out.put("userId", c.me == null ? "" : String.valueOf(c.me.id));
                try {
                    c.q = query(ex.getRequestURI().getRawQuery());
                    res = bank.handle(c);
                } catch (Bank.Fail f) {
                    res = Bank.m("cresol", Bank.cresol(f.code, f.getMessage()));
                } catch (IllegalArgumentException e) {
                    res = Bank.m("cresol", Bank.cresol("W2001", "Bad request: " + e.getMessage()));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    res = Bank.m("cresol", Bank.cresol("E0001", "Server error: " + e));
                }
            }
            if (res == null) {
                ex.sendResponseHeaders(404, -1);
            } else if (res instanceof byte[]) {
                byte[] img = (byte[]) res;
                boolean jpeg = img.length > 1 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8;
                ex.getResponseHeaders().set("Content-Type", jpeg ? "image/jpeg" : "image/png");
                send(ex, img);
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object> r = (Map<String, Object>) res;
                if (r.containsKey("userId")) out.put("userId", r.remove("userId"));
                out.put("cresol", r.containsKey("cresol") ? r.remove("cresol") : Bank.cresol("I1000", "OK"));
                out.putAll(r);
                json(ex, out);
            }
        }
    }

    private void deviceInfo(HttpExchange ex) throws IOException {
        try (ex) {
            String report = ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("DEVICEINFO " + report.trim());
            json(ex, Bank.m("userId", "", "cresol", Bank.cresol("I1000", "OK")));
        }
    }

    private static void json(HttpExchange ex, Map<String, Object> body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Form-encoded query; a repeated key keeps its first value (pushToken comes twice). */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(k, v);
        }
        return q;
    }
}
