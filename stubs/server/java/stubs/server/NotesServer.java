/*
 * Keeps each user's notes, note bodies and images in files under {server.dir}/notes and answers
 * the notes, resource and old-bookmark routes from those files. It is a small local store rather
 * than a hosted service. Space is a fixed 1 GiB per user. Search is a case-insensitive substring
 * match over the name, the summary and the stored body text. Share links are built on a fixed host
 * name.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The notes servers (com.mx.garralia.note): what is uploaded is kept per user (base.uid) in
 * {server.dir}/notes/&lt;uid&gt;/ (state.json with the version and the entries, bodies/&lt;uuid&gt;,
 * res/&lt;resid&gt;), and answered back from there.
 * <ul>
 * <li>mole.&lt;domain&gt;.notes.example/mole/library/v1: get_version, metas, meta, create, modify, delete,
 * pre_up, up_blk/&lt;sid&gt;, end_up/&lt;sid&gt;, pre_dl, dl_blk/&lt;sid&gt;, end_dl/&lt;sid&gt;, search, share. Every
 * change raises the user's version and stamps it on the entry as "rv". Codes: 4 the entry changed on
 * the server since the client's rv (conflict), 7 the body is stored already, 8 the entry exists
 * already, 15 deleting an unknown entry, 20 the total space is used up.</li>
 * <li>mole.vendor.&lt;domain&gt;.example/mole/library/v1/flow: f_total and f_used (stored body and image
 * bytes).</li>
 * <li>res-sync.&lt;domain&gt;.example/mole-res/res/v1: pre_up, up_blk (base64 text blocks), end_up (the
 * image's url); GET /mole-res/img/&lt;name&gt; serves the stored image.</li>
 * </ul>
 * <li>bookmark.sync.vendor.&lt;domain&gt;.example (the old bookmark store the notes import reads):
 * /v1/ver/&lt;uid&gt; answers the version of the stored favorites ({server.dir}/notes/&lt;uid&gt;/bookmarks.xml,
 * version in bookmarks.version; 0 when none), /v1/pre_dl/&lt;uid&gt; a session, /v1/dl_blk/&lt;uid&gt;/&lt;sid&gt; the
 * stored XML, zlib-deflated.</li>
 * A new user starts at version 3 (root, trash and shortcut folders). Register with {@link #register()}.
 */
public final class NotesServer {

    /** Total note space per user. */
    static final long TOTAL_SPACE = 1024L * 1024 * 1024;
    private static final int MAX_BLOCK = 64 * 1024;
    /** Interned, so every class loader's copy of this class shares the lock. */
    private static final Object LOCK = "stubs.server.NotesServer.lock".intern();
    private static final String[] DOMAINS = {"cn", "com"};

    private NotesServer() {
    }

    public static void register() {
        for (String domain : DOMAINS) {
            String mole = "mole." + domain + ".notes.example";
            String base = "/mole/library/v1/";
            Server.route(mole, base + "get_version", NotesServer::getVersion);
            Server.route(mole, base + "metas", NotesServer::metas);
            Server.route(mole, base + "meta", NotesServer::meta);
            Server.route(mole, base + "create", NotesServer::create);
            Server.route(mole, base + "modify", NotesServer::modify);
            Server.route(mole, base + "delete", NotesServer::delete);
            Server.route(mole, base + "pre_up", NotesServer::preUpload);
            Server.route(mole, base + "up_blk/", NotesServer::uploadBlock);
            Server.route(mole, base + "end_up/", NotesServer::endUpload);
            Server.route(mole, base + "pre_dl", NotesServer::preDownload);
            Server.route(mole, base + "dl_blk/", NotesServer::downloadBlock);
            Server.route(mole, base + "end_dl/", NotesServer::endDownload);
            Server.route(mole, base + "search", NotesServer::search);
            Server.route(mole, base + "share", NotesServer::share);
            Server.route("mole.vendor." + domain + ".example", base + "flow", NotesServer::flow);
            String res = "res-sync." + domain + ".example";
            Server.route(res, "/mole-res/res/v1/pre_up", NotesServer::resPreUpload);
            Server.route(res, "/mole-res/res/v1/up_blk/", NotesServer::resUploadBlock);
            Server.route(res, "/mole-res/res/v1/end_up/", NotesServer::resEndUpload);
            Server.route(res, "/mole-res/img/", NotesServer::resImage);
            String bookmarks = "bookmark.sync.vendor." + domain + ".example";
            Server.route(bookmarks, "/v1/ver/", NotesServer::bookmarkVersion);
            Server.route(bookmarks, "/v1/pre_dl/", NotesServer::bookmarkPreDownload);
            Server.route(bookmarks, "/v1/dl_blk/", NotesServer::bookmarkDownload);
        }
    }

