/*
 * Serves the sign-in routes it registers on Server from JSON files under the account folder,
 * loading and rewriting a whole file on each request. Signed routes pass through form. It reads
 * the body, or the query when the body is empty. It answers 40301 for a missing or mismatched
 * sign, and otherwise runs the handler under one shared lock, so one load-change-save of
 * users.json, codes.json or qr.json does not interleave with another. Codes and QR sessions lapse
 * after ten minutes. Registration and password reset spend a code, while c_mvcode and c_evcode
 * only check it. The qrc/new, qrc/confirm, avatar, page and report routes take no sign.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The sign-in servers (com.mx.garralia.account). Accounts, issued codes, tokens and QR sessions
 * are kept in {server.dir}/account/ (users.json, codes.json, qr.json). Every form the app posts
 * carries app, t, device and sign; the sign (HMAC-MD5 keyed by the secret, lowercase hex, of the
 * lowercased sorted "k=v" pairs followed by the secret) is checked, a wrong one gets 40301.
 * <ul>
 * <li>profile-api-u.vendor.&lt;cn|com&gt;.example/1482768/: reg (e-mail, or mobile with an SMS code
 * issued by g_mvcode), iplookup ({"errcode":1,"short_name"}), g_mvcode/c_mvcode and g_evcode/c_evcode
 * (the code is printed as "[account-server] code for &lt;target&gt;: nnnnnn" and kept in codes.json;
 * 10 minutes valid), r_pwd (reset by code), modify (nickname, gender, birthday, new_pwd with
 * old_pwd, avatar as a data: URI). Codes as AccountUtils.mapErrorCode reads them: 40301 bad sign,
 * 40402 unknown account or token, 41102 bad password, 41106 wrong code, 41205 code expired, 41203
 * account exists, 41204 too many codes, 41207 nickname taken, 41208 wrong old password, 41111 bad
 * birthday.</li>
 * <li>login-u.vendor.&lt;cn|com&gt;.example: /v3/accountcheck ({"errcode":0,"exists":0|1}),
 * /v3/login (login_type password: 103 unknown account, 102 wrong password; token: 107 unknown
 * token; guest: a guest token) answering the user; /v1/qrc/check, /v1/qrc/status, /v1/qrc/info
 * for QR login (a session is opened with {@link #openQrSession} or GET /v1/qrc/new?account=, which
 * answers the text of the QR code the computer shows, and confirmed with GET
 * /v1/qrc/confirm?ssid=|account=&amp;agree=1|0, as the computer would do).</li>
 * <li>profile.user.vendor.&lt;cn|com&gt;.example/mx4/query: the user by uid and token; sns.user.vendor.&lt;cn|com&gt;.example
 * /v1/sns/login: signs in (and on first use registers) an SNS identity; online.user.vendor.*
 * /set?uid&amp;token: {"result":1} for a valid token, {"result":0} otherwise.</li>
 * <li>sns.account-&lt;cn|intl&gt;.example/v1/request_token: the OAuth page, whose "authorize" link
 * leads to the mx://account/oauth.php callback; my.account-*.example/convention.html: the user
 * agreement; profile.user.vendor.&lt;cn|com&gt;.example/avatar/&lt;uid&gt;.png: the uploaded avatar; g.telemetry.example
 * /stats/login: login failure reports, appended to reports.log.</li>
 * </ul>
 * Register with {@link #register()}.
 */
public final class AccountServer {

    static final String SECRET = "YOUR_API_SIGN_SECRET";
    /** The app's QR payload key (AccountManager.getAesKey). */
    private static final String QR_KEY = "YOUR_QR_AES256_KEY_32_BYTES_LONG";
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final int MAX_CODES_PER_DAY = 6;
    /** Interned, so every class loader's copy of this class shares the lock. */
    private static final Object LOCK = "stubs.server.AccountServer.lock".intern();
    private static final String[] REGIONS = {"cn", "com"};

    private AccountServer() {
    }

