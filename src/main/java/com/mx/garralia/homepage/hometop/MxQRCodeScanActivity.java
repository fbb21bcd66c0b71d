/*
 * Scans QR codes either live from the rear camera or from an image picked in the gallery, then
 * routes the decoded text to a browser, the dialer or an on-screen result panel. The camera opens
 * in initCamera once a preview surface exists: directly in onResume if the surface is alive,
 * otherwise later from surfaceCreated. onPause tears down the capture handler and driver, so the
 * next resume builds them again. Camera results arrive through onDecodeResult; gallery images are
 * decoded by decodeImage inside a runnable posted to resultHandler, which sends the text back as a
 * message. Both paths end in handleResult, and hideResult restarts the preview once the panel
 * closes.
 */
package com.mx.garralia.homepage.hometop;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mining.app.zxing.camera.CameraManager;
import com.mining.app.zxing.decoding.BitmapLuminanceSource;
import com.mining.app.zxing.decoding.CaptureActivityHandler;
import com.mining.app.zxing.decoding.InactivityTimer;
import com.mining.app.zxing.view.ViewfinderView;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.utils.CameraUtils;
import com.mx.garralia.utils.WindowUtils;
import com.mx.garralia.widget.MxProgressDialog;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.UrlUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the surface callback to learn when the preview surface exists, and one click handler
 * serves the back, gallery, share, copy and close buttons.
 */
