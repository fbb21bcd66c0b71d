/*
 * Wraps the history items loaded for the list and the search keyword they belong to. It reports a
 * null item list as empty with count 0, and callers replace items wholesale with query results.
 */
package com.mx.garralia.history;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * recyclerview的dataset数据为null时不做处理，这里统一处理为size为0的list
 */

public class HistoryList {
    @NonNull
    public List<HistoryDb.HistoryItem> items = new ArrayList<>();
    public String keyword;

    public void clear() {
        items.clear();
        // Also clears the keyword, so pending search results no longer match it.
        keyword = null;
    }

    public boolean isEmpty() {
        return items == null || items.size() == 0;
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public HistoryDb.HistoryItem getItem(int position) {
        return items.get(position);
    }

    public boolean addItem(HistoryDb.HistoryItem item) {
        if (items != null) {
            items.add(item);
            return true;
        }
        return false;
    }

    public HistoryDb.HistoryItem removeItem(int position) {
        if (items != null) {
            // A position at or past the end returns null instead of throwing.
            if (position < items.size()) {
                return items.remove(position);
            }
        }
        return null;
    }
}
