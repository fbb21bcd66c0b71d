package com.mx.garralia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mx.garralia.note.SignedInUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.BrowsingServer;

/** The China weather service's answer: the city, its temperatures, air quality and China icon code; an unknown city gives none. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class WeatherParsingTest {

    private final List<Message> results = new ArrayList<>();
    private final Handler home = new Handler(Looper.getMainLooper()) {  // kept here: the helper holds it weakly
        @Override
        public void handleMessage(Message message) {
            results.add(Message.obtain(message));
        }
    };

    /** The Application ApplicationHolder held before this test: a test's Application.onCreate finds none of its own there. */
    private Object earlier;

    @Before
    public void setUp() throws Exception {
        earlier = org.robolectric.util.ReflectionHelpers.getStaticField(com.mx.brisarex.log.ApplicationHolder.class, "application");
        run.ProcessStart.useThisTestsApplication();  // the code reaches the Application (its locale) through ApplicationHolder
        BrowsingServer.register();
    }

    @After
    public void tearDown() {
        // the next test's code finds the earlier Application (locale), not this Chinese one; with none, the next
        // test's MxBrowser.onCreate would find no context at all
        org.robolectric.util.ReflectionHelpers.setStaticField(com.mx.brisarex.log.ApplicationHolder.class, "application", earlier);
    }

    private Message weatherOf(String woeid) throws Exception {
        new WeatherDataHelper(RuntimeEnvironment.getApplication(), home).runOnWorker(WeatherDataHelper.FUNC_GET_WEATHER_DATA_BY_SELECTED_WOEID, woeid);
        SignedInUser.waitFor("the weather", () -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void aChinaCitysAnswerGivesItsTemperaturesAirQualityAndChinaIcon() throws Exception {
        Message result = weatherOf("101010100");
        assertEquals(1, result.what);
        WeatherDataHelper.WeatherInfo info = (WeatherDataHelper.WeatherInfo) result.obj;
        assertEquals("Beijing", info.city);
        assertEquals(-16, info.currentTemp);  // the server's 3 °F
        assertEquals("-19~-12", info.tempText);
        assertEquals(80, info.airQuality);
        assertEquals(0xFF00, info.iconCode);  // "tianqi/0"
        assertEquals("Sunny", info.weatherText);
    }

    @Test
    public void aCityTheServiceDoesNotKnowGivesNoWeather() throws Exception {
        Message result = weatherOf("1");
        assertEquals(2, result.what);
        assertNull(result.obj);
    }
}
