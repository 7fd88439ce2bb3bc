// STAND-IN: a small working replacement of the driver dashboard and its account login, which
// can't be reached from here. It holds the conversation that DriverApi describes, on 127.0.0.1:
//   account side (http://localhost:PORT): GET/POST /login/ (CSRF token and cookie, checks the
//     credentials, leaves /login/ only on success), /oidc/authorize/ (for a signed-in account);
//   driver side (http://127.0.0.1:PORT): /oidc/authenticate/ and /oidc/callback/ (driver session
//     and CSRF cookies), /api/me, and /api/parking (session and X-CSRFToken needed), which prints
//     each dwell and rest it receives and answers {"forwarded": true}.
// Run: java stubs/DashboardStub.java PORT USER:PASSWORD [USER:PASSWORD ...]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DashboardStub {
    static final Map<String, String> users = new HashMap<>();
    static final Map<String, String> accountSessions = new ConcurrentHashMap<>(); // sessionid -> user
    static final Map<String, String> codes = new ConcurrentHashMap<>(); // one-time code -> user
    static final Map<String, String> driverSessions = new ConcurrentHashMap<>(); // otsid -> user
    static final Map<String, String> driverCsrf = new ConcurrentHashMap<>(); // otsid -> csrf token
    static final SecureRandom random = new SecureRandom();
    static int port;

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] up = args[i].split(":", 2);
            users.put(up[0], up[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DashboardStub::handle);
        server.start();
        System.out.println("dashboard stand-in on 127.0.0.1:" + port + " with " + users.size() + " user(s)");
    }

    static String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : h.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2) out.put(kv[0], kv[1]);
            }
        }
        return out;
    }

    static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String part : body.split("&")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return out;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static void redirect(HttpExchange ex, String to) throws IOException {
        ex.getResponseHeaders().set("Location", to);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    static void setCookie(HttpExchange ex, String name, String value) {
        ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; Max-Age=1209600");
    }

    static void loginPage(HttpExchange ex, String error) throws IOException {
        String csrf = token();
        setCookie(ex, "csrftoken", csrf);
        send(ex, 200, "text/html", "<html><body>" + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
            + "<form method=\"post\" action=\"/login/\"><input type=\"hidden\" name=\"csrfmiddlewaretoken\" value=\"" + csrf + "\">"
            + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> q = form(query == null ? "" : query);
        Map<String, String> c = cookies(ex);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();

        if (path.equals("/login/") && method.equals("GET")) {
            loginPage(ex, null);
        } else if (path.equals("/login/") && method.equals("POST")) {
            Map<String, String> f = form(body);
            String csrf = c.get("csrftoken");
            if (csrf == null || !csrf.equals(f.get("csrfmiddlewaretoken"))) {
                send(ex, 403, "text/html", "<p>CSRF verification failed.</p>");
            } else if (!f.containsKey("username") || !f.getOrDefault("password", "").equals(users.get(f.get("username")))) {
                System.out.println("login refused: " + f.get("username"));
                loginPage(ex, "Please enter a correct username and password.");
            } else {
                String session = token();
                accountSessions.put(session, f.get("username"));
                setCookie(ex, "sessionid", session);
                System.out.println("login: " + f.get("username"));
                redirect(ex, f.getOrDefault("next", "/"));
            }
        } else if (path.equals("/oidc/authenticate/")) {
            String back = "http://127.0.0.1:" + port + "/oidc/callback/?next=" + URLEncoder.encode(q.getOrDefault("next", "/"), StandardCharsets.UTF_8);
            redirect(ex, "http://localhost:" + port + "/oidc/authorize/?redirect_uri=" + URLEncoder.encode(back, StandardCharsets.UTF_8));
        } else if (path.equals("/oidc/authorize/")) {
            String user = accountSessions.get(c.getOrDefault("sessionid", ""));
            if (user == null) {
                redirect(ex, "/login/");
                return;
            }
            String code = token();
            codes.put(code, user);
            redirect(ex, q.get("redirect_uri") + "&code=" + code);
        } else if (path.equals("/oidc/callback/")) {
            String user = codes.remove(q.getOrDefault("code", ""));
            if (user == null) {
                send(ex, 403, "text/plain", "unknown code");
                return;
            }
            String sid = token(), csrf = token();
            driverSessions.put(sid, user);
            driverCsrf.put(sid, csrf);
            setCookie(ex, "otsid_drv", sid);
            setCookie(ex, "otcsrf_drv", csrf);
            redirect(ex, q.getOrDefault("next", "/"));
        } else if (path.equals("/api/me")) {
            String user = driverSessions.get(c.getOrDefault("otsid_drv", ""));
            if (user == null) send(ex, 401, "application/json", "{}");
            else send(ex, 200, "application/json", "{\"username\": \"" + user + "\"}");
        } else if (path.equals("/api/parking") && method.equals("POST")) {
            String sid = c.getOrDefault("otsid_drv", "");
            if (!driverSessions.containsKey(sid)) {
                send(ex, 401, "application/json", "{}");
            } else if (!driverCsrf.get(sid).equals(ex.getRequestHeaders().getFirst("X-CSRFToken"))) {
                send(ex, 403, "application/json", "{}");
            } else {
                Matcher probe = Pattern.compile("\"probe_id\"\\s*:\\s*\"(\\w+)\"").matcher(body);
                String id = probe.find() ? probe.group(1) : "";
                Matcher m = Pattern.compile("\\{\"lat\":([-0-9.E]+),\"lon\":([-0-9.E]+)(?:,\"kind\":\"(\\w+)\")?\\}").matcher(body);
                while (m.find()) {
                    System.out.println((m.group(3) == null ? "dwell" : "rest " + m.group(3)) + " lat=" + m.group(1) + " lon=" + m.group(2) + " probe=" + id);
                }
                send(ex, 200, "application/json", "{\"forwarded\": true}");
            }
        } else if (path.equals("/")) {
            send(ex, 200, "text/html", "<p>Dashboard</p>");
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }
}
