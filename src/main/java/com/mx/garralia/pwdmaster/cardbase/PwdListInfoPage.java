/*
 * Shows the stored cards of one category in a swipeable list with search, add, delete and
 * pull-to-sync, using AccountInfoStore for type 1 and PrivateInfoDao otherwise. Searches and
 * deletes run on AsyncExecutor and hand their results back through the handler, which picks one of
 * three view states through updateViewState. dataList holds the full list and searchResultList the
 * results for the current keyword; a non-empty searchResultList.keyword is what marks a search as
 * active. triggerMode and softInputShown link the keyboard to swiped-open items, so closing one
 * does not echo back and act on the other. Matching sync events from the bus stop the refresh
 * spinner and reload the list.
 */
package com.mx.garralia.pwdmaster.cardbase;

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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.PwdMasterHelper;
import com.mx.garralia.pwdmaster.accountinfo.AccountInfoStore;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.pwdmaster.privateinfo.PrivateInfoDao;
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

public class PwdListInfoPage extends PwdFragment implements View.OnClickListener {
    private static final String LOGTAG = "PwdListInfoPage";

    private static final int MSG_REFRESH_LIST = 0;
    private static final int MSG_REFRESH_SEARCH_LIST = 1;
    private static final int MSG_DELETE = 2;
    private static final int MSG_REFRESH_BACKUP = 3;

    private PwdMxToolBar toolBar;
    private SearchEditText searchEditText;
    private RecyclerView listView;
    private ScrollView scrollContainer;
    private RelativeLayout emptyHistoryView;
    private TextView searchEmptyView;
    private CardInfoAdapter adapter;

    /**
     * Full card list for this category, reloaded by refreshList; search results are kept apart in
     * searchResultList.
     */
    private CardList dataList = new CardList<CardInfo>();//常规List不包含搜索出来的数据
    /**
     * Its keyword is set on each typed change before the search runs; a null or empty keyword
     * means no search is active, and the refresh, delete and reload paths branch on that.
     */
    private CardList searchResultList = new CardList<CardInfo>();//搜索List,不包含keyword时为空

    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private LinearLayout backupView;
    private TextView lastBackupTimeView;
    /**
     * Read from the "type" argument in onCreate and stays 0 without one; every choice of store,
     * syncer and preference key branches on it.
     */
    private int type;//类别：帐号密码(1),私密信息(2)
    /**
     * Updated from SoftInputModeEvent; the click, swipe and scroll handlers only hide the keyboard
     * while this is true.
     */
    private boolean softInputShown = false;

    /**
     * Records which side started the current keyboard or swipe change: TRIGGER_BY_INPUT when a
     * keyboard event closed an open item, TRIGGER_BY_MASKLAYOUT when a swipe hid the keyboard. The
     * event that comes back from the other side then resets to NORMAL instead of acting again.
     */
    enum TriggerMode {
        NORMAL, TRIGGER_BY_INPUT, TRIGGER_BY_MASKLAYOUT
    }

    private TriggerMode triggerMode;

    private static final int SHOW_NO_CONTENTS_EMPTY = 1;
    private static final int SHOW_NO_SEARCH_CONTETS_EMPTY = 2;
    private static final int SHOW_LIST_VIEW = 3;

