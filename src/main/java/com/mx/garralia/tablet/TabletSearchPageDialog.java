/*
 * Shows the address-bar search page as a dialog fragment anchored to the top of the window. Typing
 * in the AddressPanel switches between the RECOMMEND and SEARCH states, filters SearchDataProvider
 * and feeds SuggestionAdapter. Submitting, tapping a suggestion or tapping the clipboard entry
 * posts an OpenUrlEvent on the bus and closes the dialog after a short delay. The fragment and its
 * adapter are registered on the bus while the page is shown and unregistered in onDismiss, so
 * SoftInputModeEvent and SearchDialogDismissEvent reach it only in that window. onCreate must run
 * before onCreateView, because it sets searchState and builds suggestionSource, and the view setup
 * reads both.
 */
package com.mx.garralia.tablet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.address.search.Placeholder;
import com.mx.garralia.address.search.SearchDataProvider;
import com.mx.garralia.address.search.SearchKeywordDao;
import com.mx.garralia.address.contoller.MxSearchPageDialog;
import com.mx.garralia.address.contoller.SuggestionAdapter;
import com.mx.garralia.address.suggestion.model.HotWordSuggestion;
import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.address.view.AddressPanel;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.event.OpenUrlEvent;
import com.mx.garralia.event.SearchDialogDismissEvent;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.main.MainFragment;
import com.mx.garralia.quickdial.applications.repo.AppRepoDelegate;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.WrapContentLinearLayoutManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.UrlUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.mx.brisarex.view.ViewUtils;
import com.squareup.otto.Subscribe;

/*
 * 地址栏搜索页，作为一个dialog显示
 * */
public class TabletSearchPageDialog extends BaseDialogFragment {
    private static final String TAG = "TabletSearchPageDialog";

    //目标地址
    private String initialUrl = "";

    //当前状态
    private MxSearchPageDialog.SearchState searchState;

    //输入控件
    private AddressPanel addressPanel;
    //列表容器
    private FrameLayout listContainer;
    //SuggestionAdapter
    private SuggestionAdapter suggestionAdapter;
    //搜索结果列表
    private RecyclerView recyclerView;
    //主界面图标横坐标
    private int searchIconStartX = 0;
    //编辑模式剪切板部分
    private TextView clipboardView;
    //显示键盘的Runnable
    private Runnable showKeyboardRunnable;

    /**
     * Root of the inflated layout. It is also the view on which the delayed closeDialog runnables
     * are posted.
     */
    private View contentView;

    /**
     * Built in onCreate and handed to the adapter as its data source. Text changes run its filter,
     * and deleting a suggestion removes that item from its history.
     */
    private SearchDataProvider suggestionSource;

    /**
     * Set when cancel is pressed while the keyboard is up. onSoftInputModeChanged clears it and
     * dismisses the dialog once the keyboard reports hidden.
     */
    private boolean pendingDismiss;
    /**
     * Last keyboard state reported over the bus. It starts as hidden, so a cancel that comes
     * before any SoftInputModeEvent dismisses the dialog at once.
     */
    private int softInputMode = SoftInputModeEvent.ACTION_HIDE;


    /**
     * Delay in milliseconds between posting an OpenUrlEvent and calling closeDialog.
     */
    private final int delayMillis = 300;
    /**
     * Called from onDismiss. closeDialog sets it to null before finishing a host other than
     * MxBrowserActivity, so any later onDismiss skips it.
     */
    private MxSearchPageDialog.SearchDismissListener dismissListener;

