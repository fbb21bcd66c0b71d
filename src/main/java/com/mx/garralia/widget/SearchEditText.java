/*
 * Builds, in code, a horizontal row with an EditText that takes the spare width and a clear
 * ImageView, both coloured and drawn from SkinLoader. A text watcher shows the clear button only
 * while the field holds text. A tap on the button empties the field, and the same watcher then
 * hides it again. Callers can reach the field directly or add their own watchers, which run
 * alongside the internal one.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;

/**
 * A one-line search field with a clear button that shows while there is text.
 */
public class SearchEditText extends LinearLayout {
    private EditText editText;
    private ImageView clearButton;

    public SearchEditText(Context context) {
        super(context);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(getContext());
        editText.setSingleLine(true);
        editText.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
        // Width 0 with weight 1 gives the field all the width the clear button leaves.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        clearButton = new ImageView(getContext());
        clearButton.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.search_back_delete));
        // Hidden at first because the field starts empty.
        clearButton.setVisibility(GONE);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged with length 0, which hides the button.
                editText.setText("");
            }
        });
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including text set from code, so the button always
                // matches the content.
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }
}
