/*
 * Static helpers over the "skin_pref" preferences, reading and writing the current_skin key
 * through several alias methods and falling back to DEFAULT_SKIN when the key is unset.
 */
package com.mx.garralia.skinlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the name of the day skin to return to when night mode is left.
 */
public class SkinUtils {
    public static final String DEFAULT_SKIN = "skin_default";
    /**
     * SkinLoader uses the same file under the loaded_skin key, so both values sit side by side.
     */
    private static final String PREF_NAME = "skin_pref";
    private static final String KEY_CURRENT_SKIN = "current_skin";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getCurrentSkin(Context context) {
        return prefs(context).getString(KEY_CURRENT_SKIN, DEFAULT_SKIN);
    }

    public static String getCurrentSkinName(Context context) {
        return getCurrentSkin(context);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background.
     */
    public static void setCurrentSkin(Context context, String skinName) {
        prefs(context).edit().putString(KEY_CURRENT_SKIN, skinName).apply();
    }

    public static void setCurrentSkinName(Context context, String skinName) {
        setCurrentSkin(context, skinName);
    }

    public static void saveSkin(Context context, String skinName) {
        setCurrentSkin(context, skinName);
    }

    /**
     * Returns the constant; the context is not read.
     */
    public static String getDefaultSkin(Context context) {
        return DEFAULT_SKIN;
    }

    public static String getDefaultSkinName(Context context) {
        return getDefaultSkin(context);
    }

    /**
     * Returns DEFAULT_SKIN, not the stored current_skin value.
     */
    public static String getSavedSkin(Context context) {
        return getDefaultSkin(context);
    }
}
