/*
 * Serves the quick dial catalogue, subscription counts, generated icons and the quickdial
 * whole-data sync, the last through PasswordServer.routeSync and so its per-user store. Two
 * handlers share the counts in addtimes.json under one interned lock: addtimes.php adds 1 for op
 * 1, -1 for op 2 and 0 otherwise to the app's number, and only after the signature check passes;
 * applist.php adds that number to each matching app's add_times before it URL-encodes the
 * catalogue. The icon lookup answers only type 4 with a url whose host parses, and gives 404
 * otherwise.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The quick dial servers (com.mx.garralia.quickdial):
 * <ul>
 * <li>apps.example/webapp/applist.php: the Apps+ catalogue (stubs/server/quickdial/applist.json),
 * each app's add_times raised by the subscriptions counted below; the reply body is URL-encoded
 * JSON, as AppCloudRepository decodes it.</li>
 * <li>mm.appcenter.example/webapp/addtimes.php?aid=&amp;cid=&amp;did=&amp;op=1|2&amp;os=&amp;t=&amp;fp=: a
 * subscribe (op 1) or unsubscribe (op 2), signed with fp = md5(query before fp + salt); counted per
 * app in {server.dir}/quickdial/addtimes.json. A wrong signature gets ret 1 and counts nothing.</li>
 * <li>icons.example/?type=4&amp;url=&lt;page&gt;: {"png-url": "http://icons.example/png/&lt;host&gt;.png"};
 * icons.example/png/&lt;name&gt;.png and cdn.browser.example/webapp/quickdail/&lt;name&gt;.png: an icon
 * of one colour made from the name.</li>
 * <li>quickdial-sync.&lt;cn|com&gt;.example/quickdial/v1/...: the whole-data sync as TotalSyncHelper
 * speaks it, kept per user like the password stores (PasswordServer.routeSync, service
 * "quickdial").</li>
 * </ul>
 * The bundled quick-dial list is the update resource stubs/server/update/resources/quickdial.xml
 * (SettingsServer lists and serves it). Register with {@link #register()}.
 */
public final class QuickDialServer {

    static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";
    private static final Object LOCK = "stubs.server.QuickDialServer.lock".intern();

    private QuickDialServer() {
    }

    public static void register() {
        for (String region : new String[] {"cn", "com"})
            PasswordServer.routeSync("quickdial-sync." + region + ".example", "/quickdial", "quickdial");
        Server.route("apps.example", "/webapp/applist.php", QuickDialServer::appList);
        Server.route("mm.appcenter.example", "/webapp/addtimes.php", QuickDialServer::addTimes);
        Server.route("icons.example", "/", QuickDialServer::iconLookup);
        Server.route("icons.example", "/png/", QuickDialServer::icon);
        Server.route("cdn.browser.example", "/webapp/quickdail/", QuickDialServer::icon);
    }

    private static File stubDir() {
        return new File(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts")).getAbsoluteFile().getParentFile();
    }

    private static File countFile() {
        File dir = new File(System.getProperty("server.dir", "target/server"), "quickdial");
        dir.mkdirs();
        return new File(dir, "addtimes.json");
    }

    private static JsonObject counts() throws IOException {
        File file = countFile();
        if (!file.exists())
            return new JsonObject();
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void appList(HttpExchange exchange) throws IOException {
        Server.read(exchange);
        JsonObject catalogue = JsonParser.parseString(new String(Files.readAllBytes(
                new File(stubDir(), "quickdial/applist.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        synchronized (LOCK) {
            JsonObject counts = counts();
            for (JsonElement category : catalogue.getAsJsonArray("data")) {
                JsonArray apps = category.getAsJsonObject().getAsJsonArray("subapp");
                for (JsonElement element : apps) {
                    JsonObject app = element.getAsJsonObject();
                    String id = app.get("app_id").getAsString();
                    if (counts.has(id))
                        app.addProperty("add_times", app.get("add_times").getAsInt() + counts.get(id).getAsInt());
                }
            }
        }
        Server.send(exchange, 200, "text/plain; charset=utf-8", URLEncoder.encode(catalogue.toString(), "UTF-8"));
    }

    private static void addTimes(HttpExchange exchange) throws IOException {
        Server.read(exchange);
        String raw = exchange.getRequestURI().getRawQuery();
        int fp = raw == null ? -1 : raw.indexOf("&fp=");
        JsonObject reply = new JsonObject();
        if (fp < 0 || !md5(raw.substring(0, fp) + SIGN_SALT).equals(raw.substring(fp + 4))) {
            reply.addProperty("ret", 1);
            Server.send(exchange, 200, "application/json", reply.toString());
            return;
        }
        Map<String, String> params = BrowsingServer.query(exchange);
        String id = params.get("aid");
        int change = "1".equals(params.get("op")) ? 1 : "2".equals(params.get("op")) ? -1 : 0;
        synchronized (LOCK) {
            JsonObject counts = counts();
            int count = (counts.has(id) ? counts.get(id).getAsInt() : 0) + change;
            counts.addProperty(id, count);
            Files.write(countFile().toPath(), counts.toString().getBytes(StandardCharsets.UTF_8));
            reply.addProperty("ret", 0);
            reply.addProperty("aid", id);
            reply.addProperty("add_times", count);
        }
        Server.send(exchange, 200, "application/json", reply.toString());
    }

    private static void iconLookup(HttpExchange exchange) throws IOException {
        Map<String, String> params = BrowsingServer.query(exchange);
        String host = null;
        try {
            host = params.containsKey("url") ? new URI(params.get("url")).getHost() : null;
        } catch (Exception ignored) {
            // not a URL: no icon
        }
        if (!"4".equals(params.get("type")) || host == null) {
            Server.send(exchange, 404, "application/json", "{}");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("png-url", "http://icons.example/png/" + host + ".png");
        Server.send(exchange, 200, "application/json", reply.toString());
    }

    /** A 64x64 PNG of one colour taken from the file name, so every site keeps its own icon. */
    private static void icon(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.endsWith(".png")) {
            Server.send(exchange, 404, "text/plain", "no " + name);
            return;
        }
        int rgb = 0xFF000000 | (name.hashCode() & 0x00A0A0A0) | 0x00404040;
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        Server.send(exchange, 200, "image/png", out.toByteArray());
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
