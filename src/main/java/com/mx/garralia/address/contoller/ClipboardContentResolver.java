/*
 * Offers the system clipboard's text once per distinct value. The last offered text is kept in
 * shared preferences and read lazily on first use. getClipboardText returns the trimmed, non-empty
 * clip only when it differs from that text. It then returns the cached value without reading the
 * clipboard until saveLastText stores it and arms a fresh read.
 */
package com.mx.garralia.address.contoller;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mx.brisarex.log.SharedPrefUtils;

public class ClipboardContentResolver {
    private static final String TAG = "ClipboardContentResolver";
    private static final String PREF_KEY_LAST_USAGE_CLIPBOARD_TEXT = "lastClipText";
    /**
     * Set once the saved text has been read, so preferences are read at most once per instance.
     */
    private boolean loaded;
    private String lastText;
    /**
     * True while a fresh clipboard read is due; false while a found text waits for saveLastText.
     */
    private boolean needsRefresh = true;

    public boolean hasClipboardText(Context context) {
        return getClipboardText(context) != null;
    }

    public String getClipboardText(Context context) {
        String result = null;
        if (needsRefresh) {
            loadLastText(context);
            ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence clipboardText = clipboardManager.getText();
            if (clipboardText != null) {
                String str = clipboardText.toString().trim();
                if (!TextUtils.isEmpty(str)) {
                    // A clip equal to the saved or last offered text yields null, so the same text
                    // is offered only once.
                    if (!str.equals(lastText)) {
                        result = str;
                        lastText = str;
                        // Keep offering this text until saveLastText() is called
                        needsRefresh = false;
                    }
                }
            }
        } else {
            result = lastText;
        }

        return result;
    }

    public void saveLastText(Context context) {
        // Persists the offered text in the background and re-arms reading, so the next read of
        // that same clip returns null.
        SharedPrefUtils.putStringAsync(context, PREF_KEY_LAST_USAGE_CLIPBOARD_TEXT, lastText);
        needsRefresh = true;
    }

    private void loadLastText(Context context) {
        if (!loaded) {
            lastText = readSavedText(context);
            loaded = true;
        }
    }

    private String readSavedText(Context context) {
        SharedPreferences sp = SharedPrefUtils.getPreferences(context);
        String result = sp.getString(PREF_KEY_LAST_USAGE_CLIPBOARD_TEXT, null);
        return result;
    }
}
