/*
 * Serves the game centre's routes from local files rather than a live service. Lists, details and
 * downloads are built from catalogue.json. Icons are single-colour 64 by 64 PNGs tinted by a hash
 * of the request path. Sign-in keeps accounts in a JSON file, and SMS codes are only appended to
 * sms.log, where lastCode reads them back, so no message is ever sent. Every payment order is
 * logged and answered unpaid, so no purchase can complete here.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The game centre's servers (com.calsano.mge and its CocosPlay loader), answered from the catalogue
 * stubs/server/mge/catalogue.json and the files beside it:
 * <ul>
 * <li>gc.mge.example/api/gamelist?nav=&page=&offset= (games of a nav, paged), /api/bannerlist,
 * /api/game?package_id=, /api/detail/&lt;id&gt;, /api/engine (the Cocos2d-x engine zip), /img/* (plain
 * PNG placeholders);</li>
 * <li>dl.vendor.example/mge/&lt;file&gt;: APKs, the engine zip and the CocosPlay jars, with Content-Length;</li>
 * <li>playerapi.example/capi/apiv5/channel_sdk_info and /channelres (CocosPlay loader);</li>
 * <li>account.mge.example/&lt;guest|login|tempid|register|sms|bind|password&gt;: the sign-in stand-in; accounts
 * and the SMS codes it "sends" are kept in {server.dir}/mge/;</li>
 * <li>pay.mge.example/order: the billing stand-in; stores the order and answers unpaid (result -2);</li>
 * <li>ueip.example/web?data=: usage reports, stored.</li>
 * </ul>
 * Register with {@link #register()}.
 */
public final class GameCentreServer {
    private static final String GC = "gc.mge.example";
    private static final String DL = "http://dl.vendor.example/mge/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Object LOCK = new Object();

    private GameCentreServer() {
    }

    public static void register() {
        Server.route(GC, "/api/gamelist", GameCentreServer::gameList);
        Server.route(GC, "/api/bannerlist", GameCentreServer::bannerList);
        Server.route(GC, "/api/game", GameCentreServer::game);
        Server.route(GC, "/api/detail/", GameCentreServer::detail);
        Server.route(GC, "/api/engine", GameCentreServer::engine);
        Server.route(GC, "/img/", GameCentreServer::image);
        Server.route("dl.vendor.example", "/mge/", GameCentreServer::file);
        Server.route("playerapi.example", "/capi/apiv5/channel_sdk_info", GameCentreServer::cocosPlaySdk);
        Server.route("playerapi.example", "/capi/apiv5/channelres", GameCentreServer::cocosPlayChannel);
        Server.route("account.mge.example", "/", GameCentreServer::account);
        Server.route("pay.mge.example", "/order", GameCentreServer::pay);
        Server.route("ueip.example", "/web", GameCentreServer::ueip);
    }

    /** The folder of the catalogue and its files. */
    public static File dataDir() {
        return new File(new File(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts")).getAbsoluteFile().getParentFile(), "mge");
    }

    /** Where uploads are kept: accounts.json, sms.log, orders.log, ueip.log. */
    public static File storeDir() {
        File dir = new File(System.getProperty("server.dir", "target/server"), "mge");
        dir.mkdirs();
        return dir;
    }

    /** The SMS code last sent to a mobile number (the user reads the SMS), or null. */
    public static String lastCode(String mobile) throws IOException {
        File log = new File(storeDir(), "sms.log");
        String code = null;
        if (log.exists())
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8))
                if (line.startsWith(mobile + " "))
                    code = line.substring(mobile.length() + 1);
        return code;
    }

    private static JsonObject catalogue() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir(), "catalogue.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---- lists

