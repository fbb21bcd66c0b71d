/*
 * Builds one DexClassLoader over the SDK jar and the channel plugin jar, then creates and caches
 * single instances of the engine and channel-service plugin classes through it. Jar paths come
 * from the versions PluginsManager keeps in its static sdkInfo and channelInfo, or from fixed
 * real-SDK paths when the debug switch is on. In normal mode, the plugin flow must therefore have
 * fetched both infos before the first getter call.
 */
package com.cocos.play.magic;

import android.util.Log;

import com.cocos.play.constants.CocosConstants;
import com.cocos.play.plugin.IChannelServicePlugin;
import com.cocos.play.plugin.ICocosGameEnginePlugin;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;

public final class PluginJarLoader {

    private static final String TAG = "CocosPlayJarLoader";

    private static final String GAME_ENGINE_CLASS_NAME = "com.cocos.play.plugin.CocosGameEnginePlugin";
    private static final String CHANNEL_SERVICE_CLASS_NAME = "com.cocos.play.plugin.ChannelServicePlugin";

    private static DexClassLoader classLoader = null;

    /**
     * Keyed by class name; only successful creations are stored, so a failed load is retried on
     * the next request.
     */
    private static final HashMap<String, Object> instanceCache = new HashMap<>(5);

    public static ICocosGameEnginePlugin getGameEnginePlugin() {
        return (ICocosGameEnginePlugin) loadInstance(GAME_ENGINE_CLASS_NAME);
    }

    public static IChannelServicePlugin getChannelServicePlugin() {
        return (IChannelServicePlugin) loadInstance(CHANNEL_SERVICE_CLASS_NAME);
    }

    private static Object loadInstance(String className) {
        Object instance = instanceCache.get(className);
        if (instance != null) {
            Log.d(TAG, "Return " + className + " in cache!");
            return instance;
        }

        try {
            if (classLoader == null) {
                loadJarLibrary();
            }

            // A failed build leaves classLoader null, so this returns null and each later call
            // tries to build it again.
            if (classLoader == null) {
                return null;
            }

            Class<?> cls = classLoader.loadClass(className);
            Constructor<?> constructor = cls.getDeclaredConstructor();
            // Allows a non-public no-argument constructor to be used; any exception on this path
            // yields null.
            constructor.setAccessible(true);
            instance = constructor.newInstance();
            instanceCache.put(className, instance);
            return instance;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void loadJarLibrary() {
        boolean real = CocosConstants.getDebugRealSDKEnabled();
        String sdkPath = real ? PathHelper.getRealSdkDirPath() : PathHelper.getSdkJarPath(PluginsManager.sdkInfo.version);
        if (!new File(sdkPath).exists()) {
            Log.e(TAG, "Oops, sdkPath (" + sdkPath + ") doesn't exist!");
            return;
        }
        String pluginPath = real ? PathHelper.getRealChannelPluginPath() : PathHelper.getChannelPluginPath(PluginsManager.channelInfo.version);
        if (!new File(pluginPath).exists()) {
            Log.e(TAG, "Oops, pluginPath (" + pluginPath + ") doesn't exist!");
            return;
        }
        String optimizedDexDir = PathHelper.getOptimizedDexDir();
        if (optimizedDexDir == null) {
            Log.e(TAG, "optimizedDexDir is null!");
            return;
        }

        // DexClassLoader accepts several jars joined with the platform path separator, so classes
        // can come from either file.
        String jarPathListString = sdkPath + File.pathSeparator + pluginPath;
        String playLib = optimizedDexDir;

        Log.d(TAG, "loadPlayJarLibrary: " + jarPathListString + ", play lib: " + playLib);

        ClassLoader parentLoader;

        try {
            parentLoader = PluginJarLoader.class.getClassLoader();
            Log.d(TAG, "Parent class loader: " + parentLoader);
            // Parenting to this class's own loader lets plugin classes resolve the host's plugin
            // interfaces, which is what lets the casts in the getters succeed.
            classLoader = new DexClassLoader(jarPathListString, playLib, null, parentLoader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
