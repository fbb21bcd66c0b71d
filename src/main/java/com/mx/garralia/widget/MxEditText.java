/*
 * Combines a borderless single-line EditText with a clear button in one horizontal row. The
 * container's own background is the visible frame: touch and focus listeners on the inner EditText
 * set its drawable state, so it looks pressed or focused. The clear button starts hidden, and
 * callers reach both children through the getters.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.reflect.Reflect;

public class MxEditText extends LinearLayout {
    private EditText editText;

    private ImageView clearButton;

    public MxEditText(Context context) {
        super(context);
        initViews();
    }

    public MxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CharSequence getText() {
        if (null != editText) {
            return editText.getText();
        }
        return null;
    }

    public EditText getEditText() {
        return editText;
    }

    public ImageView getClearBtn() {
        return clearButton;
    }

    private void initViews() {
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(getContext());
        // Setting the cursor drawable field to 0 is done by reflection on a private framework
        // field. It is limited to API levels from HONEYCOMB_MR2 up.
        if (AppEnvironment.SDK_VER >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Reset the cursor drawable so the cursor follows the text color
            Reflect.wrap(editText).setField("mCursorDrawableRes", 0);
        }
        editText.setSingleLine();
        editText.setMaxLines(1);
        editText.setBackgroundDrawable(null);
        editText.setPadding(5, 0, 5, 0);
        editText.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
        // The listener only changes the parent background's state. It returns false so the
        // EditText still gets the touch, and with it cursor placement and the keyboard.
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable background = getBackground();
                if (background != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        background.setState(PRESSED_FOCUSED_SELECTED_STATE_SET);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        background.setState(FOCUSED_STATE_SET);
                    }
                }
                return false;
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Drawable background = getBackground();
                if (background != null) {
                    if (hasFocus) {
                        background.setState(FOCUSED_STATE_SET);
                    } else {
                        // When focus is lost, the background goes back to the container's own
                        // current drawable state instead of a fixed set.
                        background.setState(getDrawableState());
                    }
                }
            }
        });

        // Width MATCH_PARENT with weight 1 lets the text field take whatever the clear button
        // leaves.
        LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        editLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        addView(editText, editLayoutParams);

        // The button begins GONE and takes no space. Callers make it visible through getClearBtn.
        // A click clears the text and hides it again.
        clearButton = new ImageView(getContext());
        clearButton.setVisibility(GONE);
        clearButton.setImageResource(R.drawable.search_back_delete);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(null);
                clearButton.setVisibility(GONE);
            }
        });

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(clearButton, buttonLayoutParams);
    }
}
