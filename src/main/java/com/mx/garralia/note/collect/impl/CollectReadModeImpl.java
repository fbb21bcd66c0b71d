/*
 * Collects a page's main text. execute injects the read-mode script into the web view, and
 * executeForContent saves the extracted HTML as the note body on a background thread, with summary
 * extraction and image downloading enabled.
 */
package com.mx.garralia.note.collect.impl;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mx.garralia.config.AppsFlyerManager;
import com.mx.garralia.note.Note;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.web.js.JsFactory;
import com.mx.brisarex.async.AsyncExecutor;

//javascript 抓取网页正文
public class CollectReadModeImpl extends CollectAbstract {

    public CollectReadModeImpl(Note note) {
        super(note);
    }

    @Override
    public void execute() {
        Activity activity = null;
        WebView current = ActivityUtils.getWebView(activity);
        if (current != null) {
            JsFactory.getInstance().loadJs(current, JsFactory.getInstance().getJsObject("mxreadmode").getJsScript());
        } else {
            // When no web view is found, failure is reported and a failure statistic is recorded.
            notifyResult(false, "");
            recordFailStat(note.entryType);
        }
    }

    @Override
    public void executeForContent(final String content) {
        recordStat(note.entryType);
        if (!checkParentFolder())
            return;

        // Empty content counts as a failure, even though the folder check has already run and may
        // have updated the last used folder.
        if (!TextUtils.isEmpty(content)) {
            AsyncExecutor.getInstance().execute(new Runnable() {
                public void run() {
                    boolean isSaved = saveWebContent(content, true, true);
                    notifyResult(isSaved, "");
                    // A failed save logs a failure statistic; a successful one sends a
                    // first-success tracking event.
                    if (!isSaved) {
                        recordFailStat(note.entryType);
                    } else {
                        AppsFlyerManager.getInstance().trackFirstClickEvent("appsflyer_tag_first_maxnote_save_web_content_success");
                    }
                }
            });
        } else {
            notifyResult(false, "");
            recordFailStat(note.entryType);
        }
    }


}
