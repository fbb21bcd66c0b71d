/*
 * Shows notes that match a keyword passed in the fragment arguments, reusing the list behaviour of
 * NoteBaseListFragment. loadNotes checks that data is loaded and that the current parentId still
 * exists. It then runs loadData on a TaskManager thread, which searches through NoteSyncHelper and
 * swaps each hit for its local database row, dropping missing ones. refreshEmptyView repeats that
 * filtering and gives the adapter the notes and a header text. Swipe actions branch on whether a
 * note's parentId equals one fixed id, bus events keep rows in step, and database work runs on
 * AsyncExecutor with view updates posted back to the main thread.
 */
package com.mx.garralia.note.search;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteLauncher;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.note.NoteBaseListFragment;
import com.mx.garralia.note.note.NoteDialogs;
import com.mx.garralia.note.note.NoteEvents;
import com.mx.garralia.note.note.listener.MainThreadRunner;
import com.mx.garralia.note.note.listener.OperationResult;
import com.mx.garralia.note.note.listener.ResultCallback;
import com.mx.garralia.note.sync.NoteSyncHelper;
import com.mx.garralia.note.sync.SyncNoteResult;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.sync.SyncResult;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.IoUtils;
import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Subscribe;

import java.util.ListIterator;

public class NoteSearchResultFragment extends NoteBaseListFragment {
    private static final String TAG = "NoteSearchResultFragment";
    public static final String KEY_SEARCH_KEYWORD = "keyword";

