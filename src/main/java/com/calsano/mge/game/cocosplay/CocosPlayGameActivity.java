/*
 * Hosts a CocosPlay game full-screen in this activity. onCreate initialises CocosPlay with a cache
 * directory, reads the game key, name, orientation and account uid from the launching intent, and
 * asks CocosPlay to prepare its plugins behind a loading view. When the plugins are ready, the
 * engine plugin gets this activity as its proxy, so the download callbacks below drive the rest:
 * progress updates the loading view, success starts the runtime under that view, and onGameEnter
 * removes it. Lifecycle and activity-result events reach the engine only once it exists, and
 * mIsGameStarted decides what Back does.
 */
package com.calsano.mge.game.cocosplay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cocos.play.CocosPlay;
import com.cocos.play.callback.OnPreparePluginsListener;
import com.cocos.play.plugin.IChannelServicePlugin;
import com.cocos.play.plugin.ICocosGameEnginePlugin;
import com.cocos.play.plugin.ICocosGameEnginePluginProxy;
import com.calsano.mge.ui.MgeGameLoadingView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CocosPlayGameActivity extends Activity implements
		ICocosGameEnginePluginProxy {

	private static final String TAG = "GameActivity";
	/**
	 * Passed both to CocosPlay.init and to the engine plugin's init, so both receive the same
	 * channel.
	 */
	private static final String CHANNEL_ID = "100038";

	public static final String GAME_NAME_EXTRA = "game_name";
	public static final String GAME_KEY_EXTRA = "game_key";
	public static final String ORIENTATION_EXTRA = "orientation";
	public static final String ACCOUNT_UID_EXTRA = "account_uid";

	private ICocosGameEnginePlugin mGameEngine;
	private IChannelServicePlugin mChannelServicePlugin;

	private String mGameName, mGameKey, mAccountUID;
	private FrameLayout mRootLayout = null;
	private SurfaceView mViewForAvoidingBlink = null;

	private String mCacheDir;
	private MgeGameLoadingView mLoadingView;
	private CocosPlayDialogManager mCocosPlayDialogManager;
	/**
	 * Set to true only in startGameEngine; until then a Back press opens the dialog instead of
	 * reaching the activity.
	 */
	private boolean mIsGameStarted;
	private CocosPlayPluginProxy mPluginProxy;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The same directory is later given to mGameEngine.init in onSuccess.
        mCacheDir = getFilesDir() + File.separator + "mge_new_cocospaly_cache";
        CocosPlay.init(this, CHANNEL_ID, mCacheDir);
        Intent intent = getIntent();
        
        mIsGameStarted = false;
        mGameKey = intent.getStringExtra(GAME_KEY_EXTRA);
        mGameName = intent.getStringExtra(GAME_NAME_EXTRA);
        String orientation = intent.getStringExtra(ORIENTATION_EXTRA);
        mAccountUID = intent.getStringExtra(ACCOUNT_UID_EXTRA);
        
        mCocosPlayDialogManager = new CocosPlayDialogManager(this, mGameKey);

        // A null or empty extra, or "portrait" in any case, gives portrait; any other value, such
        // as "landscape" or "Land", gives landscape. This runs before setContentView because
        // requestWindowFeature inside it must precede setting content, or Android throws.
        setGameScreenOrientation(TextUtils.isEmpty(orientation) || orientation.equalsIgnoreCase("portrait") ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
       
        mRootLayout = new FrameLayout(this);
        setContentView(mRootLayout);
        // temporary surface view, removed again once the layout has been posted
        mViewForAvoidingBlink = new SurfaceView(this);
        mRootLayout.addView(mViewForAvoidingBlink);
        mRootLayout.post(new Runnable() {
            @Override
            public void run() {
                mRootLayout.removeView(mViewForAvoidingBlink);
            }
        });
        preparePlugins();
    }
    
    private void setGameScreenOrientation(int orientation) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setRequestedOrientation(orientation);
    }

	private void preparePlugins() {
		mLoadingView = new MgeGameLoadingView(this);
		// Added before the game view exists; the game view is later inserted at index 0 so this
		// view stays on top until onGameEnter.
		mRootLayout.addView(mLoadingView);
		CocosPlay.preparePlugins(new OnPreparePluginsListener() {			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onProgress(int progress, int max) {
			}
			
			@Override
			public void onFailure(String errorMsg) {
				// The failure message goes to the dialog manager; nothing here retries the
				// preparation.
				mCocosPlayDialogManager.show(errorMsg);
			}
			
			@Override
			public void onCancel() {
				Toast.makeText(CocosPlayGameActivity.this, "插件下载取消", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess() {
				// Order matters: the engine is initialised and given this activity as proxy before
				// loadGame, whose callbacks use mGameEngine and mLoadingView.
				mGameEngine = CocosPlay.getGameEnginePlugin();
				mGameEngine.init(CocosPlayGameActivity.this, CHANNEL_ID, mCacheDir);
				mGameEngine.setGameEngineProxy(CocosPlayGameActivity.this);
				
				mChannelServicePlugin = CocosPlay.getChannelServicePlugin();
				mPluginProxy = new CocosPlayPluginProxy(CocosPlayGameActivity.this, mGameName, mAccountUID);
				mChannelServicePlugin.setProxy(mPluginProxy);
				loadGame();    
		}
	});
}

	private void loadGame() {
		// Results come back through the ICocosGameEnginePluginProxy methods of this activity,
		// registered in onSuccess.
		mGameEngine.downloadGameRes(this, mGameKey);
	}

	private void startGameEngine(String resPath) {
		JSONObject extra = new JSONObject();
		try {
			// If the put fails, the exception is only printed and boot_args becomes an empty JSON
			// object.
			extra.put("gameName", mGameName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mGameEngine.setOption("boot_args", extra.toString());
		mGameEngine.initRuntime(this, resPath);
		// Index 0 places the game view behind the loading view, which onGameEnter removes.
		mRootLayout.addView(mGameEngine.getGameView(), 0);
		mIsGameStarted = true;
	}

	@Override
	public void onDownloadGameStart() {
		Log.d(TAG, "OnGameDownloadListener onDownloadStart");
	}

	@Override
	public void onDownloadGameProgress(int progress, int max) {
		Log.d(TAG, "OnGameDownloadListener onDownloadProgress : " + progress
				+ " " + max);
		// Converts to a percentage, e.g. 30 of 120 gives 25.0; because the division is in float, a
		// max of 0 yields Infinity or NaN rather than an exception.
		mLoadingView.updateProgress(progress * 100f / max);
	}

	@Override
	public void onDownloadGameSuccess(String path) {
		Log.d(TAG, "OnGameDownloadListener onDownloadSuccess");
		startGameEngine(path);
	}

	@Override
	public void onDownloadGameFailure(String errorMsg) {
		Log.d(TAG, "OnGameDownloadListener onDownloadFailure : " + errorMsg);
		mCocosPlayDialogManager.show(errorMsg);
	}

	@Override
	public void onMessage(String response) {
		try {
			JSONObject obj = new JSONObject(response);
			// Only the download_type field is logged; an unparsable response is printed and
			// ignored.
			Log.d(TAG,
					"OnGameDownloadListener onMessage download_type: "
							+ obj.optString("download_type"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onGameEnter() {
		Log.d(TAG, "OnGameDownloadListener onGameEnter");
		mRootLayout.removeView(mLoadingView);
	}

	@Override
	public void onGameExit(String extra) {
		// Finishing leads to onDestroy, which ends the whole process.
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Only the key-down of Back before the game starts is consumed and sent to the dialog
			// as "back_from_loading"; key-up, or any Back after start, falls through to the
			// default case.
			if(event.getAction() == KeyEvent.ACTION_DOWN && !mIsGameStarted){
				mCocosPlayDialogManager.show("back_from_loading");
				result = true;
				break;
			}
			// otherwise handled like any other key
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Null checks are needed because these events can arrive before plugin preparation
		// succeeds or after it fails.
		if (mGameEngine != null)
			mGameEngine.onNewIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		if (mGameEngine != null)
			mGameEngine.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mGameEngine != null)
			mGameEngine.onResume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if (mGameEngine != null) {
			mGameEngine.onDestroy();
			mGameEngine.destroy();
		}
		// The proxy has a receiver only after a payment has been started through pay.
		if(mPluginProxy != null && mPluginProxy.getReceiver() != null){
			unregisterReceiver(mPluginProxy.getReceiver());
		}
		super.onDestroy();
		// Runs after super.onDestroy and ends the app process, so nothing in it survives this
		// activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	protected void onStop() {
		if (mGameEngine != null)
			mGameEngine.onStop();
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mGameEngine != null)
			mGameEngine.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
