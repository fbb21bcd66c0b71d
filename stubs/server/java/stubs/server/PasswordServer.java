/*
 * Serves the password manager's sync, device-record and static-file endpoints from files on disk;
 * every handler that reads or writes a user's files holds one lock, an interned string and so
 * shared by copies of this class in any class loader. An upload must run in order: pre_up stores a
 * session with the announced size in the service's meta file, each up_blk writes its bytes at the
 * given offset into that session's part file, and end_up drops the session, keeps the part as the
 * service data only when its length equals that size, and raises the version by one. A download
 * opens a session with pre_dl, reads byte ranges clipped to the stored data with dl_blk, and drops
 * the session with end_dl. An unknown session gives ret 1 in up_blk, end_up and dl_blk, and a size
 * mismatch gives ret 11, all inside HTTP 200 replies.
 */
package stubs.server;

import static stubs.server.NotesServer.request;
import static stubs.server.NotesServer.uid;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

/**
 * The password manager's servers (com.mx.garralia.pwdmaster, com.mx.garralia.f.pwdsync):
 * <ul>
 * <li>the whole-data sync services max5-ainfo-sync.&lt;region&gt;.example/max5-ainfo (account cards),
 * max5-pteinf-sync.&lt;region&gt;.example/max5-pteinf (private info) and
 * max5-fill-sync.example/&lt;region&gt;/max5-fill (saved website logins): /v1/ver/, /v1/pre_up/, /v1/up_blk/,
 * /v1/end_up/, /v1/pre_dl/, /v1/dl_blk/, /v1/end_dl/ as TotalSyncHelper speaks them. The uploaded data
 * is kept per user (base.uid) and service in {server.dir}/pwd/&lt;uid&gt;/&lt;service&gt;.data with its version
 * and update time (seconds) in &lt;service&gt;.json; a download returns exactly what was uploaded.</li>
 * <li>record.example.&lt;domain&gt;/appsrv/record/v1/set and /get: device records, kept per user in
 * records.json; get answers the records of the asked time window.</li>
 * <li>resources.example/autofill/auto_fill.json: the autofill signature file
 * (stubs/server/pwd/auto_fill.json).</li>
 * <li>www.pwdsite.example/password/p/&lt;lang&gt;/safeinfo.html: the help page, one for every lang (stubs/server/pwd/).</li>
 * </ul>
 * Register with {@link #register()}.
 */
public final class PasswordServer {

    private static final Object LOCK = "stubs.server.PasswordServer.lock".intern();
    private static final String[] REGIONS = {"cn", "com"};

    private PasswordServer() {
    }

    public static void register() {
        for (String region : REGIONS) {
            routeSync("max5-ainfo-sync." + region + ".example", "/max5-ainfo", "max5-ainfo");
            routeSync("max5-pteinf-sync." + region + ".example", "/max5-pteinf", "max5-pteinf");
            routeSync("max5-fill-sync.example", "/" + region + "/max5-fill", "max5-fill");
            Server.route("record.example." + region, "/appsrv/record/v1/set", PasswordServer::recordSet);
            Server.route("record.example." + region, "/appsrv/record/v1/get", PasswordServer::recordGet);
        }
        Server.route("resources.example", "/autofill/", exchange -> staticFile(exchange, "auto_fill.json", "application/json"));
        Server.route("www.pwdsite.example", "/password/p/", PasswordServer::helpPage);
    }

    static void routeSync(String host, String prefix, String service) {
        Server.route(host, prefix + "/v1/ver/", exchange -> version(exchange, service));
        Server.route(host, prefix + "/v1/pre_up/", exchange -> preUpload(exchange, service));
        Server.route(host, prefix + "/v1/up_blk/", exchange -> uploadBlock(exchange, service));
        Server.route(host, prefix + "/v1/end_up/", exchange -> endUpload(exchange, service));
        Server.route(host, prefix + "/v1/pre_dl/", exchange -> preDownload(exchange, service));
        Server.route(host, prefix + "/v1/dl_blk/", exchange -> downloadBlock(exchange, service));
        Server.route(host, prefix + "/v1/end_dl/", exchange -> endDownload(exchange, service));
    }

    // ---- store

    static File userDir(String uid) {
        File dir = new File(new File(System.getProperty("server.dir", "target/server"), "pwd"),
                uid.replaceAll("[^A-Za-z0-9_.-]", "_"));
        dir.mkdirs();
        return dir;
    }

