package ru.dralelor.vkt3;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.backend.StubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the running stand-in backend, waiting for its answers, and logged-in users. */
final class TestSupport {
    static final String PASSWORD = "secret1";
    private static final AtomicInteger users = new AtomicInteger();

    private TestSupport() {}

    static StubBackend backend() {
        return StubBackend.start();
    }

    /** The activity the screen started, created as the phone would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Hands the page to the web view's HTMLOUT interface, as the page's own script does. */
    static void sendPage(WebView web, String html) throws Exception {
        Object page = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method process = page.getClass().getMethod("processHTML", String.class);
        process.setAccessible(true);
        process.invoke(page, html);
    }

    /** Runs the main looper's clock forward. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds: the backend answers on AsyncTask threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user of the stand-in with this balance; returns the e-mail. */
    static String newUser(double balance) {
        String email = "user" + System.nanoTime() + "-" + users.incrementAndGet() + "@mail.example";
        backend().createUser(email, PASSWORD, balance);
        return email;
    }

    /** Logs the user in on a new session and stores it as LoginActivity does; returns the session id. */
    static String logIn(String email) throws Exception {
        HttpURLConnection version = (HttpURLConnection) new URL("https://service.example/app_version.php?lang=ru").openConnection();
        String cookie = version.getHeaderField("Set-Cookie");
        version.getInputStream().close();
        String sessionId = cookie.substring("PHPSESSID=".length(), cookie.indexOf(';'));
        JSONObject user = new JSONObject(post("https://service.example/api/all.php",
                "action=auth&email=" + email + "&password=" + PASSWORD + "&js_on=2026", sessionId));
        new VktSessionManager(RuntimeEnvironment.getApplication()).createLoginSession(user.getString("first"),
                email, user.getString("uid"), sessionId, email, PASSWORD);
        return sessionId;
    }

    /** A form POST to the stand-in on the given session, the way the app sends it. */
    static String post(String url, String body, String sessionId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("OS-HEADER", "android");
        connection.setRequestProperty("Cookie", "PHPSESSID=" + sessionId + "; a=1");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }
}
