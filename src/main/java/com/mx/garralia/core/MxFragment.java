/*
 * Base for pages that host client views. It lazily builds a ClientViewManager from the activity
 * and clientViewProvider. By default it wraps the subclass's content in an MxFrameLayout, so
 * keyboard show and hide are detected for the page. Hide and show changes are reported to
 * UeipAnalytics like resume and leave. Helpers run work on the UI thread only while the fragment
 * is added.
 */
package com.mx.garralia.core;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.garralia.web.WebToolbar;
import com.mx.garralia.web.core.ClientView;
import com.mx.garralia.web.core.ClientViewHost;
import com.mx.garralia.web.core.ClientViewManager;
import com.mx.garralia.widget.SnackbarManager;

public class MxFragment<T extends ClientView> extends BaseFragment implements
        ClientViewManager.ClientViewChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must be set before getClientViewManager is first called, because the manager is built once
     * with whatever value this holds at that moment, null included.
     */
    protected ClientViewHost clientViewProvider;

    protected ClientViewManager<T> clientViewManager;

    protected ViewGroup rootContainer;
    protected ViewGroup bottomContainer;

    protected WebToolbar toolbar;

    private boolean wrapInFrameLayout = true;

    public ClientViewManager<T> getClientViewManager() {
        // Lazy creation: the first caller fixes the manager, and later changes to
        // clientViewProvider or the activity are not picked up.
        if (this.clientViewManager == null) {
            this.clientViewManager = createClientViewManager();
        }
        return clientViewManager;
    }

    protected ClientViewManager<T> createClientViewManager() {
        return new ClientViewManager<>(this.getActivity(), this.clientViewProvider, this);
    }

    @Override
    public void onClientViewChanged(ClientView clientView) {

    }

    @Override
    public void onClientViewGroupChange() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView;
        // setWrapInFrameLayout only takes effect if it is called before onCreateView runs.
        if (wrapInFrameLayout) {
            MxFrameLayout frameLayout = new MxFrameLayout(getContext());
            contentView = frameLayout;
            // The wrapper is passed as the parent for inflation. Subclasses must override
            // createContentView when wrapping is on, because the default returns null and the
            // result is added as the wrapper's child.
            View innerV = createContentView(inflater, frameLayout, savedInstanceState);
            frameLayout.addView(innerV);
        } else {
            // Without wrapping, the subclass's view is returned as-is, so no keyboard events are
            // posted for this page.
            contentView = createContentView(inflater, container, savedInstanceState);
        }

        return contentView;
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onHiddenChanged fires only for transaction hide and show, so these events add to the
        // resume and leave tracking of the host activity rather than repeat it.
        if (!hidden) {
            UeipAnalytics.getInstance().onModuleResume(this.getClass().getSimpleName());
        } else {
            UeipAnalytics.getInstance().trackModuleLeave(this.getClass().getSimpleName(), false);
        }
    }

    public WebToolbar getToolbar() {
        return toolbar;
    }


    /**
     * The runnable is dropped when the fragment is not added, because getActivity() may then be
     * null. runOnUiThread runs it at once when already on the UI thread and posts it otherwise.
     */
    public void runIfAdded(Runnable runnable) {
        if (isAdded()) {
            getActivity().runOnUiThread(runnable);
        }
    }

    public void showToast(@StringRes final int resId) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SnackbarManager.getInstance().showTextResource(resId);
                }
            });
        }
    }

    /**
     * Returns false, meaning the key is not handled. Subclasses override this to consume keys that
     * the host passes on to them.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }


    public void setWrapInFrameLayout(boolean wrapInFrameLayout) {
        this.wrapInFrameLayout = wrapInFrameLayout;
    }
}
