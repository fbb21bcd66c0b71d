/*
 * Static helpers that talk to the launcher. createShortcut sends the install broadcast, and
 * shortcutExists asks the launcher's favorites content provider whether a row with the same title
 * and intent URI exists. getFavoritesUri builds the provider URI from an authority looked up
 * through LauncherUtils, falling back to a fixed authority chosen by Android version.
 */
package com.mx.garralia.shortcut;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public final class ShortcutUtils
{
    public static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    public static final String ACTION_REMOVE_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    /**
     * 创建快捷方式：通过向系统发送标准广播.
     * <p/>
     * 可以带有快捷图标
     */
    public static void createShortcut(Context context, Intent intent, String shortcutName, boolean duplicate, Bitmap icon)
    {
        Intent shortcutIntent = new Intent(ACTION_ADD_SHORTCUT);
        shortcutIntent.putExtra("duplicate", duplicate);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        // A null icon is put as is; no default is substituted here.
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(shortcutIntent);
    }

    /**
     * 将快捷方式Intent与系统中已存在的快捷方式比较.判断该快捷方式是否已经创建
     *
     * @param shortcutName 快捷方式名称
     * @param shortcutIntent 快捷方式Intent
     * @return true:已存在，false:不存在
     */
    public static boolean shortcutExists(Context context, String shortcutName, Intent shortcutIntent)
    {
        boolean result = false;
        try
        {
            ContentResolver cr = context.getContentResolver();
            Uri CONTENT_URI = ShortcutUtils.getFavoritesUri(context);
            // The intent is compared by its toUri(0) string, so the title and every detail of the
            // intent must match exactly.
            Cursor c = cr.query(CONTENT_URI, new String[]{
                    "title", "intent"
            }, "title=?  and intent=?", new String[]{
                    shortcutName, shortcutIntent.toUri(0)
            }, null);
            if (c != null && c.getCount() > 0)
            {
                result = true;
            }
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * 获取系统Launcher中favorite表的Uri.
     */
    private static Uri getFavoritesUri(Context context)
    {
        StringBuilder uri = new StringBuilder();
        String readPermission = LauncherUtils.getLauncherAuthority(context);
        // Holds a provider authority; if it is blank, the authority tied to the launcher package's
        // READ_SETTINGS permission is tried next.
        if (readPermission == null || readPermission.trim().equals(""))
        {
            readPermission = LauncherUtils.getAuthorityFromPermission(context, LauncherUtils.getLauncherPackageName(context) + ".permission.READ_SETTINGS");
        }
        uri.append("content://");
        if (TextUtils.isEmpty(readPermission))
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            {
                //表示版本小于（Android2.2）
                uri.append("com.android.launcher.settings");
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                uri.append("com.android.launcher2.settings");
            }
            else
            {
                uri.append("com.android.launcher3.settings");
            }
        }
        else
        {
            //之前都要解析获取系统Launcher的授权名称
            uri.append(readPermission);
        }
        uri.append("/");
        uri.append("favorites?notify=true");
        return Uri.parse(uri.toString());
    }
}
