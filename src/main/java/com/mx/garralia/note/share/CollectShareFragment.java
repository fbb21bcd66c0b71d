/*
 * Bottom-sheet dialog that saves a shared item as a note, either as a bookmark, as page content
 * extracted in a hidden read-mode WebView, or as text or an image. onCreate reads the ShareData
 * argument and builds the Note, then fills its folder on a background thread. The radio group
 * keeps selectedType and note.entryType in step, and the save button picks a collector path from
 * the share kind and selectedType. Collector results arrive on the handler as message 1000 and
 * switch the dialog to a saved or failed view. Bus events from the folder chooser, the note editor
 * and the read-mode script update the folder, the title or the saved content. Destroying the
 * fragment finishes its host activity.
 */
package com.mx.garralia.note.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.NoteSharedDialogRefreshEvent;
import com.mx.garralia.event.ReadModeEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.collect.CollectHelper;
import com.mx.garralia.note.collect.impl.CollectAbstract;
import com.mx.garralia.note.note.FolderChooserFragment;
import com.mx.garralia.note.note.NoteEvents;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.utils.WebViewUtils;
import com.mx.garralia.web.MxWebView;
import com.mx.garralia.web.settings.WebSettings2;
import com.mx.garralia.web.js.JsFactory;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.ProgressWheel;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public class CollectShareFragment extends BaseDialogFragment {
  private final String logTag = "CollectShareFragment";
  /**
   * Read from the "share" argument; every click path and the chooser state depend on it being
   * present.
   */
  BrowserSharedActivity.ShareData shareData;
  private String content;
  private String title;
  private String folderId;
  private String folderName;
  private Note note = null;
  /**
   * Entry type chosen in the radio group: 1 bookmark, 2 page content, 3 selected text, 6 image; it
   * starts at 1 and is copied to note.entryType on every change.
   */
  private int selectedType;
  private TextView folderNameView;
  private TextView rightButton;
  private ProgressWheel progressWheel;
  private RadioGroup chooserGroup;
  private FrameLayout container;
  /**
   * Set only on the read-mode path, where saving finishes in the background after the page is
   * processed.
   */
  private boolean dismissOnSave = false;
  /**
   * Replaced on each save click; onReadModeEvent needs it to finish a read-mode save.
   */
  private CollectAbstract saveTask = null;
  private WebView readModeWebView = null;
  /**
   * Receives collector state as what = 1000, with arg1 256 for success or 512 for failure and obj
   * as the error text. Messages that arrive after the fragment lost its activity are dropped.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      if (getActivity() != null) {
        switch (msg.what) {
          // collect state changed
          case 1000:
            int state = msg.arg1;
            if (state == 256) {
              // saved
              if (selectedType != 2) {
                // A successful save starts a sync except when selectedType is 2.
                NoteSync.startSync(0L, false);
              }

              // A read-mode save that finishes while the fragment is hidden ends with a toast
              // instead of the saved view.
              if (dismissOnSave && isHidden()) {
                Toast.makeText(getActivity(), R.string.collect_save_success_message, Toast.LENGTH_SHORT).show();
                dismiss();
              } else {
                showSavedView();
              }
            } else if (state == 512) {
              // save failed
              String errorMessage = msg.obj.toString();
              if (!TextUtils.isEmpty(errorMessage)) {
                SnackbarManager.getInstance().showText(errorMessage);
              } else {
                SnackbarManager.getInstance().showText(getString(R.string.collect_save_failure_message));
              }
              // Restores the save button so the user can try again.
              progressWheel.setVisibility(View.GONE);
              rightButton.setVisibility(View.VISIBLE);
              rightButton.setEnabled(true);
              if (dismissOnSave) {
                dismiss();
                Toast.makeText(getActivity(), R.string.collect_save_failure_message, Toast.LENGTH_SHORT).show();
              } else {
                showFailedView();
              }
            }
        }
      }
    }
  };

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered here and unregistered in onDismiss, so the @Subscribe methods only run while the
    // dialog is alive.
    com.mx.brisarex.bus.BusProvider.getInstance().register(this);
    loadArguments();
  }

  /**
   * Replaces the chooser layout inside container with the confirmation layout. The button then
   * opens the saved URL for a bookmark, since note.summary holds the URL for type 1, and opens the
   * note for any other type.
   */
  private void showSavedView() {
    View success = View.inflate(getActivity(), R.layout.share_confirm_dialog, null);
    container.removeAllViews();
    container.addView(success);

    TextView title = (TextView) success.findViewById(R.id.share_confirm_title);
    TextView message = (TextView) success.findViewById(R.id.share_confirm_message);
    message.setText(R.string.share_collected_tip);
    title.setText(R.string.share_collected);
    Button sure = (Button) success.findViewById(R.id.share_confirm_button);
    sure.setText(R.string.share_btn_show);
    sure.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (selectedType == 1) {
          ActivityUtils.shareUrl(note.summary, getActivity());
        } else {
          NoteLauncher.openNoteDefault(getActivity(), note);
        }
        dismiss();
      }
    });
  }

  private void showFailedView() {
    View success = View.inflate(getActivity(), R.layout.share_confirm_dialog, null);
    container.removeAllViews();
    container.addView(success);
    TextView message = (TextView) success.findViewById(R.id.share_confirm_message);
    message.setText(R.string.share_collected_fail);
    Button sure = (Button) success.findViewById(R.id.share_confirm_button);
    sure.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    container = new FrameLayout(getContext());
    View view = View.inflate(getActivity(), R.layout.collect_share_layout, null);
    container.addView(view);
    // The listener is attached before updateChooserState checks a button, so the initial check
    // already sets selectedType and note.entryType; note exists because onCreate ran loadArguments
    // first.
    chooserGroup = (RadioGroup) container.findViewById(R.id.collect_chooser_group_rg);
    chooserGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        selectedType = checkedIdToType(checkedId);
        note.entryType = selectedType;
      }
    });
    View closeBtn = container.findViewById(R.id.toolbar_left_btn);
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    rightButton = (TextView) container.findViewById(R.id.toolbar_right_btn);
    progressWheel = (ProgressWheel) container.findViewById(R.id.toolbar_progressbar);
    rightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button is hidden and disabled until the handler reports success or failure, so a
        // second click cannot start a parallel save.
        rightButton.setEnabled(false);
        rightButton.setVisibility(View.GONE);
        progressWheel.setVisibility(View.VISIBLE);
        saveTask = null;
        saveTask = CollectHelper.createCollector(note);
        saveTask.setHandler(handler).setDatabase(BrowserDatabase.getInstance().getCurrentDatabase())
            .setAccountId(AccountManager.getInstance().getUserId()).setAutoSave(false);
        if (!shareData.isUrl()) {
          if (shareData.isImage()) {
            final String url = shareData.getUrl();
            if (url.startsWith("content")) {
              // copy the content image to a local file off the main thread
              TaskManager.getInstance().subscribe(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                  imagePath = shareData.saveImageToCache(getActivity(), Uri.parse(url));
                  subscriber.onNext(imagePath);
                }
              }, new Observer<String>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                  handler.obtainMessage(1000, 512, 0, "").sendToTarget();
                }

                @Override
                public void onNext(String s) {
                  saveTask.executeForUrl(imagePath);
                }
              });

            } else {
              saveTask.executeForUrl(url);
            }

          } else {

            // Plain text uses its first 20 characters as the note title: a 25-character text gives
            // characters 0 to 19, an 8-character text is used whole.
            note.title = shareData.getUrl().substring(0, shareData.getUrl().length() <= 20 ? shareData.getUrl().length() : 20);
            saveTask.executeForContent(shareData.getUrl());
          }
        } else if (selectedType == 1) {
          note.summary = shareData.getUrl();
          saveTask.execute();
        } else {
          // A URL saved as content loads the page in a hidden WebView; the save finishes when the
          // read-mode script posts a ReadModeEvent.
          dismissOnSave = true;
          openReadMode();
        }
      }
    });

    RippleView folderHeaderView = (RippleView) container.findViewById(R.id.note_folder_container);

    folderHeaderView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
      @Override
      public void onRippleComplete(RippleView rippleView) {
        // The tag passed here comes back in ParentFolderEvent, and onParentFolderSelected only
        // accepts events carrying this fragment's logTag.
        NoteLauncher.openNoteEditor(getActivity(), note, null, "CollectShareFragment", FolderChooserFragment.TYPE_CREATE);
      }
    });
    folderNameView = (TextView) folderHeaderView.findViewById(R.id.note_folder_name_id);
    folderNameView.setText(folderName);
    MxAlertDialog dialog = new MxAlertDialog.Builder(getActivity())
        .setView2(container)
        .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING | MxAlertDialog.FLAG_NO_HORIZONTAL_PADDING | MxAlertDialog.FLAG_NO_BOTTOM_PADDING)
        .setActivityWidth(getActivity()).create();
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // While a read-mode save is still running, Back moves the task to the background with a
        // notice instead of closing the dialog, so the save can finish; otherwise Back dismisses.
        // Back is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          if (selectedType == 2 && dismissOnSave) {
            SnackbarManager.getInstance().showTextResource(R.string.share_handle_background);
            getActivity().moveTaskToBack(true);
          } else {
            dialog.dismiss();
          }
          return true;
        }
        return false;
      }
    });
    updateChooserState();
    return dialog;
  }

  /**
   * URL shares allow bookmark or content and start on bookmark; every other share allows only the
   * select option and starts on it. checkedIdToType then maps that option to 3 or, for images, 6.
   */
  private void updateChooserState() {
    LogUtils.error(logTag, "share=" + shareData.isUrl());
    RadioButton bookmarkButton = (RadioButton) container.findViewById(R.id.collect_bookmark_rb);
    RadioButton summaryButton = (RadioButton) container.findViewById(R.id.collect_content_rb);
    RadioButton checkButton = (RadioButton) container.findViewById(R.id.collect_select_rb);

    if (shareData.isUrl()) {
      checkButton.setEnabled(false);
      bookmarkButton.setEnabled(true);
      summaryButton.setEnabled(true);
      bookmarkButton.setChecked(true);
    } else {

      checkButton.setEnabled(true);
      bookmarkButton.setEnabled(false);
      summaryButton.setEnabled(false);
      checkButton.setChecked(true);
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The read-mode WebView is never attached to a layout, so it is destroyed explicitly here.
    if (readModeWebView != null) {
      readModeWebView.destroy();
      readModeWebView = null;
    }
    // The fragment owns the share flow, so its end also finishes the host activity.
    if(getActivity() != null) {
      getActivity().finish();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onPause() {
    super.onPause();
    LogUtils.info(logTag, "onPause");
  }

  @Override
  public void onResume() {
    super.onResume();
    LogUtils.info(logTag, "onResume");
  }

  /**
   * Only body type 1 is saved, and only once a save click has created saveTask.
   */
  @Subscribe
  public void onReadModeEvent(ReadModeEvent event) {
    LogUtils.info(logTag, "choose onReadModeEvent:" + event.getBodyType());
    if (event.getBodyType() == 1) {
      if (saveTask != null) {
        saveTask.executeForContent(event.getBody());
      }
    }
  }

  /**
   * Builds a WebView with the app's JS objects and bound settings so the read-mode script can run
   * in it.
   */
  private WebView createWebView(Context context) {
    MxWebView view = new MxWebView(context);
    JsFactory.getInstance().injectAllJsObject(view);
    WebViewUtils.setSoftwareLayer(view);
    view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    WebSettings2 settings2 = WebSettings2.getInstance();
    settings2.getSettingsProvider().bindSettings(view.getSettings(), settings2).update(settings2, null);
    return view;
  }

  private void openReadMode() {
    WebView webView = createWebView(getContext());
    readModeWebView = webView;
    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The read-mode script is injected only after the page has finished loading, then the
        // settings binding made in createWebView is released.
        JsFactory.getInstance().loadJs(view, JsFactory.getInstance().getJsObject("mxreadmode").getJsScript());
        WebSettings2.getInstance().getSettingsProvider().unbindSettings(view.getSettings(), WebSettings2.getInstance());
      }
    });
    webView.loadUrl(shareData.getUrl());
    // The view has no parent, so it is given a 100 by 100 pixel frame directly.
    webView.layout(0, 0, 100, 100);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    LogUtils.info(logTag, isVisibleToUser + " setuserVisibleHint");
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    com.mx.brisarex.bus.BusProvider.getInstance().unregister(this);
  }

  /**
   * folderId is still null here, so the note starts without a parent; loadDefaultFolder fills it
   * in later.
   */
  private void loadArguments() {
    selectedType = 1;
    Bundle bundle = getArguments();
    if (bundle != null) {
      shareData = (BrowserSharedActivity.ShareData) bundle.getSerializable("share");
      title = shareData.getTitle();
      content = shareData.getUrl();
    }

    ensureNote(title, content, folderId, selectedType);
    loadDefaultFolder(BrowserDatabase.getInstance().getCurrentDatabase());
  }

  private void loadDefaultFolder(final SQLiteDatabase db) {

    AsyncExecutor.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        // first load default folder
        Note folder = NoteUtils.getNoteOrDefaultFolder(db, CollectHelper.getLastParentId(getContext()), true);
        folderId = folder.noteId;
        folderName = NoteUtils.getFolderTitle(folder);

        // Written on the executor thread; the folder name view is updated only through the handler
        // on the main thread.
        note.parentId = folderId;
        if (!isDetached()) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              folderNameView.setText(folderName);
            }
          });
        }
      }
    });

  }

  /**
   * Creates the note once; later calls only replace the title.
   */
  private void ensureNote(String title, String content, String parentId, int entryType) {
    if (note == null) {
      note = createNote(title, content, parentId, entryType);
    } else {
      note.title = title;
    }
  }

  private Note createNote(String title, String content, String folderId, int entryType) {
    Note n = Note.createNote(folderId, title, 0);
    n.summary = content;
    n.entryType = entryType;
    return n;
  }

  /**
   * Any id other than the content or select buttons, including the bookmark button, gives type 1.
   */
  private int checkedIdToType(int id) {
    int type = 1;
    switch (id) {
      case R.id.collect_content_rb:
        type = 2;
        break;
      case R.id.collect_select_rb:
        type = shareData.isImage() ? 6 : 3;
        break;
      default:
        break;
    }
    return type;
  }

  /**
   * Written on the TaskManager thread by the image-copy task and read in its onNext.
   */
  String imagePath = null;

  @Subscribe
  public void onRefreshDialogEvent(NoteSharedDialogRefreshEvent event) {
    MxAlertDialog dialog = (MxAlertDialog) getDialog();
    LogUtils.info(logTag, "Title:" + event.mTitle);
    // Titles from the editor are applied only while the dialog exists.
    if (dialog != null) {

      title = event.mTitle;
      if (note != null) {
        note.title = title;
      }
    }
  }

  @Subscribe
  public void onParentFolderSelected(NoteEvents.ParentFolderEvent fse) {
    if (getActivity() != null && !isDetached()) {
      LogUtils.info(logTag, "onParentFolderSelected:" + isHidden() + " tag:" + fse.getTag());
      if (fse.getTag().equals(logTag)) {
        Note folder = fse.getSourceNote();
        folderId = folder.noteId;
        note.parentId = folder.noteId;
        folderName = NoteUtils.getFolderTitle(folder);
        folderNameView.setText(folderName);
        // Saved so the next share opens in the same folder through loadDefaultFolder.
        CollectHelper.saveLastParentId(folder.noteId);
      }
    }

  }

}
