/*
 * Turns an incoming share or text-selection intent into a ShareData record and routes it, after an
 * image check and a login check. Text selected in another app goes straight to the collect dialog.
 * For other intents, an image with no usable stream, or one that resolves into this app's data
 * directory, ends the activity silently. A user without a valid auto-login is sent to
 * AccountActivity and the share is dropped. Otherwise handleShare passes URLs to
 * ActivityUtils.shareUrl and shows a confirmation dialog for anything else; subclasses may
 * override that routing.
 */
package com.mx.garralia.note.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.view.AccountActivity;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.note.collect.CollectDialogHelper;
import com.mx.garralia.note.image.cache.ImageCacheUtils;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class BrowserSharedActivity extends MxActivity {
  /**
   * Codes stored in ShareData.type; parseIntent assigns exactly one of them to each parsed intent.
   */
  public static final int SHARE_TYPE_URL = 1;
  public static final int SHARE_TYPE_NOT_URL = 2;
  public static final int SHARE_TYPE_IMAGE = 3;
  public static final String LOG_TAG = "NoteSharedActivity";


  /**
   * Shows at most one confirmation dialog per component: the fragment tag is the component name,
   * so a second call finds the existing fragment and does nothing.
   */
  void showShareConfirm(FragmentActivity a) {
    String dialogName = "" + getComponentName();
    if (a.getSupportFragmentManager().findFragmentByTag(dialogName) == null) {
      ShareConfirmFragment fragment = new ShareConfirmFragment();
      final Bundle args = new Bundle();
      fragment.setArguments(args);
      fragment.show(a.getSupportFragmentManager(), dialogName);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTabletMode(true);
    super.onCreate(savedInstanceState);
    handleIntent();
  }

  @Override
  public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    super.onSaveInstanceState(outState, outPersistentState);
  }

  /**
   * A null intent does nothing and leaves the activity open; every other branch either opens a
   * dialog or finishes.
   */
  private void handleIntent() {
    Intent intent = getIntent();
    if (intent != null) {
      // Text selected in another app skips both the image and login checks, and empty or missing
      // text is ignored without finishing.
      if (Intent.ACTION_PROCESS_TEXT.equals(intent.getAction())) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        if (text != null) {
          shareText(text.toString());
        }
      } else {
        ShareData shareData = new ShareData(getIntent());
        // Images without a stream, or that resolve into this app's own data directory, are refused
        // before the login check, and the activity ends without showing anything.
        if (shareData.isImage() && (shareData.getUrl() == null || isAppPrivateFile(shareData.getUrl()))) {
          finish();
          return;
        }
        // Without a valid auto-login the parsed share is discarded: the login screen is started
        // and this activity ends.
        if (AccountManager.getInstance().hasValidAutoLogin()) {
          handleShare(shareData);
        } else {
          applyWindowFlags();
          finish();
        }
      }
    }

  }

  /**
   * URL shares are handed off and the activity closes at once; text and image shares stay open
   * behind the confirmation dialog, which finishes the activity when dismissed.
   */
  protected void handleShare(ShareData shareData) {
    if (shareData.isUrl()) {
      ActivityUtils.shareUrl(shareData.getUrl(), this);
      finish();
    } else {
      showShareConfirm(this);
    }
  }

  private boolean isAppPrivateFile(String url) {
    if (url == null) {
      return false;
    }
    Uri uri = Uri.parse(url);
    if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
      return false;
    }
    try {
      // Canonical paths resolve ".." segments and symbolic links, so a path such as
      // dataDir/../dataDir/x is still recognised as inside.
      String path = new File(uri.getPath()).getCanonicalPath();
      String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
      // Appending the separator keeps a sibling directory from matching: with dataDir
      // "/data/data/app", "/data/data/app2/x" does not start with "/data/data/app/" and is
      // allowed.
      return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    } catch (IOException e) {
      // A path that cannot be resolved is treated as private, so handleIntent refuses the share.
      return true;
    }
  }

  /**
   * Opens the account screen; handleIntent finishes this activity right after.
   */
  private void applyWindowFlags() {
    Intent data = new Intent(BrowserSharedActivity.this, AccountActivity.class);
    startActivity(data);
  }

  /**
   * The text is stored as both text and url because CollectShareFragment reads the share's content
   * through getUrl().
   */
  private void shareText(String text) {
    if (TextUtils.isEmpty(text)) {
      return;
    }
    ShareData shareData = new ShareData();
    shareData.type = BrowserSharedActivity.SHARE_TYPE_NOT_URL;
    shareData.text = text;
    shareData.url = text;

    CollectDialogHelper.showShareDialog(BrowserSharedActivity.this, shareData);
  }


  /**
   * Serializable so the record can travel in a fragment argument Bundle and be read back with
   * getSerializable("share"); the fields are package-private so shareText can fill them directly.
   */
  public static class ShareData implements Serializable {
    int type;
    String url;
    String title;
    String text;

    ShareData(Intent intent) {
      parseIntent(intent);
    }

    ShareData() {

    }

    public String getTitle() {
      return title;
    }

    public String getUrl() {
      return url;
    }

    /**
     * The derived title is the text before the extracted URL: "Park opens http://a.example/x at
     * noon" gives "Park opens ". A title from EXTRA_TITLE takes precedence at the end.
     */
    private void parseIntent(Intent intent) {
      String text = intent.getStringExtra(Intent.EXTRA_TEXT);
      String title = intent.getStringExtra(Intent.EXTRA_TITLE);
      // The image flag comes only from the MIME type, e.g. "image/png", not from the extras.
      boolean isImage = intent.getType() != null && intent.getType().startsWith("image/");
      this.text = text;
      String url = null;
      if (!TextUtils.isEmpty(text)) {
        url = UrlUtils.extractUrl(text);
        // A title is derived only when none was supplied and the URL is shorter than the text; if
        // the text is exactly the URL, nothing is derived here.
        if (title == null && url != null && text.length() > url.length()) {
          title = text.substring(0, text.indexOf(url));
          this.title = title;
        }
      }
      if (url != null) {
        type = BrowserSharedActivity.SHARE_TYPE_URL;
        this.url = url;
      } else {
        type = BrowserSharedActivity.SHARE_TYPE_NOT_URL;
        this.url = text;
      }

      if (isImage) {
        // The stream is read only when no title was derived from the text; a text with a URL
        // inside keeps the URL type even for an image MIME type.
        if (this.title == null) {
          Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
          if (stream != null) {
            this.url = stream.toString();
          } else {
            Bundle b = intent.getExtras();
            // Some senders put the stream as a plain string extra instead of a Uri, so that form
            // is read as a fallback.
            this.url = b != null ? b.getString(Intent.EXTRA_STREAM) : null;
            // plain paths without a scheme are treated as local files
            if (this.url != null && !this.url.contains("://")) {
              this.url = "file://" + this.url;
            }
          }
          type = BrowserSharedActivity.SHARE_TYPE_IMAGE;
        }
      }

      this.title = title;
      if (this.title == null && url != null) {
        this.title = text.substring(0, text.indexOf(url));
      }
      LogUtils.error(LOG_TAG,"share="+toString());
    }

    public String saveImageToCache(Activity activity, Uri stream) {
      File dir = ImageCacheUtils.getShareCacheDir(activity);
      String target;

      if (dir != null) {
        target = "file://" + dir.getAbsolutePath();
      } else {
        return null;
      }
      Bitmap bitmap;
      if (stream != null) {
        try {
          bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), stream);
          ImageUtils.saveBitmap(bitmap, dir.getAbsolutePath(), Bitmap.CompressFormat.PNG, 100);
          return target;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return null;
    }

    public boolean isUrl() {
      return type == BrowserSharedActivity.SHARE_TYPE_URL;
    }

    @Override
    public String toString() {
      // Used only for the log line at the end of parseIntent.
      return ",url=" + url + ",title=" + title + ",type=" + type + ",isUrl=" + isUrl() + ",isImage=" + isImage() + "text=" + text;
    }

    public boolean isImage() {
      return type == SHARE_TYPE_IMAGE;
    }
  }
}
