/*
 * Base for the note list screens. It inflates a page holding a RecyclerView inside a list
 * container and an empty-state container, reads the parent id from the fragment arguments, and
 * loads notes off the main thread. Subclasses supply the adapter through getListAdapter and the
 * query through loadData. loadNotes runs loadData on AsyncExecutor, then posts message 0 to the
 * handler, which sets list or empty visibility from the adapter's item count and clears the
 * loading flag. Row actions cast the RecyclerView adapter to NoteBaseListAdapter, and most of them
 * call loadNotes again when their operation succeeds.
 */
package com.mx.garralia.note.note;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.IMultistatgePage;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.core.ToolbarBaseFragment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.NoteDbHelper;
import com.mx.garralia.note.note.listener.MainThreadRunner;
import com.mx.garralia.note.note.listener.NoteItemListener;
import com.mx.garralia.note.note.listener.OperationResult;
import com.mx.garralia.note.note.listener.ResultCallback;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.widget.SkinDividerDecoration;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.garralia.widget.animation.OvershootItemAnimator;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Concrete subclasses provide getListAdapter and loadData. The row action methods below cast the
 * adapter to NoteBaseListAdapter, so the adapter has to be one.
 */
public abstract class NoteBaseListFragment extends ToolbarBaseFragment implements IMultistatgePage, NoteItemListener {
    protected static final String TAG = "NoteBaseListFragment";

    /**
     * Argument keys read by readArguments in onCreate.
     */
    public static final String KEY_PARENT_ID = "parent_id";
    public static final String KEY_NEED_RECORD_FOLDER_DEPTH = "need_record_folder_depth";

    protected RecyclerView recyclerView = null;
    protected FrameLayout emptyContainer = null;
    protected final int footerCount = 0;

