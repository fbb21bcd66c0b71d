/*
 * Connects a page's file-input request to a system picker activity and back to the page. The
 * single shared instance holds at most one pending ValueCallback. showFileChooser stores the
 * callback and starts the chooser from the fragment if it is attached, otherwise from the activity
 * passed to setActivity. The host must send the result for REQUEST_CODE_FILE_CHOOSER to onResult,
 * which clears the pending callback and answers it with the picked URIs, or with null on cancel.
 * When no picker can be started, the callback is answered at once as a cancel.
 */
package com.mx.garralia.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.mx.brisarex.log.LogUtils;

import java.lang.ref.WeakReference;

/**
 * Runs one page file upload at a time: starts the picker for the page's accepted types and
 * answers the page's callback with the picked files (or null when cancelled).
 */
public class FileChooserManager {
    private static final String LOG_TAG = "FileChooserManager";
    public static final int REQUEST_CODE_FILE_CHOOSER = 0x4fc;

    private static FileChooserManager instance;

    /**
     * Held weakly so the static singleton does not keep an activity alive. It starts empty, so
     * get() returns null until setActivity is called.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private ValueCallback<Uri[]> pendingCallback;

    private FileChooserManager() {
    }

    public static FileChooserManager getInstance() {
        if (instance == null) {
            instance = new FileChooserManager();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /** True when no page waits for a picked file. */
    public boolean isIdle() {
        return pendingCallback == null;
    }

    public void showFileChooser(Fragment fragment, ValueCallback<Uri[]> callback,
                                WebChromeClient.FileChooserParams params) {
        if (pendingCallback != null) {
            // a new request ends the one still waiting
            pendingCallback.onReceiveValue(null);
        }
        // The callback is stored before the picker starts, so onResult always finds it, including
        // the immediate cancel paths below.
        pendingCallback = callback;
        Intent intent = params.createIntent();
        Intent chooser = Intent.createChooser(intent, params.getTitle());
        try {
            if (fragment != null && fragment.isAdded()) {
                fragment.startActivityForResult(chooser, REQUEST_CODE_FILE_CHOOSER);
            } else if (activity.get() != null) {
                activity.get().startActivityForResult(chooser, REQUEST_CODE_FILE_CHOOSER);
            } else {
                // With no host to start the picker from, the request is answered at once as
                // cancelled.
                onResult(Activity.RESULT_CANCELED, null);
            }
        } catch (ActivityNotFoundException e) {
            LogUtils.warn(LOG_TAG, "no file picker: " + e);
            onResult(Activity.RESULT_CANCELED, null);
        }
    }

    public void onResult(int resultCode, Intent data) {
        // The callback is cleared before it is called back, so a second onResult returns early. A
        // callback that starts a new request is not wiped out afterwards.
        ValueCallback<Uri[]> callback = pendingCallback;
        pendingCallback = null;
        if (callback == null) {
            return;
        }
        Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        // parseResult reads only a single data URI, so a multi-select result that carries only
        // ClipData gives null. For example, three files picked through ClipData become an array of
        // three URIs.
        if (uris == null && resultCode == Activity.RESULT_OK && data != null && data.getClipData() != null) {
            uris = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = data.getClipData().getItemAt(i).getUri();
            }
        }
        callback.onReceiveValue(uris);
    }
}
