/*
 * FrameLayout base for client views, where the layout itself is the view that getView returns.
 * Back, forward and is-active queries go to the ClientViewManager of the owning fragment, using
 * its active group. Attaching to a window runs onActive and posts a ClientViewActiveEvent unless
 * the view sits inside another ClientView, and detaching runs onDeActive. A static counter rises
 * in each constructor and falls at finalization, counting live instances, while most hooks are
 * empty for subclasses to fill.
 */
package com.mx.garralia.web.core;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mx.garralia.core.MxFragment;
import com.mx.garralia.event.ClientViewActiveEvent;
import com.mx.garralia.multiwindow.ThumbnailCache;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.LogUtils;

public abstract class MxClientView extends FrameLayout implements ClientView {
    public static final String TAG = "clientView";
    /**
     * Changed only inside blocks synchronized on MxClientView.class, so the constructor and
     * finalize do not lose updates.
     */
    public static int sInstance = 0;

    /**
     * Bit flags set by subclasses, such as the FLAG_SUPPORT_ values of MxBrowserClientView.
     */
    public int mFlags = 0;
    protected Activity mActivity = null;
    protected MxFragment mFragment = null;

    String mGroupId = null;
    String mStoreKey = null;

    /**
     * The fragment must not be null, since the context and activity are taken from it.
     */
    public MxClientView(MxFragment fragment) {
        super(fragment.getContext());
        synchronized (MxClientView.class) { sInstance++; }
        mActivity = fragment.getActivity();
        mFragment = fragment;
    }

    public void cleanData() {
    }

    @Override
    public void destory() {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    @Override
    public String getGroupId() {
        return mGroupId;
    }

    public void saveState(Bundle outstate) {
    }

    public boolean restore(Bundle outstate) {
        return true;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * False when there is no fragment. Otherwise the manager must have an active group, because
     * its canGoForward is called directly.
     */
    @Override
    public boolean canForward() {
        return mFragment != null
                && mFragment.getClientViewManager().getActiveGroup().canGoForward();
    }

    @Override
    public boolean canGoBack() {
        return mFragment != null
                && mFragment.getClientViewManager().getActiveGroup().canGoBack();
    }

    @Override
    public void goBack() {
        mFragment.getClientViewManager().getActiveGroup().goBack();
    }

    @Override
    public void goForward() {
        mFragment.getClientViewManager().getActiveGroup().goForward();
    }

    /**
     * True only when this exact object is the current view of the manager's active group.
     */
    public boolean isActive() {
        return mFragment.getClientViewManager().isActiveView(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs when the garbage collector finalizes the instance.
        LogUtils.info(TAG, "now client view was desotry instance id:" + sInstance);
        synchronized (MxClientView.class) { sInstance--; }
    }

    @Override
    protected final void onAttachedToWindow() {
        // a client view nested in another client view is not activated on its own
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent == null)
                break;

            if (parent instanceof ClientView) {
                // The view still attaches normally, but onActive is not run and no event is
                // posted.
                super.onAttachedToWindow();
                return;
            }

            parent = parent.getParent();
        }

        // onActive runs before the framework attach, and the event is posted after it.
        onActive();
        super.onAttachedToWindow();
        ClientViewActiveEvent event = new ClientViewActiveEvent();
        BusProvider.getInstance().post(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Final, so subclasses react to detaching through onDeActive instead.
        super.onDetachedFromWindow();
        onDeActive();
    }

    public void setContentView(View view) {
        // Clearing first keeps at most one content child.
        removeAllViews();
        addView(view);
    }

    public void setContentView(View view, FrameLayout.LayoutParams params) {
        removeAllViews();
        addView(view, params);
    }

    @Override
    public void afterActive() {

    }

    @Override
    public void onActive() {
    }

    @Override
    public void onDeActive() {
    }

    public void generateSnapshot(String path) {

    }

    public Bitmap getSnapshot(String path) {
        // Uses the cached thumbnail for path when present, and otherwise renders the view as it
        // looks now.
        Bitmap bitmap = ThumbnailCache.getInstance().get(path);
        if (bitmap == null)
            bitmap = ImageUtils.getViewSnapshot(getView());
        return bitmap;
    }

    @Override
    public void setStoreKey(String key) {
        mStoreKey = key;
    }

    @Override
    public String getStoreKey() {
        return mStoreKey;
    }

    @Override
    public boolean handleCommand(int commandId, View view) {
        // False reports the command as not handled.
        return false;
    }

    public int getFlag() {
        return mFlags;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }
}
