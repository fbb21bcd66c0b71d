package com.mx.garralia.skinlib.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.mx.garralia.skinlib.listener.ILoaderListener;
import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.utils.SkinUtils;
import com.mx.brisarex.log.ApplicationHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Serves colours and drawables from the current skin. A skin is a file in assets (for example
 * "nightskin.skin") holding lines "type/name=#AARRGGBB" that override the app's colour and
 * drawable resources of that type and name; anything the skin does not name comes from the app's
 * own resources. The loaded skin is kept across restarts.
 */
public class SkinLoader {
    private static final String PREF_NAME = "skin_pref";
    private static final String KEY_LOADED_SKIN = "loaded_skin";

    private static SkinLoader instance;

    private Context context;
    private String skinName = SkinUtils.DEFAULT_SKIN;
    private Properties skin;
    private final List<SkinChangeListener> observers = new ArrayList<>();

    public static synchronized SkinLoader getInstance() {
        if (instance == null) {
            instance = new SkinLoader();
        }
        return instance;
    }

    private Context getContext() {
        if (context == null) {
            context = ApplicationHolder.getApplicationContext();
        }
        return context;
    }

    /**
     * Called once at start-up: loads the skin that was in use when the app last ran.
     */
    public void init(Context ctx) {
        context = ctx.getApplicationContext();
        String saved = prefs().getString(KEY_LOADED_SKIN, null);
        if (saved != null) {
            load(saved, null);
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void attach(SkinChangeListener observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void detach(SkinChangeListener observer) {
        observers.remove(observer);
    }

    /**
     * Loads the named skin from assets. The screens are redrawn by {@link #applySkin()}.
     */
    public void loadSkin(String name, ILoaderListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        Properties loaded = new Properties();
        InputStream in = null;
        try {
            in = getContext().getAssets().open(name);
            loaded.load(in);
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        skin = loaded;
        skinName = name;
        prefs().edit().putString(KEY_LOADED_SKIN, name).apply();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void load(String name, ILoaderListener listener) {
        loadSkin(name, listener);
    }

    /**
     * Tells every attached screen and listener to redraw from the current skin.
     */
    public void applySkin() {
        for (SkinChangeListener observer : new ArrayList<>(observers)) {
            observer.onSkinChanged();
        }
    }

    /**
     * Returns to the app's own resources and redraws.
     */
    public void unloadSkin() {
        skin = null;
        skinName = SkinUtils.DEFAULT_SKIN;
        prefs().edit().remove(KEY_LOADED_SKIN).apply();
        applySkin();
    }

    public void resetSkin() {
        unloadSkin();
    }

    public void useDefaultSkin() {
        unloadSkin();
    }

    public String getSkinName() {
        return skinName;
    }

    public String getCurrentSkin() {
        return skinName;
    }

    public String getSkinType() {
        return skinName;
    }

    public boolean isNightMode() {
        return "nightskin.skin".equals(skinName);
    }

    /**
     * The skin's value for a resource, or null when the skin does not name it.
     */
    private Integer skinColor(String type, int resId) {
        if (skin == null || resId == 0) {
            return null;
        }
        Resources res = getContext().getResources();
        String value;
        try {
            value = skin.getProperty(type + "/" + res.getResourceEntryName(resId));
        } catch (Resources.NotFoundException e) {
            return null;
        }
        if (value == null) {
            return null;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int getColor(int resId) {
        Integer color = skinColor("color", resId);
        if (color != null) {
            return color;
        }
        return ContextCompat.getColor(getContext(), resId);
    }

    public ColorStateList getColorStateList(int resId) {
        Integer color = skinColor("color", resId);
        if (color != null) {
            return ColorStateList.valueOf(color);
        }
        return ContextCompat.getColorStateList(getContext(), resId);
    }

    public Drawable getDrawable(int resId) {
        Integer color = null;
        if (skin != null && resId != 0) {
            try {
                color = skinColor(getContext().getResources().getResourceTypeName(resId), resId);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        Drawable original = ContextCompat.getDrawable(getContext(), resId);
        if (color != null && original instanceof ColorDrawable) {
            // a colour used as a drawable
            return new ColorDrawable(color);
        }
        if (color != null) {
            // the skin's colour, at the size of the app's own drawable
            GradientDrawable skinned = new GradientDrawable();
            skinned.setColor(color);
            if (original != null) {
                skinned.setSize(original.getIntrinsicWidth(), original.getIntrinsicHeight());
            }
            return skinned;
        }
        return original;
    }

    /**
     * Opens a file from assets, or null when there is none.
     */
    public InputStream openAsset(String path) {
        try {
            return getContext().getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    public InputStream getSkinResource(String path) {
        return openAsset(path);
    }
}