    @Override
    public View createContentView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // All four views are looked up before initListView and loadNotes run, because both use
        // recyclerView, emptyContainer or listContainer.
        rootView = (FrameLayout) inflater.inflate(R.layout.note_list_page, null);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.note_empty_container_id);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_id);
        listContainer = (ViewGroup) rootView.findViewById(R.id.list_container_id);

        initListView();

        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        setCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // The empty view is attached after the load starts. The visibility update still sees it,
        // because that update arrives later as a handler message on this same thread.
        loadNotes();

        // createEmptyView returns null by default. In that case emptyContainer stays without a
        // child view.
        View empty = createEmptyView();
        if (empty != null) {
            emptyContainer.addView(empty);
        }

        return rootView;
    }

    protected void initListView() {
        horizontalMargin = (int) getResources().getDimension(R.dimen.common_horizontal_margin);
        // noDivider defaults to true, so a subclass must set it to false before the view is
        // created to get the inset divider.
        if (!noDivider) {
            divider = new SkinDividerDecoration(R.drawable.common_divider_shape_bg);
            divider.setLeftInset(horizontalMargin);
            recyclerView.addItemDecoration(divider);
        }

        // Items overshoot with tension 1 and animate in and out over 200 ms.
        RecyclerView.ItemAnimator animator = new OvershootItemAnimator(new OvershootInterpolator(1F));
        animator.setAddDuration(200L);
        animator.setRemoveDuration(200L);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(animator);
        recyclerView.setAdapter(getListAdapter());
    }

    /**
     * Hook for subclasses. The returned view is placed into emptyContainer once per content-view
     * creation.
     */
    public View createEmptyView() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here and unregistration in onDetach bound the period in which
        // onParentFolderChanged and onSkinEvent receive bus events.
        BusProvider.getInstance().register(this);
        // parentId must be set before createContentView2 calls loadNotes, which looks it up in the
        // database.
        readArguments();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        LogUtils.info(TAG, "onDetach");
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onParentFolderChanged(NoteEvents.ParentFolderEvent event) {

    }

    @Override
    public void onMenuItemSelected(int menuItemId) {
        // The menu item id is passed as the note count. A positive id shows the list; zero or a
        // negative id shows the empty view.
        updateEmptyViewVisibility(menuItemId);
    }

    @Override
    public void onItemLongClick(Note note, View itemView, int position) {

    }

    @Override
    public boolean consumeBackPress() {
        return false;
    }

    protected String parentId;
    protected boolean needRecordFolderDepth;
    protected Note parentNote;
    protected List<Note> notes;
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the fragment.
     * Messages sent from the background load are handled there. Only what == 0 is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Data loaded: refresh the empty view and clear the loading flag
                case 0: {
                    refreshEmptyView();
                    setLoading(false);
                    break;
                }
            }
        }
    };

    public Note getParentNote() {
        return parentNote;
    }

    /**
     * Posts the same message as a finished load, so it also clears the loading flag.
     */
    protected void scheduleRefresh() {
        handler.sendEmptyMessage(0);
    }


    protected List<Note> selectedNotes;


    /**
     * Aliases for true and false, compared against loading in loadNotes.
     */
    public static final boolean STATUS_LOADING = true;
    public static final boolean STATUS_NO_LOADING = false;
    /**
     * Written under synchronized(this) in setLoading. While it is true, loadNotes skips a new
     * load.
     */
    protected boolean loading;
    protected com.mx.garralia.widget.SkinDividerDecoration divider;
    private int horizontalMargin;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.warn(TAG, "setUserVisibleHint:" + isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.warn(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.warn(TAG, "onPause");
    }

    protected boolean noDivider = true;

    /**
     * When the adapter is null, nothing changes.
     */
    public void refreshEmptyView() {
        if (getListAdapter() != null) {
            updateEmptyViewVisibility(getListAdapter().getItemCount());
        }
    }

    public abstract RecyclerView.Adapter getListAdapter();

    public void onArgumentsParsed(Bundle arguments) {

    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // If the key is missing, the fixed default id applies. If there is no bundle at all,
            // parentId stays null and needRecordFolderDepth stays false.
            parentId = bundle.getString(KEY_PARENT_ID, "00000001-0000-0000-0000-000000000000");
            needRecordFolderDepth = bundle.getBoolean(KEY_NEED_RECORD_FOLDER_DEPTH, false);

            // Called only when arguments exist, after both fields are set.
            onArgumentsParsed(bundle);
        }
    }



    /**
     * The existence check runs on the calling thread. If a load is already running, the call is
     * dropped rather than queued, so a change made during that load shows up only on a later call.
     * If the parent is gone and consumeBackPress returns false, the activity is cast to
     * PageCallback, which throws ClassCastException if the activity does not implement it.
     */
    public void loadNotes() {
        SQLiteDatabase database = BrowserDatabase.getInstance().getCurrentDatabase();

        if (NoteDatabaseUtils.isNoteExist(database, parentId)) {

            if (loading == STATUS_NO_LOADING) {
                setLoading(STATUS_LOADING);

                AsyncExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        } else if (!consumeBackPress()) {
            ((PageCallback) getActivity()).notifyUpdate();
        }
    }

    /**
     * Runs on the AsyncExecutor thread. It must not touch views, and it should leave its results
     * where the adapter reads them, because the main-thread refresh follows right after.
     */
    public abstract void loadData();

    @Override
    public void onBackStackVisible() {
        LogUtils.info(TAG, "onBackStackVisible");
        loadNotes();
    }

    protected void setLoading(boolean isLoading) {
        synchronized (this) {
            loading = isLoading;
        }
    }

    private ViewGroup listContainer;

    /**
     * Exactly one of the two containers ends up visible. For example, a count of 3 gives list
     * VISIBLE and empty GONE, while 0 gives list GONE and empty VISIBLE. The close button is reset
     * from hasCloseButton on every call.
     */
    public void updateEmptyViewVisibility(int noteCount) {
        LogUtils.info(TAG, "refreshEmptyViewVisibility:" + noteCount);
        if (noteCount > 0) {
            if (listContainer.getVisibility() != View.VISIBLE) {
                listContainer.setVisibility(View.VISIBLE);
            }

            emptyContainer.setVisibility(View.GONE);
        } else {

            if (listContainer.getVisibility() != View.GONE) {
                listContainer.setVisibility(View.GONE);
            }
            emptyContainer.setVisibility(View.VISIBLE);
        }

        setCloseVisibility(hasCloseButton() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    private FrameLayout rootView = null;

    public FrameLayout getRootView() {
        return this.rootView;
    }

    protected void onSkinChanged() {

    }

    /**
     * The link flag passed is the negation of hasFileId, so a note with a file id gets false. The
     * callback always closes the open swipe item. On success, a row action refreshes just that
     * note and position, while a toolbar action reloads the whole list. On failure, nothing else
     * changes.
     */
    protected void toggleNoteState(final Note note, final int adapterPosition, boolean bToolbar) {
        NoteUtils.updateLinkAsync(note, !NoteUtils.hasFileId(note), new ResultCallback() {
            @Override
            public void onResult(OperationResult result) {

                NoteBaseListAdapter adapter = (NoteBaseListAdapter) recyclerView.getAdapter();
                adapter.closeOpenItem();

                if (result.isSuccess()) {
                    if (!bToolbar) {
                        adapter.refreshNote(note);
                        adapter.notifyItemChanged(adapterPosition);
                    } else {
                        loadNotes();
                    }
                }

            }
        });

    }

    /**
     * Row variant: on success only the item at adapterPosition is redrawn.
     */
    protected void toggleNote(final Note note, final int adapterPosition) {
        toggleNoteState(note, adapterPosition, false);
    }

    /**
     * Shows NoteDialogs.confirmDelete and reloads the list when the result is a success. The open
     * item is closed right after the dialog is shown, without waiting for the answer.
     */
    protected void moveNote(final Note note, final int adapterPosition) {
        final int conflictType = note.conflictType;

        final NoteBaseListAdapter adapter = (NoteBaseListAdapter) recyclerView.getAdapter();
            NoteDialogs.confirmDelete(getActivity(), note, new ResultCallback() {
                @Override
                public void onResult(OperationResult result) {
                    if (result.isSuccess()) {
                        loadNotes();
                    }
                }
            });
            adapter.closeOpenItem();
    }

    /**
     * Every branch closes the open item. conflictType 4 goes to processNote. Offline with
     * filterType 1 and canMoveNote true for the current user shows note_edit_no_net and does not
     * open the note. Anything else opens the note.
     */
    protected void onNoteClicked(final Note note, int adapterPosition) {
        NoteBaseListAdapter adapter = (NoteBaseListAdapter) recyclerView.getAdapter();
        if (note.conflictType == 4) {
            adapter.closeOpenItem();
            processNote(adapterPosition, note);

        } else if (!NetworkUtils.isNetworkAvailable() && note.filterType == 1 && NoteUtils.canMoveNote(note, AccountManager.getInstance().getUserId())) {
            SnackbarManager.getInstance().showTextResource(R.string.note_edit_no_net);
            adapter.closeOpenItem();
        } else {
            adapter.openNote(note);
            adapter.closeOpenItem();
        }
    }

    /**
     * setConflictState(..., false) runs on a background thread. Its boolean is wrapped in an
     * OperationResult and delivered through MainThreadRunner. The list reloads whether the result
     * is true or false.
     */
    protected void processNote(final int adapterPosition, final Note note) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean result = NoteDbHelper.setConflictState(BrowserDatabase.getInstance().getCurrentDatabase(), note, false);
                MainThreadRunner.notifyResult(new ResultCallback() {
                    @Override
                    public void onResult(OperationResult result) {
                        loadNotes();
                    }
                }, new OperationResult(result));
            }
        });
    }

    @Subscribe
    public void onSkinEvent(SkinEvent event) {
        // A null event is ignored; any other SkinEvent triggers the onSkinChanged hook.
        if (event != null) {
            onSkinChanged();
        }
    }
}
