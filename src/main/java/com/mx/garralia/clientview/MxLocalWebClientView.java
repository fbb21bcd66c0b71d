/*
 * Shows a local file in the web view. Before each load it decodes the URL, takes its path, sniffs
 * the file's byte order mark, and sets that as the web view's default text encoding with
 * JavaScript turned off. The URL is stored so that getUrl reports it exactly as it was passed in.
 * Skin changes are relayed to the parent class.
 */
package com.mx.garralia.clientview;

import com.mx.garralia.core.MxFragment;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.web.core.ClientViewListener;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

public class MxLocalWebClientView extends MxWebClientView
{

    private static final String TAG = "MxLocalWebClientView";

    public MxLocalWebClientView(MxFragment fragment, ClientViewListener listener)
    {
        super(fragment, listener);
    }

    @SuppressWarnings("deprecation")
    void loadLocalPage(String url) {

        String result = "";
        try {
            url = URLDecoder.decode(url, "UTF-8");
            LogUtils.warn(TAG, "URL is :" + url);
            URL mUrl = new URL(url);
            url = mUrl.getPath();
            LogUtils.warn(TAG, "PATH is :" + url);
            result = detectEncoding(url);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        getWebView().getSettings().setJavaScriptEnabled(false);
        getWebView().getSettings().setDefaultTextEncodingName(result);
    }

    String url = "";
    @Override
    protected void doLoadUrl(String loadUrl)
    {
        loadLocalPage(loadUrl);
        // The stored URL is the undecoded one, because loadLocalPage only reassigns its own
        // parameter.
        url = loadUrl;
        super.doLoadUrl(loadUrl);
    }

    @Override
    public String getUrl()
    {
        return url;
    }

    // Otto finds only the handlers a class declares itself: without this a local page keeps its skin
    @Subscribe
    @Override
    public void onSkinEvent(SkinEvent skinEvent) {
        super.onSkinEvent(skinEvent);
    }

    // guesses the charset from the file's first two bytes (byte order mark)
    private String detectEncoding(String url) throws IOException {

        String result;
        BufferedInputStream bin = new BufferedInputStream(new FileInputStream(url));
        // A file starting EF BB BF gives 0xEFBB. An empty file makes both reads return -1, giving
        // -257, which falls to the default.
        int p = (bin.read() << 8) + bin.read();
        bin.close();

        switch (p) {
            case 0xefbb:
                result = "UTF-8";
                break;
            case 0xfffe:
                result = "Unicode";
                break;
            case 0xfeff:
                result = "UTF-16BE";
                break;
            default:
                result = "UTF-8";
        }

        return(result);
    }

}
