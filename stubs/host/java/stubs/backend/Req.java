// Stand-in backend for the app's tests (not the real service): one request, its parameters, cookies and session.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Req {
    final Store s;
    final String path;
    /** Query and form body together, in order; keys as sent (e.g. "cats[]"), values URL-decoded. */
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final Map<String, String> cookies = new HashMap<>();
    /** A session made for this request, sent back in Set-Cookie. */
    String newSession;

    Req(HttpExchange ex, Store s) throws IOException {
        this.s = s;
        URI uri = ex.getRequestURI();
        path = uri.getPath();
        parse(uri.getRawQuery());
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
    }

    private void parse(String q) {
        if (q == null) return;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String key = decode(eq < 0 ? kv : kv.substring(0, eq));
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
    }

    /** Bodies are mostly not URL-encoded: a value that is not valid encoding is taken as it is. */
    private static String decode(String v) {
        try {
            return URLDecoder.decode(v, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return v;
        }
    }

    boolean has(String key) {
        return params.containsKey(key);
    }

    String p(String key) {
        List<String> v = params.get(key);
        return v == null ? "" : v.get(0);
    }

    List<String> all(String key) {
        return params.getOrDefault(key, Collections.emptyList());
    }

    int i(String key, int def) {
        try {
            return Integer.parseInt(p(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The session named by the Cookie's PHPSESSID. With create: an id the server doesn't know is
     * taken as the client's (the login binds the user to it); no id at all makes a new session
     * that goes back in Set-Cookie.
     */
    Store.Session session(boolean create) {
        String id = cookies.get("PHPSESSID");
        if (id != null && !id.isEmpty() && !id.equals("null")) {
            Store.Session x = s.sessions.get(id);
            if (x == null && create) s.sessions.put(id, x = new Store.Session(id));
            return x;
        }
        if (!create) return null;
        Store.Session x = s.newSession();
        newSession = x.id;
        return x;
    }

    /** The logged-in user of this request's session, marked active now; null if none. */
    Store.User user() {
        Store.Session x = session(false);
        if (x == null || x.user == null) return null;
        s.touch(x.user);
        return x.user;
    }
}