    // ---- the store

    static File storeDir() {
        File dir = new File(System.getProperty("server.dir", "target/server"), "notes");
        dir.mkdirs();
        return dir;
    }

    /** One user's entries and version, kept in state.json; sessions live here too while open. */
    static final class Store {
        final File dir;
        JsonObject state;

        Store(String uid) throws IOException {
            dir = new File(storeDir(), uid.replaceAll("[^A-Za-z0-9_.-]", "_"));
            new File(dir, "bodies").mkdirs();
            new File(dir, "res").mkdirs();
            File file = new File(dir, "state.json");
            if (file.exists()) {
                state = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            } else {
                state = new JsonObject();
                state.addProperty("version", 3);
                state.add("entries", new JsonObject());
                // the account's fixed folders, versions 1 to 3: root, trash, shortcut root (a first pull that
                // reaches version 3 brings the default notes in)
                String[] fixed = {"00000001-0000-0000-0000-000000000000", "00000002-0000-0000-0000-000000000000", "00000003-0000-0000-0000-000000000000"};
                for (int i = 0; i < fixed.length; i++) {
                    JsonObject folder = JsonParser.parseString("{\"pid\":\"-1\",\"fn\":\"\",\"fh\":\"\",\"ft\":0,\"et\":0,\"fs\":0,\"ns\":0,\"op\":1,\"ct\":0,\"mt\":0}").getAsJsonObject();
                    folder.addProperty("uuid", fixed[i]);
                    folder.addProperty("rv", i + 1);
                    state.getAsJsonObject("entries").add(fixed[i], folder);
                }
                state.add("sessions", new JsonObject());
                state.add("resources", new JsonObject());
            }
        }

        void save() throws IOException {
            Files.write(new File(dir, "state.json").toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        }

        int version() {
            return state.get("version").getAsInt();
        }

        int nextVersion() {
            int v = version() + 1;
            state.addProperty("version", v);
            return v;
        }

        JsonObject entries() {
            return state.getAsJsonObject("entries");
        }

        JsonObject entry(String uuid) {
            JsonElement e = entries().get(uuid);
            return e == null ? null : e.getAsJsonObject();
        }

        JsonObject sessions() {
            return state.getAsJsonObject("sessions");
        }

        JsonObject resources() {
            return state.getAsJsonObject("resources");
        }

        File body(String uuid) {
            return new File(new File(dir, "bodies"), uuid.replaceAll("[^A-Za-z0-9_-]", "_"));
        }

        File sessionFile(String sid) {
            return new File(dir, "session-" + sid);
        }

        File resource(String name) {
            return new File(new File(dir, "res"), name.replaceAll("[^A-Za-z0-9_.-]", "_"));
        }

        long usedSpace() {
            long used = 0;
            File[] files = new File(dir, "bodies").listFiles();
            if (files != null)
                for (File f : files)
                    used += f.length();
            files = new File(dir, "res").listFiles();
            if (files != null)
                for (File f : files)
                    used += f.length();
            return used;
        }
    }

