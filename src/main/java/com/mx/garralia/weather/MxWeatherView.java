/*
 * Drives a full weather panel. After inflation it binds top, center and forecast views and a
 * weak-referenced handler; loadWeather then creates a WeatherDataHelper whose SIGNAL_* messages
 * lead either to a filled display or to a failed placeholder state. hasData decides whether a
 * later failure only shows a snackbar or replaces the display. Bus network events, received while
 * attached, toggle networkEnabled and fetch again, and the location row opens a city picker whose
 * choice requests new data. onFinishInflate must come before loadWeather, and loadWeather before
 * city picks or network events that use weatherFetcher.
 */
package com.mx.garralia.weather;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.quickdial.IPullScrollView;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 天气widget
 */

public class MxWeatherView extends FrameLayout implements CitySelectionDialog.OnCitySelectedListener {
    private Context context;
    private View topLayout;
    private View animationPart;
    private ImageView topImageView;
    private ImageView locationIconView;
    private TextView failedSpaceView;
    private FrameLayout coverView;
    private View todayTempView;

    private LinearLayout futureWeatherLayout;
    private View centerConditionView;

    private View airConditionView;

    private View windConditionView;

    private View locationLayout;
    private WeatherDataHelper weatherFetcher;

    private ArrayList<Object> items = new ArrayList<Object>();

    private TextView airQualityView;

    private TextView topTempView;

    private TextView windPowerView;

    private TextView cityNameView;

    private TextView centerTempView;

    private ImageView centerImageView;

    private TextView centerDescView;

    private boolean textEnabled = true;

    private Bitmap locationBitmap;
    /**
     * Starting translations of the location and top views, recorded in initViews.
     */
    private int locationOffsetX;
    private int topOffsetY;
    private IPullScrollView pullScrollView;
    /**
     * Sampled in loadWeather and updated by bus events; this flag alone gates city picks, with no
     * live connectivity check.
     */
    private boolean networkEnabled = false;

    private SQLiteDatabase database = null;

    private int orientation = -1;

    /**
     * Set after the first successful draw and never cleared in this class, so once data has shown,
     * SIGNAL_GET_WEATHER_DATA_FAILED only produces a snackbar.
     */
    private boolean hasData = false;

    private ViewHandler viewHandler;

    /**
     * Starting translation of the today-temperature view, read in initViews; -1 until then.
     */
    private int todayOffsetY = -1;

    private int todayOffsetX = -1;

    private int shadowBgColor = 0;

    private static final String TAG = "MxWeatherAnimationScrollView";

    /**
     * Message codes handled by ViewHandler; any other code is ignored.
     */
    public static final int SIGNAL_GET_WEATHER_DATA_OK = 1;
    public static final int SIGNAL_GET_WEATHER_DATA_FAILED = 2;
    public static final int SIGNAL_FIRST_GET_WEATHER_DATA_FAILED = 3;
    public MxWeatherView(Context context) {
        super(context);
    }

    public MxWeatherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MxWeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 调试输出
     * 
     * @param msg
     */
    private void logDebug(String msg) {
        LogUtils.warn(TAG, msg);
    }

    public void loadWeather() {
        networkEnabled = AppEnvironment.getInstance().isNetworkAvailable();
        // viewHandler is created in initViews, so this must follow inflation; calling it again
        // replaces the fetcher and refreshes.
        weatherFetcher = new WeatherDataHelper(getContext(), viewHandler);

        weatherFetcher.refresh();

        database = BrowserDatabase.getInstance().getCommonDatabase();
    }

    private void showCityPicker() {
        // database stays null until loadWeather has run.
        CitySelectionDialog dialog = new CitySelectionDialog(getContext(), database);
        dialog.setOnCitySelectedListener(this);
        dialog.show();
    }

    /**
     * 选择城市回调
     * 
     * @param city
     */
    @Override
    public void onCitySelected(WeatherCity city) {
        if (this.networkEnabled) {
            // Fetches by the city's areaId through the selected-city worker function.
            weatherFetcher.runOnWorker(WeatherDataHelper.FUNC_GET_WEATHER_DATA_BY_SELECTED_WOEID, new String[] {city.areaId});
        } else {
            showToast(getResourceString(R.string.weather_network_failed));
        }
    }

    /**
     * 设置下拉刷新组件
     * 
     * @param pullScrollView
     */
    public void setPullScrollView(IPullScrollView pullScrollView) {
        this.pullScrollView = pullScrollView;
    }

    private void showFailedState() {
        logDebug("update weather UI because fetch data failed");
        // The spacer is shown only in the failed layout and hidden again by a successful update.
        if (this.failedSpaceView.getVisibility() == View.GONE) {
            this.failedSpaceView.setVisibility(View.VISIBLE);
        }
        this.cityNameView.setText(getResourceString(R.string.weather_city_name_failed));
        this.topTempView.setText("");
        this.airQualityView.setText("");
        this.windPowerView.setText("");
        this.topImageView.setImageBitmap(null);

        this.centerTempView.setText(getResourceString(R.string.weather_temp_range_failed));
        this.centerImageView.setImageResource(R.drawable.weather_anim_sunny);
        this.centerDescView.setText(getResourceString(R.string.weather_words_desc_failed));
        // Null forecasts make the row fall back to weekday names and placeholder images.
        updateFutureWeather(null, this.futureWeatherLayout);
    }

