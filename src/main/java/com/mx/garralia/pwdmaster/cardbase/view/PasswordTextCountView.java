/*
 * A FrameLayout that combines a title, a password field, an encrypt icon, a character count and a
 * show-password switch, configured from XML attributes. A text watcher keeps the count label, the
 * exceeded flag and the switch visibility in step with the text, and reports exceed, not-exceed
 * and change events to an optional listener. A focus listener shows the count only while the field
 * has focus. Attributes are read before inflation because hint and encryptable are applied to the
 * inflated views straight away.
 */
package com.mx.garralia.pwdmaster.cardbase.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;

public class PasswordTextCountView extends FrameLayout {
    public interface OnTextChangeListener {
        void onTextExceed();

        void onTextNotExceed();

        void onParentTextChange();

        void onEditFocus(EditText editText);
    }

    /**
     * Highest length shown as within limits. It defaults to 200 and is read from attribute index
     * 0.
     */
    public int maxLength;
    public String hint;
    public TextView titleView;
    public EditText passwordEdit;
    public ImageView encryptView;
    public TextView countView;
    public TextWatcher textWatcher;
    public View.OnFocusChangeListener focusListener;
    public ImageView passwordSwitch;
    public boolean encrypt;
    public int textLength;

    public boolean encryptable = true;
    public boolean disabled = false;
    public OnTextChangeListener textChangeListener;
    public String preText = "";
    /**
     * Holds the result of the last text change: true while the length is above maxLength.
     */
    public boolean exceeded = false;
    public boolean textWatcherEnabled = false;
    public boolean switchOnInput = false;

    public void setIsTextWatcherEnable(boolean enable) {
        this.textWatcherEnabled = enable;
    }

    public PasswordTextCountView(Context context) {
        super(context);
        init(context, null);
    }

    public PasswordTextCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void setIsEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public EditText getmPassword() {
        return passwordEdit;
    }

    public ImageView getmPasswordSwitch() {
        return passwordSwitch;
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.textChangeListener = listener;
    }

    /**
     * Order matters: the attributes must be set before the views use them, and the listeners are
     * attached last because their callbacks use countView and passwordSwitch.
     */
    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        inflate(context, R.layout.pwd_text_count_layout, this);

        passwordEdit = (EditText) findViewById(R.id.pwd_edit_password_content);
        titleView = (TextView) findViewById(R.id.pwd_tv_password);
        encryptView = (ImageView) findViewById(R.id.pwd_iv_encrypt);

        if (!encryptable) {
            encryptView.setVisibility(GONE);
        } else
            encryptView.setVisibility(VISIBLE);

        titleView.setText(hint);
        countView = (TextView) findViewById(R.id.pwd_edit_password_count);
        // The layout's own count colors are captured before any red is applied, so they can be
        // restored once the text is back within the limit.
        final ColorStateList defaultCountColors = countView.getTextColors();

        focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The count is visible only while the field has focus, and the listener is told
                // which field gained focus.
                if (hasFocus) {
                    countView.setVisibility(VISIBLE);
                    if (textChangeListener != null)
                        textChangeListener.onEditFocus((EditText) v);
                } else {
                    countView.setVisibility(GONE);
                }
            }
        };

        setPreText("");
        passwordSwitch = (ImageView) findViewById(R.id.pwd_account_pwd_switch);

        textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length is counted in UTF-16 units of the text, not in visible characters.
                textLength = s.toString().length();
                // When switchOnInput is set, the switch is hidden for empty text and shown
                // otherwise. When it is not set, its visibility is left as it is.
                if (switchOnInput) {
                    if (0 == textLength)
                        passwordSwitch.setVisibility(INVISIBLE);
                    else
                        passwordSwitch.setVisibility(VISIBLE);
                }

                // At exactly maxLength the count is normal. With a limit of 200, 200 characters
                // show "200" in the default color, while 205 show "-5" in red and set exceeded.
                if (textLength <= maxLength) {
                    countView.setText("" + textLength);
                    countView.setTextColor(defaultCountColors);
                    exceeded = false;
                    if (textChangeListener != null) {
                        textChangeListener.onTextNotExceed();
                    }
                } else {
                    int excited = textLength - maxLength;
                    countView.setText("-" + excited);
                    countView.setTextColor(getResources().getColor(R.color.common_btn_bg_solid_red_color_pressed));
                    exceeded = true;
                    if (textChangeListener != null) {
                        textChangeListener.onTextExceed();
                    }
                }

                // Called after every change, whichever of the two limit callbacks ran.
                if (textChangeListener != null) {
                    textChangeListener.onParentTextChange();
                }
            }

        };

        passwordEdit.setOnFocusChangeListener(focusListener);
        passwordEdit.addTextChangedListener(textWatcher);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.passwordtextcountview);
        // Styleable indices 0 to 3 are max length, hint, encryptable and switch-on-input, with
        // defaults 200, none, true and false.
        maxLength = a.getInteger(0, 200);
        hint = a.getString(1);
        encryptable = a.getBoolean(2, true);
        switchOnInput = a.getBoolean(3, false);
        // A missing or empty hint falls back to the common title string.
        if (TextUtils.isEmpty(hint)) {
            hint = getContext().getString(R.string.common_title);
        }
        a.recycle();
    }

    public void setPreText(String preString) {
        preText = preString;
    }
}
