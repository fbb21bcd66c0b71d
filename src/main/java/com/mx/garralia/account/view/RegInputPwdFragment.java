/*
 * Collects and confirms the password for a new account, registers it, then logs the user in.
 * onClickNext checks both fields with checkPasswords and passes the user name, password, type,
 * country code and verification code to RegisterManager. Registration replies come back through
 * onCode2 for error codes and through onPair with the credentials to log in with. The login result
 * arrives through onSuccess, which enters the main activity, or through onCode, which reports to
 * accountListener.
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
import com.mx.garralia.account.AccountUtils;
import com.mx.garralia.account.RegisterManager;
import com.mx.garralia.config.AppsFlyerManager;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.brisarex.view.ViewUtils;

public class RegInputPwdFragment extends AbstractAccountBaseFragment
        implements AccountListeners.ExtendedCallback, AccountListeners.PairCallback {

    private TextView accountText;
    private EditText confirmPasswordInput;
    private EditText passwordInput;
    private TextView errorHint;
    private TextView userAgreementHint;
    private View onceLayout;
    private View againLayout;

    /**
     * Fills the base-class style, using the new-user register text as the hint and the agreement
     * text as errorText.
     */
    @Override
    protected void prepareStyle() {
        style.hint = getLocalizedString(R.string.account_common_new_user_register);
        style.visibility = View.VISIBLE;
        style.hiddenVisibility = View.GONE;
        style.errorText = getLocalizedString(R.string.account_next_maxthon_agree);
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.account_reg_input_pwd_ex, null);
        initViews(root);
        return root;
    }

    /**
     * Registers this fragment with RegisterManager so onCode2 and onPair reach it; typing in
     * either password field hides the error hint.
     */
    private void initViews(View root) {
        accountText = (TextView) root.findViewById(R.id.account);
        accountText.setText(getAccountInfo().userName);
        passwordInput = (EditText) root.findViewById(R.id.input_pwd_once);
        confirmPasswordInput = (EditText) root.findViewById(R.id.input_pwd_again);
        bindEditorAction(passwordInput);
        bindEditorAction(confirmPasswordInput);
        onceLayout = root.findViewById(R.id.edit_layout_once);
        againLayout = root.findViewById(R.id.edit_layout_again);
        bindFocusOnTouch(onceLayout, passwordInput);
        bindFocusOnTouch(againLayout, confirmPasswordInput);
        errorHint = (TextView) root.findViewById(R.id.error_hint);

        userAgreementHint = (TextView) root.findViewById(R.id.user_agreement_hint);
        userAgreementHint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the keyboard before the agreement dialog opens over the page.
                ViewUtils.hideSoftInput(v);
                new AccountWebViewDialog(getContext(), R.id.user_agreement_id,
                        false).show();
            }
        });
        RegisterManager.getInstance().setRegisterListener(this);

        hideOnTextChange(passwordInput, errorHint);
        hideOnTextChange(confirmPasswordInput, errorHint);

        passwordInput.requestFocus();
    }

    @Override
    protected String getPageName() {
        return "tag_reg_input_pwd";
    }

    @Override
    void onClickNext() {
        // Registration starts only after checkPasswords passes; the confirm field is read because
        // the check has made it equal to the first field.
        if (checkPasswords()) {
            setAccountType(0);
            AccountInfo accountInfo = getAccountInfo();
            String userPwd = confirmPasswordInput.getText().toString().trim();
            String mType = "";
            // mType is "mobile" when getAccountType() returns 2 and "email" otherwise, and the
            // same value picks the analytics event sent below.
            if (getAccountType() == 2) {
                mType = "mobile";
            } else {
                mType = "email";
            }
            RegisterManager.getInstance().registerAccount(accountInfo.userName, userPwd, mType, accountInfo.countryCode, accountInfo.verifyCode);
            ViewUtils.hideSoftInput(confirmPasswordInput);
            FlurryAnalytics.logEvent("login_finish_register");
            /** Register sign in regPwdPage agreeRegister */
            UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
                    .setPageType("Registerlogin").setModule("agreeRegister").setEnableFlag("regPwdPage"));
            if (mType.equals("email")) {
                FlurryAnalytics.logEvent("login_register_by_email");
            } else {
                FlurryAnalytics.logEvent("login_register_by_phone");
            }

        } else {
            /** Register sign in regPwdPage agreeRegister */
            String parm = "";
            // A failed check sends the error event with an origin naming the phone or mail flow,
            // chosen by the same getAccountType() == 2 test.
            if (getAccountType() == 2) {
                parm = "phoneRegPwdErr";
            } else {
                parm = "mailRegPwdErr";
            }
            UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
                    .setPageType("Registerlogin").setModule("agreeRegister").setEnableFlag("regPwdPage")
                    .setOrigin(parm));
        }
    }

    @Override
    public void onShowAnimation() {
        super.onShowAnimation();
        AccountInfo accountInfo = getAccountInfo();
        String txt = accountInfo.userName;
        // Type 2 accounts are shown with their country code, so country code 1 and user name
        // 5550100 display as "+1 5550100"; both password fields are cleared each time the page is
        // shown.
        if (accountInfo.type == 2) {
            txt = "+" + accountInfo.countryCode + " " + accountInfo.userName;
        }
        accountText.setText(txt);
        if (confirmPasswordInput != null)
            confirmPasswordInput.setText("");
        if (passwordInput != null)
            passwordInput.setText("");
    }

    /**
     * Checks run in order and only the first failure is shown: an empty field, then a mismatch,
     * then isPasswordValid on the first value. Both values are trimmed, so "abc " and "abc" count
     * as equal.
     */
    private boolean checkPasswords() {
        String userPwd = passwordInput.getText().toString().trim();
        String userPwdAgain = confirmPasswordInput.getText().toString().trim();

        if (TextUtils.isEmpty(userPwd) || TextUtils.isEmpty(userPwdAgain)) {
            showMessage(errorHint, getLocalizedString(R.string.account_common_empty_password_hint));
        } else if (!userPwd.equals(userPwdAgain)) {
            showMessage(errorHint, getLocalizedString(R.string.account_common_password_different));
        } else if (!isPasswordValid(userPwd)) {
            showMessage(errorHint, getLocalizedString(R.string.account_common_password_error_hint));
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onCode2(int code) {
        //注册返回码
        setAccountType(4);
        // A non-zero registration code is turned into a message by AccountUtils.getErrorMessage
        // with 6 as the first argument; code 0 shows nothing.
        if (code != 0) {
            showMessage(errorHint, AccountUtils.getErrorMessage(6, code));
        }
    }

    @Override
    public void onPair(String username, String password) {
        // The listener is set before logging in so the login result reaches onSuccess and onCode
        // here.
        AccountManager.getInstance().setAccountListener(this);
        AccountManager.getInstance().loginByAccount(username, password);
    }

    @Override
    public void onSuccess(int state) {
        //注册后调用登录的回调
        if (state == 0) {
            AppsFlyerManager.getInstance().trackClickEvent("appsflyer_tag_register_success");
            enterMainActivity();
        }
    }

    @Override
    public void onFail(int stateType) {

    }

    @Override
    public void onCode(int code) {
        //登录接口回调，密码错误等
        if (code != 0) {
            accountListener.onResult(getPageName(), "tag_account_input_pwd");
        }
    }
}
