/*
 * Static device and process checks for push setup. isChinese tests the default Locale. isMiui
 * reads the system build.prop through BuildPropReader and looks for MIUI keys. isMainProcess
 * matches the current pid against the running process list.
 */
package com.mx.melvirex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import com.mx.brisarex.codec.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class PushUtils {
    private static final String TAG = "PushUtils";

    /**
     * True when the default locale's language code contains "zh" and its country code does not
     * contain "TW".
     */
    public static boolean isChinese() {
        String lang = getLanguage();
        // For example, zh/CN gives true, zh/TW gives false and en/US gives false.
        return lang.contains("zh") && !Locale.getDefault().getCountry().contains("TW");
    }
    
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    
    // A MIUI ROM defines at least one of these properties in build.prop
    public static final boolean isMiui() {
        // Stays false if build.prop cannot be read, so an unreadable file counts as non-MIUI.
        boolean miui = false;
        try {
            final BuildPropReader reader = BuildPropReader.open();
            miui = reader.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                    || reader.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                    || reader.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;
        } catch (IOException ignored) {
        }
        return miui;
    }
    
    private static String getLanguage(){
        return Locale.getDefault().getLanguage();
    }
    
    /**
     * True only when the entry for this pid has exactly the package name as its process name. A
     * secondary process such as "package:push" therefore returns false.
     */
    public static boolean isMainProcess(Context context){
        boolean res = false;
        ActivityManager am = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                res = true;
                break;
            }
        }
        return res;
    }
    
    /**
     * Loads every key of the build.prop under Environment.getRootDirectory() into a Properties
     * object when it is built.
     */
    public static class BuildPropReader {
        private final Properties props;

        private BuildPropReader() throws IOException {
            this.props = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(Environment
                        .getRootDirectory(), "build.prop"));
                this.props.load(fis);
            } catch (IOException e) {
                // Rethrown so that open fails instead of returning a reader with no properties.
                // The finally block still closes the stream.
                throw e;
            } finally{
                IoUtils.closeQuietly(fis);
            }
        }

        /**
         * Returns defaultValue when the key is absent from build.prop.
         */
        public String getProperty(String name, String defaultValue) {
            return this.props.getProperty(name, defaultValue);
        }

        public static BuildPropReader open() throws IOException {
            return new BuildPropReader();
        }
    }
}
