/*
 * Signs a desktop session in by scanning its QR code with the camera, then polling the server
 * until the desktop side answers. A decoded scan goes through handleScanResult, which decrypts the
 * payload and asks AccountManager to verify its ssid. The verification callback starts polling
 * through fetchPcStatus, and its background replies come back as messages to resultHandler on the
 * main thread. An agree reply moves on to fetchAccountInfo and then to a token login, whose
 * success callback finishes the activity with result 100. Three overlapping views (scan, confirm,
 * error) are switched by showView, which also resets the isPolling and isScanning flags that
 * decide whether late replies are acted on.
 */
package com.mx.garralia.account.view;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mining.app.zxing.camera.CameraManager;
import com.mining.app.zxing.decoding.CaptureActivityHandler;
import com.mining.app.zxing.decoding.InactivityTimer;
import com.mining.app.zxing.view.ViewfinderView;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountListeners;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.homepage.hometop.MxQRCodeBaseActivity;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class MxQRcodeCaptureActivity extends MxQRCodeBaseActivity implements SurfaceHolder.Callback,
        View.OnClickListener, AccountListeners.ExtendedCallback, AccountListeners.FailureCallback {

    /**
     * Message codes posted to resultHandler by the background runnables in fetchPcStatus and
     * fetchAccountInfo; PARSE_BARCODE_FAIL is handled by showing msg.obj as a toast.
     */
    private static final int FETCH_PC_STATUS_AGREE = 304;
    private static final int FETCH_PC_STATUS_FAIL = 305;
    private static final int FETCH_PC_STATUS_NO_OPT = 307;
    private static final int FETCH_PC_STATUS_REJECT = 306;
    private static final int PARSE_BARCODE_FAIL = 303;
    private static final int FETCH_ACCOUNT_INFO_SUC = 308;
    private static final int FETCH_ACCOUNT_INFO_FAIL = 309;

    /**
     * View states accepted by showView; any other value matches no case and changes nothing.
     */
    private final static int SHOW_SCAN_VIEW = 0;
    private final static int SHOW_CONFIRM_VIEW = 1;
    private final static int SHOW_ERROR_VIEW = 2;

    /**
     * Values of the server's qrc_status field as compared in fetchPcStatus; a status of 3, or any
     * other value not matched there, becomes FETCH_PC_STATUS_FAIL.
     */
    private final static int QRC_STATUS_NO_OPT = 0;
    private final static int QRC_STATUS_REJECT = 1;
    private final static int QRC_STATUS_AGREE = 2;
    private final static int QRC_STATUS_INVALID_SSID = 3;


    private InactivityTimer inactivityTimer;
    /**
     * True between surfaceCreated and surfaceDestroyed; resumeCamera opens the camera at once only
     * when it is set, otherwise it waits for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * Handed to CaptureActivityHandler by openCamera; in this class both are only ever assigned
     * null, in resumeCamera.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private ViewfinderView viewfinderView;
    /**
     * Serves as both retry count and delay: each no-operation or failed reply increments it, and
     * the next request waits pollSeconds * 1000 ms, so retries wait 1 s, 2 s, then 3 s, 6 s in
     * total after three. It is reset to 0 when a poll round ends or moves on to the account fetch.
     */
    private long pollSeconds = 0;
    /**
     * Controls the retry loops: FETCH_PC_STATUS_NO_OPT and FETCH_ACCOUNT_INFO_FAIL schedule
     * another request only while it is true. It is set in onQrCodeVerified and cleared by showView
     * for the scan and error views, by reject and failure replies, and in onDestroy.
     */
    private boolean isPolling = false;



    /**
     * True while the scan view is shown; agree, reject and status-failure replies that arrive then
     * belong to an abandoned poll and are dropped.
     */
    private boolean isScanning = false;
    private View confirmView;
    private View errorView;
    private View scanView;




    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so it
     * runs on the main thread's looper; the runnables posted to AsyncExecutor report back here,
     * which keeps every view change on the UI thread.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = null;
            switch (msg.what) {
                case PARSE_BARCODE_FAIL:
                    Toast.makeText(MxQRcodeCaptureActivity.this, (String) msg.obj,
                            Toast.LENGTH_LONG).show();
                    break;

                // The desktop side accepted, so status polling stops and the account token is
                // fetched at once with delay 0; isPolling stays true so account-fetch failures
                // keep retrying.
                case FETCH_PC_STATUS_AGREE:
                    if(isScanning) break;
                    data = (String) msg.obj;
                    fetchAccountInfo(data, 0);
                    LogUtils.log("MxAccount", "fetch pc agreement success, prepare to fetch account info...");
                    pollSeconds = 0;
                    break;

                // A rejection ends the loop and shows the reject text on the error view; analytics
                // receives the title and description joined by a comma.
                case FETCH_PC_STATUS_REJECT:
                    if(isScanning) break;
                    LogUtils.log("MxAccount", "fetch pc reject success, prepare to show hint...");
                    pollSeconds = 0;
                    isPolling = false;

                    String reject = getResources().getString(R.string.qr_reject);
                    String rejectDescription = getResources().getString(R.string.qr_reject_description);
                    showErrorHint(reject, rejectDescription);
                    showView(SHOW_ERROR_VIEW);
                    UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
                            .setPageType("Registerlogin").setModule("qrcodeloginstate")
                            .setEnableFlag("qrcodeloginPage").setExtraData(reject + "," + rejectDescription));
                    break;

                case FETCH_PC_STATUS_NO_OPT:
                    // The desktop side has not answered yet, so the ssid carried in msg.obj is
                    // polled again after a delay one second longer than the last.
                    if (isPolling) {
                        data = (String) msg.obj;
                        pollSeconds++;
                        fetchPcStatus(data, pollSeconds);
                        LogUtils.log("MxAccount", "fetch pc agreement no operation, continue after " + pollSeconds + " seconds");
                    }
                    break;

                // A failed request or unknown status stops polling and shows the generic scan
                // error.
                case FETCH_PC_STATUS_FAIL:
                    if(isScanning) break;
                    pollSeconds = 0;
                    isPolling = false;
                    showScanError();
                    LogUtils.log("MxAccount", "fetch pc agreement failed");
                    break;

                // A successful fetch carries the reply JSONObject, and loginWithQr checks its
                // result and is_valid fields before logging in; unlike the status replies, this
                // case is not checked against isScanning or isPolling.
                case FETCH_ACCOUNT_INFO_SUC:
                    pollSeconds = 0;
                    JSONObject object = (JSONObject) msg.obj;
                    if (object != null) {
                        loginWithQr(object);
                    } else {
                        showScanError();
                    }
                    LogUtils.log("MxAccount", "fetch account info=" + object.toString());
                    break;

                // A failed account fetch (a result other than 1, or an exception) retries with a
                // growing delay while polling is active; once isPolling is false the reply is
                // dropped and the loop ends.
                case FETCH_ACCOUNT_INFO_FAIL:
                    if (isPolling) {
                        data = (String) msg.obj;
                        pollSeconds++;
                        fetchAccountInfo(data, pollSeconds);
                        LogUtils.log("MxAccount", "fetch account info failed, continue after " + pollSeconds + " seconds");
                    }
                    break;
            }
        }
    };

    /**
     * All three views are built before the network check because showNetworkError goes through
     * showView, which returns early while any view is still null.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Full-screen window for the camera preview.
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flags, flags);
        setContentView(R.layout.qr_capture);

        initScanView();
        initConfirmView();
        initErrorView();

        if(!NetworkUtils.isNetworkAvailable()){
            showNetworkError();
        }
    }


    /**
     *  PageName:Registerlogin；
     *  Module:qrcodeloginstate；
     *  EnableFlag:qrcodeloginPage；
     *  ExtraData：显示的主标题和具体描述,主标题和具体描述用”,”号分割；
     */
    private void showScanError() {
        String title = getResources().getString(R.string.qr_scan_error);
        String desc =  getResources().getString(R.string.qr_help_desc);
        showErrorHint(title, desc);
        showView(SHOW_ERROR_VIEW);
        UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin")
                .setModule("qrcodeloginstate").setEnableFlag("qrcodeloginPage").setExtraData(title + "," + desc));
    }



    /**
     * Initializes the global CameraManager and the inactivity timer; the camera itself is opened
     * later, from onResume or surfaceCreated.
     */
    private void initScanView() {
        scanView = findViewById(R.id.qr_scan);

        // 初始化 CameraManager
        CameraManager.init();
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);

        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.toolbar_navigation).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);
    }

    /**
     * Navigating back from the confirm view returns to scanning, and through showView that also
     * stops polling.
     */
    private void initConfirmView() {
        confirmView = findViewById(R.id.qr_confirm);
        MxToolBar confirmToolBar = (MxToolBar) confirmView.findViewById(R.id.confirm_tool_bar);
        confirmToolBar.initViews();
        confirmToolBar.setTitle(R.string.qr_confirm_title);
        confirmToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(SHOW_SCAN_VIEW);
            }
        });

        confirmView.findViewById(R.id.confirm_cancel_login).setOnClickListener(this);
        confirmView.findViewById(R.id.confirm_rescan).setOnClickListener(this);
    }

    private void initErrorView() {
        errorView = findViewById(R.id.qr_error);
        MxToolBar errorToolBar = (MxToolBar) errorView.findViewById(R.id.error_tool_bar);
        errorToolBar.initViews();
        errorToolBar.setTitle(R.string.qr_error_title);
        errorToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(SHOW_SCAN_VIEW);
            }
        });
        errorView.findViewById(R.id.error_rescan).setOnClickListener(this);
    }


    /**
     * Returns the decode handler, which is null until openCamera succeeds and again after
     * closeCamera.
     */
    @Override
    public Handler getCaptureHandler() {
        return decoder;
    }

    /**
     * 显示扫描视图/确认视图/错误视图
     */
    private void showView(int type) {
        // Returns early until all three views are initialized, so a call made before the init
        // methods have run has no effect.
        if (scanView == null || confirmView == null || errorView == null)
            return;

        switch (type) {
            case SHOW_SCAN_VIEW:
                scanView.setVisibility(View.VISIBLE);
                confirmView.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.INVISIBLE);
                // Asks the decode handler to restart the preview; nothing is sent while the camera
                // is not open.
                restartPreview();

                // Entering the scan view abandons any poll: clearing isPolling stops retries, and
                // setting isScanning makes the handler drop agree, reject and failure replies
                // still in flight.
                isPolling = false;
                isScanning = true;
                break;

            case SHOW_CONFIRM_VIEW:
                scanView.setVisibility(View.INVISIBLE);
                confirmView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.INVISIBLE);

                // isPolling is left unchanged here so the status loop started in onQrCodeVerified
                // keeps running while the confirm view is shown.
                isScanning = false;
                FlurryAnalytics.logEvent("login_scan_qr_success");
                break;

            case SHOW_ERROR_VIEW:
                scanView.setVisibility(View.INVISIBLE);
                confirmView.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.VISIBLE);

                isPolling = false;
                isScanning = false;
                break;
        }
    }



    private CaptureActivityHandler decoder;
    /**
     * The toolbar back button sends a return event before finishing, while cancel on the confirm
     * view finishes without one; btn_help and ok show and hide the help overlay and the help
     * button in opposite directions.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_navigation:
                /** Register sign in qrcodeloginPage return */
                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
                        .setPageType("Registerlogin").setModule("return").setEnableFlag("qrcodeloginPage"));
                finish();
                break;
            case R.id.confirm_cancel_login:
                finish();
                break;
            case R.id.confirm_rescan:
            case R.id.error_rescan:
                showView(SHOW_SCAN_VIEW);
                break;
            case R.id.btn_help:
                findViewById(R.id.btn_help).setVisibility(View.INVISIBLE);;
                findViewById(R.id.qr_help_layout).setVisibility(View.VISIBLE);
                break;
            case R.id.ok:
                findViewById(R.id.btn_help).setVisibility(View.VISIBLE);;
                findViewById(R.id.qr_help_layout).setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the same return event as the toolbar navigation button.
        super.onBackPressed();
        /** Register sign in qrcodeloginPage return */
        UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
                .setPageType("Registerlogin").setModule("return").setEnableFlag("qrcodeloginPage"));
    }

    @Override
    protected void onResume() {
        // The camera is reopened on every resume because onPause releases it.
        super.onResume();
        resumeCamera();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void restartPreview() {
        if(decoder != null)
            decoder.sendEmptyMessage(R.id.restart_preview);
    }

    /**
     * If the surface survived the pause, the camera opens at once; otherwise this activity
     * registers as the surface callback and surfaceCreated opens it. The push-buffer type is what
     * camera preview surfaces need on older platform versions.
     */
    private void resumeCamera() {
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            openCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
    }

    /**
     * Stops the decode handler before the driver is closed, and sets decoder to null so the next
     * openCamera builds a fresh one, since openCamera only creates it when null.
     */
    private void closeCamera() {
        if (decoder != null) {
            decoder.quitSynchronously();
            decoder = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    protected void onDestroy() {
        // Clearing isPolling makes any reply still queued or in flight end its retry loop instead
        // of scheduling another request.
        inactivityTimer.shutdown();
        isPolling = false;
        super.onDestroy();
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public void onDecodeResult(Result result, Bitmap bitmap) {
        // Reports activity to the inactivity timer before the decoded text is handled.
        inactivityTimer.onActivity();
        handleScanResult(result.getText(), bitmap);
    }

    /**
     *  try to get qr data from scan result and decrypt it.
     *  if data is valid, try to send ssid to server for confirmation.
     *  otherwise, show the error view
     * */
    private void handleScanResult(String result, Bitmap barcode) {
        boolean isMaliciousUrl = true;

        // An empty decode only shows a toast; the scan view stays active.
        if (TextUtils.isEmpty(result)) {
            // 扫描有结果，但结果为空，不做后续处理
            Toast.makeText(this, getString(R.string.qr_scan_fail),
                    Toast.LENGTH_SHORT).show();
        } else {
            String content = result.trim();
            // The flag starts true and is cleared only when the trimmed text is a link whose host
            // is on the vendor's .com site. It is passed on to verifyQrCode unchanged.
            String host = Uri.parse(content).getHost();
            if(host != null && host.endsWith(".vendor.com.example")){
                isMaliciousUrl = false;
            }
            // The payload is everything after the first "data=" up to the end of the text, so a
            // link ending in ?data=ABC yields ABC; text without "data=" is reported as a scan
            // error.
            int index = content.indexOf("data=");
            if (index != -1) {
                String data = content.substring(index + "data=".length());
                try {
                    // The payload is Base64-decrypted with the account AES key and must be JSON;
                    // any exception from decryption, JSON parsing or verification leads to the
                    // scan error view.
                    String json = CryptoUtils.decryptBase64(data, AccountManager.getInstance().getAesKey());
                    QrInfo qrInfo = parseQrInfo(new JSONObject(json));
                    verifyQrCode(qrInfo, isMaliciousUrl);
                } catch (Exception e) {
                    logError("invalid data = " + data);
                    showScanError();
                }
            } else {
                showScanError();
            }
        }
    }

    /**
     * Only a payload with result 1, message "ok" and msg_type "qrc" is sent for verification, with
     * this activity registered first so the reply arrives in onQrCodeVerified. Any other parsed
     * payload sends nothing and leaves the view as it is; a payload that failed to parse shows a
     * toast.
     */
    private void verifyQrCode(QrInfo qrInfo, boolean isMaliciousUrl) {
        if (qrInfo != null) {
            if (qrInfo.result == 1
                    && "ok".equals(qrInfo.message)
                    && "qrc".equals(qrInfo.msgType)) {
                AccountManager.getInstance().setQrCodeListener(this);
                AccountManager.getInstance().verifyQrCode(qrInfo.ssid, isMaliciousUrl);
            }
        } else {
            Toast.makeText(this, "tryToVerifyQrCode failed cause qrInfo is null", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Requires result 1 and is_valid 1 in the fetched account info, then logs in with the whole
     * reply as the token; success comes back through onSuccess. A missing field makes getInt
     * throw, which is treated as a scan error, and a null argument does nothing.
     */
    private void loginWithQr(JSONObject qr) {
        if (qr != null) {
            try {
                if (qr.getInt("result") == 1 && qr.getInt("is_valid") == 1) {
                    AccountManager.getInstance().setAccountListener(this);
                    AccountManager.getInstance().loginByToken(qr.toString());
                } else {
                    showScanError();
                }
            } catch (Exception e) {
                showScanError();
                logError("tryToLoginWithQr failed cause json Exception");
            }
        }
    }

    private void logError(String message) {
        LogUtils.log("MxAccount", message);
    }

    /**
     * All four keys qrc_ssid, result, msg_type and message must be present; if any is missing, the
     * partly filled object is discarded and null is returned, as it is for null input.
     */
    private QrInfo parseQrInfo(JSONObject data) {
        QrInfo qrInfo = null;
        if (data != null) {
            try {
                qrInfo = new QrInfo();
                qrInfo.ssid = data.getString("qrc_ssid");
                qrInfo.result = data.getInt("result");
                qrInfo.msgType = data.getString("msg_type");
                qrInfo.message = data.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
                qrInfo = null;
            }
        }
        return qrInfo;
    }

    /**
     * Holds the fields read by parseQrInfo; each default is overwritten by the value parseQrInfo
     * reads for that field.
     */
    private static class QrInfo {
        String ssid = "";
        int result = 1;
        String msgType = "";
        String message = "";
        boolean valid = true;
    }

    private void openCamera(SurfaceHolder surfaceHolder) {
        try {
            // On an open failure the method returns without creating the decoder.
            // getCaptureHandler then stays null and restartPreview does nothing.
            CameraManager.get().openDriver(this, surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // An existing decoder is kept, so reopening the camera while one exists does not start a
        // second one.
        if (decoder == null) {
            decoder = new CaptureActivityHandler(false, this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag makes the camera open once per surface; surfaceDestroyed clears it so that a
        // new surface opens the camera again.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onScanFinished() {
        //重新绘制viewFinderView
        viewfinderView.drawViewfinder();
    }


    @Override
    public void onSuccess(int state) {
        //用qr code登录pc，pc确认后返回
        if(state == 0){
            setResult(100);
            finish();
        }
    }

    @Override
    public void onFail(int stateType) {

    }

    @Override
    public void onCode(int code) {
        // Any non-zero login code shows the generic scan error.
        if (code != 0) {
            showScanError();
        }
    }

    /**
     * AccountManager.getInstance().verifyQrCode(qrInfo.ssid, isMaliciousUrl);
     * 上面校验ssid的回调
     */
    @Override
    public void onQrCodeVerified(int code, String ssid) {
        // Code 0 starts the status loop with an immediate first request and shows the confirm
        // view; the ssid travels as msg.obj through every poll.
        if(code == 0){
            isPolling = true;
            fetchPcStatus(ssid, 0);
            showView(SHOW_CONFIRM_VIEW);
        }else{
            // Any other code shows the generic scan error text unless 69, 70 or 1001 picks a
            // specific hint and description; 1001 uses the network error text and is the only case
            // not sent to analytics.
            String hint = getResources().getString(R.string.qr_scan_error);
            String desc = getResources().getString(R.string.qr_help_desc);
            if (code == 69) {
                hint = getResources().getString(R.string.qr_error_expired_hint);
                desc = getResources().getString(R.string.qr_error_expired_details);
            } else if (code == 70) {
                hint = getResources().getString(R.string.qr_error_used_by_other_hint);
                desc = getResources().getString(R.string.qr_error_used_by_other_details);
            } else if (code == 1001) {
                hint = getResources().getString(R.string.qr_network_error_hint);
                desc = getResources().getString(R.string.qr_network_error_details);
            }
            if (code != 1001) {
                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
                        .setPageType("Registerlogin").setModule("qrcodeloginstate")
                        .setEnableFlag("qrcodeloginPage").setExtraData(hint + "," + desc));
            }
            showErrorHint(hint, desc);
            showView(SHOW_ERROR_VIEW);
        }
    }

    private void showErrorHint(String hint, String desc) {
        // Does nothing before initErrorView has run.
        if (errorView != null) {
            ((TextView) errorView.findViewById(R.id.qr_error_hint)).setText(hint);
            ((TextView) errorView.findViewById(R.id.qr_error_desc)).setText(desc);
        }

    }

    /**
     *  需要在多处地方使用，提到公用的地方
     */
    private void showNetworkError() {
        // Going through showView also clears isPolling, so an offline check inside the poll loop
        // ends the loop.
        showErrorHint(getResources().getString(R.string.qr_network_error_hint),
                getResources().getString(R.string.qr_network_error_details));
        showView(SHOW_ERROR_VIEW);

    }

    /**
     * 查接口，获取账户信息
     * 成功后就去登录
     */
    private void fetchAccountInfo(final String data, long seconds) {
        // Checked on the calling thread before anything is scheduled; when offline, the network
        // error is shown, which stops polling instead of retrying.
        if(!NetworkUtils.isNetworkAvailable()){
            showNetworkError();
            return;
        }

        // Runs the request on AsyncExecutor after seconds * 1000 ms, so seconds 3 waits 3000 ms;
        // the runnable touches no views and only posts a message to resultHandler.
        AsyncExecutor.getInstance().postDelayed(new Runnable() {

            @Override
            public void run() {
                AccountManager accountApi = AccountManager.getInstance();
                Message message = null;
                try {
                    JSONObject object = accountApi.postFetchQrInfo(data);
                    // A null reply or a missing result field throws and is reported as
                    // FETCH_ACCOUNT_INFO_FAIL, which retries just as a result other than 1 does.
                    int result = object.getInt("result");

                    message = Message.obtain();
                    if (result == 1) {
                        message.what = FETCH_ACCOUNT_INFO_SUC;
                        message.obj = object;
                    } else {
                        message.what = FETCH_ACCOUNT_INFO_FAIL;
                        message.obj = data;
                    }
                    resultHandler.sendMessage(message);
                } catch (Exception e) {
                    message = Message.obtain();
                    message.what = FETCH_ACCOUNT_INFO_FAIL;
                    message.obj = data;
                    resultHandler.sendMessage(message);
                }
            }
        }, 1000 * seconds);
    }

    /**
     * 轮询ssid状态
     */
    private void fetchPcStatus(final String data, long seconds) {

        if (!NetworkUtils.isNetworkAvailable()) {
            showNetworkError();
            return;
        }

        // Uses the same delayed scheduling as fetchAccountInfo; every posted message carries the
        // ssid so a no-operation reply can poll again.
        AsyncExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                AccountManager accountApi = AccountManager.getInstance();
                Message message = null;
                try {
                    JSONObject object = accountApi.postFetchQrStatus(data);
                    // A null reply is posted as a failure, which ends polling.
                    if (object == null) {
                        message = Message.obtain();
                        message.what = FETCH_PC_STATUS_FAIL;
                        message.obj = data;
                        resultHandler.sendMessage(message);
                        return;
                    }

                    int result = object.getInt("result");

                    message = Message.obtain();
                    message.obj = data;
                    // Only a reply with result 1 is examined further; a missing qrc_status field
                    // throws and ends up as a failure.
                    if (result == 1) {
                        int qrcStatus = object.getInt("qrc_status");

                        if (QRC_STATUS_AGREE == qrcStatus) {
                            message.what = FETCH_PC_STATUS_AGREE;
                        } else if (QRC_STATUS_REJECT == qrcStatus) {
                            message.what = FETCH_PC_STATUS_REJECT;
                        } else if (QRC_STATUS_NO_OPT == qrcStatus) {
                            message.what = FETCH_PC_STATUS_NO_OPT;
                        } else {
                            message.what = FETCH_PC_STATUS_FAIL;
                        }
                    } else {
                        message.what = FETCH_PC_STATUS_FAIL;
                    }
                    resultHandler.sendMessage(message);
                } catch (Exception e) {
                    // Network or JSON exceptions end the loop as a failure instead of being
                    // retried.
                    message = Message.obtain();
                    message.what = FETCH_PC_STATUS_FAIL;
                    message.obj = data;
                    resultHandler.sendMessage(message);
                }
            }
        }, 1000 * seconds);

    }
}
