/*
 * Answers HTTP requests for the ad-block filter lists, search suggestions, hot words, inland and
 * overseas news, channel sync and weather hosts, building each reply from files in a "browsing"
 * folder beside the hosts file named by the jdk.net.hosts.file property. register() binds each
 * handler to a host and path prefix through Server.route and hands the channel sync to
 * PasswordServer.routeSync. The data files are read again on each request, so editing them changes
 * the next answer without a restart. Handlers share only two pieces of state: fetchCounter,
 * advanced under LOCK so that each inland list fetch gets a distinct time stamp, and a system
 * property that fixes, once per JVM, the start time from which the overseas stories' "published"
 * offsets count.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The browsing and home-page servers (com.mx.garralia.adblock, address, homepage, weather), from
 * the data files in stubs/server/browsing:
 * <ul>
 * <li>easylist-downloads.adblockplus.org/&lt;list&gt;: the filter lists.</li>
 * <li>Search suggestions: m.baidu.com/su?wd= (JSONP {"q","s":[...]}), www.google.com.hk/complete/search?q=
 * and suggest.yandex.ru/suggest?part= ([q, [words]]): the words of words.txt that start with the input.</li>
 * <li>Hot words (hotwords.json): trends-cn.example/trends/hots.php ({"trends":[{"name"}]}),
 * top.baidu.com/xml (GB2312 XML &lt;keyword&gt;&lt;key/&gt;&lt;detailurl/&gt;),
 * trends.example/trends/get_trends.php ([{title, link}]).</li>
 * <li>Inland news (news.json, channels.json "inland"), POST JSON: api.newsfeed.example/news/list
 * (count items of the channel named category_name, newest first, a new time stamp on each fetch),
 * /news/related (count items other than item_id), /news/detail (item_id);
 * api.news-feed.example/channel/list.</li>
 * <li>Overseas news (news.json, channels.json "overseas"), POST JSON: news-proxy.example/v1/news/category/list,
 * /v1/news/stream/list (up to 10 stories of category_id published by now, newer than min_seq or older than max_seq,
 * a story's time being the server's start plus its "published" seconds), /v1/news/item/update;
 * news.example/article/&lt;id&gt; and /share/&lt;id&gt;, a story's page (a link "next" to the story after it); img.news.example/&lt;name&gt;.jpg (a size digit
 * after it ignored), a story's picture in a plain colour of its name.</li>
 * <li>Channel sync: mobile-conf.&lt;cn|com&gt;.example/mobile-conf/v1/...: the whole-data sync as
 * TotalSyncHelper speaks it (PasswordServer.routeSync, service "news_channel").</li>
 * <li>Weather (weather.json): weather-cn.example/api/cityid, weather-cn.example/api/weather?cityid=,
 * query.yahooapis.com/v1/public/yql (weather.forecast by woeid, geo.places by "(lat,lng)" as XML
 * or by name), i.examplecorp.example/api/weather/latitude.php; weather.example/forecast/&lt;woeid&gt;, the page a
 * forecast links to.</li>
 * </ul>
 * Register with {@link #register()}.
 */
public final class BrowsingServer {
    private static final Object LOCK = "stubs.server.BrowsingServer.lock".intern();
    private static long fetchCounter = 0;

    private BrowsingServer() {
    }

