/*
 * Keeps the game centre's shared state in one lazily created instance plus static fields: the
 * Volley request queue and image loader, the last fetched game and banner lists, the favourites
 * and play history, and the saved accounts. Favourites, history and accounts are stored as Gson
 * JSON in one SharedPreferences file. load reads the two game lists once, on the first call that
 * passes a Context, and each changing method calls it first so a change never writes over data not
 * yet read. Accounts are read separately by initAccountList. The URL builders join a fixed server
 * path with the app's package name and the SDK version.
 */
package com.calsano.mge;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsano.mge.json.BannerItem;
import com.calsano.mge.json.BannerList;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.GameList;
import com.calsano.mge.utils.BitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings hub of the game centre: server URLs, the shared request queue and image loader, the
 * cached home lists, favourites, play history and the saved accounts.
 */
public class GameSettingsManager {
    public static final boolean DEBUG = false;
    /** Rewrites download hosts to the internal test server; keep off. */
    public static final boolean TEST_ENV = false;
    /**
     * Account name given to a device-only sign-in; the account manager writes it into the account
     * after a guest login succeeds.
     */
    public static final String ACCOUNT_GUEST = "guest";

    private static final String SERVER = "http://gc.mge.example/api/";
    /**
     * Sent as the sdk parameter in every list, detail and engine URL built here.
     */
    private static final String SDK = "1.0.8";

    private static final String PREFS = "mge_game_settings";
    private static final String KEY_FAVOURITES = "favourite_games";
    private static final String KEY_PLAYED = "played_games";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final String KEY_LAST_ACCOUNT = "last_account";

    /**
     * Created on first use by getInstance; the static list fields below are shared by all callers
     * without going through it.
     */
    private static GameSettingsManager sInstance;
    private static RequestQueue sRequestQueue;
    private static ImageLoader sImageLoader;
    private static GameList sGameList;
    private static BannerList sBannerList;

    private final Gson mGson = new Gson();
    private Context mContext;
    /**
     * Replaced by the list read from preferences on the first load, so a reference taken before
     * that points at a list that is no longer used.
     */
    private List<GameItem> mFavouriteGames = new ArrayList<>();
    private List<GameItem> mPlayedGames = new ArrayList<>();
    /**
     * Keyed by account name; the linked map keeps sign-in order, which getAccountList hands out
     * unchanged.
     */
    private Map<String, MgeAccount> mAccounts = new LinkedHashMap<>();

