package com.mx.garralia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button row in a list: it knows its position in the list, so a checked row can uncheck
 * the others.
 */
public class TextRadioButton extends RadioButton {
    private int position = -1;

    public TextRadioButton(Context context) {
        super(context);
    }

    public TextRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public boolean isRadioChecked() {
        return isChecked();
    }
}