    public static void register() {
        for (String region : REGIONS) {
            String api = "profile-api-u.vendor." + region + ".example";
            Server.route(api, "/1482768/reg", e -> form(e, AccountServer::reg));
            Server.route(api, "/1482768/iplookup", e -> form(e, f -> ok(1, "short_name", "com".equals(region) ? "US" : "CN")));
            Server.route(api, "/1482768/g_mvcode", e -> form(e, f -> sendCode(f.get("country") + f.get("mobile"), f.get("action"), true)));
            Server.route(api, "/1482768/c_mvcode", e -> form(e, f -> checkCode(f.get("country") + f.get("mobile"), f.get("vcode"), false)));
            Server.route(api, "/1482768/g_evcode", e -> form(e, f -> sendCode(f.get("email"), "recovery", false)));
            Server.route(api, "/1482768/c_evcode", e -> form(e, f -> checkCode(f.get("email"), f.get("vcode"), false)));
            Server.route(api, "/1482768/r_pwd", e -> form(e, AccountServer::resetPassword));
            Server.route(api, "/1482768/modify", e -> form(e, AccountServer::modify));
            for (String login : new String[] {"login-u.vendor." + region + ".example", "new-login-u.vendor." + region + ".example"}) {
                Server.route(login, "/v3/accountcheck", e -> form(e, AccountServer::accountCheck));
                Server.route(login, "/v3/login", e -> form(e, AccountServer::login));
                Server.route(login, "/v1/qrc/check", e -> form(e, AccountServer::qrCheck));
                Server.route(login, "/v1/qrc/status", e -> form(e, AccountServer::qrStatus));
                Server.route(login, "/v1/qrc/info", e -> form(e, AccountServer::qrInfo));
                Server.route(login, "/v1/qrc/new", AccountServer::qrNew);
                Server.route(login, "/v1/qrc/confirm", AccountServer::qrConfirm);
            }
            for (String profile : new String[] {"profile.user.vendor." + region + ".example", "new-profile.user.vendor." + region + ".example"}) {
                Server.route(profile, "/mx4/query", e -> form(e, AccountServer::query));
                Server.route(profile, "/avatar/", AccountServer::avatar);
            }
            Server.route("sns.user.vendor." + region + ".example", "/v1/sns/login", e -> form(e, AccountServer::snsLogin));
            Server.route("online.user.vendor." + region + ".example", "/set", AccountServer::online);
        }
        for (String site : new String[] {"cn", "intl"}) {
            Server.route("sns.account-" + site + ".example", "/v1/request_token", AccountServer::oauthPage);
            Server.route("my.account-" + site + ".example", "/convention.html", e -> Server.send(e, 200, "text/html; charset=utf-8",
                    "<html><body><h1>User agreement</h1><p>Use this service fairly.</p></body></html>"));
        }
        Server.route("g.telemetry.example", "/stats/login", AccountServer::loginReport);
    }

    // ---- store

    static File dir() {
        File dir = new File(System.getProperty("server.dir", "target/server"), "account");
        dir.mkdirs();
        return dir;
    }

