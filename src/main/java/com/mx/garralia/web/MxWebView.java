/*
 * Subclasses the ad-blocking web view so that each action mode started through
 * startActionMode(Callback) uses a MenuCallbackWrapper around the caller's callback. The wrapper
 * appends the app's copy menu to the menu it is given. It handles the select-text item itself by
 * loading a script into this view. It forwards every other callback and item to the original
 * callback, whose return values still decide the outcome.
 */
package com.mx.garralia.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.mx.garralia.R;
import com.mx.garralia.adblock.AdBlockWebView;
import com.mx.garralia.web.js.JsFactory;
import com.mx.brisarex.log.LogUtils;

public class MxWebView extends AdBlockWebView {

    private static final String TAG = "MxWebView";

    public MxWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MxWebView(Context context) {
        super(context);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The platform menu is kept, not replaced; the wrapper adds to it and then lets the
        // original callback decide whether the mode starts.
        return super.startActionMode(new MenuCallbackWrapper(callback));
    }


    /**
     * Non-static inner class, so it can use the enclosing view's context for inflation and pass
     * the view itself to the script loader.
     */
    public class MenuCallbackWrapper implements ActionMode.Callback {

        private ActionMode.Callback wrapped;

        public MenuCallbackWrapper(ActionMode.Callback wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Logs the item count before the app entries are added, so it reflects only what the
            // caller's menu already held.
            LogUtils.warn(TAG, "size=" + menu.size());
            MenuInflater menuInflater = new MenuInflater(getContext());
            // The app items are inflated before delegating, so the wrapped callback already sees
            // them and can still adjust or veto the menu through its return value.
            menuInflater.inflate(R.menu.menu_web_copy, menu);
            return wrapped.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return wrapped.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result;
            // Items with a null or empty title skip the id check and always go to the wrapped
            // callback.
            if (item != null && !TextUtils.isEmpty(item.getTitle())) {
                if (item.getItemId() == R.id.menu_copy_select_text) {
                    // Runs the script registered under "mx_select_text" in this web view and then
                    // drops focus; returning true marks the click as consumed, so the wrapped
                    // callback never sees this item.
                    JsFactory.getInstance().loadJs(MxWebView.this, JsFactory.getInstance().getJsObject("mx_select_text").getJsScript());
                    MxWebView.this.clearFocus();
                    result = true;
                } else {
                    result = wrapped.onActionItemClicked(mode, item);
                }
            } else {
                result = wrapped.onActionItemClicked(mode, item);
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            wrapped.onDestroyActionMode(mode);
        }
    }
}
