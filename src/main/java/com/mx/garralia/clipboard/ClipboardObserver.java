/*
 * Runs as a service that watches the system clipboard and offers copied web URLs; it registers a
 * primary-clip listener in onCreate and removes it in onDestroy. Clients bound through the binder
 * can switch a monitoring flag on or off, or stop the service. Each clip change must pass a chain
 * of filters: monitoring on, non-blank text, a two-second debounce, and a blacklist check for
 * repeated text. Text that passes goes to onClipboardText, which shows a floating overlay, or a
 * notification when overlay permission is missing.
 */
package com.mx.garralia.clipboard;

import android.Manifest;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.UrlUtils;

public class ClipboardObserver extends Service {

    private static final String TAG = "ClipboardObserver";
    private ClipboardManager clipboardManager;
    private FrontChecker frontChecker;
    /**
     * Starts true in initClipboard, so a freshly created service reacts to copies before any
     * client calls startMonitor. The binder methods only flip it.
     */
    private boolean monitoring;

    private FloatClipboardController floatController;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    private final IClipboardObserverAidl.ClipboardObserverStub binder = new IClipboardObserverAidl.ClipboardObserverStub() {
        @Override
        public void startMonitor() {
            LogUtils.warn(TAG, "startMonitor");
            LogUtils.warn(TAG, "hasPrimaryClip-->" + clipboardManager.hasPrimaryClip());
            monitoring = true;
        }

        @Override
        public void stopMonitor() {
            LogUtils.warn(TAG, "stopMonitor");
            monitoring = false;
        }

        @Override
        public void stopService() {
            LogUtils.warn(TAG, "stopService");
            // Stops the started service, but while clients are still bound with BIND_AUTO_CREATE
            // the system keeps it alive until they unbind.
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.warn(TAG, "onCreate!");
        initClipboard();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LogUtils.warn(TAG, "onStart!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.warn(TAG, "onStartCommand!");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        LogUtils.warn(TAG, "onBind!");
        return binder;
    }

    @Override
    public void onDestroy() {
        LogUtils.warn(TAG, "onDestroy!");
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        super.onDestroy();
    }

    private void initClipboard() {
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        frontChecker = new FrontChecker(this);
        floatController = new FloatClipboardController(this);
        monitoring = true;

        clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            CharSequence lastText;

            long lastTime = 0;
            // Events within 2000 ms of the last handled one are dropped, and a dropped event does
            // not move lastTime. For copies at 0, 1500 and 2100 ms, the first and last are
            // handled.
            long intervalMs = 2000;

            @Override
            public void onPrimaryClipChanged() {
                if (!monitoring) {
                    return;
                }
                CharSequence text = clipboardManager.getText();
                // Whitespace-only text such as "   " is ignored here, and null text falls through
                // to the next check.
                if (text != null && text.toString().trim().length() == 0) {
                    return;
                }
                if (!clipboardManager.hasText() || text == null || text.length() <= 0) {
                    return;
                }
                long now = System.currentTimeMillis();
                if (lastTime != 0 && (now - lastTime) <= intervalMs) {
                    return;
                }
                lastTime = now;
                if (text.equals(lastText)) {
                    // same text again: only handled when no blacklisted app is in front
                    if (!frontChecker.isInBlackList()) {
                        lastText = text;
                        onClipboardText(text.toString());
                    }
                } else {
                    lastText = text;
                    onClipboardText(text.toString());
                }
            }
        };
        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    protected void onClipboardText(String text) {
        LogUtils.warn(TAG, "changed clipboard content-->" + text);
        // Only text that UrlUtils accepts as a web URL goes further; other copies are logged and
        // ignored.
        if (TextUtils.isEmpty(text) || !UrlUtils.isWebUrl(text)) {
            return;
        }

        if (hasOverlayPermission()) {
            // show must come before updateText, because updateText does nothing while the overlay
            // view is absent.
            floatController.show();
            floatController.updateText(text);
        }
        else {
            ClipboardNotifier.showNotification(this, text);
        }
    }

    private boolean hasOverlayPermission() {
        boolean hasPermission;
        // From Android M, overlay access is a user setting read by canDrawOverlays; before that, a
        // granted SYSTEM_ALERT_WINDOW manifest permission is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        }
        int resultCode = getPackageManager().checkPermission(
                Manifest.permission.SYSTEM_ALERT_WINDOW, getPackageName());

        hasPermission = (resultCode == PackageManager.PERMISSION_GRANTED);
        return hasPermission;
    }

}
