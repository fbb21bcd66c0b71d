/*
 * Settings screen that shows whether a default handler is recorded for the URL in
 * R.string.default_browser_goto_url and lets the user change it. The package name comes in through
 * the KEY_PACKAGE_NAME argument. updateDefaultBrowserView turns it into either a set or a clear
 * state for the button, image, hint and icon, and remembers the choice in isDefaultBrowser. The
 * button then either launches the system chooser for that URL or opens the application details
 * page of the recorded package. onResume re-reads the package when the screen comes back and
 * redraws it.
 */
package com.mx.garralia.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseAppFragment;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;

public class DefaultBrowserFragment extends BaseAppFragment implements BackPressHandler {
    private final String logTag = "DefaultBrowserFragment";
    private boolean isDefaultBrowser = false;
    private String packageName = "";
    /**
     * The first onResume follows onCreateView, which has already drawn the state from the
     * arguments, so only later resumes recheck.
     */
    private boolean firstResume = true;

    public static final String KEY_PACKAGE_NAME = "key_package_name";

    private Button actionButton = null;
    private TextView hintText = null;
    private ImageView statusImage = null;
    private ImageView appIcon = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_default_browser_fragment, container, false);
        // The arguments must carry KEY_PACKAGE_NAME, since updateDefaultBrowserView calls equals
        // on this value.
        packageName = getArguments().getString(KEY_PACKAGE_NAME);
        actionButton = (Button) view.findViewById(R.id.setting_default_browser_btn_id);
        hintText = (TextView) view.findViewById(R.id.setting_default_browser_hit_id);
        statusImage = (ImageView) view.findViewById(R.id.setting_default_browser_img_id);
        appIcon = (ImageView) view.findViewById(R.id.setting_default_browser_icon_id);

        // Runs only after all four views are found, because it writes to each of them.
        updateDefaultBrowserView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionButton.setStateListAnimator(null);
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isDefaultBrowser) {
                    requestDefaultBrowser();
                    FlurryAnalytics.logEvent("setting_default_browser_setting");
                } else {
                    openAppSettings(packageName);
                    FlurryAnalytics.logEvent("setting_default_browser_clear");
                }

            }
        });
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        LogUtils.warn(logTag, "onResume: first resume "+firstResume);
        if(!firstResume) {
            StringBuffer defaultBrowsePkgName = new StringBuffer();
            // When the call returns false, the text it leaves in the buffer becomes the new
            // package name and the view is redrawn. When it returns true, the old package name and
            // view are kept.
            boolean hasDefaultBrowser =  AppUtils.isUrlHandledByThisApp(getActivity().getApplicationContext(), getString(R.string.default_browser_goto_url), defaultBrowsePkgName);
            if (!hasDefaultBrowser) {
                packageName = defaultBrowsePkgName.toString();
                updateDefaultBrowserView();
            } else {
                LogUtils.warn(logTag, "no defaultBrowser");
            }
        } else {
            firstResume = false;
        }

    }

    private void updateDefaultBrowserView() {
        // The package names android and com.android.browser put the screen in its set state; any
        // other name counts as a recorded default and shows the clear state.
        if(packageName.equals("android") || packageName.equals("com.android.browser")) {
            isDefaultBrowser = false;
            actionButton.setText(R.string.pref_default_browser_setting);
            statusImage.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.deault_browser_setting));
            hintText.setText(R.string.pref_default_browser_setting_tint);
            hintText.setGravity(Gravity.CENTER);
            appIcon.setVisibility(View.GONE);
        } else {
            isDefaultBrowser = true;
            actionButton.setText(R.string.pref_default_browser_clear);
            statusImage.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.deault_browser_clear));
            hintText.setText(R.string.pref_default_browser_clear_tint);
            hintText.setGravity(Gravity.LEFT);
            // If no icon is found, the icon view keeps whatever visibility it had, since only the
            // other branch hides it.
            Drawable bitmap = getAppIcon(packageName);
            if(bitmap != null) {
                appIcon.setVisibility(View.VISIBLE);
                appIcon.setImageDrawable(bitmap);
            }
        }
    }

    /**
     * Returns null when the package is not installed, after printing the stack trace.
     */
    private Drawable getAppIcon(String packageName) {
        Drawable drawable = null;
        try {
            drawable = getActivity().getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    @Override
    public boolean handlerBackPress() {
        return false;
    };

    /**
     * A package: URI with ACTION_APPLICATION_DETAILS_SETTINGS opens that app's details page in
     * system settings.
     */
    private void openAppSettings(String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",packageName, null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void requestDefaultBrowser() {
        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        i.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        i.setData(Uri.parse(getResources().getString(R.string.default_browser_goto_url)));
        // The explicit component aims the browsable VIEW intent at the platform's ResolverActivity
        // so the chooser is shown; if it cannot be started, a snackbar reports the error instead.
        i.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            SnackbarManager.getInstance().showTextResource(R.string.set_default_browser_error);
            ex.printStackTrace();
        }
    }

}
