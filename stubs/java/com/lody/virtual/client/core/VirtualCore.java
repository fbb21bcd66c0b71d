// Stand-in for VirtualApp's com.lody.virtual.client.core.VirtualCore (VirtualApp, served by no registry).
// It does not run APKs in a virtual environment: it records which APKs were installed, and launch intents
// lead to the stand-in StubActivity, which shows which app was started.
package com.lody.virtual.client.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.lody.virtual.client.stub.StubActivity;
import com.lody.virtual.helper.proto.InstallResult;

import java.util.HashMap;
import java.util.Map;

public class VirtualCore {
    private static final String TAG = "VirtualAppStandIn";
    private static final VirtualCore INSTANCE = new VirtualCore();

    private final Map<String, String> installed = new HashMap<>();

    public static VirtualCore get() {
        return INSTANCE;
    }

    public Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized InstallResult installApp(String apkPath, int flags) {
        InstallResult result = new InstallResult();
        PackageInfo info = getContext().getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            result.error = "not an APK: " + apkPath;
            Log.i(TAG, result.error);
            return result;
        }
        result.packageName = info.packageName;
        result.isUpdate = installed.containsKey(info.packageName);
        result.isSuccess = true;
        // Only the package name and APK path are recorded, and the flags are only logged, whereas
        // VirtualApp installs the APK into its virtual space as the flags direct.
        installed.put(info.packageName, apkPath);
        Log.i(TAG, "installed " + info.packageName + " from " + apkPath + " (flags " + flags + ")");
        return result;
    }

    /**
     * Only checks the record, whereas VirtualApp optimizes the installed app's code here.
     */
    public void preOpt(String packageName) throws Exception {
        if (!isAppInstalled(packageName)) {
            throw new IllegalStateException(packageName + " is not installed");
        }
    }

    public synchronized boolean isAppInstalled(String packageName) {
        return installed.containsKey(packageName);
    }

    public Intent getLaunchIntent(String packageName, int userId) {
        return getLaunchIntent(packageName, userId, null);
    }

    public synchronized Intent getLaunchIntent(String packageName, int userId, String extra) {
        if (!installed.containsKey(packageName)) {
            return null;
        }
        Intent intent = new Intent(getContext(), StubActivity.class);
        intent.putExtra(StubActivity.EXTRA_PACKAGE, packageName);
        intent.putExtra(StubActivity.EXTRA_APK, installed.get(packageName));
        intent.putExtra(StubActivity.EXTRA_USER, userId);
        intent.putExtra(StubActivity.EXTRA_ARGUMENT, extra);
        return intent;
    }
}
