/*
 * Lock screen that must be passed before the password pages open. It checks the typed password
 * against the online user's stored password or, when none is stored, by a login request whose
 * result returns through onCode. Failed attempts are counted, and from the second one a
 * verify-code field is required, with a per-user preference flag keeping that requirement across
 * dialogs. A successful login records a device entry in the background and notifies the
 * OnDialogListener, which must be set before any login succeeds. Cancel, the toolbar back icon and
 * the Back key all go to the listener's onCancel.
 */
package com.mx.garralia.pwdmaster;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountListeners;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountUtils;
import com.mx.garralia.account.view.LocalVerifyCodeLayout;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.pwdmaster.securityinfo.DeviceRecord;
import com.mx.garralia.pwdmaster.securityinfo.DeviceRecordDbWrapper;
import com.mx.garralia.pwdmaster.securityinfo.DeviceRecordUploader;
import com.mx.garralia.pwdmaster.securityinfo.NetworkUtils;
import com.mx.garralia.sync.SyncManager;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.tablet.DialogWindowUtils;
import com.mx.garralia.utils.WindowUtils;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.reflect.Reflect;
import com.mx.brisarex.text.DateUtils;
import com.mx.brisarex.text.IdGenerator;
import com.mx.brisarex.view.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PwdLockDialog extends MxDialog implements AccountListeners.ExtendedCallback {

    private final String tag = "PwdLockDialog";
    private PwdMxToolBar toolbar;
    private LinearLayout rootLayout;
    private ImageView avatarView;
    private TextView userNameView;
    private EditText passwordInput;
    private TextView errorToast;
    private Button enterButton;
    private LocalVerifyCodeLayout verifyLayout;
    private TextView hintView;
    private Button hintButton;
    /**
     * Used on the background thread in syncSecurityInfo to write localTime as year-month-day
     * hour:minute.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Starts at 1 when a wrong login is on record, so one more failure reaches the threshold
     * again.
     */
    private int wrongCount = 0;
    private List<String> hints = new ArrayList<String>();
    private int hintIndex;

    private OnDialogListener listener;
    /**
     * At 2 wrong attempts the verify-code field appears and the flag is saved; above 2, each new
     * failure also refreshes the code.
     */
    private static final int WRONG_PASSWORD_COUNT_THRESHOLD = 2;
    /**
     * Appended to the user id to form the preference key; it stores a boolean, not a count.
     */
    private static final String WRONG_COUNT = "pwd_wrong_login_count";

    public PwdLockDialog(Context context) {
        super(context);
        setup(context);
    }

    public PwdLockDialog(Context context, @StyleRes int theme) {
        super(context, theme);
        setup(context);
    }

    /**
     * The context must be an Activity because of the cast; the owner activity supplies the
     * resources for the error text in handleLoginError.
     */
    private void setup(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOwnerActivity((Activity) context);
        initViews();
        // Runs after initViews, because it writes into views that initViews looks up.
        bindData();
        if (AppEnvironment.getInstance().isTablet()) {
            DialogWindowUtils.sizeDialogWindow(getWindow());
        }
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        WindowUtils.applyWindowStyle(getWindow());
    }

    private void bindData() {
        AccountUtils.loadAvatar(avatarView);
        userNameView.setText(AccountManager.getInstance().getOnlineUser().userName);
        // With the flag saved, one wrong attempt takes wrongCount from 1 to 2 and reaches the
        // threshold again at once.
        wrongCount = isWrongLoginRecorded() ? 1 : 0;
        hints.clear();
        hints.add(getContext().getString(R.string.pwd_lock_hint_1));
        hints.add(getContext().getString(R.string.pwd_lock_hint_2));
        hints.add(getContext().getString(R.string.pwd_lock_hint_3));
        hints.add(getContext().getString(R.string.pwd_lock_hint_4));
        hintIndex = 0;
        hintView.setText(hints.get(hintIndex));
    }

    private void initViews() {
        setContentView(R.layout.password_enter_lock_layout);
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        setupRootClick();
        toolbar = (PwdMxToolBar) findViewById(R.id.toolbar);
        setupToolbar();
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        userNameView = (TextView) findViewById(R.id.pwd_user_name);
        userNameView.requestFocus();
        passwordInput = (EditText) findViewById(R.id.pwd_user_password);
        errorToast = (TextView) findViewById(R.id.pwd_error_toast);
        enterButton = (Button) findViewById(R.id.pwd_enter);
        verifyLayout = (LocalVerifyCodeLayout) findViewById(R.id.account_local_verify_layout);
        verifyLayout.findViewById(R.id.local_verify_img).setBackgroundColor(Color.rgb(255,255,255));
        EditText verifyEditText = (EditText) verifyLayout.findViewById(R.id.local_verify_edit);
        verifyLayout.findViewById(R.id.bottom_view).setBackgroundColor(ApplicationHolder.getColorRes(R.color.common_divider_bg));
        verifyEditText.setHintTextColor(ApplicationHolder.getColorRes(R.color.common_text_black_light));
        verifyEditText.setTextColor(ApplicationHolder.getColorRes(R.color.common_text_black_dark));
        verifyEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        // Sets the cursor drawable through the hidden TextView field
        Reflect.wrap(verifyEditText).setField("mCursorDrawableRes",R.drawable.pwd_user_password_cursor_color);

        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmit();
                }
                // Returning false leaves the default Done handling in place after the submit.
                return false;
            }
        });

        hideErrorOnInput(passwordInput, errorToast);
        hideErrorOnInput(verifyLayout.getVerifyEdit(), errorToast);

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        // A failure saved from an earlier session makes the verify code required from the first
        // attempt.
        if (isWrongLoginRecorded()) {
            showVerifyLayout();
        }

        hintView = (TextView) rootLayout.findViewById(R.id.pwd_lock_hint_tv);
        hintButton = (Button) rootLayout.findViewById(R.id.pwd_lock_hint_btn);
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextHint();
                FlurryAnalytics.logEvent("pwdmaster_type_pwd_page_next_item");
            }
        });

        // Makes this dialog the account listener, so login results arrive in onCode.
        AccountManager.getInstance().setAccountListener(this);
    }

    private void nextHint() {
        if (hints.size() == 0) {
            return;
        }
        // Wraps around: with four hints, index 3 goes back to 0.
        hintIndex = (hintIndex + 1) % hints.size();
        hintView.setText(hints.get(hintIndex));
    }

    private boolean isWrongLoginRecorded() {
        // The key is the online user's id plus WRONG_COUNT, with false as the default when nothing
        // was stored.
        return SharedPrefUtils.getPreferences(ApplicationHolder.getApplicationContext()).getBoolean(AccountManager.getInstance().getOnlineUser().userId + WRONG_COUNT, false);
    }

    private void setupRootClick() {
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideSoftInput(getWindow().getDecorView());
            }
        });
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.main_account_menu_password);

        toolbar.setmNavigationIcon(R.drawable.max_icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });
    }

    /**
     * The error hides on any edit and on any focus change, gained or lost; if either view is null,
     * nothing is attached.
     */
    protected void hideErrorOnInput(EditText input, final TextView errorView) {
        if (input != null && errorView != null) {
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    errorView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // This replaces any focus listener the field already had.
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    errorView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    protected void showError(TextView errorToast, String error) {
        if (errorToast != null) {
            // An empty message is ignored, and whatever text was showing stays.
            if (!TextUtils.isEmpty(error)) {
                if (errorToast.getVisibility() != View.VISIBLE) {
                    errorToast.setVisibility(View.VISIBLE);
                }
                errorToast.setText(error);
            }
        }
    }

    private boolean validateInput() {
        boolean isValidate = false;

        // An empty password is reported first; the verify code is checked only while its field is
        // visible.
        if (TextUtils.isEmpty(passwordInput.getText().toString())) {
            showError(errorToast, getContext().getResources().getString(R.string.pwd_master_lock_no_pwd));
        } else if (verifyLayout.getVisibility() == View.VISIBLE && !verifyLayout.isVerifyCodeValid()) {
            showError(errorToast, getContext().getResources().getString(R.string.account_common_wrong_verify_code));
        } else {
            isValidate = true;
        }

        return isValidate;
    }

    public void setListener(OnDialogListener listener) {
        this.listener = listener;
    }


    @Override
    public void onSuccess(int opcode) {
    }

    @Override
    public void onFail(int opcode) {
    }

    @Override
    public void onCode(int opcode) {
        // 0 counts as success; every other opcode counts as a wrong attempt.
        if(opcode== 0){
            handleLoginSuccess();
        }else{
            handleLoginError();
        }
    }

    private void handleLoginSuccess() {
        ViewUtils.hideSoftInput(passwordInput);
        passwordInput.setText("");
        syncSecurityInfo();
        FlurryAnalytics.logEvent("pwd_master_login_success");
        SharedPrefUtils.putBoolean(getContext(), AccountManager.getInstance().getOnlineUser().userId + WRONG_COUNT, false);
        // Called without a null check, so setListener must run before any login can succeed.
        listener.onLoginSuccess();
    }

    private void onSubmit() {
        LogUtils.info(tag, "" + userNameView.isInTouchMode());

        if (!validateInput()) {
            return;
        }

        // With a stored password the check is local and immediate; without one, a login request
        // goes out with the account and typed password, and the outcome arrives in onCode.
        if (!TextUtils.isEmpty(AccountManager.getInstance().getOnlineUser().password)) {
            if (this.checkPassword(passwordInput.getText().toString())) {
                handleLoginSuccess();
            } else {
                handleLoginError();
            }
        } else {
            String account = AccountManager.getInstance().getOnlineUser().account;
            AccountManager.getInstance().loginByPassword(account, passwordInput.getText().toString(), true);
        }
    }

    private void handleLoginError() {
        FlurryAnalytics.logEvent("pwd_master_login_error");

        // Trace from zero: the first failure gives 1 and only an error; the second gives 2, shows
        // the verify code and saves the flag; the third gives 3 and refreshes the code.
        ++wrongCount;

        if (this.isTooManyWrongAttempts()) {
            this.showVerifyLayout();
            SharedPrefUtils.putBoolean(getContext(), AccountManager.getInstance().getOnlineUser().userId + WRONG_COUNT, true);
        }

        if (wrongCount > WRONG_PASSWORD_COUNT_THRESHOLD) {
            verifyLayout.refreshCode();
        }

        // The error stays visible until the next edit or focus change hides it.
        showError(errorToast, getOwnerActivity().getResources().getString(R.string.password_lock_error_toast));
    }

    private void syncSecurityInfo() {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DeviceRecord record = new DeviceRecord();
                record.recordKey = IdGenerator.generateId();
                // Seconds since the epoch; localTime converts back to milliseconds, so it carries
                // only minute precision.
                record.updatedTime = DateUtils.currentTimeMillis() / 1000L;
                record.localTime = dateFormat.format(new Date(record.updatedTime * 1000L));
                record.deviceType = "mxa";
                // deviceName takes the app version name and ipAddress the local IP address, so
                // online is true only when a network address was found.
                record.deviceName = getChannelId();
                record.ipAddress = getDeviceName();
                record.online = !TextUtils.isEmpty(record.ipAddress);
                record.extraData = "extra_data_for_add_flag";
                // The record is inserted before uploading is enabled and synced, so the sync can
                // include it.
                DeviceRecordDbWrapper.getInstance().insertRecord(record, true);
                DeviceRecordUploader.setDeviceRecordEnabled(true);
                DeviceRecordUploader.syncDeviceRecords();
            }
        });
    }


    @NonNull
    private String getDeviceName() {
        // Stays empty when no network is available.
        String localIpAddress = "";
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            localIpAddress = NetworkUtils.getLocalIpAddress();
        }
        return localIpAddress;
    }

    @NonNull
    private String getChannelId() {
        return AppEnvironment.getInstance().getVersionName();
    }


    private boolean isTooManyWrongAttempts() {
        return wrongCount >= WRONG_PASSWORD_COUNT_THRESHOLD;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Hiding starts the three syncers, just as the activity does on pause and resume.
     */
    @Override
    public void hide() {
        super.hide();
        SyncManager.getInstance().startSync("auto_fill_syncer");
        SyncManager.getInstance().startSync("account_info_syncer");
        SyncManager.getInstance().startSync("private_info_syncer");
    }

    private boolean checkPassword(String pwd) {
        // Plain equality with the online user's stored password.
        return AccountManager.getInstance().getOnlineUser().password.equals(pwd);
    }

    private void showVerifyLayout() {
        // Only a GONE field is shown; an INVISIBLE one stays hidden.
        if (verifyLayout.getVisibility() == View.GONE) {
            verifyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here and never cancels the dialog by itself; the listener decides,
            // and the activity's listener dismisses the dialog and finishes the activity.
            notifyCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    interface OnDialogListener {
        void onLoginSuccess();

        void onCancel();
    }
}
