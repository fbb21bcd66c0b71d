/*
 * Plays a web game in a WebView, using the game item from the intent. Banner links load exactly as
 * given. Other games are held to the host of their decoded URL and get an auth token appended
 * unless abroad mode is on. They also get a requested orientation, a cache mode chosen by
 * connectivity, and a JavaScript bridge named mgeJS for payments. Payment results from
 * onActivityResult go back into the page as a call to mgeJS.on_payment_result. Back has to be
 * pressed twice within two seconds to leave.
 */
package com.calsano.mge.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calsano.mge.GameDispatcher;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.MgeAccountManager;
import com.calsano.mge.R;
import com.calsano.mge.WgePlay;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.ui.MgePaymentActivity;
import com.calsano.mge.utils.NetworkHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MgeWebViewGameActivity extends Activity {

	private WebView mWebView;
	private WebSettings mWebSettings;
	/**
	 * True for about two seconds after a back press; a second press in that window lets the
	 * activity close.
	 */
	private boolean willExit = false;
	private Handler handler = new Handler();
	private GameItem mGameItem;
	/**
	 * Stays null for banner links, and while null, link navigation is not limited to any host.
	 */
	private String mGameHost;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mge_web_view_game);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// With no item, a toast is shown and the activity closes before the WebView is set up.
		mGameItem = getIntent().getParcelableExtra("game_item");
		if(mGameItem == null) {
			Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		mWebView = (WebView) findViewById(R.id.web_view);
		mWebSettings = mWebView.getSettings();

		mWebSettings.setSavePassword(false);
		mWebSettings.setSaveFormData(false);
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setSupportZoom(false);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setAppCacheEnabled(true);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);

		// WebView timers are shared across the process, so this lets the game's JavaScript timers
		// run even if they were paused before.
		mWebView.resumeTimers();

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Always returning true stops the WebView from following links by itself. A link
				// is loaded by hand only if its host matches the game host, ignoring case, or if
				// no host is set. Links to other hosts are dropped without notice.
				if (mGameHost == null || mGameHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
			}
		});

		String online_url = mGameItem.getOnline_url();
		if (TextUtils.isEmpty(online_url)) {
			Toast.makeText(this, R.string.mge_error_invalid_url, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		try {
			online_url = URLDecoder.decode(online_url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Banner links skip the host limit, the payment bridge, the token and the orientation
		// setup.
		if(mGameItem.getResource_type().equalsIgnoreCase(GameDispatcher.GameType.BANNERLINK)){
			mWebView.loadUrl(online_url);
		}else{
			mGameHost = Uri.parse(online_url).getHost();
			loadOnlineGame(online_url);
		}
	}

	public void setWontExit() {
		willExit = false;
	}

	@Override
	public void onBackPressed() {

		// The first press only shows the toast; a press while willExit is true performs the normal
		// back action.
		if (willExit) {
			super.onBackPressed();
		} else {
			Toast.makeText(this, getString(R.string.mge_once_more_to_exit_game),
					Toast.LENGTH_SHORT).show();
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				setWontExit();
			}
		};
		// Every press, including the one that showed the toast, arms the flag and schedules its
		// reset for 2000 ms later.
		handler.postDelayed(r, 2000);
		willExit = true;
	}

	@Override
	protected void onDestroy() {

		// mWebView is still null when onCreate left early for a missing item, so the WebView is
		// only torn down when it was found.
		if (mWebView != null) {
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		super.onDestroy();
	}

	@SuppressLint("AddJavascriptInterface")
	private void loadOnlineGame(String online_url) {
		// The bridge is added before the page loads, so the page's scripts can see mgeJS from the
		// start.
		mWebView.addJavascriptInterface(
				new PaymentJavaScriptInterface(this), "mgeJS");


		// The separator depends on whether a query is already present: "g.html" becomes
		// "g.html?authtoken=T", and "g.html?a=1" becomes "g.html?a=1&authtoken=T".
		if(!GameSettingsManager.isAbroad()) {
			if (online_url.contains("?")) {
				online_url += "&authtoken=" + MgeAccountManager.getCurrentAccount().getAuthtoken();
			} else {
				online_url += "?authtoken=" + MgeAccountManager.getCurrentAccount().getAuthtoken();
			}
		}

		// An empty orientation counts as portrait. Matching is case-sensitive, so any value other
		// than "portrait" or "landscape", such as "Landscape", follows the sensor.
		String orientation = mGameItem.getOrientation();
		if (TextUtils.isEmpty(orientation)) {
			orientation = "portrait";
		}
		switch (orientation) {
			case "portrait":
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case "landscape":
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
		}

		// Offline, cached pages are used where present, and the network is tried only when no
		// cached copy exists.
		if (NetworkHelper.isConnected(this)) {
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWebView.loadUrl(online_url);
	}

	/**
	 * Its methods are called by page JavaScript through the name mgeJS, and they run on a WebView
	 * thread rather than the main thread. Both hand the order fields to WgePlay unchanged.
	 */
	public class PaymentJavaScriptInterface {
		private Context mContext;

		public PaymentJavaScriptInterface(Context mContext) {
			this.mContext = mContext;
		}

		@JavascriptInterface
		public void pay(String cpId, String orderId, String itemName, String itemDesc, String amount, String ext1,
						String notifyUrl, boolean isRmb, String callbackInfo) {
			WgePlay.pay(mContext, cpId, orderId, itemName, itemDesc, amount, ext1, notifyUrl, isRmb, callbackInfo);
		}

		@JavascriptInterface
		public void pay_with_result(String cpId, String orderId, String itemName, String itemDesc, String amount,
									String ext1, String notifyUrl, boolean isRmb, String callbackInfo) {
			// The outer activity is passed, which lets onActivityResult below receive
			// REQUEST_PAYMENT results and hand them to the page.
			WgePlay.pay_with_result(MgeWebViewGameActivity.this, cpId, orderId, itemName, itemDesc, amount, ext1,
					notifyUrl, isRmb, callbackInfo);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK answers to the payment request are forwarded. A missing result extra
		// counts as PAYMENT_FAILURE, and the integer is put straight into a javascript: URL.
		if (requestCode == WgePlay.REQUEST_PAYMENT && resultCode == Activity.RESULT_OK) {
			int result = data.getIntExtra("com.calsano.mge.MgePaymentResult", MgePaymentActivity.PAYMENT_FAILURE);

			mWebView.loadUrl("javascript:mgeJS.on_payment_result(" + result + ")");
		}
	}

}
