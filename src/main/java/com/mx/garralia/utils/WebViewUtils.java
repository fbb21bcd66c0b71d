/*
 * WebView helpers. getAssetImageResponse maps request paths that contain known marker strings to
 * images bundled as skin assets and wraps them in a WebResourceResponse. setSoftwareLayer switches
 * a WebView to a software layer on older SDKs.
 */
package com.mx.garralia.utils;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.LogUtils;

import java.io.InputStream;

public class WebViewUtils {

    public static final String LOG_TAG = "WebViewUtils";

    public static final String ASSET_IMAGE_LOADING_GIF = "images/common_loading.gif";
    public static final String ASSET_IMAGE_NEWS_DEFAULT_ICON = "images/news_default_img_icon.png";
    public static final String ASSET_IMAGE_NOTE_LOCK = "images/note_lock_img.png";

    public static WebResourceResponse getAssetImageResponse(String path) {
        WebResourceResponse response = null;
        // Markers are checked in order and the first match wins. A null or empty path, a path with
        // no marker, or any exception while opening the asset gives null.
        if (!TextUtils.isEmpty(path)) {
            LogUtils.warn(LOG_TAG, "getAssertImageByUrl:" + path);
            try {
                String mime = "image/png";
                InputStream is = null;
                if (path.contains("mx5_assets_loading_gif")) {
                    is = SkinLoader.getInstance().openAsset(ASSET_IMAGE_LOADING_GIF);
                    mime = "image/gif";
                } else if (path.contains("mx5_assets_news_default_image")) {
                    is = SkinLoader.getInstance().openAsset(ASSET_IMAGE_NEWS_DEFAULT_ICON);
                    mime = "image/png";
                } else if (path.contains("mx5_assets_note_lock_img")) {
                    is = SkinLoader.getInstance().openAsset(ASSET_IMAGE_NOTE_LOCK);
                    mime = "image/png";
                }
                if (is != null) {
                    // The open asset stream is passed into the response, and the WebView reads the
                    // image from it.
                    response = new WebResourceResponse(mime , "UTF-8", is);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    public static void setSoftwareLayer(WebView view) {
        // Only SDK levels below JELLY_BEAN (16) get the software layer; newer levels are left as
        // they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
