/*
 * Base view for an editable card field, holding the field's EditText and icon plus edit flags that
 * subclasses and callers read. The base canSave always returns false and reset does nothing, so
 * subclasses supply both. The keyboard helpers show or hide the soft input for an EditText.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.brisarex.view.ViewUtils;

public class PwdCardEditContainer extends FrameLayout {

    public EditText editText;
    public ImageView iconView;
    public boolean isEditable = false;
    public int mode = 0;
    public boolean hasChanged = false;

    public PwdCardEditContainer(Context context) {
        super(context);
    }

    public boolean canSave(boolean rightNow) {
        return false;
    }

    public void hideKeyboard() {
        // Does nothing when editText has not been assigned.
        if(editText != null){
            ViewUtils.hideSoftInput(editText);
        }
    }

    public void reset(){

    }

    protected void showKeyboard(EditText editText){
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 asks for the soft keyboard without forcing it.
        imm.showSoftInput(editText, 0);
    }

    protected PasswordMasterActivity activity;
}
