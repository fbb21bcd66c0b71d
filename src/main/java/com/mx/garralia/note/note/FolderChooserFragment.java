/*
 * Shows a tree of note folders for picking a destination folder. loadData reads the top-level
 * folders from the current database, drops filtered entries and the source note, and resolves
 * parentNote and rootNote. refreshEmptyView then passes the list from buildFolderList, with those
 * two notes, to the adapter that getListAdapter creates lazily. When parentNote sits below a
 * top-level folder, addAncestorFolders walks up its ancestor chain and splices each level's
 * sibling folders into the flat list at growing depth, so the path down to the current parent is
 * shown expanded. A DismissEvent on the bus triggers a reload.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.mx.garralia.R;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * 选择文件夹
 */
public class FolderChooserFragment extends NoteBaseListFragment {
    private final String logTag = "FolderChooserFragment";

    public static final String KEY_TAG = "tag";
    public static final String KEY_SRC_NOTE = "src_note";
    public static final String KEY_EDIT_NOTE = "edit_note";
    public static final String KEY_CHOOSE_TYPE = "chooseType";
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_CREATE = 0;
    /**
     * Either TYPE_EDIT or TYPE_CREATE; only TYPE_EDIT makes the ancestor walk and countChildren
     * hide the source folder.
     */
    private int chooseType = TYPE_EDIT;
    private Note srcNote;
    private Note editNote;

    private String tag = "";

    private FolderChooserAdapter adapter;
    private Note rootNote;

    @Override
    public void onArgumentsParsed(Bundle bundle) {
        // The literal keys equal KEY_SRC_NOTE, KEY_EDIT_NOTE, KEY_TAG and KEY_CHOOSE_TYPE. A
        // missing chooseType reads as 0, which is TYPE_CREATE. editNote stays null when absent,
        // and loadData then derives the parent from srcNote.
        this.srcNote = (Note) bundle.getParcelable("src_note");
        if (bundle.containsKey("edit_note")) {
            this.editNote = (Note) bundle.getParcelable("edit_note");
        }
        this.tag = bundle.getString("tag");
        this.chooseType = bundle.getInt("chooseType");
    }

    @Override
    public RecyclerView.Adapter getListAdapter() {
        // The adapter is built once, with parentNote and rootNote as they are at that moment.
        // Later refreshes hand it new values through setNodes in refreshEmptyView, so this method
        // must have run before that.
        if (adapter == null) {
            adapter = new FolderChooserAdapter(getActivity(), srcNote, getParentNote(), rootNote, tag, chooseType);
        }
        return adapter;
    }

