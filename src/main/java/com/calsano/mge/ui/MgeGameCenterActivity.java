package com.calsano.mge.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.calsano.mge.GameDispatcher;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.MgeAccount;
import com.calsano.mge.MgeAccountListener;
import com.calsano.mge.MgeAccountManager;
import com.calsano.mge.R;
import com.calsano.mge.adapter.MgePagerAdapter;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.UEIPInfo;
import com.calsano.mge.utils.UEIP;

import org.json.JSONObject;

public class MgeGameCenterActivity extends FragmentActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String MGE_PROTOCOL = "mge://";
    private static final String PACKAGE_ID = "package_id";
    private static final String SINGLE_GAME = "single_game";
    private static final String QUICK_ACCESS = "quick_access";
    private static final String FROM = "from";
    private static final String SINGLE_GAME_SETTING = "single_game_setting";
    private static final String TIME_SUFFIX = "_time";
    /**
     * 72 × 60 × 60 × 1000 = 259,200,000 ms; a cached setting at least this old is fetched again.
     */
    private static final long TIME_INTERVAL = 72 * 60 * 60 * 1000; // 三天

    private RequestQueue mRequestQueue;
    private MgeGameLoadingView mMgeGameLoadingView;

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private ViewPager mViewPager;

    /**
     * Set by the first back press and cleared either by the delayed runnable 2000 ms later or when
     * a back press only closes the drawer.
     */
    private boolean willExit = false;
    private Handler handler = new Handler();

    /**
     * Set only in game-center mode; postGameCenterTimeUEIP pairs it with the exit time.
     */
    private long mStartTime;
    /**
     * Holds the validated source value from the link so onGetGameSetting can pass it to
     * GameDispatcher.
     */
    private String mFrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation from saved state, the activity finishes and restarts itself with the
        // original intent, so both modes always rebuild from scratch instead of restoring old
        // state.
        if (savedInstanceState != null) {
            final Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        }

        GameSettingsManager.init(this);
        // Both modes use this queue: the single-game path for the detail request and login, the
        // game-center path for login and events.
        this.mRequestQueue = GameSettingsManager.getRequestQueue(this);

        final Uri uri = getIntent().getData();
        if (uri != null) {
            // 通过 mge:// 链接（Base64 编码的参数）启动单个游戏
            this.mMgeGameLoadingView = new MgeGameLoadingView(this);
            setContentView(mMgeGameLoadingView);

            String mgeURL = String.valueOf(uri);
            int mgePos = mgeURL.indexOf(MGE_PROTOCOL);
            String parameters = mgeURL.substring(mgePos + MGE_PROTOCOL.length(), mgeURL.length());
            try {
                // Base64.decode throws IllegalArgumentException on bad input, which the catch
                // turns into an error toast and finish().
                parameters = new String(Base64.decode(parameters, Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                Toast.makeText(this, R.string.mge_error_invalid_url, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Uri params = Uri.parse(parameters);
            final String packageId = params.getQueryParameter(PACKAGE_ID);
            final String from = params.getQueryParameter(FROM);

            // The link is accepted only with a non-empty package id and a source matching one of
            // two values, compared ignoring case, so "Single_Game" passes and is stored as
            // written.
            if (!TextUtils.isEmpty(packageId) &&
                    (QUICK_ACCESS.equalsIgnoreCase(from) || SINGLE_GAME.equalsIgnoreCase(from))) {
                mFrom = from;
                // Loading progress moves through stages: 20 once the link is valid, 60 when a
                // server response arrives, and 100 once the setting is parsed.
                int existProgress = 20;
                mMgeGameLoadingView.updateProgress(existProgress);
                // 游戏 id 不为空，且来源为 quick_access 或 single_game
                SharedPreferences sharedPreferences = getSharedPreferences(SINGLE_GAME_SETTING, MODE_PRIVATE);
                // The cache is keyed by package id, and its save time is stored separately under
                // the id plus "_time" as a decimal string.
                String setting = sharedPreferences.getString(packageId, "");
                if (!TextUtils.isEmpty(setting)) {
                    // A missing timestamp defaults to "0", so the age equals the current time and
                    // the entry counts as expired.
                    long geneatedTime = Long.valueOf(sharedPreferences.getString(packageId + TIME_SUFFIX, "0"));
                    // For example, a setting saved two days ago is 172,800,000 ms old, which is
                    // below the limit, so it is used without a network call.
                    if (System.currentTimeMillis() - geneatedTime < TIME_INTERVAL) {
                        // 本地 setting 未过期，直接使用
                        onGetGameSetting(setting);
                        return;
                    }
                }
                // Returns with the loading view still shown; the request callbacks continue the
                // flow or finish the activity.
                getGameSettingFromServer(packageId);
                return;
            } else {
                Toast.makeText(this, R.string.mge_error_invalid_url, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        this.mStartTime = System.currentTimeMillis();

        setContentView(R.layout.activity_mge_game_center);
        GameSettingsManager.getInstance().initAccountList(this);
        MgeAccount lastAccount = GameSettingsManager.getInstance().getLastAccount();
        // No listener is passed, so the game center is built without waiting for the login result.
        MgeAccountManager.getInstance().autoLogin(this, lastAccount, null, mRequestQueue);

        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, the drawer cannot be swiped open; openDrawer() is the code's way to show
        // it.
        this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        this.mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        this.mNavigationView.setNavigationItemSelectedListener(this);
        this.mNavigationView.setItemIconTintList(null);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        this.mViewPager = (ViewPager) findViewById(R.id.view_pager);
        MgePagerAdapter mgePagerAdapter = new MgePagerAdapter(getSupportFragmentManager());
        mgePagerAdapter.addFragment(MgeMainFragment.newInstance(),
                getString(R.string.mge_tab_main_page), R.drawable.mge_tab_main_page);
        // The categories and top-charts tabs are added only outside the abroad mode, so the pager
        // has four pages at home and two abroad.
        if (!GameSettingsManager.isAbroad()) {
            mgePagerAdapter.addFragment(MgeCategoriesFragment.newInstance(),
                    getString(R.string.mge_tab_categories), R.drawable.mge_tab_categories);
            mgePagerAdapter.addFragment(MgeTopChartsFragment.newInstance(),
                    getString(R.string.mge_tab_top), R.drawable.mge_tab_ranking);
        }
        mgePagerAdapter.addFragment(MgeAccountFragment.newInstance(),
                getString(R.string.mge_tab_account), R.drawable.mge_tab_account);
        mViewPager.setAdapter(mgePagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Each tab's default view is replaced by an inflated layout showing the adapter's title
        // and icon for the same index. The first view is marked selected to match page 0, which is
        // shown initially.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.view_mge_tab, null);
                TextView textView = (TextView) view.findViewById(R.id.text);
                textView.setText(mgePagerAdapter.getPageTitle(i));
                ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                imageView.setImageResource(mgePagerAdapter.getIcon(i));
                tab.setCustomView(view);
                if (i == 0) view.setSelected(true);
            }
        }

        postGameCenterUEIP();
    }

    @Override
    public void onBackPressed() {
        // The drawer check runs only outside abroad mode. There, a back press while the drawer is
        // open just closes it and resets the exit flag.
        if (!GameSettingsManager.isAbroad() && mDrawerLayout != null
                && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            this.willExit = false;
            return;
        }

        // 两次点击退出
        if (this.willExit) {
            // Reached only when a second press comes before the reset runnable fires; the close
            // event is sent before the activity finishes.
            postGameCenterTimeUEIP();
            super.onBackPressed();
        } else {
            Toast.makeText(MgeGameCenterActivity.this, getString(R.string.mge_once_more_to_exit), Toast.LENGTH_SHORT).show();
        }

        // Each press schedules its own reset, and earlier runnables are not cancelled, so a reset
        // from an earlier press can clear the flag less than 2000 ms after a later press.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setWontExit();
            }
        }, 2000);

        this.willExit = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void postGameCenterTimeUEIP() {
        long endTime = System.currentTimeMillis();
        // Encodes the session as "start:end" in milliseconds, for example "1000:61000" for a
        // one-minute visit.
        String occurTime = String.valueOf(mStartTime) + ":" + String.valueOf(endTime);
        UEIPInfo ueipInfo = new UEIPInfo(this, occurTime, "close",
                "gamecenter", "", "close", "oc");
        UEIP.postUEIP(ueipInfo, this.mRequestQueue);
    }

    private void postGameCenterUEIP() {
        // Sent once, when the game-center layout is built in onCreate.
        UEIPInfo ueipInfo = new UEIPInfo(this, "", "paly",
                "gamecenter", "", "", "oc");
        UEIP.postUEIP(ueipInfo, this.mRequestQueue);
    }

    public void setWontExit() {
        willExit = false;
    }

    public RelativeLayout getHeaderViewInDrawer() {
        return (RelativeLayout) mNavigationView.findViewById(R.id.header_in_drawer);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        final int id = item.getItemId();
        MgeDialogManager dialogManager = new MgeDialogManager(this);
        if (id == R.id.menu_change_password) {
            // ViewPager clamps an out-of-range index to its last page, so 4 lands on the account
            // tab in both the four-tab and two-tab layouts.
            mViewPager.setCurrentItem(4, true);
            dialogManager.showChangePasswordDialog();
        } else if (id == R.id.menu_bind_phone) {
            mViewPager.setCurrentItem(4, true);
            dialogManager.showBindPhoneDialog();
        } else if (id == R.id.menu_change_account) {
            mViewPager.setCurrentItem(4, true);
            dialogManager.showLoginDialog((MgeAccountFragment) ((MgePagerAdapter) mViewPager.getAdapter()).getFragment(3));
        }
        // The drawer is closed after any item, and returning true marks the item as handled.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        return true;
    }

    private void getGameSettingFromServer(final String packageId) {
        String gameDetailUrl = GameSettingsManager.getInstance().getGameDetailUrl(MgeGameCenterActivity.this);
        // The package id is appended directly to the detail URL base.
        gameDetailUrl += packageId;
        StringRequest stringRequest = new StringRequest(gameDetailUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int existProgress = 60;
                        mMgeGameLoadingView.updateProgress(existProgress);
                        SharedPreferences sharedPreferences = getSharedPreferences(SINGLE_GAME_SETTING, MODE_PRIVATE);
                        // The raw response and its save time are stored through two separate
                        // asynchronous edits, so a later launch within 72 hours skips the network.
                        sharedPreferences.edit().putString(packageId, response).apply();
                        long time = System.currentTimeMillis();
                        sharedPreferences.edit().putString(packageId + TIME_SUFFIX, String.valueOf(time)).apply();
                        onGetGameSetting(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure after retries ends the launch; an expired cache entry is not used as
                // a fallback.
                error.printStackTrace();
                Toast.makeText(MgeGameCenterActivity.this, R.string.mge_error_unknown, Toast.LENGTH_LONG).show();
                finish();
            }
        });
        // Volley adds the current timeout × 1.1 after each failed attempt, so the up to four
        // attempts time out after 5000, 10500, 22050 and 46305 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                3, 1.1f));
        this.mRequestQueue.add(stringRequest);
    }

    private void onGetGameSetting(String setting) {
        // The JSON may come from the cache or straight from the server; both paths parse it the
        // same way.
        final GameItem item = new Gson().fromJson(setting, GameItem.class);
        int existProgress = 100;
        mMgeGameLoadingView.updateProgress(existProgress);

        // Here auto-login runs with no stored account. The game starts only on success, and all
        // three outcomes finish this activity.
        MgeAccountManager.getInstance().autoLogin(this, null, new MgeAccountListener() {
            @Override
            public void onSuccess(JSONObject response) {
                GameDispatcher.startGame(MgeGameCenterActivity.this, item, mFrom);
                finish();
            }

            @Override
            public void onFailure(JSONObject response) {
                Toast.makeText(MgeGameCenterActivity.this, R.string.mge_error_unknown, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                Toast.makeText(MgeGameCenterActivity.this, R.string.mge_error_unknown, Toast.LENGTH_LONG).show();
                finish();
            }
        }, this.mRequestQueue);
    }
}
