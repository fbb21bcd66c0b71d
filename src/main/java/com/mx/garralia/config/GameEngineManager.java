/*
 * Finds out once whether the game engine's home activity class can be loaded and caches the
 * answer. It also tells whether a URL uses one of the engine's two schemes.
 */
package com.mx.garralia.config;

import android.support.annotation.NonNull;

import com.mx.brisarex.log.LogUtils;

public class GameEngineManager {

    private static final String TAG = "GameEngineManager";
    static final String PROTOCOL_OPEN_RESOURCE_MXGAME = "mge://";
    static final String PROTOCOL_OPEN_APK_MXGAME = "mgeapk://";
    static final String MX_GAME_ENGINE_HOME_ACTIVITY_CLASSNAME = "com.calsano.mge.ui.MgeGameCenterActivity";

    private boolean supported;
    private boolean detected;
    private boolean probed = false;

    private GameEngineManager() {
    }

    /**
     * The holder class is loaded on the first getInstance call, and JVM class initialization makes
     * creating the instance lazy and thread-safe.
     */
    static class InstanceHolder {
        private static final GameEngineManager INSTANCE = new GameEngineManager();
    }

    public static GameEngineManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean isMgeSupported() {
        // probed is set in the finally block after the first lookup, so a class that is missing is
        // not looked up again.
        if(probed) {
            return supported;
        }

        // The game engine is only available when its activity class is bundled
        if(!detected) {
            try {
                Class clazz = Class.forName(MX_GAME_ENGINE_HOME_ACTIVITY_CLASSNAME);
                if (clazz != null) {
                    supported = true;
                    detected = true;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                probed = true;
            }
        }

        LogUtils.warn(TAG, "isSupportMge-->" + supported);
        return supported;
    }

    public static boolean isMxGameUri(@NonNull String url) {
        boolean isMgeUri = url.startsWith(PROTOCOL_OPEN_RESOURCE_MXGAME) |
                url.startsWith(PROTOCOL_OPEN_APK_MXGAME);
        LogUtils.warn(TAG, "isOpenMxGameUri-->" + isMgeUri);
        return isMgeUri;
    }
}
