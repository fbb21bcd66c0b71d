/*
 * Shows browsing history in a swipeable list that can be searched, with swipe actions that delete
 * a row or save it as a collected note. Database reads and deletes run on AsyncExecutor, and the
 * results come back to the main thread through handler2 messages that swap the adapter's data and
 * toggle list visibility. historyList holds the full load and searchList holds the latest
 * keyword's results; a search result is shown only if its keyword still matches
 * searchList.keyword. Keyboard visibility arrives through bus events, and triggerMode coordinates
 * keyboard hiding with closing swiped rows so that neither action retriggers the other.
 */
package com.mx.garralia.history;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.collect.CollectHelper;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.website.WebViewGroupManager;
import com.mx.garralia.widget.ImageTextView;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SearchEditText;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ViewUtils;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * 历史页面，支持侧滑删除和移动到收藏夹功能
 */

public class HistoryActivity extends MxActivity implements View.OnClickListener {
    private static final String LOG_TAG = "HistoryActivity";
    /**
     * What values for handler2; each one selects which list the adapter is given.
     */
    private static final int MSG_REFRESH_LIST = 0;
    private static final int MSG_REFRESH_SEARCH_LIST = 1;

    private MxToolBar toolbar = null;
    private ImageTextView clearButton;
    private SearchEditText searchEdit;
    private FrameLayout container;
    private RecyclerView listView;
    private TextView emptyView;
    private HistoryAdapter adapter;//支持侧滑的adapter
    private boolean softInputShown;

    private HistoryList historyList = new HistoryList(); // 记录加载的全部历史记录
    private HistoryList searchList = new HistoryList(); // 根据输入条件加载的历史记录


    // 触发adapter关闭各项的方式，默认normal，另外两种是输入框和masklayout触发
    private TriggerMode triggerMode;

    /**
     * Records which side began the last keyboard or row change: a swipe that hides the keyboard
     * sets TRIGGER_BY_MASKLAYOUT, and a keyboard event that closes a row sets TRIGGER_BY_INPUT.
     * The opposite callback sees the mark and resets it instead of reacting again.
     */
    enum TriggerMode {
        NORMAL, TRIGGER_BY_INPUT, TRIGGER_BY_MASKLAYOUT
    }