    private static void gameList(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String nav = query.get("nav");
        JsonArray matching = new JsonArray();
        for (JsonElement element : catalogue().getAsJsonArray("games")) {
            JsonObject game = element.getAsJsonObject();
            if (nav == null || game.getAsJsonArray("navs").contains(new com.google.gson.JsonPrimitive(nav)))
                matching.add(item(game));
        }
        int page = Math.max(1, intOf(query.get("page"), 1));
        int size = intOf(query.get("offset"), matching.size());
        JsonArray paged = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(matching.size(), page * size); i++)
            paged.add(matching.get(i));
        JsonObject reply = new JsonObject();
        reply.add("gamelists", paged);
        json(exchange, reply);
    }

    private static void bannerList(HttpExchange exchange) throws IOException {
        JsonObject catalogue = catalogue();
        JsonArray banners = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("banners")) {
            JsonObject banner = element.getAsJsonObject();
            JsonObject item = item(findGame(catalogue, banner.get("package_id").getAsString()));
            item.addProperty("locale", banner.get("locale").getAsString());
            item.addProperty("slave_img", banner.get("slave_img").getAsString());
            banners.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("gamelists", banners);
        json(exchange, reply);
    }

    private static void game(HttpExchange exchange) throws IOException {
        JsonObject game = findGame(catalogue(), query(exchange.getRequestURI().getRawQuery()).get("package_id"));
        if (game == null)
            Server.send(exchange, 404, "text/plain", "no such game");
        else
            json(exchange, item(game));
    }

    private static void detail(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/api/detail/".length());
        JsonObject game = findGame(catalogue(), id);
        if (game == null)
            Server.send(exchange, 404, "text/plain", "no such game");
        else
            json(exchange, game.getAsJsonObject("detail"));
    }

    private static void engine(HttpExchange exchange) throws IOException {
        String name = catalogue().getAsJsonObject("cocos2d_engine").get("file").getAsString();
        JsonObject reply = new JsonObject();
        reply.addProperty("download_url", encode(DL + name));
        reply.addProperty("md5", md5(new File(dataDir(), name)));
        json(exchange, reply);
    }

    /** A game as the lists give it: the catalogue's fields plus the URLs and checksum the server adds. */
    private static JsonObject item(JsonObject game) {
        JsonObject item = game.deepCopy();
        String id = game.get("package_id").getAsString();
        item.remove("navs");
        item.remove("detail");
        item.remove("apk_file");
        item.addProperty("icon_url", encode("http://" + GC + "/img/icon/" + id + ".png"));
        item.addProperty("zh_index", encode("http://" + GC + "/api/detail/" + id));
        item.addProperty("en_index", encode("http://" + GC + "/api/detail/" + id));
        if (game.has("apk_file")) {
            String file = game.get("apk_file").getAsString();
            item.addProperty("download_url", encode(DL + file));
            if (!game.has("md5"))  // a catalogue md5 stays: a download that fails its check
                item.addProperty("md5", md5(new File(dataDir(), file)));
        }
        return item;
    }

    private static JsonObject findGame(JsonObject catalogue, String id) {
        for (JsonElement element : catalogue.getAsJsonArray("games"))
            if (element.getAsJsonObject().get("package_id").getAsString().equals(id))
                return element.getAsJsonObject();
        return null;
    }

    private static void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        Server.send(exchange, 200, "image/png", out.toByteArray());
    }

    private static void file(HttpExchange exchange) throws IOException {
        File file = new File(dataDir(), new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile() || file.getName().equals("catalogue.json"))
            Server.send(exchange, 404, "text/plain", "no such file");
        else if (!file.getName().endsWith(".apk"))
            Server.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        else
            sendSlowly(exchange, Files.readAllBytes(file.toPath()));
    }

    /** An APK comes in ten parts over about a second and a half, so its progress can be watched and cancelled. */
    private static void sendSlowly(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int part = (bytes.length + 9) / 10;
            for (int start = 0; start < bytes.length; start += part) {
                out.write(bytes, start, Math.min(part, bytes.length - start));
                out.flush();
                Thread.sleep(150);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- CocosPlay loader

    private static void cocosPlaySdk(HttpExchange exchange) throws IOException {
        JsonObject cocosPlay = catalogue().getAsJsonObject("cocosplay");
        String file = cocosPlay.get("sdk_file").getAsString();
        JsonObject reply = new JsonObject();
        reply.addProperty("sdk_version", cocosPlay.get("sdk_version").getAsInt());
        reply.addProperty("sdk_download_url", DL + file);
        reply.addProperty("size", new File(dataDir(), file).length());
        json(exchange, reply);
    }

    private static void cocosPlayChannel(HttpExchange exchange) throws IOException {
        JsonObject cocosPlay = catalogue().getAsJsonObject("cocosplay");
        String file = cocosPlay.get("channel_file").getAsString();
        JsonObject plugin = new JsonObject();
        plugin.addProperty("ver", cocosPlay.get("channel_version").getAsInt());
        plugin.addProperty("download_url", DL + file);
        plugin.addProperty("size", new File(dataDir(), file).length());
        JsonObject reply = new JsonObject();
        reply.add("channelplugin", plugin);
        json(exchange, reply);
    }

    // ---- accounts (sign-in stand-in)

    private static void account(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = query(new String(Server.read(exchange), StandardCharsets.UTF_8));
        JsonObject reply;
        synchronized (LOCK) {
            File file = new File(storeDir(), "accounts.json");
            JsonObject accounts = file.exists()
                    ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            reply = account(accounts, action, form);
            Files.write(file.toPath(), GSON.toJson(accounts).getBytes(StandardCharsets.UTF_8));
        }
        json(exchange, reply);
    }

    private static JsonObject account(JsonObject accounts, String action, Map<String, String> form) throws IOException {
        String name = form.get("account");
        JsonObject user = name == null ? null : accounts.getAsJsonObject(name);
        switch (action) {
            case "guest": {
                String key = "guest:" + form.get("device");
                JsonObject guest = accounts.getAsJsonObject(key);
                if (guest == null) {
                    guest = newUser(accounts, null);
                    accounts.add(key, guest);
                }
                return signIn(guest);
            }
            case "login":
                if (user == null || !user.get("password").getAsString().equals(form.get("password")))
                    return failure("wrong account or password");
                return signIn(user);
            case "tempid": {
                String id;
                do {
                    id = "mge" + (10000000 + new Random().nextInt(90000000));
                } while (accounts.has(id));
                JsonObject reply = success();
                reply.addProperty("temp_id", id);
                return reply;
            }
            case "register": {
                if (name == null || user != null)
                    return failure("account exists");
                JsonObject created = newUser(accounts, form.get("uid"));
                created.addProperty("password", form.get("password"));
                accounts.add(name, created);
                return signIn(created);
            }
            case "sms": {
                JsonObject signedIn = byToken(accounts, form);
                if (signedIn == null)
                    return failure("wrong account or password");
                if (byMobile(accounts, form.get("mobile")) != null)
                    return failure("mobile exists");
                String code = String.valueOf(100000 + new Random().nextInt(900000));
                signedIn.addProperty("pending_mobile", form.get("mobile"));
                signedIn.addProperty("pending_code", code);
                append("sms.log", form.get("mobile") + " " + code);
                return success();
            }
            case "bind": {
                JsonObject signedIn = byToken(accounts, form);
                if (signedIn == null)
                    return failure("wrong account or password");
                if (byMobile(accounts, form.get("mobile")) != null)
                    return failure("mobile exists");
                if (!signedIn.has("pending_code") || !signedIn.get("pending_code").getAsString().equals(form.get("verify_code"))
                        || !signedIn.get("pending_mobile").getAsString().equals(form.get("mobile")))
                    return failure("verify code error");
                signedIn.addProperty("mobile", form.get("mobile"));
                signedIn.remove("pending_code");
                signedIn.remove("pending_mobile");
                return success();
            }
            case "password":
                if (user == null || !user.get("password").getAsString().equals(form.get("password")))
                    return failure("wrong account or password");
                if (form.get("new_password") == null)
                    return failure("update error");
                user.addProperty("password", form.get("new_password"));
                return success();
            default:
                return failure("unknown request " + action);
        }
    }

    private static JsonObject newUser(JsonObject accounts, String uid) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", uid != null && !uid.isEmpty() ? uid : String.valueOf(100000 + accounts.size()));
        user.addProperty("password", "");
        return user;
    }

    private static JsonObject signIn(JsonObject user) {
        user.addProperty("authtoken", UUID.randomUUID().toString());
        JsonObject reply = success();
        reply.addProperty("uid", user.get("uid").getAsString());
        reply.addProperty("authtoken", user.get("authtoken").getAsString());
        reply.addProperty("sdk_authtoken", "sdk-" + user.get("authtoken").getAsString());
        if (user.has("mobile"))
            reply.addProperty("mobile", user.get("mobile").getAsString());
        return reply;
    }

    private static JsonObject byToken(JsonObject accounts, Map<String, String> form) {
        for (String key : accounts.keySet()) {
            JsonObject user = accounts.getAsJsonObject(key);
            if (user.get("uid").getAsString().equals(form.get("uid")) && user.has("authtoken")
                    && user.get("authtoken").getAsString().equals(form.get("authtoken")))
                return user;
        }
        return null;
    }

    private static JsonObject byMobile(JsonObject accounts, String mobile) {
        for (String key : accounts.keySet()) {
            JsonObject user = accounts.getAsJsonObject(key);
            if (user.has("mobile") && user.get("mobile").getAsString().equals(mobile))
                return user;
        }
        return null;
    }

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        return reply;
    }

    private static JsonObject failure(String info) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 1);
        reply.addProperty("info", info);
        return reply;
    }

    // ---- payment and usage reports

    private static void pay(HttpExchange exchange) throws IOException {
        append("orders.log", new String(Server.read(exchange), StandardCharsets.UTF_8));
        JsonObject reply = new JsonObject();
        reply.addProperty("result", -2);
        reply.addProperty("info", "unpaid");
        json(exchange, reply);
    }

    private static void ueip(HttpExchange exchange) throws IOException {
        String data = query(exchange.getRequestURI().getRawQuery()).get("data");
        append("ueip.log", String.valueOf(data));
        Server.send(exchange, 200, "text/plain", "ok");
    }

    // ---- helpers

    private static void append(String name, String line) throws IOException {
        synchronized (LOCK) {
            try (Writer writer = new FileWriter(new File(storeDir(), name), StandardCharsets.UTF_8, true)) {
                writer.write(line + "\n");
            }
        }
    }

    private static void json(HttpExchange exchange, JsonElement reply) throws IOException {
        Server.send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static int intOf(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Percent-encodes the whole URL, as the real server does. */
    private static String encode(String url) {
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    private static String md5(File file) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
