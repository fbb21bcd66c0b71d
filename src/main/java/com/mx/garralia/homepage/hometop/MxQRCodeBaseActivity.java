/*
 * Scan activity base that gives capture code default hooks: no viewfinder view, no capture
 * handler, and empty scan-finished and decode-result callbacks, so each hook does nothing unless
 * overridden.
 */
package com.mx.garralia.homepage.hometop;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.mining.app.zxing.view.ViewfinderView;
import com.mx.garralia.core.MxActivity;

public class MxQRCodeBaseActivity extends MxActivity{

	public ViewfinderView getViewfinderView() {
		return null;
	}

	public void onScanFinished() {
	}

	public void onDecodeResult(Result rawResult, Bitmap scaledBitmap) {
	}

	public Handler getCaptureHandler() {
		return null;
	}

}
