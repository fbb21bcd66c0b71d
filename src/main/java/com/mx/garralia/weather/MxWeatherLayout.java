/*
 * Drives a compact weather card. After inflation it binds its child views and a weak-referenced
 * handler, and loadWeather then creates a WeatherDataHelper that posts SIGNAL_* messages back to
 * that handler, switching the card between loading, data and failed states. hasData and failed
 * record which state is showing; they decide whether a later error gives a snackbar or the failed
 * layout, and whether a tap retries or opens the weather page. onFinishInflate must run before
 * loadWeather, and loadWeather before any click, city pick or bus event that uses dataLoader.
 */
package com.mx.garralia.weather;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.event.SettingChangeEvent;
import com.mx.garralia.pwdmaster.securityinfo.NetworkUtils;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.IdGenerator;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public class MxWeatherLayout extends FrameLayout implements CitySelectionDialog.OnCitySelectedListener {

    /**
     * Last city chosen in the picker, recorded whether or not a fetch was started.
     */
    private WeatherCity lastFailure = null;
    private TextView addressView;
    private TextView tempView;
    private TextView detailView;
    private TextView airNumberView;
    private TextView airConditionView;
    private Context context;
    /**
     * Created in initViews and handed to WeatherDataHelper, so results are handled on the thread
     * that inflated the view.
     */
    private LayoutHandler handler;
    private WeatherDataHelper dataLoader;
    /**
     * Last info drawn, kept so a settings change can redraw it with the current temperature unit.
     */
    private WeatherDataHelper.WeatherInfo weatherData;
    /*
     * config
     */
    private boolean textEnabled = true;
    private boolean networkEnabled = false; // must be false default

    private LinearLayout rightLayout;
    private LinearLayout cityLayout;
    private LinearLayout conditionLayout;
    private TextView conditionErrorView;
    private static final String TAG = "MxWeatherLayout";
    
    /**
     * Page opened by taps on the card; null until the first successful update, and while it is
     * null taps do nothing.
     */
    private String url;
    /**
     * Work code given to the loader's worker to retry from the network after a failure reported
     * with a non-zero arg1.
     */
    private static final int FUNC_GET_WEATHER_DATA_FROM_REMOTE = 3;
    public static final int SIGNAL_GET_WEATHER_DATA_OK = 1;
    public static final int SIGNAL_GET_WEATHER_DATA_FAILED = 2;
    public static final int SIGNAL_FIRST_GET_WEATHER_DATA_FAILED = 3;
    public static final int SIGNAL_GETTING_WEATHER_DATA = 4;
    public static final int SIGNAL_GETTING_WEATHER_ADDRESS = 5;
    public static final int SIGNAL_GET_WEATHER_DATA_FAILED_TOAST = 6;
    private SQLiteDatabase database = null;
    private int orientation = -1;
    /**
     * hasData is true once a successful update has drawn data and false after showFailedState;
     * failed is the opposite marker used by the condition-area tap.
     */
    private boolean hasData = false;
    private boolean failed = false;

    public MxWeatherLayout(Context context) {
        super(context);
    }

    public MxWeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MxWeatherLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 选择城市回调
     * 
     * @param city
     */
    @Override
    public void onCitySelected(WeatherCity city) {
        // Both the cached network flag and a live connectivity check must pass before fetching for
        // the chosen city's areaId; otherwise only a snackbar is shown.
        if (networkEnabled && NetworkUtils.isNetworkAvailable(ApplicationHolder.getApplicationContext())) {
            dataLoader.runOnWorker(SIGNAL_GETTING_WEATHER_DATA, new String[] {city.areaId});
        } else {
            showToast(getResourceString(R.string.weather_network_failed));
        }
        lastFailure = city;
    }

    /**
     * 获取字符串资源
     * 
     * @param id
     * @return
     */
    private String getResourceString(int id) {
        return context.getResources().getString(id);
    }

    /**
     * 显示信息
     * 
     * @param msg
     */
    private void showToast(String msg) {
        SnackbarManager.getInstance().showText(msg);
    }

    /**
     * 显示正在定位
     */
    private void showGettingAddress() {
        addressView.setText(getContext().getString(R.string.weather_data_getting_address));
    }

    /**
     * 显示更新toast
     */
    private void showUpdateToast() {
        showToast(getResourceString(R.string.weather_update));
    }

    /**
     * 显示正在获取数据
     */
    private void showGettingData() {
        tempView.setText(getContext().getString(R.string.weather_data_getting));
        conditionErrorView.setVisibility(View.GONE);
        // Clearing failed makes a tap on the condition area open the page instead of retrying.
        failed = false;
        rightLayout.setVisibility(View.GONE);
    }

    /**
     * 根据数据刷新获取ui 显示天气信息
     */
    private void updateWeatherUi(WeatherDataHelper.WeatherInfo info) {

        logDebug("begin to update weather UI after get weather data");
        if (null != info) {
            weatherData = info;
            logDebug(info.toString());
            String currentTemp = String.valueOf(info.currentTemp);
            String displayTemp = currentTemp;
            boolean isChineseLocale = AppUtils.isChineseLocale();
            // Unit 0 appends the Celsius sign; unit 1 converts and truncates, e.g. 21 gives
            // 21*1.8+32 = 69.8, shown as 69 with the Fahrenheit sign; any other unit shows the
            // bare number.
            int tempUnit = BrowserSettings.getInstance().temperatureUnit;
            int temp = Integer.valueOf(currentTemp);
            // 0: Celsius, 1: Fahrenheit
            if (tempUnit == 0) {
                displayTemp = temp + "\u2103";
            } else if (tempUnit == 1) {
                displayTemp = (int) (temp * 1.8 + 32) + "\u2109";
            }
            tempView.setText(displayTemp);
            WeatherDataHelper.getWeatherResource(info.iconCode);
            addressView.setText(info.city);
            detailView.setText(info.weatherText);
            conditionErrorView.setVisibility(View.GONE);
            failed = false;
            // The air-quality panel appears only for Chinese locales, and updateAirQuality may
            // hide it again.
            if (isChineseLocale) {
                rightLayout.setVisibility(View.VISIBLE);
                updateAirQuality(info);
            } else {
                rightLayout.setVisibility(View.GONE);
            }
            hasData = true;

            url = info.url;
        }
        logDebug("update weather UI finished");
    }

    private void updateAirQuality(WeatherDataHelper.WeatherInfo info) {
        // A value of -1 marks a missing reading and hides the panel.
        if (info.airQuality == -1) {
            rightLayout.setVisibility(View.GONE);
        } else {
            rightLayout.setVisibility(View.VISIBLE);
            setAirNumberColor(info.airQuality);
            airNumberView.setText(info.airQuality + "");
            airConditionView.setText(getAirQualityText(info.airQuality));
        }
    }

    private void setAirNumberColor(int airNumber) {
        // Bands: below 0 and 0 to 50 share one background, then (50,100], (100,150], (150,200],
        // (200,300] and above 300 each get their own; e.g. 120 selects max_home_weather_obg.
        if (airNumber < 0) {
            rightLayout.setBackgroundResource(R.drawable.max_home_weather_gbg);
        } else if (0 <= airNumber && airNumber <= 50) {
            rightLayout.setBackgroundResource(R.drawable.max_home_weather_gbg);
        } else if (50 < airNumber && airNumber <= 100) {
            rightLayout.setBackgroundResource(R.drawable.max_home_weather_ybg);
        } else if (100 < airNumber && airNumber <= 150) {
            rightLayout.setBackgroundResource(R.drawable.max_home_weather_obg);
        } else if (150 < airNumber && airNumber <= 200) {
            rightLayout.setBackgroundResource(R.drawable.max_home_weather_rbg);
        } else if (200 < airNumber && airNumber <= 300) {
            rightLayout.setBackgroundResource(R.drawable.max_home_weather_pbg);
        } else if (300 < airNumber) {
            rightLayout.setBackgroundResource(R.drawable.max_home_weather_mbg);
        }
    }

    /*
     * BUS
     */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Events are delivered only while attached; the unregister in onDetachedFromWindow must
        // pair with this.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        String action = event.getAction();
        // The enabled action sets the flag and runs a full refresh; the disabled action only
        // clears the flag and leaves the shown data as it is.
        if (action.equals("com.mx.action.network.enabled")) {
            logDebug("network restore, init data again");
            networkEnabled = true;
            AppEnvironment.getInstance().getPreferences().getBoolean("is_first_use", true);
            dataLoader.refresh();
        } else if (action.equals("com.mx.action.network.disabled")) {
            networkEnabled = false;

        }
    }

    /**
     * Uses the same breakpoints as the background bands: e.g. 120 is above 100 but not above 150,
     * giving the mild pollution text. Negative values give an empty string, and so does any value
     * when textEnabled is false.
     */
    private String getAirQualityText(int air_quality) {
        int airResId = 0;// 空气质量文字资源Id
        String air_quality_text = "";
        if (textEnabled) {
            if (air_quality > 300) {
                airResId = R.string.weather_air_quality_badly_pollution;
            } else if (air_quality > 200) {
                airResId = R.string.weather_air_quality_serious_pollution;
            } else if (air_quality > 150) {
                airResId = R.string.weather_air_quality_moderate_pollution;
            } else if (air_quality > 100) {
                airResId = R.string.weather_air_quality_mild_pollution;
            } else if (air_quality > 50) {
                airResId = R.string.weather_air_quality_fine;
            } else if (air_quality < 0) {
                return "";
            } else {
                airResId = R.string.weather_air_quality_excellent;
            }
            air_quality_text = getResourceString(airResId);
        }
        return air_quality_text;
    }

    /**
     * Sets failed so the next tap on the condition area retries, and clears hasData so later
     * failures also end here instead of in a snackbar.
     */
    private void showFailedState() {
        addressView.setText(getResourceString(R.string.weather_city_name_failed));
        tempView.setText("");
        detailView.setText("");
        rightLayout.setVisibility(View.GONE);
        failed = true;
        conditionErrorView.setVisibility(View.VISIBLE);
        hasData = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setVerticalScrollBarEnabled(false);
        initViews();
    }

    private void initViews() {
        handler = new LayoutHandler(this);
        // getResourceString reads resources through this application context, so it works only
        // after inflation.
        context = getContext().getApplicationContext();
        cityLayout = (LinearLayout) findViewById(R.id.weather_city_ll);
        addressView = (TextView) findViewById(R.id.weather_address);
        tempView = (TextView) findViewById(R.id.weather_tem);
        detailView = (TextView) findViewById(R.id.weather_detail);

        rightLayout = (LinearLayout) findViewById(R.id.weather_right_rl);
        airNumberView = (TextView) findViewById(R.id.weather_air_number);
        airConditionView = (TextView) findViewById(R.id.weather_air_condition);

        conditionLayout = (LinearLayout) findViewById(R.id.weather_condition_ll);
        conditionErrorView = (TextView) findViewById(R.id.weahter_condition_error);

        rightLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openWeatherUrl();
            }
        });
        conditionLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // While the failed state is showing, a tap retries through dataLoader; otherwise
                // it opens the weather page.
                if (failed) {
                    dataLoader.refresh();
                } else {
                    openWeatherUrl();
                }
            }
        });

        orientation = getContext().getResources().getConfiguration().orientation;

        cityLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showCityPicker();
                FlurryAnalytics.logEvent("home_weather_address");
            }
        });

        addressView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showCityPicker();
                FlurryAnalytics.logEvent("home_weather_address");
            }
        });

    }

    private void openWeatherUrl() {
        if (url != null) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            // Launches the in-app browser activity explicitly, with the page URL as data and a
            // fixed appid extra.
            intent.putExtra("appid", "com.mx.garralia.local");
            intent.setClassName(getContext(), MxBrowserActivity.class.getName());
            getContext().startActivity(intent);
        }
    }

    /**
     * 调试输出
     * 
     * @param msg
     */
    private void logDebug(String msg) {
        // Debug messages are written at warn level.
        LogUtils.warn(TAG, msg);
    }

    public void loadWeather() {
        // Network state is sampled once here; after that only bus events change it. The loader
        // needs the handler from initViews, so this call must follow inflation, and the city
        // picker's database is set only here.
        networkEnabled = AppEnvironment.getInstance().isNetworkAvailable();
        dataLoader = new WeatherDataHelper(getContext(), handler);

        dataLoader.refresh();

        database = BrowserDatabase.getInstance().getCommonDatabase();
    }

    private void showCityPicker() {
        // database stays null until loadWeather has run.
        CitySelectionDialog dialog = new CitySelectionDialog(getContext(), database);
        dialog.setOnCitySelectedListener(this);
        dialog.show();
    }

    private static class LayoutHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a discarded layout alive; messages that
         * arrive after it is collected are dropped.
         */
        private final WeakReference<MxWeatherLayout> layoutRef;

        public LayoutHandler(MxWeatherLayout layout) {
            layoutRef = new WeakReference<MxWeatherLayout>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            MxWeatherLayout layout = layoutRef.get();
            if (layout == null) {
                return;
            }
            switch (msg.what) {
                case SIGNAL_GET_WEATHER_DATA_OK: {
                    WeatherDataHelper.WeatherInfo wi = (WeatherDataHelper.WeatherInfo) msg.obj;
                    // arg1 of 0 with data already shown means a refresh replaced it, so the update
                    // snackbar comes before the redraw.
                    if (layout.hasData && msg.arg1 == 0) {
                        layout.showUpdateToast();
                    }
                    layout.updateWeatherUi(wi);
                    break;
                }
                case SIGNAL_GET_WEATHER_DATA_FAILED: {
                    // arg1 of 0 is a final failure: a snackbar if data is showing, otherwise the
                    // failed state. A non-zero arg1 instead retries from the remote source on the
                    // worker.
                    if (msg.arg1 == 0) {
                        if (layout.hasData) {// has data
                            layout.showToast(layout.getResourceString(R.string.weather_network_failed));
                        } else {// no data
                            layout.showFailedState();
                        }
                    } else {
                        layout.dataLoader.runOnWorker(FUNC_GET_WEATHER_DATA_FROM_REMOTE, new String[] {""});
                    }
                    break;
                }
                case SIGNAL_FIRST_GET_WEATHER_DATA_FAILED: {
                    layout.showFailedState();
                    break;
                }
                case SIGNAL_GETTING_WEATHER_DATA: {
                    layout.showGettingData();
                    break;
                }
                case SIGNAL_GETTING_WEATHER_ADDRESS: {
                    layout.showGettingAddress();
                    break;
                }
                case SIGNAL_GET_WEATHER_DATA_FAILED_TOAST: {
                    // Always announces the failure, and falls back to the failed state only when
                    // no data is showing.
                    SnackbarManager.getInstance().showText(layout.getResourceString(R.string.weather_network_failed));
                    if (!layout.hasData) {
                        layout.showFailedState();
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        LogUtils.warn(TAG, "focus:" + gainFocus);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
    
    @Subscribe
    public void onSettingChanged(SettingChangeEvent event) {
        // Redraws the last received data, e.g. after the temperature unit changes; with no data
        // yet, only the log lines run.
        updateWeatherUi(weatherData);
    }

}