    /**
     * 根据数据刷新获取ui， 新ui改为各个小控件填充内容的模式
     */
    private void updateWeatherUi(WeatherDataHelper.WeatherInfo info) {
        logDebug("begin to update weather UI after get weather data");
        if (info != null) {
            String currentTemp = String.valueOf(info.tempText);
            String displayTemp;
            // Only the unit sign follows the locale: a US locale gets °F and any other °C, while
            // tempText is shown unconverted, e.g. 25 becomes 25°F in the US.
            if (this.context.getResources().getConfiguration().locale.getCountry().equals("US")) {
                displayTemp = currentTemp + "°F";
            } else {
                displayTemp = currentTemp + "°C";
            }
            this.topTempView.setText(displayTemp);
            // One lookup supplies the gray image for the top bar and the animated image for the
            // center.
            WeatherDataHelper.WeatherResource weatherRes = WeatherDataHelper.getWeatherResource(info.iconCode);
            this.topImageView.setImageResource(weatherRes.grayAnimRes);
            if (this.failedSpaceView.getVisibility() == View.VISIBLE) {
                this.failedSpaceView.setVisibility(View.GONE);
            }

            // windSpeed is boxed and formatted into the weather_wind_power string.
            this.windPowerView.setText(this.context.getString(R.string.weather_wind_power, Integer.valueOf(info.windSpeed)));

            this.airQualityView.setText(getAirQualityText(info.airQuality));

            this.cityNameView.setText(info.city);

            this.centerTempView.setText(displayTemp);
            this.centerImageView.setImageResource(weatherRes.animRes);
            this.centerDescView.setText(info.weatherText);

            this.updateFutureWeather(info.forecasts, this.futureWeatherLayout);

            // Every successful update shows the update snackbar, the first one included.
            showToast(getResourceString(R.string.weather_update));
            this.hasData = true;
        }
        logDebug("update weather UI finished");
    }

