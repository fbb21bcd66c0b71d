/*
 * Handles note-search glue outside the result screen. It asks the hosting activity, which must
 * implement PageCallback, to open the search page with a keyword. It keeps a shared-preference
 * flag marking search data as changed. It stores search history as one comma-joined string under a
 * single preference key. History writes run on AsyncExecutor while getSearchHistory reads on the
 * caller's thread, so a read right after a write may not yet see that write.
 */
package com.mx.garralia.note.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.mx.garralia.core.Interface.PageCallback;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteSearchHelper {
    private static final String TAG = "NoteSearchHelper";
    private static final String SEARCH_DATA_HAS_CHANGED = "search_data_has_changed";

    /**
     * The activity is cast straight to PageCallback, so an activity that doesn't implement it
     * throws ClassCastException; the keyword travels under the key that NoteSearchResultFragment
     * reads back in readArguments.
     */
    public static void startSearch(Activity activity, String keyword) {
        Bundle bundle = new Bundle();
        bundle.putString(NoteSearchResultFragment.KEY_SEARCH_KEYWORD, keyword);

        PageCallback browserPageCallback = (PageCallback) activity;
        browserPageCallback.handleAction(160, bundle);
    }

    public static boolean isSearchDataChanged() {
        // Reads false when the flag has never been written.
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext())
                .getBoolean(SEARCH_DATA_HAS_CHANGED, false);
    }

    public static void setSearchDataChanged(boolean changed) {
         SharedPrefUtils.putBoolean(ApplicationHolder.getApplicationContext(),
                 SEARCH_DATA_HAS_CHANGED, changed);
    }

    // 历史搜索数据保存


    /**
     * 将搜索的关键字存入sp中<br/>
     */

    public static void addSearchHistory(final Context context, final String keyword) {
        // Null or empty keywords are dropped before any background work is queued.
        if (TextUtils.isEmpty(keyword)) return;

        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String originalList = loadSearchHistoryString(context);
                String newKeyword = null;
                if (!TextUtils.isEmpty(originalList)) {
                    // The new keyword is prepended, so the newest entry comes first; e.g. stored
                    // "b,a" plus keyword "c" is saved as "c,b,a". No duplicate check or length
                    // limit is applied.
                    newKeyword = keyword + "," + originalList;
                } else {
                    newKeyword = keyword;
                }
                SharedPrefUtils.putString(context, "note_search_history_list", newKeyword);
            }
        });
    }

    /**
     * 将关键字列表存到SharedPreferences中
     *
     * @param list    关键字
     */
    public static void saveSearchHistory(final Context context, final List<String> list) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Replaces the whole stored history in one write; a null list is saved as an empty
                // string.
                String keyword = joinSearchHistory(list);
                SharedPrefUtils.putString(context, "note_search_history_list", keyword);
            }
        });
    }


    /**
     * 从sp中获取所有的关键子<br/>
     */
    public static List<String> getSearchHistory(Context context) {
        // Returns null, not an empty list, when nothing is stored or the context is null.
        String menuString = loadSearchHistoryString(context);
        return parseSearchHistory(menuString);
    }

    /**
     * 从sp里读取搜索关键字
     */
    private static String loadSearchHistoryString(Context context) {
        if (context != null) {
            return SharedPrefUtils.getPreferences(context).getString("note_search_history_list", null);
        }

        return null;
    }

    /**
     * 解析搜索关键字
     */
    private static List<String> parseSearchHistory(String menuString) {

        if (!TextUtils.isEmpty(menuString)) {
            // Entries are split on commas; String.split drops trailing empty strings, so "a,b,"
            // gives [a, b] while "a,,b" keeps an empty middle entry.
            String[] data = menuString.split(",");
            if (data != null && data.length > 0) {
                List<String> strs = new ArrayList<String>();
                for (int i = 0; i < data.length; i++) {
                    strs.add(data[i]);
                }
                return strs;
            }
        }
        return null;
    }

    /**
     * 将关键字序列化<br/>
     */
    private static String joinSearchHistory(List<String> list) {
        String newKeyword = "";
        if (list != null) {
            StringBuilder menuString = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                String str = list.get(i);
                // Null and empty entries are skipped and a comma goes only between kept entries,
                // so ["a", "", "b"] joins to "a,b".
                if (!TextUtils.isEmpty(str)) {
                    if (menuString.length() != 0) {
                        menuString.append(",");
                    }

                    menuString.append(list.get(i));
                }
            }
            newKeyword = menuString.toString();
        }

        return newKeyword;
    }
}