    public static void register() {
        Server.route("easylist-downloads.adblockplus.org", "/", BrowsingServer::filterList);
        Server.route("m.baidu.com", "/su", BrowsingServer::baiduSuggest);
        Server.route("www.google.com.hk", "/complete/search", e -> arraySuggest(e, "q"));
        Server.route("suggest.yandex.ru", "/suggest", e -> arraySuggest(e, "part"));
        Server.route("trends-cn.example", "/trends/hots.php", BrowsingServer::trendsCn);
        Server.route("top.baidu.com", "/xml", BrowsingServer::baiduTop);
        Server.route("trends.example", "/trends/get_trends.php", BrowsingServer::trends);
        Server.route("api.newsfeed.example", "/news/list", BrowsingServer::inlandList);
        Server.route("api.newsfeed.example", "/news/related", BrowsingServer::inlandRelated);
        Server.route("api.newsfeed.example", "/news/detail", BrowsingServer::inlandDetail);
        Server.route("api.news-feed.example", "/channel/list", BrowsingServer::inlandChannels);
        Server.route("news-proxy.example", "/v1/news/category/list", BrowsingServer::overseasChannels);
        Server.route("news-proxy.example", "/v1/news/stream/list", BrowsingServer::overseasStream);
        Server.route("img.news.example", "/", BrowsingServer::newsImage);
        Server.route("news.example", "/article/", BrowsingServer::articlePage);
        Server.route("news.example", "/share/", BrowsingServer::articlePage);
        Server.route("news-proxy.example", "/v1/news/item/update", e -> {
            Server.read(e);
            overseasReply(e, new JsonArray());
        });
        for (String region : new String[] {"cn", "com"})
            PasswordServer.routeSync("mobile-conf." + region + ".example", "/mobile-conf", "news_channel");
        Server.route("weather-cn.example", "/api/cityid", BrowsingServer::chinaCityId);
        Server.route("weather-cn.example", "/api/weather", BrowsingServer::chinaWeather);
        Server.route("query.yahooapis.com", "/v1/public/yql", BrowsingServer::yql);
        Server.route("i.examplecorp.example", "/api/weather/latitude.php", BrowsingServer::latitude);
        Server.route("weather.example", "/forecast/", BrowsingServer::forecastPage);
    }

