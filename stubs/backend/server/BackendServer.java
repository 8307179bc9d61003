/*
 * Backend stand-in: a small working replacement for the servers the app talks to, which can't be
 * had here. It serves, over HTTPS on 127.0.0.1:443 with its own self-signed certificate
 * (backend.p12), the user lookup (api.service.example), the node servers
 * (portal.webapp.example/<node>/), the library search (library.example) and the app-version notice
 * (appinfo.example), from the data in data.json beside it; tokens, sessions, password changes and
 * login failures live in memory. The JVM finds it through -Djdk.net.hosts.file=stubs/backend/hosts
 * and trusts it through -Djavax.net.ssl.trustStore=stubs/backend/truststore.p12 (password changeit).
 * Start from the project folder: java -cp <gson jar> stubs/backend/server/BackendServer.java
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static final String DIR = "stubs/backend/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final long TOKEN_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000;
    private static final Gson GSON = new Gson();

    private final JsonObject data;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> nodes = new HashMap<>();
    private final Map<String, JsonObject> tickets = new HashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    /** JSESSIONID -> {login, node}. */
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, Long> blockedUntil = new HashMap<>();
    /** Login -> the sessions the session tracker received. */
    private final Map<String, JsonArray> tracked = new HashMap<>();

    /** A refusal: 403 with X-Error-Value (a TokenError value) and X-Error-Message. */
    private static final class Refused extends RuntimeException {
        final String value;

        Refused(String value, String message) {
            super(message);
            this.value = value;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:443");
    }

    /**
     * Starts the stand-in unless the port is already taken, which means it runs already (this
     * method may be called many times, from more than one class loader).
     */
    public static synchronized void start() {
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(DIR + "backend.p12")) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            BackendServer backend = new BackendServer();
            server.createContext("/", backend::handle);
            // no executor: one thread serves the requests one at a time, so the maps need no locks
            server.start();
        } catch (BindException alreadyRunning) {
            // the port is bound: the stand-in is up
        } catch (Exception e) {
            throw new IllegalStateException("Backend stand-in failed to start", e);
        }
    }

    private BackendServer() throws IOException {
        try (FileReader reader = new FileReader(DIR + "data.json", StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, JsonObject.class);
        }
        data.getAsJsonArray("users").forEach(u -> users.put(str(u, "login"), u.getAsJsonObject()));
        data.getAsJsonArray("nodes").forEach(n -> nodes.put(str(n, "name"), n.getAsJsonObject()));
        data.getAsJsonArray("tickets").forEach(t -> tickets.put(str(t, "ticket"), t.getAsJsonObject()));
        data.getAsJsonArray("tokens").forEach(t -> tokens.put(str(t, "token"), t.getAsJsonObject()));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String route = ex.getRequestMethod() + " " + host + path;
            if (route.matches("GET api\\.service\\.example/(test/)?ul(-cl150)?\\.pl")) {
                userNodes(ex, query(ex.getRequestURI().getRawQuery()).get("username"));
            } else if (route.startsWith("GET library.example/zipe/search/")) {
                JsonArray found = new JsonArray();
                String zip = path.substring("/zipe/search/".length());
                data.getAsJsonArray("libraries").forEach(l -> { if (zip.equals(str(l, "zipcode"))) found.add(l); });
                send(ex, 200, found);
            } else if (route.equals("GET appinfo.example/mobile/messages/live/app_version_info.json")) {
                send(ex, 200, data.get("appVersionInfo"));
            } else if (host.equals("portal.webapp.example") && path.matches("/[^/]+/.+")) {
                String[] parts = path.split("/", 3);
                if (nodes.containsKey(parts[1])) node(ex, parts[1], ex.getRequestMethod() + " " + parts[2]);
                else send(ex, 404, null);
            } else {
                send(ex, 404, null);
            }
        } catch (Refused refused) {
            ex.getResponseHeaders().add("X-Error-Value", refused.value);
            ex.getResponseHeaders().add("X-Error-Message", refused.getMessage());
            send(ex, 403, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null);
        }
    }

    /** The user lookup: the user's nodes grouped by server, or an empty list. */
    private void userNodes(HttpExchange ex, String username) throws IOException {
        JsonArray groups = new JsonArray();
        JsonObject user = username == null ? null : users.get(username);
        if (user != null) {
            JsonArray userNodes = new JsonArray();
            for (JsonElement name : user.getAsJsonArray("nodes")) {
                JsonObject node = nodes.get(name.getAsString()).deepCopy();
                node.remove("messageIdle");
                userNodes.add(node);
            }
            JsonObject group = new JsonObject();
            group.addProperty("server", str(data, "server"));
            group.add("nodes", userNodes);
            groups.add(group);
        }
        send(ex, 200, groups);
    }

    /** One node server; route is "<verb> <path below the node>". */
    private void node(HttpExchange ex, String node, String route) throws IOException {
        switch (route) {
            case "GET rest/mobile/auth" -> {
                String jwt = query(ex.getRequestURI().getRawQuery()).get("jwt");
                JsonObject user = jwt != null ? tokenUser(jwt, node) : passwordUser(ex, node);
                if (user == null) return;
                if (jwt != null) openSession(ex, user, node);
                send(ex, 200, userToken(user, node));
            }
            case "GET game/ssoTicketLogin" -> {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                JsonObject user;
                if (q.containsKey("jwt")) {
                    user = tokenUser(q.get("jwt"), node);
                } else {
                    String ticket = q.get("ticket");
                    if (ticket == null || ticket.isEmpty()) throw new Refused("error.ticket.missing", "Ticket missing");
                    JsonObject t = tickets.get(ticket);
                    if (t == null || !"sso".equals(str(t, "kind")) || !node.equals(str(t, "node")))
                        throw new Refused("error.ticket.invalid", "Ticket invalid");
                    user = users.get(str(t, "user"));
                    if (user == null) throw new Refused("error.user.missing", "User not found");
                }
                openSession(ex, user, node);
                send(ex, 200, null);
            }
            case "GET rest/public/settings/auth-settings" -> {
                JsonObject settings = new JsonObject();
                settings.add("recaptchaAndroidKeyId", data.get("recaptchaAndroidKeyId"));
                send(ex, 200, settings);
            }
            case "POST rest/public/restorePassword" -> restorePassword(ex, node, query(body(ex)));
            case "POST rest/public/ng/newPassword" -> newPassword(ex, node, GSON.fromJson(body(ex), JsonObject.class));
            default -> sessionRoute(ex, node, route);
        }
    }

    /** The routes that need the JSESSIONID a login on this node set; 403 without it. */
    private void sessionRoute(HttpExchange ex, String node, String route) throws IOException {
        String sessionId = null;
        JsonObject user = null;
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.trim().split(";\\s*")) {
                String id = cookie.startsWith("JSESSIONID=") ? cookie.substring("JSESSIONID=".length()) : "";
                String[] session = sessions.get(id);
                if (session != null && session[1].equals(node)) {
                    sessionId = id;
                    user = users.get(session[0]);
                }
            }
        }
        if (user == null) {
            send(ex, 403, null);
            return;
        }
        String login = str(user, "login");
        switch (route) {
            case "GET game/rest/mobile/auth" -> send(ex, 200, userToken(user, node));
            case "GET game/rest/ng/profile" -> {
                JsonObject profile = new JsonObject();
                profile.add("uuid", user.get("uuid"));
                profile.add("login", user.get("login"));
                profile.add("fullName", user.get("fullName"));
                send(ex, 200, profile);
            }
            case "GET game/rest/settings/portal-capabilities" -> {
                JsonObject capabilities = new JsonObject();
                capabilities.add("messageIdle", nodes.get(node).get("messageIdle"));
                send(ex, 200, capabilities);
            }
            case "GET game/rest/timestamp" -> send(ex, 200, System.currentTimeMillis());
            case "POST game/rest/session-tracker/MOBILE" -> {
                tracked.computeIfAbsent(login, k -> new JsonArray()).addAll(GSON.fromJson(body(ex), JsonArray.class));
                send(ex, 200, null);
            }
            case "GET game/rest/session-tracker/MOBILE" -> send(ex, 200, tracked.getOrDefault(login, new JsonArray()));
            case "POST game/rest/ng/sticke/subscriptions/pns/unregister" -> {
                JsonObject push = GSON.fromJson(body(ex), JsonObject.class);
                boolean valid = push != null && !str(push, "token").isEmpty() && "FCM".equals(str(push, "service"));
                send(ex, valid ? 200 : 400, null);
            }
            case "GET game/rest/profile/logout" -> {
                sessions.remove(sessionId);
                send(ex, 200, null);
            }
            default -> {
                String path = route.substring(route.indexOf(' ') + 1).toLowerCase();
                if (route.startsWith("GET ") && (path.endsWith(".pdf") || path.contains("reports/") && path.contains("pdf")))
                    sendPdf(ex, "Report " + path + " for " + login);
                else send(ex, 404, null);
            }
        }
    }

    /** Basic auth: checks the password, counts failures and blocks after the last attempt. */
    private JsonObject passwordUser(HttpExchange ex, String node) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] credentials = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonObject user = credentials.length == 2 ? users.get(credentials[0]) : null;
        if (user == null || !onNode(user, node)) {
            send(ex, 403, null);
            return null;
        }
        String login = str(user, "login");
        long now = System.currentTimeMillis();
        if (blockedUntil.getOrDefault(login, 0L) > now) {
            refuseLogin(ex, "login_status_blocked", "X-Blocked-Minutes", (blockedUntil.get(login) - now + 59_999) / 60_000);
            return null;
        }
        if (!credentials[1].equals(str(user, "password"))) {
            int attemptsLeft = data.get("maxAttempts").getAsInt() - failures.merge(login, 1, Integer::sum);
            if (attemptsLeft > 0) {
                refuseLogin(ex, "login_status_wrong_password", "X-Attempts-Left", attemptsLeft);
            } else {
                failures.remove(login);
                long minutes = data.get("blockedMinutes").getAsLong();
                blockedUntil.put(login, now + minutes * 60_000);
                refuseLogin(ex, "login_status_blocked", "X-Blocked-Minutes", minutes);
            }
            return null;
        }
        failures.remove(login);
        if ("inactive".equals(str(user, "status"))) {
            ex.getResponseHeaders().add("X-Account-Status", "account_status_inactive");
            send(ex, 403, null);
            return null;
        }
        return user;
    }

    private void refuseLogin(HttpExchange ex, String status, String header, long value) throws IOException {
        ex.getResponseHeaders().add("X-Login-Status", status);
        ex.getResponseHeaders().add(header, String.valueOf(value));
        send(ex, 403, null);
    }

    /** The user a token was issued to on this node, or a Refused with the TokenError value. */
    private JsonObject tokenUser(String jwt, String node) {
        if (jwt.isEmpty()) throw new Refused("error.refresh.token.missing", "Authorization token missing");
        JsonObject token = tokens.get(jwt);
        if (token == null || !node.equals(str(token, "node")) || token.get("expires").getAsLong() < System.currentTimeMillis())
            throw new Refused("error.refresh.token.invalid", "Authorization token expired, need to login with password");
        JsonObject user = users.get(str(token, "user"));
        if (user == null) throw new Refused("error.user.missing", "User not found");
        return user;
    }

    private JsonObject userToken(JsonObject user, String node) {
        String jwt = UUID.randomUUID().toString();
        JsonObject token = new JsonObject();
        token.addProperty("user", str(user, "login"));
        token.addProperty("node", node);
        token.addProperty("expires", System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        tokens.put(jwt, token);
        JsonObject answer = new JsonObject();
        answer.add("userUUID", user.get("uuid"));
        answer.addProperty("jwtToken", jwt);
        return answer;
    }

    private void openSession(HttpExchange ex, JsonObject user, String node) {
        String sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(sessionId, new String[]{str(user, "login"), node});
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/" + node + "/; Secure; HttpOnly");
    }

    private void restorePassword(HttpExchange ex, String node, Map<String, String> form) throws IOException {
        String name = form.getOrDefault("name", "");
        if (form.getOrDefault("recaptchaResponse", "").isEmpty()) {
            send(ex, 400, null);
            return;
        }
        JsonObject user = null;
        for (JsonObject u : users.values())
            if (onNode(u, node) && (name.equals(str(u, "login")) || name.equalsIgnoreCase(str(u, "email")))) user = u;
        if (user == null) {
            send(ex, 200, answer("error", "error.restorepassword.nameoremail.unknown", null));
        } else if (str(user, "email").isEmpty()) {
            send(ex, 200, answer("error", "error.restorepassword.no.email", null));
        } else {
            String ticket = UUID.randomUUID().toString();
            JsonObject t = new JsonObject();
            t.addProperty("user", str(user, "login"));
            t.addProperty("node", node);
            t.addProperty("kind", "reset");
            tickets.put(ticket, t);
            // the e-mail the real server would send
            System.out.println("Mail to " + str(user, "email") + " (" + form.get("locale") + "): "
                    + str(data, "server") + "/" + node + "/game/ng/newPassword?ticket=" + ticket);
            send(ex, 200, answer("success", null, null));
        }
    }

    private void newPassword(HttpExchange ex, String node, JsonObject body) throws IOException {
        String password = str(body, "password");
        JsonObject ticket = tickets.get(str(body, "ticket"));
        JsonObject user = ticket == null || !"reset".equals(str(ticket, "kind")) || !node.equals(str(ticket, "node"))
                ? null : users.get(str(ticket, "user"));
        if (user == null) {
            send(ex, 200, answer("error", "error_new_password_ticket_invalid", null));
        } else if (!password.equals(str(body, "retype"))) {
            send(ex, 200, answer("error", "ul_new_password_confirm_error_label", null));
        } else if (password.equals(str(user, "password"))) {
            // the stand-in keeps one generation: the current password
            send(ex, 200, answer("error", "error_user_password_equals_old_generations", "1"));
        } else {
            user.addProperty("password", password);
            tickets.remove(str(body, "ticket"));
            send(ex, 200, answer("success", null, str(user, "login")));
        }
    }

    private static JsonObject answer(String outcome, String message, String value) {
        JsonObject answer = new JsonObject();
        answer.addProperty(outcome, "true");
        if (message != null) answer.addProperty("message", message);
        if (value != null) answer.addProperty("value", value);
        return answer;
    }

    private static boolean onNode(JsonObject user, String node) {
        for (JsonElement n : user.getAsJsonArray("nodes")) if (n.getAsString().equals(node)) return true;
        return false;
    }

    private static String str(JsonElement object, String key) {
        JsonElement value = object.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        if (body != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** A one-page PDF showing the given line. */
    private static void sendPdf(HttpExchange ex, String line) throws IOException {
        String text = "BT /F1 12 Tf 72 720 Td (" + line.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        byte[] bytes = pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "application/pdf");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
