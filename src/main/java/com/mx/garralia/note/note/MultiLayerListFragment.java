/*
 * Keeps a stack of folder ids so a note list can step into subfolders and back out again. onCreate
 * seeds the stack from a per-user store or from the current parentId. openFolder loads a folder's
 * notes on a background executor, then on the UI thread pushes the id and updates parentId,
 * parentNote and the toolbar. consumeBackPress steps back by popping entries and calling
 * openFolder for the previous folder. When needRecordFolderDepth is set, the stack is saved for
 * the user on detach and restored on the next create.
 */
package com.mx.garralia.note.note;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.utils.FolderDepthStore;
import com.mx.garralia.widget.masklayout.MaskLayoutAdapter;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.LogUtils;

import java.util.Stack;

/**
 * Subclasses supply readArguments, the fallback toolbar title, and may override onFolderOpened to
 * react once a folder is shown.
 */
public abstract class MultiLayerListFragment extends NoteBaseListFragment {
    private static final String LOG_CAT = "MultiLayerListFragment";
    /**
     * The top of the stack is the folder currently shown; entries are added only in onCreate and
     * in openFolder's UI-thread step.
     */
    protected Stack<String> folderStack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(needRecordFolderDepth){
            // Restores the saved path for the signed-in user; a null result falls through to
            // building a fresh stack below.
            folderStack = FolderDepthStore.loadFolderDepthStack(AccountManager.getInstance().getUserId());
        }
        if(folderStack==null){
            folderStack = new Stack<String>();
            // With an empty parentId the stack starts empty, so back presses do not navigate
            // between folders.
            if (!TextUtils.isEmpty(parentId)) {
                folderStack.push(parentId);
            }
        }
    }

    @Override
    public boolean consumeBackPress() {
        // Stepping back needs at least two entries: the folder shown and one to return to.
        if (folderStack.size() > 1) {
            folderStack.pop();
            String lastParentId = folderStack.get(folderStack.size() - 1);
            // The previous folder may have been deleted since it was pushed; if it no longer
            // exists, the current entry stays popped and returning false lets the default back
            // handling run.
            if (NoteDatabaseUtils.isNoteExist(BrowserDatabase.getInstance().getCurrentDatabase(), lastParentId)) {
                // Popped here because openFolder pushes the id again once loading finishes; for
                // example [A,B,C] becomes [A,B], then [A], then [A,B] after openFolder(B)
                // completes.
                folderStack.pop();
                openFolder(lastParentId);
                return true;
            }
        } else if (needRecordFolderDepth && parentNote != null) {
            /* Reopen the folder homepage at the root folder */
            folderStack.clear();
            // The stack was cleared first, so the depth saved when this fragment detaches is empty
            // and the new root page starts from the top.
            getActivity().getSupportFragmentManager().popBackStack();
            Bundle arg = new Bundle();
            arg.putString("parent_id", "00000001-0000-0000-0000-000000000000");
            arg.putBoolean("need_record_folder_depth", true);
            NoteLauncher.openFragmentOrActivity(getActivity(), 64, arg, false);
            return true;
        }
        return false;
    }


    /**
     * Queries run off the UI thread and results apply only while the fragment is attached; the id
     * is pushed only after loading, so a caller reopening an id already on the stack must pop it
     * first, as consumeBackPress does.
     */
    public void openFolder(final String folderId) {
        final SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Note note = NoteDatabaseUtils.queryNoteById(db, folderId);
                // This id selects the trash list instead of a folder's children.
                if (folderId.equals("00000002-0000-0000-0000-000000000000")) {
                    // notes is assigned on the worker thread before the UI-thread step below runs.
                    notes = TrashDbHelper.getTrashNotes(db);
                } else {
                    notes = NoteDbHelper.getChildNotes(db, folderId);
                }

                final Activity activity = getActivity();
                // Detached while loading: the result is dropped and the id is not pushed.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        folderStack.push(folderId);
                        parentId = folderId;
                        parentNote = note;
                        // An empty folder title falls back to the text the subclass returns from
                        // readArguments.
                        if(!TextUtils.isEmpty(note.title)){
                            setToolbarTitle(note.title);
                        } else {
                            setToolbarTitle(readArguments());
                        }

                        // Collapses any swiped-open row so it does not stay open over the new
                        // folder's list.
                        if (getListAdapter() != null && getListAdapter() instanceof MaskLayoutAdapter) {
                            MaskLayoutAdapter maskAdapter = (MaskLayoutAdapter) getListAdapter();
                            if (maskAdapter.hasOpenItem()) {
                                maskAdapter.closeOpenItem();
                            }
                        }
                        onFolderOpened(note);
                    }
                });
            }
        });
    }

    public abstract String readArguments();

    public void onFolderOpened(Note folderNote) {
        super.refreshEmptyView();
    }

    @Override
    protected boolean hasCloseButton() {
        // The close button is shown exactly when depth recording is on.
        return needRecordFolderDepth;
    }

    private void saveFolderDepth(){
        if(needRecordFolderDepth){
            LogUtils.warn(LOG_CAT,"saveFolderDepth");
            String userId = AccountManager.getInstance().getUserId();
            FolderDepthStore.saveFolderDepthStack(folderStack, userId);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        saveFolderDepth();
    }
}
