/*
 * Full-screen dialog for picking a weather city from a history grid, a hot-city grid or a search
 * list, which reports the choice to an OnCitySelectedListener. show builds the views through
 * initView and registers with the event bus, and dismiss posts an ImmersiveModeEvent and
 * unregisters. Typing runs searchCities: in a Chinese locale this is a synchronous LIKE query on
 * weather_table, otherwise a background web query whose JSON reaches uiHandler and is parsed into
 * the list adapter. History is kept in default shared preferences as one "id,name/id,name" string
 * per locale, read by loadHistoryCities and rewritten by saveHistory, while hot cities come from
 * rows flagged hot_city=1. A listener must be set before the user picks a city, because the click
 * handlers call it without a null check.
 */
package com.mx.garralia.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.event.ImmersiveModeEvent;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.utils.WindowUtils;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public class CitySelectionDialog extends MxDialog {
    /**
     * The two keys hold separate histories. Every read and write picks one by
     * AppUtils.isChineseLocale at that moment, so a locale change switches to the other list.
     */
    public static final String KEY_PREF_CHINA_HISTORY_CITY_DATA = "search_china_hisoty_cities";
    public static final String KEY_PREF_OVERSEA_HISTORY_CITY_DATA = "search_oversea_hisoty_cities";
    public final static String KEY_CITY_NAME = "name";
    public final static String KEY_CITY_ID = "id";
    private static final String NO_CITY_INO = "000000"; // The weather code if can not find city info
    private static final int TYPE_HISTORY = 1;
    private static final int TYPE_SEARCH = 2;
    private static final int TYPE_HOT = 3;
    /**
     * Caps how many '/'-separated pieces loadHistoryCities reads, counting empty pieces.
     * saveHistory does not trim the stored string.
     */
    private static final int HISTORY_LIMIT_COUNT = 800;
    /** The most places one online city search asks for. */
    private static final int MAX_RESULT_SIZE = 10;
    private OnCitySelectedListener listener;
    private Context context;
    /**
     * Set by searchOnline on the calling thread and read only when the queued fetch runs, so a
     * later keystroke may overwrite it before an earlier fetch reads it.
     */
    private String searchKeyword = null;

    private LinearLayout rootLayout;
    private LinearLayout searchLayout;
    private ImageView searchCancelIcon;
    private TextView historyTitle;
    private View historyDivider;
    private GridView historyGrid;
    private CityGridAdapter historyAdapter;
    private TextView hotTitle;
    private View hotDivider;
    private GridView hotGrid;
    private CityGridAdapter hotAdapter;
    private ListView cityList;
    /**
     * One list object can be the cached result of loadHistoryCities, the history adapter's items
     * after updateHistory, and the target of front insertions from search-grid clicks, all at
     * once.
     */
    private ArrayList<WeatherCity> historyList;

    private static final String CITY_EXTER_SEPARATOR = "/";
    private static final String CITY_INTER_SEPARATOR = ",";

    EditText searchInput;
    SQLiteDatabase database;
    MxWeatherAdapter adapter;

    public CitySelectionDialog(Context context, int theme) {
        super(context, theme);

    }

    /**
     * Use this constructor: the theme-only constructor leaves context, database and both grid
     * adapters null.
     */
    public CitySelectionDialog(Context context, SQLiteDatabase db) {
        this(context, R.style.MxFullScreenStyle);
        this.context = context;
        this.database = db;
        this.historyAdapter = new CityGridAdapter(TYPE_HISTORY);
        this.hotAdapter = new CityGridAdapter(TYPE_HOT);
    }

    @Override
    public void show() {
        // initView runs before super.show so the content exists when the window appears. Each show
        // inflates and adds a new layout.
        initView();
        super.show();
        WindowUtils.setupWindow(this.getWindow());
        BusProvider.getInstance().register(this);
    }

    @Override
    public void dismiss() {
        BusProvider.getInstance().post(new ImmersiveModeEvent());
        BusProvider.getInstance().unregister(this);
        super.dismiss();
    }

    /**
     * Chooses by locale. The local path fills adapter.items before returning, while the online
     * path only queues a request whose results arrive later through uiHandler.
     */
    private void searchCities(String input) {
        if (AppUtils.isChineseLocale()) {
            searchChinaCities(input);
        } else {
            searchOnline(input);
        }
    }

    private void searchChinaCities(String input) {
        input = input.trim();

        // Example: input " Bei'" is trimmed and stripped of quotes, giving city like 'Bei%'and
        // is_china=1, a prefix match limited to Chinese rows.
        String city_sel = "city like '" + input.replaceAll("'", "").replaceAll("\"", "") + "%'"
                + "and is_china=1";

        // Matching rows are appended to adapter.items with no notifyDataSetChanged here. The
        // caller's getFilter().filter call follows.
        Cursor cursor = database.query("weather_table", null, city_sel, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String cityName = cursor.getString(cursor.getColumnIndexOrThrow("city"));
                    String cityCode = cursor.getString(cursor.getColumnIndexOrThrow("area_id"));
                    WeatherCity city = new WeatherCity();
                    city.areaId = cityCode;
                    city.cityName = cityName;
                    adapter.items.add(city);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
    }

    private void searchOnline(String input) {
        searchKeyword = input;
        TaskManager.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                fetchCitiesFromNetwork();
            }
        });
    }
    
    private void fetchCitiesFromNetwork() {
        // Without a network the message is shown but the request is still attempted. A failed
        // fetch leaves content null, so nothing is posted.
        if (!NetworkUtils.isNetworkAvailable()) {
            SnackbarManager.getInstance().makeText(context.getResources()
                    .getString(R.string.weather_network_failed), Toast.LENGTH_LONG).show();
        }
        // The keyword is appended without quotes and URL-encoded inside text='…', with a trailing *
        // for a prefix match.
        String url = "http://query.yahooapis.com/v1/public/yql?"
                + "format=json&" + "q=select%20*%20from%20geo.places(" + MAX_RESULT_SIZE + ")%20" + "where%20text='"
                + encodeKeyword(searchKeyword) + "*'";
        String content = null;
        try {
            content = HttpClient.fetch(url, 4);
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONObject json;
        if (content != null) {
            try {
                json = new JSONObject(content);
                json = json.getJSONObject("query");
                // A count of zero posts nothing, so the list keeps whatever onTextChanged put
                // there, such as the no-match placeholder.
                if (json.getInt("count") != 0) {
                    // The count goes in arg1 and the results object in obj, because parsePlaces
                    // needs the count to know whether place is one object or an array.
                    Message.obtain(uiHandler, GET_CITY_NAME, json.getInt("count"), 0,
                            json.getJSONObject("results")).sendToTarget();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Quotes are removed before encoding so none reaches the quoted text value. Java always
     * supports UTF-8, so the IllegalStateException is not expected.
     */
    private static String encodeKeyword(String keyword) {
        try {
            return URLEncoder.encode(keyword.replaceAll("'", "").replaceAll("\"", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The results hold a single object under place when count is 1 and an array when count is
     * greater. For example, count 3 parses the three array entries in order, and counts below 1
     * add nothing.
     */
    private void parsePlaces(int count, JSONObject place) {
        try {
            if (count == 1) {
                parsePlace(place.getJSONObject("place"));
            } else if (count > 1) {
                JSONArray places = place.getJSONArray("place");
                for (int i = 0; i < places.length(); i++) {
                    parsePlace(places.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Builds the display name as name . admin1 . country, dropping admin1 when it is empty or
     * equals the name. For example, name Springfield, admin1 Ohio and country US give "Springfield
     * . Ohio . US". The city is added to adapter.items even after a parse error.
     */
    private void parsePlace(JSONObject placeData) {
        WeatherCity city = new WeatherCity();
        String country = null;
        try {
            city.areaId = placeData.getString("woeid");
            city.cityName = placeData.getString("name");
            country = placeData.getJSONObject("country").getString("code");
            // The TW, HK and MO codes are all shown as CN.
            if (country.equals("TW")) country = "CN";
            if (country.equals("HK")) country = "CN";
            if (country.equals("MO")) country = "CN";
            
            try {
                String admin1 = placeData.getJSONObject("admin1").getString("content");
                if (admin1.equals(city.cityName) || admin1.isEmpty())
                    city.cityName += " . " + country;
                else {
                    city.cityName += " . " + admin1 + " . " + country;
                }
            } catch (JSONException e) {
                // A place without admin1 still gets the name . country form.
                city.cityName += " . " + country;
                e.printStackTrace();
            }
            
        } catch (JSONException e) {
            // If woeid, name or country is missing, the suffix is added to whatever was already
            // set. When country was never read it is null, so a place lacking a country object
            // ends in " . null".
            city.cityName += " . " + country;
            e.printStackTrace();
        }
        adapter.items.add(city);
    }

    protected static final int GET_CITY_NAME = 0;
    /**
     * GET_CITY_NAME fills the list with the online results (arg1 the count, obj the results), so
     * the adapter is only changed on this thread, re-enables the list, which is disabled while
     * the placeholder shows, and refreshes it.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_CITY_NAME:
                adapter.items.clear();
                parsePlaces(msg.arg1, (JSONObject) msg.obj);
                cityList.setEnabled(true);
                adapter.notifyDataSetChanged();
                break;
            }
        }

    };

    /**
     * Inflates a new layout and wires the search list, input, cancel icon and both grids. It then
     * adds the layout as content, fills the history grid at once and fills the hot grid through a
     * TaskManager subscription.
     */
    private void initView() {
        adapter = new MxWeatherAdapter(context);
        LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rootView = (LinearLayout) factory.inflate(R.layout.city_selection_layout, null);
        rootLayout = (LinearLayout) rootView.findViewById(R.id.weather_cityselection_all);
        cityList = (ListView) rootView.findViewById(R.id.city_list);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.search_city_layout);
        cityList.setAdapter(adapter);

        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WeatherCity city = (WeatherCity) parent.getItemAtPosition(position);
                // The listener and the history receive this copy, a separate object from the row
                // held by the adapter.
                WeatherCity city_ = new WeatherCity();
                city_.areaId = city.areaId;
                city_.cityName = city.cityName;
                // The no-match placeholder is neither saved nor closes the dialog. The listener
                // still receives it, and the list is hidden.
                if (!city_.areaId.equals(NO_CITY_INO)) {
                    saveHistory(city_);
                }

                listener.onCitySelected(city_);

                cityList.setVisibility(View.GONE);

                if (!city_.areaId.equals(NO_CITY_INO)) {
                    dismiss();
                }
            }
        });

        searchInput = (EditText) rootView.findViewById(R.id.search_input_et);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {                    
                    searchLayout.setVisibility(View.VISIBLE);
                    searchCancelIcon.setVisibility(View.VISIBLE);
                    adapter.items.clear();
                    // On the online path this call only queues the request. items is therefore
                    // usually still empty below, and the placeholder shows until uiHandler
                    // replaces it.
                    searchCities(s.toString());

                    historyGrid.setVisibility(View.GONE);
                    historyTitle.setVisibility(View.GONE);
                    historyDivider.setVisibility(View.GONE);
                    rootLayout.setBackgroundColor(SkinLoader.getInstance().getColor(
                            R.color.weather_cityselection_all_bg_color));

                    // A placeholder row with areaId NO_CITY_INO and a message as its name is
                    // shown. The list is disabled so the row can't be clicked until real results
                    // re-enable it.
                    if (adapter.items.size() == 0) {
                        WeatherCity city = new WeatherCity();
                        city.areaId = NO_CITY_INO;
                        city.cityName = context.getResources().getString(R.string.weather_no_matched_data);
                        adapter.items.add(city);
                        cityList.setEnabled(false);
                    } else {
                        cityList.setEnabled(true);
                    }

                } else {
                    // Empty text returns to the history view. The title and divider appear only
                    // when the history has entries.
                    searchLayout.setVisibility(View.GONE);
                    historyGrid.setVisibility(View.VISIBLE);
                    // This also refreshes the historyList field, because loadHistoryCities returns
                    // and may fill that same list.
                    historyList = loadHistoryCities();
                    if (historyList.size() > 0) {
                        historyTitle.setVisibility(View.VISIBLE);
                        historyDivider.setVisibility(View.VISIBLE);
                    }
                    searchCancelIcon.setVisibility(View.GONE);
                    rootLayout.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_text_white));
                    adapter.items.clear();
                }
                // Runs in both branches with the current text.
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Repeats the text-change handling on every focus gain and loss, so refocusing a filled
        // box runs the search again.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String s = ((TextView) v).getText().toString();
                if (s.length() > 0) {
                    searchLayout.setVisibility(View.VISIBLE);
                    searchCancelIcon.setVisibility(View.VISIBLE);
                    adapter.items.clear();
                    searchCities(s.toString());

                    historyGrid.setVisibility(View.GONE);
                    historyTitle.setVisibility(View.GONE);
                    historyDivider.setVisibility(View.GONE);
                    rootLayout.setBackgroundColor(SkinLoader.getInstance().getColor(
                            R.color.weather_cityselection_all_bg_color));

                    if (adapter.items.size() == 0) {
                        WeatherCity city = new WeatherCity();
                        city.areaId = NO_CITY_INO;
                        city.cityName = context.getResources().getString(R.string.weather_no_matched_data);
                        adapter.items.add(city);
                        cityList.setEnabled(false);
                    } else {
                        cityList.setEnabled(true);
                    }

                } else {
                    searchLayout.setVisibility(View.GONE);
                    historyGrid.setVisibility(View.VISIBLE);
                    historyList = loadHistoryCities();
                    if (historyList.size() > 0) {
                        historyTitle.setVisibility(View.VISIBLE);
                        historyDivider.setVisibility(View.VISIBLE);
                    }
                    searchCancelIcon.setVisibility(View.GONE);
                    rootLayout.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_text_white));
                    adapter.items.clear();
                }
                adapter.getFilter().filter(s);
            }
        });

        // The listeners above use searchCancelIcon, historyTitle, historyDivider and historyGrid,
        // which are only assigned from here on. No text or focus event may reach them before
        // initView has finished.
        searchCancelIcon = (ImageView) rootView.findViewById(R.id.search_cancel_iv);
        searchCancelIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchCancelIcon.setVisibility(View.GONE);
                // Clearing the text fires onTextChanged with empty text, which restores the
                // history view. updateHistory then rebinds the grid to the current history.
                searchInput.setText("");
                updateHistory(loadHistoryCities(), TYPE_HISTORY);
            }
        });

        Button searchBtn = (Button) rootView.findViewById(R.id.search_button);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        historyTitle = (TextView) rootView.findViewById(R.id.search_history_title_tv);
        historyDivider = (View) rootView.findViewById(R.id.search_history_divider);
        historyGrid = (GridView) rootView.findViewById(R.id.search_history_gridview);
        historyGrid.setAdapter(historyAdapter);

        hotTitle = (TextView) rootView.findViewById(R.id.search_hot_title_tv);
        hotDivider = (View) rootView.findViewById(R.id.search_hot_divider);
        hotGrid = (GridView) rootView.findViewById(R.id.search_hotcity_gridview);
        hotGrid.setAdapter(hotAdapter);

        if (AppUtils.isChineseLocale()) {
            hotGrid.setNumColumns(4);
            historyGrid.setNumColumns(4);
        } else {
            hotGrid.setNumColumns(3);
            historyGrid.setNumColumns(3);
        }

        addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // History is read synchronously from preferences, unlike the hot cities below.
        updateHistory(loadHistoryCities(), TYPE_HISTORY);

        // queryHotCities runs inside the subscription and its list goes to updateHot. onError does
        // nothing, so a failed query leaves the hot section unchanged.
        TaskManager.getInstance().subscribe(new Observable.OnSubscribe<ArrayList<WeatherCity>>() {
            @Override
            public void call(Subscriber<? super ArrayList<WeatherCity>> subscriber) {
                subscriber.onNext(queryHotCities());
                subscriber.onCompleted();
            }
        }, new Observer<ArrayList<WeatherCity>>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(ArrayList<WeatherCity> t) {
                updateHot(t);
            }
        });
    }

    /**
     * Backs both the history and hot grids. Each cell is a TextView whose click reports its city
     * and, for TYPE_SEARCH, also records the city in history. A null items list shows as an empty
     * grid.
     */
    private class CityGridAdapter extends BaseAdapter {
        private ArrayList<WeatherCity> items;
        private int type;

        /**
         * type decides what a cell click does beyond notifying the listener, and updateData can
         * change it later.
         */
        public CityGridAdapter(int type) {
            this.type = type;
        }

        @Override
        public int getCount() {
            return (items != null) ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getCityAt(position);
        }

        public WeatherCity getCityAt(int position) {
            return (items != null) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            WeatherCity city = getCityAt(position);
            final WeatherCity city_ = city;
            TextView cityName = null;
            if (city != null) {
                // split takes a regular expression, so the dot matches any character and the name
                // is cut at the first space-character-space run. For example, "Springfield . Ohio
                // . US" becomes "Springfield". The item's cityName is overwritten, so the listener
                // and any saved history receive the short name.
                String[] cityNames = city.cityName.split(" . ");
                city.cityName = cityNames[0];
                // A recycled view is reused only when it is a TextView.
                if (convertView != null && convertView instanceof TextView) {
                    cityName = TextView.class.cast(convertView);
                } else {
                    cityName = (TextView) View.inflate(CitySelectionDialog.this.getContext(),
                            R.layout.search_grid_item_tv, null);
                }

                String text = city.cityName;
                if (!TextUtils.isEmpty(text)) {
                    cityName.setText(text);
                }

                // A new click listener is set on each bind, so the cell reports the city now at
                // its position even when the view is recycled.
                cityName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCitySelected(city_);
                        switch (type) {
                        case TYPE_HISTORY:
                            break;

                        case TYPE_SEARCH:
                            // The city appears in the in-memory list at once, while the preference
                            // write runs on AsyncExecutor.
                            historyList.add(0, city_);
                            AsyncExecutor.getInstance().execute(new Runnable() {

                                @Override
                                public void run() {
                                    saveHistory(city_);

                                }
                            });
                            break;

                        case TYPE_HOT:
                            break;

                        default:
                            break;
                        }

                        // As with the list click, the placeholder does not close the dialog.
                        if (!city_.areaId.equals(NO_CITY_INO)) {
                            dismiss();
                        }
                    }
                });

            }
            return cityName;
        }

        /**
         * Keeps the given list itself, so later changes to it, such as historyList insertions,
         * show after the next notify.
         */
        private void updateData(int type, ArrayList<WeatherCity> cities) {
            this.type = type;
            this.items = cities;
            notifyDataSetChanged();
        }

    }

    /**
     * When cities is non-empty, the history grid and divider are shown with the history title.
     * When it is empty or null, they are hidden. TYPE_SEARCH reverses the title: it is hidden when
     * there are results and set to the no-result text when there are none. Only TYPE_HISTORY makes
     * cities the new historyList.
     */
    public void updateHistory(ArrayList<WeatherCity> cities, int type) {
        if (cities != null && cities.size() > 0) {
            if (type != TYPE_SEARCH) {
                if (historyTitle.getVisibility() == View.GONE) {
                    historyTitle.setVisibility(View.VISIBLE);
                    // The text is set only when the title was hidden, so a title already showing
                    // the no-result text keeps that text.
                    historyTitle.setText(R.string.weather_history_str);
                }
            } else {
                if (historyTitle.getVisibility() == View.VISIBLE) {
                    historyTitle.setVisibility(View.GONE);
                }
            }

            if (type == TYPE_HISTORY) {
                historyList = cities;
            }

            if (historyDivider.getVisibility() == View.GONE) {
                historyDivider.setVisibility(View.VISIBLE);
            }
            if (historyGrid.getVisibility() == View.GONE) {
                historyGrid.setVisibility(View.VISIBLE);
            }
            historyAdapter.updateData(type, cities);
        } else {
            if (type != TYPE_SEARCH) {
                if (historyTitle.getVisibility() == View.VISIBLE) {
                    historyTitle.setVisibility(View.GONE);
                }
            } else {
                if (historyTitle.getVisibility() == View.GONE) {
                    historyTitle.setVisibility(View.VISIBLE);
                    historyTitle.setText(R.string.weather_search_noresult_str);
                }
            }
            if (historyDivider.getVisibility() == View.VISIBLE) {
                historyDivider.setVisibility(View.GONE);
            }
            if (historyGrid.getVisibility() == View.VISIBLE) {
                historyGrid.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the hot title, divider and grid with the cities, or hides all three for a null or
     * empty list.
     */
    public void updateHot(ArrayList<WeatherCity> cities) {
        if (cities != null && cities.size() > 0) {
            {
                if (hotTitle.getVisibility() == View.GONE) {
                    hotTitle.setVisibility(View.VISIBLE);
                }
                if (hotDivider.getVisibility() == View.GONE) {
                    hotDivider.setVisibility(View.VISIBLE);
                }
                if (hotGrid.getVisibility() == View.GONE) {
                    hotGrid.setVisibility(View.VISIBLE);
                }
                hotAdapter.updateData(TYPE_HOT, cities);
            }
        } else {
            if (hotTitle.getVisibility() == View.VISIBLE) {
                hotTitle.setVisibility(View.GONE);
            }
            if (hotDivider.getVisibility() == View.VISIBLE) {
                hotDivider.setVisibility(View.GONE);
            }
            if (hotGrid.getVisibility() == View.VISIBLE) {
                hotGrid.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the cached historyList when it has entries, and otherwise parses the current
     * locale's preference string into it. For example, "101,Alpha/102,Beta" gives two cities, and
     * an empty string gives an empty list.
     */
    private ArrayList<WeatherCity> loadHistoryCities() {
        if (historyList != null && historyList.size() > 0) {
            return historyList;
        }

        // A cached list that is empty is refilled in place, so a history saved after the first
        // load is picked up.
        if (historyList == null) {
            historyList = new ArrayList<WeatherCity>();
        }

        SharedPreferences pref = getPreferences();
        String dataStr = null;

        dataStr = (AppUtils.isChineseLocale()) ? pref.getString(KEY_PREF_CHINA_HISTORY_CITY_DATA, "") : pref.getString(
                KEY_PREF_OVERSEA_HISTORY_CITY_DATA, "");

        String cityStrings[] = dataStr.split(CITY_EXTER_SEPARATOR);

        for (int i = 0; i < cityStrings.length; i++) {
            if (i >= HISTORY_LIMIT_COUNT)
                break;

            if (TextUtils.isEmpty(cityStrings[i]))
                continue;

            String[] singleCityData = cityStrings[i].split(CITY_INTER_SEPARATOR);
            // Pieces without exactly one comma are dropped, such as an entry whose name itself
            // contains a comma.
            if (singleCityData.length == 2) {
                WeatherCity city = new WeatherCity();
                city.areaId = singleCityData[0];
                city.cityName = singleCityData[1];
                historyList.add(city);
            }
        }

        return historyList;
    }

    private ArrayList<WeatherCity> queryHotCities() {
        ArrayList<WeatherCity> hotList = new ArrayList<WeatherCity>();
        // The Chinese selection orders by area_id through text appended to the WHERE clause. The
        // other selection has no order.
        String hot_city_sel = (AppUtils.isChineseLocale()) ? 
                        "hot_city=1 and is_china=1 order by area_id asc" : "hot_city=1 and is_china=0";

        Cursor cursor = database.query("weather_table", null, hot_city_sel, null, null, null, null);

        if (cursor != null) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    WeatherCity city = new WeatherCity();
                    city.areaId = cursor.getString(cursor.getColumnIndexOrThrow("area_id"));
                    city.cityName = cursor.getString(cursor.getColumnIndexOrThrow("city"));
                    hotList.add(city);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        return hotList;
    }

    public void setOnCitySelectedListener(OnCitySelectedListener listener) {
        this.listener = listener;
    }

    // Puts the city at the front of the stored history, removing an earlier entry for it.
    private void saveHistory(WeatherCity city) {
        SharedPreferences pref = getPreferences();
        String dataStr = null;

        dataStr = (AppUtils.isChineseLocale()) ? pref.getString(KEY_PREF_CHINA_HISTORY_CITY_DATA, "") : pref.getString(
                KEY_PREF_OVERSEA_HISTORY_CITY_DATA, "");

        String cityStrings[] = dataStr.split(CITY_EXTER_SEPARATOR);
        StringBuilder builder = new StringBuilder();
        // The test is a substring search on the whole stored string, so an id that occurs inside
        // another entry also takes this branch, as does NO_CITY_INO. In this branch only an exact
        // id,name entry is removed, and the city is then written first.
        if (dataStr.indexOf(city.areaId) >= 0 || city.areaId.equals(NO_CITY_INO)) {
            String dataStrInstead = "";
            // The separator to remove sits before the last entry and after any other. From
            // "a,A/b,B/c,C", saving b,B removes "b,B/" and stores "b,B/a,A/c,C". Saving c,C
            // removes "/c,C" and stores "c,C/a,A/b,B".
            // A sole entry has no separator and is removed only when it matches exactly.
            if (cityStrings.length == 1) {
                dataStrInstead = cityStrings[0].equals(city.areaId + CITY_INTER_SEPARATOR + city.cityName)
                        ? "" : dataStr;
            } else if (cityStrings[cityStrings.length - 1].indexOf(city.areaId) >= 0) {
                dataStrInstead = dataStr.replaceAll(CITY_EXTER_SEPARATOR + city.areaId + CITY_INTER_SEPARATOR
                        + city.cityName, "");
            } else {
                dataStrInstead = dataStr.replaceAll(city.areaId + CITY_INTER_SEPARATOR + city.cityName
                        + CITY_EXTER_SEPARATOR, "");
            }

            builder.append(city.areaId + CITY_INTER_SEPARATOR + city.cityName);
            if (!TextUtils.isEmpty(dataStrInstead)) {
                builder.append(CITY_EXTER_SEPARATOR);
                builder.append(dataStrInstead);
            }

            SharedPreferences.Editor editor = getPreferences().edit();
            if (AppUtils.isChineseLocale())
                editor.putString(KEY_PREF_CHINA_HISTORY_CITY_DATA, builder.toString());
            else
                editor.putString(KEY_PREF_OVERSEA_HISTORY_CITY_DATA, builder.toString());
            // commit writes synchronously and its result is ignored. saveHistory may run on an
            // AsyncExecutor thread.
            editor.commit();
        } else {
            // A city not yet present is prepended: with "a,A" stored, saving b,B writes "b,B/a,A",
            // and with nothing stored it writes just "b,B".
            builder.append(city.areaId + CITY_INTER_SEPARATOR + city.cityName);
            if (!TextUtils.isEmpty(dataStr)) {
                builder.append(CITY_EXTER_SEPARATOR);
                builder.append(dataStr);
            }

            SharedPreferences.Editor editor = getPreferences().edit();
            if (AppUtils.isChineseLocale())
                editor.putString(KEY_PREF_CHINA_HISTORY_CITY_DATA, builder.toString());
            else
                editor.putString(KEY_PREF_OVERSEA_HISTORY_CITY_DATA, builder.toString());
            editor.commit();
        }
    }

    /**
     * Both history keys live in the default shared preferences of the dialog's context.
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * Receives the copy from a list click, or the adapter's own item from a grid click. The
     * no-match placeholder can also be delivered.
     */
    public interface OnCitySelectedListener {
        void onCitySelected(WeatherCity city);

    }

}
