// Stand-in backend for the app's tests (not the real service): version check, login, captcha, registration, support, social handlers.
package stubs.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import stubs.backend.Store.Session;
import stubs.backend.Store.User;

/**
 * Rules: three wrong passwords in a session make it answer 503 and require the captcha (cats[])
 * until a login passes with the right image order and password. Registration needs the right
 * order of the session's captcha; e-mails of the reserved domain ".invalid" count as not existing
 * (550). Social handlers: the account id is the token when it is digits (up to 9), else a number
 * made from the token's hash.
 */
final class Accounts {
    private static final Map<String, Integer> HANDLERS =
            Map.of("update_vk", 1, "update_fb", 2, "handle_tw", 3, "handle_in", 4, "handle_yt", 5, "handle_ok", 8);

    static Object version(Req r) throws JSONException {
        r.newSession = r.s.newSession().id;
        return Store.obj("code", "200", "app_version", String.valueOf(r.s.appVersion));
    }

    static Object auth(Req r) throws JSONException {
        Session x = r.session(true);
        if (x.captchaRequired && !solve(x, r.all("cats[]"))) return Store.err("503", "Расположите картинки по порядку");
        User u = r.s.byEmail(r.p("email"));
        if (u == null || !u.password.equals(r.p("password"))) {
            if (++x.failures >= 3) x.captchaRequired = true;
            return Store.err(x.captchaRequired ? "503" : "300", "Неверный e-mail или пароль");
        }
        x.failures = 0;
        x.captchaRequired = false;
        x.user = u;
        r.s.touch(u);
        return Store.obj("first", u.first, "uid", String.valueOf(u.uid), "email", u.email);
    }

    static Object reg(Req r) throws JSONException {
        Session x = r.session(true);
        if (!solve(x, r.all("cats[]"))) return Store.err("503", "Неверно указан порядок картинок");
        String email = r.p("email").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Store.err("301", "Некорректный e-mail");
        if (email.endsWith(".invalid")) return Store.err("550", "Такого e-mail не существует");
        if (r.s.byEmail(email) != null) return Store.err("300", "Этот e-mail уже зарегистрирован");
        if (r.p("pass").length() < 6) return Store.err("301", "Пароль должен быть не короче 6 символов");
        User u = r.s.addUser(email, r.p("pass"), 0);
        String ref = r.cookies.getOrDefault("ref", "");
        if (ref.matches("\\d{1,9}") && r.s.users.containsKey(Integer.parseInt(ref))) u.referrer = Integer.parseInt(ref);
        x.user = u;
        return Store.obj("code", "200", "uid", String.valueOf(u.uid));
    }

    static Object forgetPass(Req r) throws JSONException {
        if (r.s.byEmail(r.p("email")) == null) return Store.err("404", "Пользователь с таким e-mail не найден");
        return Store.err("200", "Инструкция по восстановлению пароля отправлена на ваш e-mail");
    }

    static Object feedback(Req r) throws JSONException {
        if (r.p("question").trim().isEmpty()) return Store.obj("code", 300, "desc", "Напишите ваш вопрос");
        r.s.feedback.add(r.p("email") + "\n" + r.p("question"));
        return Store.obj("code", 200, "desc", "Спасибо! Ваш вопрос отправлен, ответ придёт на ваш e-mail");
    }

    static Object userinfo(Req r) throws JSONException {
        User u = r.user();
        return Store.obj("first", u.first, "email", u.email, "uid", String.valueOf(u.uid), "balance", Store.money(u.balance));
    }

    // ---- captcha: four images showing 1..4 marks; the answer lists their indexes by ascending count ----

    static Object images(Req r) throws JSONException, IOException {
        Session x = r.session(true);
        if (x.captcha == null) {
            List<Integer> marks = new ArrayList<>(List.of(1, 2, 3, 4));
            Collections.shuffle(marks, r.s.random);
            x.captcha = new int[4];
            x.captchaImages = new JSONArray();
            for (int i = 0; i < 4; i++) {
                x.captcha[i] = marks.get(i);
                x.captchaImages.put(png(marks.get(i)));
            }
        }
        return Store.obj("code", "200", "images", x.captchaImages);
    }

    private static String png(int marks) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.setColor(new Color(0x2a, 0x5d, 0x8c));
        for (int i = 0; i < marks; i++) g.fillOval(6 + (i % 2) * 30, 6 + (i / 2) * 30, 22, 22);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** "2,0,3,1": the index of the image with 1 mark, then 2, 3, 4. */
    static String solution(int[] captcha) {
        StringBuilder s = new StringBuilder();
        for (int n = 1; n <= 4; n++) {
            for (int i = 0; i < 4; i++) if (captcha[i] == n) s.append(s.length() == 0 ? "" : ",").append(i);
        }
        return s.toString();
    }

    /** Checks an answer against the session's pending captcha; any check uses the captcha up. */
    static boolean solve(Session x, List<String> answer) {
        int[] c = x.captcha;
        x.captcha = null;
        x.captchaImages = null;
        return c != null && String.join(",", answer).replace(" ", "").equals(solution(c));
    }

    // ---- social handlers: login with a linked account, link to the session's user, or go on to registration ----

    static Object social(Req r, String handler) throws JSONException {
        Integer net = HANDLERS.get(handler);
        if (net == null) return null;
        String token = r.has("token") ? r.p("token") : r.p("code");
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {   // the attach: "?&loginpage=1&<token>"
            if (!r.has("token") && !r.has("code") && token.isEmpty() && e.getValue().get(0).isEmpty()) token = e.getKey();
        }
        if (token.isEmpty()) return Store.err("500", "Unable to get info by token");
        int account = token.matches("\\d{1,9}") ? Integer.parseInt(token) : (token.hashCode() & 0x7fffffff) % 1000000000;
        String ok = net == 5 && (r.has("login") || r.has("loginpage")) ? "302" : "200";
        Session x = r.session(true);
        User owner = r.s.ownerOf(net, account);
        if (x.user != null) {
            if (owner != null && owner != x.user) return Store.err("305", "Этот аккаунт уже привязан к другому пользователю");
            x.user.accounts.put(net, account);
        } else if (owner != null) {
            x.user = owner;
            r.s.touch(owner);
        } else {
            String url = "https://service.example/login?name=" + Store.NETS.get(net) + "&token=" + token + "&handler=" + handler;
            return Store.obj("code", "300", "desc", url, "redirect_url", url);
        }
        return Store.err(ok, "Rerender");
    }
}
