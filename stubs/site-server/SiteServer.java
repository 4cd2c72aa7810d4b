/*
 * SiteServer: a small working replacement for the mobile web site server that the app is the
 * client of. Plain JDK (com.sun.net.httpserver), one file, Java 8 source.
 *
 * Run alone:   java stubs/site-server/SiteServer.java [port] [dataDir]
 *              (port 8080 by default; dataDir defaults to stubs/site-server/data)
 * In-process:  SiteServer s = SiteServer.start(0, new File("stubs/site-server/data")); ... s.stop();
 *
 * Each site of the data's "sites" gets its own listener on localhost (the first one on the given
 * port, the next ones on port+1, port+2 ..., or on free ports when port is 0), and one more
 * listener, "external", serves the same pages from an address that is on no site. Every reply is
 * computed from the data folder (site.json at the root, every other *.json under its file name,
 * pages/*.html) and from the request: the address it reached, its query, form body, cookies and
 * credentials. API replies carry the envelope {stateHash, deployHash, error, response}.
 */
package siteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class SiteServer {

    /** One request as it reached the server. */
    public static final class Req {
        public final String site;
        public final String method;
        /** Raw path and query, e.g. "/kurogo/hello.json?_kgourl_type=api". */
        public final String path;
        /** Header names are case-insensitive. */
        public final Map<String, List<String>> headers;
        public final String body;

        Req(String site, String method, String path, Map<String, List<String>> headers, String body) {
            this.site = site;
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Override
        public String toString() {
            return site + " " + method + " " + path;
        }
    }

    /** A request being answered: what was asked and who asks. */
    private static final class Call {
        String site, method, path, base, user;
        Map<String, String> params, form, cookies = new LinkedHashMap<String, String>();
        HttpExchange exchange;

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** A reply: status, content type, headers and body. */
    private static final class Reply {
        int status;
        String type;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final Pattern VAR = Pattern.compile("\\{([A-Za-z][A-Za-z.]*)\\}");
    private static final List<String> HELLO_CONTROL = Arrays.asList("error", "requireLocation", "locationError");

    private final File dataDir;
    private final Map<String, Object> data;
    private final Map<String, Integer> ports = new LinkedHashMap<String, Integer>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final List<Req> requests = Collections.synchronizedList(new ArrayList<Req>());
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "site-server");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean logging;

    public static void main(String[] args) throws IOException {
        SiteServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/site-server/data"));
        server.setLogging(true);
        for (String id : server.ports.keySet()) {
            System.out.println(id + ": " + server.baseUrl(id) + "/");
        }
    }

    /**
     * Loads the data folder and listens on localhost: the first site on the given port (0 picks a
     * free one), every further site and then "external" on the following ports (free ones when
     * port is 0).
     */
    public static SiteServer start(int port, File dataDir) throws IOException {
        SiteServer server = new SiteServer(dataDir);
        List<String> ids = new ArrayList<String>(map(server.data.get("sites")).keySet());
        ids.add("external");
        for (int i = 0; i < ids.size(); i++) {
            final String id = ids.get(i);
            HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port == 0 ? 0 : port + i), 0);
            http.createContext("/", x -> server.serve(id, x));
            http.setExecutor(server.executor);
            http.start();
            server.servers.add(http);
            server.ports.put(id, http.getAddress().getPort());
        }
        return server;
    }

    SiteServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        data = map(parseJson(read(new File(dataDir, "site.json"))));
        File[] files = dataDir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(".json") && !name.equals("site.json")) {
                data.put(name.substring(0, name.length() - 5), parseJson(read(f)));
            }
        }
        Map<String, Object> runtime = new LinkedHashMap<String, Object>();
        for (String key : Arrays.asList("sessions", "codes", "tokens", "devices", "nonces")) {
            runtime.put(key, new LinkedHashMap<String, Object>());
        }
        data.put("runtime", runtime);
    }

    /** Port of the first site. */
    public int port() {
        return ports.values().iterator().next();
    }

    /** Port of a site id of the data, or of "external". */
    public int port(String siteId) {
        return ports.get(siteId);
    }

    /** http://localhost:port of the first site, without a trailing slash. */
    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public String baseUrl(String siteId) {
        return "http://localhost:" + port(siteId);
    }

    public void stop() {
        for (HttpServer http : servers) {
            http.stop(0);
        }
        executor.shutdownNow();
    }

    public void setLogging(boolean on) {
        logging = on;
    }

    /**
     * The live data: site.json's keys, every other data file under its name, and "runtime"
     * (sessions, codes, tokens, devices, nonces). Change it through set() while serving.
     */
    public Map<String, Object> data() {
        return data;
    }

    /** Sets a value under a dotted path such as "hello.requireLocation", making maps on the way. */
    public synchronized void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> m = data;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(m.get(keys[i]) instanceof Map)) {
                m.put(keys[i], new LinkedHashMap<String, Object>());
            }
            m = map(m.get(keys[i]));
        }
        m.put(keys[keys.length - 1], value);
    }

    /** Sets a value given as JSON text, e.g. setJson("hello.error", "{\"code\":1,...}"). */
    public void setJson(String path, String json) {
        set(path, parseJson(json));
    }

    public synchronized Object get(String path) {
        Object v = data;
        for (String key : path.split("\\.")) {
            v = map(v).get(key);
        }
        return v;
    }

    /** Every request so far, oldest first. */
    public List<Req> requests() {
        synchronized (requests) {
            return new ArrayList<Req>(requests);
        }
    }

    public void clearRequests() {
        requests.clear();
    }

    // ---- serving ----

    void serve(String site, HttpExchange x) throws IOException {
        String body = new String(readAll(x.getRequestBody()), "UTF-8");
        String query = x.getRequestURI().getRawQuery();
        String uri = x.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(x.getRequestHeaders());
        requests.add(new Req(site, x.getRequestMethod(), uri, headers, body));
        Reply reply;
        try {
            synchronized (this) {
                reply = route(call(site, x, query, body));
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
        if (reply.type != null) {
            x.getResponseHeaders().set("Content-Type", reply.type);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            x.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        boolean empty = reply.body == null || reply.body.length == 0;
        x.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            x.getResponseBody().write(reply.body);
        }
        x.close();
        if (logging) {
            System.out.println(site + " " + x.getRequestMethod() + " " + uri + " -> " + reply.status);
        }
    }

    private Call call(String site, HttpExchange x, String query, String body) {
        Call c = new Call();
        c.site = site;
        c.exchange = x;
        c.method = x.getRequestMethod();
        c.path = x.getRequestURI().getRawPath();
        String host = c.header("Host");
        c.base = "http://" + (host != null ? host : "localhost:" + ports.get(site));
        c.params = parseQuery(query);
        String type = c.header("Content-Type");
        c.form = parseQuery(type != null && type.startsWith("application/x-www-form-urlencoded") ? body : null);
        List<String> cookieHeaders = x.getRequestHeaders().get("Cookie");
        for (String header : cookieHeaders != null ? cookieHeaders : new ArrayList<String>()) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    c.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        c.user = str(runtime("sessions").get(c.cookies.get(cookieName())));
        return c;
    }

    private Reply route(Call c) throws IOException {
        String p = c.path;
        if (p.equals("/kurogo/hello.json")) {
            return hello(c);
        } else if (p.equals("/kurogo/sites.json")) {
            Map<String, Object> sites = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : map(data.get("sites")).entrySet()) {
                Map<String, Object> entry = obj("rootURL", rootUrl(c, e.getKey()));
                entry.putAll(map(e.getValue()));
                sites.put(e.getKey(), entry);
            }
            return envelope(c, null, obj("sites", sites));
        } else if (p.equals("/kurogo/siteconfig.json")) {
            Map<String, Object> theme = new LinkedHashMap<String, Object>(map(data.get("theme")));
            if (theme.containsKey("styles")) {
                theme.put("styles", theme.remove("styles"));
            }
            return envelope(c, null, obj("theme", theme));
        } else if (p.equals("/kurogo/navigation.json")) {
            return envelope(c, null, expand(data.get("navigation"), vars(c, null), c.base));
        } else if (p.equals("/kurogo/locatesite.json")) {
            return locateSite(c);
        } else if (p.equals("/kurogo/login.json")) {
            return loginApi(c);
        } else if (p.equals("/kurogo/logout.json")) {
            runtime("sessions").remove(c.cookies.get(cookieName()));
            c.user = null;
            return envelope(c, null, obj("success", true, "action", "logout", "authority", authority(),
                    "returnUrl", homeUrl(c.base))).header("Set-Cookie", cookieName() + "=; Path=/; Max-Age=0");
        } else if (p.endsWith("/register.json") || p.endsWith("/unregister.json")) {
            return push(c);
        } else if (p.startsWith("/img/") && p.endsWith(".png")) {
            String name = p.substring(5, p.length() - 4);
            Object color = map(data.get("icons")).get(name);
            int rgb = color != null ? Integer.parseInt(str(color).substring(1), 16) : name.hashCode() & 0xffffff;
            Object size = data.get("iconSize");
            return new Reply(200, "image/png", png(size != null ? ((Number) size).intValue() : 32, rgb));
        }
        return page(c);
    }

    // ---- API ----

    private Reply envelope(Call c, Object error, Object response) throws IOException {
        StringBuilder b = new StringBuilder();
        writeJson(b, obj("stateHash", stateHash(c), "deployHash", data.get("deployHash"),
                "error", error, "response", response));
        return new Reply(200, "application/json", b.toString().getBytes("UTF-8"));
    }

    /** The data's stateHash, followed by ".<user>" while the request's session is signed in. */
    private String stateHash(Call c) {
        return str(data.get("stateHash")) + (c.user != null ? "." + c.user : "");
    }

    /**
     * hello: rootURL and appURL are the address the request reached (or the site named by
     * _kgourl_siteswitch), then the data's "hello" keys; its "error", or its "locationError" when
     * "requireLocation" is set and the request has no _kgourl_lat/_kgourl_lon (the app sends "@"
     * for both when it has no location to give).
     */
    private Reply hello(Call c) throws IOException {
        Map<String, Object> hello = map(data.get("hello"));
        String sw = c.param("_kgourl_siteswitch");
        String root = rootUrl(c, sw != null && map(data.get("sites")).containsKey(sw) ? sw : c.site);
        if (hello.get("error") instanceof Map) {
            return envelope(c, hello.get("error"), null);
        }
        if (Boolean.TRUE.equals(hello.get("requireLocation"))
                && (c.param("_kgourl_lat") == null || c.param("_kgourl_lon") == null)) {
            return envelope(c, hello.get("locationError"), null);
        }
        Map<String, Object> r = obj("rootURL", root, "appURL", root);
        for (Map.Entry<String, Object> e : hello.entrySet()) {
            if (!HELLO_CONTROL.contains(e.getKey())) {
                r.put(e.getKey(), expand(e.getValue(), vars(c, null), root));
            }
        }
        return envelope(c, null, r);
    }

    /** locatesite: the nearest site; when it is not the one asked, a prompt to switch to it. */
    private Reply locateSite(Call c) throws IOException {
        Double lat = number(c.param("_kgourl_lat")), lon = number(c.param("_kgourl_lon"));
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (Map.Entry<String, Object> e : map(data.get("sites")).entrySet()) {
            Map<String, Object> s = map(e.getValue());
            Double sLat = number(str(s.get("latitude"))), sLon = number(str(s.get("longitude")));
            if (lat != null && lon != null && sLat != null && sLon != null && distanceKm(lat, lon, sLat, sLon) < best) {
                best = distanceKm(lat, lon, sLat, sLon);
                nearest = e.getKey();
            }
        }
        if (nearest == null) {
            return envelope(c, null, obj("summary", "No location to compare"));
        }
        String title = str(map(map(data.get("sites")).get(nearest)).get("title"));
        Map<String, Object> r = obj("summary", title + " is nearest (" + Math.round(best) + " km)");
        if (!nearest.equals(c.site)) {
            Map<String, String> vars = vars(c, null);
            vars.put("site", title);
            Map<String, Object> prompt = map(expand(data.get("locate"), vars, c.base));
            prompt.put("confirmButtonURL", rootUrl(c, nearest) + "/kurogo/hello.json?_kgourl_siteswitch=" + nearest);
            r.put("prompt", prompt);
        }
        return envelope(c, null, r);
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The login API: "code" is the one-time code of a form login, "token" a stored token. Either
     * signs the session in and answers {success, action, authority, token, returnUrl}.
     */
    private Reply loginApi(Call c) throws IOException {
        Map<String, Object> code = map(runtime("codes").remove(String.valueOf(c.param("code"))));
        Map<String, Object> token = map(runtime("tokens").get(String.valueOf(c.param("token"))));
        if (code.isEmpty() && token.isEmpty()) {
            return envelope(c, null, obj("success", false, "action", "login", "authority", authority(),
                    "returnUrl", homeUrl(c.base)));
        }
        Map<String, Object> from = code.isEmpty() ? token : code;
        c.user = str(from.get("user"));
        String sid = code.isEmpty() ? newSession(c.user) : str(code.get("sid"));
        String tokenId = code.isEmpty() ? c.param("token") : newToken(c.user, str(code.get("authority")));
        String returnUrl = code.isEmpty() ? firstOf(c.param("_kgologin_from_url"), c.param("_kgologin_referer_url"),
                homeUrl(c.base)) : str(code.get("successUrl"));
        return envelope(c, null, obj("success", true, "action", "login", "authority", from.get("authority"),
                "token", c.base + "/kurogo/login.json?token=" + tokenId, "returnUrl", returnUrl))
                .header("Set-Cookie", sessionCookie(sid));
    }

    /**
     * <module>/register.json gives the device_id and pass_key of a device token (kept when the
     * request's device_id and pass_key match); unregister.json drops a matching device.
     */
    private Reply push(Call c) throws IOException {
        String module = c.path.substring(1, c.path.indexOf('/', 1));
        boolean known = false;
        for (Object m : list(map(data.get("hello")).get("modules"))) {
            Object parent = map(m).get("parentId");
            known |= module.equals(map(m).get("id"))
                    && ("kurogo_messaging".equals(parent) || "modo_notifications".equals(parent));
        }
        if (!known) {
            return envelope(c, error(404, "Module not found", "No messaging module " + module), null);
        }
        Map<String, Object> devices = runtime("devices");
        String id = c.param("device_id");
        Map<String, Object> device = map(devices.get(String.valueOf(id)));
        boolean matches = !device.isEmpty() && device.get("pass_key").equals(c.param("pass_key"));
        if (c.path.endsWith("/unregister.json")) {
            if (!matches) {
                return envelope(c, error(3, "Unknown device", "No device " + id + " with that pass key"), false);
            }
            devices.remove(id);
            return envelope(c, null, true);
        }
        String deviceToken = c.param("device_token");
        if (deviceToken == null) {
            return envelope(c, error(2, "Missing device token", "register needs device_token"), null);
        }
        if (!matches) {
            id = null;
            for (Map.Entry<String, Object> e : devices.entrySet()) {
                id = deviceToken.equals(map(e.getValue()).get("device_token")) ? e.getKey() : id;
            }
            if (id == null) {
                id = "dev-" + hex(6);
                devices.put(id, obj("pass_key", hex(12)));
            }
            device = map(devices.get(id));
        }
        device.putAll(obj("device_token", deviceToken, "app_id", c.param("app_id"),
                "platform", c.param("platform"), "module", module));
        return envelope(c, null, obj("device_id", id, "pass_key", device.get("pass_key")));
    }

    // ---- pages ----

    private Reply page(Call c) throws IOException {
        String name = null;
        for (Map.Entry<String, Object> e : map(data.get("pages")).entrySet()) {
            Object path = map(e.getValue()).get("path");
            name = c.path.equals(path) || (c.path + "/").equals(path) ? e.getKey() : name;
        }
        Map<String, Object> page = map(map(data.get("pages")).get(name));
        Map<String, String> vars = vars(c, page);
        String type = firstOf(str(page.get("type")), "page"), auth = str(page.get("auth"));
        if (name == null) {
            vars.put("title", "Not found");
            return html(404, render(vars, "<p>Nothing is at " + esc(c.path) + ".</p>"));
        } else if (page.get("redirect") != null) {
            return new Reply(302, null, null).header("Location", c.base + page.get("redirect"));
        } else if ("session".equals(auth) && c.user == null) {
            return new Reply(302, null, null).header("Location", c.base + loginPath()
                    + "?_kgologin_action=login&_kgologin_authority=" + enc(authority())
                    + "&_kgologin_native_browser_context=internal&_kgologin_success_url=" + enc(c.base + c.path));
        }
        if ("basic".equals(auth) || "digest".equals(auth)) {
            String user = "basic".equals(auth) ? basicUser(c) : digestUser(c);
            if (user == null) {
                String realm = str(data.get("realm"));
                vars.put("title", "Sign in required");
                return html(401, render(vars, "<p>This page needs a user name and password.</p>"))
                        .header("WWW-Authenticate", "basic".equals(auth) ? "Basic realm=\"" + realm + "\""
                        : "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + newNonce()
                        + "\", opaque=\"" + md5(realm) + "\", algorithm=MD5");
            }
            vars.put("user", user);
            vars.put("userName", userName(user));
        }
        if (type.equals("login")) {
            return login(c, page, vars);
        } else if (type.equals("logout")) {
            runtime("sessions").remove(c.cookies.get(cookieName()));
            c.user = null;
            vars.put("user", "");
            vars.put("userName", "Guest");
            String ret = c.param("_kgologin_native_return_url");
            Reply reply = ret != null ? new Reply(302, null, null).header("Location", withQuery(ret,
                    "_kgologin_action=logout&_kgologin_status=1&_kgologin_authority=" + enc(authority())
                    + "&_kgologin_success_url=" + enc(homeUrl(c.base)) + (c.param("_kgologin_return_api") == null ? ""
                    : "&_kgologin_return_api=" + enc(c.param("_kgologin_return_api")))))
                    : html(200, render(vars, content(page, vars)));
            return reply.header("Set-Cookie", cookieName() + "=; Path=/; Max-Age=0");
        } else if (type.equals("pdf") || type.equals("ics")) {
            return new Reply(200, type.equals("pdf") ? "application/pdf" : "text/calendar",
                    type.equals("pdf") ? pdf(vars.get("title")) : ics(page, vars, c).getBytes("UTF-8"))
                    .header("Content-Disposition", "attachment; filename=\"" + lastSegment(c.path) + "\"");
        }
        if (page.get("search") != null) {
            search(c, vars, str(page.get("search")));
        }
        Object status = page.get("status");
        Reply reply = html(status != null ? ((Number) status).intValue() : 200, render(vars, content(page, vars)));
        for (String option : Arrays.asList("pullToRefresh", "refreshOnReturn", "autoRefreshStale", "navigationGroup")) {
            if (page.get(option) != null) {
                reply.header("X-Kurogo-Page-" + Character.toUpperCase(option.charAt(0)) + option.substring(1),
                        String.valueOf(page.get(option)));
            }
        }
        reply.header("X-Kurogo-Page-Title", enc(vars.get("title")).replace("+", "%20"));
        reply.header("X-Kurogo-Page-StateHash", stateHash(c));
        // Pages name the signed-in user, so a cached copy serves only requests with the same cookies.
        reply.header("Vary", "Cookie");
        if (page.get("maxAge") != null) {
            reply.header("Cache-Control", "max-age=" + page.get("maxAge"));
        }
        String etag = "\"" + md5(new String(reply.body, "UTF-8")).substring(0, 16) + "\"";
        reply.header("ETag", etag);
        if (etag.equals(c.header("If-None-Match"))) {
            reply.status = 304;
            reply.body = null;
        }
        return reply;
    }

    /**
     * GET shows the form; POST checks the user. On success with a native return URL the browser
     * goes back to the app with the login API (a one-time code) in _kgologin_return_api.
     */
    private Reply login(Call c, Map<String, Object> page, Map<String, String> vars) throws IOException {
        Map<String, String> in = c.method.equals("POST") ? c.form : c.params;
        String authority = firstOf(in.get("_kgologin_authority"), authority());
        String ret = in.get("_kgologin_native_return_url");
        String success = clean(firstOf(in.get("_kgologin_success_url"), in.get("_kgologin_referer_url"), homeUrl(c.base)));
        String failure = clean(firstOf(in.get("_kgologin_failure_url"), homeUrl(c.base)));
        vars.put("message", "");
        if (c.method.equals("POST")) {
            String user = in.get("username");
            Map<String, Object> u = map(map(data.get("users")).get(String.valueOf(user)));
            if (!u.isEmpty() && u.get("password").equals(in.get("password"))
                    && list(u.get("authorities")).contains(authority)) {
                String sid = newSession(user), code = hex(12);
                Reply reply = new Reply(302, null, null).header("Set-Cookie", sessionCookie(sid));
                if (ret == null) {
                    return reply.header("Location", success);
                }
                runtime("codes").put(code, obj("user", user, "sid", sid, "authority", authority, "successUrl", success));
                return reply.header("Location", withQuery(ret, "_kgologin_action=login&_kgologin_status=1"
                        + "&_kgologin_authority=" + enc(authority)
                        + "&_kgologin_return_api=" + enc(c.base + "/kurogo/login.json?code=" + code)
                        + "&_kgologin_success_url=" + enc(success) + "&_kgologin_failure_url=" + enc(failure)));
            }
            vars.put("message", esc(str(page.get("failureMessage"))));
        }
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> e : in.entrySet()) {
            if (e.getKey().startsWith("_kgologin_")) {
                hidden.append("<input type=\"hidden\" name=\"").append(esc(e.getKey()))
                        .append("\" value=\"").append(esc(e.getValue())).append("\">\n");
            }
        }
        vars.put("hidden", hidden.toString());
        vars.put("action", c.base + c.path);
        vars.put("cancel", ret == null ? "" : "<a id=\"cancel\" href=\"" + esc(withQuery(ret,
                "_kgologin_action=cancel&_kgologin_status=0&_kgologin_authority=" + enc(authority)
                + "&_kgologin_failure_url=" + enc(failure))) + "\">Cancel</a>");
        return html(200, render(vars, content(page, vars))).header("Cache-Control", "no-store");
    }

    /** Fills {q} and {results}: links to the plain pages whose title or text holds the query. */
    private void search(Call c, Map<String, String> vars, String param) throws IOException {
        String q = firstOf(c.param(param), "").trim();
        StringBuilder results = new StringBuilder();
        for (Object o : q.isEmpty() ? new ArrayList<Object>() : map(data.get("pages")).values()) {
            Map<String, Object> p = map(o);
            if (Collections.disjoint(p.keySet(), Arrays.asList("search", "type", "auth", "status", "redirect"))) {
                Map<String, String> pv = vars(c, p);
                String text = content(p, pv).replaceAll("<[^>]*>", " ") + " " + pv.get("title");
                if (text.toLowerCase().contains(q.toLowerCase())) {
                    results.append("<li><a href=\"").append(c.base).append(p.get("path")).append("\">")
                            .append(esc(pv.get("title"))).append("</a></li>\n");
                }
            }
        }
        vars.put("q", esc(q));
        vars.put("results", results.length() > 0 || q.isEmpty() ? results.toString()
                : "<li>No results for " + esc(q) + "</li>");
    }

    private Reply html(int status, String body) throws IOException {
        return new Reply(status, "text/html", body.getBytes("UTF-8"));
    }

    /** The page's body: its "html" value or the file pages/<file>, with {vars} filled in. */
    private String content(Map<String, Object> page, Map<String, String> vars) throws IOException {
        Object html = page.get("html");
        return subst(html != null ? str(html) : read(new File(dataDir, "pages/" + page.get("file"))), vars);
    }

    /** Puts content into pages/layout.html. */
    private String render(Map<String, String> vars, String content) throws IOException {
        Map<String, String> v = new LinkedHashMap<String, String>(vars);
        v.put("content", content);
        return subst(read(new File(dataDir, "pages/layout.html")), v);
    }

    /**
     * Values for {name} in pages and replies: the request's (its posted form fields as list items
     * in {posted}), the site's and the page's own.
     */
    private Map<String, String> vars(Call c, Map<String, Object> page) {
        Map<String, String> v = new LinkedHashMap<String, String>();
        Map<String, Object> site = map(map(data.get("sites")).get(c.site));
        v.put("base", c.base);
        v.put("ebase", enc(c.base));
        v.put("site", str((site.isEmpty() ? map(data.get(c.site)) : site).get("title")));
        v.put("siteId", c.site);
        v.put("path", c.path);
        v.put("authority", authority());
        v.put("user", c.user == null ? "" : c.user);
        v.put("userName", c.user == null ? "Guest" : userName(c.user));
        StringBuilder posted = new StringBuilder();
        for (Map.Entry<String, String> e : c.form.entrySet()) {
            posted.append("<li>").append(esc(e.getKey())).append(": ").append(esc(e.getValue())).append("</li>\n");
        }
        v.put("posted", posted.toString());
        for (String id : ports.keySet()) {
            v.put("root." + id, rootUrl(c, id));
        }
        if (page != null) {
            for (Map.Entry<String, Object> e : page.entrySet()) {
                if (!(e.getValue() instanceof Map) && !(e.getValue() instanceof List)) {
                    v.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            v.put("title", subst(firstOf(str(page.get("title")), ""), v));
        }
        return v;
    }

    // ---- sign-in ----

    private String basicUser(Call c) throws IOException {
        String auth = c.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
        String user = pair.replaceAll(":.*", "");
        Map<String, Object> u = map(map(data.get("users")).get(user));
        return !u.isEmpty() && pair.equals(user + ":" + u.get("password")) ? user : null;
    }

    /** Checks an RFC 2617 digest (MD5, qop=auth) against a nonce this server gave out. */
    private String digestUser(Call c) {
        String auth = c.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Digest ", 0, 7)) {
            return null;
        }
        Map<String, String> f = new LinkedHashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
        while (m.find()) {
            f.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        }
        Map<String, Object> u = map(map(data.get("users")).get(String.valueOf(f.get("username"))));
        if (u.isEmpty() || !runtime("nonces").containsKey(String.valueOf(f.get("nonce")))) {
            return null;
        }
        String ha1 = md5(f.get("username") + ":" + data.get("realm") + ":" + u.get("password"));
        String ha2 = md5(c.method + ":" + f.get("uri"));
        String expected = md5(ha1 + ":" + f.get("nonce") + ":" + (f.get("qop") != null
                ? f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" : "") + ha2);
        return expected.equals(f.get("response")) ? f.get("username") : null;
    }

    private String newNonce() {
        String nonce = hex(16);
        runtime("nonces").put(nonce, "1");
        return nonce;
    }

    private String newSession(String user) {
        String sid = hex(16);
        runtime("sessions").put(sid, user);
        return sid;
    }

    private String newToken(String user, String authority) {
        String id = hex(16);
        runtime("tokens").put(id, obj("user", user, "authority", authority));
        return id;
    }

    private String sessionCookie(String sid) {
        return cookieName() + "=" + sid + "; Path=/; HttpOnly";
    }

    private String cookieName() {
        return firstOf(str(data.get("sessionCookie")), "kgo_session");
    }

    private String userName(String user) {
        return firstOf(str(map(map(data.get("users")).get(user)).get("name")), user);
    }

    private String authority() {
        return str(map(data.get("hello")).get("authority"));
    }

    private String loginPath() {
        String path = "/login/";
        for (Object p : map(data.get("pages")).values()) {
            path = "login".equals(map(p).get("type")) ? str(map(p).get("path")) : path;
        }
        return path;
    }

    private String homeUrl(String base) {
        return base + map(data.get("hello")).get("homeURL");
    }

    private Map<String, Object> runtime(String key) {
        return map(map(data.get("runtime")).get(key));
    }

    /** rootURL of a site: the host the request reached, with that site's port. */
    private String rootUrl(Call c, String site) {
        String host = c.base.substring(7);
        int colon = host.lastIndexOf(':');
        return site.equals(c.site) ? c.base
                : "http://" + (colon > host.lastIndexOf(']') ? host.substring(0, colon) : host) + ":" + ports.get(site);
    }

    // ---- computed files ----

    /** A one-page PDF showing the text, with a correct cross-reference table. */
    static byte[] pdf(String text) throws IOException {
        String stream = "BT /F1 24 Tf 72 720 Td (" + text.replaceAll("([()\\\\])", "\\\\$1") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = b.length();
        b.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return b.toString().getBytes("ISO-8859-1");
    }

    private String ics(Map<String, Object> page, Map<String, String> vars, Call c) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//" + vars.get("site") + "//EN\r\nBEGIN:VEVENT\r\n"
                + "UID:" + lastSegment(c.path) + "@" + c.base.substring(7) + "\r\nDTSTAMP:" + page.get("start") + "\r\n"
                + "DTSTART:" + page.get("start") + "\r\nDTEND:" + page.get("end") + "\r\nSUMMARY:" + vars.get("title")
                + "\r\nLOCATION:" + firstOf(str(page.get("location")), "") + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    }

    /** A size x size PNG of one RGB colour. */
    static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(zipped);
        deflater.write(raw.toByteArray());
        deflater.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] bytes) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(bytes);
        o.writeInt(bytes.length);
        o.writeBytes(type);
        o.write(bytes);
        o.writeInt((int) crc.getValue());
    }

    // ---- helpers ----

    /**
     * Copies data for a reply: {vars} filled in strings, strings starting with "/" made absolute
     * with base, and maps whose "signedIn" does not match the request left out.
     */
    private Object expand(Object v, Map<String, String> vars, String base) {
        Boolean signedIn = !vars.get("user").isEmpty();
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : map(v).entrySet()) {
                Object when = map(e.getValue()).get("signedIn");
                if (!e.getKey().equals("signedIn") && (when == null || when.equals(signedIn))) {
                    out.put(e.getKey(), expand(e.getValue(), vars, base));
                }
            }
            return out;
        } else if (v instanceof List) {
            List<Object> out = new ArrayList<Object>();
            for (Object o : list(v)) {
                Object when = map(o).get("signedIn");
                if (when == null || when.equals(signedIn)) {
                    out.add(expand(o, vars, base));
                }
            }
            return out;
        } else if (v instanceof String) {
            String s = subst((String) v, vars);
            return s.startsWith("/") ? base + s : s;
        }
        return v;
    }

    private static String subst(String text, Map<String, String> vars) {
        Matcher m = VAR.matcher(text);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String value = vars.get(m.group(1));
            m.appendReplacement(b, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(b);
        return b.toString();
    }

    /** Query or form pairs, decoded; the first value of a name wins. */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            int eq = pair.indexOf('=');
            String key = dec(eq < 0 ? pair : pair.substring(0, eq));
            if (!key.isEmpty() && !params.containsKey(key)) {
                params.put(key, eq < 0 ? "" : dec(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    /**
     * Appends a query to a URL. An intent: URL (intent://...#Intent;...;) gets the pairs as string
     * extras instead, "S.name=value;" before "end", each value encoded once more for the parser.
     */
    private static String withQuery(String url, String query) {
        if (url.contains("#Intent;")) {
            StringBuilder extras = new StringBuilder(url.replaceAll("end$", ""));
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                extras.append("S.").append(pair, 0, eq).append('=').append(enc(pair.substring(eq + 1))).append(';');
            }
            return extras.append("end").toString();
        }
        int hash = url.indexOf('#');
        String head = hash < 0 ? url : url.substring(0, hash), tail = hash < 0 ? "" : url.substring(hash);
        return head + (head.contains("?") ? "&" : "?") + query + tail;
    }

    /** A URL without query or fragment, since the app splits the return URL's query on & and =. */
    private static String clean(String url) {
        return url.replaceAll("[?#].*$", "");
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Object> error(int code, String title, String message) {
        return obj("code", code, "title", title, "message", message);
    }

    /** An ordered map from key, value pairs. */
    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** The first non-empty value, else the last one. */
    private static String firstOf(String... values) {
        for (String v : values) {
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return values[values.length - 1];
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    static String md5(String s) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- JSON ----

    /** Parses JSON: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    public static Object parseJson(String text) {
        int[] pos = {0};
        Object v = readValue(text, pos);
        if (skipSpace(text, pos) != text.length()) {
            throw new IllegalArgumentException("Extra text at " + pos[0]);
        }
        return v;
    }

    private static Object readValue(String s, int[] pos) {
        char ch = s.charAt(skipSpace(s, pos));
        if (ch == '{' || ch == '[') {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            List<Object> l = new ArrayList<Object>();
            char end = ch == '{' ? '}' : ']';
            pos[0]++;
            if (s.charAt(skipSpace(s, pos)) == end) {
                pos[0]++;
            } else {
                do {
                    if (ch == '{') {
                        String key = (String) readValue(s, pos);
                        if (s.charAt(skipSpace(s, pos)) != ':') {
                            throw new IllegalArgumentException("Expected : at " + pos[0]);
                        }
                        pos[0]++;
                        m.put(key, readValue(s, pos));
                    } else {
                        l.add(readValue(s, pos));
                    }
                } while (s.charAt(skipSpace(s, pos)) == ',' && ++pos[0] > 0);
                if (s.charAt(pos[0]++) != end) {
                    throw new IllegalArgumentException("Expected " + end + " at " + (pos[0] - 1));
                }
            }
            return ch == '{' ? m : l;
        } else if (ch == '"') {
            StringBuilder b = new StringBuilder();
            pos[0]++;
            for (char c; (c = s.charAt(pos[0]++)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                } else if ((c = s.charAt(pos[0]++)) == 'u') {
                    b.append((char) Integer.parseInt(s.substring(pos[0], pos[0] += 4), 16));
                } else {
                    b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                }
            }
            return b.toString();
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, pos[0])) {
                pos[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos[0];
        while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) {
            pos[0]++;
        }
        String n = s.substring(start, pos[0]);
        if (n.isEmpty()) {
            throw new IllegalArgumentException("Unexpected " + ch + " at " + start);
        }
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    private static int skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
        return pos[0];
    }

    /** Writes JSON; map order is kept. */
    public static void writeJson(StringBuilder b, Object v) {
        if (v instanceof Map || v instanceof List) {
            boolean isMap = v instanceof Map;
            b.append(isMap ? '{' : '[');
            String sep = "";
            for (Object o : isMap ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                b.append(sep);
                sep = ",";
                if (isMap) {
                    writeJson(b, String.valueOf(((Map.Entry<?, ?>) o).getKey()));
                    b.append(':');
                    o = ((Map.Entry<?, ?>) o).getValue();
                }
                writeJson(b, o);
            }
            b.append(isMap ? '}' : ']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }
}
