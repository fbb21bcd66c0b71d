/*
 * Handles the password step of signing in to an account that is already chosen. When the view is
 * built it shows the account name and avatar, wires up the input fields and an error hint, and
 * registers the fragment as the account manager's listener. Tapping next checks the input and
 * calls AccountManager.loginByAccount. The result comes back through onSuccess and onCode, where
 * each failure raises wrongPasswordCount and, from the threshold on, shows or renews a local
 * verify code. The forgot-password link and every error path also send analytics events.
 */
package com.mx.garralia.account.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountListeners;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountUtils;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.brisarex.image.transform.CircleTransformation;
import com.mx.brisarex.view.ViewUtils;

public class AccountInputPwdFragment extends AbstractAccountBaseFragment implements AccountListeners.ExtendedCallback{
    private static final String TAG = "AccountInputPwdFragment";
    /**
     * Bundle key for the originating page tag; newInstance writes it, prepareStyle reads it back
     * and onSaveInstanceState writes it again.
     */
    private static final String KEY_INIT_FROM_TAG = "key_init_from_tag";

    /**
     * Minimum trimmed password length checked by validateInput; shorter input never reaches
     * loginByAccount.
     */
    private static final int SHORTEST_PASSWORD_LENGTH = 6;
    /**
     * With 2, the first failed login only shows a message, the second reveals the verify code
     * layout, and the third and later ones refresh the code.
     */
    private static final int WRONG_PASSWORD_COUNT_THRESHOLD = 2;

    private TextView accountView;
    private EditText passwordEdit;
    private View editLayout;
    private TextView retakePasswordView;
    private TextView errorHint;
    private LocalVerifyCodeLayout verifyCodeLayout;
    private String initFromTag;
    //错误密码次数
    private int wrongPasswordCount = 0;

    /**
     * fromTag may be null; prepareStyle then sets style.visibility to INVISIBLE instead of
     * VISIBLE.
     */
    public static AccountInputPwdFragment newInstance(String fromTag) {
        AccountInputPwdFragment fragment = new AccountInputPwdFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_INIT_FROM_TAG, fromTag);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void prepareStyle() {
        style.hint = "";
        style.errorText = getLocalizedString(R.string.account_next_login);        
        style.hiddenVisibility = View.GONE;
        // The arguments come from newInstance, so the fragment is expected to be created through
        // that factory.
        initFromTag = getArguments().getString(KEY_INIT_FROM_TAG);
        style.visibility = initFromTag != null ? View.VISIBLE : View.INVISIBLE;
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        // Inflated without a parent; rootView is assigned before initViews because updateAvatar
        // finds the avatar view through it.
        ViewGroup containerView = (ViewGroup)inflater.inflate(R.layout.account_input_pwd_ex,null);
        rootView = containerView;
        initViews(containerView);
        return containerView;
    }

