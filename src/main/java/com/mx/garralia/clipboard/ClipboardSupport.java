/*
 * Starts ClipboardObserver as a started service, gated by the same copied-website preference that
 * the bound controller reads, which defaults to true.
 */
package com.mx.garralia.clipboard;

import android.content.Context;
import android.content.Intent;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

public class ClipboardSupport {

    private static final String TAG = "ClipboardSupport";

    public static void startMonitor(Context context) {
        startMonitorIfEnabled(context, false);
    }

    public static void startMonitorIfEnabled(Context context, boolean ignorePreference) {
        boolean openService;
        if (ignorePreference) {
            openService = true;
        }
        else {
            openService = isEnabled(context);
        }
        if (!openService) {
            return;
        }
        LogUtils.warn(TAG, "startMonitorClipboard");
        Intent clipboard = new Intent();
        // The service is started rather than bound, so it outlives the caller, and its monitoring
        // flag starts on from onCreate.
        clipboard.setClassName(context.getApplicationContext(), ClipboardObserver.class.getName());
        context.startService(clipboard);
    }

    public static boolean isEnabled(Context context) {
        return SharedPrefUtils.getPreferences(context).getBoolean(context.getString(R.string.pref_key_open_copied_website), true);

    }

}
