/*
 * Stand-in for the vendor's identity and cloud services server (Settings.CLOUD_SERVICES_ENDPOINT and
 * Settings.LOGIN_SUCCESS_ENDPOINT), which can't be had. A plain HTTP server on 127.0.0.1 answering
 * the endpoints the SDK calls (identity web login page, auth code, tokens, token info, user
 * details, scopes, profiles) in the formats its parsers read. Users register on their first
 * sign-in (auto_register); codes and tokens are made per request, and profiles keep what is put.
 */
package com.intel.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityCloudServer implements HttpHandler {

    public static final String LOGON_COMPLETED = "/identityui/LogOn/LogOnCompleted";
    /**
     * This lifetime is sent with every token, but no code here ever checks it. A token stays valid
     * until it is refreshed or the server stops, whereas an OAuth 2.0 server stops accepting it
     * once that many seconds have passed.
     */
    private static final int EXPIRES_IN = 3600;

    /** Profile fields by group, in the order the XML gives them. */
    private static final String[][] PROFILE = {
        { "basic", "firstName", "lastName" },
        { "personal", "birthday", "maritalStatus", "education", "occupation", "language", "gender" },
        { "location", "country", "locality", "region", "street", "zipCode" },
        { "telephone", "mobile", "home", "work" } };

    private static class User {
        String id = UUID.randomUUID().toString();
        String claimId = UUID.randomUUID().toString();
        String password;
        List<String> emails = new ArrayList<String>();
        List<String> accounts = new ArrayList<String>();
        Map<String, String> profile = new HashMap<String, String>();
    }

    /** What a code or a token was issued for; user is null for an application token. */
    private static class Grant {
        String clientId;
        String scope;
        String redirectUri;
        User user;
        String accessToken;
        String refreshToken;
    }

    private final HttpServer server;
    private final Map<String, User> usersByEmail = new HashMap<String, User>();
    private final Map<String, User> usersById = new HashMap<String, User>();
    private final Map<String, String> codesByState = new HashMap<String, String>();
    private final Map<String, Grant> codes = new HashMap<String, Grant>();
    private final Map<String, Grant> tokens = new HashMap<String, Grant>();
    private final Map<String, Grant> refreshTokens = new HashMap<String, Grant>();
    private final Map<String, String> instances = new HashMap<String, String>();

    private IdentityCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public static IdentityCloudServer start() throws IOException {
        return new IdentityCloudServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
        String body = read(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseForm(body));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");

        synchronized (this) {
            Grant bearer = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (method.equals("GET") && path.equals("/identityui/v2/auth")) {
                reply(ex, 200, "text/html", page(params, ""));
            } else if (method.equals("POST") && path.equals("/identityui/v2/logon")) {
                logon(ex, params);
            } else if (method.equals("GET") && path.equals(LOGON_COMPLETED)) {
                reply(ex, 200, "text/html", "<html><body>You are signed in.</body></html>");
            } else if (method.equals("POST") && path.equals("/identity/v2/authcode")) {
                String code = codesByState.get(params.get("client_id") + " " + params.get("state"));
                if (code == null) {
                    reply(ex, 400, "application/json", "{\"error\":\"invalid_request\"}");
                } else {
                    reply(ex, 200, "application/json", "{\"code\":" + JSONObject.quote(code) + ",\"state\":"
                            + JSONObject.quote(params.get("state")) + "}");
                }
            } else if (method.equals("POST") && path.equals("/identity/v2/token")) {
                token(ex, params);
            } else if (method.equals("POST") && path.equals("/oauth20/token")
                    && "client_credentials".equals(params.get("grant_type")) && params.get("client_id") != null) {
                Grant g = new Grant();
                g.clientId = params.get("client_id");
                g.scope = params.get("scope");
                issue(g);
                reply(ex, 200, "text/xml", "<OAuth20><access_token><token>" + g.accessToken + "</token><refresh_token>"
                        + g.refreshToken + "</refresh_token><token_type>Bearer</token_type><expires_in>" + EXPIRES_IN
                        + "</expires_in></access_token></OAuth20>");
            } else if (bearer == null) {
                reply(ex, 401, "text/xml", "<error>invalid_token</error>");
            } else if (method.equals("GET") && path.equals("/identity/v2/instance")) {
                if (!instances.containsKey(bearer.clientId)) {
                    instances.put(bearer.clientId, UUID.randomUUID().toString());
                }
                reply(ex, 200, "text/xml", "<tokenInfo><instance>" + instances.get(bearer.clientId) + "</instance></tokenInfo>");
            } else if (method.equals("GET") && path.equals("/identity/v2/tokeninfo")) {
                reply(ex, 200, "text/xml", "<tokenInfo><clientId>" + bearer.clientId + "</clientId>"
                        + list("scopes", "scope", scopes(bearer)) + "</tokenInfo>");
            } else if (method.equals("GET") && path.equals("/scope")) {
                reply(ex, 200, "text/xml", "<scopesResult>" + list("scopes", "scope", scopes(bearer)) + "</scopesResult>");
            } else if (bearer.user == null) {
                reply(ex, 403, "text/xml", "<error>user_token_required</error>");
            } else if (method.equals("GET") && path.equals("/identity/v2/user")) {
                User u = bearer.user;
                reply(ex, 200, "text/xml", "<user><userId>" + u.id + "</userId><claimId>" + u.claimId
                        + "</claimId><validated>true</validated>" + list("accounts", "account", u.accounts)
                        + list("emails", "email", u.emails) + "</user>");
            } else if (path.matches("/users/[^/]+/(fullprofile|basic)")) {
                String[] parts = path.split("/");
                User u = parts[2].equals("me") ? bearer.user : usersById.get(parts[2]);
                boolean full = parts[3].equals("fullprofile");
                if (u == null) {
                    reply(ex, 404, "text/xml", "<error>not_found</error>");
                } else if (method.equals("GET") || (method.equals("PUT") && full)) {
                    if (method.equals("PUT")) {
                        try {
                            put(u.profile, new JSONObject(body));
                        } catch (JSONException e) {
                            reply(ex, 400, "text/xml", "<error>invalid_profile</error>");
                            return;
                        }
                    }
                    reply(ex, 200, "text/xml", profile(u, full));
                } else {
                    reply(ex, 405, "text/xml", "<error>method_not_allowed</error>");
                }
            } else {
                reply(ex, 404, "text/xml", "<error>not_found</error>");
            }
        }
    }

    /** The login page: a form carrying the request's client, state, scope and redirect. */
    private String page(Map<String, String> p, String message) {
        StringBuilder html = new StringBuilder("<html><body><p>" + message + "</p>"
                + "<form method=\"post\" action=\"/identityui/v2/logon\">");
        for (String name : new String[] { "client_id", "state", "scope", "redirect_uri" }) {
            html.append("<input type=\"hidden\" name=\"" + name + "\" value=\"" + value(p, name) + "\"/>");
        }
        return html.append("<input type=\"text\" name=\"email\"/><input type=\"password\" name=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>").toString();
    }

    /** The form's submit: registers a new e-mail, checks a known one, binds a code to (client, state). */
    private void logon(HttpExchange ex, Map<String, String> p) throws IOException {
        String email = value(p, "email");
        String password = value(p, "password");
        User u = usersByEmail.get(email);
        if (email.length() == 0 || password.length() == 0 || value(p, "client_id").length() == 0
                || value(p, "state").length() == 0 || (u != null && !u.password.equals(password))) {
            reply(ex, 200, "text/html", page(p, "Wrong e-mail or password."));
            return;
        }
        if (u == null) {
            u = new User();
            u.password = password;
            u.emails.add(email);
            u.accounts.add("INTEL");
            usersByEmail.put(email, u);
            usersById.put(u.id, u);
        }
        Grant g = new Grant();
        g.clientId = p.get("client_id");
        g.scope = p.get("scope");
        g.redirectUri = p.get("redirect_uri");
        g.user = u;
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, g);
        codesByState.put(g.clientId + " " + p.get("state"), code);
        ex.getResponseHeaders().set("Location", getUrl() + LOGON_COMPLETED);
        reply(ex, 302, "text/html", "");
    }

    /** Exchanges a code (once) or a refresh token for a new access token. */
    private void token(HttpExchange ex, Map<String, String> p) throws IOException {
        String grantType = value(p, "grant_type");
        Grant old = null;
        if (grantType.equals("authorization_code")) {
            old = codes.remove(value(p, "code"));
            if (old != null && !value(p, "redirect_uri").equals(old.redirectUri)) {
                old = null;
            }
        } else if (grantType.equals("refresh_token")) {
            old = refreshTokens.remove(value(p, "refresh_token"));
            if (old != null) {
                tokens.remove(old.accessToken);
            }
        }
        if (old == null || !old.clientId.equals(p.get("client_id"))) {
            reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        Grant g = new Grant();
        g.clientId = old.clientId;
        g.scope = old.scope;
        g.user = old.user;
        issue(g);
        reply(ex, 200, "application/json", "{\"access_token\":\"" + g.accessToken + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":" + EXPIRES_IN + ",\"refresh_token\":\"" + g.refreshToken + "\"}");
    }

    private void issue(Grant g) {
        g.accessToken = UUID.randomUUID().toString().replace("-", "");
        g.refreshToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(g.accessToken, g);
        refreshTokens.put(g.refreshToken, g);
    }

    private static List<String> scopes(Grant g) {
        List<String> scopes = new ArrayList<String>();
        for (String s : (g.scope == null ? "" : g.scope).split(" ")) {
            if (s.length() > 0) {
                scopes.add(s);
            }
        }
        return scopes;
    }

    /** Stores every leaf of the put profile whose name is a profile field (the SDK lower-cases names). */
    private static void put(Map<String, String> profile, JSONObject json) throws JSONException {
        for (Iterator<?> keys = json.keys(); keys.hasNext();) {
            String key = (String) keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                put(profile, (JSONObject) value);
                continue;
            }
            for (String[] group : PROFILE) {
                for (int i = 1; i < group.length; i++) {
                    if (group[i].equalsIgnoreCase(key)) {
                        profile.put(group[i], String.valueOf(value));
                    }
                }
            }
        }
    }

    private static String profile(User u, boolean full) {
        StringBuilder xml = new StringBuilder("<userProfile>");
        for (String[] group : PROFILE) {
            if (group[0].equals("location")) {
                xml.append("<extended>");
            }
            xml.append("<" + group[0] + ">");
            for (int i = 1; i < group.length; i++) {
                xml.append("<" + group[i] + ">" + value(u.profile, group[i]) + "</" + group[i] + ">");
            }
            xml.append("</" + group[0] + ">");
            if (group[0].equals("telephone")) {
                xml.append("</extended>");
            }
            if (!full) {
                break;
            }
        }
        return xml.append("</userProfile>").toString();
    }

    /** Items side by side with nothing between them, as the SDK's XMLParser needs. */
    private static String list(String tag, String itemTag, List<String> items) {
        StringBuilder xml = new StringBuilder("<" + tag + ">");
        for (String item : items) {
            xml.append("<" + itemTag + ">" + item + "</" + itemTag + ">");
        }
        return xml.append("</" + tag + ">").toString();
    }

    private static String value(Map<String, String> m, String key) {
        return m.get(key) == null ? "" : m.get(key);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> m = new HashMap<String, String>();
        if (form == null) {
            return m;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                }
            }
        }
        return m;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
