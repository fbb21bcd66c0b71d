/*
 * Shows one note read-only, with toolbar and popup actions that change with whether the note sits
 * in the trash and with its conflict type, plus sharing through a server round trip. initToolbar
 * reads the note from the fragment arguments and calls loadNote. loadNote re-reads the note on a
 * background thread and then calls initBrowsingNote, which picks cached content, an offline
 * placeholder or a download. It also starts loadFolderInfo, whose result reaches updateToolbar
 * through a NoteHandler message. Otto subscribers react to note changes, image reloads, sync
 * events and folder choices. currentNote, the parent-folder field note and the resumed flag are
 * shared between the UI thread and background tasks.
 */
package com.mx.garralia.note.note;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.config.AppsFlyerManager;
import com.mx.garralia.config.DialogFactory;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.menu.MxPopupMenu;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.note.listener.MainThreadRunner;
import com.mx.garralia.note.note.listener.OperationResult;
import com.mx.garralia.note.note.listener.ResultCallback;
import com.mx.garralia.note.sync.AttachmentResult;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.sync.NoteSyncHelper;
import com.mx.garralia.note.ui.NoteRichEditor;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.utils.WindowUtils;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.garralia.widget.imagegallery.ImageGalleryInfo;
import com.mx.garralia.widget.imagegallery.MxGalleryDialogFragment;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class NoteBrowsingFragment extends NoteContentFragment {

    /**
     * Also passed as the caller tag to openNoteEditor for the move-folder item. Its text matches
     * the literal tag given to confirmRestore and checked in onParentFolderSelected.
     */
    private static final String LOG_TAG = "NoteBrowsingFragment";
    /**
     * Rebuilt on each showPopupMenu call and kept so onConfigurationChanged can dismiss a menu
     * that is still open.
     */
    private MxPopupMenu popupMenu;
    /**
     * True while the fragment is not hidden, as set in onHiddenChanged. Image clicks open the
     * gallery only while it is true.
     */
    private boolean displayed = true;
    /**
     * Comes from the "search_keyword" argument and is cleared by onNoteChangeEvent. An empty value
     * makes a trash restore remove the list item; a non-empty value makes it finish the activity.
     */
    private String searchKeyword;
    /**
     * Each showProgressDialog call replaces this dialog, so dismissProgressDialog only closes the
     * latest one.
     */
    MxAlertDialog progressDialog;
    /**
     * Created in initToolbar on the thread that runs it. Background tasks in loadFolderInfo,
     * reloadNote and onParentFolderSelected post back through it, so it must exist before any of
     * them run.
     */
    private Handler handler;
    /**
     * Set in onResume and cleared in onPause. The share background loop reads it to keep polling
     * only while the page is in front.
     */
    private boolean resumed = false;
    /**
     * Cleared before the share sync starts and set by onSyncEvent for the matching sync id. The
     * share loop gives up after about 30 seconds only once this is set.
     */
    private boolean syncEventReceived = false;
    /**
     * Worked out in initBrowsingNote from the note's parentId. It selects the toolbar icons, the
     * popup items and what toolbar ids 1, 2 and 3 do.
     */
    private boolean inTrash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }
    
    @Override
    public View createContentView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createContentView2(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);        
    }

    /**
     * The editor is built with its flag false for browsing. folderBar is the editor view inside
     * it, and later content, title, keyword and link calls all go through folderBar.
     */
    @Override
    protected View createContentView() {
        richEditor = new NoteRichEditor(getActivity(),false);
        folderBar = richEditor.getNoteEditor();
        return richEditor;
    }

    @Override
    public void onToolbarCreated(MxToolBar toolbar) {
        super.onToolbarCreated(toolbar);
        // Navigation taps ask the host to update. The host activity must implement PageCallback,
        // or the cast throws ClassCastException.
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PageCallback)getActivity()).notifyUpdate();
            }
        });
    }
    
    
    @Override
    public void onToolbarItemClick(int id, View v) {
        super.onToolbarItemClick(id, v);
        
        // Runs before every toolbar action. A note deleted meanwhile, for example by a sync, shows
        // a snackbar, notifies the page callback and skips the action.
        if (!checkNoteExists()) {
            return;
        }
        
        // The ids match the addMenuItem calls in updateToolbar. Id 2 is the trash delete icon in
        // the trash, the clear-trash icon for conflict type 4, and otherwise the edit icon. Id 3
        // is the conflict confirm or restore icon. Id 1 is info in the trash, else the popup menu.
        switch (id) {
            case 2:
                if(inTrash) {
                    NoteDialogs.confirmClearTrash(getActivity(), currentNote, new ResultCallback() {
                        @Override
                        public void onResult(OperationResult res) {
                            if (res.isSuccess()) {
                                // The list is told to drop this note before the host updates, so
                                // it no longer lists a cleared note.
                                BusProvider.getInstance().post(new NoteEvents.RemoveItemEvent(currentNote.noteId));
                                ((PageCallback)getActivity()).notifyUpdate();
                            }
                        }
                    });
                } else if(currentNote.conflictType == 4) {
                    NoteDialogs.confirmDelete(getActivity(), currentNote, new ResultCallback() {
                        @Override
                        public void onResult(OperationResult res) {
                            if (res.isSuccess()) {
                                ((PageCallback)getActivity()).notifyUpdate();
                            }
                        }
                    });
                } else {
                    NoteLauncher.openNoteDetail(getActivity(), currentNote);
                }
                break;
            case 3:
                if(currentNote.conflictType != 0 && currentNote.conflictType == 4) {
                    // Resolves the conflict. saveNote clears the conflict state in the database in
                    // the background, and the toolbar and local conflictType change at once
                    // without waiting for it.
                    saveNote(currentNote);
                    if (inTrash) {
                        getToolbar2().getLeftMenu().setImageDrawable(
                                SkinLoader.getInstance().getDrawable(R.drawable.note_sideslip_trash_restore_img_selector));
                    } else {
                        getToolbar2().getMiddleMenu().setImageDrawable(
                                SkinLoader.getInstance().getDrawable(R.drawable.note_edit_img_selector));
                        // Outside the trash the confirmed note goes back to normal browsing. The
                        // middle item becomes the edit icon, the left item is hidden, the folder
                        // bar returns, and the note is re-read synchronously on this thread.
                        getToolbar2().getLeftMenu().setVisibility(View.INVISIBLE);
                        showFolderBar();
                        currentNote = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(), 
                                currentNote.noteId);
                    }
                    currentNote.conflictType = 0;
                    updateConflictView(0);
                } else if(inTrash) {
                    NoteDialogs.confirmRestore(getActivity(), currentNote, "NoteBrowsingFragment");
                } 
                break;
             case 1:
                 if(inTrash) {
                     NoteDialogs.showNoteInfo(getActivity(), currentNote);
                 } else {
                     showPopupMenu();
                 }
                 break;
             default:                 
                 break;
        }
    }

    
    /**
     * handler is created before loadNote is called, because loadNote leads through
     * initBrowsingNote to loadFolderInfo, which sends its result through handler. Without a "note"
     * argument nothing is loaded.
     */
    @Override
    protected void initToolbar() {
        super.initToolbar();
        LogUtils.warn(LOG_TAG, "initData");
        handler = new NoteHandler();
        Bundle bd = getArguments();
        if(bd != null) {
            currentNote = bd.getParcelable("note");
            if(currentNote != null) {
                searchKeyword = bd.getString("search_keyword", null);
                loadNote();
            }
        }
    }
    
    /**
     * Re-reads the note by id off the UI thread, so what is shown comes from the database and not
     * from the parcelled copy. If the row is missing or has status 3, the host is notified in
     * place of showing it; otherwise initBrowsingNote runs through runIfAdded.
     */
    private void loadNote() {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                currentNote = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(),
                        currentNote.noteId);
                runIfAdded(new Runnable() {
                    @Override
                    public void run() {
                        if (currentNote != null && currentNote.status != 3) {
                            initBrowsingNote();
                        } else {
                            ((PageCallback)getActivity()).notifyUpdate();
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Chooses among three paths. A note that canMoveNote rejects for this user shows its cached
     * content at once. With no network the page shows the offline container, disables edit, hides
     * the editor and returns early. Otherwise downloadNoteContent fetches the content. Each path
     * calls loadFolderInfo exactly once.
     */
    private void initBrowsingNote() {
        LogUtils.info(LOG_TAG, "initBrowsingNote");
        if(currentNote != null) {
            inTrash = TrashDbHelper.isInTrash(currentNote.parentId);
            if (!inTrash) {
                // Open analytics are logged only for notes outside the trash.
                FlurryAnalytics.logEvent("note_open");
                AppsFlyerManager.getInstance().trackFirstClickEvent("appsflyer_tag_first_maxnote_look_up_note_detail");
            }
            if (!NoteUtils.canMoveNote(currentNote, AccountManager.getInstance().getUserId())) {
                contentContainer.setVisibility(View.VISIBLE);
                noNetworkContainer.setVisibility(View.GONE);
                if (!inTrash) {
                    getToolbar2().getMiddleMenu().setEnabled(true);
                }
                onDownloadSucceeded();
            } else if (!NetworkUtils.isNetworkAvailable()) {
                contentContainer.setVisibility(View.GONE);
                noNetworkContainer.setVisibility(View.VISIBLE);
                // The offline path calls updateToolbar here at once. loadFolderInfo still posts
                // COMMAND_INIT_COMPLETED, which runs updateToolbar again once the folder is
                // loaded.
                updateToolbar();
                if (!inTrash) {
                    getToolbar2().getMiddleMenu().setEnabled(false);
                }
                loadFolderInfo(BrowserDatabase.getInstance().getCurrentDatabase());
                richEditor.onHiddenChanged(true);
                return;
            } else {
                downloadNoteContent();
            }
            loadFolderInfo(BrowserDatabase.getInstance().getCurrentDatabase());
        }
    }
    
    @Override
    protected void onDownloadFailed() {
        super.onDownloadFailed();
    }
    
    /**
     * Runs on a background thread. It sets the inherited note field to the parent folder when
     * parentId is non-empty; otherwise note keeps its earlier value. Then it signals the handler
     * so updateToolbar can use the folder.
     */
    private void loadFolderInfo(final SQLiteDatabase database) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if(!TextUtils.isEmpty(currentNote.parentId)) {
                    note = NoteDatabaseUtils.queryNoteById(database, currentNote.parentId);
                }
                
                // Notes in the trash also remember the note they are linked to
                if (note != null && inTrash && "00000002-0000-0000-0000-000000000000".equals(note.noteId)) {
                    parentNote = NoteDatabaseUtils.queryNoteById(database, currentNote.linkId);
                }
                // The message is sent even when no folder row was found, so the toolbar is always
                // built.
                handler.sendEmptyMessage(COMMAND_INIT_COMPLETED);
            }
        });
    }
    
    /**
     * event.name carries the src of the clicked image. The gallery opens only while the fragment
     * is displayed and added.
     */
    @Subscribe
    public void onNoteEditorImgClickEvent(NoteEvents.NameEvent event) {
        if (event != null && displayed && isAdded()){
            MxGalleryDialogFragment.showGallery(buildGalleryInfos(event.name), false, "note_gallery");
        }
    }    
    
    /**
     * Makes one gallery entry for each image URL the resource store lists for this user and note,
     * in list order. Each entry's index is its position, and its title and url are the URL itself.
     * localPath is filled only when the store knows a resource id. A null list gives an empty
     * gallery. With three URLs and a click on the second, only the entry with index 1 has
     * isInitial true.
     */
    private ArrayList<ImageGalleryInfo> buildGalleryInfos(String src) {
        ArrayList<ImageGalleryInfo> imageGalleryInfos = new ArrayList<>();
        List<String> imgUrls = NoteResourceStore.getInstance().getImageUrlsInNote(
                AccountManager.getInstance().getUserId(), currentNote.noteId);
        if(imgUrls != null) {
            for(int i = 0; i < imgUrls.size(); i++) {              
                String url = imgUrls.get(i);
                ImageGalleryInfo imageInfo = new ImageGalleryInfo();
                imageInfo.title = url;
                imageInfo.index = i;
                imageInfo.preferNetwork = false;
                imageInfo.url = url;
                imageInfo.isInitial = isImageMatch(src,url);
                String resourceId = NoteResourceStore.getInstance().getResourceId(url);
                if(!TextUtils.isEmpty(resourceId)) {
                    imageInfo.localPath = NoteResourceStore.getInstance().getImagePath(resourceId);
                }
                imageGalleryInfos.add(imageInfo);
            }
        }
        
        return imageGalleryInfos;
    }
    
    /**
     * Remote URLs, meaning any that start with "http" including https, match when the clicked src
     * contains the URL's resource id. Other URLs must equal the src exactly. For example, if
     * getResourceId returns R for a remote URL and the clicked src contains R, that entry opens
     * first.
     */
    private boolean isImageMatch(String targetUrl, String url) {
        boolean match;
        if(url.startsWith("http")) {
            String id = NoteResourceStore.getInstance().getResourceId(url);
            // A null or empty clicked src never matches a remote URL.
            match = !TextUtils.isEmpty(targetUrl) && targetUrl.contains(id);
        } else {
            match = TextUtils.equals(targetUrl, url);
        }
        return match;
    }
    
    /**
     * The folder bar shows only outside the trash and without conflict type 4. Three cases set up
     * the items. Conflict type 4 outside the trash gets confirm (3), more (1) and clear-trash (2).
     * In the trash it gets restore (3), info (1) and delete (2). In all other cases id 3 is
     * removed and it gets edit (2) and more (1).
     */
    private void updateToolbar() {
        if (!inTrash && currentNote.conflictType != 4) {
            showFolderBar();
        } else {
            hideFolderBar();
        }
        
        updateConflictView(currentNote.conflictType);
        setToolbarTitle(getString(R.string.note_browsing_title));
        getToolbar2().scheduleWidthCheck();
        // On phones the title is lined up to the left of the right-hand container; tablets keep
        // the default layout.
        if(!AppEnvironment.getInstance().isTablet()) {
            alignTitleLeftOfRightContainer();
        }
        
        updateFolderName();
        if (currentNote != null) {
            folderBar.setTitle(currentNote.title);
        }
        
        if(currentNote.conflictType == 4) { 
            getToolbar2().addMenuItem(3, 
                    R.drawable.note_conflict_confirm_img_selector, 0);
        } else if (inTrash) {
            getToolbar2().addMenuItem(3, 
                    R.drawable.note_sideslip_trash_restore_img_selector, 0);
        } else {
            getToolbar2().removeMenuItem(3);
            getToolbar2().addMenuItem(2, 
                    R.drawable.note_edit_img_selector, 0);
        }
        
        if (inTrash) {
            getToolbar2().addMenuItem(1,
                    R.drawable.note_menu_info_img_selector, 0);
            getToolbar2().addMenuItem(2,
                    R.drawable.note_sideslip_trash_delete_img_selector, 0);
        } else {
            getToolbar2().addMenuItem(1,
                    R.drawable.note_menu_more_img_selector, 0);
            if (currentNote.conflictType == 4) {
                getToolbar2().addMenuItem(2,
                        R.drawable.note_clear_trash_img_selector, 0);
            }
        }
    }
    
    @Override
    protected void onDownloadSucceeded() {
        // Content comes from NoteCacheManager by user id and note id, whether it was cached before
        // or just downloaded.
        super.onDownloadSucceeded();
        String content = NoteCacheManager.getInstance().getContentText(
                AccountManager.getInstance().getUserId(), currentNote.noteId);
        if(TextUtils.isEmpty(content)) {
            // An empty cache entry is swapped for a single empty paragraph, so the editor is
            // always given some HTML.
            content = "<p></br></p>";
        }
        // The search keyword is handed to the editor before the content is set.
        folderBar.setKeyWord(searchKeyword);
        folderBar.setContent(content);
        folderBar.setNoteId(currentNote.noteId);
    }
    
    /**
     * Builds a new menu each time from the note's current state. Outside the trash it always
     * offers create note. Without conflict type 4 it adds the quick-link toggle, move, share and
     * move to trash. Search and info are always added. It then places the menu under the toolbar.
     */
    private void showPopupMenu() {
        
        popupMenu = null;
        popupMenu = new MxPopupMenu(getActivity(), R.drawable.note_popup_menu_bg,
                R.layout.note_popup_menu_item_layout);
        popupMenu.setDividerColor(R.color.gray);
        
        if (BrowserSettings.getInstance().immersiveMode) {
            WindowUtils.setImmersive(popupMenu.getContentView());
        } else {
            WindowUtils.clearImmersive(popupMenu.getContentView());
        }
        if (!inTrash) {
            popupMenu.addTextItem(COMMAND_MENU_CREATE_NOTE_ITEM, R.drawable.note_popmenu_create_note_icon, getString(R.string.note_new_title)).addDivider();
            if(currentNote.conflictType != 4) {
                // The quick-link label and icon follow hasFileId, so the item offers removal when
                // a file id exists and adding when it does not.
                if(NoteUtils.hasFileId(currentNote)) {
                    popupMenu.addTextItem(COMMAND_MENU_SET_LINK, R.drawable.note_sideslip_fav_selected_img, getString(R.string.note_cancel_quick_msg)).addDivider();
                } else {
                    popupMenu.addTextItem(COMMAND_MENU_SET_LINK, R.drawable.note_menu_set_quick_icon_normal, getString(R.string.note_add_quick_msg)).addDivider();
                }
                
                popupMenu.addTextItem(COMMAND_MENU_MOVE_FOLDER, R.drawable.note_popmenu_move_icon, getString(R.string.note_move_folder)).addDivider();
                popupMenu.addTextItem(COMMAND_MENU_NOTE_SHARE, R.drawable.note_popmenu_share_icon, getString(R.string.common_share)).addDivider();
                popupMenu.addTextItem(COMMAND_MENU_MOVE_TRASH_ITEM, R.drawable.note_popmenu_delete_icon, getString(R.string.note_move_trash_message)).addDivider();
            }            
        }
        
        popupMenu.addTextItem(COMMAND_MENU_SEARCH_ITEM, R.drawable.note_popmenu_search_icon, getString(R.string.common_search)).addDivider();
        popupMenu.addTextItem(COMMAND_MENU_NOTE_INFO_ITEM, R.drawable.note_popmenu_note_info_icon, getString(R.string.note_info_title));
        popupMenu.setMenuListener(new MxPopupMenu.MxMenuListener() {
            @Override
            public void onMenuShow() {}

            @Override
            public void onMenuDismiss() {}
            
            @Override
            public void onMenuItemClick(int itemId, View view) {
                // The note may have been deleted by a sync while the menu was open, so its
                // existence is checked again before any action.
                if (!checkNoteExists()) {
                    return;
                }
                if (itemId == COMMAND_MENU_NOTE_INFO_ITEM) {
                    NoteDialogs.showNoteInfo(getActivity(), currentNote);
                } else if (itemId == COMMAND_MENU_SEARCH_ITEM) {
                    // Online-anonymous users get an alert in place of the search page.
                    if (!AccountManager.getInstance().isOnlineAnonymous()) {
                        NoteLauncher.openNoteSearchPage(getActivity());
                    } else {
                        DialogFactory.getInstance().showAlertById(getActivity(), R.string.note_search_guest_tip);
                    }
                } else if (itemId == COMMAND_MENU_SET_QUICK_ITEM) {
                    toggleQuickAccess();
                } else if (itemId == COMMAND_MENU_CREATE_NOTE_ITEM) {
                    // New notes are created in the folder that holds the note on screen.
                    NoteLauncher.openNotesInFolder(getActivity(), currentNote.parentId);
                    FlurryAnalytics.logEvent("note_new_create_in_info");
                } else if(itemId == COMMAND_MENU_MOVE_TRASH_ITEM) {
                	NoteDialogs.confirmDelete(getActivity(), currentNote, new ResultCallback() {
                		
						@Override
						public void onResult(OperationResult res) {
							if (res.isSuccess()) {
								((PageCallback) getActivity()).notifyUpdate();
							}
						}
					});
                } else if(itemId == COMMAND_MENU_MOVE_FOLDER) {
                    NoteLauncher.openNoteEditor(NoteBrowsingFragment.this.getContext(), 
                            NoteBrowsingFragment.this.currentNote, null, LOG_TAG, FolderChooserFragment.TYPE_EDIT);
                } else if(itemId == COMMAND_MENU_SET_LINK) {
                    toggleQuickAccess();
                } else if(itemId == COMMAND_MENU_NOTE_SHARE) {
                    shareNote(currentNote);
                    UeipAnalytics.getInstance().sendEvent(EventBuilder.create()
                            .withDataType("ui")
                            .withPageType("molebox")
                            .withModule("shareclick"));
                }
            }

        });

        // The horizontal offset uses a larger dimension on tablets.
        int xPadding = (int)getContext().getResources().getDimension(R.dimen.common_s);
        if (AppEnvironment.getInstance().isTablet()) {
            xPadding = (int) getContext().getResources().getDimension(R.dimen.common_s3);
        }
        
        // On an immersive tablet the menu is placed inside the centred dialog-width area. For
        // example, with screen width 1600 and dialog width 800, 400 is added to xPadding. In
        // landscape 2560x1600 with a 50 px status bar, width is 1600 − 100 = 1500, so yPadding is
        // (1600 − 1500) / 2 = 50.
        if (BrowserSettings.getInstance().immersiveMode && AppEnvironment.getInstance().isTablet()) {
            int width;
            Point portrait = ScreenUtils.getScreenSize(getContext());
            if (portrait.x < portrait.y) {
                width = portrait.x;
            } else {
                width = portrait.y - ScreenUtils.getStatusBarHeight(getContext()) * 2;
            }
            int standardWidth = getContext().getResources()
                    .getDimensionPixelSize(R.dimen.activity_dialog_width);
            xPadding += ((ScreenUtils.getScreenWidth(getContext()) - standardWidth) / 2);
            int yPadding = (ScreenUtils.getScreenHeight(getContext()) - width) / 2;
            popupMenu.showAtView(this.getToolbar2(), xPadding, yPadding);
        } else {
            popupMenu.showAtView(this.getToolbar2(), xPadding, 0);
        }
    }
    
    /**
     * Flips the quick-access link: true adds it when the note has no file id, false removes it
     * when it has one. Either way the callback re-reads currentNote, so the next popup shows the
     * new state; the result is not inspected.
     */
    private void toggleQuickAccess() {
        if(NoteUtils.hasFileId(currentNote)) {
            NoteUtils.updateLinkAsync(currentNote, false, new ResultCallback() {
                @Override
                public void onResult(OperationResult res) {
                    currentNote = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(),
                            currentNote.noteId);
                }
            });
        } else {
            NoteUtils.updateLinkAsync(currentNote, true, new ResultCallback() {
                @Override
                public void onResult(OperationResult res) {
                    currentNote = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(),
                            currentNote.noteId);
                }
            });
        }
    }

    /**
     * Restores a trashed note into targetFolderId on a background thread. Callers do not wait for
     * it to finish.
     */
    private void moveNoteToFolder(final Note note,final String targetFolderId) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                TrashDbHelper.restoreNote(BrowserDatabase.getInstance().getCurrentDatabase(), note, targetFolderId);
            }
        });
    }
    
    /**
     * Called when the fragment is shown again. It re-reads the note and its parent folder off the
     * UI thread, then posts COMMAND_REFERESH_NOTE. Nothing is posted if the note row is gone, so
     * the old view stays.
     */
    private void reloadNote() {
        LogUtils.info(LOG_TAG, "reloadNote");
        if(currentNote != null) {
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    currentNote = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(),
                            currentNote.noteId);
                    if(currentNote != null) {
                        note = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(),
                                currentNote.parentId);
                        handler.sendEmptyMessage(COMMAND_REFERESH_NOTE);
                    }
                }
            });
        }
    }
    
    /**
     * Checks the database synchronously on the caller's thread. A missing note shows a snackbar,
     * tells the host to update and returns false, so the caller should stop.
     */
    private boolean checkNoteExists() {
        if (!NoteDatabaseUtils.isNoteExist(BrowserDatabase.getInstance().getCurrentDatabase(), currentNote.noteId)) {
            SnackbarManager.getInstance().showTextResource(R.string.note_sync_has_deleted);
            ((PageCallback)getActivity()).notifyUpdate();
            return false;
        }
        return true;
    }
    
    /**
     * Clears the conflict flag of the given note in the database on a background thread.
     * MainThreadRunner then delivers the result, and clearConflict runs on the currentNote field
     * as it stands at that moment, whatever the result.
     */
    private void saveNote(final Note note) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean result = NoteDbHelper.setConflictState(BrowserDatabase.getInstance().getCurrentDatabase(),
                        note, false);
                MainThreadRunner.notifyResult(new ResultCallback() {
                    @Override
                    public void onResult(OperationResult res) {
                        clearConflict(currentNote);
                    }
                }, new OperationResult(result));
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.info(LOG_TAG, "hidden:" + hidden);
        // Becoming visible re-reads the note, since it may have changed while hidden.
        if (!hidden) {
            reloadNote();
            displayed = true;
        } else {
            displayed = false;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup's offsets come from screen size, so an open menu is dismissed when the
        // orientation changes. The stored orientation is updated either way.
        if (newConfig.orientation != this.orientation) {
            if (popupMenu != null && popupMenu.isShowing()) {
                popupMenu.dismiss();
            }
        }
        orientation = newConfig.orientation;
    }    
    
    /**
     * Runs background results on the handler's thread. COMMAND_REFERESH_NOTE redraws content and
     * conflict state, and updates folder name and title only while added. COMMAND_INIT_COMPLETED
     * rebuilds the toolbar only while added. Other codes are ignored.
     */
    class NoteHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case COMMAND_REFERESH_NOTE:
                    onDownloadSucceeded();
                    updateConflictView(currentNote.conflictType);
                    if(isAdded()) {
                        updateFolderName();
                        if (currentNote != null) {
                            folderBar.setTitle(currentNote.title);
                        }
                    }
                    break;
                case COMMAND_INIT_COMPLETED:
                    if (isAdded()) {
                        updateToolbar(); 
                    }                    
                    break;
            }
        }
    }
    
    /**
     * Switches to the note carried by the event without re-reading the database. The search
     * keyword is reset to empty and the conflict label hidden before initBrowsingNote rebuilds the
     * page.
     */
    @Subscribe
    public void onNoteChangeEvent(NoteEvents.NoteEvent event) {
        if(event != null && event.getNote() != null) {
            currentNote = event.getNote();
            searchKeyword = "";
            hideConflictLabel();
            initBrowsingNote();
        }
    }
    
    /**
     * Swaps an image source in the editor by inserting a link from src to loc, only while the
     * fragment is visible and attached.
     */
    @Subscribe
    public void onNoteReloadImage(NoteEvents.UrlPairEvent event) {
        if(event != null && isVisible() && !isDetached()) {
            String src = event.getSrcUrl();
            String loc = event.getLocUrl();
            LogUtils.warn(LOG_TAG,"onNoteReloadImage:" + event.toString());
            folderBar.insertLink(src, loc);
        }
    }
    
    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        LogUtils.warn(LOG_TAG, "onSyncEvent");
        if(event == null) {
            LogUtils.warn(LOG_TAG,"event == null");
        } else {
            LogUtils.info(LOG_TAG,"SyncEvent:" + event.toString());
            // Only this sync id is handled. The flag is set even when the page is not visible, so
            // a share poll in the background still sees it.
            if(event.getSyncId() == 8388632) {
                syncEventReceived = true;
                if (isVisible()) {
                    SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                    if (NoteDatabaseUtils.isNoteExist(db, currentNote.noteId)) {
                        Note temp = NoteDatabaseUtils.queryNoteById(db, currentNote.noteId);
                        // A changed orderIndex is the only sign taken that the note changed. An
                        // equal value leaves the page as it is.
                        if (temp.orderIndex != currentNote.orderIndex) {
                            // If the sync turned this note into a conflict type 3 copy while the
                            // shown note was not one, the page switches to the note at
                            // conflictSrcId.
                            if (temp.conflictType == 3
                                    && currentNote.conflictType != 3) {
                                currentNote = NoteDatabaseUtils.queryNoteById(db, temp.conflictSrcId);
                            } else {
                                currentNote = temp;
                            }
                            
                            initBrowsingNote();
                        }
                    } else {
                        SnackbarManager.getInstance().showTextResource(R.string.note_sync_has_deleted);
                        ((PageCallback)getActivity()).notifyUpdate();
                    }
                }
            }
        }
    }
    
    /**
     * Handles folder choices tagged for this page only. In the trash the note is restored into the
     * chosen folder. Outside the trash it is moved, but only when the chosen folder differs from
     * the current parent folder.
     */
    @Subscribe
    public void onParentFolderSelected(NoteEvents.ParentFolderEvent event) {
    	if (getActivity() == null || isDetached()) {
    		return;
    	}
    	
        LogUtils.info(LOG_TAG, "onParentFolderSelected:" 
                + isHidden() + " tag:" + event.getTag());
        
        if(event.getTag().equals("NoteBrowsingFragment")) {
            final Note source = event.getSourceNote();
            if (inTrash) {
                if (source != null) {
                    moveNoteToFolder(currentNote, source.noteId);
                }
                // After a restore the item is dropped from the list and the host updated. When a
                // search keyword is set the activity is finished instead.
                if (TextUtils.isEmpty(searchKeyword)) {
                    BusProvider.getInstance().post(new NoteEvents.RemoveItemEvent(currentNote.noteId));
                    ((PageCallback)getActivity()).notifyUpdate();
                } else {
                    getActivity().finish();
                }
            } else if(!source.noteId.equals(note.noteId)) {
                AsyncExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Moves the note off the UI thread, then updates note and
                        // currentNote.parentId and posts updateFolderName back through handler.
                        NoteDbHelper.moveNoteToFolder(BrowserDatabase.getInstance().getCurrentDatabase(),
                                currentNote.noteId, note.noteId, source.noteId, 1);
                        note = source;
                        currentNote.parentId = note.noteId;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateFolderName();
                            }
                        });
                    }
                });
            }
        }
    }
    
    /**
     * Shares the note as a server link. Online-anonymous users, no network, and an unsynced note
     * (status 1 or conflict type 2) when shouldSkipSyncOnMobile is false are each rejected before
     * any work starts. The rest runs through TaskManager, and the subscriber shows a progress
     * dialog until completion or error.
     */
    private void shareNote(final Note note) {
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            DialogFactory.getInstance().showAlertById(getActivity() ,R.string.guest_feature_limited_desc);
            return;
        } else if (!NetworkUtils.isNetworkAvailable()) {
            SnackbarManager.getInstance().showTextResource(R.string.error_network);
            return;
        } else if ((note.status == 1 || note.conflictType == 2) && !NoteUtils.shouldSkipSyncOnMobile()) {
            SnackbarManager.getInstance().showTextResource(R.string.note_share_sync_first);
            return;
        }
        
        TaskManager.getInstance().subscribe(new Observable.OnSubscribe<AttachmentResult>() {
            @Override
            public void call(Subscriber<? super AttachmentResult> subscriber) {
                boolean canShare = true;
                // An unsynced note has to reach the server before it can be shared
                if (note.status == 1 || note.conflictType == 2) {
                    // Starts a sync, then polls the note once a second while the page is resumed.
                    // A missing row fails, status 0 succeeds and copies orderIndex, and waiting
                    // ends in failure only after the sync event has come.
                    syncEventReceived = false;
                    NoteSync.startSync(0L, false);
                    int waitSeconds = 0;
                    canShare = false;
                    while (resumed) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            subscriber.onError(e);
                        }
                        Note n = NoteDatabaseUtils.queryNoteById(null, note.noteId);
                        if (n == null) {
                            canShare = false;
                            break;
                        }
                        if (n.status == 0) {
                            canShare = true;
                            note.orderIndex = n.orderIndex;
                            break;
                        }
                        // waitSeconds is checked before it is incremented, so it first exceeds 30
                        // on the 32nd pass, about 32 seconds in. Without a sync event the loop
                        // keeps polling while resumed.
                        if (waitSeconds > 30 && syncEventReceived) {
                            canShare = false;
                            break;
                        }
                        waitSeconds++;
                    }
                }
                
                // Only completion is signalled when the fragment is no longer resumed. The
                // subscriber only sees a result while the page is in front.
                if (resumed) {
                    if (canShare) {
                        NoteSync noteSync = new NoteSync(null, AccountManager.getInstance().getOnlineUser());
                        AttachmentResult result = NoteSyncHelper.createShare(note, noteSync);
                        if (result.isSuccess()) {
                            ContentValues values = new ContentValues();
                            // If the server state is more than one ahead of the local version,
                            // another sync is started and usn is left alone. For example, local
                            // version 5 and state 7 give 6 < 7, so a sync starts; state 6 stores
                            // usn 6.
                            if (noteSync.getLocalVersion() + 1 < result.getState()) {
                                NoteSync.setModified(true);
                                NoteSync.startSync(0L, false);
                            } else {
                                values.put("usn", result.getState());
                            }
                            // The share flag is set on every successful share, whichever branch
                            // ran.
                            values.put("share", 1);
                            NoteDatabaseUtils.updateNote(null, note.noteId, values);
                        }
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(null);
                    }
                } else {
                    subscriber.onCompleted();
                }
            }
            
        }, new Subscriber<AttachmentResult>() {
            
            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                }
                SnackbarManager.getInstance().showTextResource(R.string.note_share_failed);
                dismissProgressDialog();
                
            }

            @Override
            public void onNext(AttachmentResult result) {
                // Results that arrive after the page left the front are dropped.
                if (resumed) {
                    dismissProgressDialog();
                    if (result.isSuccess()) {
                        AppUtils.shareFormattedText(getContext(), note.title, result.getRemoteUrl(), getString(R.string.app_name));
                        // After sharing the text with the note title and remote URL, currentNote
                        // is re-read to pick up the stored share and usn values.
                        currentNote = NoteDatabaseUtils.queryNoteById(null, note.noteId);
                    } else {
                        // Result code 30 opens the per-user limit dialog and 31 the per-note limit
                        // dialog; any other failure shows a snackbar.
                        if (result.getResult() == 30) {
                            showUserShareLimitDialog(getActivity());
                        } else if (result.getResult() == 31) {
                            showShareLimitDialog(getActivity());
                        } else {
                            SnackbarManager.getInstance().showTextResource(R.string.note_share_failed);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Shows a non-cancellable, transparent dialog with a progress wheel and keeps it in
     * progressDialog for later dismissal.
     */
    private void showProgressDialog() {
        View progressWheel = View.inflate(getContext(), R.layout.progress_wheel, null);
        progressDialog = new MxAlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setView2(progressWheel)
                .setFlags(MxAlertDialog.FLAG_NO_TOP_PADDING
                        | MxAlertDialog.FLAG_TRANSPARENT_BACKGROUND)
                .create();
        progressDialog.show();
    }
    
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    
    /**
     * A bottom-sheet dialog with a single dismiss button. The context is cast to Activity for its
     * width, so callers must pass an Activity, as shareNote does with getActivity().
     */
    private void showShareLimitDialog(Context context) {
        MxAlertDialog alertDialog = new MxAlertDialog.Builder(context)
        .setTitle(context.getString(R.string.note_share_note_limit), 
                (int)context.getResources().getDimension(R.dimen.common_text_size_normal),
                SkinLoader.getInstance().getColor(R.color.common_text_black_dark))
        .setMessage(context.getString(R.string.note_share_note_limit_info), 
                (int)context.getResources().getDimension(R.dimen.common_text_size_small),
                SkinLoader.getInstance().getColor(R.color.common_text_black_caption))
        .setCancelable(true)
        .setPositiveButton(context.getString(R.string.note_share_confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface bd, int which) {
                bd.dismiss();               
            }
        })
        .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET|MxAlertDialog.FLAG_VERTICAL_BUTTONS)
        .setActivityWidth((Activity) context)
        .create();
        alertDialog.show();
    }
    
    /**
     * Like the note-limit dialog, but with a custom view whose help link opens the help URL from
     * resources.
     */
    private void showUserShareLimitDialog(final Context context) {       
        View view = View.inflate(context, R.layout.note_user_share_limit_dialog, null);
        view.findViewById(R.id.note_help_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.openUrl(context.getString(R.string.mx5_note_help_url), null);
            }
        });
        
        MxAlertDialog alertDialog = new MxAlertDialog.Builder(context)
        .setTitle(context.getString(R.string.note_share_user_limit), 
                (int)context.getResources().getDimension(R.dimen.common_text_size_normal),
                SkinLoader.getInstance().getColor(R.color.common_text_black_dark))
        .setView2(view)
        .setCancelable(true)
        .setPositiveButton(context.getString(R.string.note_share_confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface bd, int which) {
                bd.dismiss();
                
            }
        })
        .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET|MxAlertDialog.FLAG_VERTICAL_BUTTONS)
        .setActivityWidth((Activity) context)
        .create();
        alertDialog.show();
    }
    
}