    public void setDismissListener(MxSearchPageDialog.SearchDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Registers on the bus first, then readArguments sets searchState. setSearchState in
     * onCreateView reads searchState's ordinal.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
        readArguments();
        createSuggestionSource();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the window size is set in onResume rather than taken from
        // a container.
        contentView = inflater.inflate(R.layout.address_search_page_layout, null);

        addressPanel = contentView.findViewById(R.id.addressbar_hset);
        addressPanel.setContext(getActivity());
        // The text is pre-filled here, before the TextWatcher below is added, so this setText does
        // not change the search state.
        if (getArguments() != null) {
            String url = getArguments().getString("address_url");
            if (url != null) {
                addressPanel.setText(url);
            }
        }

        addressPanel.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                LogUtils.warn(TAG, "s:" + s + "; start:" + start + "; count:" + count + "; after:" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                // Non-empty text enters SEARCH, hands the query to the adapter, filters the
                // provider and enables the go button. Clearing the text returns to RECOMMEND.
                // Typing "a" from RECOMMEND switches modes once; later letters only re-filter,
                // because setSearchState ignores an unchanged state. suggestionAdapter is assigned
                // further down this method, and the watcher fires only on later edits.
                if (!TextUtils.isEmpty(s)) {
                    setSearchState(MxSearchPageDialog.SearchState.SEARCH);
                    suggestionAdapter.setQuery(s == null ? null : s.toString());
                    if (!TextUtils.isEmpty(s)) {
                        suggestionSource.getFilter().filter(s.toString());
                    }
                    addressPanel.setTextGo(true);
                } else {
                    setSearchState(MxSearchPageDialog.SearchState.RECOMMEND);
                    addressPanel.setTextGo(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addressPanel.setOperateListener(new AddressPanel.AddressOperateListener() {
            @Override
            public void onSubmit(String url) {
                FlurryAnalytics.logEvent("go_search");
                searchAndOpen(url);
            }

            // Disables the panel and drops focus. If the keyboard is already hidden the dialog
            // closes now. Otherwise the keyboard is hidden and the dismissal waits for
            // onSoftInputModeChanged to report ACTION_HIDE.
            @Override
            public void onCancel() {
                FlurryAnalytics.logEvent("cancel_search");
                addressPanel.setEnabled(false);
                addressPanel.getEditText().clearFocus();
                if (softInputMode == SoftInputModeEvent.ACTION_HIDE) {
                    dismiss();
                } else {
                    pendingDismiss = true;
                    ViewUtils.hideSoftInput(addressPanel.getEditText());
                }
            }

            @Override
            public void onClear() {
                // Not forced, so nothing is re-entered if the page is already in RECOMMEND.
                setSearchState(MxSearchPageDialog.SearchState.RECOMMEND, false);
            }
        });

        // Animates the panel in from the search icon's X position taken from the arguments (0 when
        // absent).
        addressPanel.slideIn(searchIconStartX);

        listContainer = contentView.findViewById(R.id.search_list_container);
        // A tap on the container area around the list closes the dialog.
        listContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        recyclerView = listContainer.findViewById(R.id.search_recyclerview);
        int padding = (int) getContext().getResources().getDimension(R.dimen.search_dialog_padding_left);
        int bottomPadding = (int) getContext().getResources().getDimension(R.dimen.search_dialog_padding_bottom);
        recyclerView.setPadding(padding, 0, padding, bottomPadding);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);

        suggestionAdapter = new SuggestionAdapter(getContext());

        // The adapter has its own bus registration, which onDismiss removes together with the
        // fragment's.
        BusProvider.getInstance().register(suggestionAdapter);
        suggestionAdapter.setListener(suggestionListener);
        suggestionAdapter.setDataSource(suggestionSource);
        // The adapter starts from the current screen orientation.
        suggestionAdapter.setRefreshState(getResources().getConfiguration().orientation);
        suggestionAdapter.setPushEnabled(false);

        recyclerView.setAdapter(suggestionAdapter);

        // Forced, because searchState already equals the target and an unforced call would skip
        // the mode setup on first show.
        setSearchState(searchState, true);

        return contentView;
    }

    /**
     * Initialized when the fragment is constructed, so it already exists when onCreateView hands
     * it to the adapter. Item and plus taps are ignored when ScreenUtils.isFastClick reports a
     * rapid repeat. A delete only removes the item from history.
     */
    private final SuggestionAdapter.OnSuggestionActionListener suggestionListener = new SuggestionAdapter.OnSuggestionActionListener() {

        @Override
        public void onItemClick(Suggestion suggestion) {
            if (!ScreenUtils.isFastClick()) {
                openRecommendItem(suggestion);
            }
        }

        @Override
        public void onItemPlus(Suggestion suggestion) {
            if (!ScreenUtils.isFastClick()) {
                openSuggestionUrl(suggestion);
            }
        }

        @Override
        public void onItemDelete(Suggestion suggestion) {
            rememberSuggestion(suggestion);
        }

        @Override
        public void onSearchWord(String word) {
            searchAndOpen(word);
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature has to be called before the dialog gets its content, which is why it is
        // done right after the dialog is created.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.TOP;
        // Window pinned to the top and pushed down by the tab height minus the dialog padding.
        layoutParams.y = ApplicationHolder.getDimensionPixel(R.dimen.tb_tab_height) - ApplicationHolder.getDimensionPixel(R.dimen.tablet_dialog_padding);
        window.setAttributes(layoutParams);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                LogUtils.warn(TAG, "" + System.currentTimeMillis());
                // Consumes a back key-up only when isFastClick reports a rapid repeat. A normal
                // back press falls through to the dialog's default handling.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && ScreenUtils.isFastClick();
            }
        });
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createKeyboardRunnable();
        // The keyboard is requested 700 ms later, posted on the input field.
        addressPanel.getEditText().postDelayed(showKeyboardRunnable, 700);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // A dim amount of 0 leaves the content behind the dialog undarkened.
        layoutParams.dimAmount = 0;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.warn(TAG, "onResume: TIMESTAMP " + "search:" + System.currentTimeMillis());
        LogUtils.warn(TAG, "onResume: " + (showKeyboardRunnable == null));

        // onActivityCreated has already built the runnable by the time onResume runs, so each
        // resume re-enables the panel, refocuses the input and asks for the keyboard again after
        // 700 ms.
        if(showKeyboardRunnable != null) {
            addressPanel.setEnabled(true);
            EditText editText = addressPanel.getEditText();
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.postDelayed(showKeyboardRunnable, 700);
        }

        Window dialogWindow = getDialog().getWindow();
        final WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();

        int contentWidth = DialogWindowUtils.getTabletContentWidth(getContext());
        // Width is the tablet content width plus padding on both sides. For example, 800 px of
        // content with 16 px padding gives 832 px; the height wraps the content.
        int width = contentWidth + ApplicationHolder.getDimensionPixel(R.dimen.tablet_dialog_padding) * 2;
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Undoes the bus registrations and cancels a pending keyboard request. It tells a MainFragment
     * content fragment of the current activity, notifies dismissListener, and saves the last
     * clipboard text through the adapter's resolver. The current activity is cast to
     * FragmentActivity here.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        BusProvider.getInstance().unregister(suggestionAdapter);
        BusProvider.getInstance().unregister(this);
        //解除handler引用
        addressPanel.getEditText().removeCallbacks(showKeyboardRunnable);
        Activity activity = AppUtils.getCurrentActivity();
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        Fragment contentFragment = fragmentActivity
                .getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        if(contentFragment instanceof MainFragment) {
            MainFragment.class.cast(contentFragment).enterCauseBySearchDialog(null);
        }
        if (dismissListener != null) {
            dismissListener.onDialogDismiss();
        }
        suggestionAdapter.getClipboardResolver().saveLastText(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posts a Placeholder event and reloads the app repository on the background executor.
        BusProvider.getInstance().post(new Placeholder());
        releaseQuickDial();
    }

    private void releaseQuickDial() {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AppRepoDelegate.getInstance().load();
            }
        });
    }

    @Subscribe
    public void onSoftInputModeChanged(SoftInputModeEvent event) {
        LogUtils.warn(TAG, "onSoftInputModeChanged:" + event.getAction());
        softInputMode = event.getAction();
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
        dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.warn(TAG, "orientation: " + newConfig.orientation);
    }

    private void createSuggestionSource() {
        suggestionSource = new SearchDataProvider();
    }

    /**
     * Without arguments the fields keep their defaults. With arguments, a missing icon position
     * becomes 0 and a missing "state" becomes RECOMMEND.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            initialUrl = arguments.getString("address_url");
            searchIconStartX = arguments.getInt("searchicon_start_x", 0);
            searchState = (MxSearchPageDialog.SearchState) arguments.getSerializable("state");
            if (searchState == null) {
                searchState = MxSearchPageDialog.SearchState.RECOMMEND;
            }
        }
    }

    /**
     * The keyword is written through SearchKeywordDao on the background executor, not on the
     * calling thread.
     */
    private void saveSuggestion(final Suggestion suggestion) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SearchKeywordDao.getInstance().saveKeyword(suggestion);
            }
        });
    }

    public void setSearchState(MxSearchPageDialog.SearchState state) {
        setSearchState(state, false);
    }

    /**
     * Compares ordinals and runs the entry logic only when the state changes or forceEnter is
     * true. searchState is assigned before the mode method runs, which enterEditMode relies on.
     * After that, the panel and the adapter receive the new mode for every state, including EDIT.
     */
    public void setSearchState(MxSearchPageDialog.SearchState state, boolean forceEnter) {
        int newState = state.ordinal();
        int oldState = searchState.ordinal();
        if (newState != oldState || forceEnter) {
            searchState = state;
            if (newState == MxSearchPageDialog.SearchState.EDIT.ordinal()) {
                enterEditMode();
            } else if (newState == MxSearchPageDialog.SearchState.RECOMMEND.ordinal()) {
                enterRecommendMode();
            } else if (newState == MxSearchPageDialog.SearchState.SEARCH.ordinal()) {
                enterSearchMode();
            }
            addressPanel.setMode(state);
            suggestionAdapter.setSearchMode(state);
        }
    }

    //编辑模式，列表应该隐藏
    public void enterEditMode() {
        // Reads the field, which setSearchState has just set, so a direct call outside EDIT does
        // nothing.
        if (searchState == MxSearchPageDialog.SearchState.EDIT) {
            hideList();
            showClipboardEntry();
        }
    }

    //推荐模式，
    public boolean enterRecommendMode() {
        // Shows the list and returns true only if the adapter's mode had to change. setSearchState
        // does not use the result.
        showList();
        if (suggestionAdapter.getSearchMode() != MxSearchPageDialog.SearchState.RECOMMEND) {
            suggestionAdapter.setSearchMode(MxSearchPageDialog.SearchState.RECOMMEND);
            return true;
        }
        return false;
    }

    //进入搜索模式
    public boolean enterSearchMode() {
        // Same pattern as enterRecommendMode, but for SEARCH.
        showList();
        if (suggestionAdapter.getSearchMode() != MxSearchPageDialog.SearchState.SEARCH) {
            suggestionAdapter.setSearchMode(MxSearchPageDialog.SearchState.SEARCH);
            return true;
        }
        return false;
    }

    /**
     * In RECOMMEND the suggestion's word is opened and saved to history. In any other state its
     * url is opened without saving. A null suggestion or an empty value does nothing; otherwise
     * the dialog closes delayMillis later.
     */
    private void openRecommendItem(Suggestion suggestion) {
        if (suggestion != null) {
            if (searchState == MxSearchPageDialog.SearchState.RECOMMEND) {
                if (!TextUtils.isEmpty(suggestion.word)) {
                    saveSuggestion(suggestion);
                    BusProvider.getInstance().post(new OpenUrlEvent(suggestion.word, OpenUrlEvent.isTabletPhoneNew()));
                    contentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                        }
                    }, delayMillis);
                }
            } else {
                if (!TextUtils.isEmpty(suggestion.url)) {
                    BusProvider.getInstance().post(new OpenUrlEvent(suggestion.url, OpenUrlEvent.isTabletPhoneNew()));
                    contentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                        }
                    }, delayMillis);
                }
            }
        }
    }

    private void openSuggestionUrl(Suggestion item) {
        // Opens the item's word and saves it, then closes after delayMillis. A null item or an
        // empty word is ignored.
        if (item != null && !TextUtils.isEmpty(item.word)) {
            saveSuggestion(item);
            BusProvider.getInstance().post(new OpenUrlEvent(item.word, OpenUrlEvent.isTabletPhoneNew()));
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                }
            }, delayMillis);
        }
    }

    private void rememberSuggestion(Suggestion item) {
        // Only items with a word are removed from the provider's search history.
        if (item != null && !TextUtils.isEmpty(item.word)) {
            suggestionSource.removeSearchHistory(item);
        }
    }

    /**
     * @param url 这里处理的是地址栏编辑完成之后，浏览按钮所做的事情
     * 关闭对话框，然后进行展示地址信息
     * */
    private void searchAndOpen(String url) {

        // With an adapter present, the OpenUrlEvent is posted first. Input that UrlUtils.isWebUrl
        // rejects, such as the word "weather", is saved as a HotWordSuggestion query; a web
        // address is not saved. Before the view is built the adapter is null, so the dialog just
        // closes without opening anything.
        if(suggestionAdapter != null) {
            LogUtils.warn("TimeStamp", "1." + System.currentTimeMillis());
            //这个地方直接进行页面的转发
            BusProvider.getInstance().post(new OpenUrlEvent(url, OpenUrlEvent.isTabletPhoneNew()));

            if (!UrlUtils.isWebUrl(url)) {
                HotWordSuggestion hotWordSuggestion = new HotWordSuggestion();
                hotWordSuggestion.setQuery(url);
                saveSuggestion(hotWordSuggestion);
            }

            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                }
            }, delayMillis);

        }else {
            closeDialog();
        }

    }

    /**
     * Null-guarded, because both helpers may be called before onCreateView assigns recyclerView.
     */
    private void showList() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void hideList() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    //创建键盘的弹出Runnable
    private void createKeyboardRunnable() {
        showKeyboardRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable can fire after the fragment is detached, so it checks getActivity
                // before asking InputMethodManager to show the keyboard implicitly.
                if(getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    EditText editText = addressPanel.getEditText();
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
    }

    private void showClipboardEntry() {
        // Null clipboard text adds nothing. A single clipboardView is created on first use, at
        // full width and the item height, then inserted at index 0 of listContainer with a click
        // that opens its text.
        final String clipboardContent = suggestionAdapter.getClipboardResolver().getClipboardText(getContext());
        if (null != clipboardContent) {
            if (null == clipboardView) {
                int widthSpec = FrameLayout.LayoutParams.MATCH_PARENT;
                int heightSpec = (int) getResources().getDimension(R.dimen.address_clipboard_content_item_height);
                clipboardView = (TextView) View.inflate(getContext(), R.layout.address_clipboard_content_webpage_layout, null);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthSpec, heightSpec);
                clipboardView.setLayoutParams(layoutParams);
            }
            clipboardView.setText(clipboardContent);

            clipboardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchAndOpen(clipboardContent);
                }
            });
            listContainer.addView(clipboardView, 0);
        }
    }

    private void closeDialog() {
        // Inside MxBrowserActivity only the dialog is dismissed. In any other host the whole
        // activity finishes. Once the fragment is detached nothing happens.
        Activity activity = getActivity();
        if (activity != null) {
            if (activity instanceof MxBrowserActivity) {
                dismiss();
            } else {
                dismissListener = null;
                activity.finish();
            }
        }
    }

}
