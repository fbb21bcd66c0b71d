/*
 * Maps a built-in plugin, recognised by its url, to the icon and title shown for it, either as a
 * ready skinned drawable or string or as a resource id. Each of the four static methods checks
 * externalSource first, and any plugin with a non-empty externalSource gets null or 0 from all of
 * them. Only FAKE_MAIL_URL, WECHAT_URL and AD_URL have entries, and getTitle alone falls back to
 * the plugin's own name for other urls.
 */
package com.mx.garralia.plugin.display;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.plugin.PluginConstants;
import com.mx.garralia.plugin.PluginInfo;
import com.mx.garralia.skinlib.loader.SkinLoader;

public class PluginDisplayHelper {
    public static Drawable getIcon(PluginInfo info) {
        // Stays null for an external plugin or for any url not matched below; the drawable comes
        // from SkinLoader, so it follows the current skin.
        Drawable result = null;
        if (TextUtils.isEmpty(info.externalSource)) {
            if (PluginConstants.FAKE_MAIL_URL.equals(info.url)) {
                result = SkinLoader.getInstance().getDrawable(R.drawable.account_fakemail_icon);
            } else if (PluginConstants.WECHAT_URL.equals(info.url)) {
                result = SkinLoader.getInstance().getDrawable(R.drawable.max_user_list_icon_wrchat);
            } else if (PluginConstants.AD_URL.equals(info.url)) {
                result = SkinLoader.getInstance().getDrawable(R.drawable.max_user_plugin_icon_abp);
            }
        }
        return result;
    }

    public static int getIconResId(PluginInfo info) {
        int resId = 0;
        if (TextUtils.isEmpty(info.externalSource)) {
            if (PluginConstants.FAKE_MAIL_URL.equals(info.url)) {
                // Only the fake mail entry has a tablet variant; getIcon has no such check and
                // returns the account_fakemail_icon drawable either way.
                if (AppEnvironment.getInstance().isTablet()) {
                    resId = R.drawable.max_browse_menu_icon_bbyx;
                } else {
                    resId = R.drawable.account_fakemail_icon;
                }
            } else if (PluginConstants.WECHAT_URL.equals(info.url)) {
                resId = R.drawable.max_user_list_icon_wrchat;
            } else if (PluginConstants.AD_URL.equals(info.url)) {
                resId = R.drawable.max_user_plugin_icon_abp;
            }
        }
        return resId;
    }

    public static String getTitle(PluginInfo info, Context context) {
        String title = null;
        if (TextUtils.isEmpty(info.externalSource)) {
            if (PluginConstants.FAKE_MAIL_URL.equals(info.url)) {
                title = context.getResources().getString(R.string.account_fakemail);
            } else if (PluginConstants.WECHAT_URL.equals(info.url)) {
                title = context.getResources().getString(R.string.plugin_wechat);
            } else if (PluginConstants.AD_URL.equals(info.url)) {
                title = context.getResources().getString(R.string.pref_ad_block);
            } else {
                title = info.name;
            }
        }
        return title;
    }

    public static int getTitleResId(PluginInfo info, Context context) {
        // 0 means no built-in title; unlike getTitle, there is no fallback to info.name.
        int resId = 0;
        if (TextUtils.isEmpty(info.externalSource)) {
            if (PluginConstants.FAKE_MAIL_URL.equals(info.url)) {
                resId = R.string.account_fakemail;
            } else if (PluginConstants.WECHAT_URL.equals(info.url)) {
                resId = R.string.plugin_wechat;
            } else if (PluginConstants.AD_URL.equals(info.url)) {
                resId = R.string.pref_ad_block;
            }
        }
        return resId;
    }
}