    /**
     * Search text from the arguments; when null or empty, loadData skips the search and notes stay
     * as they were.
     */
    private String keyword;
    /**
     * Assigned only in getListAdapter, which creates it on first call and reuses it afterwards.
     */
    private NoteSearchResultAdapter adapter;
    /**
     * Reused across showLoading calls; it is detached from any previous parent before being added
     * to the root view again.
     */
    private ImageView loadingView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read once here; later changes to the bundle are not picked up.
        readArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.warn(TAG, "onResume");
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            keyword = arguments.getString(KEY_SEARCH_KEYWORD, null);
            LogUtils.warn(TAG, keyword);
        }
    }


    @Override
    public RecyclerView.Adapter getListAdapter() {
        if (adapter == null) {
            adapter = new NoteSearchResultAdapter(getActivity());
            // The fragment registers itself as the item listener, which is how taps and swipe
            // buttons reach onItemClick and onItemLongClick.
            adapter.setItemListener(this);
        }
        return adapter;
    }

    @Override
    public View createContentView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createContentView2(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner goes up once the activity exists; refreshEmptyView takes it down when
        // results are bound.
        showLoading();
    }

    @Override
    public void onToolbarCreated(MxToolBar bar) {
        super.onToolbarCreated(bar);
        setToolbarTitle(R.string.note_search_result_title);
    }

    @Override
    public void onToolbarItemClick(int id, View v) {
        super.onToolbarItemClick(id, v);
    }

    @Override
    public View createEmptyView() {
        TextView textView = new TextView(getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        textView.setText(R.string.note_empty_hint_msg);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.common_text_size_small));
        return textView;
    }

    @Subscribe
    public void onNoteChangeEvent(NoteEvents.NoteEvent event) {
        if (event != null && event.getNote() != null) {
            final Note note = event.getNote();
            LogUtils.info(TAG, "list changed note = " + note.toString());
            // refreshNote runs off the main thread, and the row is redrawn only when it returns
            // true. Rows sit one past their index in notes, hence index + 1, just as onDeleteNote
            // maps a position back with position - 1.
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (adapter.refreshNote(note)) {
                        final int index = notes.indexOf(note);
                        ActivityUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyItemChanged(index + 1);
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe
    public void onParentFolderSelected(NoteEvents.ParentFolderEvent event) {
        // Events can arrive after the fragment has left its activity; they are ignored then.
        if (getActivity() == null || isDetached()) return;

        LogUtils.info(TAG, "onParentFolderSelected:" + isHidden() + " tag:" + event.getTag());

        final Note sourceNote = event.getSourceNote();
        final Note targetNote = event.getTargetNote();

        if (sourceNote == null || targetNote == null) return;

        // The source note id is saved before the restore starts, whether or not the restore later
        // succeeds.
        NoteUtils.saveTrashLastParentId(sourceNote.noteId);

        // The index is taken before the async restore. A note not shown in these results (index
        // -1) is still restored, but no row is touched.
        final int index = notes.indexOf(targetNote);

        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onResult(OperationResult result) {
                if (result.isSuccess() && !isDetached() && index != -1) {
                    // Updates the in-memory row so it shows the new parent without rerunning the
                    // search.
                    notes.get(index).parentId = sourceNote.noteId;
                    adapter.notifyItemChanged(index + 1);
                    LogUtils.info(TAG, "restore success");
                }
            }
        };

        restoreNote(targetNote, sourceNote.noteId, resultCallback);

    }

    private void restoreNote(final Note note, final String parentId, final ResultCallback callback) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The callback is posted only when the restore succeeds, so a failed restore
                // reports nothing back.
                boolean success = TrashDbHelper.restoreNote(BrowserDatabase.getInstance()
                        .getCurrentDatabase(), note, parentId);

                if (success) {
                    // Conflict pairs are cleared only for notes whose filterType is 1.
                    if (note.filterType == 1) {
                        NoteDbHelper.clearConflictPair(BrowserDatabase.getInstance().getCurrentDatabase(), note);
                    }
                    MainThreadRunner.notifyResult(callback, new OperationResult(success));
                }
            }
        });
    }

    @Override
    public void loadNotes() {
        // Three outcomes: data not loaded yet only logs. If the current parentId no longer exists,
        // the back press is offered to consumeBackPress and otherwise the activity is told to
        // update. In every other case a load starts unless one is already running.
        if (NoteUtils.isDataLoaded()) {
            if (NoteDatabaseUtils.isNoteExist(
                    BrowserDatabase.getInstance().getCurrentDatabase(), parentId)) {
                if (!loading) {
                    // setLoading(true) comes before the task is queued; loadData and then
                    // scheduleRefresh run in that order on the TaskManager thread.
                    setLoading(true);
                    TaskManager.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                            scheduleRefresh();
                        }
                    });
                }

            } else {
                if (!consumeBackPress()) {
                    ((PageCallback) getActivity()).notifyUpdate();
                }
            }
        } else {
            LogUtils.info(TAG, "data has not loaded");
        }
    }

    @Override
    public void loadData() {
        if (!TextUtils.isEmpty(keyword)) {
            LogUtils.info(TAG, "begin load result");
            // Searches for the current online user; a result that is not a SyncNoteResult leaves
            // notes unchanged.
            SyncResult result = NoteSyncHelper.searchNotes(keyword, AccountManager.getInstance().getOnlineUser());
            if (result instanceof SyncNoteResult) {
                notes = SyncNoteResult.class.cast(result).getNotes();
                if (notes != null && notes.size() > 0) {
                    // Search hits are replaced by their current local rows before anything is
                    // shown.
                    removeMissingNotes();
                }
            }
        }
    }

    /**
     * Walks notes with a ListIterator so entries are removed or replaced in place. Each note is
     * re-read by id, dropped if the query returns null or its status is 3, and otherwise swapped
     * for the fresh row. E.g. hits [A, B, C] where B is gone become [A', C'].
     */
    private void removeMissingNotes() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
        if (notes != null) {
            ListIterator<Note> it = notes.listIterator();
            while (it.hasNext()) {
                Note note = it.next();
                note = NoteDatabaseUtils.queryNoteById(db, note.noteId);
                if (note == null || note.status == 3) {
                    it.remove();
                } else {
                    it.set(note);
                }
            }
        }
    }

    /**
     * 更新空视图<br/>
     */
    @Override
    public void refreshEmptyView() {
        // Skipped when the fragment is not added, since the header text and the views need an
        // attached fragment.
        if (!isAdded()) return;

        hideLoading();
        // Filtering runs again in the background before the adapter gets the list, so notes
        // changed since loadData are dropped and the header count matches what is shown.
        runAsyncThenUi(new Runnable() {
            @Override
            public void run() {
                removeMissingNotes();
            }
        }, new Runnable() {
            @Override
            public void run() {
                adapter.setKeyword(buildHeaderText());
                adapter.setNotes(notes);
                updateEmptyViewVisibility(getListAdapter().getItemCount());
            }
        });
    }

    @Override
    public void onItemClick(Note item, View view) {
        // Only notes with filterType 1 react to a tap. entryType 1 opens the summary as a URL;
        // anything else opens the note with the keyword. For those notes the changed flag is set
        // either way.
        if (item != null && item.filterType == 1) {
            if (item.entryType == 1) {
                ActivityUtils.openUrl(item.summary, getActivity());
            } else {
                NoteLauncher.openNoteWithKeyword(getActivity(), item, keyword);
            }
            NoteSearchHelper.setSearchDataChanged(true);
        }
    }

    @Override
    public void onItemLongClick(final Note note, View view, final int position) {
        // Delete and edit buttons mark search data as changed; the favourite button toggles state
        // without setting the flag.
        switch (view.getId()) {
            case R.id.note_del_btn:
            case R.id.folder_del_btn:
                onDeleteNote(note, position);
                NoteSearchHelper.setSearchDataChanged(true);
                break;
            case R.id.folder_edit_btn:
            case R.id.note_edit_btn:
                onEditNote(note, position);
                NoteSearchHelper.setSearchDataChanged(true);
                break;
            case R.id.note_fav_btn:
            case R.id.folder_fav_btn:
                toggleNoteState(note, position, false);
                break;
        }
    }

    private void onEditNote(final Note note, final int position) {
        // Notes whose parentId equals the fixed id get the restore dialog; others are opened
        // through onNoteClicked.
        if ("00000002-0000-0000-0000-000000000000".equals(note.parentId)) {
            NoteDialogs.confirmRestore(getActivity(), note, TAG);
            adapter.closeOpenItem();
        } else {
            onNoteClicked(note, position);
        }
    }

    private void onDeleteNote(final Note note, final int position) {
        // Notes under the fixed id are cleared after confirmation. Any other note goes through
        // moveNote, which on success gives it that same parentId.
        if ("00000002-0000-0000-0000-000000000000".equals(note.parentId)) {
            NoteDialogs.confirmClear(getActivity(), note, new ResultCallback() {
                @Override
                public void onResult(final OperationResult result) {
                    if (result.isSuccess() && !isDetached()) {
                        runAsyncThenUi(new Runnable() {
                            @Override
                            public void run() {
                                if (notes == null) return;
                                // 此note还没有被删除
                                if (note == notes.get(position - 1)) {
                                    // Reached only when notes[position - 1] is still this very
                                    // object, compared by reference. The slot gets the fresh
                                    // database row, which can be null when the query finds
                                    // nothing.
                                    Note n = NoteDatabaseUtils.queryNoteById(BrowserDatabase
                                            .getInstance().getCurrentDatabase(), note.noteId);
                                    notes.set(position - 1, n);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // The UI step removes the note from the adapter, then recomputes
                                // empty-view visibility and the header so the count follows.
                                adapter.removeNote(note);
                                updateEmptyViewVisibility(adapter.getItemCount());
                                adapter.setKeyword(buildHeaderText());
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                }
            });
            adapter.closeOpenItem();
        } else {
            moveNote(note, position);
        }
    }

    /**
     * Runs r1 on AsyncExecutor and posts r2 to the UI thread only after r1 returns; if r1 throws,
     * r2 never runs.
     */
    private void runAsyncThenUi(final Runnable r1, final Runnable r2) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                r1.run();
                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        r2.run();
                    }
                });
            }
        });
    }

    @Override
    protected void moveNote(final Note note, final int position) {
        NoteDialogs.confirmDelete(getActivity(), note, new ResultCallback() {
            @Override
            public void onResult(OperationResult result) {
                if (result.isSuccess()) {
                    // On confirmed success the note's parentId is set to the fixed id in memory,
                    // so later edit or delete taps on it take the restore or clear branch.
                    note.parentId = "00000002-0000-0000-0000-000000000000";
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The open swipe item closes right away, without waiting for the dialog's answer.
        adapter.closeOpenItem();
    }

    private String buildHeaderText() {
        // Returns null when there are no results, or when getString throws IllegalStateException.
        // E.g. keyword "tax" with 4 notes fills the formatter with ("tax", 4).
        if (notes != null && notes.size() > 0) {
            try {
                return String.format(getString(R.string.note_search_result_header_formatter), keyword, notes.size());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.warn(TAG, "onHiddenChanged:" + hidden);
        if (!hidden) {
            // onShown runs on the adapter each time the fragment becomes visible again.
            adapter.onShown();
        }
    }


    private void showLoading() {

        if (loadingView == null) {
            loadingView = new ImageView(getContext());
        }
        loadingView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        int dimen = getContext().getResources()
                .getDimensionPixelSize(R.dimen.common_s_plus);

        // The spinner box is twice common_s_plus on each side, centred in the root view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dimen * 2, dimen * 2);
        lp.gravity = Gravity.CENTER;
        if (loadingView.getParent() != null) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        getRootView().addView(loadingView, lp);


        // The GIF is read from the skin resources as bytes and loaded without disk caching. Both
        // listener methods return false, so Glide still handles the failure or sets the drawable
        // itself.
        Glide.with(getActivity())
                .load(IoUtils.readBytes(SkinLoader.getInstance().getSkinResource("images/common_loading.gif")))
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<byte[], GifDrawable>() {
                    @Override
                    public boolean onException(Exception e, byte[] model,
                                     Target<GifDrawable> target,
                                     boolean isFirstResource) {
                        LogUtils.warn(TAG, "fail");
                        e.printStackTrace();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, byte[] model,
                                     Target<GifDrawable> target,
                                     boolean isFromMemoryCache,
                                     boolean isFirstResource) {
                        LogUtils.warn(TAG, "success");
                        return false;
                    }
                })
                .dontAnimate()
                .into(loadingView);
    }

    private void hideLoading() {
        // Takes out the spinner that showLoading added; refreshEmptyView calls this before results
        // are bound.
        getRootView().removeView(loadingView);
    }
}