    @Override
    public void onToolbarCreated(MxToolBar toolbar) {
        if (srcNote != null && srcNote.filterType == 0) {
            divider.excludePosition(0);
            divider.excludePosition(1);
        }

        setToolbarTitle(R.string.note_choose_folder);
        // The create-folder menu item is added only when readArguments finds no FolderEditFragment
        // in the fragment manager.
        if (!readArguments()) {
            toolbar.addMenuItem(1, R.drawable.folder_create_img_selector, 0);
        }
        setNavigationClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((PageCallback) getActivity()).notifyUpdate();
            }
        });
    }

    @Override
    public void onToolbarItemClick(int itemId, View v) {
        if (itemId == 1) {
            // Opens the folder with the fixed top-level id, the same id whose children loadData
            // lists.
            NoteLauncher.openNoteFolder((Context) getActivity(), "00000001-0000-0000-0000-000000000000");
        }
    }

    @Override
    public void onItemClick(Note note, View v) {

    }

    @Override
    public boolean consumeBackPress() {
        return super.consumeBackPress();
    }

    @Override
    public void loadData() {
        LogUtils.info("FolderChooserFragment", "fetchData");
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        // Top-level folders are the children of this fixed id. Entries with filterType 1 are
        // removed through the iterator, because removing from the list inside a for-each would
        // throw ConcurrentModificationException.
        notes = NoteDbHelper.getChildNotes(db, "00000001-0000-0000-0000-000000000000");
        for (ListIterator<Note> iter = notes.listIterator(); iter.hasNext(); ) {
            Note note = iter.next();
            if (note.filterType == 1) {
                iter.remove();
            }
        }

        // A source note with filterType 0 that sits directly under the top-level id is removed
        // from the list. The removal relies on Note.equals matching the copy that was loaded.
        if (srcNote != null && srcNote.filterType == 0 && !TextUtils.isEmpty(srcNote.parentId)
                && srcNote.parentId.equals("00000001-0000-0000-0000-000000000000")) {
            notes.remove(srcNote);
        }
        // parentNote comes from the edited note's parent when editNote was passed, otherwise from
        // the source note's parent folder. With neither, it keeps its previous value.
        if (editNote != null) {
            parentNote = NoteDatabaseUtils.queryNoteById(db, editNote.parentId);
        } else if (srcNote != null) {
            parentNote = NoteUtils.getParentFolder(getActivity().getApplicationContext(), srcNote);
        }
        rootNote = NoteDatabaseUtils.queryNoteById(db, "00000001-0000-0000-0000-000000000000");
    }

    @Override
    public void refreshEmptyView() {
        // The list is rebuilt on every refresh so the ancestor expansion follows the latest
        // parentNote. The adapter must already exist when this runs.
        adapter.setNodes(buildFolderList(), parentNote, rootNote);
        super.refreshEmptyView();
    }

    @Override
    protected void initListView() {
        noDivider = false;
        super.initListView();
    }

    public List<FolderNode> buildFolderList() {
        List<FolderNode> result = NoteUtils.buildIndexedNotes(notes, 0);
        // Expansion runs only when the parent is neither the top-level id itself nor a direct
        // child of it, and is not in the trash.
        if (parentNote != null && !NoteDatabaseUtils.isRootId(parentNote.parentId) && !NoteDatabaseUtils.isRootId(parentNote
                .noteId) && !TrashDbHelper.isInTrash(parentNote.noteId)) {
            addAncestorFolders(result);
        }
        return result;
    }

    /**
     * Walks up from parentNote, collecting ancestors until it reaches a folder whose parent is the
     * top-level id; if any lookup returns null, it returns without changing result. Example with
     * top-level T, its child A and A's child P as parentNote: ancestors becomes [P, A] and T's row
     * is expanded. A and its siblings go below T at depth 2 with A expanded, then P and its
     * siblings go below A at depth 3.
     */
    private void addAncestorFolders(List<FolderNode> result) {
        List<Note> ancestors = new LinkedList<Note>();
        ancestors.add(parentNote);
        String parentId = parentNote.parentId;
        while (true) {
            Note note = NoteDatabaseUtils.queryNoteById(BrowserDatabase.getInstance().getCurrentDatabase(), parentId);
            if (note == null) {
                return;
            }
            if (note.parentId.equals("00000001-0000-0000-0000-000000000000")) {
                // Expand the top-level folder, then insert each ancestor's children below its entry
                int index = NoteUtils.indexOfNote(notes, note.noteId);
                // index is T's position in notes but is used as a position in result, so both
                // lists must keep the same order.
                result.get(index).setExpanded(true);
                int depth = 2;
                int pos = -1;
                // Iterates from the outermost ancestor inward. depth grows by one per level, and
                // pos carries the row of the ancestor just placed so the next level is inserted
                // beneath it.
                for (int i = ancestors.size() - 1; i >= 0; --i, ++depth) {
                    if (pos != -1) {
                        index = pos;
                        pos = -1;
                    }
                    Note node = ancestors.get(i);
                    // These are the children of node's parent, that is, node together with its
                    // siblings.
                    List<FolderNode> childList = NoteUtils.buildIndexedNotes(NoteDbHelper.getChildNotes(BrowserDatabase.getInstance().getCurrentDatabase(), node.parentId), depth);
                    // j counts the rows inserted so far, keeping siblings in order directly after
                    // index; skipped entries don't advance it.
                    int j = 1;
                    for (int k = 0; k < childList.size(); ++k) {
                        FolderNode childNode = childList.get(k);
                        // The source folder is skipped only when the chooser is in edit mode.
                        if (chooseType == TYPE_EDIT && srcNote != null && srcNote.filterType == 0 && childNode
                                .getNote().equals(srcNote)) {
                            continue;
                        }
                        childNode.setDepth(depth);
                        result.add(index + j, childNode);
                        ++j;
                        if (childNode.getNote().equals(node)) {
                            // At the innermost level (parentNote itself) the row is set collapsed
                            // when countChildren reports children; every higher ancestor is
                            // expanded.
                            if (i == 0) {
                                int count = countChildren(node.noteId);
                                if (count > 0) {
                                    childNode.setExpanded(false);
                                }
                            } else {
                                childNode.setExpanded(true);
                            }
                            // indexOf is taken after insertion, so it reflects the rows added
                            // earlier at this level.
                            pos = result.indexOf(childNode);
                        }
                    }
                }
                return;
            }
            ancestors.add(note);
            parentId = note.parentId;
        }
    }

    /**
     * Returns the database child count, except that it returns 0 in edit mode when the single
     * child is the source folder (filterType 0). The walk above hides that child, so the folder
     * would otherwise look expandable with nothing under it.
     */
    private int countChildren(String parentId) {
        int count = NoteDbHelper.countChildren(BrowserDatabase.getInstance().getCurrentDatabase(), parentId);
        if (count == 1 && count == 1 && srcNote != null && chooseType == TYPE_EDIT && srcNote
                .filterType == 0
                && srcNote.parentId.equals(parentId)) {
            return 0;
        }
        return count;
    }

    @Subscribe
    public void onListChanged(NoteEvents.DismissEvent event) {
        // A DismissEvent, which FolderEditFragment posts after a save or delete, reloads the list.
        loadNotes();
    }

    /**
     * Returns true when any FolderEditFragment is among the fragments of this fragment manager.
     */
    private boolean readArguments() {
        boolean hasFolderEditFragment = false;
        List<Fragment> fragments = getFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof FolderEditFragment) {
                hasFolderEditFragment = true;
                break;
            }
        }
        return hasFolderEditFragment;
    }
}