    static File dataDir() {
        return new File(new File(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts")).getAbsoluteFile().getParentFile(), "browsing");
    }

    static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    static JsonElement json(String name) throws IOException {
        return JsonParser.parseString(readData(name));
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        return AccountServer.parse(exchange.getRequestURI().getRawQuery());
    }

    static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(Server.read(exchange), StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    static int num(JsonObject o, String key, int fallback) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- ad block ----

    static void filterList(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(dataDir(), name);
        if (name.isEmpty() || !file.isFile()) {
            Server.send(exchange, 404, "text/plain", "no list " + name);
            return;
        }
        Server.send(exchange, 200, "text/plain; charset=utf-8", Files.readAllBytes(file.toPath()));
    }

    // ---- suggestions and hot words ----

    static List<String> words(String prefix) throws IOException {
        List<String> result = new ArrayList<>();
        String p = prefix.toLowerCase(Locale.ROOT);
        for (String line : readData("words.txt").split("\n")) {
            String word = line.trim();
            if (!word.isEmpty() && word.toLowerCase(Locale.ROOT).startsWith(p) && result.size() < 10) {
                result.add(word);
            }
        }
        return result;
    }

    static void baiduSuggest(HttpExchange exchange) throws IOException {
        String q = query(exchange).getOrDefault("wd", "");
        JsonObject reply = new JsonObject();
        reply.addProperty("q", q);
        reply.addProperty("p", false);
        JsonArray s = new JsonArray();
        for (String w : words(q)) {
            s.add(w);
        }
        reply.add("s", s);
        Server.send(exchange, 200, "text/javascript; charset=utf-8", "window.baidu.sug(" + reply + ");");
    }

    static void arraySuggest(HttpExchange exchange, String param) throws IOException {
        String q = query(exchange).getOrDefault(param, "");
        JsonArray reply = new JsonArray();
        reply.add(q);
        JsonArray list = new JsonArray();
        for (String w : words(q)) {
            list.add(w);
        }
        reply.add(list);
        Server.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    static void trendsCn(HttpExchange exchange) throws IOException {
        JsonArray trends = new JsonArray();
        for (JsonElement e : json("hotwords.json").getAsJsonArray()) {
            JsonObject t = new JsonObject();
            t.addProperty("name", e.getAsJsonObject().get("title").getAsString());
            trends.add(t);
        }
        JsonObject reply = new JsonObject();
        reply.add("trends", trends);
        Server.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    static void baiduTop(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"gb2312\"?>\n<list>\n");
        for (JsonElement e : json("hotwords.json").getAsJsonArray()) {
            JsonObject w = e.getAsJsonObject();
            xml.append("<keyword><key>").append(w.get("title").getAsString()).append("</key><detailurl>")
                    .append(w.get("link").getAsString()).append("</detailurl></keyword>\n");
        }
        xml.append("</list>\n");
        Server.send(exchange, 200, "text/xml; charset=gb2312", xml.toString().getBytes(Charset.forName("GB2312")));
    }

    static void trends(HttpExchange exchange) throws IOException {
        Server.send(exchange, 200, "application/json; charset=utf-8", json("hotwords.json").toString());
    }

    // ---- inland news ----

    static List<JsonObject> newsOf(String channel) throws IOException {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : json("news.json").getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            if (channel == null || channel.equals(item.get("channel").getAsString())) {
                result.add(item);
            }
        }
        return result;
    }

    static long nextTime() {
        synchronized (LOCK) {
            return System.currentTimeMillis() + (fetchCounter++);
        }
    }

    static JsonObject inlandItem(JsonObject item, long time) {
        JsonObject o = new JsonObject();
        o.addProperty("item_id", item.get("id").getAsString());
        o.addProperty("type_name", "news");
        o.addProperty("recommend_id", "r" + item.get("id").getAsString());
        o.addProperty("title", item.get("title").getAsString());
        o.addProperty("time", time);
        o.addProperty("summary", item.get("summary").getAsString());
        o.addProperty("source", item.get("source").getAsString());
        o.addProperty("tag", 0);
        o.addProperty("play_count", 0);
        o.addProperty("comment_count", 0);
        JsonArray images = new JsonArray();
        for (JsonElement url : item.getAsJsonArray("images")) {
            images.add(url.getAsString() + "0");  // the client swaps the last character for the size it wants
        }
        o.add("images", images);
        return o;
    }

    static void inlandReply(HttpExchange exchange, JsonElement data) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.add("data", data);
        Server.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    static void inlandList(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        String channel = str(request, "category_name", null);
        int count = Math.max(1, num(request, "count", 10));
        List<JsonObject> items = newsOf(channel);
        JsonArray data = new JsonArray();
        long time = nextTime();
        for (int i = 0; i < items.size() && i < count; i++) {
            data.add(inlandItem(items.get(i), time - i));
        }
        inlandReply(exchange, data);
    }

    static void inlandRelated(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        String itemId = str(request, "item_id", "");
        int count = Math.max(1, num(request, "count", 5));
        JsonArray data = new JsonArray();
        long time = System.currentTimeMillis();
        for (JsonObject item : newsOf(null)) {
            if (data.size() >= count) {
                break;
            }
            if (!item.get("id").getAsString().equals(itemId) && !item.get("id").getAsString().startsWith("o")) {
                data.add(inlandItem(item, time));
            }
        }
        inlandReply(exchange, data);
    }

    static void inlandDetail(HttpExchange exchange) throws IOException {
        String itemId = str(body(exchange), "item_id", "");
        for (JsonObject item : newsOf(null)) {
            if (item.get("id").getAsString().equals(itemId)) {
                JsonObject data = new JsonObject();
                data.addProperty("item_id", itemId);
                data.addProperty("type_name", "news");
                data.addProperty("time", System.currentTimeMillis());
                data.addProperty("source", item.get("source").getAsString());
                data.addProperty("title", item.get("title").getAsString());
                data.addProperty("share_url", "http://news.example/share/" + itemId);
                JsonArray content = new JsonArray();
                JsonObject text = new JsonObject();
                text.addProperty("type", "text");
                text.addProperty("text", item.get("summary").getAsString());
                content.add(text);
                for (JsonElement url : item.getAsJsonArray("images")) {
                    JsonObject image = new JsonObject();
                    image.addProperty("type", "image");
                    image.addProperty("text", "");
                    JsonObject info = new JsonObject();
                    // the client drops the last character of each image URL
                    info.addProperty("url", url.getAsString() + "0");
                    info.addProperty("width", 640);
                    info.addProperty("height", 480);
                    image.add("image", info);
                    content.add(image);
                }
                data.add("content", content);
                JsonObject reply = new JsonObject();
                reply.addProperty("code", 0);
                reply.addProperty("type", 0);
                reply.add("data", data);
                Server.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
                return;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 1);
        Server.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    static void inlandChannels(HttpExchange exchange) throws IOException {
        Server.read(exchange);
        inlandReply(exchange, json("channels.json").getAsJsonObject().get("inland"));
    }

    // ---- overseas news ----

    static void overseasReply(HttpExchange exchange, JsonElement data) throws IOException {
        JsonObject retmsg = new JsonObject();
        retmsg.addProperty("ret", 0);
        retmsg.addProperty("msg", "success");
        JsonObject reply = new JsonObject();
        reply.add("retmsg", retmsg);
        reply.add("data", data);
        Server.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    static void overseasChannels(HttpExchange exchange) throws IOException {
        Server.read(exchange);
        overseasReply(exchange, json("channels.json").getAsJsonObject().get("overseas"));
    }

    /** The most stories one stream page holds, whatever length asks for. */
    static final int STREAM_PAGE = 10;

    /** When the server started (once per JVM): news.json's "published" offsets count from it. */
    static long newsEpoch() {
        Object start = System.getProperties().computeIfAbsent("stubs.server.news.epoch", k -> String.valueOf(System.currentTimeMillis()));
        return Long.parseLong(String.valueOf(start));
    }

    static long published(JsonObject item, int index) {
        long offset = item.has("published") ? item.get("published").getAsLong() : -(index + 1) * 300L;
        return newsEpoch() + offset * 1000;
    }

    /**
     * A page of the channel's stream, newest first: the stories published by now, newer than
     * min_seq (a refresh sends the newest time it holds) or older than max_seq (loading more sends
     * the oldest); seq and publish_time are the publish time in ms.
     */
    static void overseasStream(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        int length = Math.min(STREAM_PAGE, Math.max(1, num(request, "length", STREAM_PAGE)));
        long minSeq = request.has("min_seq") ? request.get("min_seq").getAsLong() : -1;
        long maxSeq = request.has("max_seq") ? request.get("max_seq").getAsLong() : -1;
        String categoryId = str(request, "category_id", "0");
        String channel = null;
        for (JsonElement e : json("channels.json").getAsJsonObject().getAsJsonArray("overseas")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(categoryId)) {
                channel = e.getAsJsonObject().get("title").getAsString();
            }
        }
        List<JsonObject> items = newsOf(channel == null ? "For You" : channel);
        Map<JsonObject, Long> times = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            times.put(items.get(i), published(items.get(i), i));
        }
        List<JsonObject> stream = new ArrayList<>(times.keySet());
        stream.sort((a, b) -> Long.compare(times.get(b), times.get(a)));
        long now = System.currentTimeMillis();
        JsonArray data = new JsonArray();
        for (JsonObject item : stream) {
            long time = times.get(item);
            if (time > now || (minSeq > 0 && time <= minSeq) || (maxSeq > 0 && time >= maxSeq)) {
                continue;
            }
            if (data.size() >= length) {
                break;
            }
            String id = item.get("id").getAsString();
            JsonObject o = new JsonObject();
            o.addProperty("item_id", id);
            o.addProperty("title", item.get("title").getAsString());
            o.addProperty("impr_id", "impr-" + id);
            o.addProperty("publish_time", time);
            o.addProperty("source", item.get("source").getAsString());
            o.addProperty("seq", time);
            JsonArray images = item.getAsJsonArray("images");
            o.addProperty("list_style", images.size() >= 3 ? "threepicture" : images.size() == 1 ? "rightpicture" : "text");
            o.addProperty("type", "normal");
            o.addProperty("v_count", 0);
            o.addProperty("web_url", "http://news.example/article/" + id);
            o.addProperty("share_url", "http://news.example/share/" + id);
            o.addProperty("url", "http://news.example/article/" + id);
            JsonArray imageList = new JsonArray();
            for (JsonElement url : images) {
                JsonObject image = new JsonObject();
                image.addProperty("h", 480);
                image.addProperty("w", 640);
                image.addProperty("url", url.getAsString());
                imageList.add(image);
            }
            o.add("images", imageList);
            data.add(o);
        }
        overseasReply(exchange, data);
    }

    /** A story's picture (news.json "images"), the size digit the client puts last dropped: a plain colour of its name. */
    static void newsImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceAll("\\d$", "");
        if (!name.endsWith(".jpg")) {
            Server.send(exchange, 404, "text/plain", "no picture " + name);
            return;
        }
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 48; y++)
                image.setRGB(x, y, java.awt.Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        Server.send(exchange, 200, "image/jpeg", out.toByteArray());
    }

    /** An overseas story's page (web_url, share_url): its title, source and text from news.json. */
    static void articlePage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1);
        List<JsonObject> stories = newsOf(null);
        for (int i = 0; i < stories.size(); i++) {
            JsonObject item = stories.get(i), next = stories.get((i + 1) % stories.size());
            if (item.get("id").getAsString().equals(id)) {
                Server.send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + item.get("title").getAsString()
                        + "</title></head><body><h1>" + item.get("title").getAsString() + "</h1><p>" + item.get("source").getAsString()
                        + "</p><p>" + item.get("summary").getAsString() + "</p><p><a id=\"next\" href=\"http://news.example/article/"
                        + next.get("id").getAsString() + "\">" + next.get("title").getAsString() + "</a></p></body></html>");
                return;
            }
        }
        Server.send(exchange, 404, "text/plain", "no story " + id);
    }