public class MxQRCodeScanActivity extends MxQRCodeBaseActivity implements SurfaceHolder.Callback,
        View.OnClickListener {

    /**
     * Request code for the image chooser; onActivityResult acts only on this code and only with
     * RESULT_OK.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Message codes for resultHandler: on success obj carries the decoded text, on failure it
     * carries the toast text.
     */
    private static final int PARSE_BARCODE_SUC = 300;
    private static final int PARSE_BARCODE_FAIL = 303;

    /**
     * Created by initCamera after the driver opens and cleared in onPause; it is null while the
     * camera is closed or failed to open.
     */
    private CaptureActivityHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * True between surfaceCreated and surfaceDestroyed; it decides whether onResume can open the
     * camera at once or must wait for the callback.
     */
    private boolean hasSurface;
    /**
     * These two fields are only ever set to null in this class, so CaptureActivityHandler receives
     * null for both.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    /**
     * Shown while a gallery image is decoded and dismissed by resultHandler on either outcome.
     */
    private MxProgressDialog progressDialog;

    private RelativeLayout resultContainer;
    private TextView resultText;
    /**
     * Holds the downsampled gallery bitmap from the last decodeImage call; resultHandler hands it
     * to handleResult on success.
     */
    private Bitmap scanBitmap;
    /**
     * Path of the picked image; the posted decode runnable reads this field when it runs, not when
     * it is posted.
     */
    private String photoPath;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.qr_scan);

        //初始化 CameraManager
        CameraManager.init();

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setmIsHomeQRCode(true);
        resultContainer = (RelativeLayout) findViewById(R.id.qr_info);

        Button backBtn = (Button) findViewById(R.id.button_back);
        backBtn.setOnClickListener(this);

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);

        Button photoBtn = (Button) findViewById(R.id.button_function);
        photoBtn.setOnClickListener(this);
        Button shareBtn = (Button) findViewById(R.id.qr_share);
        shareBtn.setOnClickListener(this);
        Button copyBtn = (Button) findViewById(R.id.qr_copy);
        copyBtn.setOnClickListener(this);
        Button closeBtn = (Button) findViewById(R.id.qr_cancel);
        closeBtn.setOnClickListener(this);

        resultText = (TextView) resultContainer.findViewById(R.id.qr_info_text);
        // Lets long decoded text scroll inside the result panel.
        resultText.setMovementMethod(new ScrollingMovementMethod());
        // A missing rear camera only produces a toast; the activity stays open, so the gallery
        // button still works.
        boolean hasCamera = CameraUtils.hasBackCamera();
        if (!hasCamera) {
            Toast.makeText(getApplicationContext(), R.string.qr_scan_toast_no_rear_camera, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_function:
                // Opens a chooser for any image picker; the pick comes back in onActivityResult
                // with REQUEST_CODE.
                Intent innerIntent = new Intent(Intent.ACTION_PICK);
                innerIntent.setType("image/*");
                Intent wrapperIntent = Intent.createChooser(innerIntent, getString(R.string.qr_image));
                startActivityForResult(wrapperIntent, REQUEST_CODE);
                break;
            case R.id.qr_share:
                // Share and copy both use whatever text the result panel currently shows.
                Browser.sendString(this, resultText.getText().toString());
                break;
            case R.id.qr_copy:
                AppUtils.copyToClipboard(this, resultText.getText());
                Toast.makeText(this, R.string.download_copy_success, Toast.LENGTH_SHORT).show();
                break;
            case R.id.qr_cancel:
                hideResult();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or any other result code, does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE:

                    //获取选中图片的路径
                    ContentResolver cr = this.getContentResolver();
                    // The file path is read from the DATA column. If the query returns no row,
                    // photoPath stays null, so decodeImage gets null and reports failure.
                    photoPath = null;
                    Cursor cursor = cr.query(data.getData(), new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        photoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    LogUtils.info("qrcode", "photo path=" + photoPath);
                    // The dialog cannot be cancelled, so the user waits until resultHandler
                    // dismisses it after the decode.
                    progressDialog = new MxProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.qr_scaning));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // post runs the decode later on resultHandler's thread, after this method
                    // returns; the outcome goes back as a message to the same handler.
                    resultHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Result result = decodeImage(photoPath);
                            if (result != null) {
                                Message m = resultHandler.obtainMessage();
                                m.what = PARSE_BARCODE_SUC;
                                m.obj = result.getText();
                                resultHandler.sendMessage(m);
                            } else {
                                Message m = resultHandler.obtainMessage();
                                m.what = PARSE_BARCODE_FAIL;
                                m.obj = getString(R.string.qr_scan_fail);
                                resultHandler.sendMessage(m);
                            }
                        }
                    });
                    break;
            }

        }
    }

    /**
     * 描述：扫描包含二维码的图片
     *
     * @param path 图片路径
     * @return 解析结果，失败时为 null
     */

    public Result decodeImage(String path) {
        // An empty or null path returns null without touching the file system.
        if (TextUtils.isEmpty(path)) {
            return null;
        } else {
            Result result = null;
            Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
            hints.put(DecodeHintType.CHARACTER_SET, "UTF8"); //设置二维码内容的编码
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only reads the image size into options.outHeight; no pixels are
            // allocated.
            options.inJustDecodeBounds = true; // 先获取原大小
            scanBitmap = BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false; // 获取新的大小
            // Downsamples so the decoded height is about 200 pixels. Example: outHeight 1000 gives
            // 1000/200 = 5 (the decoder may round this to a power of two); outHeight 150 gives 0,
            // which is clamped to 1 for full size.
            int sampleSize = (int) (options.outHeight / (float) 200);
            if (sampleSize <= 0)
                sampleSize = 1;
            options.inSampleSize = sampleSize;
            scanBitmap = BitmapFactory.decodeFile(path, options);
            // An unreadable or non-image file gives a null bitmap, and so a null result.
            if (scanBitmap == null) {
                return null;
            }
            // Converts the bitmap to luminance, binarizes it and runs the QR reader with the UTF-8
            // charset hint.
            BitmapLuminanceSource source = new BitmapLuminanceSource(scanBitmap);
            BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
            QRCodeReader reader = new QRCodeReader();
            try {
                result = reader.decode(bitmap1, hints);

            } catch (NotFoundException e) {
                e.printStackTrace();
            } catch (ChecksumException e) {
                e.printStackTrace();
            } catch (FormatException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        WindowUtils.setStatusBarColor(this, Color.BLACK, false);
        //清除浅色状态栏标志，status bar使用浅色字体
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Orientation is locked to portrait on every resume.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // If the surface is still alive, as when returning from a pause, the camera opens now;
        // otherwise surfaceCreated opens it once the surface is ready.
        if (hasSurface) {

            initCamera(surfaceHolder);
        } else {

            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Quits the capture handler and clears it, so initCamera builds a fresh one on the next
        // resume, then closes the camera driver.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public void onDecodeResult(Result result, Bitmap barcode) {
        // Camera path: notifies the inactivity timer, then uses the same handleResult as the
        // gallery path.
        inactivityTimer.onActivity();
        handleResult(result.getText(), barcode);
    }

    private void handleResult(String text, Bitmap barcode) {
        // Empty text only shows a failure toast and leaves the scanner running.
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, getString(R.string.qr_scan_fail), Toast.LENGTH_SHORT).show();
        } else {
            LogUtils.info("qrcode", "result=" + text);
            text = text.trim();
            if (UrlUtils.WEB_PATTERN.matcher(text).matches() || (text.length() >= 20 && text.substring(0, 20).contains("://"))) {
                AppUtils.startActivityWithUrl(text, MxBrowserActivity.class);
                // The scanner closes after it hands the URL to the browser activity.
                finish();
            } else if (text.startsWith("tel:")) {
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse(text));
                try {
                    startActivity(i);
                } catch (Exception ex) {
                    LogUtils.warn("qrcode", "" + ex.getMessage(), ex);
                }
                finish();
            } else
                showResult(text);
        }
    }

    /**
     * Makes the panel visible; the camera preview does not restart until hideResult.
     */
    private void showResult(String result) {
        resultText.setText(result);
        resultContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes an open result panel and consumes the key; only a second back press
        // reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && resultContainer.getVisibility() == View.VISIBLE) {
            hideResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by the close button and the back key.
     */
    private void hideResult() {
        resultContainer.setVisibility(View.GONE);
        // 相机未能打开时没有预览可重启
        if (captureHandler != null) {
            captureHandler.sendEmptyMessage(R.id.restart_preview);
        }
    }

    /**
     * Opens the camera driver on the given surface, then creates the capture handler if none
     * exists.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {

        try {
            // If opening fails, no capture handler is created. captureHandler stays null, so
            // hideResult and getCaptureHandler must cope with null.
            CameraManager.get().openDriver(this, surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // Prevents a second handler when initCamera runs again while one is still alive.
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(true, this, decodeFormats,
                    characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the first surfaceCreated after a surfaceDestroyed opens the camera.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    @Override
    public ViewfinderView getViewfinderView() {

        return viewfinderView;
    }

    @Override
    public Handler getCaptureHandler() {

        // May be null while the camera is closed or failed to open.
        return captureHandler;
    }

    @Override
    public void onScanFinished() {
        // Redraws the viewfinder overlay.
        viewfinderView.drawViewfinder();
    }

    /**
     * A default Handler binds to the looper of the thread that builds the activity, which is the
     * main thread; it both runs the posted decode and receives its result messages.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismisses the dialog before handling either outcome; any other what value only
            // dismisses it.
            progressDialog.dismiss();
            switch (msg.what) {
                case PARSE_BARCODE_SUC:
                    handleResult((String) msg.obj, scanBitmap);
                    break;
                case PARSE_BARCODE_FAIL:
                    Toast.makeText(MxQRCodeScanActivity.this,
                            (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
}
