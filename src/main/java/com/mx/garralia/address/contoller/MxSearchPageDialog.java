/*
 * A full-screen search dialog. Text typed in the address panel switches the view between three
 * states: a recommendation list, a live-filtered search list, and an edit view that shows the
 * clipboard text in place of the list. Choosing a suggestion, the clipboard entry or a typed query
 * posts an OpenUrlEvent on the bus and then closes the dialog. Closing is timed against the soft
 * keyboard: if it is visible, the dialog hides it, sets pendingDismiss, and dismisses once a
 * SoftInputModeEvent reports the hide. onCreate must run before onCreateView, because the views
 * need the provider and the initial state that it sets up.
 */
package com.mx.garralia.address.contoller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.address.search.Placeholder;
import com.mx.garralia.address.search.SearchDataProvider;
import com.mx.garralia.address.search.SearchKeywordDao;
import com.mx.garralia.address.suggestion.model.HotWordSuggestion;
import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.address.view.AddressPanel;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.SearchDialogDismissEvent;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.main.MainFragment;
import com.mx.garralia.quickdial.applications.repo.AppRepoDelegate;
import com.mx.garralia.shortcut.ShortcutManager;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.tablet.DialogWindowUtils;
import com.mx.garralia.utils.WindowUtils;
import com.mx.garralia.widget.WrapContentLinearLayoutManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ActivityTracker;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.UrlUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.mx.brisarex.view.ViewUtils;
import com.squareup.otto.Subscribe;

public class MxSearchPageDialog extends BaseDialogFragment {
    private static final String TAG = "MxSearchPageDialog";

    private AddressPanel addressPanel;

    private SearchDataProvider suggestionSource;
    private SuggestionAdapter suggestionAdapter;
    private RecyclerView recyclerView;
    private SearchState state;

    /**
     * Start position handed to addressPanel.slideIn; it comes from the "searchicon_start_x"
     * argument and defaults to 0.
     */
    private int searchIconStartX = 0;
    private FrameLayout searchListContainer;
    /**
     * Last action reported by SoftInputModeEvent; it starts as ACTION_HIDE, so before any event a
     * tap on the list container dismisses at once.
     */
    private int softInputMode = SoftInputModeEvent.ACTION_HIDE;
    /**
     * Set whenever a dismiss must wait for the keyboard to hide; onSoftInputModeChanged clears it
     * when it acts on it.
     */
    private boolean pendingDismiss;
    /**
     * Inflated lazily the first time there is clipboard text to show, then reused with new text.
     */
    private TextView clipboardContentView;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here so keyboard and dismiss events arrive; onDismiss unregisters it.
        BusProvider.getInstance().register(this);

        readArguments();
        initSuggestionSource();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, since the dialog window hosts the layout.
        rootView = inflater.inflate(R.layout.address_search_page_layout, null);
        addressPanel = (AddressPanel) rootView.findViewById(R.id.addressbar_hset);
        addressPanel.setContext(getActivity());

        // The panel is pre-filled before the TextWatcher below is attached, so this text does not
        // change the state; the initial state comes from readArguments.
        if (getArguments() != null) {
            String url = getArguments().getString("address_url");

            if (null != url) {
                addressPanel.setText(url);
            }
        }

