// Stand-in for the Cocos2d-x JS runtime activity org.cocos2dx.javascript.Cocos2dxAppActivity (engine, served by
// no registry). It runs no game: it shows and logs the settings the game centre started it with.
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import org.cocos2dx.wgelib.Cocos2dxHelper;

import java.util.Arrays;

public class Cocos2dxAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.setActivity(this);
        String[] resPaths = getIntent().getStringArrayExtra("mxResPathArr");
        String orientation = getIntent().getStringExtra("orientation");
        String enginePath = getIntent().getStringExtra("enginePath");
        setRequestedOrientation("landscape".equalsIgnoreCase(orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        String text = "Cocos2d-x engine stand-in\nengine: " + enginePath
                + "\nresources: " + Arrays.toString(resPaths) + "\norientation: " + orientation;
        Log.i("Cocos2dxStandIn", text);
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        Cocos2dxHelper.setActivity(null);
        super.onDestroy();
    }
}
