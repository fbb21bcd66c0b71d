/*
 * Lets the presenter drive one gallery page's spinner, failure text, download state and image
 * container without knowing the page class.
 */
package com.mx.garralia.widget.imagegallery;

import android.view.ViewGroup;

public interface GalleryPageView {
    void showSpinner();

    //允许或者禁用下载
    void postDownloadEnabled(boolean enable);

    void showLoadFailure();

    void hideLoadFailure();

    void hideSpinner();

    void stopSpinner();

    ViewGroup getContainer();
}
