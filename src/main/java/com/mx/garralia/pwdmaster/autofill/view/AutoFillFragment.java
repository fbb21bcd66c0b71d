/*
 * Shows the saved autofill logins in a swipeable list with a search box, an empty-state panel and
 * a backup-time row, and lets the user open, delete, search and sync entries. Deletion runs on a
 * background executor and sync results arrive as bus events; both end in handler messages or
 * direct calls that reload the adapter and pick one of three display states through showState. The
 * fragment registers on the bus in onCreate and unregisters in onDestroy, so sync and keyboard
 * events reach it only in between. softInputShown and triggerMode are shared by the keyboard event
 * handler and the swipe callbacks, which record in triggerMode which side started a change so the
 * other side resets the mode instead of acting again.
 */
package com.mx.garralia.pwdmaster.autofill.view;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.PwdMasterHelper;
import com.mx.garralia.pwdmaster.autofill.AutoFillHelper;
import com.mx.garralia.pwdmaster.autofill.AutoFillItem;
import com.mx.garralia.pwdmaster.autofill.db.AutoFillDataHelper;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.sync.SyncManager;
import com.mx.garralia.widget.SearchEditText;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.garralia.widget.WrapContentLinearLayoutManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.reflect.Reflect;
import com.mx.brisarex.view.ViewUtils;
import com.squareup.otto.Subscribe;

public class AutoFillFragment extends PwdFragment {
    /**
     * Runs on the thread that created the fragment, so background delete tasks and searches post
     * their results here, and the view and adapter are only touched on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            // MSG_DELETE carries the delete result in obj and the adapter position captured at
            // swipe time in arg1, as filled in by onItemDelete.
            switch (msg.what) {
                case MSG_DELETE:
                    boolean result = (boolean) msg.obj;
                    if (result) {
                        int position = msg.arg1;
                        adapter.closeOpenItem();
                        adapter.closeItem((PasswordAutofillAdapter.ItemViewHolder) passwordList.findViewHolderForAdapterPosition(position));
                        // Removing the last login also removes the backup row, so both rows are
                        // notified.
                        int oldCount = adapter.getItemCount();
                        adapter.removeItem(adapter.getItem(position));
                        // Worked case: three logins plus the backup row give oldCount 4; deleting
                        // position 1 leaves 3, so one row is removed at 1 and rows 1 and 2 are
                        // rebound to their new positions.
                        adapter.notifyItemRangeRemoved(position, oldCount - adapter.getItemCount());
                        adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);

                        if (adapter.getItemCount() == 0) {
                            showState(SHOW_NO_CONTENTS_EMPTY);
                        }

                        // A successful delete schedules a sync 30 000 ms later, and a failed one
                        // only shows a message.
                        SyncManager.getInstance().startSyncDelayed("auto_fill_syncer", 30 * 1000L);
                        FlurryAnalytics.logEvent("pwd_delete_click");
                    } else {
                        SnackbarManager.getInstance().showTextResource(R.string.password_delete_failed);
                    }
                    break;
                case MSG_UPDATE_DATA:
                    adapter.loadItems();
                    adapter.notifyDataSetChanged();
                    // currentState is set only here; other paths call showState directly without
                    // storing the state.
                    currentState = (adapter == null || adapter.getItemCount() <= 0 ? SHOW_NO_CONTENTS_EMPTY : SHOW_LIST_VIEW);
                    showState(currentState);
                    break;

                case MSG_REFRESH_SEARCH_LIST:
                    // A GONE emptyView means the no-records panel is not showing. While it is
                    // showing, a search result always switches to the no-match panel.
                    if (emptyView.getVisibility() == View.GONE) {
                        if (!(adapter != null && adapter.getItemCount() > 0)) {
                            showState(SHOW_NO_SEARCH_CONTETS_EMPTY);
                        } else {
                            adapter.notifyDataSetChanged();
                            showState(SHOW_LIST_VIEW);
                        }
                    } else {
                        showState(SHOW_NO_SEARCH_CONTETS_EMPTY);
                    }
                    break;
                case MSG_REFRESH_BACKUP:
                    if (adapter != null && adapter.getItemCount() > 0) {
                        // The backup row is the last adapter position, so only that row is rebound
                        // to show the new sync time.
                        adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private final static String LOGTAG = "AutoFillFragment";
    private PasswordAutofillAdapter adapter;
    public static final int MSG_DELETE = 0;
    public static final int MSG_UPDATE_DATA = 1;
    public static final int MSG_REFRESH_SEARCH_LIST = 2;
    private static final int MSG_REFRESH_BACKUP = 3;
    private FrameLayout rootView;
    private RecyclerView passwordList;
    private RelativeLayout emptyView;
    private TextView searchEmptyView;
    private ScrollView scrollContainer;
    private SearchEditText searchEdit;
    /**
     * Holds the state last chosen by MSG_UPDATE_DATA.
     */
    private int currentState;
    private static final int SHOW_NO_CONTENTS_EMPTY = 1;
    private static final int SHOW_NO_SEARCH_CONTETS_EMPTY = 2;
    private static final int SHOW_LIST_VIEW = 3;
    /**
     * Set at the end of onCreateView, because setUserVisibleHint can be called before the views
     * and adapter exist.
     */
    private boolean viewCreated = false;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout backupView;
    private TextView lastBackupTime;
    private AutoFillItem selectedItem;
    /**
     * Updated only by SoftInputModeEvent while the fragment is visible.
     */
    private boolean softInputShown = false;

