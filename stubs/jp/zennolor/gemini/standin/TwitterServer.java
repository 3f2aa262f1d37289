/*
 * Stand-in for Twitter (a sign-in service): the OAuth 1.0a sign-in and the REST calls that
 * common/TwitterUtil makes through twitter4j. It keeps its accounts, tokens and tweets in memory:
 * POST oauth/request_token, the oauth/authenticate page (a name signs in to the account of that
 * name, then the page hands back to the app's callback with a verifier), POST oauth/access_token,
 * GET 1.1/account/verify_credentials.json, GET 1.1/users/show.json, POST 1.1/statuses/update.json.
 * twitter4j is pointed here with its own system properties:
 *   twitter4j.restBaseURL=http://127.0.0.1:PORT/1.1/
 *   twitter4j.oauth.requestTokenURL=http://127.0.0.1:PORT/oauth/request_token
 *   twitter4j.oauth.authorizationURL=http://127.0.0.1:PORT/oauth/authorize
 *   twitter4j.oauth.authenticationURL=http://127.0.0.1:PORT/oauth/authenticate
 *   twitter4j.oauth.accessTokenURL=http://127.0.0.1:PORT/oauth/access_token
 * Signatures are not checked, nor is the consumer key: it only has to be present. Tokens must be ones
 * this server issued.
 */
package jp.zennolor.gemini.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.JSONException;
import twitter4j.JSONObject;

public class TwitterServer {
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    /** Request tokens: token -> {secret, callback, user id once signed in, verifier}. */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    /** Access tokens -> user id; accounts: user id -> screen name. */
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Map<Long, String> users = new HashMap<>();
    private long lastStatusId;

    private TwitterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                TwitterServer.this.handle(ex);
            }
        });
        server.start();
    }

    public static TwitterServer start(int port) throws IOException {
        return new TwitterServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                params.putAll(form(new String(readAll(ex.getRequestBody()), "UTF-8")));
            }
            Map<String, String> oauth = oauthHeader(ex.getRequestHeaders().getFirst("Authorization"));
            for (Map.Entry<String, String> e : params.entrySet()) { // OAuth values may come as parameters too
                if (e.getKey().startsWith("oauth_")) {
                    oauth.putIfAbsent(e.getKey(), e.getValue());
                }
            }
            synchronized (this) {
                route(ex, path, params, oauth);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> params, Map<String, String> oauth)
            throws IOException, JSONException {
        if (path.equals("/oauth/request_token")) {
            String callback = oauth.get("oauth_callback");
            if (oauth.get("oauth_consumer_key") == null || callback == null) {
                send(ex, 401, "text/plain", "Failed to validate oauth signature and token");
                return;
            }
            String token = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            requestTokens.put(token, new String[] {secret, callback, null, null});
            send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
            String token = params.get("oauth_token");
            String[] request = token == null ? null : requestTokens.get(token);
            String name = params.get("screen_name");
            if (request == null) {
                send(ex, 401, "text/html", "<html><body>This page is no longer valid.</body></html>");
            } else if (!"POST".equals(ex.getRequestMethod()) || name == null || name.trim().isEmpty()) {
                send(ex, 200, "text/html", "<html><body><form method=\"post\" action=\"" + path + "\">"
                        + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                        + "Name <input name=\"screen_name\"> <input type=\"submit\" value=\"Authorize app\">"
                        + "</form></body></html>");
            } else {
                request[2] = String.valueOf(userId(name.trim()));
                request[3] = UUID.randomUUID().toString();
                ex.getResponseHeaders().set("Location", request[1] + (request[1].contains("?") ? "&" : "?")
                        + "oauth_token=" + token + "&oauth_verifier=" + request[3]);
                send(ex, 302, "text/html", "");
            }
        } else if (path.equals("/oauth/access_token")) {
            String token = oauth.get("oauth_token");
            String[] request = token == null ? null : requestTokens.get(token);
            if (request == null || request[3] == null || !request[3].equals(oauth.get("oauth_verifier"))) {
                send(ex, 401, "text/plain", "Invalid request token or verifier");
                return;
            }
            requestTokens.remove(token);
            long id = Long.parseLong(request[2]);
            String access = id + "-" + UUID.randomUUID();
            accessTokens.put(access, id);
            send(ex, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&user_id=" + id + "&screen_name=" + URLEncoder.encode(users.get(id), "UTF-8"));
        } else if (path.startsWith("/1.1/")) {
            Long me = oauth.get("oauth_token") == null ? null : accessTokens.get(oauth.get("oauth_token"));
            if (me == null) {
                sendError(ex, 401, 89, "Invalid or expired token.");
            } else if (path.equals("/1.1/account/verify_credentials.json")) {
                send(ex, 200, "application/json", user(me).toString());
            } else if (path.equals("/1.1/users/show.json")) {
                Long id = params.containsKey("user_id") ? Long.valueOf(params.get("user_id"))
                        : find(params.get("screen_name"));
                if (id == null || !users.containsKey(id)) {
                    sendError(ex, 404, 50, "User not found.");
                } else {
                    send(ex, 200, "application/json", user(id).toString());
                }
            } else if (path.equals("/1.1/statuses/update.json") && "POST".equals(ex.getRequestMethod())) {
                String text = params.get("status");
                if (text == null || text.isEmpty()) {
                    sendError(ex, 403, 170, "Missing required parameter: status.");
                    return;
                }
                // Status ids count up from 1 for each tweet posted since the server started. The
                // text is taken as sent, with no length limit and no duplicate check, both of
                // which Twitter applies.
                long id = ++lastStatusId;
                send(ex, 200, "application/json", new JSONObject().put("id", id).put("id_str", String.valueOf(id))
                        .put("text", text).put("created_at", now()).put("user", user(me)).toString());
            } else {
                sendError(ex, 404, 34, "Sorry, that page does not exist.");
            }
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private Long find(String name) {
        for (Map.Entry<Long, String> e : users.entrySet()) {
            // Names are compared exactly, so "Alice" and "alice" count as two accounts, unlike
            // Twitter, where screen names ignore case.
            if (e.getValue().equals(name)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The id of the account with this screen name, made on first sign-in. */
    private long userId(String name) {
        Long id = find(name);
        if (id == null) {
            // Ids are numbered 1001, 1002 and so on, in order of first sign-in, not taken from
            // Twitter. Accounts are never removed, so the count only grows and no id is given
            // twice.
            id = 1000L + users.size() + 1;
            users.put(id, name);
        }
        return id;
    }

    private JSONObject user(long id) throws JSONException {
        // The user object carries only the id, the name (used as both display name and screen
        // name) and created_at. created_at is the time of the call, so it changes with every
        // request, unlike Twitter, where it is when the account was made.
        return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", users.get(id))
                .put("screen_name", users.get(id)).put("created_at", now());
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static Map<String, String> oauthHeader(String header) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<>();
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                out.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        return out;
    }

    private static Map<String, String> form(String text) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendError(HttpExchange ex, int status, int code, String message) throws IOException {
        send(ex, status, "application/json", "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