    @SuppressLint("HandlerLeak")
    private Handler handler2 = new Handler() { // 主线程下操作ui，刷新界面用
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_LIST:
                    // An empty result hides the list instead of handing the adapter an empty set.
                    if (!historyList.isEmpty()) {
                        if (listView.getVisibility() != View.VISIBLE) {
                            listView.setVisibility(View.VISIBLE);
                        }
                        adapter.setHistory(historyList);
                    } else {
                        if (listView.getVisibility() != View.GONE) {
                            listView.setVisibility(View.GONE);
                        }
                    }
                    break;
                case MSG_REFRESH_SEARCH_LIST:
                    // Stale searches are dropped: if "ab" is typed and then "abc", the message
                    // carrying "ab" no longer equals searchList.keyword "abc" and changes nothing.
                    if (msg.obj != null && msg.obj instanceof String) {
                        String key = String.class.cast(msg.obj);
                        if (!TextUtils.isEmpty(key) && key.equals(searchList.keyword)) {
                            if (searchList.isEmpty()) {
                                if (listView.getVisibility() != View.GONE) {
                                    listView.setVisibility(View.GONE);
                                }
                            } else {
                                if (listView.getVisibility() != View.VISIBLE) {
                                    listView.setVisibility(View.VISIBLE);
                                }
                                adapter.setHistory(searchList);
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                    break;
                // Result of the collector started in collectItem: arg1 256 shows the saved text,
                // and 512 shows the text in msg.obj, or the generic failure text when that is
                // empty.
                case 1000: {//收藏后回调
                    if (msg.arg1 == 256) {
                        SnackbarManager.getInstance().showText(getString(R.string.collect_save_success_message));
                    } else if (msg.arg1 == 512) {
                        String message = msg.obj.toString();
                        if (!TextUtils.isEmpty(message)) {
                            SnackbarManager.getInstance().showText(message);
                        } else {
                            SnackbarManager.getInstance().showText(getString(R.string.collect_save_failure_message));
                        }
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    private HistoryAdapter.ItemListener adapterListener = new HistoryAdapter.ItemListener() {
        // Pairs onSwipeStart with onSwipeEnd, so each reacts once per swipe: the start runs only
        // when no swipe is already open, and the end only after a start.
        private boolean maskOpened = false;

        @Override
        public void onItemOpen(Object object) {
            openItem((HistoryDb.HistoryItem) object);
        }

        @Override
        public void onItemDelete(Object object) {
            deleteItem((HistoryDb.HistoryItem) object);
        }

        @Override
        public void onAddCollect(Object object) {
            collectItem((HistoryDb.HistoryItem) object);
        }

        public void openItem(HistoryDb.HistoryItem historyItem) {
            if (softInputShown) {
                ViewUtils.hideSoftInput(searchEdit);
            }

            // While a row is swiped open, a tap only closes it; the page opens on a later tap.
            if (adapter.hasOpenItem()) {
                adapter.closeOpenItem();
            } else {
                openEntry(historyItem);
            }
        }

        public void deleteItem(HistoryDb.HistoryItem historyItem) {
            // The database row is removed in the background, and the list view is hidden once the
            // adapter reports no rows.
            deleteEntry(historyItem.rowId);
            if (adapter.isEmpty()) {
                listView.setVisibility(View.GONE);
            }
        }

        public void collectItem(HistoryDb.HistoryItem item) {
            // Builds a note titled with the page title, with the URL stored as its summary, under
            // the parent id CollectHelper returns; the collector reports back through handler2.
            Note mNote = Note.createNote(CollectHelper.getLastParentId(getApplicationContext()), item.title, 0);
            mNote.entryType = 1;
            mNote.summary = item.url;

            CollectHelper.createCollector(mNote)
                    .setHandler(handler2)
                    .setDatabase(BrowserDatabase.getInstance().getCurrentDatabase())
                    .setAccountId(AccountManager.getInstance().getUserId())
                    .setAutoSave(false)
                    .setStatKey("collect_save_website_history")
                    .execute();
        }

        @Override
        public void onSwipeStart(View view) {
            if (!maskOpened) {
                LogUtils.warn(LOG_TAG, "onMaskOpen");
                // Hides the keyboard for a swipe unless the keyboard's own event just closed a
                // row; the mark set here lets the keyboard event that follows reset rather than
                // close rows again.
                if (softInputShown && (triggerMode != TriggerMode.TRIGGER_BY_INPUT)) {//上一次不是由输入框触发
                    triggerMode = TriggerMode.TRIGGER_BY_MASKLAYOUT;
                    hideKeyboard();
                    LogUtils.warn(LOG_TAG, "onMaskOpen - hideSoftInput");
                } else {//是由输入框触发，或者是键盘已经隐藏了
                    resetTriggerMode();
                    LogUtils.warn(LOG_TAG, "onMaskOpen - reset");
                }
            }
            maskOpened = true;
        }

        @Override
        public void onSwipeEnd(View view) {
            LogUtils.warn(LOG_TAG, "onMaskClose");
            if (maskOpened) {
                // Same rule as at swipe start, applied when the swipe closes.
                if (softInputShown && (triggerMode != TriggerMode.TRIGGER_BY_INPUT)) {//上一次不是由输入框触发
                    triggerMode = TriggerMode.TRIGGER_BY_MASKLAYOUT;
                    hideKeyboard();
                    LogUtils.warn(LOG_TAG, "onMaskClose - hideSoftInput");
                } else {//是由输入框触发，或者是键盘已经隐藏了
                    resetTriggerMode();
                    LogUtils.warn(LOG_TAG, "onMaskClose - reset");
                }
            }
            maskOpened = false;
        }

        @Override
        public void onLabelClick(View view) {
            if (softInputShown) {
                hideKeyboard();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTabletMode(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout);
        // Registration lets onSoftInputChanged receive keyboard events; onDestroy removes it.
        BusProvider.getInstance().register(this);//订阅事件
        triggerMode = TriggerMode.NORMAL;
        initViews();
        bindListeners();
        // Runs after initViews, because the refresh message uses listView and adapter.
        loadHistory();
    }

    private void initViews() {
        toolbar = (MxToolBar) findViewById(R.id.toolbar);
        clearButton = (ImageTextView) toolbar.findViewById(R.id.toolbar_btn_right);
        clearButton.setImageResource(R.drawable.note_clear_trash_img_selector);
        clearButton.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.view_title_history);
        toolbar.getNavigationView().setImageResource(R.drawable.max_icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
                // Hides the clear button as the page is being left.
                clearButton.setVisibility(View.INVISIBLE);
            }
        });
        toolbar.setOnClickListener(new View.OnClickListener() { // 点击标题关闭所有打开的item
            @Override
            public void onClick(View v) {
                // A tap on the toolbar first dismisses the keyboard; only when the keyboard is
                // already hidden does it close an open row.
                if (softInputShown) {
                    hideKeyboard();
                } else {
                    adapter.closeOpenItem();
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearAllDialog();
            }
        });
        searchEdit = (SearchEditText) findViewById(R.id.search_hset);
        container = (FrameLayout) findViewById(R.id.history_container);
        emptyView = (TextView) container.findViewById(R.id.history_empty_tv);
        listView = (RecyclerView) container.findViewById(R.id.history_listview);
        listView.getItemAnimator().setChangeDuration(90);
        adapter = new HistoryAdapter();
        adapter.setListener(adapterListener);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
        listView.setLayoutManager(manager);
        listView.setAdapter(adapter);
    }

    private void showClearAllDialog() {
        View clearAll = View.inflate(this, R.layout.dialog_history_clear_all, null);
        MxAlertDialog dialog = new MxAlertDialog.Builder(this)
                .setView2(clearAll)
                .setCancelable(true)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears stored history, the in-memory list and the current user's
                        // websites, then swaps the list for the empty view straight away instead
                        // of waiting for a reload.
                        HistoryManager.getInstance().clearHistory();
                        historyList.clear();
                        adapter.setHistory(historyList);
                        WebViewGroupManager.getInstance().clearWebsites(AccountManager.getInstance().getUserId());
                        dialog.dismiss();
                        listView.setVisibility(View.INVISIBLE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }).setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING).setActivityWidth(this).create();
        dialog.show();
    }

    private void bindListeners() {
        listView.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtils.warn("HistoryActivity", "onTextChanged: 1");
                // Non-empty text stores the keyword before searching, because handler2 compares
                // each result to it.
                if (!TextUtils.isEmpty(s)) {
                    searchList.keyword = s.toString();
                    search(s.toString());
                    FlurryAnalytics.logEvent("history_search");
                } else {
                    // Cleared text drops the keyword, so any search still pending is ignored, and
                    // the full history is reloaded.
                    searchList.clear();
                    loadHistory();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int startX = 0;
            private int startY = 0;
            private boolean dragging = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LogUtils.warn(LOG_TAG, "newState:" + newState);
                // The keyboard hides once a scroll settles.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && softInputShown) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void loadHistory() { // 后台加载历史记录，然后在handler中进行ui操作
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the adapter is told about the new items only when
                // MSG_REFRESH_LIST is handled.
                historyList.clear();
                historyList.items = HistoryDb.getRecentHistory();
                handler2.sendEmptyMessage(MSG_REFRESH_LIST);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on empty list space behaves like a toolbar tap: hide the keyboard first,
            // otherwise close the open row.
            case R.id.history_listview: // 点击列表空白区域
                if (softInputShown) {
                    hideKeyboard();
                } else {
                    if (adapter.hasOpenItem()) {
                        adapter.closeOpenItem();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }


    @Subscribe
    public void onSoftInputChanged(SoftInputModeEvent event) {
        // Events are ignored unless this activity is the top task's top activity, so other
        // screens' keyboard changes do not touch its state.
        if (isForeground(this)) {
            LogUtils.warn(LOG_TAG, "isForeground");
            if (event.getAction() == SoftInputModeEvent.ACTION_SHOW) {
                softInputShown = true;
            } else if (event.getAction() == SoftInputModeEvent.ACTION_HIDE) {
                softInputShown = false;
                searchEdit.getEditText().clearFocus();
            }
            LogUtils.warn(LOG_TAG, "onSoftInputChanged");
            // Keyboard changes close an open row unless a swipe just hid the keyboard; in that
            // case, or when no row is open, the mark is cleared.
            if ((triggerMode != TriggerMode.TRIGGER_BY_MASKLAYOUT) && adapter.hasOpenItem()) {//上一次不是由masklayout触发
                triggerMode = TriggerMode.TRIGGER_BY_INPUT;
                adapter.closeOpenItem();
                LogUtils.warn(LOG_TAG, "onSoftInputChanged - closeOpenItem");
            } else {//是由输入框触发，或者是没有打开的item
                resetTriggerMode();
                LogUtils.warn(LOG_TAG, "onSoftInputChanged - reset");
            }
        }
    }

    private void openEntry(HistoryDb.HistoryItem historyItem) {
        Intent intent = new Intent();
        // Opens the URL in the browser activity as a view action, using the application context
        // for the class.
        intent.setClass(ApplicationHolder.getApplicationContext(), MxBrowserActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("url", historyItem.url);
        startActivity(intent);
    }

    private void deleteEntry(final int rowId) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HistoryDb.deleteById(rowId);
            }
        });
    }

    private void search(final String keyword) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The query runs in the background, and its items are handed over on the main
                // thread only if the keyword is still current.
                final HistoryList result = new HistoryList();
                result.items = HistoryDb.searchHistory(keyword);
                // Posted before the message below on the same handler, so searchList.items is set
                // before MSG_REFRESH_SEARCH_LIST reads it.
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (keyword.equals(searchList.keyword)) {
                            searchList.items = result.items;
                        }
                    }
                });
                Message msg = Message.obtain();
                msg.what = MSG_REFRESH_SEARCH_LIST;
                msg.obj = keyword;
                handler2.sendMessage(msg);
            }
        });
    }

    private void hideKeyboard() {
        ViewUtils.hideSoftInput(searchEdit.getEditText());
    }

    /**
     * Compares this activity's class name with the top activity of the first task that
     * ActivityManager reports; it returns false if there is no task.
     */
    private boolean isForeground(Activity mActivity) {
        if (mActivity != null) {
            ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
            if (tasksInfo != null && tasksInfo.size() > 0) {
                ComponentName topApp = tasksInfo.get(0).topActivity;
                if (mActivity.getClass().getName().equals(topApp.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void resetTriggerMode() {
        triggerMode = TriggerMode.NORMAL;
    }
}
