/*
 * A search screen that filters the locally cached game list by matching the typed text against
 * each game's name through pinyin matching. At creation every cached game is wrapped in a
 * SearchItem, whose name is taken in the regional language and parsed into a pinyin unit. Each
 * text change runs search, which refills the shared mResultGameList, and then rebuilds the header
 * container. An empty query shows the category title banner and the adapter's original list. A
 * query with no matches shows the empty message, the banner and the original list, and a query
 * with matches shows a count line and hands the results to the adapter.
 */
package com.calsano.mge.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsano.pinyin.model.PinyinSearchUnit;
import com.calsano.pinyin.util.PinyinConverter;
import com.calsano.pinyin.util.PinyinMatcher;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.R;
import com.calsano.mge.adapter.GameListLinearAdapter;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.GameList;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.wgelib.Cocos2dxHelper;

public class MgeSearchActivity extends FragmentActivity {

    private RelativeLayout mRelativeLayout;
    private EditText mEditText;
    private LinearLayout mContainer;
    private GameListLinearAdapter mAdapter;
    /**
     * One result object is reused; search clears its list and refills it, and the same object is
     * passed to the adapter.
     */
    private GameList mResultGameList;
    /**
     * Created in code and added to the header container only when a query is present, to show the
     * match count or the empty message.
     */
    private TextView mResultTextView;
    private List<SearchItem> mSearchItemList = new ArrayList<>();
    /**
     * Becomes true once the cached game list was found and turned into search items.
     */
    private boolean mInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mge_search);
        // The result list has to exist before any text change, because afterTextChanged reads its
        // size.
        mResultGameList = new GameList();
        mResultGameList.setGamelists(new ArrayList<GameItem>());
        initSearchItemList();

        ImageView backButton = (ImageView) findViewById(R.id.back);
        mEditText = (EditText) findViewById(R.id.edit_search);
        ImageView clearButton = (ImageView) findViewById(R.id.clear);
        mResultTextView = new TextView(this);
        mResultTextView.setTextSize(13);
        mResultTextView.setTextColor(getResources().getColor(R.color.colorSecondaryText));
        mResultTextView.setGravity(Gravity.CENTER);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mContainer = (LinearLayout) findViewById(R.id.container);
        // Inflated without a parent so it can be removed from and re-added to mContainer as the
        // query changes.
        mRelativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.mge_banner_category_title, null);
        ((TextView) mRelativeLayout.findViewById(R.id.show_all)).setVisibility(View.INVISIBLE);
        ((ImageView) mRelativeLayout.findViewById(R.id.color_block)).setBackgroundColor(getResources().getColor(R.color.color_mge_banner_block_pink));
        ((TextView) mRelativeLayout.findViewById(R.id.title)).setText(getResources().getString(R.string.mge_banner_title_newtop_game));
        mContainer.addView(mRelativeLayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with an empty key, which restores the
                // banner and original list before the keyboard is shown again.
                mEditText.setText(null);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(mEditText, 0);
            }
        });

        // The layout manager gets its context from Cocos2dxHelper.getActivity() rather than this
        // activity.
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(Cocos2dxHelper.getActivity());
        recyclerView.setLayoutManager(layoutManager);
        String url = generateUrl(this);
        mAdapter = new GameListLinearAdapter(this, url);
        recyclerView.setAdapter(mAdapter);
        // Any change in scroll state hides the soft keyboard.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String key = editable.toString();
                // An empty query resets the header to the banner alone and shows the unfiltered
                // list.
                if (TextUtils.isEmpty(key)) {
                    mResultTextView.setText(null);
                    mContainer.removeAllViews();
                    mContainer.addView(mRelativeLayout);
                    mAdapter.showOriginList();
                } else {
                    // search fills mResultGameList synchronously, so the size checked next belongs
                    // to this key; if the cache was not loaded yet, the call only loads it and the
                    // results from before stay in place.
                    search(key);
                    if (mResultGameList.getGamelists().isEmpty()) {
                        mContainer.removeAllViews();
                        mResultTextView.setText(R.string.mge_search_result_empty);
                        mContainer.addView(mResultTextView);
                        mContainer.addView(mRelativeLayout);
                        mAdapter.showOriginList();
                    } else {
                        int result = mResultGameList.getGamelists().size();
                        String showText = getResources().getString(R.string.mge_search_result);
                        // The result string is formatted with the match count, such as 3 for three
                        // matching games.
                        mResultTextView.setText(String.format(showText, result));
                        mContainer.removeAllViews();
                        mContainer.addView(mResultTextView);
                        mAdapter.showSearchResult(mResultGameList);
                    }
                }
            }
        });
    }

    /**
     * Appends the pn value and fixed parameters for the newtop list, page 1, offset 10, to the
     * base game list URL.
     */
    private String generateUrl(Context context) {
        String url = GameSettingsManager.getInstance().getBaseGameListUrl(context);
        url += "pn=" + GameSettingsManager.getPn(context);
        url += "&nav=newtop&page=1&offset=10&sdk=1.0.8";
        return url;
    }

    /**
     * Does nothing when no cached list exists; mInit turns true whenever items are added, so a
     * repeat call from search happens only when nothing was added, and items are never duplicated.
     */
    private void initSearchItemList() {
        GameList gameList = GameSettingsManager.getGameList();
        if (gameList != null && gameList.getGamelists() != null) {
            for (GameItem gameItem : gameList.getGamelists()) {
                mSearchItemList.add(new SearchItem(gameItem));
            }
            mInit = true;
        }
    }

    private void search(String key) {
        if (!mInit) {
            initSearchItemList();
        } else {
            // Results keep the order of the cached list, because every item is tested in sequence.
            mResultGameList.getGamelists().clear();
            for (SearchItem searchItem : mSearchItemList) {
                if (PinyinMatcher.match(searchItem.getPinyinSearchUnit(), key)) {
                    mResultGameList.getGamelists().add(searchItem.getGameItem());
                }
            }
        }
    }

    /**
     * Pairs a game with its parsed pinyin unit and a sort key derived from it.
     */
    class SearchItem {

        PinyinSearchUnit mPinyinSearchUnit;
        GameItem mGameItem;
        String mSortKey;

        SearchItem(GameItem gameItem) {
            mGameItem = gameItem;
            mPinyinSearchUnit = new PinyinSearchUnit();
            // The name to match is the English name when isAbroad is true and the Chinese name
            // otherwise.
            mPinyinSearchUnit.setSource(GameSettingsManager.isAbroad() ? gameItem.getEn_name() : gameItem.getZh_name());
            PinyinConverter.parse(mPinyinSearchUnit);
            setSortKey(parseSortKey(PinyinConverter.getSortKey(mPinyinSearchUnit)));
        }

        GameItem getGameItem() {
            return mGameItem;
        }

        PinyinSearchUnit getPinyinSearchUnit() {
            return mPinyinSearchUnit;
        }

        public void setPinyinSearchUnit(PinyinSearchUnit pinyinSearchUnit) {
            mPinyinSearchUnit = pinyinSearchUnit;
        }

        public String getSortKey() {
            return mSortKey;
        }

        void setSortKey(String pmSortKey) {
            this.mSortKey = pmSortKey;
        }

        /**
         * A key that starts with an ASCII letter is returned unchanged; any other first character
         * gets a '#' prefix, so "3d" becomes "#3d"; null or empty input gives null.
         */
        private String parseSortKey(String pinYin) {
            if (pinYin != null && pinYin.length() > 0) {
                if ((pinYin.charAt(0) >= 'a' && pinYin.charAt(0) <= 'z')
                        || (pinYin.charAt(0) >= 'A' && pinYin.charAt(0) <= 'Z')) {
                } else {
                    pinYin = String.valueOf('#') + pinYin;
                }
            } else {
                pinYin = null;
            }
            return pinYin;
        }
    }
}
