/*
 * Search bar view that inflates an edit field, a clickable button area and a clear button. The
 * panel registers itself as the field's TextWatcher and forwards each callback to an optional
 * outside watcher. On each change it may also swap the clear button's icon. Searches reach
 * OperateListener in two ways. The keyboard search action sends only non-empty text, while a tap
 * on the button area sends the text as it is, even if empty. The icon swap is active only while
 * the back and search resources differ.
 */
package com.mx.garralia.note.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;

public class NoteSearchPanel extends FrameLayout implements TextWatcher {
    private EditText editText;
    private LinearLayout buttonLayout;
    private ImageButton clearButton;

    private TextWatcher textWatcher;
    private OperateListener operateListener;
    /**
     * These two resource ids are only compared, in isIconSwitchEnabled. Their defaults differ, so
     * switching is on unless a caller makes them equal.
     */
    private int backButtonResource;
    private int searchButtonResource;

    public NoteSearchPanel(Context context) {
        super(context);
        init();
    }

    public NoteSearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditText getEditText(){
        return editText;
    }

    public CharSequence getText() {
        return editText != null ? editText.getText() : null;
    }

    public ImageView getClearBtn() {
        return clearButton;
    }

    private void init() {
        backButtonResource = R.drawable.address_backup_img;
        searchButtonResource = R.drawable.history_search_del_selector;
        inflate(getContext(), R.layout.note_search_panel_layout, this);
        editText = (EditText) findViewById(R.id.address_input_et);
        // The panel watches the field itself, so a watcher given later through setTextWatcher
        // still receives every callback.
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // With empty text the method returns false, leaving the action to default
                // handling. Non-empty text is consumed even when no listener is set.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Editable url = editText.getText();
                    if (!TextUtils.isEmpty(url)) {
                        if (null != operateListener) {
                            operateListener.onSearch(url.toString());
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // When the field regains focus, all its text is selected, so typing replaces it.
        editText.setSelectAllOnFocus(true);
        // Posting the request defers it to the field's message queue, so it runs after the current
        // setup work.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
            }
        });
        buttonLayout = (LinearLayout) findViewById(R.id.address_btn_layout);
        // The tap sends the text even if it is empty; receivers must check it. The tap only fires
        // while the layout is enabled, see setButtonEnable.
        buttonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != operateListener) {
                    operateListener.onSearch(editText.getText().toString());
                }
            }
        });
        clearButton = (ImageButton) findViewById(R.id.address_clear_btn);
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    public void setOperateListener(OperateListener listener) {
        this.operateListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (null != textWatcher)
            textWatcher.beforeTextChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The outside watcher runs first, then the icon swap.
        if (null != textWatcher)
            textWatcher.onTextChanged(s, start, before, count);
        if (isIconSwitchEnabled()) {
            // For example, text "a" shows the delete icon, and an empty field shows the backup
            // icon.
            if (s.length() > 0) {
                clearButton.setImageResource(R.drawable.history_search_del_selector);
            } else {
                clearButton.setImageResource(R.drawable.address_backup_img);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (null != textWatcher)
            textWatcher.afterTextChanged(s);
    }

    public void setBackButtonResource(int resId) {
        this.backButtonResource = resId;
    }

    private boolean isIconSwitchEnabled() {
        // False when a caller sets both resources to the same id, which turns the icon swap off.
        return backButtonResource != searchButtonResource;
    }

    public void setSearchButtonResource(int searchButtonResource) {
        this.searchButtonResource = searchButtonResource;
    }

    public interface OperateListener {
        void onSearch(String text);
    }

    public void setButtonEnable(boolean isEnable) {
        // A disabled view does not run its click listener, so this controls whether a tap can
        // search.
        buttonLayout.setEnabled(isEnable);
    }
}
