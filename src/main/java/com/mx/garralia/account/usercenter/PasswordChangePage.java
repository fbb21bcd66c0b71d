/*
 * Collects the old password, a new one and its confirmation, checks them locally and asks
 * AccountManager to change the password, reporting each outcome in a snackbar. One shared
 * TextWatcher keeps the toolbar's Save text enabled only while all three fields hold text. Tapping
 * Save runs the checks in a fixed order, disables Save, registers a completion callback and only
 * then calls modifyPassword. The callback re-enables Save and maps the result to a message.
 */
package com.mx.garralia.account.usercenter;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountListeners.CompleteCallback;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.view.ViewUtils;

public class PasswordChangePage extends Fragment {
    private static final String TAG = "PasswordChangePage";

    private EditText oldPasswordEdit;

    private EditText newPasswordEdit;

    private EditText confirmPasswordEdit;

    private boolean allFieldsFilled = false;

    private TextView saveView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The edit fields are bound in onCreateView, which runs before this, so the old-password
        // field can take focus and the keyboard here.
        oldPasswordEdit.setFocusable(true);
        oldPasswordEdit.setFocusableInTouchMode(true);
        oldPasswordEdit.requestFocus();
        ViewUtils.showSoftInput(oldPasswordEdit);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.account_userinfo_password_change_layout, null);
        PwdMxToolBar toolBar = (PwdMxToolBar) root.findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.account_userinfo_password_change);
        toolBar.setmNavigationIcon(R.drawable.max_icon_back);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof PageCallback) {
                    ((PageCallback) getActivity()).notifyUpdate();
                }
            }
        });
        saveView = toolBar.getRightTextView();
        saveView.setText(getString(R.string.common_save));
        saveView.setVisibility(View.VISIBLE);
        saveView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.common_text_size_normal));
        ColorStateList colors = getContext().getResources().getColorStateList(R.color.account_userinfo_toolbar_righttext);
        saveView.setTextColor(colors);


        oldPasswordEdit = (EditText) root.findViewById(R.id.edit_et_top);
        newPasswordEdit = (EditText) root.findViewById(R.id.edit_et_middle);
        confirmPasswordEdit = (EditText) root.findViewById(R.id.edit_et_bottom);
        // The textWatcher field is initialised when the fragment is constructed, so it already
        // exists when it is attached here.
        oldPasswordEdit.addTextChangedListener(textWatcher);
        newPasswordEdit.addTextChangedListener(textWatcher);
        confirmPasswordEdit.addTextChangedListener(textWatcher);

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideSoftInput(confirmPasswordEdit);

                // Values are trimmed, so leading and trailing spaces are dropped and only inner
                // spaces reach the later space check. For example, " abcdefgh " becomes a valid
                // eight-character password, while "abcd efgh" is rejected.
                final String oldPass = oldPasswordEdit.getText().toString().trim();
                String newPass = newPasswordEdit.getText().toString().trim();
                String rePass = confirmPasswordEdit.getText().toString().trim();

                // The checks stop at the first failure, in this order: confirmation match, new
                // length 8 to 20, network, old length 6 to 20, inner spaces. A mismatch is
                // therefore reported even when the new password is also too short.
                if (!newPass.equals(rePass)) {
                    SnackbarManager.getInstance().showText(getString(R.string.account_userinfo_diffrent_password));
                    return;
                }

                if (!isValidNewPassword(newPass)) {
                    SnackbarManager.getInstance().showText(getString(R.string.account_userinfo_change_password_error_hint));
                    return;
                }

                if (!NetworkUtils.isNetworkAvailable()) {
                    SnackbarManager.getInstance().showText(getString(R.string.error_network));
                    return;
                }

                if (!isValidOldPassword(oldPass)) {
                    SnackbarManager.getInstance().showText(getString(R.string.account_userinfo_modify_password_wrong_pwd));
                    return;
                }

                if(oldPass.contains(" ") || newPass.contains(" ") || rePass.contains(" ")){
                    SnackbarManager.getInstance().showText(getString(R.string.account_userinfo_modify_space_wrong));
                    return;
                }

                // Save stays disabled until the callback re-enables it, so further taps start no
                // second request; the listener is registered before the request is made.
                saveView.setEnabled(false);
                AccountManager.getInstance().setPasswordListener(new CompleteCallback() {
                    @Override
                    public void onComplete(int resultCode, int errorMsgId) {
                        LogUtils.warn(TAG, "resultCode:" + resultCode);
                        LogUtils.warn(TAG, "errorMsgId:" + errorMsgId);
                        saveView.setEnabled(true);
                        // A resultCode of 0 counts as success. Any other code shows the
                        // wrong-password text for the two listed error ids and the network error
                        // text for every other id.
                        if (resultCode == 0) {
                            if (getActivity() instanceof PageCallback) {
                                ((PageCallback) getActivity()).notifyUpdate();
                            }
                            SnackbarManager.getInstance().showTextResource(R.string.account_userinfo_password_modify_success);
                        } else {
                            // 72 and 67 both mean the old password was wrong
                            if (errorMsgId == 72) {
                                SnackbarManager.getInstance().showTextResource(R.string.account_userinfo_modify_password_wrong_pwd);
                                return;
                            }else if(errorMsgId == 67){
                                SnackbarManager.getInstance().showTextResource(R.string.account_userinfo_modify_password_wrong_pwd);
                                return;
                            }
                            SnackbarManager.getInstance().showTextResource(R.string.error_network);
                        }
                    }
                });
                AccountManager.getInstance().modifyPassword(oldPass, newPass);
            }
        });
        // Save starts disabled because all three fields start empty; the watcher enables it once
        // each field holds text.
        saveView.setEnabled(false);
        return root;
    }

    /**
     * Accepts 6 to 20 characters after trimming; a five-character old password is rejected before
     * any request.
     */
    private boolean isValidOldPassword(String pass) {
        if (pass.length() < 6 || pass.length() > 20) {
            return false;
        }
        return true;

    }

    /**
     * Accepts 8 to 20 characters inclusive; "abc12345" passes and a 21-character value does not.
     */
    private boolean isValidNewPassword(String pass) {
        if (pass.length() < 8 || pass.length() > 20) {
            return false;
        }

        return true;
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on a change to any of the three fields and rechecks all of them, so emptying
            // one field disables Save again.
            if (oldPasswordEdit.getText().toString().length() == 0 || newPasswordEdit.getText().toString().length() == 0 || confirmPasswordEdit.getText().toString().length() == 0) {
                allFieldsFilled = false;
                saveView.setEnabled(false);
            } else {
                allFieldsFilled = true;
                saveView.setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Hides the keyboard through the old-password field when the page goes away.
        ViewUtils.hideSoftInput(oldPasswordEdit);
    }
}
