/*
 * Defines the contract for the bar above a web page, which shows its URL, title, site icon, load
 * progress, collect state and blocked-ad count. Taps are reported back through TitlePanelListener,
 * and getView returns the view for the host to embed.
 */
package com.mx.garralia.web;

import android.graphics.Bitmap;
import android.view.View;

public interface TitlePanelView {

    void setUrl(String url);

    void setProgress(int progress);

    void setTitle(String title);

    void setBackEnabled(boolean enbale);

    void setIcon(Bitmap icon);

    void setTitlePanelListener(TitlePanelListener listener);

    String getUrl();

    void setLoading(boolean isLoading);

    void setCollectIcon(String url);

    int getProgressHeight();

    void showAdblockCount(boolean show, int count);

    void onPageStart();

    void onPageFinish();

    void setToolBarListener(WebToolbar.ToolbarListener toolbarListener);

    View getView();

    interface TitlePanelListener {
        void onRefresh();

        /**
         * operate is an integer code from the panel; WebTitlePanel passes 2 for taps on its
         * collect icon.
         */
        void onCollect(int operate);

        void onStopLoading();

        void onAdblockClick();
    }
}
