/*
 * Search input page: a search panel sits above a list of past searches. The panel's button is
 * enabled only while the field holds text. A search starts from the keyboard search action, from
 * the button, or from a tap on a history row, and all three paths go through doSearch. doSearch
 * trims the keyword, starts the search, hides the keyboard, moves or adds the keyword in the
 * history, and clears the field. Each time the page becomes visible on the back stack, the history
 * is read on a background thread. It is then handed to the adapter on the main thread through
 * HistoryHandler. historyList is shared by both threads.
 */
package com.mx.garralia.note.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.core.Interface.IMultistatgePage;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ViewUtils;

import java.util.List;

/**
 * note 搜索页面
 */
public class NoteSearchFragment extends BaseFragment implements IMultistatgePage, NoteSearchHistoryAdapter.OnHistoryClickListener {

    private static final String TAG = "NoteSearchFragment";

    private NoteSearchPanel searchPanel;
    private RecyclerView recyclerView;
    private NoteSearchHistoryAdapter historyAdapter;
    /**
     * Null until the first background load finishes. It is replaced by each load and reordered in
     * place by doSearch.
     */
    private List<String> historyList;
    /**
     * A new handler is created on each history load.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.warn(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.note_search_page_layout, null);
        searchPanel = (NoteSearchPanel) parent.findViewById(R.id.addressbar_hset);
        // The search and back resources are set to the same drawable. This makes the panel's icon
        // switch test false, so the clear button keeps the icon set below whatever the text.
        searchPanel.setSearchButtonResource(R.drawable.history_search_icon);
        searchPanel.setBackButtonResource(R.drawable.history_search_icon);
        searchPanel.getClearBtn().setImageResource(R.drawable.history_search_icon);
        // The button starts disabled because the field starts empty.
        searchPanel.setButtonEnable(false);

        searchPanel.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                LogUtils.warn(TAG, "s:" + s + "; start:" + start + "; count:" + count + "; after:" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing "a" enables the button, and deleting back to "" disables it
                // again.
                if (s.length() > 0) {
                    searchPanel.setButtonEnable(true);
                } else {
                    searchPanel.setButtonEnable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchPanel.setOperateListener(new NoteSearchPanel.OperateListener() {
            @Override
            public void onSearch(String key) {
                // Gets the raw field text; doSearch trims it and drops it if empty.
                doSearch(key);
            }
        });

        recyclerView = (RecyclerView) parent.findViewById(R.id.search_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        historyAdapter = new NoteSearchHistoryAdapter(getActivity());
        recyclerView.setAdapter(historyAdapter);
        historyAdapter.setItemClickListener(this);
        // When the view is rebuilt after history has already loaded, the list is filled at once
        // instead of waiting for the next load.
        if (historyList != null && historyList.size() > 0) {
            historyAdapter.setHistory(historyList);
        }

        initToolbar(parent);
        return parent;
    }

    private void initToolbar(View parent) {

        ImageView navIcon = (ImageView) parent.findViewById(R.id.toolbar_navigation);
        // On tablets the navigation icon closes the whole activity; on other devices it is hidden.
        if (AppEnvironment.getInstance().isTablet()) {
            navIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            navIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the field focusable and focused once the activity exists, so input goes straight
        // to it.
        searchPanel.getEditText().setFocusable(true);
        searchPanel.getEditText().setFocusableInTouchMode(true);
        searchPanel.getEditText().requestFocus();
    }

    private void loadHistoryAsync() {
        // A Handler built without a Looper binds to the creating thread's looper. So this must run
        // on the main thread, and handleMessage then updates the adapter there.
        handler = new HistoryHandler();
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread. The new list replaces historyList, and the empty
                // message hands the update to the UI thread.
                historyList = NoteSearchHelper.getSearchHistory(getActivity());
                handler.sendEmptyMessage(0);
            }
        });
    }


    @Override
    public void onItemClick(int position, View itemView) {
        // position 0 is the title row
        if (position != 0) {
            // The adapter maps the row to history entry position - 1, so row 1 searches the first
            // entry.
            doSearch(historyAdapter.getHistoryItem(position));
        }
    }


    private void doSearch(String keyword) {
        // Null-safe trim: "  cat " becomes "cat", and whitespace-only input becomes empty and
        // returns below.
        if (keyword != null) {
            keyword = keyword.trim();
        }
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        NoteSearchHelper.startSearch(getActivity(), keyword);
        ViewUtils.hideSoftInput(searchPanel.getEditText());

        // If the keyword is already known, it moves to the front and the whole list is saved. For
        // example, [b, a, c] searched with "a" becomes [a, b, c]. Otherwise the helper adds it,
        // and historyList itself stays unchanged until the next load.
        if (historyList != null && historyList.contains(keyword)) {
            historyList.remove(keyword);
            historyList.add(0, keyword);
            NoteSearchHelper.saveSearchHistory(getActivity(), historyList);
        } else {
            NoteSearchHelper.addSearchHistory((Context) getActivity(), keyword);
        }
        // Clearing the field fires onTextChanged with empty text, which disables the search button
        // again.
        searchPanel.getEditText().setText("");
    }

    @Override
    public void onBackStackVisible() {
        LogUtils.warn(TAG, "onBackStackVisible");
        // History is reloaded every time the page shows again, for example after returning from
        // results, so the latest order appears.
        loadHistoryAsync();
    }

    @Override
    public boolean consumeBackPress() {
        // Returns false, so this page never consumes the back press.
        return false;
    }

    class HistoryHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips the update when the adapter or list is missing, for example if the view was
            // not created.
            if (historyAdapter != null && historyList != null) {
                historyAdapter.setHistory(historyList);
            }
        }
    }
}
