package com.mx.garralia.space;

import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.log.ApplicationHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Reads the space info kept with the signed-in user and turns it into the text the user centre
 * shows.
 */
public class SpaceHelper {

    private SpaceHelper() {
    }

    /** The stored space info of the signed-in user, or null when none was fetched yet. */
    public static SpaceInfo loadInfo() {
        String stored = AccountManager.getInstance().getOnlineUser().spaceInfo;
        if (TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            return SpaceInfo.fromJson(new JSONObject(stored));
        } catch (JSONException e) {
            return null;
        }
    }

    static void saveInfo(SpaceInfo info) {
        try {
            AccountManager.getInstance().getOnlineUser().spaceInfo = info.toJson().toString();
        } catch (JSONException e) {
            // the old value stays
        }
    }

    /** "used of total" text, or the "computing" text without data. */
    public static String getInfoMessage(SpaceInfo info) {
        if (info == null || info.result == -1) {
            return ApplicationHolder.getString(R.string.space_in_computing);
        }
        return ApplicationHolder.getApplicationContext().getString(R.string.space_info_msg,
                formatSize(info.used), formatSize(info.total));
    }

    static String formatSize(long size) {
        if (size >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
        } else if (size >= 1024L * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fKB", size / 1024.0);
    }
}