    private void initViews(View view) {
        initFromTag = fromFragmentTag;
        accountView = (TextView)view.findViewById(R.id.account);
        AccountInfo account = getAccountInfo();
        // Without account info there is nothing to show or log in with, so building the view
        // aborts.
        if(account == null) {
            throw new NullPointerException("AccountInputPwdFragment initView failure, getAccountInfo() return NULL.");
        }
        String userName = account.userName;
        // Type 2 accounts are shown with their country code, e.g. code 44 and name 7700 become
        // "+44 7700".
        if(account.type == 2) {
            userName = "+" + account.countryCode + " " + account.userName;
        }
        accountView.setText(userName);

        verifyCodeLayout = (LocalVerifyCodeLayout)view.findViewById(R.id.account_local_verify_layout);
        bindEditorAction(verifyCodeLayout.getVerifyEdit());
        passwordEdit = (EditText)view.findViewById(R.id.edit);
        bindEditorAction(passwordEdit);
        editLayout = view.findViewById(R.id.edit_layout);
        // Touching anywhere in the edit layout moves focus to the password field.
        bindFocusOnTouch(editLayout,passwordEdit);
        errorHint = (TextView)view.findViewById(R.id.error_hint);
        // Typing in either field hides the error hint, so an old error does not stay beside new
        // input.
        hideOnTextChange(passwordEdit,errorHint);
        hideOnTextChange(verifyCodeLayout.getVerifyEdit(),errorHint);
        if(TextUtils.isEmpty(initFromTag)) {
            showMessage(errorHint, getLocalizedString(R.string.account_common_long_time_without_login));
        }
        retakePasswordView = (TextView)view.findViewById(R.id.retake_password);
        retakePasswordView.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // The page flag is "phoneLoginPwdPage" for account type 2 and "mailLoginPwdPage"
                // for any other type; the host is then asked to move to the verify code page by
                // its tag.
                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin").withModule("forgetPwd").setEnableFlag(getAccountType()==2 ? "phoneLoginPwdPage" : "mailLoginPwdPage"));
                FlurryAnalytics.logEvent("login_forget_password");
                if(accountListener != null) {
                    accountListener.onResult(getPageName(),
                            "tag_account_verify_code");
                }
            }
        });
        updateAvatar();
        updateErrorHint();
        // Makes loginByAccount results from onClickNext arrive in onSuccess and onCode below.
        AccountManager.getInstance().setAccountListener(this);
    }
    
    /**
     * True from the second counted failure onward.
     */
    private boolean hasTooManyFailures() {
        return wrongPasswordCount >= WRONG_PASSWORD_COUNT_THRESHOLD;
    }

    private View rootView;
    private ImageView avatarView;
    private void updateAvatar() {
        // The view lookup is cached on first use. getAccountInfo() is not null-checked here.
        if(avatarView == null) {
            avatarView = (ImageView) rootView.findViewById(R.id.account_avatar);
        }
        // Looked up by userName; if no stored user record is found the default drawable is set
        // directly, otherwise Glide loads the avatar URL with that drawable as placeholder and
        // crops it to a circle.
        AccountInfo2 userInfo = AccountManager.getInstance().getUserByAccount(getAccountInfo().userName);
         if(userInfo != null) {
            Glide.with(this).load(userInfo.getAvatarUrl())
                    .placeholder(R.drawable.account_default_user_avator)
                    .transform(new BitmapTransformation[]{new CircleTransformation(getActivity())})
                    .into(avatarView);
        } else {
            avatarView.setImageResource(R.drawable.account_default_user_avator);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_INIT_FROM_TAG,initFromTag);
    }

    /**
     * A tag of "tag_account_loading" shows the login-failed hint, "tag_multi_account_login" shows
     * the long-time-without-login hint, and any other or empty tag hides the hint while keeping
     * its space.
     */
    private void updateErrorHint() {
        if(!TextUtils.isEmpty(fromFragmentTag)) {
            if(fromFragmentTag.equals("tag_account_loading")) {
                showMessage(errorHint, getLocalizedString(R.string.account_common_login_fail_hint));
            } else if(fromFragmentTag.equals("tag_multi_account_login")) {
                showMessage(errorHint, getLocalizedString(R.string.account_common_long_time_without_login));
            } else {
                errorHint.setVisibility(View.INVISIBLE);
            }
        } else {
            errorHint.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected String getPageName() {
        return "tag_account_input_pwd";
    }

    @Override
    void onClickNext() {
        FlurryAnalytics.logEvent("login_click_login");
        if(validateInput()) {
            AccountInfo account = getAccountInfo();
            String password = passwordEdit.getText().toString().trim();
            // Account type is 0 while the request runs; onSuccess and failing onCode results set
            // it to 4.
            setAccountType(0);
            if(account != null) {
                AccountManager.getInstance().loginByAccount(account.userName,password);
            } else {
                throw new NullPointerException("AccountInputPwdFragment login failure, getAccountInfo() return NULL.");
            }
            // Only reached for valid input, so after a validation error the keyboard stays up for
            // correction.
            ViewUtils.hideSoftInput(passwordEdit);
        }
    }

    @Override
    public void onEditorDone() {
        if (passwordEdit != null) {
            String pwd = passwordEdit.getText().toString().trim();
            // Copies the trimmed password into the shared account info before the base class
            // handles the editor action.
            getAccountInfo().password = pwd;
        }
        super.onEditorDone();
    }

    @Override
    public void onShowAnimation() {
        super.onShowAnimation();
        AccountInfo account = getAccountInfo();
        if (account == null) {
            throw new NullPointerException("AccountInputPwdFragment initView failure, getAccountInfo() return NULL.");
        }
        String userName = account.userName;
        if (account.type == 2) {
            userName = "+" + account.countryCode + " " + account.userName;
        }
        accountView.setText(userName);
        updateAvatar();
        passwordEdit.setText("");
        verifyCodeLayout.getVerifyEdit().setText("");
        updateErrorHint();
    }

    /**
     * Only the first problem found is reported, checked in order: empty, shorter than 6, then a
     * visible but invalid verify code. For example "abc" has length 3, so it gets the
     * password-length hint and an analytics event. An empty password shows its hint but sends no
     * event.
     */
    private boolean validateInput() {
        boolean valid = false;
        String password = passwordEdit.getText().toString().trim();
        String errorDes = "";
        // Account type 2 maps to the phone flags, any other type to the mail flags.
        String page = getAccountType()==2?"phoneLoginPwdPage":"mailLoginPwdPage";
        String error = getAccountType()==2?"phoneLoginError":"mailLoginError";

        if(TextUtils.isEmpty(password)) {
            showMessage(errorHint, getLocalizedString(R.string.account_common_empty_password_hint));
        } else if(password.length() < SHORTEST_PASSWORD_LENGTH) {
            showMessage(errorHint, getLocalizedString(R.string.account_common_input_password_hint));
            errorDes = "errorAcc";
            errorDes += ": 请输入6—20位字母、数字或符号";
            UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin").withModule("login").setEnableFlag(page).setOrigin(error).setExtraData(errorDes));
        } else if(verifyCodeLayout.getVisibility() == View.VISIBLE && !verifyCodeLayout.isVerifyCodeValid()) {
            showMessage(errorHint, getLocalizedString(R.string.account_common_wrong_verify_code));
            errorDes = "errorAcc";
            errorDes += ": 验证码错误";
            UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin").withModule("login").setEnableFlag(page).setOrigin(error).setExtraData(errorDes));
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public void onSuccess(int loginStep) {
        setAccountType(4);
        if(loginStep == 0) {
            enterMainActivity();
        } else if(loginStep == -1) {
            wrongPasswordCount++;
            if(hasTooManyFailures()) {
                toggleVerifyCode();
            }
            showMessage(errorHint, getLocalizedString(R.string.account_login_failed));
        }
    }

    @Override
    public void onFail(int loginStep) {
    }

    @Override
    public void onCode(int code) {
        // Code 0 only logs an event. Any nonzero code counts as a failure and shows the text from
        // AccountUtils.getErrorMessage.
        if(code == 0) {
            UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin").withModule("login").setEnableFlag(getAccountType()==2?"phoneLoginPwdPage":"mailLoginPwdPage"));
        } else {
            setAccountType(4);
            wrongPasswordCount++;
            if(hasTooManyFailures()) {
                toggleVerifyCode();
            }
            String msg =  AccountUtils.getErrorMessage(1,code);
            showMessage(errorHint, msg);
            if(getAccountType() == 2) {
                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin").withModule("login").setEnableFlag("phoneLoginPwdPage").setOrigin("phoneLoginError").setExtraData("account:"+ getAccountInfo().userName +"手机"));
            } else {
                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin").withModule("login").setEnableFlag("mailLoginPwdPage").setOrigin("mailLoginError").setExtraData("account:"+ getAccountInfo().userName +"邮箱"));
            }
        }
    }

    /**
     * The first call at the threshold reveals the hidden layout; later calls ask it for a new code
     * through refreshCode.
     */
    private void toggleVerifyCode() {
        if(verifyCodeLayout.getVisibility() == View.GONE) {
            verifyCodeLayout.setVisibility(View.VISIBLE);
        } else {
            verifyCodeLayout.refreshCode();
        }
    }
}
