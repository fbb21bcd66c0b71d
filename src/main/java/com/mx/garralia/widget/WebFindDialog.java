/*
 * Shows a find-in-page bar at the top of the screen that searches a WebView as the user types.
 * setWebView must be called before any edit or button press, because findAll and findNext throw
 * AssertionError without a WebView. showWithText opens the dialog and attaches the dialog itself
 * as a TextWatcher over the entered text. On JELLY_BEAN and newer, searches run through
 * findAllAsync and the counts arrive through FindResultListener into onFindResult. On older
 * versions, findAll returns the count directly and the active index is read by reflection. The
 * dialog posts WebFindDialogEvent 1 when created and 2 when dismissed, and dismissing it also
 * notifies the WebView and the optional OnDialogDismissListener.
 */
package com.mx.garralia.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.event.WebFindDialogEvent;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.reflect.Reflect;

public class WebFindDialog extends MxDialog implements TextWatcher, View.OnClickListener {
    // buttons
    private View nextButton;
    private View previousButton;

    // views
    private EditText editText;
    private TextView matchesText;
    private View matchesView;

    // misc
    private int matchCount;
    private int activeMatch;
    private boolean searching;
    private OnDialogDismissListener dismissListener;
  // The WebView for which to find matches
    private WebView webView;
    // whether the soft keyboard is shown when the dialog opens
    boolean adjustResize = true;
    /**
     * True from API 16 on; selects the asynchronous FindListener path throughout the dialog.
     */
    private boolean hasFindListener;
    public WebFindDialog(Context context, boolean adjustResize) {
        super(context, R.style.MxFullScreenStyle);
        this.adjustResize = adjustResize;
        hasFindListener = AppEnvironment.SDK_VER >= Build.VERSION_CODES.JELLY_BEAN;
        // The bus registration made here is undone in dismiss, right after the dismissal event is
        // posted.
        BusProvider.getInstance().register(this);
    }

    public void setDismissListener(OnDialogDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // With this flag, touches outside the dialog go to the windows behind it, so the page
        // stays usable while the bar is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);

        setContentView(R.layout.web_browser_find);

        // Full width with content height, so together with the TOP gravity the dialog appears as a
        // bar across the top.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        editText = (EditText) findViewById(R.id.edit);

        View b = findViewById(R.id.next);
        b.setOnClickListener(this);
        nextButton = b;

        b = findViewById(R.id.previous);
        b.setOnClickListener(this);
        previousButton = b;

        b = findViewById(R.id.cancel);
        b.setOnClickListener(this);

        matchesText = (TextView) findViewById(R.id.matches);

        matchesView = findViewById(R.id.matches_view);

        // no search in progress yet
        searching = false;

        matchesText.setText("0");
        matchesText.setVisibility(View.GONE);
        editText.requestFocus();
        // adjustResize picks between opening the soft keyboard and keeping it hidden.
        if (adjustResize) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // 1: the find dialog is shown
        BusProvider.getInstance().post(new WebFindDialogEvent(1));

    }

