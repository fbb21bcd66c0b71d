/*
 * Routes a game entry to the launcher that matches its resource type. startGame checks the package
 * id and records the play in history when there is no referrer. It then applies per-type network
 * and login checks and hands the item to one private start method, which builds an Intent for the
 * matching game activity. Egret and Laya games take their entry URL from the item's URL-decoded
 * online URL, while APK games run inside VirtualCore. After the switch, a "play" UEIP event is
 * posted through the shared request queue, and every early return skips that post.
 */
package com.calsano.mge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.client.ipc.VActivityManager;
import com.calsano.mge.game.MgeCocos2dActivity;
import com.calsano.mge.game.MgeVirtualAppActivity;
import com.calsano.mge.game.MgeWebViewGameActivity;
import com.calsano.mge.game.cocosplay.CocosPlayGameActivity;
import com.calsano.mge.game.egret.EgretGameActivity;
import com.calsano.mge.game.laya.LayaGameActivity;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.MgeApkInfo;
import com.calsano.mge.json.UEIPInfo;
import com.calsano.mge.utils.NetworkHelper;
import com.calsano.mge.utils.UEIP;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class GameDispatcher {

    /**
     * Passed to the Laya activity as its StartPlugin extra.
     */
    private static final String LayaGamePrefix = "laya";
    /**
     * Used both as the directory name under the app's files dir for the Egret root and as the
     * prefix of service_id, e.g. appid "42" gives "egret42".
     */
    private static final String EgretGamePrefix = "egret";

    /**
     * String codes compared with GameItem.getResource_type() in startGame. The values are not in
     * declaration order (EGRET is "4"), and a code not listed here, such as "10", reaches the
     * invalid-game toast.
     */
    public static final class GameType {
        public static final String COCOS2DJS = "1";
        public static final String LUDEI = "2";
        public static final String WEBVIEWH5 = "3";
        /**
         * Still matched in startGame, but it only shows the invalid-game toast; since it does not
         * return early, the UEIP event is still posted.
         */
        @Deprecated
        public static final String OLD_COCOSPLAY = "5";
        /**
         * Handled exactly like WEBVIEWH5.
         */
        public static final String BANNERLINK = "6";
        public static final String LAYA = "7";
        public static final String APK = "8";
        /**
         * Like APK, but the item's package id is passed as an extra argument to VirtualCore's
         * getLaunchIntent.
         */
        public static final String APK_WITH_ACTIVITY = "11";
        public static final String EGRET = "4";
        public static final String COCOSPLAY = "9";
    }

    /**
     * Only warns: the toast appears when offline, but callers go on to launch anyway. This differs
     * from the COCOSPLAY, EGRET and LAYA paths, which return when offline.
     */
    private static void checkNetwork(Context context) {
        if (!NetworkHelper.isConnected(context)) {
            Toast.makeText(context, R.string.mge_error_network_game_may_not_play, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses an empty referrer, so the game is added to play history and APK types launch
     * immediately.
     */
    public static void startGame(Context context, GameItem item) {
        startGame(context, item, "");
    }

    /**
     * The referrer controls two behaviours: an empty ref records the play in history and makes APK
     * types launch directly. It is also sent unchanged in the UEIP event. Because the switch is on
     * a String, a null resource type throws NullPointerException.
     */
    public static void startGame(Context context, GameItem item, String ref) {
        // An empty package id stops here, before history, launch or UEIP.
        if (TextUtils.isEmpty(item.getPackage_id())) {
            Toast.makeText(context, R.string.mge_error_invalid_url, Toast.LENGTH_LONG).show();
            return;
        }

        // without a referrer, add to play history
        if (TextUtils.isEmpty(ref)) {
            GameSettingsManager.getInstance().addToPlayed(context, item);
        }

        // Start game activity
        switch (item.getResource_type()) {
            case GameType.COCOS2DJS:
                checkNetwork(context);
                startCocos2DGame(context, item);
                break;
            case GameType.LUDEI:
                startLudeiGame(context, item);
                break;
            case GameType.WEBVIEWH5:
            case GameType.BANNERLINK:
                checkNetwork(context);
                // Web games run without a login only when GameSettingsManager reports abroad.
                // Otherwise a login is required, and a failed check returns without posting UEIP.
                if (GameSettingsManager.isAbroad() || MgeAccountManager.isLogin()) {
                    startWebViewGame(context, item);
                } else {
                    Toast.makeText(context, R.string.mge_error_no_account, Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case GameType.OLD_COCOSPLAY:
                Toast.makeText(context, R.string.mge_error_invalid_game, Toast.LENGTH_SHORT).show();
                break;
            // COCOSPLAY, EGRET and LAYA all require both a connection and a login, and return on
            // either failure.
            case GameType.COCOSPLAY:
                if (!NetworkHelper.isConnected(context)) {
                    Toast.makeText(context, R.string.mge_error_network_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!MgeAccountManager.isLogin()) {
                    Toast.makeText(context, R.string.mge_error_no_account, Toast.LENGTH_SHORT).show();
                    return;
                }
                startCocosPlayGame(context, item);
                break;
            case GameType.EGRET:
                if (!NetworkHelper.isConnected(context)) {
                    Toast.makeText(context, R.string.mge_error_network_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!MgeAccountManager.isLogin()) {
                    Toast.makeText(context, R.string.mge_error_no_account, Toast.LENGTH_SHORT).show();
                    return;
                }
                startEgretGame(context, item);
                break;
            case GameType.LAYA:
                if (!NetworkHelper.isConnected(context)) {
                    Toast.makeText(context, R.string.mge_error_network_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!MgeAccountManager.isLogin()) {
                    Toast.makeText(context, R.string.mge_error_no_account, Toast.LENGTH_SHORT).show();
                    return;
                }
                startLayaGame(context, item);
                break;
            case GameType.APK:
                // An empty referrer passes start=true, so the APK launches directly; with a
                // referrer, MgeVirtualAppActivity is opened instead.
                startApkGame(context, item, TextUtils.isEmpty(ref), false);
                break;
            case GameType.APK_WITH_ACTIVITY:
                startApkGame(context, item, TextUtils.isEmpty(ref), true);
                break;
            default:
                Toast.makeText(context, R.string.mge_error_invalid_game, Toast.LENGTH_SHORT).show();
                break;
        }

        // add  to  ueip
        postGamePlayUEIP(context, item, ref);
    }

    /**
     * Builds a "play" record that carries the package id and the referrer, then queues it on the
     * Volley queue from GameSettingsManager. Whether the launch succeeded is not part of the
     * record.
     */
    private static void postGamePlayUEIP(Context context, GameItem item, String ref) {
        RequestQueue queue = GameSettingsManager.getRequestQueue(context);
        UEIP.postUEIP(new UEIPInfo(context, "", "play", "name", item.getPackage_id(), ref, "oc"), queue);
    }

    /**
     * The package id travels under the game_name key, together with the orientation.
     */
    private static void startCocos2DGame(Context context, GameItem item) {
        Intent intent = new Intent(context, MgeCocos2dActivity.class);
        intent.putExtra("orientation", item.getOrientation());
        intent.putExtra("game_name", item.getPackage_id());
        context.startActivity(intent);
    }

    /**
     * LUDEI games are never launched; only a toast is shown.
     */
    private static void startLudeiGame(Context context, GameItem item) {
        Toast.makeText(context, "not supported yet", Toast.LENGTH_LONG).show();
    }

    private static void startWebViewGame(Context context, GameItem item) {
        Intent intent = new Intent(context, MgeWebViewGameActivity.class);
        // The whole GameItem travels as an extra, which works because GameItem is Parcelable (see
        // startApkGame).
        intent.putExtra("game_item", item);
        context.startActivity(intent);
    }

    /**
     * Without an online URL, only a toast is shown. The URL is decoded once and used as both the
     * loader URL and the update URL. A missing orientation defaults to portrait, and only
     * "landscape" (any case) sets the launcher's landscape flag.
     */
    private static void startEgretGame(Context context, GameItem item) {
        String gameId = item.getAppid();
        String orientation = item.getOrientation();
        String update_url = item.getOnline_url();
        if (!TextUtils.isEmpty(update_url)) {
            String host = "";
            try {
                host = java.net.URLDecoder.decode(update_url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(orientation)) {
                orientation = "portrait";
            }

            HashMap<String, String> options = new HashMap<>();
            options.put("egret.runtime.libraryLoaderType", "2");
            // The Egret root is the "egret" folder inside the app's files directory.
            options.put("egret.runtime.egretRoot", new File(context.getFilesDir(), EgretGamePrefix).getAbsolutePath());
            options.put("egret.runtime.gameId", gameId);
            options.put("egret.runtime.loaderUrl", host);
            options.put("egret.runtime.updateUrl", host);
            options.put("egret.runtime.spid", "11018");

            Intent intent = new Intent(context, EgretGameActivity.class);
            // The map goes in as a Serializable extra under the "Option" key.
            intent.putExtra("Option", options);
            String service_id = EgretGamePrefix + gameId;
            intent.putExtra("service_id", service_id);
            if (orientation.equalsIgnoreCase("landscape")) {
                intent.putExtra("org.egret.egretruntimelauncher.LANDSCAPE", true);
            }
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "empty url", Toast.LENGTH_LONG).show();
        }
    }

    private static void startLayaGame(Context context, GameItem item) {
        String update_url = item.getOnline_url();
        String orientation = item.getOrientation();
        String host = "";
        if (!TextUtils.isEmpty(update_url)) {
            try {
                host = java.net.URLDecoder.decode(update_url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, "empty url", Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(orientation)) {
            orientation = "portrait";
        }

        //start game
        Intent intent = new Intent(context, LayaGameActivity.class);
        intent.putExtra("Orientation", orientation);
        intent.putExtra("StartPlugin", LayaGamePrefix);
        intent.putExtra("Option", "url," + host + ";");
        intent.putExtra("IsFullScreen", true);
        context.startActivity(intent);
    }

    /**
     * start is true only when startGame had no referrer. In that case the APK info is looked up by
     * package id, and nothing happens if none is found. start_activity selects which
     * getLaunchIntent overload is used. With start false, MgeVirtualAppActivity receives the item
     * instead.
     */
    private static void startApkGame(Context context, GameItem item, boolean start, boolean start_activity) {
        if (start) {
            MgeApkInfo apkInfo = MgeApkManager.getApkInfo(context, item.getPackage_id());
            if (apkInfo != null) {
                final String packageName = apkInfo.getPackage_name();
                try {
                    // Every running virtual app is stopped before the new launch, so the game
                    // starts alone. Any Throwable from stopping or launching is only printed.
                    VActivityManager.get().killAllApps();
                    Intent intent = start_activity ?
                            VirtualCore.get().getLaunchIntent(packageName, 0, item.getPackage_id()) :
                                VirtualCore.get().getLaunchIntent(packageName, 0);
                    VActivityManager.get().startActivity(intent, 0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            Intent intent = new Intent(context, MgeVirtualAppActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("game_item", item);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * Relies on startGame having already confirmed MgeAccountManager.isLogin(), because the
     * current account's uid is read directly. The item's zh_name is sent as game_name and its
     * package id as game_key.
     */
    private static void startCocosPlayGame(Context context, GameItem item) {
        MgeAccount account = MgeAccountManager.getCurrentAccount();
        String gameKey = item.getPackage_id();
        String orientation = item.getOrientation();
        Intent intent = new Intent(context, CocosPlayGameActivity.class);
        intent.putExtra("account_uid", account.getUid());
        intent.putExtra("game_key", gameKey);
        intent.putExtra("game_name", item.getZh_name());
        intent.putExtra("orientation", orientation);
        context.startActivity(intent);
    }
}