        addressPanel.addTextWatcher(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any non-empty text moves to SEARCH and runs the provider filter on every change,
                // even while already in SEARCH. Clearing the text returns to RECOMMEND and turns
                // the go button off.
                if (!TextUtils.isEmpty(s)) {
                    setState(SearchState.SEARCH);
                    suggestionAdapter.setQuery(s == null ? null : s.toString());

                    if (!TextUtils.isEmpty(s)) {
                        suggestionSource.getFilter().filter(s.toString());
                    }
                    addressPanel.setTextGo(true);
                } else {
                    setState(SearchState.RECOMMEND);
                    addressPanel.setTextGo(false);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Only logs; the state logic lives in onTextChanged.
                LogUtils.warn(TAG, "s:" + s + "; start:" + start + "; count:"
                        + count + "; after:" + after);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        addressPanel.setOperateListener(new AddressPanel.AddressOperateListener() {
            @Override
            public void onSubmit(String query) {
                FlurryAnalytics.logEvent("go_search");
                submitSearch(query);
            }

            // Disables and unfocuses the panel and requests the keyboard hide before dismissing.
            // It also flags pendingDismiss, so the later hide event schedules another dismiss.
            @Override
            public void onCancel() {
                FlurryAnalytics.logEvent("cancel_search");
                addressPanel.setEnabled(false);
                addressPanel.getEditText().clearFocus();
                pendingDismiss = true;
                ViewUtils.hideSoftInput(addressPanel.getEditText());
                dismiss();
            }

            @Override
            public void onClear() {
                // Returns to RECOMMEND without force, so nothing is redrawn if that is already the
                // state.
                applyState(SearchState.RECOMMEND, false);
            }
        });

        addressPanel.slideIn(searchIconStartX);

        searchListContainer = (FrameLayout) rootView.findViewById(R.id.search_list_container);
        searchListContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the keyboard up, the first tap only hides it, and the dismiss follows from
                // the hide event 280 ms later. With the keyboard down, the tap dismisses directly.
                if (softInputMode == SoftInputModeEvent.ACTION_SHOW) {
                    addressPanel.setEnabled(false);
                    addressPanel.getEditText().clearFocus();
                    pendingDismiss = true;
                    ViewUtils.hideSoftInput(addressPanel.getEditText());
                } else {
                    dismiss();
                }
            }
        });

        recyclerView = (RecyclerView) searchListContainer.findViewById(R.id.search_recyclerview);
        WrapContentLinearLayoutManager manager = new WrapContentLinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(null);
        suggestionAdapter = new SuggestionAdapter(getContext());
        // The adapter gets its own bus registration, which onDismiss removes.
        BusProvider.getInstance().register(suggestionAdapter);
        suggestionAdapter.setListener(suggestionListener);
        suggestionAdapter.setDataSource(suggestionSource);
        // The current orientation is passed so the adapter can pick its layout state from it.
        suggestionAdapter.setRefreshState(getResources().getConfiguration().orientation);
        suggestionAdapter.setPushEnabled(true);
        recyclerView.setAdapter(suggestionAdapter);

        // force is required here: state already equals the requested value, so applyState without
        // force would skip the first render.
        applyState(state, true);
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a back-key release during rapid repeated presses is consumed. Returning false in
        // every other case leaves normal handling, including back-to-dismiss, in place.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                LogUtils.warn(TAG, System.currentTimeMillis() + "");
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        //连续快速点击时，拦截返回键
                        && ScreenUtils.isFastClick()) {
                    return true;
                }
                return false;
            }
        });

        Window dialogWindow = dialog.getWindow();
        // ADJUST_PAN keeps the window size fixed when the keyboard opens and pans the content
        // instead.
        dialogWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (AppEnvironment.getInstance().isTablet()) {
            DialogWindowUtils.sizeDialogWindow(dialog.getWindow());
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, not only on first show.
        WindowUtils.applyWindowStyle(getDialog().getWindow());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDismiss(DialogInterface dismissInterface) {
        super.onDismiss(dismissInterface);
        // suggestionAdapter is assumed non-null here, because it is created in onCreateView.
        BusProvider.getInstance().unregister(suggestionAdapter);
        BusProvider.getInstance().unregister(this);

        // Tells the MainFragment hosted in the tracked activity's content container that the
        // search dialog has closed.
        FragmentActivity activity = (FragmentActivity) ActivityTracker.getInstance().getActivity();
        if (activity != null) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

            if (fragment != null && fragment instanceof MainFragment) {
                MainFragment.class.cast(fragment).enterCauseBySearchDialog(null);
            }
        }

        if (dismissListener != null) {
            dismissListener.onDialogDismiss();
        }

        // activity may be null at this point; it is passed through as-is to the clipboard
        // resolver.
        suggestionAdapter.getClipboardResolver().saveLastText(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posts a Placeholder event when the fragment is destroyed, then runs the quick-dial load.
        BusProvider.getInstance().post(new Placeholder());
        releaseQuickDialCache();
    }

    private void releaseQuickDialCache() {
        // AppRepoDelegate.load runs on the background task executor, off the main thread.
        AsyncExecutor.getTaskManager().execute(new Runnable() {
            @Override
            public void run() {
                AppRepoDelegate.getInstance().load();
            }
        });
    }

    @Subscribe
    public void onSoftInputModeChanged(SoftInputModeEvent event) {
        LogUtils.warn(TAG, "onSoftInputModeChanged:" + event.getAction());
        // The action is recorded on every event, so the container tap handler and closeDialog
        // always see the latest keyboard state.
        softInputMode = event.getAction();

        // The flag is cleared before scheduling, so later hide events do not dismiss again. The
        // 280 ms delay lets the keyboard finish hiding first.
        if (pendingDismiss && softInputMode == SoftInputModeEvent.ACTION_HIDE) {
            pendingDismiss = false;
            TaskManager.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 280);
        }
    }

    @Subscribe
    public void onSearchDialogDismiss(SearchDialogDismissEvent event) {
        // Any SearchDialogDismissEvent on the bus closes the dialog, whatever its state.
        dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.warn(TAG, "orientation: " + newConfig.orientation);
    }

    /**
     * onDismiss invokes this listener; closeDialog clears it in the non-browser path, so it does
     * not fire there.
     */
    public void setDismissListener(SearchDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    private SearchDismissListener dismissListener;

    private void initSuggestionSource() {
        suggestionSource = new SearchDataProvider();
    }

    /**
     * A missing bundle or a missing "state" entry both fall back to RECOMMEND, so state is never
     * null when applyState reads its ordinal.
     */
    private void readArguments() {
        Bundle argument = this.getArguments();

        if (argument != null) {
            searchIconStartX = argument.getInt("searchicon_start_x", 0);
            state = (SearchState) argument.getSerializable("state");
        }

        if (this.state == null) {
            this.state = SearchState.RECOMMEND;
        }
    }

    /*******************************************************************************************
     * RecyclerView状态控制
     *******************************************************************************************/
    public enum SearchState {
        /**
         * EDIT hides the list and shows the clipboard entry; RECOMMEND and SEARCH both show the
         * list with the adapter in the matching mode.
         */
        EDIT, RECOMMEND, SEARCH
    }

    /**
     * 切换状态（不强制刷新）
     */
    public void setState(SearchState newState) {
        applyState(newState, false);
    }

    /**
     * state is assigned before dispatching, because enterEditState only acts when state is already
     * EDIT. Example: from RECOMMEND, applyState(SEARCH, false) finds 2 != 1, stores SEARCH, calls
     * showSearch, then updates the panel and adapter modes. A repeat call with SEARCH does
     * nothing.
     */
    public void applyState(SearchState newState, boolean force) {
        int newVal = newState.ordinal();
        int curVal = state.ordinal();
        if (newVal != curVal || force) {
            state = newState;
            if (newVal == SearchState.EDIT.ordinal()) {
                enterEditState();
            } else if (newVal == SearchState.RECOMMEND.ordinal()) {
                showRecommend();
            } else if (newVal == SearchState.SEARCH.ordinal()) {
                showSearch();
            }
            addressPanel.setMode(newState);
            suggestionAdapter.setSearchMode(newState);
        }
    }

    /**
     * Item and plus taps are ignored during rapid clicking; delete and search-word actions are not
     * throttled.
     */
    private SuggestionAdapter.OnSuggestionActionListener suggestionListener = new SuggestionAdapter.OnSuggestionActionListener() {
        @Override
        public void onItemClick(Suggestion suggestion) {
            if (!ScreenUtils.isFastClick()) {
                onRecommendItemClick(suggestion);
            }
        }

        @Override
        public void onItemPlus(Suggestion suggestion) {
            if (!ScreenUtils.isFastClick()) {
                onSearchItemClick(suggestion);
            }
        }

        @Override
        public void onItemDelete(Suggestion suggestion) {
            deleteSuggestion(suggestion);
        }

        @Override
        public void onSearchWord(String word) {
            submitSearch(word);
        }
    };

    /**
     * The keyword is written on the background executor, so the dialog can close without waiting
     * for it.
     */
    private void recordSuggestion(final Suggestion suggestion) {
        AsyncExecutor.getTaskManager().execute(new Runnable() {
            @Override
            public void run() {
                SearchKeywordDao.getInstance().saveKeyword(suggestion);
            }
        });
    }

    /**
     * The guard relies on applyState having already set state to EDIT.
     */
    public void enterEditState() {
        if (state == SearchState.EDIT) {
            hideSuggestionList();
            showClipboardSuggestion();
        }
    }

    /**
     * The return value reports whether the adapter mode changed; applyState ignores it.
     */
    public boolean showRecommend() {
        showSuggestionList();
        if (suggestionAdapter.getSearchMode() != SearchState.RECOMMEND) {
            suggestionAdapter.setSearchMode(SearchState.RECOMMEND);
            return true;
        }

        return false;
    }

    public boolean showSearch() {
        showSuggestionList();
        if (suggestionAdapter.getSearchMode() != SearchState.SEARCH) {
            suggestionAdapter.setSearchMode(SearchState.SEARCH);
            return true;
        }

        return false;
    }

    /**
     * In RECOMMEND, the suggestion's word is opened and saved to history. In any other state, its
     * url is opened without being saved. An empty field does nothing.
     */
    private void onRecommendItemClick(Suggestion suggestion) {
        if (suggestion == null) {
            return;
        }
        if (this.state == SearchState.RECOMMEND) {
            if (!TextUtils.isEmpty(suggestion.word)) {
                recordSuggestion(suggestion);
                closeDialog();
                BusProvider.getInstance().post(new OpenUrlEvent(suggestion.word, OpenUrlEvent.isTabletPhoneNew()));
            }
        } else {
            if (!TextUtils.isEmpty(suggestion.url)) {
                closeDialog();
                BusProvider.getInstance().post(new OpenUrlEvent(suggestion.url, OpenUrlEvent.isTabletPhoneNew()));
            }
        }
    }

    /**
     * Always uses the word, never the url, and records it before closing.
     */
    private void onSearchItemClick(Suggestion suggestion) {
        if (suggestion != null && !TextUtils.isEmpty(suggestion.word)) {
            recordSuggestion(suggestion);
            closeDialog();
            BusProvider.getInstance().post(new OpenUrlEvent(suggestion.word, OpenUrlEvent.isTabletPhoneNew()));
        }
    }

    /**
     * Suggestions without a word are ignored, so only keyword entries reach removeSearchHistory.
     */
    private void deleteSuggestion(Suggestion suggestion) {
        if (suggestion == null || TextUtils.isEmpty(suggestion.word)) {
            return;
        }

        suggestionSource.removeSearchHistory(suggestion);
    }

    /**
     * The raw text is always posted to be opened. Only text that is not a web URL is saved, as a
     * HotWordSuggestion. Example: "weather" is opened and saved, while a web address is only
     * opened. closeDialog runs even when the adapter does not exist yet.
     */
    private void submitSearch(String word) {
        if (suggestionAdapter != null) {
            LogUtils.warn("TimeStamp", "1." + System.currentTimeMillis());
            BusProvider.getInstance().post(new OpenUrlEvent(word, OpenUrlEvent.isTabletPhoneNew()));

            if (!UrlUtils.isWebUrl(word)) {
                HotWordSuggestion suggestion = new HotWordSuggestion();
                suggestion.setQuery(word);
                recordSuggestion(suggestion);
            }
        }

        closeDialog();
    }

    /**
     * 显示下拉列表
     */
    private void showSuggestionList() {
        // The background swap and clipboard removal happen only on the change to visible. The
        // search shortcut post runs on every call.
        if (recyclerView != null) {
            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
                searchListContainer.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
                removeClipboardSuggestion();
            }

            TaskManager.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    ShortcutManager.getInstance().addSearchShortcut(getContext(), false);
                }
            });
        }
    }

    private void hideSuggestionList() {
        // Switching the container background to the address-bar colour makes the empty area match
        // the bar while the list is gone.
        if (recyclerView != null && recyclerView.getVisibility() != View.GONE) {
            recyclerView.setVisibility(View.GONE);
            searchListContainer.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.address_bar_bottom_bg_color));
        }
    }

    private void showClipboardSuggestion() {
        final String text = suggestionAdapter.getClipboardResolver().getClipboardText(getContext());

        // With no clipboard text, nothing is added and the container stays empty. The click
        // handler captures this exact text and submits it as a search.
        if (text != null) {
            if (clipboardContentView == null) {
                clipboardContentView = (TextView) View.inflate(getContext(), R.layout.address_clipboard_content_webpage_layout, null);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.address_clipboard_content_item_height));
                clipboardContentView.setLayoutParams(lp);
            }

            clipboardContentView.setText(text);
            clipboardContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitSearch(text);
                }
            });
            // Inserted at index 0, which is the position removeClipboardSuggestion checks.
            searchListContainer.addView(clipboardContentView, 0);
        }
    }

    private void removeClipboardSuggestion() {
        // Removes the clipboard view only when it is the first child, matching where
        // showClipboardSuggestion places it.
        if (clipboardContentView != null && searchListContainer.getChildCount() > 0) {
            View child = searchListContainer.getChildAt(0);

            if (clipboardContentView.equals(child)) {
                searchListContainer.removeView(clipboardContentView);
            }
        }
    }

    private void closeDialog() {
        Activity activity = getActivity();

        if (activity != null) {
            // Inside the browser activity, the keyboard is hidden and a dismiss is scheduled 280
            // ms later. pendingDismiss is also set, so the hide event may schedule a second
            // dismiss.
            if (activity instanceof MxBrowserActivity) {
                addressPanel.setEnabled(false);
                addressPanel.getEditText().clearFocus();
                pendingDismiss = true;
                ViewUtils.hideSoftInput(addressPanel.getEditText());
                TaskManager.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 280);
            } else {
                // In any other host, the dismiss listener is dropped and the whole activity is
                // finished instead of dismissing the dialog. With no activity attached, nothing
                // happens.
                if (softInputMode == SoftInputModeEvent.ACTION_SHOW) {
                    addressPanel.setEnabled(false);
                    addressPanel.getEditText().clearFocus();
                    pendingDismiss = true;
                    ViewUtils.hideSoftInput(addressPanel.getEditText());
                }

                dismissListener = null;
                activity.finish();
            }
        }
    }

    /**
     * Called from onDismiss unless closeDialog cleared it first.
     */
    public interface SearchDismissListener {
        void onDialogDismiss();
    }
}
