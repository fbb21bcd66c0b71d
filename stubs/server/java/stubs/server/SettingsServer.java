package stubs.server;

import static stubs.server.NotesServer.request;
import static stubs.server.PasswordServer.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

/**
 * The servers of settings, update, statistics, sync-stat and alias mail:
 * <ul>
 * <li>mm.acmebrowser-&lt;cn|com&gt;.example/mxbrowser/update.jsp?version_code=&amp;language=: the update XML
 * built from what stubs/server/update holds: release.properties (version_code, apk, changelog) gives
 * the &lt;version&gt; entry when it is newer than the asking client's version_code; every file in
 * stubs/server/update/resources/ is a &lt;resource&gt; (name = file name without extension, version =
 * its size-and-date stamp); the ad-block .so is a &lt;remotefile&gt;. The files are served from
 * .../mxbrowser/download/&lt;name&gt;; downloads.example/so/&lt;name&gt; serves the .so.</li>
 * <li>stats-&lt;cn|global&gt;.example/phone-1/online?...&amp;vrf=: 200 when vrf = md5(url before
 * "&amp;vrf=" + key), 403 otherwise; each accepted ping is appended to stats/online.log.
 * g.telemetry.example/stats/enc?keyid=&amp;data=: the install report, appended to stats/install.log.
 * u.telemetry.example/stats/: UEIP events, appended to stats/ueip.log.</li>
 * <li>sync-stat.&lt;cn|com&gt;.example/sync-stat/sync/v1/up and /get: per user (base.uid) the last
 * {s_plat, s_app, s_ver, s_t, s_stat} per app, in sync-stat/&lt;uid&gt;.json.</li>
 * <li>mobile-conf.&lt;cn|com&gt;.example/mobile-conf/v1/...: the news channel list, whole-data sync
 * as TotalSyncHelper speaks it (PasswordServer.routeSync, service "newschannel").</li>
 * <li>client.mailservice.example: alias mail. Headers fmail-id (uid), fmail-app, fmail-c (device),
 * fmail-k (token) are required (1001 without). /pub/hosts; /v1/user/info?uid=; /v1/addr/list?uid&amp;skip&amp;limit;
 * POST /v1/addr/update {uid, alias, enable}: creates the alias on first use (1005 invalid alias,
 * 4001 more than 10 aliases), otherwise switches it on or off. Kept in fakemail/&lt;uid&gt;.json.</li>
 * </ul>
 * Register with {@link #register()}.
 */
public final class SettingsServer {

    static final String STATS_KEY = "STATS_SIGN_KEY_PLACEHOLDER";
    private static final int MAX_ALIASES = 10;
    /** Interned, so every class loader's copy of this class shares the lock. */
    private static final Object LOCK = "stubs.server.SettingsServer.lock".intern();

    private SettingsServer() {
    }

    public static void register() {
        for (String region : new String[] {"cn", "com"}) {
            String host = "mm.acmebrowser-" + region + ".example";
            Server.route(host, "/mxbrowser/update.jsp", e -> update(e, host));
            Server.route(host, "/mxbrowser/download/", SettingsServer::download);
            Server.route("sync-stat." + region + ".example", "/sync-stat/sync/v1/up", SettingsServer::syncStatUp);
            Server.route("sync-stat." + region + ".example", "/sync-stat/sync/v1/get", SettingsServer::syncStatGet);
            PasswordServer.routeSync("mobile-conf." + region + ".example", "/mobile-conf", "newschannel");
        }
        Server.route("downloads.example", "/so/", SettingsServer::download);
        Server.route("stats-cn.example", "/phone-1/online", SettingsServer::online);
        Server.route("stats-global.example", "/phone-1/online", SettingsServer::online);
        Server.route("g.telemetry.example", "/stats/enc", e -> appendLog(e, "install.log"));
        Server.route("u.telemetry.example", "/stats/", e -> appendLog(e, "ueip.log"));
        Server.route("client.mailservice.example", "/pub/hosts", SettingsServer::pubHosts);
        Server.route("client.mailservice.example", "/v1/user/info", SettingsServer::mailUser);
        Server.route("client.mailservice.example", "/v1/addr/list", SettingsServer::mailList);
        Server.route("client.mailservice.example", "/v1/addr/update", SettingsServer::mailUpdate);
    }

    // ---- plumbing

    private static File dir(String name) {
        File dir = new File(System.getProperty("server.dir", "target/server"), name);
        dir.mkdirs();
        return dir;
    }