    private static File dataDir() {
        return new File(new File(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts")).getAbsoluteFile().getParentFile(), "pwd");
    }

    private static JsonObject readJson(File file, JsonObject fallback) throws IOException {
        if (!file.exists())
            return fallback;
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void writeJson(File file, JsonObject json) throws IOException {
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject meta(String uid, String service) throws IOException {
        JsonObject fresh = new JsonObject();
        fresh.addProperty("version", 0);
        fresh.addProperty("update_time", 0);
        fresh.add("sessions", new JsonObject());
        return readJson(new File(userDir(uid), service + ".json"), fresh);
    }

    private static void saveMeta(String uid, String service, JsonObject meta) throws IOException {
        writeJson(new File(userDir(uid), service + ".json"), meta);
    }

    // ---- replies

    static void reply(HttpExchange exchange, int ret, JsonObject fields) throws IOException {
        JsonObject reply = fields == null ? new JsonObject() : fields;
        JsonObject retmsg = new JsonObject();
        retmsg.addProperty("ret", ret);
        reply.add("retmsg", retmsg);
        Server.send(exchange, 200, "application/json", reply.toString());
    }

    // ---- whole-data sync

    private static void version(HttpExchange exchange, String service) throws IOException {
        JsonObject request = request(exchange);
        synchronized (LOCK) {
            JsonObject meta = meta(uid(request), service);
            JsonObject fields = new JsonObject();
            fields.add("version", meta.get("version"));
            fields.add("update_time", meta.get("update_time"));
            reply(exchange, 0, fields);
        }
    }

    private static void preUpload(HttpExchange exchange, String service) throws IOException {
        JsonObject request = request(exchange);
        String uid = uid(request);
        synchronized (LOCK) {
            JsonObject meta = meta(uid, service);
            String session = UUID.randomUUID().toString().replace("-", "");
            JsonObject s = new JsonObject();
            s.addProperty("size", request.has("size") ? request.get("size").getAsLong() : 0);
            s.addProperty("md5", request.has("md5") ? request.get("md5").getAsString() : "");
            meta.getAsJsonObject("sessions").add(session, s);
            saveMeta(uid, service, meta);
            new File(userDir(uid), service + "." + session).delete();
            JsonObject fields = new JsonObject();
            fields.addProperty("session", session);
            reply(exchange, 0, fields);
        }
    }

    private static void uploadBlock(HttpExchange exchange, String service) throws IOException {
        JsonObject request = request(exchange);
        String uid = uid(request);
        String session = request.get("session").getAsString();
        int begin = request.get("begin").getAsInt();
        byte[] part = Base64.getMimeDecoder().decode(request.get("data").getAsString());
        synchronized (LOCK) {
            JsonObject meta = meta(uid, service);
            if (!meta.getAsJsonObject("sessions").has(session)) {
                reply(exchange, 1, null);
                return;
            }
            File file = new File(userDir(uid), service + "." + session);
            byte[] old = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            byte[] joined = new byte[Math.max(old.length, begin + part.length)];
            System.arraycopy(old, 0, joined, 0, old.length);
            System.arraycopy(part, 0, joined, begin, part.length);
            Files.write(file.toPath(), joined);
            reply(exchange, 0, null);
        }
    }

    private static void endUpload(HttpExchange exchange, String service) throws IOException {
        JsonObject request = request(exchange);
        String uid = uid(request);
        String session = request.get("session").getAsString();
        synchronized (LOCK) {
            JsonObject meta = meta(uid, service);
            JsonElement s = meta.getAsJsonObject("sessions").remove(session);
            if (s == null) {
                reply(exchange, 1, null);
                return;
            }
            File part = new File(userDir(uid), service + "." + session);
            byte[] data = part.exists() ? Files.readAllBytes(part.toPath()) : new byte[0];
            part.delete();
            if (data.length != s.getAsJsonObject().get("size").getAsLong()) {
                saveMeta(uid, service, meta);
                reply(exchange, 11, null);
                return;
            }
            Files.write(new File(userDir(uid), service + ".data").toPath(), data);
            int version = meta.get("version").getAsInt() + 1;
            long now = System.currentTimeMillis() / 1000;
            meta.addProperty("version", version);
            meta.addProperty("update_time", now);
            saveMeta(uid, service, meta);
            JsonObject fields = new JsonObject();
            fields.addProperty("version", version);
            fields.addProperty("update_time", now);
            reply(exchange, 0, fields);
        }
    }

    private static void preDownload(HttpExchange exchange, String service) throws IOException {
        JsonObject request = request(exchange);
        String uid = uid(request);
        synchronized (LOCK) {
            JsonObject meta = meta(uid, service);
            File data = new File(userDir(uid), service + ".data");
            String session = UUID.randomUUID().toString().replace("-", "");
            JsonObject s = new JsonObject();
            s.addProperty("download", true);
            meta.getAsJsonObject("sessions").add(session, s);
            saveMeta(uid, service, meta);
            JsonObject fields = new JsonObject();
            fields.addProperty("session", session);
            fields.addProperty("size", data.exists() ? data.length() : 0);
            fields.add("version", meta.get("version"));
            reply(exchange, 0, fields);
        }
    }

    private static void downloadBlock(HttpExchange exchange, String service) throws IOException {
        JsonObject request = request(exchange);
        String uid = uid(request);
        String session = request.get("session").getAsString();
        synchronized (LOCK) {
            JsonObject meta = meta(uid, service);
            if (!meta.getAsJsonObject("sessions").has(session)) {
                reply(exchange, 1, null);
                return;
            }
            File file = new File(userDir(uid), service + ".data");
            byte[] data = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            int begin = (int) Math.min(data.length, request.get("begin").getAsLong());
            int end = (int) Math.min(data.length, request.get("end").getAsLong());
            byte[] part = new byte[Math.max(0, end - begin)];
            System.arraycopy(data, begin, part, 0, part.length);
            JsonObject fields = new JsonObject();
            fields.addProperty("data", Base64.getEncoder().encodeToString(part));
            reply(exchange, 0, fields);
        }
    }

    private static void endDownload(HttpExchange exchange, String service) throws IOException {
        JsonObject request = request(exchange);
        String uid = uid(request);
        synchronized (LOCK) {
            JsonObject meta = meta(uid, service);
            meta.getAsJsonObject("sessions").remove(request.get("session").getAsString());
            saveMeta(uid, service, meta);
            reply(exchange, 0, null);
        }
    }

    // ---- device records

    private static void recordSet(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        String uid = uid(request);
        synchronized (LOCK) {
            File file = new File(userDir(uid), "records.json");
            JsonObject stored = readJson(file, new JsonObject());
            JsonArray records = stored.has("data") ? stored.getAsJsonArray("data") : new JsonArray();
            JsonElement param = request.get("param");
            if (param != null && param.isJsonArray())
                for (JsonElement record : param.getAsJsonArray())
                    records.add(record);
            stored.add("data", records);
            writeJson(file, stored);
            JsonObject reply = new JsonObject();
            reply.addProperty("ret", 0);
            Server.send(exchange, 200, "application/json", reply.toString());
        }
    }

    private static void recordGet(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        String uid = uid(request);
        JsonObject param = request.getAsJsonObject("param");
        long begin = param != null && param.has("begin") ? param.get("begin").getAsLong() : 0;
        long end = param != null && param.has("end") ? param.get("end").getAsLong() : Long.MAX_VALUE;
        synchronized (LOCK) {
            JsonObject stored = readJson(new File(userDir(uid), "records.json"), new JsonObject());
            JsonArray data = new JsonArray();
            if (stored.has("data"))
                for (JsonElement element : stored.getAsJsonArray("data")) {
                    JsonObject record = element.getAsJsonObject();
                    long t = record.has("_t") ? record.get("_t").getAsLong() : 0;
                    /* _t may come in milliseconds or seconds */
                    long seconds = t > 100000000000L ? t / 1000 : t;
                    if (seconds >= begin && seconds <= end)
                        data.add(record);
                }
            JsonObject reply = new JsonObject();
            reply.addProperty("ret", 0);
            JsonObject retmsg = new JsonObject();
            retmsg.addProperty("ret", 0);
            reply.add("retmsg", retmsg);
            reply.add("data", data);
            Server.send(exchange, 200, "application/json", reply.toString());
        }
    }

    // ---- files

    private static void staticFile(HttpExchange exchange, String name, String type) throws IOException {
        File file = new File(dataDir(), name);
        if (!file.exists()) {
            Server.send(exchange, 404, "text/plain", "no " + name);
            return;
        }
        Server.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void helpPage(HttpExchange exchange) throws IOException {
        staticFile(exchange, "safeinfo.html", "text/html; charset=utf-8");
    }
}
