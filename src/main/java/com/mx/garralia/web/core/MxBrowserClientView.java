/*
 * Base for browser-style client views. It holds the current URL, the app id and the load progress,
 * passes load events to a ClientViewListener, and refreshes the fragment's toolbar only while the
 * view is active. Subclasses load content in doLoadUrl and report through notifyLoadStart,
 * notifyUpdateProgress and notifyLoadFinish. Opening a URL somewhere else is posted on the bus as
 * an OpenUrlEvent rather than handled here, and the URL and app id go through a Bundle in
 * saveState and restore.
 */
package com.mx.garralia.web.core;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.mx.garralia.R;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;

public abstract class MxBrowserClientView extends MxClientView implements BrowserClientView {

    private static final String LOGTAG = "MxBrowserClientView";

    /**
     * Bit flags combined into mFlags; for example, copy plus refresh gives 0x4 | 0x10 = 0x14.
     */
    public static final int FLAG_SUPPORT_FULLSCREEN = 0x20;
    public static final int FLAG_SUPPORT_GATE = 0x2;
    public static final int FLAG_SUPPORT_COPY = 0x4;
    public static final int FLAG_SUPPORT_AS_BOOKMARK = 0x08;
    public static final int FLAG_SUPPORT_REFERSH = 0x10;

    protected boolean mSingleInstance = false;

    static boolean mToolbarInit = false;

    boolean mOffline = false;
    protected String mUrl = null;
    /**
     * 0 at load start, 100 at load finish, and in between the last value passed to
     * notifyUpdateProgress.
     */
    protected int mLoadingProgress = 0;

    // client view 相关的事件回调
    ClientViewListener mListener = null;

    private static final int UPDATE_STATUS = 0x01;

    String mAppId = null;

    private boolean mCanPerformGesture = true;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_STATUS:
                    updateToolbarStatus();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * flags is stored in the mFlags field inherited from MxClientView.
     */
    public MxBrowserClientView(MxFragment mFragment, ClientViewListener listener, int flags) {
        super(mFragment);
        mListener = listener;
        mFlags = flags;
    }

    public ClientViewListener getClientViewListener() {
        return mListener;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public void openNewUrl(String url) {
        openNewUrl(url, false);
    }

    public void openNewUrl(String url, boolean newView) {
        openNewUrl(url, newView, true);
    }

    /**
     * Posts the request instead of loading it. mNew asks for a new view and mActive asks for it to
     * be shown; the shorter overloads pass false and true.
     */
    public void openNewUrl(String url, boolean newView, boolean active) {
        OpenUrlEvent evnet = new OpenUrlEvent(url);
        evnet.mNew = newView;
        evnet.mActive = active;
        BusProvider.getInstance().post(evnet);
    }

    @Override
    public Bitmap getFavicon() {
        return null;
    }

    @Override
    public String getTitle() {
        // Always the default title resource, whatever page is loaded.
        return getActivity().getResources().getString(R.string.view_title_default);
    }

    public void loadUrl(String url) {
        // The URL is recorded before doLoadUrl so that getUrl already returns it while the page
        // loads.
        mUrl = url;
        doLoadUrl(url);
    }

    @Override
    public void stopLoading() {
        // Reports the page as finished with the current URL to the listener. The last argument is
        // true when this view is not the active one.
        getClientViewListener().onPageFinished(this, getUrl(), !isActive());
    }

    @Override
    public String getUrl() {
        // Never returns null, and gives "" before any URL is set.
        return mUrl == null ? "" : mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public void reload() {

    }

    @Override
    public String toString() {
        return super.toString() + "@" + mUrl;
    }

    protected abstract void doLoadUrl(String url);

    /**
     * Stores the value and reports it on the calling thread, then again through runOnUiThread,
     * which runs at once when the caller is already on the UI thread.
     */
    protected void notifyUpdateProgress(final int progress) {
        mLoadingProgress = progress;
        getClientViewListener().onProgressChanged(this, progress, !isActive());
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getClientViewListener().onProgressChanged(MxBrowserClientView.this, progress, !isActive());
            }
        });

    }

    protected void notifyLoadStart() {
        mLoadingProgress = 0;

        getClientViewListener().onPageStarted(this, getUrl(), getFavicon(), !isActive());
        if (isActive())
            updateToolbarStatus();
    }

    protected void notifyLoadFinish() {
        // Progress is set to 100 before the listener call, so the listener reads 100 from
        // getLoadingProgress. The onLoadFinish hook runs before the toolbar refresh.
        mLoadingProgress = 100;
        getClientViewListener().onPageFinished(this, getUrl(), !isActive());
        onLoadFinish();
        if (isActive())
            updateToolbarStatus();
    }

    protected void onLoadFinish() {

    }

    protected void updateToolbarStatus() {
        updateBottomToolbarStatus();
    }

    protected void updateBottomToolbarStatus() {
        // Skips the refresh when the fragment has no toolbar.
        if (mFragment.getToolbar() != null)
            mFragment.getToolbar().updateButtons();
    }

    @Override
    public void afterActive() {
        super.afterActive();
    }

    @Override
    public int getLoadingProgress() {
        return mLoadingProgress;
    }

    @Override
    public void onResume() {
        updateToolbarStatus();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActive() {
        super.onActive();
        LogUtils.warn("debug", "####client view attach to window");
    }

    @Override
    public void saveState(Bundle outstate) {
        // The keys "url" and "mAppId" must match the ones read in restore.
        outstate.putString("url", mUrl);
        outstate.putString("mAppId", mAppId);
        super.saveState(outstate);
    }

    @Override
    public boolean restore(Bundle outstate) {
        // Missing keys give null, and getUrl then returns "". It always returns true.
        mUrl = outstate.getString("url");
        mAppId = outstate.getString("mAppId");
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

}
