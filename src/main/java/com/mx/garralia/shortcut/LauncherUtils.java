package com.mx.garralia.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

/**
 * Finds the home-screen launcher and the authority of its favorites provider, so shortcuts
 * already on the home screen can be looked up.
 */
public final class LauncherUtils {
    private LauncherUtils() {
    }

    /** The package of the activity that answers the HOME intent, or null. */
    public static String getLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        // "android" means no default launcher is chosen yet
        String packageName = info.activityInfo.packageName;
        return "android".equals(packageName) ? null : packageName;
    }

    /**
     * The authority of the launcher's provider that reads its settings: the one guarded by
     * "&lt;launcher&gt;.permission.READ_SETTINGS".
     */
    public static String getLauncherAuthority(Context context) {
        String launcher = getLauncherPackageName(context);
        if (TextUtils.isEmpty(launcher)) {
            return null;
        }
        return getAuthorityFromPermission(context, launcher + ".permission.READ_SETTINGS");
    }

    /** The authority of the first installed provider whose read or write permission is permission. */
    public static String getAuthorityFromPermission(Context context, String permission) {
        if (TextUtils.isEmpty(permission)) {
            return null;
        }
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packages == null) {
            return null;
        }
        for (PackageInfo pack : packages) {
            ProviderInfo[] providers = pack.providers;
            if (providers == null) {
                continue;
            }
            for (ProviderInfo provider : providers) {
                if (permission.equals(provider.readPermission) || permission.equals(provider.writePermission)) {
                    return provider.authority;
                }
            }
        }
        return null;
    }
}
