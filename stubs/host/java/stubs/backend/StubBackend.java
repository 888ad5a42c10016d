// Stand-in backend for the app's tests (not the real service): the JDK's HTTP server on 127.0.0.1:80 and 443, the router and the test helpers.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One store behind all eight host names. Every request is answered under one lock on the store.
 * The test helpers talk to the running server over http://127.0.0.1/stub/admin, so they reach the
 * same store even when a second Robolectric sandbox (another class loader) calls start() again.
 */
public final class StubBackend {
    private static StubBackend instance;
    private Store store;

    private StubBackend() {}

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized StubBackend start() {
        if (instance == null) {
            StubBackend b = new StubBackend();
            b.listen();
            instance = b;
        }
        return instance;
    }

    private void listen() {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        } catch (BindException e) {
            String pid = null;
            try {
                pid = admin("pid");
            } catch (RuntimeException ignored) {
            }
            if (String.valueOf(ProcessHandle.current().pid()).equals(pid)) return; // this JVM serves already
            throw new IllegalStateException("127.0.0.1:80 is held by another process", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            store = new Store();
            char[] pw = System.getProperty("stub.keystore.password", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pw);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS (this server's side) sets up its named groups once, with the first "EC"
            // provider; Robolectric puts Conscrypt first, which rejects the binary curves. Set it aside meanwhile.
            Provider[] providers = Security.getProviders();
            for (Provider p : providers) if (p.getName().startsWith("Conscrypt")) Security.removeProvider(p.getName());
            try {
                tls.createSSLEngine();
            } finally {
                for (int i = 0; i < providers.length; i++) if (providers[i].getName().startsWith("Conscrypt")) Security.insertProviderAt(providers[i], i + 1);
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            });
            Thread starter = new Thread(() -> {   // a daemon thread starts them, so their dispatchers are daemons too
                for (HttpServer s : new HttpServer[] {http, https}) {
                    s.createContext("/", this::handle);
                    s.setExecutor(pool);
                    s.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            http.stop(0);
            throw new IllegalStateException("the stand-in backend cannot start", e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        Req r = null;
        try {
            r = new Req(ex, store);
            Object answer;
            synchronized (store) {
                if (store.outage != 0 && !r.path.equals("/stub/admin")) {
                    status = store.outage;
                    answer = Store.DB_DOWN;
                } else {
                    answer = route(r);
                }
            }
            if (answer == null) {
                status = 404;
                answer = "Not found";
            }
            if (answer instanceof String) type = "text/plain; charset=utf-8";
            body = answer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain; charset=utf-8";
            body = String.valueOf(e);
        }
        if (r != null && r.newSession != null) {
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + r.newSession + "; path=/; HttpOnly");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(Req r) throws Exception {
        if (r.path.equals("/app_version.php")) return r.has("lang") ? Accounts.version(r) : Tasks.longTasks(r);
        if (r.path.equals("/stub/admin")) return admin(r);
        if (r.path.startsWith("/app_handlers/") && r.path.endsWith(".php")) {
            return Accounts.social(r, r.path.substring("/app_handlers/".length(), r.path.length() - 4));
        }
        if (!r.path.equals("/api/all.php")) return null;
        String action = r.p("action");
        switch (action) {
            case "auth": return Accounts.auth(r);
            case "reg": return Accounts.reg(r);
            case "get_images": return Accounts.images(r);
            case "forget_pass": return Accounts.forgetPass(r);
            case "feedback": return Accounts.feedback(r);
            default: break;
        }
        if (r.user() == null) return Store.obj("code", "301", "desc", "Authorization failed");
        switch (action) {
            case "userinfo": return Accounts.userinfo(r);
            case "get_list": return Tasks.list(r);
            case "get_done": return Tasks.doneOrInvalid(r, true);
            case "get_invalid": return Tasks.doneOrInvalid(r, false);
            case "check_vktcaptcha": return Tasks.listCaptcha(r);
            case "contr_check": return Tasks.contrCheck(r);
            case "change_permissions": return Tasks.permissions(r);
            case "invalid_task": return Tasks.invalid(r);
            case "check_vk": return Tasks.check(r, 1);
            case "check_fb": return Tasks.check(r, 2);
            case "check_twitter": return Tasks.check(r, 3);
            case "check_instagram": return Tasks.check(r, 4);
            case "check_youtube": return Tasks.check(r, 5);
            case "check_gp": return Tasks.check(r, 7);
            case "check_ok": return Tasks.check(r, 8);
            case "check_task": return Tasks.check(r, 9);
            case "history": return Money.history(r);
            case "withdraw": return Money.withdraw(r);
            case "cancel_withdraw": return Money.cancelWithdraw(r);
            case "get_userinfo_full": return Money.referrals(r, true);
            case "get_refs": return Money.referrals(r, false);
            case "get_tasks": return Campaigns.tasks(r);
            case "set_task_state": return Campaigns.state(r);
            case "update_task": return Campaigns.update(r);
            case "get_task_types": return Campaigns.types(r);
            case "add_task": return Campaigns.add(r);
            default: return null;
        }
    }

    // ---- test helpers: each one is a call to the running server's /stub/admin ----

    /** Creates a user; returns its uid. */
    public int createUser(String email, String password, double balance) {
        return Integer.parseInt(admin("user", email, password, balance));
    }

    /** Links a network (wtype 1 VK, 2 FB, 3 TW, 4 IN, 5 YT and G+, 8 OK) account to the user. */
    public void linkNetwork(String email, int wtype, int accountId) {
        admin("link", email, wtype, accountId);
    }

    /** The app_version the version check answers (default 1). */
    public void setAppVersion(int version) {
        admin("version", version);
    }

    /** Every n-th get_list of a user asks for the list's captcha; 0 (default) never. */
    public void setListCaptchaEvery(int n) {
        admin("captcha_every", n);
    }

    /** Until set back to 0, every call answers this HTTP status with the database-failure text (200: as a plain answer). */
    public void setOutage(int status) {
        admin("outage", status);
    }

    /** The user's balance, e.g. "12.50". */
    public String balance(String email) {
        return admin("balance", email);
    }

    /** Pays the user's pending withdrawal out, as the service's operator does. */
    public void payOut(String email) {
        admin("pay_out", email);
    }

    /** The right answer (indexes into get_images' array) of the session's pending captcha, or null. */
    public int[] captchaSolution(String sessionId) {
        String s = admin("solution", sessionId);
        if (s.isEmpty()) return null;
        String[] p = s.split(",");
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) out[i] = Integer.parseInt(p[i]);
        return out;
    }

    /** The uid of the user with this e-mail, or -1. */
    public int uidOf(String email) {
        return Integer.parseInt(admin("uid", email));
    }

    /** The user's app reports (contr_check) by long task id, e.g. "{1=1, 2=0}". */
    public String appReports(String email) {
        return admin("reports", email);
    }

    /** The last feedback stored, "e-mail\nquestion", or "". */
    public String lastFeedback() {
        return admin("feedback");
    }

    private Object admin(Req r) throws Exception {
        Store s = r.s;
        String a = r.p("a");
        switch (r.p("op")) {
            case "pid": return String.valueOf(ProcessHandle.current().pid());
            case "user":
                if (s.byEmail(a) != null) throw new IllegalStateException("e-mail already used: " + a);
                return String.valueOf(s.addUser(a, r.p("b"), Math.round(Double.parseDouble(r.p("c")) * 100)).uid);
            case "link": s.byEmail(a).accounts.put(r.i("b", 0), r.i("c", 0)); return "ok";
            case "version": s.appVersion = r.i("a", 1); return "ok";
            case "captcha_every": s.listCaptchaEvery = r.i("a", 0); return "ok";
            case "outage": s.outage = r.i("a", 0); return "ok";
            case "balance": return Store.money(s.byEmail(a).balance);
            case "pay_out": Money.payOut(s.byEmail(a)); return "ok";
            case "solution": {
                Store.Session x = s.sessions.get(a);
                return x == null || x.captcha == null ? "" : Accounts.solution(x.captcha);
            }
            case "uid": { Store.User u = s.byEmail(a); return String.valueOf(u == null ? -1 : u.uid); }
            case "reports": return String.valueOf(new java.util.TreeMap<>(s.byEmail(a).appReports));
            case "feedback": return s.feedback.isEmpty() ? "" : s.feedback.get(s.feedback.size() - 1);
            default: return null;
        }
    }

    private static String admin(String op, Object... args) {
        StringBuilder q = new StringBuilder("http://127.0.0.1/stub/admin?op=").append(op);
        char name = 'a';
        for (Object arg : args) {
            q.append('&').append(name++).append('=').append(URLEncoder.encode(String.valueOf(arg), StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(q.toString()).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            int status = c.getResponseCode();
            InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status != 200) throw new IllegalStateException("stand-in backend: " + status + " " + body);
            return body;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in backend unreachable", e);
        }
    }
}
