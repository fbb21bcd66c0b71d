package com.mx.garralia.homepage.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The news detail WebView; it keeps where the last touch went down, so a context menu can open
 * there.
 */
public class NewsWebView extends WebView {
    private int lastMotionX;
    private int lastMotionY;

    public NewsWebView(Context context) {
        super(context);
    }

    public NewsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastMotionX = (int) event.getX();
            lastMotionY = (int) event.getY();
        }
        return super.onTouchEvent(event);
    }

    public int getLastMotionX() {
        return lastMotionX;
    }

    public int getLastMotionY() {
        return lastMotionY;
    }
}