    /** The session id names its user: "&lt;uid&gt;~&lt;random&gt;", so GET steps find the store. */
    private static String newSession(String uid) {
        return uid.replaceAll("[^A-Za-z0-9_.-]", "_") + "~" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Keeps a new session of that kind (with the entry's uuid and the entry sent, where given) in the
     * user's store, and answers its id and block size.
     */
    private static JsonObject openSession(Store store, String uid, String kind, String uuid, JsonObject entry) throws IOException {
        String sid = newSession(uid);
        JsonObject session = new JsonObject();
        session.addProperty("kind", kind);
        if (uuid != null)
            session.addProperty("uuid", uuid);
        if (entry != null)
            session.add("entry", entry);
        store.sessions().add(sid, session);
        store.sessionFile(sid).delete();
        store.save();
        JsonObject data = sessionData(sid);
        data.addProperty("max_block_size", MAX_BLOCK);
        return data;
    }

    /** The store of the session's user, or null (answered with code 1) when no such session is open. */
    private static Store sessionStore(HttpExchange exchange, String sid) throws IOException {
        Store store = new Store(uidOfSession(sid));
        if (store.sessions().has(sid))
            return store;
        reply(exchange, 1, null);
        return null;
    }

    private static JsonObject sessionData(String sid) {
        JsonObject data = new JsonObject();
        data.addProperty("session_id", sid);
        return data;
    }

    private static String uidOfSession(String sid) {
        int i = sid.indexOf('~');
        return i < 0 ? "" : sid.substring(0, i);
    }

    // ---- replies

    static JsonObject request(HttpExchange exchange) throws IOException {
        String body = new String(Server.read(exchange), StandardCharsets.UTF_8);
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    static String uid(JsonObject request) {
        JsonObject base = request.getAsJsonObject("base");
        return base != null && base.has("uid") ? base.get("uid").getAsString() : "";
    }

    private static JsonObject param(JsonObject request) {
        JsonObject param = request.getAsJsonObject("param");
        return param == null ? new JsonObject() : param;
    }

    private static void reply(HttpExchange exchange, int ret, JsonElement data) throws IOException {
        send(exchange, ret, new JsonObject(), data);
    }

    /** A list of entries (metas, search): "more" and "cur_ver" stand beside "data". */
    private static void listReply(HttpExchange exchange, boolean more, int curVer, JsonArray data) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("more", more);
        reply.addProperty("cur_ver", curVer);
        send(exchange, 0, reply, data);
    }

    private static void send(HttpExchange exchange, int ret, JsonObject reply, JsonElement data) throws IOException {
        JsonObject retmsg = new JsonObject();
        retmsg.addProperty("ret", ret);
        reply.add("retmsg", retmsg);
        if (data != null)
            reply.add("data", data);
        Server.send(exchange, 200, "application/json", reply.toString());
    }

    private static String md5Upper(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                sb.append(String.format(Locale.ENGLISH, "%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null)
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    map.put(pair.substring(0, i), pair.substring(i + 1));
            }
        return map;
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static List<JsonObject> sortedEntries(Store store) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : store.entries().entrySet())
            list.add(e.getValue().getAsJsonObject());
        list.sort((a, b) -> Integer.compare(a.get("rv").getAsInt(), b.get("rv").getAsInt()));
        return list;
    }

    private static boolean isDeleted(JsonObject entry) {
        return entry.has("op") && entry.get("op").getAsInt() == 3;
    }

    /** Copies what the client sent and stamps it with the new version. */
    private static JsonObject stamp(JsonObject entry, int version) {
        JsonObject stored = entry.deepCopy();
        stored.addProperty("rv", version);
        return stored;
    }

    // ---- mole

    private static void getVersion(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        synchronized (LOCK) {
            Store store = new Store(uid(request));
            JsonObject data = new JsonObject();
            data.addProperty("version", store.version());
            reply(exchange, 0, data);
        }
    }

    private static void metas(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        JsonObject param = param(request);
        int local = param.has("local_version") ? param.get("local_version").getAsInt() : 0;
        boolean includeDeleted = !param.has("include_del") || param.get("include_del").getAsBoolean();
        int count = param.has("count") ? param.get("count").getAsInt() : 100;
        synchronized (LOCK) {
            Store store = new Store(uid(request));
            JsonArray data = new JsonArray();
            boolean more = false;
            int curVer = store.version();
            for (JsonObject entry : sortedEntries(store)) {
                if (entry.get("rv").getAsInt() <= local)
                    continue;
                if (!includeDeleted && isDeleted(entry))
                    continue;
                if (data.size() == count) {
                    more = true;
                    break;
                }
                data.add(entry);
            }
            if (more)
                curVer = data.get(data.size() - 1).getAsJsonObject().get("rv").getAsInt();
            listReply(exchange, more, curVer, data);
        }
    }

    private static void meta(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        String uuid = param(request).get("uuid").getAsString();
        synchronized (LOCK) {
            JsonObject entry = new Store(uid(request)).entry(uuid);
            if (entry == null)
                reply(exchange, 15, null);
            else
                reply(exchange, 0, entry);
        }
    }

    /** Answers 4 (conflict) with the server's rv when the client's rv is not the stored entry's. */
    private static boolean conflict(HttpExchange exchange, String uuid, JsonObject existing, int clientRv) throws IOException {
        int rv = existing.get("rv").getAsInt();
        if (rv == clientRv)
            return false;
        reply(exchange, 4, versionData(uuid, rv));
        return true;
    }

    private static JsonObject versionData(String uuid, int rv) {
        JsonObject data = new JsonObject();
        data.addProperty("uuid", uuid);
        data.addProperty("rv", rv);
        return data;
    }

    private static void create(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        JsonObject entry = param(request).getAsJsonObject("entry");
        String uuid = entry.get("uuid").getAsString();
        synchronized (LOCK) {
            Store store = new Store(uid(request));
            JsonObject existing = store.entry(uuid);
            if (existing != null && !isDeleted(existing)) {
                reply(exchange, 8, versionData(uuid, existing.get("rv").getAsInt()));
                return;
            }
            int v = store.nextVersion();
            JsonObject stored = stamp(entry, v);
            stored.addProperty("op", 1);
            store.entries().add(uuid, stored);
            store.save();
            reply(exchange, 0, versionData(uuid, v));
        }
    }

    private static void modify(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        JsonObject entry = param(request).getAsJsonObject("entry");
        String uuid = entry.get("uuid").getAsString();
        int clientRv = entry.has("rv") ? entry.get("rv").getAsInt() : 0;
        synchronized (LOCK) {
            Store store = new Store(uid(request));
            JsonObject existing = store.entry(uuid);
            if (existing != null && conflict(exchange, uuid, existing, clientRv))
                return;
            int v = store.nextVersion();
            JsonObject stored = stamp(entry, v);
            stored.addProperty("op", 2);
            if (existing != null) {
                /* the body is changed by pre_up/end_up, not by a meta change */
                for (String key : new String[] {"fh", "fs", "ns"})
                    if (existing.has(key))
                        stored.add(key, existing.get(key));
                if (existing.has("share"))
                    stored.add("share", existing.get("share"));
            }
            store.entries().add(uuid, stored);
            store.save();
            reply(exchange, 0, versionData(uuid, v));
        }
    }

    private static void delete(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        JsonObject param = param(request);
        String uuid = param.get("uuid").getAsString();
        synchronized (LOCK) {
            Store store = new Store(uid(request));
            JsonObject existing = store.entry(uuid);
            if (existing == null || isDeleted(existing)) {
                reply(exchange, 15, null);
                return;
            }
            if (param.has("rv") && conflict(exchange, uuid, existing, param.get("rv").getAsInt()))
                return;
            int v = store.nextVersion();
            existing.addProperty("op", 3);
            existing.addProperty("rv", v);
            store.body(uuid).delete();
            store.save();
            reply(exchange, 0, versionData(uuid, v));
        }
    }

    private static void preUpload(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        JsonObject param = param(request);
        JsonObject entry = param.getAsJsonObject("entry");
        String uuid = entry.get("uuid").getAsString();
        String uid = uid(request);
        synchronized (LOCK) {
            Store store = new Store(uid);
            JsonObject existing = store.entry(uuid);
            String fh = entry.has("fh") ? entry.get("fh").getAsString() : "";
            if (existing != null && store.body(uuid).exists() && !fh.isEmpty()
                    && fh.equalsIgnoreCase(existing.has("fh") ? existing.get("fh").getAsString() : "")) {
                JsonObject data = versionData(uuid, existing.get("rv").getAsInt());
                data.add("entry", existing);
                reply(exchange, 7, data);
                return;
            }
            if ("update".equals(param.has("mode") ? param.get("mode").getAsString() : "") && existing != null
                    && entry.has("rv") && conflict(exchange, uuid, existing, entry.get("rv").getAsInt()))
                return;
            long size = entry.has("fs") ? entry.get("fs").getAsLong() : 0;
            if (store.usedSpace() + size > TOTAL_SPACE) {
                reply(exchange, 20, null);
                return;
            }
            JsonObject data = openSession(store, uid, "up", uuid, entry);
            data.addProperty("uuid", uuid);
            data.addProperty("rv", existing == null ? 0 : existing.get("rv").getAsInt());
            data.add("entry", existing == null ? entry : existing);
            reply(exchange, 0, data);
        }
    }

    private static void uploadBlock(HttpExchange exchange) throws IOException {
        String sid = lastSegment(exchange);
        JsonObject request = request(exchange);
        Map<String, String> q = query(exchange);
        long begin = Long.parseLong(q.getOrDefault("begin", "0"));
        byte[] block = gunzip(Base64.getMimeDecoder().decode(request.getAsJsonObject("data").get("block").getAsString()));
        synchronized (LOCK) {
            Store store = sessionStore(exchange, sid);
            if (store == null)
                return;
            File file = store.sessionFile(sid);
            byte[] old = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            byte[] joined = new byte[(int) Math.max(old.length, begin + block.length)];
            System.arraycopy(old, 0, joined, 0, old.length);
            System.arraycopy(block, 0, joined, (int) begin, block.length);
            Files.write(file.toPath(), joined);
            reply(exchange, 0, sessionData(sid));
        }
    }

    private static void endUpload(HttpExchange exchange) throws IOException {
        String sid = lastSegment(exchange);
        synchronized (LOCK) {
            Store store = new Store(uidOfSession(sid));
            JsonElement s = store.sessions().remove(sid);
            if (s == null) {
                reply(exchange, 1, null);
                return;
            }
            JsonObject session = s.getAsJsonObject();
            String uuid = session.get("uuid").getAsString();
            File file = store.sessionFile(sid);
            byte[] body = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            file.delete();
            Files.write(store.body(uuid).toPath(), body);
            JsonObject existing = store.entry(uuid);
            int v = store.nextVersion();
            JsonObject stored = stamp(existing != null ? existing : session.getAsJsonObject("entry"), v);
            JsonObject sent = session.getAsJsonObject("entry");
            for (Map.Entry<String, JsonElement> e : sent.entrySet())
                if (!e.getKey().equals("rv"))
                    stored.add(e.getKey(), e.getValue());
            stored.addProperty("fh", md5Upper(body));
            stored.addProperty("fs", body.length);
            if (!stored.has("op") || isDeleted(stored))
                stored.addProperty("op", existing == null ? 1 : 2);
            store.entries().add(uuid, stored);
            store.save();
            JsonObject data = versionData(uuid, v);
            data.add("entry", stored);
            reply(exchange, 0, data);
        }
    }

    private static void preDownload(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        String uuid = param(request).get("uuid").getAsString();
        String uid = uid(request);
        synchronized (LOCK) {
            Store store = new Store(uid);
            JsonObject entry = store.entry(uuid);
            if (entry == null || !store.body(uuid).exists()) {
                reply(exchange, 15, null);
                return;
            }
            byte[] body = Files.readAllBytes(store.body(uuid).toPath());
            JsonObject sent = entry.deepCopy();
            sent.addProperty("fs", body.length);
            sent.addProperty("fh", md5Upper(body));
            JsonObject data = openSession(store, uid, "down", uuid, null);
            data.add("entry", sent);
            reply(exchange, 0, data);
        }
    }

    private static void downloadBlock(HttpExchange exchange) throws IOException {
        String sid = lastSegment(exchange);
        Map<String, String> q = query(exchange);
        synchronized (LOCK) {
            Store store = sessionStore(exchange, sid);
            if (store == null)
                return;
            byte[] body = Files.readAllBytes(store.body(store.sessions().getAsJsonObject(sid).get("uuid").getAsString()).toPath());
            int begin = (int) Math.min(body.length, Long.parseLong(q.getOrDefault("begin", "0")));
            /* end is inclusive */
            int end = (int) Math.min(body.length - 1L, Long.parseLong(q.getOrDefault("end", String.valueOf(body.length - 1))));
            byte[] part = new byte[Math.max(0, end - begin + 1)];
            System.arraycopy(body, begin, part, 0, part.length);
            JsonObject data = sessionData(sid);
            data.addProperty("block", Base64.getEncoder().encodeToString(gzip(part)));
            reply(exchange, 0, data);
        }
    }

    private static void endDownload(HttpExchange exchange) throws IOException {
        String sid = lastSegment(exchange);
        synchronized (LOCK) {
            Store store = new Store(uidOfSession(sid));
            store.sessions().remove(sid);
            store.save();
            reply(exchange, 0, null);
        }
    }

    private static void search(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        String q = param(request).has("q") ? param(request).get("q").getAsString().toLowerCase(Locale.ROOT) : "";
        synchronized (LOCK) {
            Store store = new Store(uid(request));
            JsonArray data = new JsonArray();
            for (JsonObject entry : sortedEntries(store)) {
                if (isDeleted(entry))
                    continue;
                String text = (entry.has("fn") ? entry.get("fn").getAsString() : "") + " "
                        + (entry.has("sum") ? entry.get("sum").getAsString() : "");
                File body = store.body(entry.get("uuid").getAsString());
                if (body.exists())
                    text += " " + new String(Files.readAllBytes(body.toPath()), StandardCharsets.UTF_8);
                if (!q.isEmpty() && text.toLowerCase(Locale.ROOT).contains(q))
                    data.add(entry);
            }
            listReply(exchange, false, store.version(), data);
        }
    }

    private static void share(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        String uuid = param(request).get("uuid").getAsString();
        synchronized (LOCK) {
            Store store = new Store(uid(request));
            JsonObject entry = store.entry(uuid);
            if (entry == null) {
                reply(exchange, 15, null);
                return;
            }
            String sid = entry.has("share_id") ? entry.get("share_id").getAsString()
                    : UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            int v = store.nextVersion();
            entry.addProperty("share", 1);
            entry.addProperty("share_id", sid);
            entry.addProperty("rv", v);
            store.save();
            JsonObject data = versionData(uuid, v);
            data.addProperty("sid", sid);
            data.addProperty("surl", "https://www.notes.example/share/" + sid);
            reply(exchange, 0, data);
        }
    }

    private static void flow(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        synchronized (LOCK) {
            Store store = new Store(uid(request));
            JsonObject data = new JsonObject();
            data.addProperty("f_total", TOTAL_SPACE);
            data.addProperty("f_used", store.usedSpace());
            reply(exchange, 0, data);
        }
    }

    // ---- resources (images)

    private static void resPreUpload(HttpExchange exchange) throws IOException {
        JsonObject request = request(exchange);
        JsonObject entry = param(request).getAsJsonObject("entry");
        String uid = uid(request);
        synchronized (LOCK) {
            Store store = new Store(uid);
            long size = entry.has("fs") ? entry.get("fs").getAsLong() : 0;
            if (store.usedSpace() + size > TOTAL_SPACE) {
                reply(exchange, 20, null);
                return;
            }
            JsonObject data = openSession(store, uid, "res", null, entry);
            if (entry.has("resid"))
                data.add("resid", entry.get("resid"));
            reply(exchange, 0, data);
        }
    }

    private static void resUploadBlock(HttpExchange exchange) throws IOException {
        String sid = lastSegment(exchange);
        JsonObject request = request(exchange);
        String block = request.getAsJsonObject("data").get("block").getAsString();
        synchronized (LOCK) {
            Store store = sessionStore(exchange, sid);
            if (store == null)
                return;
            /* the blocks are pieces of one base64 text, joined in order */
            File file = store.sessionFile(sid);
            String old = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
            Files.write(file.toPath(), (old + block).getBytes(StandardCharsets.ISO_8859_1));
            reply(exchange, 0, sessionData(sid));
        }
    }

    private static void resEndUpload(HttpExchange exchange) throws IOException {
        String sid = lastSegment(exchange);
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        synchronized (LOCK) {
            String uid = uidOfSession(sid);
            Store store = new Store(uid);
            JsonElement s = store.sessions().remove(sid);
            if (s == null) {
                reply(exchange, 1, null);
                return;
            }
            JsonObject entry = s.getAsJsonObject().getAsJsonObject("entry");
            File file = store.sessionFile(sid);
            String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
            file.delete();
            byte[] image;
            try {
                image = Base64.getMimeDecoder().decode(text);
            } catch (IllegalArgumentException e) {
                image = text.getBytes(StandardCharsets.ISO_8859_1);
            }
            String hash = entry.has("resid") ? entry.get("resid").getAsString() : md5Upper(image);
            String mime = entry.has("resmime") ? entry.get("resmime").getAsString() : "image/jpeg";
            String ext = mime.contains("png") ? "png" : mime.contains("gif") ? "gif" : "jpg";
            String name = "MXRES_" + hash.toUpperCase(Locale.ROOT) + "-S_" + image.length + "-T_1." + ext;
            Files.write(store.resource(name).toPath(), image);
            JsonObject res = new JsonObject();
            res.addProperty("uid", uid);
            res.addProperty("mime", mime);
            store.resources().add(name, res);
            store.save();
            JsonObject data = new JsonObject();
            data.addProperty("resid", hash);
            data.addProperty("url", "https://" + host + "/mole-res/img/" + uid + "/" + name);
            data.addProperty("fs", image.length);
            reply(exchange, 0, data);
        }
    }

    private static void resImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/mole-res/img/".length());
        int slash = path.indexOf('/');
        if (slash < 0) {
            Server.send(exchange, 404, "text/plain", "no image");
            return;
        }
        synchronized (LOCK) {
            Store store = new Store(path.substring(0, slash));
            String name = path.substring(slash + 1);
            File file = store.resource(name);
            if (!file.exists()) {
                Server.send(exchange, 404, "text/plain", "no image " + name);
                return;
            }
            JsonElement res = store.resources().get(name);
            String mime = res == null ? "application/octet-stream" : res.getAsJsonObject().get("mime").getAsString();
            Server.send(exchange, 200, mime, Files.readAllBytes(file.toPath()));
        }
    }

    // ---- old bookmarks

    /** The uid is the path segment after /v1/&lt;step&gt;/. */
    private static String bookmarkUid(HttpExchange exchange, String step) {
        String rest = exchange.getRequestURI().getPath().substring(("/v1/" + step + "/").length());
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    private static void bookmarkVersion(HttpExchange exchange) throws IOException {
        Server.read(exchange);
        synchronized (LOCK) {
            Store store = new Store(bookmarkUid(exchange, "ver"));
            File version = new File(store.dir, "bookmarks.version");
            String v = version.exists() ? new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8).trim() : "0";
            JsonObject reply = new JsonObject();
            reply.addProperty("version", v);
            Server.send(exchange, 200, "application/json", reply.toString());
        }
    }

    private static void bookmarkPreDownload(HttpExchange exchange) throws IOException {
        Server.read(exchange);
        JsonObject reply = new JsonObject();
        reply.addProperty("session_id", newSession(bookmarkUid(exchange, "pre_dl")));
        Server.send(exchange, 200, "application/json", reply.toString());
    }

    private static void bookmarkDownload(HttpExchange exchange) throws IOException {
        synchronized (LOCK) {
            Store store = new Store(bookmarkUid(exchange, "dl_blk"));
            File xml = new File(store.dir, "bookmarks.xml");
            byte[] data = xml.exists() ? Files.readAllBytes(xml.toPath())
                    : "<favorites></favorites>".getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (java.util.zip.DeflaterOutputStream deflater = new java.util.zip.DeflaterOutputStream(out)) {
                deflater.write(data);
            }
            Server.send(exchange, 200, "application/octet-stream", out.toByteArray());
        }
    }
}