    // ---- weather ----

    static JsonObject city(String woeid) throws IOException {
        for (JsonElement e : json("weather.json").getAsJsonArray()) {
            if (e.getAsJsonObject().get("woeid").getAsString().equals(woeid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static void chinaCityId(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        for (JsonElement e : json("weather.json").getAsJsonArray()) {
            if (e.getAsJsonObject().get("china").getAsBoolean()) {
                reply.addProperty("_weather_cityid", e.getAsJsonObject().get("woeid").getAsInt());
                break;
            }
        }
        Server.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    static void chinaWeather(HttpExchange exchange) throws IOException {
        JsonObject c = city(query(exchange).getOrDefault("cityid", ""));
        JsonObject reply = new JsonObject();
        if (c == null) {
            reply.addProperty("code", 0);
        } else {
            reply.addProperty("code", 1);
            JsonObject data = new JsonObject();
            data.addProperty("city", c.get("name").getAsString());
            int celsius = (c.get("temp").getAsInt() - 32) * 5 / 9;
            data.addProperty("a_temp", (celsius - 3) + "~" + (celsius + 4));
            data.addProperty("a_icon", "tianqi/" + c.get("icon").getAsInt());
            JsonObject aqi = new JsonObject();
            aqi.addProperty("aqi", c.get("aqi").getAsInt());
            data.add("aqi", aqi);
            JsonObject sk = new JsonObject();
            sk.addProperty("temp", celsius);
            data.add("sk", sk);
            data.addProperty("a_speed", c.get("wind").getAsInt());
            data.addProperty("a_weather", c.get("text").getAsString());
            reply.add("data", data);
        }
        Server.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    /** The page a weather answer links to (channel.link): the city's conditions from weather.json. */
    static void forecastPage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject c = city(path.substring(path.lastIndexOf('/') + 1));
        if (c == null) {
            Server.send(exchange, 404, "text/plain", "no city " + path);
            return;
        }
        String name = c.get("name").getAsString();
        Server.send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + name + " weather</title></head><body><h1>"
                + name + "</h1><p>" + c.get("text").getAsString() + ", " + c.get("temp").getAsInt() + " \u00b0F, wind "
                + c.get("wind").getAsInt() + " mph</p></body></html>");
    }

    static void latitude(HttpExchange exchange) throws IOException {
        JsonObject c = null;
        for (JsonElement e : json("weather.json").getAsJsonArray()) {
            if (!e.getAsJsonObject().get("china").getAsBoolean()) {
                c = e.getAsJsonObject();
                break;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("lon", c.get("lon").getAsDouble());
        reply.addProperty("lat", c.get("lat").getAsDouble());
        Server.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    static void yql(HttpExchange exchange) throws IOException {
        String q = query(exchange).getOrDefault("q", "");
        if (q.contains("weather.forecast")) {
            Matcher m = Pattern.compile("woeid\\s*=\\s*(\\d+)").matcher(q);
            JsonObject c = m.find() ? city(m.group(1)) : null;
            JsonObject queryObj = new JsonObject();
            queryObj.addProperty("count", c == null ? 0 : 1);
            if (c != null) {
                JsonObject channel = new JsonObject();
                JsonObject location = new JsonObject();
                location.addProperty("city", c.get("name").getAsString());
                channel.add("location", location);
                JsonObject condition = new JsonObject();
                condition.addProperty("temp", c.get("temp").getAsInt());
                condition.addProperty("code", c.get("code").getAsInt());
                condition.addProperty("text", c.get("text").getAsString());
                JsonObject item = new JsonObject();
                item.add("condition", condition);
                channel.add("item", item);
                JsonObject wind = new JsonObject();
                wind.addProperty("speed", c.get("wind").getAsInt());
                channel.add("wind", wind);
                channel.addProperty("link", "http://weather.example/forecast/" + c.get("woeid").getAsString());
                JsonObject results = new JsonObject();
                results.add("channel", channel);
                queryObj.add("results", results);
            }
            JsonObject reply = new JsonObject();
            reply.add("query", queryObj);
            Server.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
            return;
        }
        Matcher coords = Pattern.compile("\\(\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*\\)").matcher(q);
        if (q.contains("geo.places") && coords.find()) {
            double lat = Double.parseDouble(coords.group(1));
            double lon = Double.parseDouble(coords.group(2));
            JsonObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JsonElement e : json("weather.json").getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                double d = Math.pow(c.get("lat").getAsDouble() - lat, 2) + Math.pow(c.get("lon").getAsDouble() - lon, 2);
                if (d < best) {
                    best = d;
                    nearest = c;
                }
            }
            Server.send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<query><results><place><woeid>"
                    + nearest.get("woeid").getAsString() + "</woeid></place></results></query>\n");
            return;
        }
        // a table limit such as geo.places(10) must be a number, or the query is refused
        Matcher limit = Pattern.compile("geo\\.places\\(([^)]*)\\)").matcher(q);
        if (limit.find() && !limit.group(1).matches("\\d+")) {
            Server.send(exchange, 400, "application/json", "{\"error\":{\"description\":\"Query syntax error(s)\"}}");
            return;
        }
        Matcher text = Pattern.compile("text\\s*=\\s*['\"]([^'\"]*)['\"]").matcher(q);
        // the client ends the name with "*", a prefix match
        String name = text.find() ? text.group(1).replaceFirst("\\*$", "").trim().toLowerCase(Locale.ROOT) : "";
        JsonArray places = new JsonArray();
        for (JsonElement e : json("weather.json").getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            if (!name.isEmpty() && c.get("name").getAsString().toLowerCase(Locale.ROOT).startsWith(name)) {
                JsonObject place = new JsonObject();
                place.addProperty("woeid", c.get("woeid").getAsString());
                place.addProperty("name", c.get("name").getAsString());
                JsonObject country = new JsonObject();
                country.addProperty("code", c.get("country").getAsString());
                place.add("country", country);
                JsonObject admin1 = new JsonObject();
                admin1.addProperty("content", c.get("admin1").getAsString());
                place.add("admin1", admin1);
                places.add(place);
            }
        }
        JsonObject queryObj = new JsonObject();
        queryObj.addProperty("count", places.size());
        JsonObject results = new JsonObject();
        // one match is an object, several an array, as YQL answers
        results.add("place", places.size() == 1 ? places.get(0) : places);
        queryObj.add("results", places.size() == 0 ? null : results);
        JsonObject reply = new JsonObject();
        reply.add("query", queryObj);
        Server.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }
}