    /**
     * Switches between the empty-category view, the empty-search view and the list by toggling
     * four views, calling setVisibility only when the value actually changes; any other state
     * value does nothing.
     */
    private void updateViewState(int state) {
        switch (state) {
            case SHOW_NO_CONTENTS_EMPTY: {
                if (searchEmptyView.getVisibility() != View.GONE) {
                    searchEmptyView.setVisibility(View.GONE);
                }
                if (listView.getVisibility() != View.GONE) {
                    listView.setVisibility(View.GONE);
                }
                if (scrollContainer.getVisibility() != View.VISIBLE) {
                    scrollContainer.setVisibility(View.VISIBLE);
                }
                if (emptyHistoryView.getVisibility() != View.VISIBLE) {
                    emptyHistoryView.setVisibility(View.VISIBLE);
                }
                // The backup row is re-evaluated each time the empty view is shown, and it is
                // visible only when the stored last update time for this category is not -1.
                String timeKey = this.type == 1 ? "pref_pwd_account_info_data_last_update_time" : "pref_pwd_private_info_data_last_update_time";
                backupView.setVisibility(-1L != PwdMasterHelper.getLastUpdateTime(timeKey) ?
                        View.VISIBLE : View.GONE);
            }
            break;
            case SHOW_NO_SEARCH_CONTETS_EMPTY:
                if (searchEmptyView.getVisibility() != View.VISIBLE) {
                    searchEmptyView.setVisibility(View.VISIBLE);
                }
                if (listView.getVisibility() != View.GONE) {
                    listView.setVisibility(View.GONE);
                }
                if (scrollContainer.getVisibility() != View.VISIBLE) {
                    scrollContainer.setVisibility(View.VISIBLE);
                }
                if (emptyHistoryView.getVisibility() != View.GONE) {
                    emptyHistoryView.setVisibility(View.GONE);
                }
                break;
            case SHOW_LIST_VIEW: {
                if (searchEmptyView.getVisibility() != View.GONE) {
                    searchEmptyView.setVisibility(View.GONE);
                }
                if (listView.getVisibility() != View.VISIBLE) {
                    listView.setVisibility(View.VISIBLE);
                }
                if (scrollContainer.getVisibility() != View.GONE) {
                    scrollContainer.setVisibility(View.GONE);
                }
                if (emptyHistoryView.getVisibility() != View.GONE) {
                    emptyHistoryView.setVisibility(View.GONE);
                }
                if (null != adapter) {
                    adapter.closeAllItems();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the page; background searches and deletes send their results here before the
     * lists or views are touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_LIST:
                    // Shows the full list, or the empty-category view when the store returned
                    // nothing.
                    if (!dataList.isEmpty()) {
                        adapter.setCards(dataList);
                        updateViewState(SHOW_LIST_VIEW);
                    } else {
                        updateViewState(SHOW_NO_CONTENTS_EMPTY);
                    }
                    break;
                case MSG_REFRESH_SEARCH_LIST:
                    // Acts only if the keyword still matches the current one, so results for older
                    // text are dropped. Example: typing "a" then "ab" starts two searches; when
                    // the "a" result arrives, searchResultList.keyword is "ab", so neither its
                    // items nor its refresh are used.
                    if (msg.obj != null && msg.obj instanceof String) {
                        String keyword = String.class.cast(msg.obj);
                        if (!TextUtils.isEmpty(keyword) && keyword.equals(searchResultList.keyword)) {
                            if (searchResultList.isEmpty()) {
                                updateViewState(SHOW_NO_SEARCH_CONTETS_EMPTY);
                            } else {
                                updateViewState(SHOW_LIST_VIEW);
                                adapter.setCards(searchResultList);
                            }
                        }
                    }
                    break;
                case MSG_DELETE:
                    // obj carries the Boolean sent by deleteCard. On success the state comes from
                    // the search list when a keyword is set and from the full list otherwise;
                    // neither list is changed here.
                    boolean isSuccess = (Boolean) msg.obj;
                    if (isSuccess) {
                        FlurryAnalytics.logEvent("pwd_delete_click");
                        if (TextUtils.isEmpty(searchResultList.keyword)) {
                            if (!dataList.isEmpty()) {
                                updateViewState(SHOW_LIST_VIEW);
                            } else {
                                updateViewState(SHOW_NO_CONTENTS_EMPTY);
                            }
                        } else {
                            if (!searchResultList.isEmpty()) {
                                updateViewState(SHOW_LIST_VIEW);
                            } else {
                                updateViewState(SHOW_NO_SEARCH_CONTETS_EMPTY);
                            }
                        }

                        // After a successful delete, the matching syncer is enabled and a sync is
                        // scheduled; type values other than 1 and 2 schedule nothing.
                        if (type == 1) {
                            //密码同步开关
                            SyncManager.getInstance().setSyncEnabled(true, "account_info_syncer");
                            //延迟30秒同步
                            SyncManager.getInstance().startSyncDelayed("account_info_syncer", 30000L);
                        } else if (type == 2) {
                            SyncManager.getInstance().setSyncEnabled(true, "private_info_syncer");
                            SyncManager.getInstance().startSyncDelayed("private_info_syncer", 30000L);
                        }

                    } else {
                        SnackbarManager.getInstance().showTextResource(R.string.card_add_delete_faild);
                    }
                    break;
                case MSG_REFRESH_BACKUP:
                    // Position dataList.size() is the slot just after the last card; for example,
                    // with 5 cards at positions 0 to 4, position 5 is notified.
                    adapter.notifyItemChanged(dataList.size());
                    break;
            }
            super.handleMessage(msg);
        }

    };

    private CardInfoAdapter.CardActionListener<CardInfo> adapterListener = new CardInfoAdapter.CardActionListener<CardInfo>() {
        // Remembers whether a swipe is open, so repeated show or hide callbacks act only on the
        // first transition.
        private boolean maskOpened = false;

        @Override
        public void onCardClick(CardInfo cardInfo) {
            // A tap first dismisses the keyboard. If an item is swiped open the tap only closes
            // it, and the detail page opens only when nothing is open.
            if (softInputShown) {
                hideSoftInput();
            }
            if (adapter.hasOpenItem()) {
                adapter.closeOpenItem();
            } else {
                //传2表示查看item进入
                activity.showDetailPage(type, cardInfo, 2);
            }
        }

        @Override
        public void onCardDelete(CardInfo cardInfo) {
            deleteCard(cardInfo.recordKey);
        }

        @Override
        public void onSwipeShow(View container) {
            // If the keyboard is up and this swipe was not caused by a keyboard event, the swipe
            // is marked as the trigger and the keyboard is hidden; onSoftInputChanged then sees
            // TRIGGER_BY_MASKLAYOUT and resets instead of closing the item again. Otherwise the
            // cycle is finished and the mode returns to NORMAL.
            if (!maskOpened) {
                LogUtils.warn(LOGTAG, "onMaskOpen");
                if (softInputShown && triggerMode != TriggerMode.TRIGGER_BY_INPUT) {
                    triggerMode = TriggerMode.TRIGGER_BY_MASKLAYOUT;
                    hideSoftInput();
                    LogUtils.warn(LOGTAG, "onMaskOpen - hideSoftInput");
                } else {
                    resetTriggerMode();
                    LogUtils.warn(LOGTAG, "onMaskOpen - reset");
                }
            }
            maskOpened = true;
        }

        @Override
        public void onSwipeHide(View container) {
            //滑动消失
            LogUtils.warn(LOGTAG, "onMaskClose");
            // Same rule as onSwipeShow for the closing edge; when a keyboard event closed the
            // item, triggerMode is TRIGGER_BY_INPUT and this only resets it.
            if (maskOpened) {
                if (softInputShown && triggerMode != TriggerMode.TRIGGER_BY_INPUT) {
                    triggerMode = TriggerMode.TRIGGER_BY_MASKLAYOUT;
                    hideSoftInput();
                    LogUtils.warn(LOGTAG, "onMaskClose - hideSoftInput");
                } else {
                    resetTriggerMode();
                    LogUtils.warn(LOGTAG, "onMaskClose - reset");
                }
            }
            maskOpened = false;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // adapter is null until onCreateView runs, hence the check before dropping open swipe
        // states.
        if (adapter != null) {
            adapter.closeAllItems();
        }
    }

    public static PwdListInfoPage newInstance(int type) {
        PwdListInfoPage pwdListInfoPage = new PwdListInfoPage();
        // Only the category is passed; onCreate reads it back under the same "type" key.
        Bundle args = new Bundle(2);
        args.putInt("type", type);
        pwdListInfoPage.setArguments(args);
        return pwdListInfoPage;
    }

    private void hideSoftInput() {
        ViewUtils.hideSoftInput(searchEditText.getEditText());
    }

    /**
     * The card's recordKey is passed in. The delete runs off the handler thread, and only
     * its result is posted back as MSG_DELETE.
     */
    private void deleteCard(final String recordKey) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                // Type 1 deletes from AccountInfoStore; any other value, including 0, goes to
                // PrivateInfoDao.
                if (type == 1) {
                    isSuccess = AccountInfoStore.getInstance().deleteByRecordKey(recordKey);
                } else {
                    isSuccess = PrivateInfoDao.getInstance().deleteItem(recordKey);
                }
                // The result is sent as a message so that the view updates run on the handler's
                // thread.
                Message msg = handler.obtainMessage();
                msg.what = MSG_DELETE;
                msg.obj = isSuccess;
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here pairs with the unregister in onDestroy; the page needs it to receive
        // keyboard and sync events.
        triggerMode = TriggerMode.NORMAL;
        BusProvider.getInstance().register(this);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, type stays 0, which onDestroy rejects.
            type = args.getInt("type");
        }
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        // Leaving the page starts an immediate sync for its category. Any other type throws here,
        // after unregistering but before super.onDestroy.
        if (type == 1) {
            SyncManager.getInstance().startSync("account_info_syncer");
        } else if (type == 2) {
            SyncManager.getInstance().startSync("private_info_syncer");
        } else {
            throw new IllegalArgumentException("illegal card list type");
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pwd_cardinfolist_layout, null);
        toolBar = (PwdMxToolBar) rootView.findViewById(R.id.toolbar);
        toolBar.setmNavigationIcon(R.drawable.max_icon_back);

        searchEditText = (SearchEditText) rootView.findViewById(R.id.search_hset);
        searchEmptyView = (TextView) rootView.findViewById(R.id.pwd_search_empty_tv);
        emptyHistoryView = (RelativeLayout) rootView.findViewById(R.id.history_empty_tv);
        scrollContainer = (ScrollView) rootView.findViewById(R.id.scroll_container);
        listView = (RecyclerView) rootView.findViewById(R.id.pwd_account_info_listview);
        RecyclerView.ItemAnimator itemAnimator = listView.getItemAnimator();
        // Removal animations in the list last 90 ms.
        itemAnimator.setRemoveDuration(90L);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // The adapter is built before refreshList runs at the end of this method, because the
        // handler's refresh paths call adapter methods.
        adapter = new CardInfoAdapter(getContext(), type);
        adapter.setListener(adapterListener);
        listView.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        listView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner is stopped at once. Otherwise a sync starts, and
                // handleSyncEvent clears the spinner when the result arrives.
                if (!NetworkUtils.isNetworkAvailable()) {
                    swipeRefreshLayout.setRefreshing(false);
                    SnackbarManager.getInstance().showText(getString(R.string.pwd_sync_error));
                } else {
                    stopSync();
                }
            }
        });

        backupView = (LinearLayout) rootView.findViewById(R.id.backup_view);
        String syncerKey = this.type == 1 ? "pref_pwd_account_info_data_last_update_time" : "pref_pwd_private_info_data_last_update_time";
        // The backup row shows only when a last update time other than -1 is stored for this
        // category.
        backupView.setVisibility(-1L != PwdMasterHelper.getLastUpdateTime(syncerKey) ?
                View.VISIBLE : View.GONE);
        lastBackupTimeView = (TextView) rootView.findViewById(R.id.last_backup_time);
        String timekey = this.type == 1 ? "pref_pwd_account_info_data_last_update_time" : "pref_pwd_private_info_data_last_update_time";
        // Shows the hint for the stored last update time; handleSyncEvent refreshes it after a
        // sync when the list is empty.
        lastBackupTimeView.setText(PwdMasterHelper.getUpdateHint(timekey));

        TextView hint = (TextView) rootView.findViewById(R.id.restore_hint_view);
        // Replaces the paint flags with underline and anti-aliasing, so the hint reads as a link
        // that opens the restore description dialog.
        hint.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PwdMasterHelper.showRestoreDescDialog();
            }
        });
        // Texts and listeners are set before the first load, so the empty view already has its
        // category image and text when it is shown.
        setupListeners();
        refreshList();
        return rootView;
    }

    private void stopSync() {
        // Starts a sync right away for this page's category; any type other than 1 uses the
        // private info syncer.
        if (type == 1) {
            SyncManager.getInstance().startSync("account_info_syncer");
        } else {
            SyncManager.getInstance().startSync("private_info_syncer");
        }
    }

    private void setTipText(TextView t, int res) {
        t.setVisibility(View.VISIBLE);
        t.setText(getContext().getText(res));
        // The size comes from a pixel dimension resource, so it is applied with COMPLEX_UNIT_PX to
        // avoid scaling it a second time as sp.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.common_text_size_normal));
        t.setTextColor(getContext().getResources().getColorStateList(R.color.password_toolbar_smalltext));
    }

    private void setupListeners() {
        // Type 1 gets the account image, empty text and title; any other type gets the private
        // info ones.
        if (type == 1) {
            emptyHistoryView.findViewById(R.id.history_empty_tv_iv)
                    .setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.pwd_account_empty));
            ((TextView) emptyHistoryView.findViewById(R.id.history_empty_tv_tv)).setText(getString(R.string.pwd_account_empty_tv));
            toolBar.setTitle(getResources().getString(R.string.password_acount_info));
        } else {
            emptyHistoryView.findViewById(R.id.history_empty_tv_iv)
                    .setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.pwd_private_empty));
            ((TextView) emptyHistoryView.findViewById(R.id.history_empty_tv_tv)).setText(getString(R.string.pwd_private_empty_tv));
            toolBar.setTitle(getResources().getString(R.string.password_private_info));
        }
        toolBar.setmNavigationIcon(R.drawable.max_icon_back);
        // Back hides the keyboard before popping the page.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                activity.popFragment();
            }
        });

        Reflect refect = Reflect.wrap(searchEditText.getEditText());
        // Sets TextView's private cursor drawable field through reflection to change the look of
        // the search cursor.
        refect.setField("mCursorDrawableRes", Integer.valueOf(R.drawable.pwd_user_password_cursor_color));
        searchEditText.getEditText().setHint(getResources().getString(R.string.common_search));
        searchEditText.getEditText().setHintTextColor(getResources().getColor(R.color.pasword_search_hint_text_color));

        TextView addText = toolBar.getRightTextView();
        setTipText(toolBar.getRightTextView(), R.string.common_add);
        addText.setClickable(true);
        addText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    FlurryAnalytics.logEvent("pwd_add_click");
                    hideSoftInput();
                    // Checks the record limit synchronously before opening the add page; at the
                    // limit a toast is shown instead.
                    if (isOverLimit(type)) {
                        PwdMasterHelper.showExceedToast();
                    } else {
                        //传0表示添加进入
                        activity.showDetailPage(type, null, 0);
                    }
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                LogUtils.warn(LOGTAG, "onTextChanged: 1");
                // Non-empty text stores the keyword before searching, so stale results can be told
                // apart. Clearing the text resets the search list first, so refreshList sees no
                // keyword and shows the full list.
                if (!TextUtils.isEmpty(editable)) {
                    searchResultList.keyword = editable.toString();
                    searchCards(editable.toString());
                } else {
                    LogUtils.warn(LOGTAG, "onTextChanged: 8");
                    searchResultList.reset();
                    refreshList();
                    LogUtils.warn(LOGTAG, "onTextChanged: 13");
                }
            }
        });

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int scrollOffsetX = 0;
            private int scrollOffsetY = 0;
            private boolean scrollInProgress = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LogUtils.warn(LOGTAG, "newState:" + newState);
                // When a scroll comes to rest, the keyboard is hidden.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (softInputShown) {
                        hideSoftInput();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        //点击留白收起
        listView.setOnClickListener(this);
    }

    private boolean isOverLimit(int type) {
        // Counts every stored record of the category (null filter) against the limit; with a limit
        // of 50, for example, 50 stored records already count as over.
        int recordCount = 0;
        if (type == 1) {
            recordCount = AccountInfoStore.getInstance().countItems(null);
        } else {
            recordCount = PrivateInfoDao.getInstance().countItems(null);
        }
        return recordCount >= PwdMasterHelper.getPwdLimit();
    }

    private void refreshList() {
        // Reloads the full list synchronously on the calling thread; for a type other than 1 or 2
        // it stays the cleared empty list.
        dataList.reset();
        if (type == 1) {
            dataList.items = AccountInfoStore.getInstance().getAllItems(true);
        } else if (type == 2) {
            dataList.items = PrivateInfoDao.getInstance().getAllItems(true);
        }
        // With no keyword, any pending list refresh is replaced by a single new message. With a
        // keyword, the search runs again so its results reflect the reloaded data.
        if (TextUtils.isEmpty(searchResultList.keyword)) {
            handler.removeMessages(MSG_REFRESH_LIST);
            handler.sendEmptyMessage(MSG_REFRESH_LIST);
        } else {
            handler.removeMessages(MSG_REFRESH_SEARCH_LIST);
            searchCards(searchResultList.keyword.toString());
        }
    }

    private void searchCards(final String keyword) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on AsyncExecutor; type values other than 1 or 2 leave result empty.
                final CardList result = new CardList();
                if (type == 1) {
                    result.items = AccountInfoStore.getInstance().searchByTitle(keyword);
                } else if (type == 2) {
                    result.items = PrivateInfoDao.getInstance().searchItems(keyword);
                }
                // The items are posted before the refresh message is sent, so the assignment runs
                // first on the handler's queue and MSG_REFRESH_SEARCH_LIST sees the new items. The
                // keyword check skips results for text that has since changed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (keyword.equals(searchResultList.keyword)) {
                            searchResultList.items = result.items;
                        }
                    }
                });

                Message msg = Message.obtain();
                msg.what = MSG_REFRESH_SEARCH_LIST;
                msg.obj = keyword;
                handler.sendMessage(msg);
            }
        });
    }

    private void resetTriggerMode() {
        triggerMode = TriggerMode.NORMAL;
    }

    /*
     * 竖向listview的收缩触发
     * 类似bookmark滑动时收起输入法为输入框的失去焦点
     * 输入法被收起后滑动按钮需要恢复为关闭状态
     * */
    @Subscribe
    public void onSoftInputChanged(SoftInputModeEvent event) {
        // Only a visible page reacts. Hiding the keyboard also drops the search field's focus.
        if (this.isVisible()) {
            LogUtils.warn(LOGTAG, "isForeground");
            if (event.getAction() == SoftInputModeEvent.ACTION_SHOW) {
                softInputShown = true;
            } else if (event.getAction() == SoftInputModeEvent.ACTION_HIDE) {
                softInputShown = false;
                searchEditText.getEditText().clearFocus();
            }
            LogUtils.warn(LOGTAG, "onSoftInputChanged");
            // A keyboard change closes an open swiped item unless the swipe itself hid the
            // keyboard. The mode is set to TRIGGER_BY_INPUT first, so the onSwipeHide that follows
            // only resets it.
            if (triggerMode != TriggerMode.TRIGGER_BY_MASKLAYOUT && adapter.hasOpenItem()) {
                triggerMode = TriggerMode.TRIGGER_BY_INPUT;
                adapter.closeOpenItem();
                LogUtils.warn(LOGTAG, "onSoftInputChanged - closeOpenItem");
            } else {
                resetTriggerMode();
                LogUtils.warn(LOGTAG, "onSoftInputChanged - reset");
            }
        }
    }
    //密码管理的同步

    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        // Only events whose sync id belongs to this page's category are handled; all others are
        // ignored.
        if (type == 1) {
            if (event.getSyncId() == 8388629) {
                handleSyncEvent(event);
            }
        } else if (type == 2) {
            if (event.getSyncId() == 8388630) {
                handleSyncEvent(event);
            }
        }
    }

    private void handleSyncEvent(SyncEvent event) {
        // Every matching event stops the pull-to-refresh spinner, whether the sync succeeded or
        // not.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (event.getStatus() == SyncEvent.SYNC_SUCCESS) {
            // refreshList reloads dataList synchronously, so the size check below sees the new
            // data.
            if (event.getIsNeedUpdateUI()) {
                refreshList();
            }
            // With cards present, the slot after the last card is refreshed through the handler;
            // with none, the hint text is updated directly.
            if (dataList != null && dataList.size() > 0) {
                handler.removeMessages(MSG_REFRESH_BACKUP);
                handler.sendEmptyMessage(MSG_REFRESH_BACKUP);
            } else {
                if (lastBackupTimeView != null) {
                    String timekey = this.type == 1 ? "pref_pwd_account_info_data_last_update_time" : "pref_pwd_private_info_data_last_update_time";
                    lastBackupTimeView.setText(PwdMasterHelper.getUpdateHint(timekey));
                }
            }
            LogUtils.warn(LOGTAG, "R.string.note_sync_finish");
            SnackbarManager.getInstance().showTextResource(R.string.pwd_sync_finish);
        } else {
            LogUtils.warn(LOGTAG, "R.string.pwd_sync_error");
            SnackbarManager.getInstance().showTextResource(R.string.pwd_sync_error);
        }
    }

    @Override
    public void onClick(View view) {
        // Toolbar taps hide the keyboard if it is shown and otherwise close the open item. Taps on
        // empty list space do the same, but only close an item when one is open.
        switch (view.getId()) {
            case R.id.toolbar:
                if (softInputShown) {
                    hideSoftInput();
                } else {
                    adapter.closeOpenItem();
                }
                break;
            case R.id.pwd_account_info_listview:
                if (softInputShown) {
                    hideSoftInput();
                } else {
                    if (adapter.hasOpenItem()) {
                        adapter.closeOpenItem();
                    }
                }
                break;
        }
    }
}
