// Stand-in for the activity in which VirtualApp runs an installed APK (VirtualApp, served by no registry).
// It shows which app was started, from which APK, for which user.
package com.lody.virtual.client.stub;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StubActivity extends Activity {
    public static final String EXTRA_PACKAGE = "_VA_package";
    public static final String EXTRA_APK = "_VA_apk";
    public static final String EXTRA_USER = "_VA_user";
    public static final String EXTRA_ARGUMENT = "_VA_argument";

    private static final List<Activity> running = new ArrayList<>();

    public static void finishAll() {
        for (Activity activity : new ArrayList<>(running)) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running.add(this);
        String text = "VirtualApp stand-in\napp: " + getIntent().getStringExtra(EXTRA_PACKAGE)
                + "\napk: " + getIntent().getStringExtra(EXTRA_APK)
                + "\nuser: " + getIntent().getIntExtra(EXTRA_USER, 0)
                + "\nargument: " + getIntent().getStringExtra(EXTRA_ARGUMENT);
        Log.i("VirtualAppStandIn", text);
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        running.remove(this);
        super.onDestroy();
    }
}
