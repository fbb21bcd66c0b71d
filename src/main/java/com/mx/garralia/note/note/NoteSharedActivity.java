/*
 * Receives content shared from other apps and turns it into a collect request. onCreate reads the
 * text, title and MIME type from the intent; without a valid auto-login it opens the account
 * screen and finishes. For a signed-in user, an image share with no URL in its text goes to
 * collectImageShare, and text containing a URL is handed to ActivityUtils.shareUrl. Other text is
 * cleaned and passed to collectText, and an empty share shows a toast. Both collect paths open
 * CollectDialogHelper's select dialog with a typed bundle.
 */
package com.mx.garralia.note.note;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.note.collect.CollectDialogHelper;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.UrlUtils;

public class NoteSharedActivity extends MxActivity {

    public String LOG_TAG = "NoteSharedActivity";

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the mode is already in place when the base activity's
        // creation runs.
        setTabletMode(true);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        
        if (text != null) {
            LogUtils.info(LOG_TAG, "正文：" + text);
        }
        if (intent.getType() != null) {
            LogUtils.info(LOG_TAG, "类型：" + intent.getType());
        }
        if (title != null) {
            LogUtils.info(LOG_TAG, "标题：" + title);
        }

        String extractedUrl = null;
        // The URL is extracted first, because it decides both the image branch and the text branch
        // below.
        if(!TextUtils.isEmpty(text)){
            extractedUrl = UrlUtils.extractUrl(text);
        }

        // Every share path needs a valid auto-login; otherwise the user is sent to sign in and the
        // share is dropped.
        if (AccountManager.getInstance().hasValidAutoLogin()) {
            //图片分享
            if (intent.getType() != null && intent.getType().startsWith("image/") && extractedUrl == null) {
                collectImageShare(intent);
            } else if (!TextUtils.isEmpty(text)){
                if(!TextUtils.isEmpty(extractedUrl)){
                    // A URL found anywhere in the text takes priority over the rest of the text,
                    // and the activity finishes at once.
                    ActivityUtils.shareUrl(extractedUrl,this);
                    LogUtils.info(LOG_TAG, "打开的url:" + extractedUrl);
                    finish();
                } else {
                    // Text without a URL is passed through stripUnsupportedChars before it is
                    // collected.
                    String content = ActivityUtils.stripUnsupportedChars(text);
                    collectText(content);
                }
            } else {
                Toast.makeText(this, getString(R.string.collect_content_is_empty), Toast.LENGTH_SHORT).show();
                finish();
            }
            
        } else {
            openLogin();
            finish();
        }

    }

    private void collectImageShare(Intent intent) {
        // An image share needs an EXTRA_STREAM uri; without one, a toast is shown and the activity
        // finishes. Collect type 6 carries the uri as a string together with the shared title.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (uri != null) {
            LogUtils.info(LOG_TAG, "保存图片的url:" + uri);
            LogUtils.info(LOG_TAG, "图片url:" + uri.getPath());
            LogUtils.info(LOG_TAG, "内容：" + text);
            Bundle bundle = new Bundle();
            bundle.putInt("key_collect_type", 6);
            bundle.putString("web_title", intent.getStringExtra(Intent.EXTRA_TITLE));
            bundle.putString("key_image_url", uri.toString());
            CollectDialogHelper.showSelectDialog(this, bundle);
        } else {
            Toast.makeText(this, getString(R.string.collect_can_not_share), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void collectText(String text){
        Bundle bundle = new Bundle();
        bundle.putInt("key_collect_type", 3);
        String shortContent = text;
        // The dialog title is cut to the first 20 characters while the full text goes in
        // key_collect_content. For example, a 25-character text gives a 20-character title. Type 3
        // marks a text collect.
        if(text.length()>20)
            shortContent = text.substring(0,20);
        bundle.putString("web_title", shortContent);
        bundle.putString("key_collect_content", text);
        CollectDialogHelper.showSelectDialog(this, bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When relaunched from the recent-tasks list, the activity opens the sign-in screen and
        // finishes instead of staying open.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            openLogin();
            finish();
        }
    }

    private void openLogin() {
        startActivity(new Intent(this, AccountActivity.class));
    }
}
