/*
 * Feeds the search page's RecyclerView, building most rows from a SearchDataProvider and adding
 * two rows of its own: a clipboard row at position 0 whenever ClipboardContentResolver has text,
 * and a push-to-desktop row last when push is enabled in RECOMMEND mode. getItemCount,
 * getItemViewType and getItem apply the same one-row shift for the clipboard row, so a provider
 * index is the adapter position minus one when that row shows. ViewHolder finds each type's child
 * views once, onBindViewHolder fills them and sends clicks to OnSuggestionActionListener, and
 * setQuery, setSearchMode and the Otto-driven onDataChanged refresh the list.
 */
package com.mx.garralia.address.contoller;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mx.garralia.R;
import com.mx.garralia.address.contoller.MxSearchPageDialog.SearchState;
import com.mx.garralia.address.search.ClearDataHolder.ClearDataKeys;
import com.mx.garralia.address.search.SearchDataProvider;
import com.mx.garralia.address.search.SearchKeywordDao;
import com.mx.garralia.address.search.SuggestionType;
import com.mx.garralia.address.suggestion.model.HotWordSuggestion;
import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.address.suggestion.model.UserInput;
import com.mx.garralia.address.suggestion.model.WebSuggestion;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.presentation.view.AppPlusActivity;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.shortcut.ShortcutManager;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.AdaptiveTextGroup;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.image.transform.CornerTransformation;
import com.mx.brisarex.log.ActivityTracker;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.squareup.otto.Subscribe;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.ViewHolder> {
    private static final String LOGTAG = "SearchSuggestionAdapter";
    /**
     * Mode every new adapter starts in, copied into searchMode by initState.
     */
    private static SearchState defaultSearchMode = SearchState.RECOMMEND;
    private Context context;
    private LayoutInflater inflater;
    private SearchDataProvider dataSource;
    private OnSuggestionActionListener listener;
    private OnModeChangeListener modeListener;
    private SearchState searchMode;
    private String query;

    private boolean pushEnabled;
    /**
     * Lowest y a child may reach inside the list, measured once in onCreateViewHolder; zero means
     * not yet measured.
     */
    private int listHeight;
    /**
     * Smallest height of the push row: the button height plus a common_s margin above and below.
     */
    private int pushItemHeight;

    private ClipboardContentResolver clipboardResolver;
    /**
     * Read and written only by setRefreshState, where a change rebinds row 0.
     */
    private int refreshState = 1;
    private boolean pendingRefresh = false;

    public SuggestionAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        initState();
    }

    private void initState() {
        searchMode = defaultSearchMode;
        clipboardResolver = new ClipboardContentResolver();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogUtils.warn(LOGTAG, "onCreateViewHolder");
        View itemView = null;
        ViewHolder holder = null;
        switch (viewType) {
        case 0: // hot words
        case 1: // search suggestions
            itemView = inflater.inflate(R.layout.address_list_recommend_hotword_layout, parent, false);
            break;
        case 2: // sub title
            itemView = inflater.inflate(R.layout.address_list_label_layout, parent, false);
            break;
        case 3: // search history
            itemView = inflater.inflate(R.layout.address_search_history_list_item, parent, false);
            break;
        case 4: // visit history
            itemView = inflater.inflate(R.layout.address_visit_history_list_item, parent, false);
            break;
        case 6: // app
            itemView = inflater.inflate(R.layout.address_visit_history_list_item, parent, false);
            break;
        case 8: // clipboard
            itemView = inflater.inflate(R.layout.address_clipboard_content_layout, parent, false);
            break;
        case 7: // push to desktop
            itemView = inflater.inflate(R.layout.search_push_desktop_layout, parent, false);
            break;
        }

        // Measured on the first creation only. For example, a 48px button with an 8px common_s
        // gives pushItemHeight 48 + 8 * 2 = 64.
        if (listHeight == 0) {
            listHeight = parent.getBottom() - parent.getPaddingBottom();
            Context context = parent.getContext();
            float pushFloat = context.getResources().getDimension(R.dimen.shortcut_push_search_btn_height);
            pushItemHeight = (int)(pushFloat + context.getResources().getDimension(
                    R.dimen.common_s) * 2);
        }

        holder = new ViewHolder(itemView, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        LogUtils.warn(LOGTAG, "onBindViewHolder:" + position + "- " + searchMode
                + "//// totalCount:" + getItemCount());
        int viewType = holder.viewType;
        switch (viewType) {
        case 0: // hot words
            if (dataSource.hasHotWords()) {

                holder.titleView.setText(R.string.search_hotword_label_message);
                holder.refreshView.setVisibility(View.VISIBLE);
                // Hot words show at most 3 rows of 2 columns; non-phone devices also get a darker,
                // smaller text.
                holder.hotwordGroup.setLimitRows(3);
                holder.hotwordGroup.setColumns(2);
                if(!AppEnvironment.getInstance().isPhone()){
                    holder.hotwordGroup.setTextColor(R.color.common_text_black_dark);
                    holder.hotwordGroup.setTextSize(R.dimen.common_text_size_small);
                }
                holder.hotwordGroup.setAlignMode(0);
                holder.hotwordGroup.setPaddingMode(2);
                LogUtils.warn("AdaptiveTextGroup", "onGlobalLayout: position = " + position
                        + "; state = " + searchMode);
                holder.hotwordGroup.setSource(dataSource.getHotWords());

                // Set again on every bind. The position is read when the click happens, so a moved
                // row still refreshes itself.
                holder.refreshView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Rebinds this holder's own row, so the group loads its words again.
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                });

                holder.hotwordGroup.setOnItemClickListener(new AdaptiveTextGroup.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdaptiveTextGroup.TextItem item) {
                        FlurryAnalytics.logEvent("search_hot_word");
                        // Only HotWordSuggestion items reach onItemPlus; other item types are
                        // ignored.
                        if (item != null && item instanceof HotWordSuggestion) {
                            listener.onItemPlus((Suggestion)item);
                        }
                    }
                });
            }
            break;
        case 1: // search suggestions
            // Suggestions for the current query use 2 rows and hide the refresh control, which the
            // hot-word binding shows.
            if (dataSource.hasSuggestions(query)) {

                holder.titleView.setText(R.string.search_suggestion_label_message);
                holder.refreshView.setVisibility(View.GONE);
                holder.hotwordGroup.setLimitRows(2);
                holder.hotwordGroup.setAlignMode(1);
                holder.hotwordGroup
                        .setPaddingMode(2);
                LogUtils.warn("AdaptiveTextGroup", "onGlobalLayout: position = " + position
                        + "; state = " + searchMode);
                holder.hotwordGroup.setSource(dataSource.getSuggestions(query));

                holder.hotwordGroup.setOnItemClickListener(new AdaptiveTextGroup.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdaptiveTextGroup.TextItem item) {
                        FlurryAnalytics.logEvent("relative_search_word");
                        if (item != null && item instanceof WebSuggestion) {
                            listener.onItemPlus(WebSuggestion.class.cast(item));
                        }
                    }
                });
            }
            break;
        case 2: // sub title
            // The label depends on the mode, and only RECOMMEND offers the clear-all button.
            if (searchMode == SearchState.RECOMMEND) {
                holder.labelView.setText(R.string.note_search_history_title);
                holder.clearButton.setVisibility(View.VISIBLE);
            } else if (searchMode == SearchState.SEARCH) {
                holder.labelView.setText(R.string.search_related_websites_message);
                holder.clearButton.setVisibility(View.GONE);
            }
            break;
        case 3: // search history
            LogUtils.warn(LOGTAG, "position:" + position + ";");
            LogUtils.warn(LOGTAG, "getCount:" + getItemCount() + ";");
            // getItem skips the clipboard row, so this is the provider's item for this row.
            final Suggestion suggestion = getItem(position);
            if (suggestion != null) {
                LogUtils.warn(LOGTAG, "" + suggestion.word);
                CharSequence title = suggestion.word;
                // Matches are highlighted only in SEARCH mode with a non-empty query and title.
                if ((searchMode == SearchState.SEARCH) && !TextUtils.isEmpty(query)
                        && !TextUtils.isEmpty(title)) {
                    title = highlightMatch(title.toString(), query);
                }
                holder.textView.setText(title);
                holder.rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                    @Override
                    public void onRippleComplete(RippleView rippleView) {
                        listener.onItemClick(suggestion);
                        FlurryAnalytics.logEvent("search_from_history");
                    }
                });

                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FlurryAnalytics.logEvent("clear_single_search_history");
                        // The provider position is taken before onItemDelete, so it still points
                        // at the row being removed. shift turns it into an adapter position when
                        // the clipboard row takes position 0.
                        int offset = dataSource.getItemPosition(searchMode, null, suggestion);
                        int shift = clipboardResolver.hasClipboardText(context) ? 1 : 0;
                        listener.onItemDelete(suggestion);
                        // The last item also takes its sub title with it
                        if (dataSource.isLastItem(searchMode, offset, null)) {
                            // For example, with clipboard text and offset 5, removing the last
                            // item drops adapter rows 5 and 6, its sub title and itself. Otherwise
                            // only row 6 is removed.
                            notifyItemRangeRemoved(offset + shift - 1, 2);
                        } else {
                            notifyItemRemoved(offset + shift);
                        }
                    }
                });
            }

            break;
        case 4: // visit history
            final Suggestion historySuggestion = getItem(position);
            LogUtils.warn(LOGTAG, "position = " + position);
            LogUtils.warn(LOGTAG, "result = " + (historySuggestion == null));
            if (historySuggestion != null) {
                holder.textView.setText(historySuggestion.getText());
                holder.urlView.setText(historySuggestion.url);
            }

            // The click sends whatever getItem returned for this row at bind time.
            holder.rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                @Override
                public void onRippleComplete(RippleView rippleView) {
                    listener.onItemClick(historySuggestion);
                }
            });
            break;
        case 8: // clipboard
            // The text is captured at bind time, so a click searches that text even if the
            // clipboard changes later.
            final String text = clipboardResolver.getClipboardText(context);
            holder.textView.setText(text);
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onSearchWord(text);
                }
            });
            break;
        case 7: // push to desktop
            // Stretch the item so that it fills the rest of the list
            if (holder.layoutListener != null) {
                holder.itemView.getViewTreeObserver().removeGlobalOnLayoutListener(holder.layoutListener);
            }
            holder.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        // Skips the work while the row has not moved. Because setLayoutParams
                        // causes another layout pass, this also ends the loop once the top
                        // settles.
                        private int lastTop = -1;

                        @Override
                        public void onGlobalLayout() {
                            int top = holder.itemView.getTop();
                            int p = holder.getAdapterPosition();
                            LogUtils.warn(LOGTAG, "position = " + p + "; lastTop = " + lastTop
                                    + "; top = " + top);
                            if (top == lastTop) {
                                return;
                            }

                            LogUtils.warn(LOGTAG, "调整item=" + p + "的高度");
                            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
                            int height;
                            // For example, with listHeight 1600 and pushItemHeight 64, a top of
                            // 1560 is at or past 1536 and gets 64. A top of 1000 gets 600, minus
                            // the status bar height on API 23 and above.
                            if (top >= (listHeight - pushItemHeight)) {
                                height = pushItemHeight;

                                LogUtils.warn(LOGTAG, "set item " + p + "`s height as "
                                        + pushItemHeight);
                            } else {
                                height = listHeight - top;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    height -= ScreenUtils.getStatusBarHeight(context);
                                }

                                LogUtils.warn(LOGTAG, "set item " + p + "`s height as "
                                        + params.height);
                            }

                            // The change is applied only when it is positive and differs from the
                            // current height, so a pass that changes nothing does not re-layout.
                            if (height > 0 && height != params.height) {
                                params.height = height;
                                holder.itemView.setLayoutParams(params);
                            }

                            lastTop = top;
                        }
                    };
            holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(holder.layoutListener);

            break;

        case 6: // app
            // Rows of type 6 are expected to hold AppEntry items, hence the cast.
            final AppEntry appHistorySuggestion = (AppEntry)getItem(position);
            LogUtils.warn(LOGTAG, "position = " + position);
            LogUtils.warn(LOGTAG, "result = " + (appHistorySuggestion == null));
            if (appHistorySuggestion != null) {
                holder.textView.setText(appHistorySuggestion.appName);
                holder.urlView.setText(appHistorySuggestion.appUrl);
                holder.addCheckBox.setVisibility(View.VISIBLE);
                holder.addCheckBox.setChecked(appHistorySuggestion.subscribed);
                holder.addCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The click flips enabled and visible and copies the checkbox state into
                        // subscribed. The snackbar text and the analytics event follow the new
                        // subscribed value.
                        appHistorySuggestion.enabled = !appHistorySuggestion.enabled;
                        appHistorySuggestion.visible = !appHistorySuggestion.visible;
                        appHistorySuggestion.subscribed = holder.addCheckBox.isChecked();
                        int text = appHistorySuggestion.subscribed ? R.string.quick_dial_app_already_added
                                : R.string.quick_dial_app_already_deleted;
                        SnackbarManager.getInstance().showTextResource(text);
                        if (appHistorySuggestion.subscribed == true) {
                            FlurryAnalytics.logEvent("search_result_plus");
                        }

                    }
                });
                // Shows the default icon until Glide loads iconUrl into the same view.
                holder.flagIcon.setImageDrawable(holder.flagIcon.getContext().getResources()
                        .getDrawable(R.drawable.search_app_default_icon));
                Glide.with(context).load(appHistorySuggestion.iconUrl)
                        .transform(new CornerTransformation(context, QuickDialConfig.getInstance().getMaxItemsPerPage()))
                        .into(holder.flagIcon);
            }

            holder.rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                @Override
                public void onRippleComplete(RippleView rippleView) {
                    // If the current activity is an AppPlusActivity, it is finished before the
                    // click is forwarded.
                    if (AppUtils.getCurrentActivity() instanceof AppPlusActivity) {
                        AppUtils.getCurrentActivity().finish();
                    }
                    listener.onItemClick(appHistorySuggestion);
                }
            });
            break;
        }
    }

    @Override
    public int getItemCount() {
        int count = dataSource.getItemCount(searchMode, query);
        if (clipboardResolver.hasClipboardText(context)) {
            count++;
        }

        if (shouldShowPush()) {
            count++;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (shouldShowPush() && position == getItemCount() - 1) {
            return 7;
        }

        boolean hasClipboardText = clipboardResolver.hasClipboardText(context);
        if (hasClipboardText && position == 0) {
            return 8;
        }

        int offset = hasClipboardText ? position - 1 : position;

        return dataSource.getItemViewType(searchMode, offset, query);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Positions at or beyond getItemCount give null. Position 0 with clipboard text gives a new
     * UserInput wrapping that text rather than a provider item.
     */
    public Suggestion getItem(int position) {
        Suggestion suggestion = null;
        if (position < getItemCount()) {
            if (clipboardResolver.hasClipboardText(context)) {
                if (position == 0) {
                    suggestion = new UserInput();
                    ((UserInput)suggestion).setInput(clipboardResolver.getClipboardText(context));
                    return suggestion;
                } else {
                    position--;
                }
            }

            suggestion = dataSource.getItem(searchMode, position, query);
        }
        return suggestion;
    }

    /**
     * getItemCount, getItemViewType and binding all dereference dataSource, so it must be set
     * before the list queries the adapter. Setting it starts the provider's preload.
     */
    public void setDataSource(SearchDataProvider dataSource) {
        this.dataSource = dataSource;
        this.dataSource.preloadSearchData();
    }

    public void setListener(OnSuggestionActionListener listener) {
        this.listener = listener;
    }

    /**
     * Changing this flag does not notify the list; the push row appears or goes on the next
     * refresh.
     */
    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;

    }

    @Subscribe
    public void onDataChanged(ClearDataKeys key) {
        if (!TextUtils.isEmpty(key.text)) {
            if (ClearDataKeys.clearHistoryKey.equals(key.text)) {
                dataSource.clearCache(SuggestionType.SEARCH_HISTORY);
                // Rows were removed, so the whole list is refreshed.
                notifyDataSetChanged();
            } else if (ClearDataKeys.clearHotwordKey.equals(key.text)) {
                dataSource.clearCache(SuggestionType.HOT_WORD);
                notifyDataSetChanged();
            }
        } else {
            String link = key.link;
            if (TextUtils.isEmpty(link) || link.equals(query)) {
                notifyDataSetChanged();
            }
        }
    }

    public void setQuery(String query) {
        // The query and the mode change under the adapter's lock. If the mode is already SEARCH,
        // setSearchMode does nothing, so the new query triggers no refresh and no mode callback
        // here.
        synchronized (this) {
            this.query = query;
            setSearchMode(SearchState.SEARCH);
        }
    }

    public void setSearchMode(SearchState searchMode) {
        // Acts only on a real change: the mode listener runs, then the list is fully refreshed.
        if (searchMode != this.searchMode) {
            this.searchMode = searchMode;
            if (modeListener != null) {
                modeListener.onModeChanged();
            }
            // Going back to RECOMMEND drops the query, so highlighting and query-based rows start
            // clean.
            if (searchMode == SearchState.RECOMMEND) {
                query = null;
            }
            notifyDataSetChanged();
        }
    }

    public boolean shouldShowPush() {
        return pushEnabled && searchMode == SearchState.RECOMMEND;
    }

    /**
     * Exposes the same resolver the adapter counts rows with, so callers can call saveLastText on
     * it.
     */
    public ClipboardContentResolver getClipboardResolver() {
        return clipboardResolver;
    }

    public SearchState getSearchMode() {
        return searchMode;
    }

    public static interface OnModeChangeListener {

        void onModeChanged();
    }

    /**
     * Callbacks for the row actions: open an item, delete a history item, add a word, and search a
     * word.
     */
    public static interface OnSuggestionActionListener {

        void onItemClick(Suggestion item);

        void onItemDelete(Suggestion item);

        void onItemPlus(Suggestion suggestion);

        void onSearchWord(String word);
    }

    /**
     * Only the fields for the holder's viewType are looked up; the rest stay null, so each bind
     * branch must use only its own type's fields. layoutListener is kept so the next bind can
     * remove it.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private int viewType;
        private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
        private TextView titleView;
        private View refreshView;
        private AdaptiveTextGroup hotwordGroup;

        private TextView textView;
        private TextView urlView;
        private RippleView rippleView;
        private TextView labelView;
        private TextView clearButton;
        private ImageView deleteIcon;

        private ImageView flagIcon;
        private CheckBox addCheckBox;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;

            switch (viewType) {
            case 0: // hot words
            case 1: // search suggestions
                titleView = (TextView)itemView.findViewById(R.id.top_label_tv);
                refreshView = itemView.findViewById(R.id.top_hotword_refresh_layout);
                hotwordGroup = (AdaptiveTextGroup)itemView.findViewById(R.id.top_hotword_group);

                break;
            case 2: // sub title
                labelView = (TextView)itemView.findViewById(R.id.list_label_tv);
                clearButton = (TextView)itemView.findViewById(R.id.list_label_tv_clear);
                // Set once at creation, since the clear action does not depend on the bound row.
                clearButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showClearDialog(v.getContext());
                    }
                });
                break;
            case 3: // search history
                // Rows of types 3, 4 and 6 have a RippleView as their root, which carries the row
                // click.
                rippleView = (RippleView)itemView;
                textView = (TextView)itemView.findViewById(R.id.history_item_tv);
                deleteIcon = (ImageView)itemView.findViewById(R.id.history_delete_iv);
                break;
            case 4: // visit history
            case 6: // app
                rippleView = (RippleView)itemView;
                textView = (TextView)itemView.findViewById(R.id.history_title_tv);
                urlView = (TextView)itemView.findViewById(R.id.history_url_tv);
                flagIcon = (ImageView)itemView.findViewById(R.id.history_flag_iv);
                addCheckBox = (CheckBox)itemView.findViewById(R.id.app_add_cb);
                break;

            case 8: // clipboard
                textView = (TextView)itemView.findViewById(R.id.clipboard_text_tv);
                break;
            case 7: // push to desktop
                // The button adds a search shortcut; it is bound once because it needs no row
                // data.
                itemView.findViewById(R.id.push_btn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ShortcutManager.getInstance().addSearchShortcut(v.getContext(), true);
                    }
                });
                break;
            }
        }

        /**
         * On confirm, keywords are cleared on a background executor. Then the main thread posts a
         * clearHistoryKey event, which onDataChanged turns into a cache clear and full refresh,
         * shows a snackbar and dismisses the dialog.
         */
        private void showClearDialog(Context context) {
            TextView view = new TextView(context);
            view.setText(R.string.search_clear_history_dialog_title);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ApplicationHolder.getDimensionPixel(R.dimen.common_text_size_normal));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ApplicationHolder
                            .getDimensionPixel(R.dimen.dialog_reset_defalut_setting_height));
            view.setLayoutParams(params);
            new MxAlertDialog.Builder(context)
                    .setActivityWidth(ActivityTracker.getInstance().getActivity()).setCancelable(
                            true).setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.common_confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    FlurryAnalytics.logEvent("clear_all_search_history");
                                    AsyncExecutor.getInstance().execute(new Runnable() {

                                        @Override
                                        public void run() {
                                            SearchKeywordDao.getInstance().clearKeywords();
                                            // The bus event, snackbar and dismiss run on the main
                                            // handler because they touch views and the adapter.
                                            TaskManager.getMainHandler().post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    ClearDataKeys key = new ClearDataKeys();
                                                    key.text = ClearDataKeys.clearHistoryKey;
                                                    BusProvider.getInstance().post(key);
                                                    SnackbarManager.getInstance().showTextResource(
                                                            R.string.search_clear_history_message);
                                                    dialog.dismiss();
                                                }
                                            });

                                        }
                                    });

                                }
                            }).setMessage(R.string.search_clear_history_dialog_title).create().show();
        }
    }

    /**
     * Rebinds only row 0, and only when the value actually changes.
     */
    public void setRefreshState(int state) {
        if (refreshState != state) {
            refreshState = state;
            notifyItemChanged(0);
        }

    }

    /**
     * Highlights the first case-insensitive match. For example, content "Android Studio" with
     * query "studio" gives start 8 and end 14, and both colour spans cover "Studio". With no
     * match, start is -1 and the text is returned unstyled.
     */
    private CharSequence highlightMatch(String content, String query) {
        SpannableString span = new SpannableString(content);
        int start = content.toLowerCase().indexOf(query.toLowerCase());
        int end = start + query.length();
        LogUtils.warn(LOGTAG, start + ":" + end + ":" + content.length());
        LogUtils.warn(LOGTAG, "" + content);
        if (start >= 0) {
            span.setSpan(new ForegroundColorSpan(SkinLoader.getInstance().getColor(
                    R.color.common_text_blue)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new BackgroundColorSpan(SkinLoader.getInstance().getColor(
                    R.color.common_selector_btn_text_pressed)), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return span;
    }
}
