/*
 * Takes the new password twice, checks it, and asks RegisterManager to change the password of the
 * account held in getAccountInfo, using the verify code that VerifyCodeFragment stored there.
 * onClickNext validates the input and sends an email or phone request depending on getAccountType.
 * The replies come back through onServerError and onNetworkError, which are registered in
 * bindViews. On result 0 they store the password and start a login through AccountManager, whose
 * onSuccess and onCode callbacks then enter the main activity or send the user to the
 * password-input page.
 */
package com.mx.garralia.account.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountListeners;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.RegisterManager;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.view.ViewUtils;

public class ResetPasswordFragment extends AbstractAccountBaseFragment
        implements AccountListeners.ExtendedCallback, AccountListeners.NetworkErrorCallback,
        AccountListeners.ServerErrorCallback {
    private EditText passwordInput;
    private EditText confirmInput;
    private View passwordLayout;
    private View confirmLayout;
    private TextView errorHint;

    @Override
    protected void prepareStyle() {
        // Fills the style object that the base class reads for this page's header and visibility
        // settings.
        style.hint = getLocalizedString(R.string.account_common_retake_password);
        style.visibility = View.VISIBLE;
        style.hiddenVisibility = View.GONE;
        style.errorText = getLocalizedString(R.string.account_next_next);
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.account_reset_pwd_ex, null);
        bindViews(layout);
        return layout;
    }

    private void bindViews(View layout) {
        passwordInput = (EditText) layout.findViewById(R.id.edit);
        confirmInput = (EditText) layout.findViewById(R.id.edit_again);
        passwordLayout = layout.findViewById(R.id.edit_layout);
        confirmLayout = layout.findViewById(R.id.edit_again_layout);
        // Touching either surrounding layout focuses its field, so the whole row acts as the tap
        // target.
        bindFocusOnTouch(passwordLayout, passwordInput);
        bindFocusOnTouch(confirmLayout, confirmInput);
        bindEditorAction(passwordInput);
        bindEditorAction(confirmInput);
        errorHint = (TextView) layout.findViewById(R.id.error_hint);

        // Registering this page with RegisterManager makes its modify-password replies reach this
        // page's error callbacks.
        RegisterManager.getInstance().setNetworkListener(this);
        RegisterManager.getInstance().setResultListener(this);

        // Both fields share one errorHint, so an error shown for either field clears as soon as
        // the user edits either one.
        hideOnTextChange(confirmInput, errorHint);
        hideOnTextChange(passwordInput, errorHint);
    }

    @Override
    protected String getPageName() {
        return "tag_reset_password";
    }

    @Override
    void onClickNext() {
        if (validateInput()) {
            // The confirm field is sent; validateInput has just shown it equals the first field
            // after trimming.
            String password = confirmInput.getText().toString().trim();
            AccountInfo accountInfo = getAccountInfo();
            setAccountType(0);
            // Account type 1 sends an email request, and type 2 sends a phone request that also
            // includes the stored country code. For any other value no request is sent, but the
            // keyboard is still hidden and the analytics event is still logged.
            if (getAccountType() == 1) {
                RegisterManager.getInstance().modifyPwdByEmail(accountInfo.userName, accountInfo.verifyCode, password);
            } else if (getAccountType() == 2) {
                RegisterManager.getInstance().modifyPwdByPhone(accountInfo.userName, accountInfo.verifyCode, password,
                        accountInfo.countryCode);
            }
            ViewUtils.hideSoftInput(confirmInput);
            UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin").withModule("save").setEnableFlag("forgetPwdPage2"));
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: both fields non-empty, then
     * equal, then accepted by isPasswordValid. Both values are trimmed, so "abc " and "abc" count
     * as equal, and the trimmed value is the one checked and sent.
     */
    private boolean validateInput() {
        boolean result = false;
        String text1 = passwordInput.getText().toString().trim();
        String text2 = confirmInput.getText().toString().trim();
        if (TextUtils.isEmpty(text1) || TextUtils.isEmpty(text2)) {
            String hint = getLocalizedString(R.string.account_common_empty_password_hint);
            showMessage(errorHint, hint);
        } else if (!text1.equals(text2)) {
            String hint = getLocalizedString(R.string.account_common_password_different);
            showMessage(errorHint, hint);
        } else if (!isPasswordValid(text1)) {
            String hint = getLocalizedString(R.string.account_common_password_error_hint);
            showMessage(errorHint, hint);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onShowAnimation() {
        super.onShowAnimation();
    }

    @Override
    public void onServerError(int result) {
        setAccountType(4);
        // Any nonzero result shows the generic network-error text, not a server-specific message.
        // A zero result while accountListener is null also takes this error branch.
        if (result == 0 && accountListener != null) {
            // After a successful reset, signs in with the new password. The password is stored as
            // the account token, and this page takes the AccountManager callbacks, so onSuccess and
            // onCode decide where the user goes next.
            String password = confirmInput.getText().toString().trim();
            getAccountInfo().password = password;
            AccountManager.getInstance().setAccountListener(this);
            AccountManager.getInstance().loginByAccount(getAccountInfo().userName, password);
        } else {
            String hint = getLocalizedString(R.string.account_common_network_error);
            showMessage(errorHint, hint);
        }
    }

    @Override
    public void onNetworkError(int result) {
        setAccountType(4);
        // Same flow as onServerError, except that result 0 starts the login even when
        // accountListener is null.
        if (result == 0) {
            String password = confirmInput.getText().toString().trim();
            getAccountInfo().password = password;
            AccountManager.getInstance().setAccountListener(this);
            AccountManager.getInstance().loginByAccount(getAccountInfo().userName, password);
        } else {
            String hint = getLocalizedString(R.string.account_common_network_error);
            showMessage(errorHint, hint);
        }
    }

    @Override
    public void onSuccess(int result) {
        // Only result 0 acts; any other result leaves the user on this page without a message.
        if (result == 0) {
            logDebug("login success, prepare to enter main activity");
            enterMainActivity();
        }
    }

    @Override
    public void onFail(int result) {
    }

    @Override
    public void onCode(int code) {
        // Only a nonzero code acts: the user goes back to the password-input page and a fixed
        // "login failed" snackbar is shown.
        if (code != 0) {
            accountListener.onResult(getPageName(), "tag_account_input_pwd");
            SnackbarManager.getInstance().showText("login failed");
        }
    }
}
