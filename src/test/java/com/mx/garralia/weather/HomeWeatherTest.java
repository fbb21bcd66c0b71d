/*
 * Starts the browser activity with the browsing server's routes and checks the home's weather.
 * With no GPS fix, the city comes from the location by IP and shows with its temperature. Tapping
 * the city opens a search dialog whose typed text asks the server for matching cities, and
 * choosing a match shows that city's weather. Tapping the condition opens the forecast page for
 * the city's area id. A second test chooses the same city twice and expects one entry in the
 * dialog's history; each test ends its activity through the controller.
 */
package com.mx.garralia.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.note.SignedInUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BrowsingServer;

/** The home's weather: the city the server places the device in, another city chosen by name, its forecast page. */
@RunWith(RobolectricTestRunner.class)
public class HomeWeatherTest {

    @Before
    public void setUp() throws Exception {
        run.ProcessStart.useThisTestsApplication();  // the code reaches the Application through ApplicationHolder
    }

    @Test
    public void theHomeShowsTheLocatedCitysWeatherAndAnotherCityChosenByName() throws Exception {
        BrowsingServer.register();
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        MxBrowserActivity activity = controller.get();
        TextView city = (TextView) activity.findViewById(R.id.weather_address);
        TextView temperature = (TextView) activity.findViewById(R.id.weather_tem);
        // no GPS fix: the location by IP (New York in the server's data), then its woeid and weather
        SignedInUser.waitFor("the located city's weather", () -> "New York".contentEquals(city.getText()));
        assertEquals("5\u2103", temperature.getText().toString());  // 41 °F

        city.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search_input_et)).setText("Lond");
        ListView matches = (ListView) dialog.findViewById(R.id.city_list);
        // Waits for exactly one match, with area id 44418, before choosing it.
        SignedInUser.waitFor("the server's matching cities", () -> matches.getCount() == 1
                && ((WeatherCity) matches.getItemAtPosition(0)).areaId.equals("44418"));
        // Clicking the first row picks that match, after which the city label changes to London.
        matches.performItemClick(null, 0, 0);
        SignedInUser.waitFor("London's weather", () -> "London".contentEquals(city.getText()));
        assertEquals("Cloudy", ((TextView) activity.findViewById(R.id.weather_detail)).getText().toString());

        activity.findViewById(R.id.weather_condition_ll).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The forecast page's URL ends with the chosen city's area id.
        assertEquals("http://weather.example/forecast/44418", page.getDataString());
        // Taking the activity through pause, stop and destroy ends it before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void aCityChosenAgainIsListedOnceInTheDialogsHistory() throws Exception {
        BrowsingServer.register();
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        TextView city = (TextView) controller.get().findViewById(R.id.weather_address);
        SignedInUser.waitFor("the located city's weather", () -> "New York".contentEquals(city.getText()));
        // The same match is chosen twice, each time in a newly opened dialog.
        for (int i = 0; i < 2; i++) {
            city.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.search_input_et)).setText("Lond");
            ListView matches = (ListView) dialog.findViewById(R.id.city_list);
            SignedInUser.waitFor("the server's matching cities", () -> matches.getCount() == 1);
            matches.performItemClick(null, 0, 0);
        }
        city.performClick();
        GridView history = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.search_history_gridview);
        // Two choices of the same city leave a single history entry.
        assertEquals(1, history.getAdapter().getCount());
        controller.pause().stop().destroy();
    }
}
