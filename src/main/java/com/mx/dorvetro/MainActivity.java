/*
 * Loads the native mx-service library when the class is first used. On create it reads the app's
 * private data directory and points native logging at a config file there. It then initializes the
 * native UEIP component with a JSON profile that uses that directory as its database folder. Only
 * after that does it show a single Send button, whose clicks pass a fixed command to the same
 * component. If the package lookup fails, a warning is logged and no content view is set.
 */
package com.mx.dorvetro;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class MainActivity extends AppCompatActivity {

    static {
        System.loadLibrary("mx-service");
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends command 1 with a payload whose data fields are all empty; the native call runs
            // synchronously on the UI thread.
            MxComponentsUeip.MxUeipRunCommand(1, "{\"pt\":\"passkeeper\",\"dt\":\"ui\",\"dr\":\"\",\"m\":\"\",\"n\":\"\",\"o\":\"\",\"p\":\"\",\"data\":\"\"}");
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout layout = new FrameLayout(getBaseContext());
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();
        int flags = 0;
        ApplicationInfo appInfo;
        try {
            // Flags 0 asks for no extra package details, since only applicationInfo is needed, for
            // its dataDir.
            appInfo = pm.getPackageInfo(packageName, flags).applicationInfo;
            String dataDir = appInfo.dataDir;
            // Called before MxUeipInit, so the log config path is already set when init runs.
            MxComponentsUeip.SetLogConfigPath(dataDir + "/ms.config");
            String userData = "{\"username\":\"testuser\",\"is_enable_ueip\":true,\"ueip_user_options\":{\"browser.ueip.maxthon_usage\":true,\"browser.ueip.enable_smart_address\":true,\"browser.ueip.url_security_check\":true, \"browser.ueip.smart_core\":true, \"browser.ueip.software_compatibility\": true},\"os_version\":\"test\",\"uid\":\"123000\",\"device_id\":\"JY4A85BAEDEF181C71AA76104A29669027740000\"," +
                    "\"language\":\"cn_zh\",\"screen\":\"1024*1080\",\"version\":\"5.0.0.1990\",\"pn\":\"pp\",\"extend_data\":null,\"db_folder\":\"" + dataDir
                    + "\",\"set_url\":\"http://u.collector.example/v5/enc\",\"hande_shake_url\":\"http://c.collector.example/v5/config/\"," +
                    "\"platform\":\"win\",\"direct\":false}";
            // The boolean result is ignored, so the button is added whether or not init succeeded.
            MxComponentsUeip.MxUeipInit(userData);
            Button button = new Button(this);
            button.setText("Send");
            button.setOnClickListener(buttonListener);
            layout.addView(button);
            setContentView(layout);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Error Package name not found ", e);
        }
    }

    private static final String TAG = "com.mx.dorvetro";
}
