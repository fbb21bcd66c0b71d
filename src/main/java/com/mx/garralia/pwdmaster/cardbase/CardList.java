/*
 * Generic list of cards paired with the search keyword that produced it; reset clears both, and
 * the other methods delegate to the backing list by position.
 */
package com.mx.garralia.pwdmaster.cardbase;

import java.util.ArrayList;
import java.util.List;

public class CardList<T extends CardInfo> {
    public List<T> items;
    public String keyword;

    public CardList() {
        items = new ArrayList<>();
    }

    public void reset() {
        items.clear();
        keyword = null;
    }

    public boolean isEmpty() {
        return items.size() == 0;
    }

    public int size() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public T removeItem(int position) {
        return items.remove(position);
    }
}
