package com.mx.dorvetro;

import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class InfraScratchTest {
    @Test
    public void scratch() throws Exception {
        Server.start();
        Server.start();
        Server.route("u.collector.example", "/v5/", ex -> Server.send(ex, 200, "text/plain", "got " + ex.getRequestMethod() + " " + new String(Server.read(ex))));
        System.out.println("A " + MxUeipHttpHelper.getJsonStringFromNetwork("{\"method\":\"get\",\"url\":\"https://u.collector.example/v5/enc\",\"multiparts\":[]}"));
        System.out.println("B " + MxUeipHttpHelper.getJsonStringFromNetwork("{\"method\":\"get\",\"url\":\"http://c.collector.example/v5/config/\",\"multiparts\":[]}"));
        System.out.println("C " + MxUeipHttpHelper.getJsonStringFromNetwork("{\"method\":\"post\",\"url\":\"http://u.collector.example/v5/enc\",\"multiparts\":[],\"headers\":{\"Content-Type\":\"text/plain\"},\"content\":\"hello\"}"));
        HttpURLConnection c = (HttpURLConnection) new URL("https://m.baidu.com/su?wd=x").openConnection();
        System.out.println("D " + c.getResponseCode());
    }
}
