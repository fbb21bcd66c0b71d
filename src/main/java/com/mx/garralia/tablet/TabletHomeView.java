/*
 * Hosts a single TabletQuickDialView as the whole content of a browser client view, with a fixed
 * internal home URL and single-instance flag set in the constructor. URL loading and activity
 * results do nothing here. Back presses and activation changes are forwarded to the quick dial
 * view, which holds the folder, scroll and hot-word state.
 */
package com.mx.garralia.tablet;

import android.content.Intent;

import com.mx.garralia.core.MxFragment;
import com.mx.garralia.web.core.ClientViewListener;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.brisarex.log.LogUtils;

public class TabletHomeView extends MxBrowserClientView implements BackPressHandler{
    private static final String TAG_LOG = "TabletHomeView";
    private TabletQuickDialView quickDialView;

    public TabletHomeView(MxFragment ctrl, ClientViewListener delegate) {
        super(ctrl, delegate, 0);
        mSingleInstance = true;
        quickDialView = new TabletQuickDialView(getContext());
        addView(quickDialView);
        mUrl = "mx://home";
    }

    @Override
    public void onClientViewResult(Intent data, int requestCode, int resultCode) {

    }

    @Override
    protected void doLoadUrl(String url) {

    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    @Override
    public String getTitle() {
        return super.getTitle();
    }

    public TabletQuickDialView getTabletQuickDialView() {
        return quickDialView;
    }

    @Override
    public boolean canGoBack() {
        return super.canGoBack();
    }

    @Override
    public boolean handlerBackPress() {
        // True when an open folder was dismissed or the scroll view reports it is at the top.
        return getTabletQuickDialView().handleBack();
    }

    @Override
    public void onActive() {
        super.onActive();
        LogUtils.info(TAG_LOG, "onActive");
        // The result is discarded; the call is made only for what handleBack does to an open
        // folder.
        getTabletQuickDialView().handleBack();
        // The quick dial view acts only when the orientation differs from the one it stored, so
        // this catches a rotation that happened while the tab was inactive.
        getTabletQuickDialView().onConfigurationChanged(getResources().getConfiguration());
        getTabletQuickDialView().refreshHotWords();
    }

    @Override
    public void onDeActive() {
        super.onDeActive();
        LogUtils.info(TAG_LOG, "onDeActive");
        getTabletQuickDialView().handleBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.info(TAG_LOG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.info(TAG_LOG, "onPause");
    }
}