    private TriggerMode triggerMode;

    /**
     * NORMAL means no pending change; TRIGGER_BY_INPUT means a keyboard change closed swipe rows;
     * TRIGGER_BY_MASKLAYOUT means a swipe change hid the keyboard.
     */
    enum TriggerMode {
        NORMAL,
        TRIGGER_BY_INPUT,
        TRIGGER_BY_MASKLAYOUT
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // adapter stays null until initRecyclerView runs from onCreateView.
        if (adapter != null) {
            adapter.closeOpenItem();
        }
    }

    private void hideSoftInput() {
        ViewUtils.hideSoftInput(searchEdit.getEditText());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Closes any open swipe row when the page is hidden.
        if (viewCreated && !isVisibleToUser) {
            if (adapter != null) {
                adapter.closeOpenItem();
            }
        }
    }

    private PasswordAutofillAdapter.OnItemActionListener adapterListener = new PasswordAutofillAdapter.OnItemActionListener() {
        // One flag is shared by all rows, so only a real open-to-closed or closed-to-open change
        // touches the keyboard.
        private boolean swipeOpened = false;

        @Override
        public void onItemClick(int position) {
            // Kept in a field because fillPassword reads the selection from there.
            selectedItem = adapter.getItem(position);
            hideSoftInput();
            fillPassword();
        }

        @Override
        public void onItemDelete(final int position) {
            LogUtils.warn("position", "website pos =" + position);
            // The item is looked up on the calling thread, before the task runs. When it is null,
            // no message is posted and the list stays as it is.
            final AutoFillItem item = adapter.getItem(position);
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (item != null) {
                        boolean result = AutoFillDataHelper.deleteRecord(item.recordId);
                        if (result) {
                            // On success the auto-fill syncer is enabled and a sync is marked as
                            // needed before the result is posted.
                            SyncManager.getInstance().setSyncEnabled(true, "auto_fill_syncer");
                            AutoFillHelper.getInstance().markSyncNeeded();
                        }

                        Message msg = new Message();
                        msg.what = MSG_DELETE;
                        msg.obj = result;
                        msg.arg1 = position;
                        handler.sendMessage(msg);
                    }
                }
            });
        }

        @Override
        public void onSwipeOpened(View pos) {
            if (!swipeOpened) {
                // With the keyboard up and the swipe not caused by the keyboard handler, the mode
                // is marked as swipe-started and the keyboard is hidden. The keyboard handler then
                // sees TRIGGER_BY_MASKLAYOUT and resets the mode instead of closing rows.
                if (softInputShown && triggerMode != TriggerMode.TRIGGER_BY_INPUT) {
                    triggerMode = TriggerMode.TRIGGER_BY_MASKLAYOUT;
                    hideSoftInput();
                } else {
                    resetTriggerMode();
                }
            }
            swipeOpened = true;
        }

        @Override
        public void onSwipeClosed(View pos) {
            if (swipeOpened) {
                if (softInputShown && triggerMode != TriggerMode.TRIGGER_BY_INPUT) {
                    triggerMode = TriggerMode.TRIGGER_BY_MASKLAYOUT;
                    hideSoftInput();
                } else {
                    resetTriggerMode();
                }
            }
            swipeOpened = false;
        }
    };

    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        // Only sync events carrying this id are handled; all others are ignored.
        if (event.getSyncId() == 8388627) {
            handleSyncEvent(event);
        }
    }

    private void handleSyncEvent(SyncEvent event) {
        // The refresh spinner is stopped whether the sync succeeded or failed.
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

        if (event.getStatus() == SyncEvent.SYNC_SUCCESS) {
            if (event.getIsNeedUpdateUI()) {
                reloadData();
            }
            // With rows present, the backup row is refreshed through the handler, and
            // removeMessages first folds repeated requests into one. With no rows, the standalone
            // backup text is updated directly.
            if (adapter != null && adapter.getItemCount() > 0) {
                handler.removeMessages(MSG_REFRESH_BACKUP);
                handler.sendEmptyMessage(MSG_REFRESH_BACKUP);
            } else {
                if (lastBackupTime != null) {
                    lastBackupTime.setText(PwdMasterHelper.getUpdateHint("pref_pwd_auto_fill_data_last_update_time"));
                }

            }
            LogUtils.warn(LOGTAG, "R.string.note_sync_finish");
            SnackbarManager.getInstance().showTextResource(R.string.note_sync_finish);
        } else {
            LogUtils.warn(LOGTAG, "R.string.pwd_sync_error");
            SnackbarManager.getInstance().showTextResource(R.string.pwd_sync_error);
        }
    }

    private void reloadData() {
        // An empty search box reloads the full list; otherwise the adapter reloads and the search
        // view is refreshed.
        if (TextUtils.isEmpty(searchEdit.getEditText().getText().toString())) {
            handler.removeMessages(MSG_UPDATE_DATA);
            handler.sendEmptyMessage(MSG_UPDATE_DATA);
        } else {
            adapter.loadItems();
            handler.removeMessages(MSG_REFRESH_SEARCH_LIST);
            handler.sendEmptyMessage(MSG_REFRESH_SEARCH_LIST);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied.
        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_auto_fill, null);
        rootView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        // Must run after rootView is assigned, since initRecyclerView does nothing when rootView
        // is null; it also creates the adapter that showState reads at the end of this method.
        initRecyclerView();

        PwdMxToolBar toolbar = (PwdMxToolBar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pwd_auto_saved_pwd);
        toolbar.setmNavigationIcon(R.drawable.max_icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftInput();
                activity.goBack();
            }
        });

        emptyView = (RelativeLayout) rootView.findViewById(R.id.history_empty_tv);
        searchEmptyView = (TextView) rootView.findViewById(R.id.pwd_search_empty_tv);
        scrollContainer = (ScrollView) rootView.findViewById(R.id.scroll_container);
        searchEdit = (SearchEditText) rootView.findViewById(R.id.search_hset);
        // Sets the EditText's private mCursorDrawableRes field through reflection to change the
        // cursor drawable.
        Reflect.wrap(searchEdit.getEditText()).setField("mCursorDrawableRes", R.drawable.pwd_user_password_cursor_color);
        searchEdit.getEditText().setHint(getResources().getString(R.string.common_search));
        searchEdit.getEditText().setHintTextColor(getResources().getColor(R.color.pasword_search_hint_text_color));
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence text, int start, int before,
                                      int count) {
                // Clearing the text restores the full list. Any other text runs the query and
                // posts the result for display.
                if (TextUtils.isEmpty(text)) {
                    adapter.setKeyword("");
                    handler.sendEmptyMessage(MSG_UPDATE_DATA);
                } else {
                    adapter.setKeyword(text.toString());
                    // The search runs on the calling thread at every text change, and the handler
                    // then updates the visible state.
                    adapter.setItems(AutoFillDataHelper.getInstance().searchItems(text.toString()));
                    Message msg = Message.obtain();
                    msg.what = MSG_REFRESH_SEARCH_LIST;
                    msg.obj = text.toString();
                    handler.sendMessage(msg);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        backupView = (LinearLayout) rootView.findViewById(R.id.backup_view);
        // The backup row shows only when getLastUpdateTime returns something other than -1.
        backupView.setVisibility(-1L != PwdMasterHelper
                .getLastUpdateTime("pref_pwd_auto_fill_data_last_update_time") ? View.VISIBLE : View.GONE);
        lastBackupTime = (TextView) rootView.findViewById(R.id.last_backup_time);
        TextView resoreView = (TextView) rootView.findViewById(R.id.restore_hint_view);
        resoreView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        resoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PwdMasterHelper.showRestoreDescDialog();
            }
        });

        // The first state comes from the items loaded in initRecyclerView.
        showState((adapter != null && adapter.getItemCount() > 0 ? SHOW_LIST_VIEW : SHOW_NO_CONTENTS_EMPTY));
        viewCreated = true;
        return rootView;
    }

    /**
     * scrollContainer holds both empty panels, so it is shown for either empty state and hidden
     * for the list; unknown states are ignored.
     */
    private void showState(int state) {
        switch (state) {
            case SHOW_NO_CONTENTS_EMPTY:
                scrollContainer.setVisibility(View.VISIBLE);
                passwordList.setVisibility(View.GONE);
                searchEmptyView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // The backup row visibility is checked again each time the no-records state is
                // shown.
                backupView.setVisibility(-1L != PwdMasterHelper.getLastUpdateTime("pref_pwd_auto_fill_data_last_update_time") ? View.VISIBLE : View.GONE);
                break;
            case SHOW_NO_SEARCH_CONTETS_EMPTY:
                scrollContainer.setVisibility(View.VISIBLE);
                passwordList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                searchEmptyView.setVisibility(View.VISIBLE);
                break;
            case SHOW_LIST_VIEW:
                scrollContainer.setVisibility(View.GONE);
                passwordList.setVisibility(View.VISIBLE);
                if (adapter != null) {
                    adapter.closeOpenItem();
                }
                emptyView.setVisibility(View.GONE);
                searchEmptyView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void initRecyclerView() {
        if (rootView != null) {
            passwordList = (RecyclerView) rootView.findViewById(R.id.password_list_view);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // When offline, the spinner stops at once and no sync starts.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        swipeRefresh.setRefreshing(false);
                        SnackbarManager.getInstance().showText(AutoFillFragment.this.getString(R.string.pwd_sync_error));
                    } else {
                        startSync();
                    }
                }
            });

            adapter = new PasswordAutofillAdapter();
            adapter.setListener(adapterListener);
            adapter.loadItems();

            passwordList.setAdapter(adapter);
            passwordList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Open swipe rows close when the list loses focus.
                    if (!hasFocus && adapter.hasOpenLayouts()) {
                        adapter.swipeHelper.closeAllItems();
                    }
                }
            });
            // Remove animations last 90 ms.
            passwordList.getItemAnimator().setRemoveDuration(90L);
            passwordList.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
            passwordList.setOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The keyboard is hidden each time scrolling comes to rest.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        hideSoftInput();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
    }

    private void startSync() {
        SyncManager.getInstance().startSync("auto_fill_syncer");
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        // This sync starts after unregistering, so its completion event is not delivered to this
        // fragment.
        SyncManager.getInstance().startSync("auto_fill_syncer");
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        BusProvider.getInstance().register(this);
    }

    private void resetTriggerMode() {
        triggerMode = TriggerMode.NORMAL;
    }

    @Subscribe
    public void onSoftInputChanged(SoftInputModeEvent event) {
        // Events that arrive while the fragment is not visible are ignored, so softInputShown
        // keeps its old value.
        if (isVisible()) {
            if (event.getAction() == SoftInputModeEvent.ACTION_SHOW) {
                softInputShown = true;
            } else if (event.getAction() == SoftInputModeEvent.ACTION_HIDE) {
                softInputShown = false;
                // Clearing focus when the keyboard hides leaves the search box unfocused.
                searchEdit.getEditText().clearFocus();
            }

            // A keyboard change with a swipe row open closes it and marks the mode as
            // keyboard-started, unless the swipe itself hid the keyboard, in which case the mode
            // is only reset.
            if (triggerMode != TriggerMode.TRIGGER_BY_MASKLAYOUT && adapter.hasOpenLayouts()) {
                triggerMode = TriggerMode.TRIGGER_BY_INPUT;
                adapter.closeOpenItem();
            } else {
                resetTriggerMode();
            }
        }
    }

    private void fillPassword() {
        // Shows the detail for the item stored by onItemClick.
        activity.showWebsiteDetail(selectedItem);
    }

}
