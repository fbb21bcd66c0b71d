/*
 * Serves as the abstract base of the browser screen. It turns menu commands into navigation,
 * settings toggles, skin changes and activity launches. It decides which URLs are handled outside
 * the web view and which are loaded by it, and it turns typed text into either a URL or a search
 * URL. It also scales favicons off the UI thread before handing them to the subclass. The fragment
 * registers on the event bus in onCreate and unregisters in onDestroy, so its @Subscribe handler
 * only receives text-selection events in between. Subclasses must supply the tab limit and the way
 * an icon is shown.
 */
package com.mx.garralia.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mx.garralia.DownloadActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.usercenter.UserInfoActivity;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.event.TracelessEvent;
import com.mx.garralia.event.WebSelectEvent;
import com.mx.garralia.fakemail.FakeMailActivity;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.homepage.hometop.MxQRCodeScanActivity;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.collect.CollectDialogHelper;
import com.mx.garralia.note.note.NoteActivity;
import com.mx.garralia.pwdmaster.PwdMasterHelper;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.settings.SettingPage;
import com.mx.garralia.settings.SmartDisplayImageController;
import com.mx.garralia.settings.search.SearchEngineManager;
import com.mx.garralia.skinlib.utils.SkinUtils;
import com.mx.garralia.skinlib.listener.ILoaderListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.utils.IntentUtils;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.garralia.web.core.BrowserClientView;
import com.mx.garralia.web.core.ClientViewControl;
import com.mx.garralia.web.core.ClientViewManager;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.UrlUtils;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public abstract class AbstractWebViewManagerFragment extends MxFragment<BrowserClientView> {

    /**
     * Tag passed to every LogUtils call in this class.
     */
    private final String logTag = "WebViewFragment";

    /**
     * Title panel owned by the subclass. onDestroy resets it only when it is a WebTitlePanel, and
     * the ghost-mode command calls setBackEnabled on it without a null check, so it must be set
     * before that command can arrive.
     */
    protected TitlePanelView webPanel;

    // Bounded stack: drops the oldest entries beyond MAX_SIZE, pop() returns null when empty.
    protected Stack<String> urlHistory = new Stack<String>() {
        // Example: with 20 entries, pushing a 21st removes index 0 (the oldest, at the bottom of
        // the stack) and then pushes, so the size stays at 20.
        static final int MAX_SIZE = 20;

        @Override
        public String push(String item) {
            // Routing push through pushLimited means callers cannot grow the stack past MAX_SIZE
            // by using the ordinary Stack API.
            return pushLimited(item);
        }

        public synchronized String pushLimited(String item) {
            // A while loop rather than an if trims the stack back under the limit even if it was
            // already over it, for example through add() or addAll(), which are not overridden.
            while (this.size() >= MAX_SIZE) {
                this.remove(0);
            }
            return super.push(item);
        }

        @Override
        public synchronized String pop() {
            // Only pop() is made null-safe. peek() is inherited unchanged and still throws
            // EmptyStackException on an empty stack, so callers should use pop() or check empty()
            // first.
            String result = null;
            try {
                result = super.pop();
            } catch (EmptyStackException e) {

            }
            return result;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.warn(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        // Registration comes after super.onCreate and is paired with the unregister call in
        // onDestroy. Between the two, Otto delivers WebSelectEvent to onWebSelectEvent.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        // The panel is reset before the view groups are released, while the views it refers to
        // still exist.
        if (webPanel instanceof WebTitlePanel) {
            ((WebTitlePanel) webPanel).reset();
        }
        // Release order: the client view groups first, then the bus subscription so no events
        // reach a dying fragment, then the shared ClientViewControl singleton, and finally the
        // superclass teardown.
        getClientViewManager().releaseGroups();
        BusProvider.getInstance().unregister(this);
        ClientViewControl.getInstance().release();
        super.onDestroy();
    }

    @Override
    protected ClientViewManager<BrowserClientView> createClientViewManager() {
        // The fragment passes itself as the third argument, so the manager can call back into this
        // instance.
        return new ClientViewManager<BrowserClientView>(getActivity(), clientViewProvider, this);
    }

    /**
     * itemId mixes resource ids (drawable, string and view ids) with literal codes (0, 1, 2, 9,
     * 107, 200) in a single switch. menuItem may be null, so every toggle checks it before calling
     * setSelectState. Any id that no case matches goes to the active view's handleCommand. Several
     * cases call getActiveView() without a null check and so assume a tab is open.
     */
    protected void onMenuItemSelected(int itemId, MxMenuItem menuItem) {

        switch (itemId) {
            case R.drawable.tb_btn_forward:
                clientViewManager.getActiveView().goForward();
                break;
            case 0: {
                NoteLauncher.openNoteHome(getActivity(), true);
                FlurryAnalytics.logEvent("user_center_molebox");
                break;
            }
            case 1: {
                Intent intent = new Intent(getActivity(), NoteActivity.class);
                // The fragment type code is read by NoteActivity to decide what to open.
                intent.putExtra("open_fragment_type", 128);
                getActivity().startActivity(intent);
                FlurryAnalytics.logEvent("home_molebox_button");
                break;
            }
            case 2: {
                // The collect dialog gets the active page's URL and title under the keys "web_url"
                // and "web_title", the same keys onWebSelectEvent uses.
                Bundle bundle = new Bundle();
                BrowserClientView browserClientView = getClientViewManager().getActiveView();
                bundle.putString("web_url", browserClientView.getUrl());
                bundle.putString("web_title", browserClientView.getTitle());
                CollectDialogHelper.showChooseDialog(getActivity(), bundle);
                FlurryAnalytics.logEvent("web_add_molebox");
                break;
            }
            case 9: {
                Intent intent = new Intent();
                intent.setClass(getContext(), MxQRCodeScanActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP makes Android clear any activities above an existing
                // scanner instance in the task instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(intent);
                break;
            }
            case R.string.account_close: {
                FlurryAnalytics.logEvent("user_center_close");
                // showExitConfirm returning false makes the process kill itself at once. When it
                // returns true, nothing more happens here.
                if (!DialogFactory.getInstance().showExitConfirm(getActivity())) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            }
            case R.string.account_download:
                getActivity().startActivity(new Intent(getActivity(), DownloadActivity.class));
                FlurryAnalytics.logEvent("user_center_download");
                break;
            case R.string.account_fakemail :
                // Online anonymous users get an alert. The return skips both the launch and the
                // analytics event.
                if (AccountManager.getInstance().isOnlineAnonymous()) {
                    DialogFactory.getInstance().showAlertById(getActivity(),
                        R.string.guest_feature_limited_desc);
                    return;
                }
                getActivity().startActivity(new Intent(getActivity(), FakeMailActivity.class));
                FlurryAnalytics.logEvent("user_center_mail");
                break;
            case R.string.account_history:
                HistoryManager.getInstance().openHistory(getActivity());
                FlurryAnalytics.logEvent("user_center_history");
                break;
            case R.string.account_passwordmgr: {
                // Same guest restriction as the fake-mail case: the alert is shown and the method
                // returns early.
                if (AccountManager.getInstance().isOnlineAnonymous()) {
                    DialogFactory.getInstance().showAlertById(getActivity(),
                        R.string.guest_feature_limited_desc);
                    return;
                }
                PwdMasterHelper.openPasswordMaster((Activity) getActivity());
                break;
            }
            case R.string.account_setting:
            case R.string.menu_more: {
                getActivity().startActivity(new Intent(getActivity(), SettingPage.class));
                FlurryAnalytics.logEvent("user_center_settings");
                break;
            }
            case R.string.menu_bulb:
                // The wake-lock toggle flips the in-memory flag and then persists it under
                // "browser_default_wakelock" with apply(), which writes asynchronously. The
                // snackbar text, the menu state and window flag 128 (added when on, cleared when
                // off) all follow the new value.
                BrowserSettings.getInstance().defaultWakelock = !BrowserSettings.getInstance().defaultWakelock;
                SharedPrefUtils.getPreferences(getContext()).edit().putBoolean("browser_default_wakelock",
                        BrowserSettings.getInstance().defaultWakelock).apply();
                String text0 = getString(R.string.common_changed, getString(R.string.menu_bulb));
                if (!BrowserSettings.getInstance().defaultWakelock) {
                    text0 = getString(R.string.common_canceled, getString(R.string.menu_bulb));
                }
                SnackbarManager.getInstance().showText(text0);
                if (menuItem != null) {
                    menuItem.setSelectState(BrowserSettings.getInstance().defaultWakelock);
                }
                if (BrowserSettings.getInstance().defaultWakelock) {
                    getActivity().getWindow().addFlags(128);
                } else {
                    getActivity().getWindow().clearFlags(128);
                }
                FlurryAnalytics.logEvent("web_menu_blub");
                break;
            case R.string.menu_moon:
                // Example, night currently on with skin "nightskin.skin": the name maps to
                // "skin_default", the skin is reset and a SkinEvent is posted after 600 ms, and
                // loadSkin is skipped. Example, night off: the current skin is recorded as the
                // default skin, the name becomes "nightskin.skin", and the block below loads it.
                boolean isNightskin = BrowserSettings.getInstance().isNightSkin();
                String skinName;

                if (isNightskin) {
                    DialogFactory.getInstance().showThemedDialogAsync(getActivity(), bottomContainer, false);
                    skinName = SkinUtils.getCurrentSkin(getContext());

                    // Leaving night mode from the night skin falls back to the default skin. Any
                    // other current skin keeps its name and is reloaded by the loadSkin block
                    // below.
                    if ("nightskin.skin".equals(skinName)) {
                        skinName = "skin_default";
                    }
                    if (skinName.equals("skin_default")) {
                        final String finalSkinName = skinName;
                        // The 600 ms delay lets the themed dialog shown just above appear before
                        // the skin is reset and subscribers repaint.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SkinLoader.getInstance().resetSkin();
                                BusProvider.getInstance().post(new SkinEvent(finalSkinName));
                            }
                        }, 600);
                    }
                } else {
                    skinName = SkinUtils.getDefaultSkin(getContext());
                    SkinUtils.setCurrentSkin(getContext(), skinName);
                    skinName = "nightskin.skin";
                }

                if (!skinName.equals("skin_default")) {
                    final String finalSkinName = skinName;
                    // The load is asynchronous. onStart shows the themed dialog, onSuccess posts
                    // the SkinEvent and applies the skin 600 ms later, and onFailed does nothing,
                    // so a failed load leaves the current skin in place.
                    SkinLoader.getInstance().loadSkin(skinName, new ILoaderListener() {
                        @Override
                        public void onStart() {
                            DialogFactory.getInstance().showThemedDialogAsync(getActivity(), bottomContainer,
                                    true);
                        }

                        @Override
                        public void onSuccess() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BusProvider.getInstance().post(new SkinEvent(finalSkinName));
                                    SkinLoader.getInstance().applySkin();
                                }
                            }, 600);
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                }
                if (menuItem != null) {
                    // The menu state is read from isNightSkin right after the load is requested,
                    // not after it succeeds.
                    menuItem.setSelectState(BrowserSettings.getInstance().isNightSkin());
                }
                break;
            case R.string.menu_share:
            // The share string id and literal code 200 both share the active page through
            // onClose2.
            case 200: {
                onClose2();
                FlurryAnalytics.logEvent("web_menu_share");
                break;
            }
            case R.drawable.notify_icon: {
                // Arguments are set only when the URL is non-empty, so WebViewInfoFragment can
                // receive no arguments at all.
                WebViewInfoFragment fragment = new WebViewInfoFragment();
                fragment.setStyle(2, R.style.MxFullScreenStyle);

                String title = getClientViewManager().getActiveView().getTitle();
                String url = getClientViewManager().getActiveView().getUrl();
                if (!TextUtils.isEmpty(url)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    bundle.putString("title", title);
                    fragment.setArguments(bundle);
                }
                fragment.show(getActivity().getSupportFragmentManager(), "info");

                break;
            }
            case R.string.menu_ghost: {
                // The traceless toggle persists under "traceless". The snackbar, the menu state
                // and the panel's back button follow the new value, and TracelessEvent tells other
                // subscribers to react.
                WebSettings2.getInstance().traceless = !WebSettings2.getInstance().traceless;
                SharedPrefUtils.getPreferences(getContext()).edit().putBoolean("traceless",
                        WebSettings2.getInstance().traceless).apply();
                String text = getString(R.string.common_changed, getString(R.string.menu_ghost));
                if (!WebSettings2.getInstance().traceless) {
                    text = getString(R.string.common_canceled, getString(R.string.menu_ghost));
                }
                SnackbarManager.getInstance().showText(text);
                if (menuItem != null) {
                    menuItem.setSelectState(WebSettings2.getInstance().traceless);
                }
                webPanel.setBackEnabled(WebSettings2.getInstance().traceless);
                BusProvider.getInstance().post(new TracelessEvent());
                FlurryAnalytics.logEvent("web_menu_ghost");
                break;
            }
            case R.string.menu_launcher: {
                // The quick-add sheet gets the active page's URL and title. The break sits outside
                // the braces, which has the same effect as a break inside them.
                QuickAddFragment qaf = new QuickAddFragment();
                Bundle bundle = new Bundle();
                bundle.putString("url", getClientViewManager().getActiveView().getUrl());
                bundle.putString("title", getClientViewManager().getActiveView().getTitle());
                qaf.setArguments(bundle);
                qaf.show(getFragmentManager(), "quick");
                FlurryAnalytics.logEvent("web_menu_launcher");
            }
            break;
            case R.string.menu_np: {
                // When images are not restricted, the real change happens later in the policy
                // dialog's callback, which also shows the toast and updates the menu state. When
                // they are restricted, all images are allowed at once.
                if (!SmartDisplayImageController.getInstance().isImagePolicyRestricted()) {
                    SmartDisplayImageController.getInstance().showPolicyDialog(getActivity(),
                            new SmartDisplayImageController.ImagePolicyListener() {
                                @Override
                                public void onPolicyChanged(int policy) {
                                    String msg = getString(R.string.common_changed, getString(R.string.menu_np));
                                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                                    WebSettings2.getInstance().applyNoImage();
                                    if (menuItem != null) {
                                        menuItem.setSelectState(SmartDisplayImageController.getInstance()
                                                .isImagePolicyRestricted());
                                    }
                                }
                            });
                } else {
                    String msg = getString(R.string.common_canceled, getString(R.string.menu_np));
                    SmartDisplayImageController.getInstance().allowAllImages();
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    WebSettings2.getInstance().applyNoImage();
                    // Below KitKat the page is reloaded so the new image policy takes effect. On
                    // newer versions applyNoImage alone is relied on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        getClientViewManager().getActiveView().reload();
                    }
                    if (menuItem != null) {
                        menuItem.setSelectState(SmartDisplayImageController.getInstance()
                                .isImagePolicyRestricted());
                    }
                }
                FlurryAnalytics.logEvent("web_menu_no_image");
                break;
            }
            case R.string.menu_pc_mode: {
                final Context context = getContext();
                // PC mode stores the desktop user-agent text under "ua_type" when on, and null
                // when off. WebSettings2 then re-reads the preferences, and the active page
                // reloads so the new user agent is sent. Example: off to on stores the menu_pc_ua
                // string and shows the "changed" message for PC mode.
                WebSettings2.getInstance().pcMode = !WebSettings2.getInstance().pcMode;
                if (WebSettings2.getInstance().pcMode) {
                    SharedPrefUtils.putString(context, "ua_type",
                            getString(R.string.menu_pc_ua));

                    String msg = getString(R.string.common_changed, getString(R.string.menu_pc_mode));
                    SnackbarManager.getInstance().showText(msg);
                } else {
                    SharedPrefUtils.putString(context, "ua_type", null);

                    String msg = getString(R.string.common_changed, getString(R.string.menu_phone_mode));
                    SnackbarManager.getInstance().showText(msg);
                }

                WebSettings2.getInstance().syncSharedPreferences(SharedPrefUtils.getPreferences(context));
                if (menuItem != null) {
                    menuItem.setSelectState(WebSettings2.getInstance().pcMode);
                }
                getClientViewManager().getActiveView().reload();
                FlurryAnalytics.logEvent("web_menu_mode");
                break;
            }
            case R.id.user_info_id: {
                // The user-info page opens only for a logged-in online user. Otherwise the command
                // is ignored without any message.
                if (AccountManager.getInstance().getOnlineUser() != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity().getApplicationContext(), UserInfoActivity.class);
                    startActivity(intent);

                    FlurryAnalytics.logEvent("user_center_modify_info");
                }
                break;
            }
            case 107: {
                // Code 107 is the extension point, and subclasses receive it through
                // onExtraCommand.
                onExtraCommand();
                break;
            }
            default:
                // Unmatched ids are given to the active page, and its boolean result does not
                // change anything here.
                if (!getClientViewManager().getActiveView().handleCommand(itemId, null)) {

                }
                break;
        }
    }

    private void onClose2() {
        String url = getClientViewManager().getActiveView().getUrl();
        if (url == null || !url.startsWith("mx://")) {
            AppUtils.shareFormattedText(getContext(),
                    getClientViewManager().getActiveView().getTitle(), url, getString(R.string.app_name));
        }
    }

    /**
     * Empty hook run for menu code 107. Subclasses override it to add a command.
     */
    protected void onExtraCommand() {

    }

    protected boolean handleExternalUrl(String url) {
        LogUtils.warn(logTag, "checkUrlForOtherActivity url = " + url);
        if (url.equals("mx://game_center")) {
            try {
                Intent intent = new Intent();
                // If no app handles this action, the exception is only logged and the URL still
                // counts as handled.
                intent.setAction("com.calsano.mge.action.open_gamecenter");
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                LogUtils.warn(logTag, ex.getMessage(), ex.fillInStackTrace());
            }
            return true;
        } else if (url.equals("mx://didi_taxi")) {
            return true;
        } else if (url.equals("mx://anr")) {
            // Copies the system ANR trace file into the app's log file "MxBrowserAnr.txt".
            File file = new File("/data/anr/traces.txt");
            String content = FileUtils.readFile(file);
            LogUtils.writeToFile(content, "MxBrowserAnr.txt");
            return true;
        } else if (url.startsWith("mge://")) {
            Intent gameIntent = new Intent(Intent.ACTION_VIEW);
            gameIntent.setData(Uri.parse(url));
            if (null != gameIntent.resolveActivity(
                    getContext().getPackageManager())) {
                try {
                    startActivity(gameIntent);
                } catch (ActivityNotFoundException ex) {
                    LogUtils.warn(logTag, ex.getMessage(), ex.fillInStackTrace());
                }
            }
            return true;
        } else if (url.equals("mx://info")) {
            // Shows the device info string as a long toast and also writes it to the error log.
            String infoStr = AppEnvironment.getInstance().getDeviceInfoString();
            Toast.makeText(getContext(), infoStr, Toast.LENGTH_LONG).show();
            Log.e("info", infoStr);
            return true;
        } else if (url.equals("mx://error")) {
            int c = 1 / 0;
            return true;
        } else if (url.equals("mx://log")) {
            try {
                // Dumps the logcat buffer into "MxBrowserLogCat.txt" between begin and end marker
                // lines, one write per line. readLogcat blocks until the logcat process exits.
                // Failures are only printed, and the URL is still consumed.
                List<String> list = readLogcat();
                LogUtils.info(logTag, list.size() + "+" + list.toString());
                LogUtils
                        .writeToFile(
                                "------------------------------------------------------------------------ logcat begin ------------------------------------------------------------------------",
                                "MxBrowserLogCat.txt");
                for (String item : list) {
                    LogUtils.writeToFile(item, "MxBrowserLogCat.txt");
                }
                LogUtils
                        .writeToFile(
                                "------------------------------------------------------------------------ logcat end ------------------------------------------------------------------------\n",
                                "MxBrowserLogCat.txt");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        } else if (url.startsWith("mx://qrlogin")) {
            handleQrLogin(url);
            return true;
        } else if (url.equals("mx://gift_box")) {
            return true;
        } else if (url.startsWith("intent:") || url.startsWith("#Intent;")) {
            // Handles "intent:" and "#Intent;" URIs. Adding CATEGORY_BROWSABLE and clearing the
            // component and the selector means a web page cannot target a specific component
            // directly, and only browsable activities match. If parsing yields null, the branch
            // falls through to the final return false.
            Intent intent = IntentUtils.parseIntentUri(url);
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                // setSelector exists only from API 15 (ICE_CREAM_SANDWICH_MR1), hence the version
                // check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        } else if (url.startsWith("rtsp://")) {
            Intent streamIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The stream is started only if some activity matches by default, so no
            // ActivityNotFoundException is expected. The URL is consumed either way.
            if (getActivity().getPackageManager().queryIntentActivities(streamIntent,
                    PackageManager.MATCH_DEFAULT_ONLY).size() != 0) {
                startActivity(streamIntent);
            }
            return true;
        } else if (url.equalsIgnoreCase("mx://login")) {
            return true;
        } else if (url.equalsIgnoreCase("mx://fav")
                || url.equalsIgnoreCase("about:favorites")) {
            return true;
        } else if (url.equalsIgnoreCase("mx://help")) {
            return true;
        } else if (url.equalsIgnoreCase("mx://feedback")) {
            return true;
        } else if (url.equalsIgnoreCase("mx://info")) {
            return true;
        } else if (url.startsWith("wtai://wp/")) {
            try {
                if (url.startsWith(mMscPrefix)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("tel:" + url.substring(mMscPrefix.length())));
                    startActivity(intent);
                    return true;
                }
            } catch (ActivityNotFoundException e) {
                LogUtils.warn(logTag, e.getMessage(), e.fillInStackTrace());
            }
        } else if (url.startsWith("tel:")) {
            try {
                // tel: links are consumed even if no dialer exists; the exception is only logged.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                LogUtils.warn(logTag, e.getMessage(), e.fillInStackTrace());
            }
            return true;
        } else if (url.startsWith("mailto:")) {
            try {
                // mailto: returns true only when an activity started. If none exists, the
                // exception is printed and the method returns false at the end.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } else if (url.endsWith(".mp3") || url.endsWith(".wav")
                || url.endsWith(".mid") || url.endsWith(".amr")
                || url.startsWith("rtsp:") || url.endsWith(".sdp")
                || url.endsWith(".m3u8") || url.endsWith(".3gp")
                || url.endsWith(".mp4")) {
            return false;
        } else if (!url.matches("^(https?|mx|file|content)://.*") && !url.startsWith("javascript:")) {
            if (url.startsWith("about:")) {
                if (url.equalsIgnoreCase("about:last")
                        || url.equalsIgnoreCase("about:history")) {
                    return true;
                } else if (url.equalsIgnoreCase("about:plugins")) {
                    return true;
                } else if (url.equalsIgnoreCase("about:config")) {
                    return true;
                }
            } else if (url.indexOf("://") > 0 || url.startsWith("magnet:") || url.startsWith("thunder:")
                    || url.startsWith("flashget:") || url.startsWith("ed2k:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    return true;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return true;
                } catch (Throwable e) {
                    return true;
                }

            }
        }
        return false;
    }

    protected void handleQrLogin(String url) {

        if (url.startsWith("mx://qrlogin")) {
            url = url.length() > "mx://qrlogin".length() ? url.substring("mx://qrlogin".length() + 1) : "";
        }
        LogUtils.warn(logTag, "query=" + url);
        try {
            String value = CryptoUtils.decryptUrl(url, "YOUR_QR_LOGIN_KEY");
            AccountManager.getInstance().loginByToken(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Turns typed text into a loadable URL, or into a search URL when it is not one.
    protected String resolveInputUrl(String url) {
        if (url.startsWith("file:") || url.startsWith("mx:")) {
            final String searchWordPrefix = "mx://search?word=";
            if (url.startsWith(searchWordPrefix)) {
                String searchWord = url.substring(searchWordPrefix.length(),
                        url.length());
                url = SearchEngineManager.getInstance().buildSearchUrl(searchWord);
            }
        } else if (UrlUtils.isWebUrl(url)) {
            Uri uri = Uri.parse(url);
            boolean isPort = !UrlUtils.isHttpUrl(url) && UrlUtils.hasPort(url);
            if (TextUtils.isEmpty(uri.getScheme())
                    || UrlUtils.isPhoneNumber(uri.getScheme()) || isPort) {
                url = "http://" + url;
            }
        } else {
            // Anything UrlUtils does not accept as a web URL becomes a query for the current
            // search engine.
            url = SearchEngineManager.getInstance().buildSearchUrl(url);
        }

        return url;
    }

    protected boolean isTabLimitReached() {

        // Uses >=, so with a limit of 8 and 8 open groups it returns true. Showing the
        // too-many-tabs dialog is a side effect of returning true.
        if (getClientViewManager().getGroupCount() >= getMaxTabCount()) {
            DialogFactory.getInstance().createTooManyTabsDialog(getActivity()).show();
            return true;
        }

        return false;
    }

    protected void showIconSized(Bitmap bitmap, int index) {
        if (bitmap == null) {
            applyIcon(null, index);
            return;
        }
        // getDimension returns pixels as a float, and the cast truncates it. Width and height are
        // the same value, so the icon is scaled to a square.
        int iconSize = (int) getContext().getResources().getDimension(R.dimen.common_s2);
        loadScaledIcon(bitmap, index, iconSize, iconSize);
    }

    protected void loadScaledIcon(final Bitmap bitmap, final int index, final int width, final int height) {

        // A null bitmap clears the slot at once on the caller's thread, with no background work.
        if (bitmap == null) {
            applyIcon(null, index);
            return;
        }

        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Scaling runs on the AsyncExecutor, off the UI thread. The result is delivered
                // through runOnUiThread. If the fragment has lost its activity by then, the result
                // is dropped and applyIcon is never called for this request. When results arrive
                // across calls depends on the executor.
                final Bitmap scaledBmp = ImageUtils.scaleTo(bitmap, width, height);
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyIcon(scaledBmp, index);
                    }
                });
            }
        });
    }

    @Subscribe
    public void onWebSelectEvent(WebSelectEvent event) {
        // Selected text only opens the collect dialog while this fragment is visible. It is
        // collected as type 3 along with the active page's URL and title.
        if (isVisible()) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_collect_type", 3);
            bundle.putString("key_collect_content", event.getContent());
            BrowserClientView browserClientView = getClientViewManager().getActiveView();
            bundle.putString("web_url", browserClientView.getUrl());
            bundle.putString("web_title", browserClientView.getTitle());

            CollectDialogHelper.showSelectDialog(getActivity(), bundle);
        }
    }


    // Dumps logcat, keeping only the last 50000 lines.
    protected List<String> readLogcat() throws IOException, InterruptedException {
        Process logcat = Runtime.getRuntime().exec("logcat -d");
        BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));

        LinkedList<String> log = new LinkedList<String>();
        String line;
        Integer exit = null;
        try {
            while (exit == null) {

                while ((line = reader.readLine()) != null) {
                    log.add(line);
                    if (log.size() > 50000) {
                        log.removeFirst();
                    }
                }
                try {
                    exit = logcat.exitValue();
                } catch (IllegalThreadStateException e) {
                    Thread.sleep(500);
                }
            }
            reader.close();
            // Nulling the reader after the normal close stops the finally block from closing it a
            // second time. The finally block still closes it when an exception leaves the loop
            // early.
            reader = null;

            if (exit != 0) {
                String msg = "Logcat failed: " + exit;
                LogUtils.debug(logTag, msg);
                throw new IOException(msg);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return log;
    }

    /**
     * Five positions for tabs, nested so that subclasses and callers can name them as
     * AbstractWebViewManagerFragment.TabPosition.
     */
    public enum TabPosition {
        FIRST, LEFT, CURRENT, RIGHT, LAST
    }

    /**
     * Prefix that handleExternalUrl removes before building the tel: URI.
     */
    private static final String mMscPrefix = "wtai://wp/mc;";

    /**
     * Upper bound on open groups. isTabLimitReached reports the limit as reached when the group
     * count equals or exceeds this value.
     */
    protected abstract int getMaxTabCount();

    /**
     * Receives null to clear the icon at index, or a scaled bitmap. It runs on the caller's thread
     * for null input and on the UI thread after scaling.
     */
    protected abstract void applyIcon(Bitmap bitmap, int index);
}
