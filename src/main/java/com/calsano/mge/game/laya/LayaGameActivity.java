/*
 * Hosts a Laya game. onCreate sets the layout and a StrictMode policy, initialises the
 * LayaPluginManager singleton with a loading view, a listener and the stored Laya config, applies
 * the intent extras and then starts the engine. The Activity lifecycle and configuration changes
 * are forwarded to the same singleton.
 */
package com.calsano.mge.game.laya;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StrictMode;

import com.laya.plugin.LayaPluginManager;
import com.laya.plugin.PluginListener;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.R;
import com.calsano.mge.ui.MgeGameLoadingView;

import org.json.JSONObject;

public class LayaGameActivity extends Activity {
    /**
     * The defaults are overwritten in onCreate; getStringExtra returns null when Orientation is
     * absent.
     */
    private String mOrientation = "landscape";
    private boolean mIsFullScreen = true;
    private String mStartPlugin = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laya_game);
        // Disk and network access on the main thread is only logged, never fatal.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());

        //create listener.
        PluginListener mPluginListener = new PluginListener(this);
        //initialize the LayaPluginManager singleton.
        JSONObject options = GameSettingsManager.getLayaConfig(this);
        // Initialisation must come before setOption, the screen setters and start.
        LayaPluginManager.getInstance().initialize(this,new MgeGameLoadingView(this),mPluginListener,options);
        //get the other options from Intent.
        Intent intent = getIntent();
        mIsFullScreen = intent.getBooleanExtra("IsFullScreen", true);
        mOrientation = intent.getStringExtra("Orientation");
        mStartPlugin = intent.getStringExtra("StartPlugin");
        String option = intent.getStringExtra("Option");
        // The Option extra must be present. It is split into entries on ";", for example
        // "a,1;b,x,y" gives a=1 and b="x,y".
        String[] kvArry = option.split(";");
        for ( String kv : kvArry ){
            // A limit of 2 keeps any further commas inside the value; entries with no comma are
            // skipped.
            String[] tags = kv.split(",", 2);
            if (tags.length < 2) continue;
            LayaPluginManager.getInstance().setOption(tags[0],tags[1]);
        }

        // Orientation and fullscreen are applied before start launches the plugin.
        LayaPluginManager.getInstance().setScreenOrientation(mOrientation);
        LayaPluginManager.getInstance().setFullScreen(mIsFullScreen);
        //start the engine.
        LayaPluginManager.getInstance().start(mStartPlugin);
    }

    /*---------override the life cycle functions of Activity.----------------*/
    @Override
    public void onPause() {
        super.onPause();
        LayaPluginManager.getInstance().onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LayaPluginManager.getInstance().onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LayaPluginManager.getInstance().onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayaPluginManager.getInstance().onConfigurationChanged(newConfig);
    }
}