    public void showWithText(CharSequence text) {
        // show runs onCreate on the first call, so editText exists before the next lines use it.
        super.show();
        editText.requestFocus();
        editText.setText(text);
        Spannable span = editText.getText();
        int length = span.length();
        // The watcher is attached after setText, so the initial text starts no search; later edits
        // reach onTextChanged and run findAll. INCLUSIVE_INCLUSIVE keeps the span covering text
        // typed at either end.
        span.setSpan(this, 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }

    @Override
    public void dismiss() {
        // 2: the find dialog is dismissed
        BusProvider.getInstance().post(new WebFindDialogEvent(2));
        BusProvider.getInstance().unregister(this);
        super.dismiss();
        notifyDismissed();
    }

    @TargetApi(16)
    private void notifyDismissed() {
        // From API 18 the notify method is invoked on the WebView itself; on API 16 and 17 it is
        // invoked on its mProvider field. On the listener path the FindListener is then cleared.
        if (hasFindListener) {
            if (AppEnvironment.SDK_VER >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Reflect.wrap(webView).invoke("notifyFindDialogDismissed");
            } else {
                Reflect.wrap(webView).field("mProvider").invoke("notifyFindDialogDismissed");
            }
            webView.setFindListener(null);
        } else {
            Reflect.wrap(webView).invoke("notifyFindDialogDismissed");
        }
        if (dismissListener != null)
            dismissListener.onDialogDismiss();
    }

    @TargetApi(16)
    public void setWebView(WebView webView) {
        if (webView == null) {
            throw new AssertionError("WebView supplied to WebFindDialog cannot be null");
        }
        this.webView = webView;
        // The listener is installed only on API 16 and newer; older versions get their count from
        // the findAll return value.
        if (hasFindListener)
            this.webView.setFindListener(new FindResultListener());
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public class FindResultListener implements WebView.FindListener {
        @Override
        public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
            // Only final counts are applied, so intermediate results reported while counting is
            // still running are ignored.
            if (isDoneCounting) {
                onFindResult(activeMatchOrdinal, numberOfMatches, numberOfMatches == 0);
            }
        }
    }
      /**
       * When there are matches, the count and ordinal are stored and shown. When there are none,
       * the counter is hidden and matchCount is set to 0, which stops findNext from stepping.
       */
      public void onFindResult(int activeMatchOrdinal, int numberOfMatches, boolean noMatches) {
        if (!noMatches) {
            matchCount = numberOfMatches;
            activeMatch = activeMatchOrdinal;
            updateMatchesText();
        } else {
            matchesText.setVisibility(View.GONE);
            matchCount = 0;
        }
    }

    private void updateMatchesText() {
        if (hasFindListener) {
            if (matchCount == 0) {
                matchesText.setText("");
            } else {
                // The ordinal is zero-based, so ordinal 0 of 5 matches shows "1/5".
                matchesText.setText((activeMatch + 1) + "/" + matchCount);
            }
        } else {
            // On older versions the active index is fetched by calling findIndex through
            // reflection and unboxed to an int.
            Object index = Reflect.wrap(webView).invoke("findIndex").get();
            int i = (Integer) index;
            matchesText.setText((i + 1) + "/" + matchCount);
        }
        matchesText.setVisibility(View.VISIBLE);
    }

    public interface OnDialogDismissListener {
        public void onDialogDismiss();
    }

    @Override
    public void onClick(View v) {
        // The three buttons share this listener, and the view id selects the action.
        switch (v.getId()) {
            case R.id.next:
                findNext(true);
                break;
            case R.id.previous:
                findNext(false);
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit reruns a full search over the whole page.
        findAll();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    private void findNext(boolean forward) {
        if (webView == null) {
            throw new AssertionError("No WebView for WebFindDialog::findNext");
        }
        // When no search is active, next or previous reruns findAll; with empty text that only
        // clears the matches again.
        if (!searching) {
            findAll();  // start the search again
        } else if (matchCount != 0) {   // the last search found matches
            // forward set to true moves to the next match, and false moves to the previous one.
            webView.findNext(forward);
            updateMatchesText();
        }
    }

    public void findAll() {
        if (webView == null) {
            throw new AssertionError("No WebView for WebFindDialog::findAll");
        }
        Editable text = editText.getText();
        int length = text.length();
        if (length == 0) {
            // Empty text clears the highlights, hides the counter and ends the search state. On
            // the listener path findAll(null) is also called.
            webView.clearMatches();
            matchesText.setVisibility(View.GONE);
            searching = false;
            if (hasFindListener) {
                webView.findAll(null);
            }
        } else {
            searching = true;
            if (hasFindListener) {
                // Hidden until the asynchronous result arrives.
                matchesText.setVisibility(View.INVISIBLE);
                // The count is zeroed, so findNext does nothing until onFindResult stores the new
                // count.
                matchCount = 0;
                webView.findAllAsync(text.toString());
            } else {
                matchesText.setVisibility(View.VISIBLE);
                // The synchronous findAll returns the match count directly, and the counter is
                // updated in the same call.
                matchCount = webView.findAll(text.toString());
                if (matchCount == 0) {
                    matchesText.setText("");
                } else {
                    updateMatchesText();
                }
            }
        }
    }
}