    private static JsonObject load(String name) throws IOException {
        File file = new File(dir(), name);
        if (!file.exists())
            return new JsonObject();
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void save(String name, JsonObject json) throws IOException {
        Files.write(new File(dir(), name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The user whose e-mail or country+mobile (or plain mobile) is account, or null. */
    private static JsonObject findUser(JsonObject users, String account) {
        if (account == null)
            return null;
        for (Map.Entry<String, JsonElement> entry : users.entrySet()) {
            JsonObject u = entry.getValue().getAsJsonObject();
            if (account.equalsIgnoreCase(str(u, "email")) || account.equals(str(u, "mobile"))
                    || account.equals(str(u, "country") + str(u, "mobile")) || account.equals(str(u, "sns_id")))
                return u;
        }
        return null;
    }

    private static JsonObject findByToken(JsonObject users, String uid, String token) {
        if (token == null || token.isEmpty())
            return null;
        for (Map.Entry<String, JsonElement> entry : users.entrySet()) {
            JsonObject u = entry.getValue().getAsJsonObject();
            if (token.equals(str(u, "token")) && (uid == null || uid.isEmpty() || uid.equals(str(u, "uid"))))
                return u;
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject newUser(JsonObject users, String password) {
        JsonObject u = new JsonObject();
        String uid = String.valueOf(100000 + users.size() + 1);
        u.addProperty("uid", uid);
        u.addProperty("password", password);
        u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("nickname", "");
        u.addProperty("gender", 0);
        u.addProperty("birthday", "");
        u.addProperty("level", "1");
        u.addProperty("vip_level", 0);
        u.addProperty("points", 10);
        u.addProperty("hash_key", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        users.add(uid, u);
        return u;
    }

    // ---- request plumbing

    interface FormHandler {
        JsonObject handle(Map<String, String> form) throws IOException;
    }

    static Map<String, String> parse(String text) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty())
            return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            map.put(key, value);
        }
        return map;
    }

    /** The sign the app computes (account.SignatureUtil) over every entry but sign. */
    static String sign(Map<String, String> form) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(form).entrySet()) {
            if (!"sign".equals(entry.getKey()))
                query.append(entry.getKey()).append('=').append(entry.getValue());
        }
        query.append(SECRET);
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            byte[] digest = mac.doFinal(query.toString().toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the form (body, or query for GET), checks its sign and answers the handler's JSON. */
    private static void form(HttpExchange exchange, FormHandler handler) throws IOException {
        Map<String, String> form = parse(new String(Server.read(exchange), StandardCharsets.UTF_8));
        if (form.isEmpty() && exchange.getRequestURI().getRawQuery() != null)
            form = parse(exchange.getRequestURI().getRawQuery());
        JsonObject reply;
        if (!form.containsKey("sign") || !sign(form).equals(form.get("sign"))) {
            reply = error(40301);
        } else {
            synchronized (LOCK) {
                reply = handler.handle(form);
            }
        }
        Server.send(exchange, 200, "application/json", reply.toString());
    }

    private static JsonObject error(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        return o;
    }

    private static JsonObject ok(int code, String key, String value) {
        JsonObject o = error(code);
        o.addProperty(key, value);
        return o;
    }

    // ---- codes

    private static String issue(String target) throws IOException {
        JsonObject codes = load("codes.json");
        JsonObject entry = codes.has(target) ? codes.getAsJsonObject(target) : new JsonObject();
        long now = System.currentTimeMillis();
        long day = now / (24 * 3600 * 1000L);
        int count = entry.has("day") && entry.get("day").getAsLong() == day ? entry.get("count").getAsInt() : 0;
        if (count >= MAX_CODES_PER_DAY)
            return null;
        String code = String.format("%06d", new Random().nextInt(1000000));
        entry.addProperty("code", code);
        entry.addProperty("time", now);
        entry.addProperty("day", day);
        entry.addProperty("count", count + 1);
        codes.add(target, entry);
        save("codes.json", codes);
        System.out.println("[account-server] code for " + target + ": " + code);
        return code;
    }

    /** The e-mail address of the account with that uid, "" for none (the alias mail service forwards there). */
    static String email(String uid) throws IOException {
        synchronized (LOCK) {
            JsonObject users = load("users.json");
            return uid != null && users.has(uid) ? str(users.getAsJsonObject(uid), "email") : "";
        }
    }

    /** The last code issued for target (phone as country+mobile, or e-mail), for tests. */
    public static String lastCode(String target) throws IOException {
        synchronized (LOCK) {
            JsonObject codes = load("codes.json");
            return codes.has(target) ? str(codes.getAsJsonObject(target), "code") : null;
        }
    }

    /** 0, 41106 wrong code, 41205 expired; a used code is spent when consume is set. */
    private static int verify(String target, String code, boolean consume) throws IOException {
        JsonObject codes = load("codes.json");
        if (!codes.has(target) || code == null || !code.equals(str(codes.getAsJsonObject(target), "code")))
            return 41106;
        if (System.currentTimeMillis() - codes.getAsJsonObject(target).get("time").getAsLong() > CODE_LIFETIME_MS)
            return 41205;
        if (consume) {
            codes.getAsJsonObject(target).addProperty("code", "");
            save("codes.json", codes);
        }
        return 0;
    }

    private static JsonObject sendCode(String target, String action, boolean phone) throws IOException {
        JsonObject users = load("users.json");
        boolean exists = findUser(users, target) != null;
        if ("register".equals(action) && exists)
            return error(41203);
        if (!"register".equals(action) && !exists)
            return error(40402);
        return issue(target) == null ? error(41204) : error(0);
    }

    private static JsonObject checkCode(String target, String code, boolean consume) throws IOException {
        return error(verify(target, code, consume));
    }

    // ---- profile api

    private static boolean validPassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 20;
    }

    private static JsonObject reg(Map<String, String> f) throws IOException {
        JsonObject users = load("users.json");
        String password = f.get("password");
        if (!validPassword(password))
            return error(41102);
        JsonObject user;
        if (f.containsKey("email")) {
            String email = f.get("email");
            if (!email.contains("@"))
                return error(41101);
            if (findUser(users, email) != null)
                return error(41203);
            user = newUser(users, password);
            user.addProperty("email", email);
            user.addProperty("account", email);
            user.addProperty("register_type", 0);
            user.addProperty("status", "2");
        } else {
            String target = f.get("country") + f.get("mobile");
            if (findUser(users, target) != null)
                return error(41203);
            int check = verify(target, f.get("vcode"), true);
            if (check != 0)
                return error(check);
            user = newUser(users, password);
            user.addProperty("mobile", f.get("mobile"));
            user.addProperty("country", f.get("country"));
            user.addProperty("account", f.get("mobile"));
            user.addProperty("register_type", 1);
            user.addProperty("status", "3");
        }
        save("users.json", users);
        return error(0);
    }

    private static JsonObject resetPassword(Map<String, String> f) throws IOException {
        JsonObject users = load("users.json");
        String target = f.containsKey("email") ? f.get("email") : f.get("country") + f.get("mobile");
        JsonObject user = findUser(users, target);
        if (user == null)
            return error(40402);
        if (!validPassword(f.get("new_pwd")))
            return error(41102);
        int check = verify(target, f.get("vcode"), true);
        if (check != 0)
            return error(check);
        user.addProperty("password", f.get("new_pwd"));
        save("users.json", users);
        return error(0);
    }

    private static JsonObject modify(Map<String, String> f) throws IOException {
        JsonObject users = load("users.json");
        JsonObject user = findByToken(users, f.get("uid"), f.get("token"));
        if (user == null)
            return error(40402);
        JsonObject reply = error(0);
        if (f.containsKey("nickname")) {
            for (Map.Entry<String, JsonElement> entry : users.entrySet()) {
                JsonObject other = entry.getValue().getAsJsonObject();
                if (other != user && f.get("nickname").equals(str(other, "nickname")))
                    return error(41207);
            }
            user.addProperty("nickname", f.get("nickname"));
        }
        if (f.containsKey("gender"))
            user.addProperty("gender", Integer.parseInt(f.get("gender")));
        if (f.containsKey("birthday")) {
            if (!f.get("birthday").matches("\\d{4}-\\d{2}-\\d{2}"))
                return error(41111);
            user.addProperty("birthday", f.get("birthday"));
        }
        if (f.containsKey("new_pwd")) {
            if (!str(user, "password").equals(f.get("old_pwd")))
                return error(41208);
            if (!validPassword(f.get("new_pwd")))
                return error(41102);
            user.addProperty("password", f.get("new_pwd"));
        }
        if (f.containsKey("avatar")) {
            String data = f.get("avatar");
            int comma = data.indexOf(',');
            if (!data.startsWith("data:") || comma < 0)
                return error(40305);
            byte[] image = Base64.getMimeDecoder().decode(data.substring(comma + 1));
            File file = new File(dir(), "avatar-" + str(user, "uid") + ".png");
            Files.write(file.toPath(), image);
            String url = "http://profile.user.vendor.com.example/avatar/" + str(user, "uid") + ".png?v=" + System.currentTimeMillis();
            user.addProperty("avatar", url);
            reply.addProperty("avatar", url);
        }
        save("users.json", users);
        return reply;
    }

    private static void avatar(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/avatar/".length());
        File file = new File(dir(), "avatar-" + name.replaceAll("[^0-9A-Za-z.]", ""));
        if (!file.exists()) {
            Server.send(exchange, 404, "text/plain", "no avatar");
            return;
        }
        Server.send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    // ---- login

    private static JsonObject accountCheck(Map<String, String> f) throws IOException {
        JsonObject users = load("users.json");
        String account = f.get("account");
        boolean exists = findUser(users, account) != null
                || ("mobile".equals(f.get("type")) && findUser(users, f.get("country") + account) != null);
        JsonObject reply = error(0);
        reply.addProperty("exists", exists ? 1 : 0);
        return reply;
    }

    /** The user as the app reads it (AccountManager.parseUser), with a fresh token when asked. */
    private static JsonObject userReply(JsonObject user, boolean withToken) {
        JsonObject reply = error(0);
        JsonObject u = new JsonObject();
        for (String key : new String[] {"uid", "account", "nickname", "email", "mobile", "country", "level",
                "birthday", "status", "hash_key", "avatar"})
            u.addProperty(key, str(user, key));
        for (String key : new String[] {"gender", "vip_level", "points", "register_type"})
            u.addProperty(key, user.has(key) ? user.get(key).getAsInt() : ("register_type".equals(key) ? -1 : 0));
        String region = "86".equals(str(user, "country")) ? "cn" : "com";
        u.addProperty("region", region);
        u.addProperty("domain", region);
        JsonObject space = new JsonObject();
        long used = size(new File(new File(System.getProperty("server.dir", "target/server"), "notes"), str(user, "uid")));
        space.addProperty("result", 1);
        space.addProperty("used", used);
        space.addProperty("total", 1024L * 1024 * 1024);
        space.addProperty("note_used", used);
        u.add("space", space);
        if (withToken)
            u.addProperty("token", str(user, "token"));
        reply.add("user", u);
        return reply;
    }

    private static long size(File file) {
        if (file.isFile())
            return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                total += size(child);
        return total;
    }

    private static JsonObject login(Map<String, String> f) throws IOException {
        JsonObject users = load("users.json");
        String type = f.getOrDefault("login_type", "password");
        if ("guest".equals(type)) {
            JsonObject reply = error(0);
            reply.addProperty("token", "guest-" + UUID.randomUUID().toString().replace("-", ""));
            return reply;
        }
        JsonObject user;
        if ("token".equals(type)) {
            user = findByToken(users, f.get("uid"), f.get("token"));
            if (user == null)
                return error(107);
        } else {
            user = findUser(users, f.get("account"));
            if (user == null)
                return error(103);
            if (!str(user, "password").equals(f.get("password")))
                return error(102);
        }
        return userReply(user, true);
    }

    private static JsonObject query(Map<String, String> f) throws IOException {
        JsonObject user = findByToken(load("users.json"), f.get("uid"), f.get("token"));
        return user == null ? error(40402) : userReply(user, false);
    }

    private static JsonObject snsLogin(Map<String, String> f) throws IOException {
        JsonObject users = load("users.json");
        String snsId = f.get("sns_type") + ":" + f.get("sns_id");
        if (f.get("sns_id") == null || f.get("sns_id").isEmpty() || f.get("key") == null || f.get("key").isEmpty())
            return error(40301);
        JsonObject user = findUser(users, snsId);
        if (user == null) {
            user = newUser(users, "");
            user.addProperty("sns_id", snsId);
            user.addProperty("account", f.getOrDefault("account", snsId));
            user.addProperty("nickname", f.getOrDefault("nickname", ""));
            user.addProperty("register_type", -1);
            save("users.json", users);
        }
        return userReply(user, true);
    }

    private static void online(HttpExchange exchange) throws IOException {
        Map<String, String> f = parse(exchange.getRequestURI().getRawQuery());
        int result;
        synchronized (LOCK) {
            boolean signed = sign(f).equals(f.get("sign"));
            result = signed && findByToken(load("users.json"), f.get("uid"), f.get("token")) != null ? 1 : 0;
        }
        Server.send(exchange, 200, "application/json", "{\"result\":" + result + "}");
    }

    // ---- QR login

    /** Opens a QR session for the account as the computer's login page would; returns the ssid. */
    public static String openQrSession(String account) throws IOException {
        synchronized (LOCK) {
            JsonObject qr = load("qr.json");
            String ssid = UUID.randomUUID().toString().replace("-", "");
            JsonObject s = new JsonObject();
            s.addProperty("account", account);
            s.addProperty("status", 0);
            s.addProperty("time", System.currentTimeMillis());
            qr.add(ssid, s);
            save("qr.json", qr);
            return ssid;
        }
    }

    /** The computer's answer to a scanned session: agreed (2) or rejected (1). */
    public static void confirmQrSession(String ssid, boolean agree) throws IOException {
        synchronized (LOCK) {
            JsonObject qr = load("qr.json");
            if (qr.has(ssid)) {
                qr.getAsJsonObject(ssid).addProperty("status", agree ? 2 : 1);
                save("qr.json", qr);
            }
        }
    }

    /**
     * The computer's login page: opens a session and shows the text of its QR code, a link whose
     * data is the session payload AES-encrypted (AES/ECB/PKCS5, the app's QR key) in Base64.
     */
    private static void qrNew(HttpExchange exchange) throws IOException {
        Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
        JsonObject payload = new JsonObject();
        payload.addProperty("qrc_ssid", openQrSession(q.get("account")));
        payload.addProperty("result", 1);
        payload.addProperty("msg_type", "qrc");
        payload.addProperty("message", "ok");
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(QR_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            String data = Base64.getEncoder().encodeToString(cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8)));
            Server.send(exchange, 200, "text/plain; charset=utf-8", "https://login-u.vendor.com.example/qrc?data=" + data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The computer's answer: agree=1|0 for the session ssid, or for the newest session of account. */
    private static void qrConfirm(HttpExchange exchange) throws IOException {
        Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
        String ssid = q.get("ssid");
        if (ssid == null && q.get("account") != null)
            synchronized (LOCK) {
                long newest = -1;
                for (Map.Entry<String, JsonElement> entry : load("qr.json").entrySet())
                    if (q.get("account").equals(str(entry.getValue().getAsJsonObject(), "account"))
                            && entry.getValue().getAsJsonObject().get("time").getAsLong() > newest) {
                        newest = entry.getValue().getAsJsonObject().get("time").getAsLong();
                        ssid = entry.getKey();
                    }
            }
        confirmQrSession(ssid, "1".equals(q.get("agree")));
        Server.send(exchange, 200, "application/json", "{\"result\":" + (ssid == null ? 0 : 1) + "}");
    }

    private static JsonObject qrSession(String ssid) throws IOException {
        JsonObject qr = load("qr.json");
        if (ssid == null || !qr.has(ssid))
            return null;
        JsonObject s = qr.getAsJsonObject(ssid);
        return System.currentTimeMillis() - s.get("time").getAsLong() > CODE_LIFETIME_MS ? null : s;
    }

    private static JsonObject qrCheck(Map<String, String> f) throws IOException {
        JsonObject s = qrSession(f.get("ssid"));
        JsonObject reply = new JsonObject();
        if (s == null) {
            reply.addProperty("result", 0);
            reply.addProperty("errcode", 69);
        } else if (s.has("device") && !str(s, "device").equals(f.get("device"))) {
            reply.addProperty("result", 0);
            reply.addProperty("errcode", 70);
        } else {
            s.addProperty("device", f.get("device"));
            JsonObject qr = load("qr.json");
            qr.add(f.get("ssid"), s);
            save("qr.json", qr);
            reply.addProperty("result", 1);
        }
        return reply;
    }

    private static JsonObject qrStatus(Map<String, String> f) throws IOException {
        JsonObject s = qrSession(f.get("ssid"));
        JsonObject reply = new JsonObject();
        reply.addProperty("result", 1);
        reply.addProperty("qrc_status", s == null ? 3 : s.get("status").getAsInt());
        return reply;
    }

    private static JsonObject qrInfo(Map<String, String> f) throws IOException {
        JsonObject s = qrSession(f.get("ssid"));
        JsonObject reply = new JsonObject();
        JsonObject user = s == null || s.get("status").getAsInt() != 2 ? null : findUser(load("users.json"), str(s, "account"));
        if (user == null) {
            reply.addProperty("result", 0);
            reply.addProperty("is_valid", 0);
            return reply;
        }
        reply.addProperty("result", 1);
        reply.addProperty("is_valid", 1);
        reply.addProperty("uid", str(user, "uid"));
        reply.addProperty("token", str(user, "token"));
        return reply;
    }

    // ---- pages and reports

    private static void oauthPage(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> q = parse(uri.getRawQuery());
        String command = q.getOrDefault("command", "sns");
        String callback = q.getOrDefault("callback", "mx://account/oauth.php");
        String id = Integer.toHexString(command.hashCode() & 0xffffff);
        String network = command.replaceAll("RequestToken(V2)?$", "").toLowerCase();  // TwitterRequestToken: twitter
        String link = callback + "?sns_id=" + id + "&sns_type=" + network + "&sns_key=k" + id
                + "&account=" + network + "_user_" + id + "&nickname=" + network + "%20user";
        Server.send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Sign in with " + command
                + "</h1><a id=\"authorize\" href=\"" + link + "\">Authorize</a></body></html>");
    }

    private static void loginReport(HttpExchange exchange) throws IOException {
        byte[] body = Server.read(exchange);
        synchronized (LOCK) {
            File log = new File(dir(), "reports.log");
            Files.write(log.toPath(), (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
        Server.send(exchange, 200, "application/json", "{\"result\":1}");
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonArray array(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values)
            a.add(v);
        return a;
    }
}