    private void updateFutureWeather(WeatherDataHelper.ForecastDay[] forecasts, LinearLayout layout) {
        if (layout != null) {
            int count = layout.getChildCount();
            // Real data is used only when exactly four forecasts arrive; child i of the row then
            // takes forecast i, and a child missing a given view id simply skips that field.
            if (forecasts != null && forecasts.length == 4) {
                for (int i = 0; i < count; ++i) {
                    View child = layout.getChildAt(i);

                    TextView textView = (TextView) child.findViewById(R.id.day);
                    if (textView != null) {
                        textView.setText(forecasts[i].day);
                    }
                    ImageView imageView = (ImageView) child.findViewById(R.id.image);
                    if (imageView != null) {
                        WeatherDataHelper.WeatherResource weatherRes = WeatherDataHelper.getWeatherResource(forecasts[i].temperature);
                        imageView.setImageResource(weatherRes.animRes);
                    }

                    textView = (TextView) child.findViewById(R.id.temperature_range);
                    if (textView != null) {
                        textView.setText(forecasts[i].condition);
                    }
                }
            } else {
                // No forecast data: show weekday names with placeholder images
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                // DAY_OF_WEEK runs from 1 (Sunday) to 7; child i uses index (date + i) % 7 in
                // weekdayNameIds, so on a Saturday (7) the first child uses index 0 and the second
                // index 1.
                int date = calendar.get(Calendar.DAY_OF_WEEK);
                for (int i = 0; i < count; ++i) {
                    View child = layout.getChildAt(i);

                    TextView textView = (TextView) child.findViewById(R.id.day);
                    if (textView != null) {
                        int k = (date + i) % 7;
                        String dayOfWeek = this.getResourceString(WeatherDataHelper.weekdayNameIds[k]);
                        textView.setText(dayOfWeek);
                    }
                    ImageView imageView = (ImageView) child.findViewById(R.id.image);
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.weather_future_image_failed);
                    }

                    textView = (TextView) child.findViewById(R.id.temperature_range);
                    if (textView != null) {
                        textView.setText(this.getResourceString(R.string.weather_temp_range_failed));
                    }
                }
            }
        }
    }

    private String getAirQualityText(int air_quality) {
        // Breakpoints above 300, 200, 150, 100 and 50 pick successively milder texts, 0 to 50
        // gives the excellent text and negatives give an empty string; e.g. 51 selects
        // weather_air_quality_fine. Every value gives an empty string when textEnabled is false.
        int airResId = 0;// 空气质量文字资源Id
        String air_quality_text = "";
        if (this.textEnabled) {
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
     * 显示信息
     * 
     * @param msg
     */
    private void showToast(String msg) {
        SnackbarManager.getInstance().showText(msg);
    }

    /**
     * 获取字符串资源
     * 
     * @param id
     * @return
     */
    private String getResourceString(int id) {
        // context is set in initViews, so this works only after inflation.
        return this.context.getResources().getString(id);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Configuration changes are ignored here.
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setVerticalScrollBarEnabled(false);
        initViews();
    }

    private void initViews() {
        this.viewHandler = new ViewHandler(this);
        // Resources and strings are read through this application context from here on.
        this.context = getContext().getApplicationContext();

        this.animationPart = findViewById(R.id.rl_weather_animation_part);

        this.futureWeatherLayout = (LinearLayout) findViewById(R.id.ll_future_weather_condition);

        this.centerConditionView = this.findViewById(R.id.ll_center_today_weather_condition);

        this.airConditionView = this.findViewById(R.id.rl_top_air_condition);
        this.windConditionView = this.findViewById(R.id.rl_top_wind_power_condition);
        this.todayTempView = this.findViewById(R.id.rl_top_today_tmp_condition);

        this.topLayout = findViewById(R.id.rl_weather_top);
        this.locationLayout = findViewById(R.id.rl_top_weather_location);

        this.locationBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.weather_anim_location);
        // Translations are read as laid out at inflation and truncated to whole pixels.
        this.todayOffsetX = (int) this.todayTempView.getTranslationX();
        this.todayOffsetY = (int) this.todayTempView.getTranslationY();
        this.topOffsetY = (int) this.topLayout.getTranslationY();
        this.locationOffsetX = (int) this.locationLayout.getTranslationX();

        this.topTempView = (TextView) findViewById(R.id.top_today_avg_temperature);
        this.topImageView = (ImageView) findViewById(R.id.top_today_weather_image);
        this.airQualityView = (TextView) findViewById(R.id.top_air_quality);
        this.windPowerView = (TextView) findViewById(R.id.top_wind_power);
        this.cityNameView = (TextView) findViewById(R.id.top_city_name);
        this.locationIconView = (ImageView) findViewById(R.id.location_icon);
        
        this.failedSpaceView = (TextView) findViewById(R.id.top_space_when_data_failed);
        this.centerTempView = (TextView) findViewById(R.id.center_today_avg_temperature);
        this.centerImageView = (ImageView) findViewById(R.id.center_today_weather_image_desc);
        this.centerDescView = (TextView) findViewById(R.id.center_today_weather_words_desc);

        this.coverView = (FrameLayout) findViewById(R.id.weather_top_cover);

        this.orientation = getContext().getResources().getConfiguration().orientation;

        // Tapping the location row opens the city picker, whose choice comes back through
        // onCitySelected.
        this.locationLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showCityPicker();
            }
        });

        setBackgroundResource(R.drawable.weather_sunshine_bg);
    }

    public int getShadowBgColor() {
        return this.shadowBgColor;
    }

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
        if (action.equals("com.mx.action.network.enabled")) {
            logDebug("network restore, init data again");
            this.networkEnabled = true;
            // On first use, loadWeather runs in full, creating a new fetcher and refreshing;
            // otherwise the existing fetcher loads weather for the local address on its worker.
            boolean isFirstUse = AppEnvironment.getInstance().getPreferences().getBoolean("is_first_use", true);
            if (isFirstUse) {
                loadWeather();
            } else {
                this.weatherFetcher.runOnWorker(WeatherDataHelper.FUNC_GET_WEATHER_DATA_FROM_LOCAL_ADDRESS, new String[] {""});
            }
        } else if (action.equals("com.mx.action.network.disabled")) {
            // The disabled action only clears the flag and leaves the displayed data in place.
            this.networkEnabled = false;

        }
    }

    private static class ViewHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a discarded view alive; messages that arrive
         * after it is collected are dropped.
         */
        private final WeakReference<MxWeatherView> viewRef;

        public ViewHandler(MxWeatherView view) {
            this.viewRef = new WeakReference<MxWeatherView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            MxWeatherView view = this.viewRef.get();
            if (view == null) {
                return;
            }
            switch (msg.what) {
                case SIGNAL_GET_WEATHER_DATA_OK: {
                    view.updateWeatherUi((WeatherDataHelper.WeatherInfo) msg.obj);
                    break;
                }
                case SIGNAL_GET_WEATHER_DATA_FAILED: {
                    // arg1 is not consulted here: a failure after data has shown gives only a
                    // snackbar, otherwise the failed state.
                    if (view.hasData) {
                        view.showToast(view.getResourceString(R.string.weather_network_failed));
                    } else {
                        view.showFailedState();
                    }
                    break;
                }
                case SIGNAL_FIRST_GET_WEATHER_DATA_FAILED: {
                    view.showFailedState();
                    break;
                }
            }
        }
    }

}
