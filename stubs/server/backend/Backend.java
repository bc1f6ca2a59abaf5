// Stand-in for the app's backend service: one in-memory server (JDK HttpServer/HttpsServer) answering every host the app names.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Start, reset, the back office's operator calls and read access for tests. State lives in {@link Api};
 * requests and operator calls run one at a time under this class's lock.
 */
public class Backend {
    /** Password of stub.p12, also given to the JVM as -Djavax.net.ssl.trustStorePassword. */
    public static final String PASSWORD = "changeit";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static boolean started;
    /** Per API call ("MemberApi/MemberByToken"...), whether its latest request came over TLS. */
    private static final Map<String, Boolean> overTls = new HashMap<>();

    /** Binds http :80 and https :443 at the address api.farmservice.example resolves to (stubs/hosts). Once per JVM. */
    public static synchronized void start() {
        if (started) return;
        try {
            if (Api.data == null) reset();
            InetAddress address = InetAddress.getByName("api.farmservice.example");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/server/backend/stub.p12")) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            // The JVM's first TLS provider: Conscrypt once Robolectric has installed it (SunJSSE's server side then
            // fails on Conscrypt's EC parameters), SunJSSE otherwise. One engine now initialises the provider early.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer[] servers = {HttpServer.create(new InetSocketAddress(address, 80), 0), https};
            for (HttpServer server : servers) {
                server.createContext("/", Backend::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend");
                    t.setDaemon(true);
                    return t;
                }));
            }
            // The servers' dispatcher threads inherit daemon status from the thread that starts them.
            Thread starter = new Thread(() -> {
                for (HttpServer server : servers) server.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            started = true;
        } catch (Exception e) {
            // A BindException here: another process, or another copy of this class (a second Robolectric sandbox), holds the ports.
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Drops every member, token, demand, message... and reloads data.json. */
    public static synchronized void reset() {
        try {
            Api.reset();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every token issued so far expires now: its next use answers 40004. */
    public static synchronized void expireTokens() {
        for (Map<String, Object> t : Api.tokens.values()) {
            t.put("Expires", System.currentTimeMillis() - 1);
            t.put("Grace", 0L);
        }
    }

    public static synchronized void approveCertification(String phone) {
        member(phone).put("StatusCode", "AuthenticationApprove");
        member(phone).put("NotByReason", "");
    }

    public static synchronized void refuseCertification(String phone, String reason) {
        member(phone).put("StatusCode", "NotAuthenticationApprove");
        member(phone).put("NotByReason", reason);
    }

    /** The account is disabled: calls with its token answer 40001, login 40009. */
    public static synchronized void disableMember(String phone) {
        member(phone).put("Disabled", "1");
    }

    /** DownLoadLink then offers this version (mandatory or not) to every older app. */
    public static synchronized void publishVersion(String version, boolean mandatory) {
        Api.latest = version;
        Api.mandatory = mandatory;
    }

    /** The stored member (every key of the user object plus Password, AreaIds...), or null. */
    public static synchronized Map<String, Object> member(String phone) {
        return Api.find(Api.members, "MobilePhone", phone);
    }

    public static synchronized boolean lastCameOverTls(String call) {
        return Boolean.TRUE.equals(overTls.get(call));
    }

    public static synchronized String lastSmsCode(String phone) {
        return Api.lastCodes.get(phone);
    }

    /** Full demands with State (Ing, Completed, Evaluated, Cancelled), Winner (an RId or ""), FinalPrice... */
    public static synchronized List<Map<String, Object>> demands() {
        return new ArrayList<>(Api.demands);
    }

    /** Grab records: RId, DId, AppID of the merchant, ServiceWritePrice, IsShowPhone, GaveUp... */
    public static synchronized List<Map<String, Object>> bids() {
        return new ArrayList<>(Api.bids);
    }

    public static synchronized List<Map<String, Object>> fastDemands() {
        return new ArrayList<>(Api.fastDemands);
    }

    public static synchronized List<Map<String, Object>> coupons(String phone) {
        return Api.all(Api.coupons, "FarmerId", member(phone).get("AppID"));
    }

    public static synchronized List<Map<String, Object>> messages(String phone) {
        return Api.all(Api.messages, "AppID", member(phone).get("AppID"));
    }

    public static synchronized List<Map<String, Object>> favourites(String phone) {
        return Api.all(Api.favourites, "MemberID", member(phone).get("AppID"));
    }

    public static synchronized List<Map<String, Object>> questions() {
        return new ArrayList<>(Api.questions);
    }

    public static synchronized List<Map<String, Object>> accessRecords() {
        return new ArrayList<>(Api.accessRecords);
    }

    /** What a request gets back: a status, a content type, a body and for redirects a location. */
    record Reply(int status, String type, byte[] body, String location) {
        static Reply json(Object o) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(UTF_8), null);
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> p = params(x);
            Reply r;
            synchronized (Backend.class) {
                if (path.startsWith("/BFApi/")) overTls.put(path.substring(7), x instanceof HttpsExchange);
                r = path.startsWith("/BFApi/") ? Reply.json(Api.call(path.substring(7), p)) : Pages.get(path, p, x.getRequestMethod());
            }
            if (Boolean.getBoolean("backend.log"))
                System.out.println("backend: " + x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + path + " " + p.keySet()
                        + " -> " + r.status() + " " + (r.type().startsWith("application/json") ? new String(r.body(), UTF_8) : r.type()));
            x.getResponseHeaders().set("Content-Type", r.type());
            x.getResponseHeaders().set("Cache-Control", "no-store");
            if (r.location() != null) x.getResponseHeaders().set("Location", r.location());
            x.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            x.getResponseBody().write(r.body());
        } catch (RuntimeException e) {
            e.printStackTrace();
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }

    /** Query string, then the body (JSON, urlencoded form or multipart form), merged into one map. */
    private static Map<String, String> params(HttpExchange x) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(x.getRequestURI().getRawQuery(), p);
        byte[] body = x.getRequestBody().readAllBytes();
        String text = new String(body, UTF_8);
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.toLowerCase().startsWith("multipart/") && boundary.find()) {
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
                if (!name.find()) continue;
                String value = part.substring(head + 4);
                value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
                p.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        } else if (type.toLowerCase().contains("json") || text.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet())
                p.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        } else {
            form(text, p);
        }
        return p;
    }

    private static void form(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) p.put(URLDecoder.decode(pair, UTF_8), "");
            else p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }
}
