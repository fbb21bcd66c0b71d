/*
 * Adds page state queries (address, title, icon, load progress) plus loading and pause/resume
 * controls to a client view.
 */
package com.mx.garralia.web.core;

import android.graphics.Bitmap;

public interface BrowserClientView extends ClientView {
    String getUrl();

    String getTitle();

    Bitmap getFavicon();

    int getLoadingProgress();

    void stopLoading();

    void reload();

    void onResume();

    void onPause();
}
