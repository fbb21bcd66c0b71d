package com.mx.garralia.settings;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.history.HistoryDb;
import com.mx.garralia.history.HistoryList;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SkinDividerDecoration;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.UrlUtils;
import com.mx.brisarex.view.ViewUtils;

import java.util.List;

/**
 * Vertical layout holding the input row, a divider, and a frame with the buttons and the
 * suggestion list, all built in init.
 */
public class MxAutoRecommendEditText extends LinearLayout {
    private EditText inputEditText;
    private RecyclerView recommendList;
    private HomePageCallback callback;
    /**
     * Last saved home page; saving is skipped when the text equals it.
     */
    private String homePage;
    private RecommendAdapter recommendAdapter;
    private Button resetButton;

    private static final String TAG = "MxAutoRecommendEditText";

    /**
     * Receives the new home page after it has been stored.
     */
    public interface HomePageCallback {
        void onHomePageSelected(String homePage);
    }

    public MxAutoRecommendEditText(Context context) {
        this(context, null);
    }

    public MxAutoRecommendEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MxAutoRecommendEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setSelectedHomePageCallback(HomePageCallback callback) {
        this.callback = callback;
    }

    private void init() {
        this.setOrientation(VERTICAL);
        // Starts from the current BrowserSettings value, which also fills the input field.
        homePage = BrowserSettings.getInstance().homepage;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View inputView = inflater.inflate(R.layout.setting_auto_recommend_edit_layout, null);
        inputEditText = (EditText) inputView.findViewById(R.id.auto_recommend_input_et);
        // The text is set before the watcher is added. The watcher uses recommendAdapter, which is
        // only created near the end of init, so a change reaching it earlier would find no
        // adapter.
        inputEditText.setText(homePage);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    if (s.length() < 3) {
                        recommendAdapter.setFilteringEnabled(true);
                    } else {
                        if ("mx://home".equals(s.toString().trim())) {
                            setResetEnabled(false);
                        } else {
                            setResetEnabled(true);
                        }
                    }
                }
                // Filters every change while filtering is on, including empty text. An empty
                // constraint returns no results, which hides the list. A change made while
                // filtering is off hides the list and turns filtering back on for later edits.
                if (recommendAdapter.filtering) {
                    recommendAdapter.getFilter().filter(s);
                } else {
                    recommendList.setVisibility(GONE);
                    recommendAdapter.setFilteringEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        addView(inputView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        View divider = new View(getContext());
        divider.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_divider_bg));
        // The divider is a plain view common_divider_height tall, inset on the left by
        // common_horizontal_margin.
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.common_divider_height));
        dividerParams.setMargins((int) getResources().getDimension(R.dimen.common_horizontal_margin), 0, 0, 0);
        addView(divider, dividerParams);

        View frameView = inflater.inflate(R.layout.setting_auto_recommend_framelayout, null);
        Button btn = (Button) frameView.findViewById(R.id.save_btn);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveHomePage();
            }
        });
        resetButton = (Button) frameView.findViewById(R.id.reset_btn);
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEditText.setText("mx://home");
                saveHomePage();
            }
        });
        recommendList = (RecyclerView) frameView.findViewById(R.id.auto_recommend_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recommendList.setLayoutManager(layoutManager);
        SkinDividerDecoration dividerDecoration = new SkinDividerDecoration(R.drawable.common_divider_shape_bg);
        dividerDecoration.setLeftInset((int) getResources().getDimension(R.dimen.common_horizontal_margin));
        dividerDecoration.setSkipLast(false);
        recommendList.addItemDecoration(dividerDecoration);
        recommendAdapter = new RecommendAdapter();
        recommendList.setAdapter(recommendAdapter);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void setResetEnabled(boolean enabled) {
        if (resetButton != null) {
            resetButton.setEnabled(enabled);
        }
    }

    private void saveHomePage() {
        CharSequence inputUrl = inputEditText.getText();
        if (!TextUtils.isEmpty(inputUrl)) {
            if (!inputUrl.toString().equals(homePage)) {
                if (UrlUtils.isWebUrl(inputUrl) || inputUrl.toString().startsWith("mx://")) {
                    homePage = inputUrl.toString();
                    // The new value goes to BrowserSettings, to the pref_key_set_homepage
                    // preference and to the callback, and then a success snackbar is shown.
                    BrowserSettings.getInstance().homepage = homePage;
                    SharedPrefUtils.putString(getContext().getApplicationContext(), getContext().getString(R.string.pref_key_set_homepage), homePage);
                    callback.onHomePageSelected(homePage);
                    SnackbarManager.getInstance().showText(getContext().getString(R.string.save_success_message));
                }
            }
        }
        ViewUtils.hideSoftInput(inputEditText);
    }

    /**
     * Holds the current suggestion results and the Filter that fetches them; the filtering flag
     * decides whether a query reaches history at all.
     */
    class RecommendAdapter extends RecyclerView.Adapter implements Filterable {

        /**
         * Latest published results; replaced only when a filter returns items for the text still
         * in the field.
         */
        private HistoryList history;
        /**
         * When false, queryHistory returns null, so a filter pass yields no items. The text
         * watcher also uses it to skip one filter pass after a suggestion is picked.
         */
        private boolean filtering;
        private Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread. An empty constraint or a null query result
                // leaves the results with count 0 and no values.
                LogUtils.warn(TAG, "performFiltering: " + constraint);
                FilterResults results = new FilterResults();
                if (!TextUtils.isEmpty(constraint)) {
                    List<HistoryDb.HistoryItem> items = queryHistory(constraint);
                    if (items != null) {
                        results.count = items.size();
                        results.values = items;
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Results for text that no longer matches the field are dropped, so a slow query
                // for an older prefix cannot replace newer suggestions.
                if (constraint.toString().equals(inputEditText.getText().toString())) {
                    HistoryList histories = new HistoryList();
                    histories.items = (List<HistoryDb.HistoryItem>) results.values;
                    histories.keyword = constraint.toString();
                    // Non-empty results become the adapter data and show the list; empty results
                    // only hide the list and leave the previous history in place.
                    if (histories.getCount() > 0) {
                        if (recommendList.getVisibility() != VISIBLE) {
                            recommendList.setVisibility(VISIBLE);
                        }
                        history = histories;
                        recommendAdapter.notifyDataSetChanged();
                    } else {
                        if (recommendList.getVisibility() != GONE) {
                            recommendList.setVisibility(GONE);
                        }
                    }
                }
            }

            public CharSequence convertResultToString(Object resultValue) {
                return resultValue == null ? "" : ((HistoryDb.HistoryItem) resultValue).title;
            }
        };

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRecommendHolder((RecommendViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRecommendHolder(parent, viewType);
        }

        /**
         * Starts with an empty HistoryList and filtering on.
         */
        public RecommendAdapter() {
            loadHistory();
        }

        public RecommendViewHolder createRecommendHolder(ViewGroup parent, int viewType) {
            LogUtils.warn(TAG, "onCreateViewHolder");
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_auto_recommend_item_layout, parent, false);
            return new RecommendViewHolder(view);
        }

        public void bindRecommendHolder(RecommendViewHolder holder, int position) {
            // The position indexes into the last published history.
            final HistoryDb.HistoryItem item = history.getItem(position);
            holder.rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onRippleComplete(RippleView rippleView) {
                    // Filtering is disabled before setText, so the watcher hides the list and
                    // switches filtering back on for the edits that follow.
                    recommendAdapter.setFilteringEnabled(false);
                    inputEditText.setText(item.url);
                }
            });
            holder.titleView.setText(item.title);
            holder.contentView.setText(item.url);
        }

        @Override
        public int getItemCount() {
            // Zero until a filter has published items, and whenever the history count is not
            // positive.
            return history == null || history.getCount() <= 0 ? 0 : history.getCount();
        }

        private void loadHistory() {
            history = new HistoryList();
            setFilteringEnabled(true);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public void setFilteringEnabled(boolean enabled) {
            filtering = enabled;
        }

        /**
         * The flag is read when the query runs, so turning filtering off also empties a filter
         * request that has not run yet.
         */
        private List<HistoryDb.HistoryItem> queryHistory(CharSequence constraint) {
            return filtering ? HistoryManager.getInstance().queryHistory(constraint.toString()) : null;
        }
    }

    class RecommendViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView contentView;
        RippleView rippleView;


        /**
         * Views are looked up only when the row root is a RippleView; otherwise all three fields
         * stay null.
         */
        public RecommendViewHolder(View itemView) {
            super(itemView);
            if (itemView instanceof RippleView) {
                rippleView = (RippleView) itemView;
                titleView = (TextView) itemView.findViewById(R.id.auto_recommend_title_tv);
                contentView = (TextView) itemView.findViewById(R.id.auto_recommend_content_tv);
            }
        }

    }

}
