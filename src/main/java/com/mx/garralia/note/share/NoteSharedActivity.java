/*
 * Reuses the parent's intent parsing, image check and login check, but every share that passes
 * goes straight to the collect dialog, including URLs, instead of the URL handoff or confirmation
 * dialog.
 */
package com.mx.garralia.note.share;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.mx.garralia.note.collect.CollectDialogHelper;

public class NoteSharedActivity extends BrowserSharedActivity {
  public String logTag = "NoteSharedActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    super.onSaveInstanceState(outState, outPersistentState);
  }

  @Override
  protected void handleShare(BrowserSharedActivity.ShareData shareData) {
    CollectDialogHelper.showShareDialog(NoteSharedActivity.this, shareData);
  }

}
