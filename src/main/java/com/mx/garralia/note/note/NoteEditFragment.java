/*
 * Runs the rich-text note editor screen. It loads a new or existing note into the editor, keeps a
 * floating formatting bar above the soft keyboard, inserts picked or captured images, and saves
 * edits. Saving is driven by bus events: the editor's JSON payload reaches handleNoteSaveJson,
 * which either writes a temporary cache copy or, after parent-folder and size checks, creates or
 * updates the note on a background executor and syncs it. Background work reports back through
 * FragmentHandler on the main thread, which also carries a ten-second timer message that
 * re-enables the editor. A null currentNote marks a new note; editNote is the working copy the
 * save paths write, and the silent flag set by the Home key suppresses user-facing save results.
 */
package com.mx.garralia.note.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.utils.WindowUtils;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.AppsFlyerManager;
import com.mx.garralia.core.Interface.IMultistatgePage;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.database.ResourceDbHelper;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.importer.NoteImageDownloader;
import com.mx.garralia.note.image.ImagePickerActivity;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.ui.NoteEditorBar;
import com.mx.garralia.note.ui.NoteRichEditor;
import com.mx.garralia.note.ui.NoteWalkViewEditor;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.garralia.widget.SoftInputAbovePopupWindow;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.IdGenerator;
import com.mx.brisarex.view.HomeWatcher;
import com.mx.brisarex.view.ScreenUtils;
import com.mx.brisarex.view.ViewUtils;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteEditFragment extends NoteContentFragment implements IMultistatgePage {
    public static final String LOG_TAG = "NoteEditFragment";
    /**
     * Output file for the camera intent. It is set just before the intent is launched and read
     * back in onActivityResult for both camera request codes.
     */
    private Uri photoUri;
    /**
     * When true, save results are not reported. No snackbar appears for a missing URL, no
     * COMMAND_SAVE_NOTE message is posted, and a missing parent folder is replaced by the default
     * folder instead of aborting. A Home press sets it; the timer message and the toolbar Finish
     * item clear it.
     */
    private boolean silent = false;
    /**
     * Label of the editor field that last reported focus ("title", "url" or "editor"). While title
     * or url has focus, the formatting bar stays hidden.
     */
    private String focusedField = "";
    /**
     * Body text as read from the cache in onDownloadSucceeded. updateNote writes it back when the
     * editor content matches its backup, so the digest comparison sees the loaded text.
     */
    private String originalContent;
    public final int pickImageRequestCode = 1;
    public final int takePhotoRequestCode = 2;
    public final int takePhotoAltRequestCode = 3;
    /**
     * Tracked from SoftInputModeEvent show and hide events rather than queried from the system.
     */
    private boolean keyboardVisible = false;
    private Handler handler;
    /**
     * Working copy that the save paths write. For a new note it is created in onCreate; for an
     * existing one it is read from the database in initToolbar and refreshed in loadNoteFromDb.
     */
    protected Note editNote;
    private HomeWatcher homeWatcher;
    /**
     * Created only when the fragment has arguments; isEditorBarShowing checks it for null.
     */
    private SoftInputAbovePopupWindow editorBarPopup = null;
    /**
     * Built by the first showEditorBar call and reused for later shows.
     */
    private NoteEditorBar editorBar = null;


    /**
     * Receives results posted from background threads and runs them on the main looper, because it
     * is created in onCreate. The weak reference lets a fragment with pending ten-second messages
     * be collected, and messages for a fragment that is gone or not added are dropped.
     */
    public static class FragmentHandler extends Handler {
        private final WeakReference<NoteEditFragment> fragmentRef;

        public FragmentHandler(NoteEditFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NoteEditFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }

            // arg1 carries the save result (1 success, 0 failure) and obj carries the saved note,
            // as filled in by createNote and updateNote.
            switch (msg.what) {
                case COMMAND_SAVE_NOTE:
                    // On success, other screens learn of the note through the bus. The activity is
                    // asked to refresh only while this fragment is resumed.
                    if (msg.arg1 == 1) {
                        Note note = (Note) msg.obj;
                        BusProvider.getInstance().post(new NoteEvents.NoteEvent(note));
                        if (fragment.isResumed()) {
                            ((PageCallback) (fragment.getActivity())).notifyUpdate();
                        }
                    } else {
                        // On failure a snackbar shows and the timer is re-armed, so the editor is
                        // re-enabled ten seconds (10,000 ms) later.
                        SnackbarManager.getInstance().showTextResource(com.mx.garralia.R.string.collect_save_failure_message);
                        removeMessages(COMMAND_SAVE_TEMP_NOTE);
                        sendEmptyMessageDelayed(COMMAND_SAVE_TEMP_NOTE,
                                1000 * 10);
                    }
                    break;
                case COMMAND_SAVE_TEMP_NOTE:
                    // The timer message only re-enables editing and clears silent; it does not
                    // save anything by itself.
                    fragment.setEditorState(true, false);
                    break;
                default:
                    break;
            }
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Home key watcher is started in createContentView2 and stopped in onDestroy.
        homeWatcher = new HomeWatcher(getActivity());
        handler = new FragmentHandler(this);

        // Without arguments, currentNote stays null and no editor-bar popup is created.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("note")) {
                currentNote = args.getParcelable("note");
            }
            String parentId = args.getString("parent_id", null);
            // A missing "note" argument means a new note. It gets an empty working copy under the
            // requested parent, and loadNoteFromDb later checks that parent against the database.
            if (isNewNote()) {
                editNote = Note.createNote(parentId, "", 0);
            }

            editorBarPopup = new SoftInputAbovePopupWindow(getContext());
            // The window is only changed when the app-wide mode is active; otherwise it is left as
            // it is.
            if (AppEnvironment.getInstance().isModeActive()) {
                updateMode(false);
            }

        }
    }

    @Override
    public View createContentView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.createContentView2(inflater, container, savedInstanceState);
        // Entry type 1 notes keep their URL in summary (handleNoteSaveJson writes it there), so
        // the editor's URL field is filled from it.
        if (currentNote != null && richEditor != null && currentNote.entryType == 1) {
            richEditor.getNoteEditor().setUrl(currentNote.summary);
        }

        // A Home press disables editing in silent mode, so a later save neither reports results
        // nor aborts on a missing parent. Both short and long presses hide the keyboard.
        homeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                setEditorState(false, true);
                ViewUtils.hideSoftInput(richEditor);
            }

            @Override
            public void onHomeLongPressed() {
                ViewUtils.hideSoftInput(richEditor);
            }
        });
        homeWatcher.startWatch();

        return rootView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Decodes each URI on the TaskManager thread and re-encodes it as a JPEG named by its MD5
     * digest. It then registers the image as a resource of editNote and posts an img paragraph to
     * the editor on the main thread. needCompress is true for picker results, which are resolved
     * to a file path, and false for camera output, whose file URI is used directly.
     */
    public void insertImages(final ArrayList<Uri> uris, final boolean needCompress) {
        TaskManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // set once for the whole batch: after one inserted image, later failures are not reported
                boolean isSuccessful = false;
                // Each URI is wrapped in its own try, so a failing image does not stop the
                // remaining ones.
                for (final Uri uri : uris) {
                    try {
                        String imagePath;
                        // Picker URIs may not map to a file path; when the lookup returns nothing,
                        // the URI path is used as is.
                        if (!needCompress) {
                            imagePath = uri.getPath();
                        } else {
                            imagePath = ImageUtils.getPathFromUri(ApplicationHolder.getApplicationContext(), uri);
                            if (TextUtils.isEmpty(imagePath)) {
                                imagePath = uri.getPath();
                            }
                        }
                        LogUtils.debug(LOG_TAG, "insert:image uripath :" + imagePath);
                        // The EXIF rotation is applied while decoding so the saved JPEG comes out
                        // upright.
                        int degree = ImageUtils.readExifRotation(imagePath);
                        LogUtils.debug(LOG_TAG, "insert:degree " + degree);
                        Bitmap bitmap = null;
                        try {
                            Context context = ApplicationHolder.getApplicationContext();
                            if (needCompress) {
                                bitmap = ImageUtils.loadRotatedSampledBitmap(context, imagePath, degree);
                            } else {
                                // Camera photos are scaled to the screen width less 32 dp of
                                // margin. For example, a 1080 px screen at density 3 gives 1080 -
                                // 96 = 984 px.
                                int width = ScreenUtils.getScreenWidth(getContext()) -
                                        (int) ScreenUtils.dpToPx(getContext(), 32.0f);
                                ScreenUtils.getScreenHeight(getContext());
                                bitmap = ImageUtils.loadRotatedSampledBitmap(getContext(), imagePath, degree);
                                bitmap = ImageUtils.scaleToWidth(bitmap, width);
                                // If scaling yields no bitmap, the full image is read through the
                                // content resolver instead.
                                if (bitmap == null) {
                                    bitmap = MediaStore.Images.Media.getBitmap(ApplicationHolder.getApplicationContext().getContentResolver(), uri);
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            // The random id names the first copy and the resource entry. The file
                            // is then copied to a name built from its uppercase MD5, so identical
                            // images share one stored file and one resource lookup.
                            final String imgId = IdGenerator.generateId().replace("-", "");
                            String filePath = NoteResourceStore.getInstance().getImagePath(imgId) + ".jpeg";
                            ImageUtils.saveBitmap(bitmap, filePath, Bitmap.CompressFormat.JPEG, 60);
                            String hashKey = CryptoUtils.md5File(new File(filePath));
                            if (hashKey != null) {
                                hashKey = hashKey.toUpperCase();
                            }
                            FileUtils.copyFile(filePath, NoteResourceStore.getInstance().getImagePath(hashKey));
                            String imgUrl = NoteResourceStore.getInstance().buildLocalImageUrl(hashKey);
                            // An image seen before reuses its entry, and uses that entry's server
                            // URL instead of the local URL when it has one.
                            ResourceDbHelper.ResourceEntry entry = ResourceDbHelper.findByHash(hashKey);
                            if (entry == null) {
                                entry = new ResourceDbHelper.ResourceEntry().create(imgUrl, "", "", imgId);
                                entry.resourceType = 10;
                                entry.urlHash = imgId;
                            } else {
                                if (!TextUtils.isEmpty(entry.serverUrl)) {
                                    imgUrl = entry.serverUrl;
                                }
                            }

                            String userId = AccountManager.getInstance().getUserId();
                            // The image resource is bound to editNote's id, so editNote must already
                            // exist. For a new note it is built in onCreate.
                            ResourceDbHelper.saveNote(imgId, editNote.noteId, userId);
                            // Locale.ENGLISH keeps the formatted HTML independent of the device
                            // locale.
                            final String strImg = String.format(Locale.ENGLISH, "<p><img src=\"%s\"></br></p>", imgUrl);
                            // The editor view must be touched on the main thread, so the HTML goes
                            // through the handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    folderBar.insertImage(strImg);
                                }
                            });
                            isSuccessful = true;
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } finally {
                        if (!isSuccessful) {
                            showImageInsertError(needCompress);
                        }
                    }
                }
            }
        });

    }

    /**
     * Picker images and camera photos use different failure messages.
     */
    public void showImageInsertError(boolean needCompress) {
        if (needCompress) {
            showToast(R.string.note_insert_image_failed);
        } else {
            showToast(R.string.note_insert_photo_failed);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> uris = new ArrayList<>();
            if (requestCode == pickImageRequestCode) {
                // The picker returns its selection as URI strings under "picker_result".
                ArrayList<String> stringArrayListExtra = data.getStringArrayListExtra("picker_result");
                Uri uri;
                for (String path : stringArrayListExtra) {
                    uri = Uri.parse(path);
                    uris.add(uri);
                }
                insertImages(uris, true);
            } else if (requestCode == takePhotoRequestCode) {
                uris.add(photoUri);
                insertImages(uris, false);
            } else if (requestCode == takePhotoAltRequestCode) {
                uris.add(photoUri);
                insertImages(uris, false);
            }
        }
    }

    @Override
    protected View createContentView() {
        // The editor and its inner note editor are shared fields: richEditor is used for layout
        // and the keyboard, folderBar for content commands.
        richEditor = new NoteRichEditor(getActivity(), true, isNewNote());
        folderBar = richEditor.getNoteEditor();
        return richEditor;

    }



    @Override
    public void onToolbarCreated(MxToolBar toolbar) {
        super.onToolbarCreated(toolbar);
        // The title depends only on whether currentNote is null.
        if (isNewNote()) {
            setToolbarTitle(R.string.note_new);
        } else {
            setToolbarTitle(R.string.note_edit_title);
        }

        //navigation
        toolbar.getNavigationView().setText(R.string.common_cancel);

        //menu
        toolbar.addMenuItem(1, 0, R.string.common_finish);

        // The navigation button, labelled Cancel, drops the cached draft through finishEditing and
        // does not save.
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditing();
            }
        });
    }

    @Override
    public void onToolbarItemClick(int itemId, View view) {
        super.onToolbarItemClick(itemId, view);
        switch (itemId) {
            // Item 1 is the Finish entry added in onToolbarCreated.
            case 1:
                // With the no-network view showing, the editor state is left alone and the page is
                // refreshed. Otherwise silent is cleared, so a following save reports its result.
                if (noNetworkContainer.getVisibility() == View.VISIBLE) {
                    toggleInputKeyboard(false);
                    ((PageCallback) getActivity()).notifyUpdate();
                } else {
                    setEditorState(false, false);
                    toggleInputKeyboard(false);
                }

                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onParentFolderSelected(NoteEvents.ParentFolderEvent event) {
        // Bus events can arrive after the fragment has left its activity.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        LogUtils.debug(LOG_TAG, "onParentFolderSelected:" + isHidden() + " tag:" + event.getTag());
        // Only replies tagged with this fragment's log tag, the tag passed in onNoteSelectEvent,
        // change the folder. note then holds the chosen folder, and editNote moves under it.
        if (event.getTag().equals(LOG_TAG)) {
            note = event.getSourceNote();
            editNote.parentId = note.noteId;
            updateFolderName();
        }
    }


    @Override
    protected void initToolbar() {
        // An existing note uses the cached body when its row is found and canMoveNote is false for
        // the current user; otherwise its content is downloaded.
        if (!isNewNote()) {
            editNote = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(), currentNote.noteId);
            boolean cacheValid = editNote != null && !NoteUtils.canMoveNote(currentNote, AccountManager.getInstance().getUserId());
            if (cacheValid) {
                onDownloadSucceeded();
            } else {
                downloadNoteContent();
            }
            AppsFlyerManager.getInstance().trackClickEvent("appsflyer_tag_first_maxnote_look_up_note_detail");
        } else {
            // A new note has no remote content, so the editor loads straight from the cache under
            // the new note's id.
            onDownloadSucceeded();
        }
        final SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // Folder name and title are filled after a separate database read, independently of the
        // body.
        loadNoteFromDb(db, true);
    }

    /**
     * Reads on the async executor and refreshes note (the parent folder), currentNote and
     * editNote. Conflict events pass needUpdateUI as false because they only need the data
     * refreshed.
     */
    private void loadNoteFromDb(final SQLiteDatabase db, final boolean needUpdateUI) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A new note whose parent id is not found is placed in the default folder, and its
                // entry type is reset to 0.
                if (isNewNote()) {
                    note = NoteDatabaseUtils.queryNoteById(db, editNote.parentId);
                    if (note == null) {
                        note = NoteUtils.getNoteOrDefaultFolder(db, null, true);
                    }
                    editNote.parentId = note.noteId;
                    editNote.entryType = 0;
                } else {
                    Note refreshedNote = NoteDatabaseUtils.queryNoteById(db, currentNote.noteId);
                    // If the note row is gone, the previous currentNote and editNote stay as they
                    // were.
                    if (refreshedNote != null) {
                        currentNote = refreshedNote;
                        note = NoteDatabaseUtils.queryNoteById(db, currentNote.parentId);
                        editNote = NoteDatabaseUtils.queryNoteById(db, currentNote.noteId);
                        // A note in a conflict state is saved again as soon as it is loaded.
                        if (currentNote.conflictType != 0) {
                            saveNote(db);
                        }
                    }
                }
                if (needUpdateUI) {
                    // Folder name and title are written back through runIfAdded; a new note starts
                    // with an empty title.
                    runIfAdded(new Runnable() {
                        @Override
                        public void run() {
                            updateFolderName();
                            String title = "";
                            if (!isNewNote()) {
                                title = editNote.title;
                            }
                            folderBar.setTitle(title);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDownloadSucceeded() {
        super.onDownloadSucceeded();
        String userId = AccountManager.getInstance().getUserId();
        // The body comes from the per-user note cache keyed by note id.
        String content = NoteCacheManager.getInstance().getContentText(userId, editNote.noteId);
        originalContent = content;
        // An empty body becomes one empty paragraph before loading; originalContent keeps the
        // value as read.
        if (TextUtils.isEmpty(content)) {
            content += "<p><br></p>";
        }

        folderBar.setContent(content);
        richEditor.getNoteEditor().setNoteId(editNote.noteId);
        // Loading re-arms the ten-second timer, removing any pending message first so only one is
        // queued.
        handler.removeMessages(COMMAND_SAVE_TEMP_NOTE);
        handler.sendEmptyMessageDelayed(COMMAND_SAVE_TEMP_NOTE,
                1000 * 10);
        // Focus is requested only when the keyboard is not already up.
        if (!keyboardVisible) {
            folderBar.requestFirstFocus();
        }
    }

    /**
     * Temporary save: metadata is always cached, but the body is written only when, after local
     * image URLs are resolved, it differs from the backup sent with it. Always returns true and
     * re-arms the ten-second timer.
     */
    private boolean saveEditedNote(final String content, final String backupContent, final String userId) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                NoteCacheManager.getInstance().saveCurrentNote(userId, editNote);
                LogUtils.info(LOG_TAG, "mEditNote:" + editNote.toString());
                String filteredContent = NoteCacheManager.getInstance().resolveLocalImages(content);
                if (!filteredContent.equals(backupContent)) {
                    NoteCacheManager.getInstance().saveTempContentBody(userId, filteredContent, editNote.noteId);
                }
                handler.sendEmptyMessageDelayed(COMMAND_SAVE_TEMP_NOTE,
                        1000 * 10);
            }
        });
        return true;
    }

    /**
     * Cancel path: clears the cached draft and the temp body for this note, lets the activity
     * update and hides the keyboard. Nothing is written to the database.
     */
    private boolean finishEditing() {
        String userId = AccountManager.getInstance().getUserId();
        NoteCacheManager.getInstance().deleteCurrentNote(userId);
        NoteCacheManager.getInstance().deleteTempNoteFile(userId, editNote.noteId);
        ((PageCallback) (getActivity())).notifyUpdate();
        toggleInputKeyboard(false);
        return true;

    }

    @Subscribe
    public void onNoteConflictEvent(NoteEvents.ProgressEvent update) {
        // Only progress events whose message is this note's id apply, and only to existing notes.
        if (update != null && update.getMessage().equals(editNote.noteId) && !isNewNote()) {
            // Code 3 moves the screen to another note, whose id arrives in the title field; code 2
            // reloads the same note. Other codes are ignored.
            if (update.getCode() == 3) {
                final SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                currentNote = NoteDatabaseUtils.queryNoteById(db, update.getTitle());
                loadNoteFromDb(db, false);
            } else if (update.getCode() == 2) {
                final SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                currentNote = NoteDatabaseUtils.queryNoteById(db, currentNote.noteId);
                loadNoteFromDb(db, false);
            }
        }
    }

    /**
     * Walk-view editors get a window-wide show request, while other editors request input for
     * their content view. Hiding dismisses the formatting bar first.
     */
    protected void toggleInputKeyboard(boolean isShow) {
        if (isShow) {
            if (richEditor.getContentView() instanceof NoteWalkViewEditor) {
                ViewUtils.showSoftInput();
            } else {
                ViewUtils.showSoftInput(richEditor.getContentView());
            }
            LogUtils.debug(LOG_TAG, "toggleInputKeyboard show mEditorBar:" + View.VISIBLE);
        } else {
            if (editorBarPopup != null && editorBarPopup.isShowing()) {
                hideEditorBar();
            }
            ViewUtils.hideSoftInput(richEditor.getContentView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is stopped while paused and re-armed in onResume, and the content view is
        // stretched over the bar's space.
        handler.removeMessages(COMMAND_SAVE_TEMP_NOTE);
        adjustContentHeightForBar();
        LogUtils.debug(LOG_TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps a single pending timer message.
        handler.removeMessages(COMMAND_SAVE_TEMP_NOTE);
        handler.sendEmptyMessageDelayed(COMMAND_SAVE_TEMP_NOTE,
                1000 * 10);
    }

    @Override
    public void onDestroy() {
        // Stops the Home key watcher started in createContentView2.
        homeWatcher.stopWatch();
        richEditor.onDestroy();
        super.onDestroy();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    /**
     * Maps formatting-bar button ids to editor commands. The image and camera buttons launch
     * activities whose results return to onActivityResult.
     */
    public void onEditorToolClick(int id) {
        String uuid;
        switch (id) {
            case R.id.editor_bold_id:
                folderBar.setBold();
                break;
            case R.id.editor_italic_id:
                folderBar.setItalic();
                break;
            case R.id.editor_underline_id:
                folderBar.setUnderline();
                break;
            case R.id.editor_delete_id:
                folderBar.setStrikeThrough();
                break;
            case R.id.editor_left_id:
                folderBar.setAlignLeft();
                break;
            case R.id.editor_center_id:
                folderBar.setAlignCenter();
                break;
            case R.id.editor_right_id:
                folderBar.setAlignRight();
                break;
            case R.id.editor_ol_id:
                folderBar.insertOrderedList();
                break;
            case R.id.editor_ul_id:
                folderBar.insertUnorderedList();
                break;
            case R.id.editor_clear_id:
                folderBar.removeFormat();
                break;
            case R.id.editor_image_id:
                Intent intent = new Intent(getContext(), ImagePickerActivity.class);
                toggleInputKeyboard(!keyboardVisible);
                startActivityForResult(intent, pickImageRequestCode);
                skipNextResume = true;
                break;
            case R.id.editor_photo_id:
                // The photo file gets a random dash-free name in the public DCIM folder, and
                // photoUri keeps it for onActivityResult.
                uuid = IdGenerator.generateId().replace("-", "");
                String photofile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                        + File.separator + uuid + ".jpeg";
                photoUri = Uri.fromFile(new File(photofile));
                Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(getImageByCamera, takePhotoRequestCode);
                toggleInputKeyboard(!keyboardVisible);
                skipNextResume = true;
                break;
            case R.id.editor_keyboard_id:
                toggleInputKeyboard(!keyboardVisible);
                break;
            default:
                break;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // orientation holds the last recorded value, and any change hides the formatting bar. The
        // bar is shown again on the next keyboard-show event while the editor has focus.
        if (newConfig.orientation != orientation) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            }
            orientation = newConfig.orientation;
            hideEditorBar();
        }
    }


    @Subscribe
    public void onNoteReloadImage(NoteEvents.UrlPairEvent pair) {
        // Applied only while the fragment is visible; the editor receives the source URL paired
        // with its local URL.
        if (pair != null && isVisible() && !isDetached()) {
            String srcUrl = pair.getSrcUrl();
            String locUrl = pair.getLocUrl();
            LogUtils.debug(LOG_TAG, "onNoteReloadImage:" + pair.toString());
            folderBar.insertLink(srcUrl, locUrl);
        }
    }

    /**
     * Puts the window into or out of immersive (full-screen) mode. The editor leaves it, so the
     * window resizes for the keyboard and the editor bar can sit above it.
     */
    private void updateMode(boolean immersive) {
        if (getActivity() == null) {
            return;
        }
        if (immersive) {
            WindowUtils.enterImmersiveMode(getActivity().getWindow());
        } else {
            WindowUtils.exitImmersiveMode(getActivity().getWindow());
        }
    }

    /**
     * Always returns false. The silent flag is stored here because the save paths read it.
     */
    public boolean setEditorState(boolean isEditable, boolean isSilent) {
        richEditor.getNoteEditor().setEditorEnabled(isEditable);
        silent = isSilent;
        return false;
    }

    /**
     * autoCreate is the silent flag at the call site. A silent save falls back to the default
     * folder, while a user save shows a message and stops.
     */
    private boolean checkParentExists(boolean autoCreate) {
        boolean saveNote = true;
        if (!NoteDatabaseUtils.isNoteExist(BrowserDatabase.getInstance().getCurrentDatabase(), editNote.parentId)) {
            if (autoCreate) {
                Note rootNote = NoteUtils.getNoteOrDefaultFolder(BrowserDatabase.getInstance().getCurrentDatabase(), null, true);
                editNote.parentId = rootNote.noteId;
            } else {
                if (!isDetached()) {
                    SnackbarManager.getInstance().showTextResource(R.string.note_no_have_parent);
                }
                saveNote = false;
            }
        }
        return saveNote;
    }

    /**
     * Rejects content whose resources reach the single-save limit for the account level. Equality
     * counts as over: 10 MB against a 10 MB limit is refused, and the message shows the formatted
     * limit.
     */
    private boolean checkSizeLimit(final String content) {
        boolean saveNote;
        if (NoteCacheManager.getInstance().getResourceSize(content) >= NoteUtils.getSingleTrafficLimit(AccountManager.getInstance().getAccount().userLevel)) {
            if (!isDetached()) {
                String formatSize = FileUtils.formatFileSize(getContext(), NoteUtils.getSingleTrafficLimit(AccountManager.getInstance().getAccount().userLevel)).toString();
                SnackbarManager.getInstance().showText(String.format(getString(R.string.note_size_save_extra),
                        formatSize));
            }

            saveNote = false;
        } else {
            saveNote = true;
        }
        return saveNote;
    }

    /**
     * A new note always counts as changed. For an existing note with no conflict and the same
     * title, parent and (for entry type 1) URL, the uppercase MD5 of the content is compared with
     * the stored digest. Any metadata difference returns true without hashing.
     */
    private boolean isContentChanged(final String content) {
        boolean changed = true;
        if (!isNewNote() && editNote.conflictType == 0 && currentNote.title.equals(editNote.title)
                && currentNote.parentId.equals(editNote.parentId)
                && (currentNote.entryType != 1 || currentNote.summary.equals(editNote.summary))) {
            String newHash = CryptoUtils.md5HexBytes(content.getBytes()).toUpperCase();
            if (!NoteCacheManager.getInstance().isContentDifferent(currentNote.digest, newHash)) {
                changed = false;
            }
        }
        return changed;
    }

    @Subscribe
    public void onNoteSaveEvent(NoteEvents.IdEvent idEvent) {
        // The id event carries the editor's JSON save payload rather than a plain id.
        if (idEvent != null && isAdded() && editNote != null) {
            handleNoteSaveJson(idEvent.getId());
        }
    }

    /**
     * Cancels the pending timer. Then, on the async executor, it writes the metadata and the
     * resolved body to the temp cache and syncs the temp files into the database.
     */
    private void createNote(final String content) {
        final String userId = AccountManager.getInstance().getUserId();
        final SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        handler.removeMessages(COMMAND_SAVE_TEMP_NOTE);
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String filteredContent = NoteCacheManager.getInstance().resolveLocalImages(content);
                NoteCacheManager.getInstance().saveCurrentNote(userId, editNote);
                NoteCacheManager.getInstance().saveTempContentBody(userId, filteredContent, editNote.noteId);
                final boolean success = NoteCacheManager.getInstance().syncTempFiles(db, userId);
                if (success) {
                    // After a successful sync the row is re-read. A note with images goes to the
                    // image downloader; otherwise a sync is started.
                    editNote = NoteDatabaseUtils.queryNoteById(db, editNote.noteId);
                    String noteId = editNote != null ? editNote.noteId : "";
                    if (NoteResourceStore.getInstance().getImageUrlsInNote(userId, noteId).size() > 0) {
                        editNote.setUserId(userId);
                        NoteImageDownloader.getInstance().enqueueNote(editNote);
                    } else {
                        NoteSync.startSync(0L, false);
                    }
                }
                // Silent saves do not post their result.
                if (!silent) {
                    Message message = handler.obtainMessage();
                    message.what = COMMAND_SAVE_NOTE;
                    message.arg1 = success ? 1 : 0;
                    message.obj = editNote;
                    handler.sendMessage(message);
                }
                if (success) {
                    AppsFlyerManager.getInstance().trackClickEvent("appsflyer_tag_first_maxnote_create_note_success");
                }
            }
        });

    }

    /**
     * Follows the same steps as createNote, but skips the database sync when isContentChanged
     * finds no change and then only clears the draft.
     */
    private void updateNote(final String content, final String mainThreadContent) {
        final String userId = AccountManager.getInstance().getUserId();
        final SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        handler.removeMessages(COMMAND_SAVE_TEMP_NOTE);
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String filteredContent = NoteCacheManager.getInstance().resolveLocalImages(content);
                NoteCacheManager.getInstance().saveCurrentNote(userId, editNote);
                // When the resolved content equals the editor's backup, the loaded text is written
                // back, so the digest comparison is made on it.
                if (filteredContent.equals(mainThreadContent)) {
                    filteredContent = originalContent;
                }
                NoteCacheManager.getInstance().saveTempContentBody(userId, filteredContent, editNote.noteId);
                if (isContentChanged(filteredContent)) {
                    final boolean success = NoteCacheManager.getInstance().syncTempFiles(db, userId);
                    if (success) {
                        currentNote = NoteDatabaseUtils.queryNoteById(db, currentNote.noteId);
                        String id;
                        Note linkedNote = currentNote;
                        // For conflict type 3 with a source id, images are looked up under the
                        // source note's id.
                        if (currentNote.conflictType == 3 && !TextUtils.isEmpty(currentNote.conflictSrcId)) {
                            linkedNote = NoteDatabaseUtils.queryNoteById(db, currentNote.conflictSrcId);
                        }
                        id = linkedNote.noteId;
                        if (NoteResourceStore.getInstance().getImageUrlsInNote(userId, id).size() > 0) {
                            editNote.setUserId(userId);
                            NoteImageDownloader.getInstance().enqueueNote(editNote);
                        } else {
                            NoteSync.startSync(0L, false);
                        }

                    }

                    if (!silent) {
                        Message message = handler.obtainMessage();
                        message.what = COMMAND_SAVE_NOTE;
                        message.arg1 = success ? 1 : 0;
                        message.obj = NoteDatabaseUtils.queryNoteById(null, currentNote.noteId);
                        handler.sendMessage(message);
                    }
                } else {
                    // For unchanged content, silent or detached saves stop here. Otherwise the
                    // draft is cleared on the UI thread and the activity is refreshed.
                    if (!isAdded() || silent) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NoteCacheManager.getInstance().deleteCurrentNote(userId);
                            NoteCacheManager.getInstance().deleteTempNoteFile(userId, editNote.noteId);
                            ((PageCallback) (getActivity())).notifyUpdate();
                        }
                    });
                }

            }
        });

    }

    /**
     * Expects the keys title, url, temp, content and content_bak. A missing key throws
     * JSONException, which is printed, and nothing is saved. An empty title becomes the default
     * title string before anything else happens.
     */
    public void handleNoteSaveJson(String json) {
        if (editNote != null) {
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(json);
                String title = jsonObject.getString("title").trim();
                String url = jsonObject.getString("url").trim();
                boolean isTemp = jsonObject.getBoolean("temp");
                final String content = jsonObject.getString("content");
                final String mainThreadContent = jsonObject.getString("content_bak");
                if (TextUtils.isEmpty(title)) {
                    title = getString(R.string.note_new_title_empty);
                }

                // The title is set before the URL check, so a rejected save still leaves the new
                // title on editNote.
                editNote.title = title;
                // Entry type 1 needs a URL. An empty one stops a user save with a message, while a
                // temporary or silent save goes on with the previous summary.
                if (editNote.entryType == 1) {
                    if (TextUtils.isEmpty(url)) {
                        if (!isTemp && !silent) {
                            if (!isDetached()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SnackbarManager.getInstance().showTextResource(com.mx.garralia.R.string.note_url_no_empty);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        editNote.summary = url;
                    }

                    // Temporary saves only refresh the cache copy and skip the folder and size
                    // checks.
                    if (isTemp) {
                        this.saveEditedNote(content, mainThreadContent, AccountManager.getInstance().getUserId());
                        return;
                    }
                } else {
                    if (isTemp) {
                        this.saveEditedNote(content, mainThreadContent, AccountManager.getInstance().getUserId());
                        return;
                    }
                }

                FlurryAnalytics.logEvent("note_edit_save");
                // Each check shows its own message on failure, and the note is then left unsaved.
                if (checkParentExists(silent) && checkSizeLimit(content)) {
                    if (isNewNote()) {
                        createNote(content);
                    } else {
                        updateNote(content, mainThreadContent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Subscribe
    public void onNoteSelectEvent(NoteEvents.EmptyEvent event) {
        if (event != null && isAdded()) {
            toggleInputKeyboard(false);
            if (isNewNote()) {
                // Passes the tag "NoteEditFragment", which equals LOG_TAG, so the reply is
                // accepted by onParentFolderSelected. Create or edit mode follows isNewNote.
                NoteLauncher.openNoteEditor(getActivity(), editNote, null, "NoteEditFragment", FolderChooserFragment.TYPE_CREATE);
            } else {
                NoteLauncher.openNoteEditor(getActivity(), editNote, null, "NoteEditFragment", FolderChooserFragment.TYPE_EDIT);
            }

        }
    }

    @Subscribe
    public void onNoteEditorImgClickEvent(NoteEvents.NameEvent event) {
        if (event == null || !isAdded()) {
            return;
        }
        // Focus handling applies only from Jelly Bean on, as NoteUtils reports it.
        if (NoteUtils.isJellyBeanOrLater()) {
            folderBar.focusEditor();
            LogUtils.debug(LOG_TAG, "NoteEditorImgClickEvent:keyboard:" + keyboardVisible);
        }
    }

    @Subscribe
    public void onNoteEditorFocusEvent(NoteEvents.LabelEvent event) {
        if (event != null && isAdded() && NoteUtils.isJellyBeanOrLater()) {
            String type = event.label;
            this.focusedField = type;
            LogUtils.info(LOG_TAG, "onNoteEditorFocusEvent:" + type + "  keyboard:" + keyboardVisible);
            // Editor focus shows the bar at once when the keyboard is up; otherwise it opens the
            // keyboard and leaves the bar to onSoftInputChanged. Title and url focus remove the
            // bar and stretch the content, and other labels are stored but do nothing here.
            if (!type.equals("title") && !type.equals("url")) {
                if (type.equals("editor")) {
                    int barHeight = this.getResources().getDimensionPixelSize(R.dimen.note_editor_bar_height);
                    richEditor.getNoteEditor().setEditBarHeight(barHeight);
                    if (keyboardVisible) {
                        showEditorBar();
                    } else {
                        toggleInputKeyboard(true);
                    }
                }
            } else {
                if (isEditorBarShowing()) {
                    editorBarPopup.dismiss();
                    adjustContentHeightForBar();
                }
            }
        }
    }

    @Subscribe
    public void onNoteEditorCommandSateEvent(NoteEvents.TitleEvent event) {
        if (event != null && isAdded() && editorBar != null) {
            // Button states follow the command-state text the editor reports.
            editorBar.setCommandState(event.text);
        }
    }

    @Subscribe
    public void onSoftInputChanged(SoftInputModeEvent softInputModeEvent) {
        if (!isVisible() || !isAdded() || !NoteUtils.isJellyBeanOrLater()) {
            return;
        }
        int softAction = softInputModeEvent.getAction();
        // The keyboard height goes to the popup so it can sit just above the keyboard. The bar is
        // shown only when editor text has focus, and the editor then scrolls by the bar height.
        if (softAction == SoftInputModeEvent.ACTION_SHOW) {
            keyboardVisible = true;
            LogUtils.debug(LOG_TAG, "onSoftInputChanged:" + this.focusedField + " height:" + softInputModeEvent.getSoftInputHeight() + " editorBar:" + isEditorBarShowing());
            editorBarPopup.setSoftInputHeight(softInputModeEvent.getSoftInputHeight());
            if (focusedField.equals("title") || focusedField.equals("url")) {
                hideEditorBar();
            } else {
                showEditorBar();
                int barHeight = this.getResources().getDimensionPixelSize(R.dimen.note_editor_bar_height);
                folderBar.adjustScrollForEditBar(barHeight);
            }

        } else if (softAction == SoftInputModeEvent.ACTION_HIDE) {
            // When the keyboard hides, the bar goes and the content returns to MATCH_PARENT
            // height.
            if (isEditorBarShowing()) {
                hideEditorBar();
            }
            resetEditorLayoutHeight();
            keyboardVisible = false;
        }
        LogUtils.debug(LOG_TAG, "onSoftInputChanged mEditorBar is visible " + isEditorBarShowing());
    }

    @Override
    public void onBackStackVisible() {

    }

    @Override
    public boolean consumeBackPress() {
        boolean handled = false;
        LogUtils.debug(LOG_TAG, "handlerBackPress");
        // The first back press only closes the keyboard; returning true tells the caller the press
        // was used.
        if (keyboardVisible) {
            toggleInputKeyboard(false);
            handled = true;
        }

        return handled;
    }

    /**
     * Rechecked on every call, so code that reassigns currentNote changes the answer.
     */
    private boolean isNewNote() {
        return currentNote == null;
    }

    /**
     * 显示编辑栏
     */
    private void showEditorBar() {

        // Dismissed first so the popup is shown again at a position computed for the current
        // keyboard height.
        if (editorBarPopup.isShowing()) {
            editorBarPopup.dismiss();
        }
        if (editorBar == null) {
            editorBar = new NoteEditorBar(getContext());
            editorBar.setNoteEditorBarListener(new NoteEditorBar.CommandListener() {
                @Override
                public void onCommand(int command) {
                    onEditorToolClick(command);
                }
            });
        }

        editorBarPopup.setBackground(getContext().getResources().getDrawable(com.mx.garralia.R.drawable.translucent));
        editorBarPopup.setContentView(editorBar);
        editorBarPopup.setWidth(ScreenUtils.getScreenWidth(getContext()));
        editorBarPopup.setHeight(ApplicationHolder.getDimensionPixel(com.mx.garralia.R.dimen.note_editor_bar_height));
        // The y offset is computed by the popup from the decor view.
        editorBarPopup.show(getActivity().getWindow().getDecorView(), 0, 0, editorBarPopup.computeOffsetY(getActivity().getWindow().getDecorView()));
        resetEditorLayoutHeight();
    }


    /**
     * Undoes adjustContentHeightForBar by filling the parent again.
     */
    private void resetEditorLayoutHeight() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) richEditor.getContentView().getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            richEditor.getContentView().setLayoutParams(params);
        }
    }

    /**
     * Removes the bar's height from the editor and grows the content view by it. A content view
     * measured at 1,500 px with a 120 px bar becomes 1,620 px.
     */
    private void adjustContentHeightForBar() {
        richEditor.getNoteEditor().setEditBarHeight(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) richEditor.getContentView().getLayoutParams();
        if (params != null) {
            LogUtils.debug(LOG_TAG, richEditor.getMeasuredHeightAndState() + "  " + richEditor.getContentView().getMeasuredHeightAndState());
            params.height = getResources().getDimensionPixelSize(R.dimen.note_editor_bar_height) +
                    richEditor.getContentView().getMeasuredHeight();
            richEditor.getContentView().setLayoutParams(params);
        }
    }

    private void hideEditorBar() {
        if (isEditorBarShowing()) {
            editorBarPopup.dismiss();
        }
    }

    private boolean isEditorBarShowing() {
        return editorBarPopup != null && editorBarPopup.isShowing();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment gives up the bar space, as onPause does.
        if (hidden) {
            adjustContentHeightForBar();
        }
    }
}
