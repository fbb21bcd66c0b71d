/*
 * Runs the verify-code step of registration or password recovery for the account held in
 * getAccountInfo. The send button asks RegisterManager (phone accounts) or AccountManager (email
 * accounts) for a code, and onClickNext submits the typed code. Replies arrive through onRange,
 * onMessage and onErrorMessage, which are registered in bindViews; they show a hint or pass the
 * next page tag to accountListener. A phone send starts a CountdownHandler that keeps the button
 * disabled for 120 seconds. onAttach loads and onDetach saves the remaining seconds in shared
 * preferences, so bindViews can resume the countdown when the page is built again for the same
 * account and verify type.
 */
package com.mx.garralia.account.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountListeners;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.RegisterManager;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class VerifyCodeFragment extends AbstractAccountBaseFragment
        implements AccountListeners.MessageCallback, AccountListeners.RangeCallback,
        AccountListeners.ErrorMessageCallback {
    /**
     * Argument key holding REGISTER or RECOVERY; most checks treat any value other than REGISTER
     * as recovery.
     */
    public static final String KEY_VERIFY_TYPE = "key_verify_type";

    public static final String REGISTER = "register";

    public static final String RECOVERY = "recovery";

    private String verifyType;
    private EditText codeInput;
    private TextView accountText;
    private TextView errorHint;
    private TextView normalHint;
    private Button sendCodeButton;
    private CountdownHandler countdownHandler;
    private static final String LOG_CAT = "VerifyCodeFragment";
    /**
     * Preference keys for the saved countdown. saveVerifyTimeInfo writes the key that matches the
     * account type, while loadVerifyTimeInfo reads only the mobile key.
     */
    private static final String EMAIL_VERIFY_CODE_CURRENT_LEFT_SECONDS = "email_verify_code_current_left_seconds";
    private static final String MOBILE_VERIFY_CODE_CURRENT_LEFT_SECONDS = "mobile_verify_code_current_left_seconds";
    /**
     * Ten minutes (600000 ms), the minimum gap between two email sends to the same account.
     */
    private final static Long EXPIRE_MILLIS = 10 * 60 * 1000L;

    /**
     * Time of the last email send. bindViews sets it ten minutes in the past so the first send is
     * not throttled.
     */
    private long lastSendTime = 0L;
    /**
     * Account seen when the page last animated; a different account in onCreateAnimation cancels
     * the running countdown.
     */
    private String lastAccount;
    /**
     * Account of the last email send or page exit; the email throttle applies only while the
     * current account equals it.
     */
    private String lastEventAccount;
    /**
     * Set to false by a failed email fetch in onMessage, which lets the next send skip the
     * ten-minute check; set back to true on success.
     */
    private boolean emailSendAllowed = true;

    /**
     * One saved countdown record as parsed by loadVerifyTimeInfo: leftSeconds is clamped to
     * 0..120, and lastExitTime is in epoch milliseconds.
     */
    public class VerifyTimeInfo {
        public String accountName;
        public String verifyTypeName;
        public int leftSeconds;
        public long lastExitTime;
    }

    private VerifyCodeFragment.VerifyTimeInfo lastVerifyInfo;

    public void setVerifyType(String type) {
        // Needs the arguments Bundle to exist already, as newInstance creates it; getArguments()
        // returns null otherwise.
        getArguments().putString(KEY_VERIFY_TYPE, type);
    }

    public static VerifyCodeFragment newInstance(String type) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_VERIFY_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.account_verify_code_ex, null);
        bindViews(layout);
        verifyType = getArguments().getString(KEY_VERIFY_TYPE);
        return layout;
    }


    private void bindViews(View layout) {
        notifyActivity();

        // Both trackers start at the current account, so the email throttle in sendVerifyCode
        // compares against this account from the first click.
        lastAccount = getAccountInfo().userName;
        lastEventAccount = getAccountInfo().userName;

        sendCodeButton = (Button) layout.findViewById(R.id.send_verify_code_btn);
        bindSendButton();

        String account =  getAccountInfo().userName;

        // resume a mobile countdown that was still running when the page was left
        if(lastVerifyInfo != null && getAccountType() == 2) {
            long currentTime = System.currentTimeMillis();
            long currentMillis = currentTime -  lastVerifyInfo.lastExitTime;
            int gapTimeInSeconds = (int)(currentMillis / 1000);

            logDebug("gapTimeInSeconds=" + gapTimeInSeconds);

            boolean needSendVerifyCode = true;
            // Resumes only when the page was left between 0 and 120 seconds ago and fewer seconds
            // have passed than were left. For example, with 90 seconds saved and 30 seconds away,
            // a new countdown starts from 60; after 100 seconds away nothing starts. A negative
            // gap, as when the clock was set back, also starts nothing.
            if(gapTimeInSeconds <= 2*60 && gapTimeInSeconds >= 0) {
                if(gapTimeInSeconds < lastVerifyInfo.leftSeconds) {
                    needSendVerifyCode = false;
                }
            }

            // The saved record must match both the account and the verify type, and an existing
            // handler is kept as it is. When no resume applies, no code is sent from here.
            if(getAccountInfo().userName.equals(lastVerifyInfo.accountName)
                    && verifyType.equals(lastVerifyInfo.verifyTypeName)) {
                if(!needSendVerifyCode && countdownHandler == null) {
                    countdownHandler = new CountdownHandler(this, lastVerifyInfo.leftSeconds - gapTimeInSeconds, 1000);
                    countdownHandler.startCountdown();
                }
            }
        }

        // Moving lastSendTime ten minutes back makes the first email gap compute to 10 minutes,
        // which passes the less-than-10 check.
        lastSendTime = System.currentTimeMillis() - EXPIRE_MILLIS;
        // Registers this page with both managers, so their code fetch and check replies reach
        // onRange, onMessage and onErrorMessage.
        RegisterManager.getInstance().setStepListener(this);
        AccountManager.getInstance().setEmailCodeListener(this);
        AccountManager.getInstance().setErrorMessageListener(this);

        accountText = (TextView) layout.findViewById(R.id.account);
        errorHint = (TextView) layout.findViewById(R.id.error_hint);
        normalHint = (TextView) layout.findViewById(R.id.normal_hint);

        AccountInfo info = getAccountInfo();
        // Phone accounts are displayed as "+code number"; for example, country code 1 and number
        // 555 show "+1 555".
        if (info.type == 2) {
            account = "+" + info.countryCode + " " + info.userName;
        }

        accountText.setText(account);
        codeInput = (EditText) layout.findViewById(R.id.input_text);
        bindEditorAction(codeInput);
        hideOnTextChange(codeInput, errorHint);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Runs on every transition. A change of account cancels any running countdown, which
        // re-enables the button through handleMessage, and hides the old error.
        if (!getAccountInfo().userName.equals(lastAccount)) {
            lastAccount = getAccountInfo().userName;
            if (countdownHandler != null) {
                countdownHandler.cancelCountdown();
            }
            errorHint.setVisibility(View.INVISIBLE);
        }

        // On leaving, the current account becomes lastEventAccount, so the email throttle still
        // applies if the user returns with the same account.
        if (!enter) {
            lastEventAccount = getAccountInfo().userName;
        }

        // Arriving from the login or password-input page clears any code typed earlier.
        if (enter && ("tag_account_input_pwd".equals(fromFragmentTag) || "tag_account_login".equals(fromFragmentTag))) {
            codeInput.setText("");
        }
        logDebug("last AccountEvent = " + lastEventAccount);

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    protected void hideOnTextChange(final EditText editText, final TextView hint) {
        // Hides both hints on any edit and on any focus change, whether the field gains or loses
        // focus.
        if (editText == null || hint == null) {
            return;
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                hint.setVisibility(View.INVISIBLE);
                normalHint.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hint.setVisibility(View.INVISIBLE);
                normalHint.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * checkSendGapTooShort is false only for the automatic resends after a domain switch, which
     * therefore skip the email throttle.
     */
    private void sendVerifyCode(boolean checkSendGapTooShort) {
        AccountInfo info = getAccountInfo();

        // Phone: asks RegisterManager for a "register" or "recovery" code and restarts a
        // 120-second countdown, reusing the handler if one exists. Apart from the disabled button,
        // phone sends have no time check here.
        if (getAccountType() == 2) {
            String type = REGISTER.equals(verifyType) ? "register" : "recovery";
            setAccountType(0);
            RegisterManager.getInstance().fetchVerifyCode(info.userName, info.countryCode, type);

            if (countdownHandler == null) {
                countdownHandler = new CountdownHandler(this, 2 * 60, 1000);
            } else {
                countdownHandler.setRemainingSeconds(2 * 60);
            }
            countdownHandler.startCountdown();
        } else {
            // Email: a second send to the same account within ten minutes is refused with a hint,
            // unless the last fetch failed. For example, a send 5 minutes ago gives 300000 / 60000
            // = 5, which is under 10, so no request is sent.
            if (checkSendGapTooShort && info.userName.equals(lastEventAccount)) {
                long currentTime = System.currentTimeMillis();
                long currentMillis = currentTime - lastSendTime;
                int gapTimeInMinutes = (int) currentMillis / (60 * 1000);

                logDebug("email gap time in minutes = " + gapTimeInMinutes);
                if (gapTimeInMinutes < 10) {
                    if (emailSendAllowed) {
                        String hint = getLocalizedString(R.string.account_fetch_email_gap_time_less_than_10_minutes);
                        showMessage(errorHint, hint);
                        return;
                    }
                }
            }

            setAccountType(0);
            AccountManager.getInstance().fetchEmailVerifyCode(info.userName);

            // The time and account are recorded when the request is sent, not when it succeeds, so
            // the ten-minute window starts even if the fetch later fails.
            lastSendTime = System.currentTimeMillis();
            lastEventAccount = info.userName;
        }

        ViewUtils.hideSoftInput(sendCodeButton);
    }

    private void bindSendButton() {
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network, the click only shows the error. Otherwise it sends with the
                // throttle on and logs an event naming the register or recovery page.
                if (!NetworkUtils.isNetworkAvailable()) {
                    String hint = getLocalizedString(R.string.account_common_network_error);
                    showMessage(errorHint, hint);
                } else {
                    sendVerifyCode(true);

                    UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin").withModule("getCode").setEnableFlag(verifyType.equalsIgnoreCase(REGISTER) ? "regPhoneVerfiCodePage" : "forgetPwdPage1"));
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Loaded on attach so the record is available when bindViews builds the view and compares
        // it with the current account.
        lastVerifyInfo = loadVerifyTimeInfo();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Saving must come before cancelCountdown, which resets the handler's last remaining
        // seconds to -1.
        saveVerifyTimeInfo();
        if (countdownHandler != null) {
            countdownHandler.cancelCountdown();
            // Dropping the handler means a rebuilt view creates a new one from the saved seconds.
            countdownHandler = null;
        }
    }

    @Override
    protected void prepareStyle() {
        verifyType = getArguments().getString(KEY_VERIFY_TYPE);
        // The header hint is the register string when verifyType equals REGISTER in any case, and
        // the retake-password string otherwise.
        style.hint = verifyType.equalsIgnoreCase(REGISTER) ? getLocalizedString(R.string.account_common_new_user_register) : getLocalizedString(R.string.account_common_retake_password);
        style.visibility = View.VISIBLE;
        style.hiddenVisibility = View.GONE;
        style.errorText = getLocalizedString(R.string.account_next_next);
    }

    @Override
    public void onShowAnimation() {
        super.onShowAnimation();

        // Shows the current account again and clears both hint texts each time the page is shown.
        AccountInfo info = getAccountInfo();
        String text = info.userName;
        if (info.type == 2) {
            text = "+" + info.countryCode + " " + info.userName;
        }
        accountText.setText(text);
        errorHint.setText("");
        normalHint.setText("");
    }

    @Override
    protected String getPageName() {
        return "tag_account_verify_code";
    }

    @Override
    void onClickNext() {
        if (!NetworkUtils.isNetworkAvailable()) {
            String hint = getLocalizedString(R.string.account_common_network_error);
            showMessage(errorHint, hint);
        } else {
            // Sends nothing when accountListener is null or the field is empty. The code is sent
            // untrimmed: account type 1 goes to AccountManager's email check, and every other type
            // goes to RegisterManager's mobile check with the country code.
            if (accountListener != null && validateCodeInput()) {
                AccountInfo info = getAccountInfo();
                String code = codeInput.getText().toString();
                setAccountType(0);
                if (getAccountType() == 1) {
                    AccountManager.getInstance().verifyEmailCode(info.userName, code);
                } else {
                    RegisterManager.getInstance().verifyMobileVCode(info.userName, code, info.countryCode);
                }
                ViewUtils.hideSoftInput(errorHint);
            }
        }
    }

    private boolean validateCodeInput() {
        boolean result = true;
        String code = codeInput.getText().toString();
        // Only checks that the field is non-empty; length and format are left to the server.
        if (TextUtils.isEmpty(code)) {
            String hint = getLocalizedString(R.string.account_common_empty_verify_code);
            showMessage(errorHint, hint);
            result = false;
        }

        return result;
    }

    @Override
    protected void showMessage(TextView tv, String text) {
        // Null views and empty text are ignored. errorHint and normalHint are kept exclusive:
        // showing one makes the other GONE.
        if (tv == null || TextUtils.isEmpty(text)) {
            return;
        }
        if (tv == errorHint) {
            if (tv.getVisibility() != View.VISIBLE) {
                normalHint.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
            tv.setText(text);

            // Every error shown here, except the empty-code and network texts, is also logged as a
            // verify-code error event, tagged as mail or phone by account type.
            if (!text.equals(getLocalizedString(R.string.account_common_empty_verify_code))
                    && !text.equals(getLocalizedString(R.string.account_common_network_error))) {
                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setPageType("Registerlogin").setDataType("ui").withModule("next").setEnableFlag(verifyType.equalsIgnoreCase(REGISTER) ? "regPhoneVerfiCodePage" : "forgetPwdPage1").setOrigin(getAccountType() == 1 ? "regMailVerfiCodeError" : "regPhoneVerfiCodeError"));
            }
        } else if (tv == normalHint) {
            // normalHint text is set only when the hint was not already visible, so a second note
            // shown while one is visible keeps the first text.
            if (tv.getVisibility() != View.VISIBLE) {
                errorHint.setVisibility(View.GONE);
                normalHint.setVisibility(View.VISIBLE);
                normalHint.setText(text);
            }
        }
    }

    private void resetSendButton() {
        // Only for phone accounts: restores the idle label, enables the button and drops the
        // handler so the next send builds a new one.
        if (sendCodeButton != null && getAccountType() == 2) {
            sendCodeButton.setText(getString(R.string.account_register_phone_verifycode));
            sendCodeButton.setEnabled(true);
            if (countdownHandler != null) {
                countdownHandler.cancelCountdown();
                countdownHandler = null;
            }
        }
    }

    @Override
    public void onRange(int type, int result) {
        setAccountType(4);
        // For type 0, result 0 shows a success note in normalHint. Results 1, 51 and any unlisted
        // value show an error. Result 74 switches both managers to another domain and resends
        // without the throttle.
        if (type == 0) {
            if (result == 0) {
                String text = getLocalizedString(R.string.account_fetch_mobile_vcode_success);
                showMessage(normalHint, text);
            } else if (result == 1) {
                String text = getLocalizedString(R.string.account_fetch_mobile_vcode_fail);
                showMessage(errorHint, text);
            } else if (result == 51) {
                String text = getLocalizedString(R.string.account_fetch_more_than_6_one_day);
                showMessage(errorHint, text);
            } else if (result == 74) {
                logDebug("switch domain for mobile fetch verify code: error_other_region");
                RegisterManager.getInstance().switchDomain();
                AccountManager.getInstance().switchDomain();
                sendVerifyCode(false);
            } else {
                String text = getLocalizedString(R.string.account_fetch_mobile_vcode_fail);
                showMessage(errorHint, text);
            }

            // Every failure except 74 stops the countdown and re-enables the button at once; 74
            // keeps it running because the resend restarts it at 120.
            if (result != 0 && result != 74) {
                resetSendButton();
            }
        } else if (type == 1) {
            if (result == 0 && accountListener != null) {
                // Stores the entered code in verifyCode for the next page. ResetPasswordFragment passes
                // accountInfo.verifyCode on to its modify-password request.
                getAccountInfo().verifyCode = codeInput.getText().toString();
                // The next page depends on verifyType: REGISTER goes to tag_reg_input_pwd, and any
                // other value goes to tag_reset_password. Result 60 gets its own expired-code
                // text, and other failures get a generic one.
                String nextTag = verifyType.equals(REGISTER) ? "tag_reg_input_pwd" : "tag_reset_password";
                accountListener.onResult(getPageName(), nextTag);

                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin").withModule("next").setEnableFlag("forgetPwdPage1"));
            } else if (result == 60) {
                String text = getLocalizedString(R.string.account_common_verify_code_expired);
                showMessage(errorHint, text);
            } else {
                String text = getLocalizedString(R.string.account_verify_mobile_vcode_fail);
                showMessage(errorHint, text);
            }
        }
    }

    @Override
    public void onMessage(int type, String message) {
        setAccountType(4);
        // Type 0 shows a success note and clears the failure flag. 41104 switches both domains and
        // resends without the throttle. Any other type shows the server's message text as an error
        // and sets emailSendAllowed to false.
        if (type == 0) {
            String text = getLocalizedString(R.string.account_fetch_email_vcode_success);
            showMessage(normalHint, text);
            emailSendAllowed = true;
        } else if (type == 41104) {
            AccountManager.getInstance().switchDomain();
            RegisterManager.getInstance().switchDomain();
            sendVerifyCode(false);
        } else {
            showMessage(errorHint, message);
            emailSendAllowed = false;
        }
    }

    @Override
    public void onErrorMessage(int result, String message) {
        setAccountType(4);
        // Result 0 stores the typed code and always goes to tag_reset_password, whatever
        // verifyType is; if accountListener is null, result 0 does nothing. Any other result shows
        // the wrong-code text.
        if (result == 0) {
            if (accountListener != null) {
                getAccountInfo().verifyCode = codeInput.getText().toString();
                accountListener.onResult(getPageName(), "tag_reset_password");

                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin").withModule("next").setEnableFlag("forgetPwdPage1"));
            }
        } else {
            String text = getLocalizedString(R.string.account_common_wrong_verify_code);
            showMessage(errorHint, text);
        }
    }

    /**
     * Counts down on a Timer thread and applies each tick through handleMessage on the Looper of
     * the thread that created the handler. The fragment is held weakly, so a pending tick does not
     * keep a detached fragment in memory.
     */
    static class CountdownHandler extends Handler {
        int remainingSeconds = 0;
        int intervalMillis = 0;
        private int lastRemainingSeconds = -1;
        private WeakReference<VerifyCodeFragment> fragmentRef;

        class CountdownTask extends TimerTask {
            @Override
            public void run() {
                // Each run posts the current value and then decrements it. Starting from 120, the
                // messages carry 120, 119 and so on down to 0, and lastRemainingSeconds stays one
                // below the value just posted. The lock keeps these fields consistent with
                // setRemainingSeconds and the readers on other threads.
                Message msg = Message.obtain();
                synchronized (CountdownHandler.this) {
                    msg.what = remainingSeconds--;
                    lastRemainingSeconds = remainingSeconds;
                }
                sendMessage(msg);
            }
        }

        private CountdownTask countdownTask;
        private Timer timer;

        public CountdownHandler(VerifyCodeFragment fragment, int seconds, int intervalInMs) {
            super();
            fragmentRef = new WeakReference<>(fragment);
            remainingSeconds = seconds;
            intervalMillis = intervalInMs;
        }

        /**
         * -1 means there has been no tick since the last start or cancel.
         */
        public synchronized int getLastRemainingSeconds() {
            return lastRemainingSeconds;
        }

        public synchronized void setRemainingSeconds(int seconds) {
            remainingSeconds = seconds;
        }

        public void startCountdown() {
            // Does nothing if the fragment or its button is gone. Otherwise it disables the button
            // and stops any earlier timer so two timers never tick for this handler. Ticks are
            // scheduled with no initial delay, so the first label appears at once.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().sendCodeButton == null) {
                return;
            }
            fragmentRef.get().sendCodeButton.setEnabled(false);
            fragmentRef.get().sendCodeButton.setBackgroundResource(R.drawable.account_send_verify_code_forbidden_bg);
            stopTimer();
            synchronized (this) {
                lastRemainingSeconds = -1;
            }
            countdownTask = new CountdownTask();
            timer = new Timer();
            timer.schedule(countdownTask, 0, intervalMillis);
        }

        @Override
        public void handleMessage(Message m) {
            // The isAdded check skips ticks that arrive after the fragment is detached, so
            // resources are never read from a detached fragment.
            if (fragmentRef == null || fragmentRef.get() == null || !fragmentRef.get().isAdded()) {
                return;
            }
            // A positive value shows the countdown label with the seconds; 0 or -1 restore the
            // idle label and background, enable the button and stop the timer.
            if (m.what > 0) {
                String sendBtnText = fragmentRef.get().getResources().getString(R.string.account_register_phone_verifycode_countdown, m.what);
                fragmentRef.get().sendCodeButton.setText(sendBtnText);
            } else {
                String sendBtnText = fragmentRef.get().getResources().getString(R.string.account_register_phone_verifycode);
                fragmentRef.get().sendCodeButton.setEnabled(true);
                fragmentRef.get().sendCodeButton.setBackgroundResource(R.drawable.account_send_verify_code_bg);
                fragmentRef.get().sendCodeButton.setText(sendBtnText);
                stopTimer();
            }
        }

        /** Cancels the task and its Timer thread, which would otherwise keep running. */
        private void stopTimer() {
            if (countdownTask != null) {
                countdownTask.cancel();
                countdownTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }


        /**
         * Posts -1 instead of changing the button directly, so the reset runs through
         * handleMessage on the handler's thread.
         */
        public void cancelCountdown() {
            stopTimer();
            Message msg = Message.obtain();
            msg.what = -1;
            synchronized (this) {
                lastRemainingSeconds = -1;
            }
            sendMessage(msg);
        }
    }

    /**
     * Stores "account_type_seconds_time" under the mobile or email key, chosen by account type.
     * The seconds are the handler's last remaining value: 0 when there is no handler, -1 before
     * the first tick or after a cancel. loadVerifyTimeInfo needs exactly four "_" parts, so an
     * account or type containing "_" is saved but never loaded.
     */
    private void saveVerifyTimeInfo() {

        int leftSeconds = 0;

        //calculate the remaining seconds
        if (countdownHandler != null) {
            leftSeconds = countdownHandler.getLastRemainingSeconds();
        }

        long exitTime = System.currentTimeMillis();
        long lastExitTime = exitTime;
        if (lastVerifyInfo != null && lastVerifyInfo.accountName.equals(getAccountInfo().userName)) {
            long currentMillis = System.currentTimeMillis() - lastSendTime;
            int gapTimeInMinutes = (int) currentMillis / (60 * 1000);
            if (gapTimeInMinutes < 10) {
                lastExitTime = lastVerifyInfo.lastExitTime;
            }
        }

        String accountName = getAccountInfo().userName;

        String timeInfo;
        String fileName;
        if (getAccountType() == 2) {
            fileName = MOBILE_VERIFY_CODE_CURRENT_LEFT_SECONDS;
            timeInfo = accountName + "_" + verifyType + "_" + String.valueOf(leftSeconds) + "_" + String.valueOf(System.currentTimeMillis());
        } else {
            fileName = EMAIL_VERIFY_CODE_CURRENT_LEFT_SECONDS;
            timeInfo = accountName + "_" + verifyType + "_" + String.valueOf(leftSeconds) + "_" + String.valueOf(System.currentTimeMillis());
        }

        SharedPrefUtils.putString(getContext(), fileName, timeInfo);

        logDebug("saveLocalVerifyLeftTimeInfo, account=" + accountName + " verifyType=" + verifyType + " exit time=" + lastExitTime);
    }


    /**
     * Reads only the mobile key and returns null when nothing is stored or the record does not
     * split into four parts.
     */
    private VerifyCodeFragment.VerifyTimeInfo loadVerifyTimeInfo() {
        VerifyCodeFragment.VerifyTimeInfo timeInfo = null;

        SharedPreferences preferences = SharedPrefUtils.getPreferences(getContext());

        String fileName = MOBILE_VERIFY_CODE_CURRENT_LEFT_SECONDS;

        String localTimeInfo = preferences.getString(fileName, null);
        if (!TextUtils.isEmpty(localTimeInfo)) {
            String[] infolist = localTimeInfo.split("_");
            if (infolist.length == 4) {
                timeInfo = new VerifyCodeFragment.VerifyTimeInfo();

                timeInfo.accountName = infolist[0];
                timeInfo.verifyTypeName = infolist[1];
                // The clamp keeps the value in 0..120, so a saved -1 loads as 0 and can never
                // resume a countdown, since resuming needs the gap to be below leftSeconds.
                timeInfo.leftSeconds = Math.max(0, Math.min(Integer.valueOf(infolist[2]), 2 * 60));
                timeInfo.lastExitTime = Long.valueOf(infolist[3]);

                logDebug("getLocalVerifyTimeInfo, account=" + timeInfo.accountName + " verifyType=" + timeInfo.verifyTypeName + " left seconds=" + timeInfo.leftSeconds + " last exit time =" + timeInfo.lastExitTime);
            }
        }

        return timeInfo;
    }
}
