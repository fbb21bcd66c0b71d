/*
 * Closes any swiped-open card row when a touch ends on the list, then passes the same event on to
 * normal RecyclerView touch handling.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mx.brisarex.log.LogUtils;

public class CardInfoRecyclerView extends RecyclerView {

    private final static String LOGTAG = "CardInfoRecyclerView";
    private CardInfoAdapter cardAdapter;

    public CardInfoRecyclerView(Context context) {
        super(context);
    }

    public CardInfoRecyclerView(Context context, AttributeSet attribute) {
        super(context,attribute);
    }

    public CardInfoRecyclerView(Context context, AttributeSet attribute, int defStyle) {
        super(context, attribute, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        LogUtils.warn(LOGTAG, "onTouchEvent:" + e.getAction());
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
                // The adapter is cast to CardInfoAdapter and cached on the first ACTION_UP that
                // finds one set, so it must be of that type.
                if(cardAdapter == null && getAdapter() != null){
                    cardAdapter = (CardInfoAdapter) getAdapter();
                }
                if(cardAdapter != null && cardAdapter.hasOpenItem()) {
                    cardAdapter.closeOpenItem();
                }
                break;
        }

        // Returning super's result keeps scrolling and flinging working, because closing the row
        // does not consume the event.
        return super.onTouchEvent(e);
    }

}
