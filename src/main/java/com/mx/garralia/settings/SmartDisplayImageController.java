/*
 * Decides whether images should be loaded, from one of three stored policies: load always, load
 * only on Wi-Fi, or never load. The chosen policy is kept in memory and read lazily from shared
 * preferences on first use. That first read also carries over an older boolean "load images"
 * setting. The dialog lets the user pick the Wi-Fi-only or no-images policy and reports the choice
 * to a listener, while allowAllImages restores the unrestricted policy.
 */
package com.mx.garralia.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import com.mx.garralia.R;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.NetworkUtils;

public class SmartDisplayImageController {
    private static final String TAG                        = "SmartDisplayImageController";

    /**
     * Older boolean setting, read only so loadPolicyFromPrefs can carry it over to the policy key.
     */
    static final String PREF_BROWSER_LOAD_IMAGES           = "load_images";

    static final String PREF_KEY_DISPLAY_IMAGE_POLICY      = "display_image_policy";

    /**
     * These policy values are what gets stored under PREF_KEY_DISPLAY_IMAGE_POLICY. Any other
     * stored value falls to the default branch of shouldLoadImages and loads images.
     */
    static final int    DISPLAY_IMAGE_POLICY_FOR_ALL       = 0x0101;

    static final int    DISPLAY_IMAGE_POLICY_FOR_WIFI      = 0x0102;

    static final int    DISPLAY_IMAGE_POLICY_FOR_NONE      = 0x0103;

    /**
     * Zero means "not loaded yet": getPolicy reloads from preferences while the field is 0, so 0
     * must not be used as a policy value.
     */
    private int         policy                             = 0;

    private static SmartDisplayImageController instance    = null;

    public interface ImagePolicyListener {
        public void onPolicyChanged(int newPolicy);
    }

    private SmartDisplayImageController() {
    }

    public static SmartDisplayImageController getInstance() {
        if (instance == null) {
            instance = new SmartDisplayImageController();
        }
        return instance;
    }

    /**
     * For the Wi-Fi policy the network is checked on every call, so the answer can change while
     * the policy stays the same.
     */
    public boolean shouldLoadImages() {
        switch (getPolicy()) {
        case DISPLAY_IMAGE_POLICY_FOR_NONE:
            return false;

        case DISPLAY_IMAGE_POLICY_FOR_WIFI:
            if (NetworkUtils.isWifiNetwork()) {
                return true;
            } else {
                return false;
            }

        case DISPLAY_IMAGE_POLICY_FOR_ALL:
        default:
            return true;
        }

    }

    /**
     * The dialog offers only the Wi-Fi and no-images choices. Cancel dismisses it without changing
     * the policy or calling the listener. The listener is called for either choice, so it must be
     * non-null if one can be picked.
     */
    public void showPolicyDialog(Activity activity, final ImagePolicyListener listener) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.smart_display_image_dialog_layout, null);
        final MxAlertDialog dialog = new MxAlertDialog.Builder(activity).setView(view).setFlags(
                MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING
                        | MxAlertDialog.FLAG_NO_BOTTOM_PADDING
                        | MxAlertDialog.FLAG_NO_HORIZONTAL_PADDING).create();
        view.findViewById(R.id.policy_for_wifi_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The policy is set before the listener runs, so a listener that calls
                // shouldLoadImages already sees the new value.
                getInstance().setPolicy(DISPLAY_IMAGE_POLICY_FOR_WIFI);
                listener.onPolicyChanged(DISPLAY_IMAGE_POLICY_FOR_WIFI);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.policy_for_none_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInstance().setPolicy(DISPLAY_IMAGE_POLICY_FOR_NONE);
                listener.onPolicyChanged(DISPLAY_IMAGE_POLICY_FOR_NONE);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    public boolean isWifiOnlyPolicy() {
        return getPolicy() == DISPLAY_IMAGE_POLICY_FOR_WIFI;
    }

    /**
     * Restricted means any policy other than load-all, including Wi-Fi-only while actually on
     * Wi-Fi.
     */
    public boolean isImagePolicyRestricted() {
        return getPolicy() != DISPLAY_IMAGE_POLICY_FOR_ALL;
    }

    private int getPolicy() {
        if (policy == 0) {
            policy = loadPolicyFromPrefs();
        }
        return policy;
    }

    public void allowAllImages() {
        setPolicy(DISPLAY_IMAGE_POLICY_FOR_ALL);
    }

    public void setPolicy(int policy) {
        // This must run before the field is assigned. savePolicy compares against the current
        // cached value to skip a redundant write, so assigning first would make them always equal
        // and nothing would be persisted.
        savePolicy(policy);
        this.policy = policy;
    }

    private int loadPolicyFromPrefs() {
        Context appContext = ApplicationHolder.getApplicationContext();
        SharedPreferences prefs = SharedPrefUtils.getPreferences(appContext);
        // Carries the old setting over only when the old key exists and is false. An old key
        // holding true is left in place, and the policy key (default load-all) is read instead.
        if (prefs.contains(PREF_BROWSER_LOAD_IMAGES) && !prefs.getBoolean(PREF_BROWSER_LOAD_IMAGES, true)) {
            // Migrate the old "don't load images" setting once, then remove the old key.
            int policy = DISPLAY_IMAGE_POLICY_FOR_NONE;
            // The write is asynchronous, so the migrated value is returned directly instead of
            // being read back.
            SharedPrefUtils.putIntAsync(appContext, PREF_KEY_DISPLAY_IMAGE_POLICY, policy);
            SharedPrefUtils.remove(appContext, PREF_BROWSER_LOAD_IMAGES);
            return policy;
        }

        return prefs.getInt(PREF_KEY_DISPLAY_IMAGE_POLICY, DISPLAY_IMAGE_POLICY_FOR_ALL);
    }

    private void savePolicy(int policy) {
        // On the first call getPolicy may run loadPolicyFromPrefs, including the migration, before
        // the comparison.
        if (policy != getPolicy()) {
            SharedPrefUtils.putIntAsync(ApplicationHolder.getApplicationContext(),
                    PREF_KEY_DISPLAY_IMAGE_POLICY, policy);
        }
    }
}