    /** stubs/server/&lt;name&gt;, next to the hosts file. */
    private static File dataDir(String name) {
        return new File(new File(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts")).getAbsoluteFile().getParentFile(), name);
    }

    private static JsonObject read(File file) throws IOException {
        if (!file.exists())
            return new JsonObject();
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void write(File file, JsonObject json) throws IOException {
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        return AccountServer.parse(exchange.getRequestURI().getRawQuery());
    }

    private static void appendLog(HttpExchange exchange, String name) throws IOException {
        String line = exchange.getRequestURI() + " " + new String(Server.read(exchange), StandardCharsets.UTF_8) + "\n";
        synchronized (LOCK) {
            Files.write(new File(dir("stats"), name).toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        Server.send(exchange, 200, "text/plain", "ok");
    }

    // ---- update

    private static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void update(HttpExchange exchange, String host) throws IOException {
        Map<String, String> q = query(exchange);
        int clientVersion = parseInt(q.get("version_code"));
        String base = "http://" + host + "/mxbrowser/download/";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n");
        java.util.Properties release = new java.util.Properties();
        File props = new File(dataDir("update"), "release.properties");
        if (props.exists()) {
            try (java.io.InputStream in = new java.io.FileInputStream(props)) {
                release.load(in);
            }
        }
        int version = parseInt(release.getProperty("version_code", "0"));
        if (version > clientVersion) {
            xml.append("  <version>\n    <item name=\"browser\" package=\"com.mx.garralia\" url=\"")
                    .append(xmlEscape(base + release.getProperty("apk", "mxbrowser.apk"))).append("\" version=\"")
                    .append(version).append("\" autoupdate=\"").append(release.getProperty("autoupdate", "0")).append("\" />\n")
                    .append("    <item name=\"message\" url=\"")
                    .append(xmlEscape(base + release.getProperty("changelog", "changelog.txt"))).append("\" />\n  </version>\n");
        }
        File[] resources = new File(dataDir("update"), "resources").listFiles();
        xml.append("  <resource>\n");
        if (resources != null) {
            java.util.Arrays.sort(resources);
            for (File res : resources) {
                String name = res.getName().replaceAll("\\.[^.]*$", "");
                long stamp = (res.lastModified() / 1000) % 100000 + res.length();
                xml.append("    <item name=\"").append(xmlEscape(name)).append("\" version=\"").append(stamp)
                        .append("\" url=\"").append(xmlEscape(base + "resources/" + res.getName())).append("\" />\n");
            }
        }
        xml.append("  </resource>\n");
        File so = new File(dataDir("update"), "libadblockplus-jni.so");
        if (so.exists()) {
            xml.append("  <remotefile>\n    <item filename=\"libadblockplus-jni.so\" version=\"1\" url=\"https://downloads.example/so/libadblockplus-jni.so\" file_md5=\"")
                    .append(AccountServer.md5(new String(Files.readAllBytes(so.toPath()), StandardCharsets.ISO_8859_1))).append("\" dest_dir=\"mx_so\" />\n  </remotefile>\n");
        }
        xml.append("</update>\n");
        Server.send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.indexOf(path.startsWith("/so/") ? "/so/" : "/download/") + (path.startsWith("/so/") ? 4 : 10));
        File file = new File(dataDir("update"), name.replace("..", ""));
        if (!file.isFile()) {
            Server.send(exchange, 404, "text/plain", "not found");
            return;
        }
        Server.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    // ---- statistics

    private static void online(HttpExchange exchange) throws IOException {
        String url = (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "") + exchange.getRequestURI().getRawPath()
                + "?" + exchange.getRequestURI().getRawQuery();
        int at = url.lastIndexOf("&vrf=");
        boolean signed = at > 0 && AccountServer.md5(url.substring(0, at) + STATS_KEY).equals(url.substring(at + 5));
        if (signed)
            appendLog(exchange, "online.log");
        else
            Server.send(exchange, 403, "text/plain", "bad vrf");
    }

    // ---- sync-stat

    private static String uid(JsonObject request) {
        JsonObject base = request.getAsJsonObject("base");
        return base != null && base.has("uid") ? base.get("uid").getAsString().replaceAll("[^A-Za-z0-9_.-]", "_") : "";
    }

    private static void syncStatUp(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        String uid = uid(request);
        JsonObject param = request.getAsJsonObject("param");
        if (uid.isEmpty() || param == null || !param.has("s_app")) {
            reply(exchange, 1, null);
            return;
        }
        synchronized (LOCK) {
            File file = new File(dir("sync-stat"), uid + ".json");
            JsonObject stats = read(file);
            stats.add(param.get("s_app").getAsString(), param);
            write(file, stats);
        }
        reply(exchange, 0, null);
    }

    private static void syncStatGet(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        String uid = uid(request);
        JsonArray data = new JsonArray();
        synchronized (LOCK) {
            JsonObject stats = read(new File(dir("sync-stat"), uid + ".json"));
            JsonObject param = request.getAsJsonObject("param");
            JsonArray wanted = param != null && param.has("b_list") ? param.getAsJsonArray("b_list") : new JsonArray();
            for (JsonElement element : wanted) {
                String app = element.getAsJsonObject().get("s_app").getAsString();
                if (stats.has(app))
                    data.add(stats.get(app));
            }
        }
        JsonObject fields = new JsonObject();
        fields.add("data", data);
        reply(exchange, 0, fields);
    }

    // ---- alias mail

    private static void mail(HttpExchange exchange, int code, String msg, JsonObject result) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        if (result != null)
            reply.add("result", result);
        Server.send(exchange, 200, "application/json", reply.toString());
    }

    private static boolean hasHeaders(HttpExchange exchange) {
        for (String h : new String[] {"fmail-id", "fmail-app", "fmail-c", "fmail-k"}) {
            String v = exchange.getRequestHeaders().getFirst(h);
            if (v == null || v.isEmpty())
                return false;
        }
        return true;
    }

    private static File mailFile(String uid) {
        return new File(dir("fakemail"), uid.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
    }

    private static JsonObject mailUserRecord(String uid) throws IOException {
        JsonObject user = read(mailFile(uid));
        if (!user.has("name")) {
            user.addProperty("name", "u" + uid);
            user.addProperty("real", AccountServer.email(uid));  // aliases forward to the account's e-mail
            user.addProperty("pin", "");
            user.addProperty("fwd", "");
            user.addProperty("active", true);
            user.add("aliases", new JsonObject());
        }
        return user;
    }

    private static void pubHosts(HttpExchange exchange) throws IOException {
        JsonObject result = new JsonObject();
        result.add("mail_domains", AccountServer.array("maildomain.example"));
        result.addProperty("api_read", "https://client.mailservice.example");
        result.addProperty("api_write", "https://client.mailservice.example");
        mail(exchange, 0, "ok", result);
    }

    private static void mailUser(HttpExchange exchange) throws IOException {
        if (!hasHeaders(exchange)) {
            mail(exchange, 1001, "missing parameters", null);
            return;
        }
        String uid = query(exchange).get("uid");
        JsonObject result;
        synchronized (LOCK) {
            result = mailUserRecord(uid).deepCopy();
        }
        result.remove("aliases");
        mail(exchange, 0, "ok", result);
    }

    private static void mailList(HttpExchange exchange) throws IOException {
        if (!hasHeaders(exchange)) {
            mail(exchange, 1001, "missing parameters", null);
            return;
        }
        Map<String, String> q = query(exchange);
        int skip = parseInt(q.get("skip"));
        int limit = q.containsKey("limit") ? parseInt(q.get("limit")) : 1000;
        JsonObject aliases;
        synchronized (LOCK) {
            aliases = mailUserRecord(q.get("uid")).getAsJsonObject("aliases");
        }
        JsonArray names = new JsonArray();
        int i = 0;
        for (Map.Entry<String, JsonElement> entry : aliases.entrySet()) {
            if (i++ < skip || names.size() >= limit)
                continue;
            JsonObject name = new JsonObject();
            name.addProperty("alias", entry.getKey());
            name.addProperty("enable", entry.getValue().getAsBoolean());
            names.add(name);
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", aliases.size());
        result.add("names", names);
        mail(exchange, 0, "ok", result);
    }

    private static void mailUpdate(HttpExchange exchange) throws IOException {
        if (!hasHeaders(exchange)) {
            mail(exchange, 1001, "missing parameters", null);
            return;
        }
        JsonObject request = request(exchange);
        String uid = request.has("uid") ? request.get("uid").getAsString() : "";
        String alias = request.has("alias") ? request.get("alias").getAsString() : "";
        boolean enable = !request.has("enable") || request.get("enable").getAsBoolean();
        if (uid.isEmpty() || !alias.matches("[a-z0-9][a-z0-9._-]{0,30}")) {
            mail(exchange, 1005, "invalid alias", null);
            return;
        }
        synchronized (LOCK) {
            JsonObject user = mailUserRecord(uid);
            JsonObject aliases = user.getAsJsonObject("aliases");
            if (!aliases.has(alias) && aliases.size() >= MAX_ALIASES) {
                mail(exchange, 4001, "too many aliases", null);
                return;
            }
            aliases.addProperty(alias, enable);
            write(mailFile(uid), user);
        }
        mail(exchange, 0, "ok", null);
    }
}