    public static synchronized GameSettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new GameSettingsManager();
        }
        return sInstance;
    }

    /**
     * Loads favourites and play history; called when the game centre opens.
     */
    public static void init(Context context) {
        getInstance().load(context);
    }

    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
            // The application context lets the queue outlive the activity that first asked for it;
            // later calls return the same queue, whatever Context they pass.
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }

    public static synchronized ImageLoader getImageLoader(Context context) {
        if (sImageLoader == null) {
            // Built on the shared queue, so image requests and list requests go through the same
            // Volley queue.
            sImageLoader = new ImageLoader(getRequestQueue(context), new BitmapCache(context.getApplicationContext()));
        }
        return sImageLoader;
    }

    /**
     * Outside mainland China the centre shows English names, only the home and account tabs, and
     * web games need no login.
     */
    public static boolean isAbroad() {
        // Read on every call, so a change of the default locale while the app runs takes effect on
        // the next call.
        return !"CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /** Product name sent with every list request. */
    public static String getPn(Context context) {
        return context.getPackageName();
    }

    /** Options for the Laya plugin manager: where it keeps its files. */
    public static JSONObject getLayaConfig(Context context) {
        JSONObject config = new JSONObject();
        try {
            // Resolves to a "laya" folder inside the app's private files directory.
            config.put("cachePath", new File(context.getFilesDir(), "laya").getAbsolutePath());
            config.put("debug", DEBUG);
        } catch (JSONException e) {
            // If a put fails, the config is still returned with whatever was added before the
            // failure.
            e.printStackTrace();
        }
        return config;
    }

    public static GameList getGameList() {
        // Null until a caller stores a list; the stored object is the caller's own, not a copy.
        return sGameList;
    }

    public static void setGameList(GameList gameList) {
        sGameList = gameList;
    }

    public static BannerList getBannerList() {
        return sBannerList;
    }

    public static void setBannerList(BannerList bannerList) {
        sBannerList = bannerList;
    }

    /**
     * Abroad, games without an English name are dropped, since the lists show English names there.
     */
    public static void applyFilterIfNeeded(GameList gameList) {
        // Filters the list in place, so the caller's list loses entries; inside China it is left
        // as it is.
        if (gameList != null && gameList.getGamelists() != null && isAbroad()) {
            removeWithoutEnglishName(gameList.getGamelists().iterator());
        }
    }

    public static void applyFilterIfNeeded(BannerList bannerList) {
        if (bannerList != null && bannerList.getGamelists() != null && isAbroad()) {
            removeWithoutEnglishName(bannerList.getGamelists().iterator());
        }
    }

    /**
     * Removes through the iterator so the list can shrink while it is walked; a null or empty
     * English name both count as missing.
     */
    private static void removeWithoutEnglishName(Iterator<? extends GameItem> iterator) {
        while (iterator.hasNext()) {
            if (TextUtils.isEmpty(iterator.next().getEn_name())) {
                iterator.remove();
            }
        }
    }

    // Callers append "pn=..." and the other parameters.
    public String getBaseGameListUrl(Context context) {
        return SERVER + "gamelist?";
    }

    public String getGameListUrl(Context context) {
        // Fixed query: page 1 with offset 50, plus the package name and SDK version.
        return getBaseGameListUrl(context) + "pn=" + getPn(context) + "&page=1&offset=50&sdk=" + SDK;
    }

    public String getBannerListUrl(Context context) {
        return SERVER + "bannerlist?pn=" + getPn(context) + "&sdk=" + SDK;
    }

    // Callers append the package id.
    public String getGameDetailUrl(Context context) {
        // Ends with an empty package_id parameter, so the caller's id completes the URL.
        return SERVER + "game?pn=" + getPn(context) + "&sdk=" + SDK + "&package_id=";
    }

    public String getCocosEngineUrl(Context context) {
        return SERVER + "engine?pn=" + getPn(context) + "&sdk=" + SDK + "&name=cocos2djs";
    }

    public boolean isFavouriteGame(GameItem item) {
        // Does not load first: before any load the list is empty and this returns false.
        return indexOf(mFavouriteGames, item) >= 0;
    }

    public void addToFavourite(Context context, GameItem item) {
        // Reads the saved lists first, if they have not been read, so saving below cannot replace
        // stored favourites with an empty list.
        load(context);
        if (indexOf(mFavouriteGames, item) < 0) {
            // Newest favourite goes first; an item whose package id is already present is not
            // added twice.
            mFavouriteGames.add(0, item);
            save(KEY_FAVOURITES, mFavouriteGames);
        }
    }

    public void deleteFromFavourite(Context context, GameItem item) {
        load(context);
        int index = indexOf(mFavouriteGames, item);
        if (index >= 0) {
            mFavouriteGames.remove(index);
            save(KEY_FAVOURITES, mFavouriteGames);
        }
    }

    /** The game moves to the head of the play history. */
    public void addToPlayed(Context context, GameItem item) {
        load(context);
        int index = indexOf(mPlayedGames, item);
        if (index >= 0) {
            // Removing the old entry first means the game appears once, and the newly passed item
            // replaces the stored one, so updated fields are kept.
            mPlayedGames.remove(index);
        }
        mPlayedGames.add(0, item);
        save(KEY_PLAYED, mPlayedGames);
    }

    public void deleteFromPlayed(Context context, GameItem item) {
        load(context);
        int index = indexOf(mPlayedGames, item);
        if (index >= 0) {
            mPlayedGames.remove(index);
            save(KEY_PLAYED, mPlayedGames);
        }
    }

    public List<GameItem> getFavouriteGameList() {
        // Returns the live list: changes made by the caller show up here but are only written to
        // preferences by the next add or delete.
        return mFavouriteGames;
    }

    public List<GameItem> getPlayedGameList() {
        return mPlayedGames;
    }

    public void initAccountList(Context context) {
        load(context);
        // Cleared before reading so the map mirrors what is stored and holds nothing left from an
        // earlier read.
        mAccounts.clear();
        String json = prefs().getString(KEY_ACCOUNTS, "");
        if (!TextUtils.isEmpty(json)) {
            // Read as a LinkedHashMap so the stored order of accounts survives the round trip.
            Map<String, MgeAccount> saved = mGson.fromJson(json, new TypeToken<LinkedHashMap<String, MgeAccount>>() {}.getType());
            if (saved != null) {
                mAccounts.putAll(saved);
            }
        }
    }

    /** Names of the saved accounts, as a new list the caller may change. */
    public List<String> getAccountList() {
        return new ArrayList<>(mAccounts.keySet());
    }

    public MgeAccount getAccountByName(String name) {
        return mAccounts.get(name);
    }

    public MgeAccount getLastAccount() {
        // Without a loaded context there are no preferences to read; mAccounts is only filled by
        // initAccountList, so call that first.
        if (mContext == null) {
            return null;
        }
        return mAccounts.get(prefs().getString(KEY_LAST_ACCOUNT, ""));
    }

    /** Remembers an account that signed in, and that it was the last one. */
    void saveAccount(Context context, MgeAccount account) {
        load(context);
        // An empty map may just mean the accounts were never read; reading them first keeps the
        // write below from replacing the stored accounts with this single one.
        if (mAccounts.isEmpty()) {
            initAccountList(context);
        }
        // a copy: the register dialog goes on to rewrite the current account into the next one
        mAccounts.put(account.getAccount(), mGson.fromJson(mGson.toJson(account), MgeAccount.class));
        // Both keys go in one edit so the last-account name always refers to an account in the
        // saved map; apply writes in the background.
        prefs().edit()
                .putString(KEY_ACCOUNTS, mGson.toJson(mAccounts))
                .putString(KEY_LAST_ACCOUNT, account.getAccount())
                .apply();
    }

    private synchronized void load(Context context) {
        // A non-null context marks the lists as read, so only the first call reads preferences and
        // later contexts are ignored.
        if (mContext != null) {
            return;
        }
        // The application context is kept rather than the caller's, so no activity is held by this
        // instance.
        mContext = context.getApplicationContext();
        mFavouriteGames = read(KEY_FAVOURITES);
        mPlayedGames = read(KEY_PLAYED);
    }

    private SharedPreferences prefs() {
        // Needs mContext, so every path that reaches this must have run load first.
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private List<GameItem> read(String key) {
        String json = prefs().getString(key, "");
        List<GameItem> list = null;
        if (!TextUtils.isEmpty(json)) {
            list = mGson.fromJson(json, new TypeToken<ArrayList<GameItem>>() {}.getType());
        }
        // Missing or empty JSON, or JSON that parses to null, all yield an empty, changeable list.
        return list != null ? list : new ArrayList<GameItem>();
    }

    private void save(String key, List<GameItem> list) {
        // The whole list is rewritten under its key on each change.
        prefs().edit().putString(key, mGson.toJson(list)).apply();
    }

    private static int indexOf(List<GameItem> list, GameItem item) {
        for (int i = 0; i < list.size(); i++) {
            // Items match by package id alone, so two objects for the same game count as one; the
            // first match wins.
            if (TextUtils.equals(list.get(i).getPackage_id(), item.getPackage_id())) {
                return i;
            }
        }
        return -1;
    }
}
