/*
 * Holds the string codes used to report back-navigation and plugin download or load errors, plus
 * two settings read from an optional JSON debug file in the root directory. getConfig parses that
 * file at most once and caches the result, so later edits to the file are not seen by getServerUrl
 * until the process restarts. getServerUrl takes its base URL from that cache, while
 * getDebugRealSDKEnabled first checks that the file still exists.
 */
package com.cocos.play.constants;

import android.text.TextUtils;

import com.cocos.play.magic.FileHelper;
import com.cocos.play.magic.PathHelper;

import java.io.File;

import org.json.JSONObject;

public final class CocosConstants {

    public static final String BACK_FROM_LOADING = "back_from_loading";
    public static final String BACK_FROM_GAME = "back_from_game";

    public static final String PLUGIN_ERROR_DOWNLOAD = "error_download_plugin";
    public static final String DOWNLOAD_ERROR_ARCH_NOT_SUPPORTED = "error_arch_not_supported";
    public static final String DOWNLOAD_ERROR_FILE_VERIFY_WRONG = "error_file_verify_wrong";
    public static final String DOWNLOAD_ERROR_INVISIBLE = "error_invisible";
    public static final String DOWNLOAD_ERROR_NETWORK_FAILED = "error_network_failed";
    public static final String DOWNLOAD_ERROR_NO_SPACE_LEFT = "error_no_space_left";
    public static final String DOWNLOAD_ERROR_MAINTAINING = "error_maintaining";
    public static final String DOWNLOAD_ERROR_GAME_NOT_EXIST = "error_game_not_exist";

    public static final String PLUGIN_ERROR_LOAD = "error_load_plugin";

    public static final String DOWNLOAD_ERROR_INCOMPATIBLE = "error_incompatible";

    /**
     * Set on the first getConfig call and reused after that; an absent or unparseable file leaves
     * an empty object here, never null.
     */
    private static JSONObject cachedConfig;

    private static final String DEFAULT_SERVER_URL = "http://playerapi.example";
    /**
     * Keeps its last value, so once the debug file disappears the previous setting is still
     * returned.
     */
    private static boolean debugRealSdkEnabled = false;

    private static String getDebugFilePath() {
        return PathHelper.getRootDir() + "/cocosplay_debug.txt";
    }

    private static boolean hasDebugFile() {
        String filePath = getDebugFilePath();
        File debugFile = new File(filePath);
        return debugFile.exists();
    }

    private static JSONObject getConfig() {
        if (cachedConfig != null) {
            return cachedConfig;
        }
        cachedConfig = new JSONObject();
        String filePath = getDebugFilePath();
        File debugFile = new File(filePath);
        if (debugFile.exists()) {
            cachedConfig = FileHelper.loadJsonFile(debugFile);
            if (cachedConfig == null) {
                cachedConfig = new JSONObject();
            }
        }
        return cachedConfig;
    }

    public static boolean getDebugRealSDKEnabled() {
        if (hasDebugFile()) {
            JSONObject config = getConfig();
            // optBoolean yields false when the key is absent.
            debugRealSdkEnabled = config.optBoolean("debug_real_sdk");
        }
        return debugRealSdkEnabled;
    }

    public static String getServerUrl() {
        JSONObject config = getConfig();
        String serverUrl = config.optString("server_url");
        // optString returns an empty string for a missing key, so an absent server_url falls back
        // to the default.
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = DEFAULT_SERVER_URL;
        }
        return FileHelper.normalizeUrl(serverUrl);
    }
}
