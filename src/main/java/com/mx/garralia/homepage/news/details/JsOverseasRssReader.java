/*
 * Connects image taps in the overseas news page to the native gallery. The page passes the tapped
 * image's address and a string of all image addresses, which becomes gallery entries with the
 * tapped one marked initial. The object name JavaScript sees is whatever the constructor received.
 */
package com.mx.garralia.homepage.news.details;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mx.garralia.web.js.JsCode;
import com.mx.garralia.web.js.JsObject;
import com.mx.garralia.widget.imagegallery.ImageCacheManager;
import com.mx.garralia.widget.imagegallery.ImageGalleryInfo;
import com.mx.garralia.widget.imagegallery.MxGalleryDialogFragment;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;

public class JsOverseasRssReader extends JsObject{

    private String mObjectName = "";

    public JsOverseasRssReader(JsCode injector) {
        super(injector);
    }

    public JsOverseasRssReader(JsCode mInjector, String objectName, boolean toggleDebug) {
        super(mInjector, toggleDebug);
        mObjectName = objectName;
    }

    @JavascriptInterface
    public void onImgClicked(String curSrc, String imglist) {
        LogUtils.warn("JsOverseasRssReader", "curSrc = " + curSrc + " imglist = " + imglist);
        MxGalleryDialogFragment.showGallery(generateInfoList(curSrc, imglist), true, "news_gallery");
    }

    private ArrayList<ImageGalleryInfo> generateInfoList(String curSrc, String imglist) {
        ArrayList<ImageGalleryInfo> result = null;
        // If either value is empty the result is null, and that null is passed straight to
        // showGallery.
        if (TextUtils.isEmpty(imglist) || TextUtils.isEmpty(curSrc)) {
            return result;
        }
        // Splits on a comma followed by a space exactly, so "a.jpg, b.jpg" gives two URLs but
        // "a.jpg,b.jpg" stays one.
        String[] urls = imglist.split(", ");
        result = new ArrayList<>();
        if (urls.length > 0) {
            for (int i = 0; i < urls.length; i++) {
                ImageGalleryInfo info = new ImageGalleryInfo();
                info.index = i;
                info.preferNetwork = true;
                info.localPath = ImageCacheManager.cachePathFor(urls[i]);
                info.title = "title" + (i + 1);
                // Marks the entry whose address equals the tapped one, so the gallery can open at
                // that image.
                info.isInitial = TextUtils.equals(curSrc, urls[i]);
                info.url = urls[i];
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public String getJsObjectName() {
        // This is empty when the object was built through the single-argument constructor.
        return mObjectName;
    }
}
