package com.cocos.play.magic;

import java.io.File;

/** Where the loader keeps the SDK jar, the channel plugin jar, their downloads and the optimized dex files. */
public final class PathHelper {

    private static final String REAL_SDK_DIR = "cocosplay_real_sdk";
    private static final String SDK_DIR = "sdk";
    private static final String CHANNEL_DIR = "channel";
    private static final String DEX_DIR = "dex";
    static final String SDK_PREFIX = "libcocosplay_";
    static final String CHANNEL_PREFIX = "libchannelplugin_";
    private static final String JAR = ".jar";
    private static final String TEMP = ".tmp";

    private static String rootDir;

    public static void init(String cacheDir) {
        rootDir = cacheDir;
    }

    public static String getRootDir() {
        return rootDir;
    }

    static File getSdkDir() {
        return new File(rootDir, SDK_DIR);
    }

    static File getChannelDir() {
        return new File(rootDir, CHANNEL_DIR);
    }

    /** The SDK jar put by hand in cocosplay_real_sdk in the loader's folder (debug_real_sdk). */
    static String getRealSdkDirPath() {
        return new File(rootDir, REAL_SDK_DIR) + File.separator + SDK_PREFIX + "real" + JAR;
    }

    /** The channel plugin jar put by hand in cocosplay_real_sdk in the loader's folder (debug_real_sdk). */
    static String getRealChannelPluginPath() {
        return new File(rootDir, REAL_SDK_DIR) + File.separator + CHANNEL_PREFIX + "real" + JAR;
    }

    static String getOptimizedDexDir() {
        File dir = new File(rootDir, DEX_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    static String getSdkJarPath(int version) {
        return new File(getSdkDir(), SDK_PREFIX + version + JAR).getAbsolutePath();
    }

    static String getChannelPluginPath(int version) {
        return new File(getChannelDir(), CHANNEL_PREFIX + version + JAR).getAbsolutePath();
    }

    static String getSdkTempPath(int version) {
        return getSdkJarPath(version) + TEMP;
    }

    static String getChannelTempPath(int version) {
        return getChannelPluginPath(version) + TEMP;
    }
}
