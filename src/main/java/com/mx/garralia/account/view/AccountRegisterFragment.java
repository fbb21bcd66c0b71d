/*
 * Drives the registration entry screen, where the user enters a phone number or an email, picks a
 * calling code and taps next. Input is checked locally first, and a valid account goes to
 * AccountManager.queryExistAccount. The answer comes back in onResult, which either passes the
 * next page tag to accountListener or shows an "already exists" error. The phone/email choice
 * lives in AccountInfo.type and is mirrored in the "register_type" preference, so page setup and
 * later showings restore the same form. After more than ten non-empty submissions in one form, a
 * local verify code row must be filled before another query is sent.
 */
package com.mx.garralia.account.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountListeners;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.RegisterManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.UrlUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.mx.brisarex.view.ViewUtils;

/**
 * Registration entry page for phone or email. Account type 2 is the phone form and 1 is the email
 * form. The chosen country code travels in AccountInfo.countryCode.
 */
public class AccountRegisterFragment extends AbstractAccountBaseFragment
        implements AccountListeners.ResultCallback,
        AccountListeners.StringCallback,
        CountryAreaDialog.OnCountrySelectedListener {

    public static final String LOG_TAG = "AccountRegisterFragment";
    /**
     * These keys serve two purposes. KEY_INIT_FROM_TAG carries the creation argument from
     * newInstance, and all three keys name the values written by onSaveInstanceState and read back
     * in onCreate.
     */
    private static final String KEY_INIT_FROM_TAG = "key_init_from_tag";
    private static final String KEY_IS_SHOW_BY_CLICK_NEXT = "key_is_show_by_click_next";
    private static final String KEY_COUNTRY_CODE = "key_country_code";

    /**
     * Compared with AccountInfo.countryCode in isValidAccount. Only for this code is a fixed
     * length of 11 digits enforced.
     */
    private static final String CHINA_MAINLAND_COUNTRY_CODE = "86";
    /**
     * Because submitRegister increments a counter before checking it with '>', the verify code row
     * first appears on the 11th non-empty submission in the same form.
     */
    private static final int MAX_INPUT_COUNT = 10;

    private ViewGroup editLayout;
    private EditText phoneEdit;
    private EditText emailEdit;
    private TextView errorHint;
    private TextView exchangeText;
    private View gapView;
    private LocalVerifyCodeLayout verifyCodeLayout;

    private TextView countryCodeView;
    private ViewGroup areaSelectLayout;
    private ViewGroup phoneLayout;
    private ViewGroup emailLayout;
    private ViewGroup exchangeLayout;
    private String initFromTag;
    /**
     * Holds digits only; every label adds the leading "+". Its source depends on the path: saved
     * state, getDefaultCountryCode on first launch, onString, or onCountrySelected. It reaches
     * AccountInfo only through onEditorDone.
     */
    private String countryCode;
    /**
     * These counters count non-empty submissions per form, whether or not the input was valid.
     * onShowAnimation resets them when the page is entered from a login page.
     */
    private int phoneInputCount = 0;
    private int emailInputCount = 0;
    /**
     * Set by isVerifyCodeNeeded whenever it returns true. It lets the next onShowAnimation skip
     * resetting the verify row once, after which it is cleared.
     */
    private boolean showByClickNext;
    /**
     * In-memory copy of the "register_type" preference, defaulting to 2 (phone). onShowAnimation
     * compares the two to detect that the form must be switched.
     */
    private int registerType = 2;

    public static AccountRegisterFragment newInstance(String tag) {
        AccountRegisterFragment fragment = new AccountRegisterFragment();
        Bundle args = new Bundle();
        // The tag is read back from these arguments in prepareStyle and again in
        // createContentView.
        args.putString(KEY_INIT_FROM_TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state. A fresh instance gets initFromTag from its
        // arguments and countryCode from bindViews.
        if (savedInstanceState != null) {
            initFromTag = savedInstanceState.getString(KEY_INIT_FROM_TAG);
            showByClickNext = savedInstanceState.getBoolean(KEY_IS_SHOW_BY_CLICK_NEXT);
            countryCode = savedInstanceState.getString(KEY_COUNTRY_CODE);
        }
    }

    @Override
    protected void prepareStyle() {
        style.hint = "";
        style.errorText = getLocalizedString(R.string.account_register_hint);
        // The numbers 8, 4 and 0 are the View.GONE, View.INVISIBLE and View.VISIBLE values.
        style.hiddenVisibility = 8;
        style.focusVisibility = 4;
        style.gravity = 5;
        style.tipVisibility = 4;
        style.loadingVisibility = 4;
        initFromTag = getArguments().getString(KEY_INIT_FROM_TAG);
        style.visibility = 0;
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        final ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.account_phone_login_ex, null);
        initFromTag = getArguments().getString(KEY_INIT_FROM_TAG);
        bindViews(contentView);
        // Makes this fragment the receiver of onResult for queryExistAccount. onFragmentShown
        // repeats the registration each time the page is shown again.
        AccountManager.getInstance().setAccountListener(this);
        // The region lookup runs only for this account type on first launch. Its answer arrives
        // asynchronously in onString, which maps the region to a calling code and updates the
        // label.
        if (getAccountType() == 2 && getAccountActivity().isFirstLaunch()) {
            RegisterManager.getInstance().setCountryListener(this);
            RegisterManager.getInstance().fetchCountryName();
        }

        notifyActivity();
        return contentView;
    }

    private void bindViews(View container) {
        phoneEdit = (EditText) container.findViewById(R.id.account_phone);
        emailEdit = (EditText) container.findViewById(R.id.account_email);
        bindEditorAction(phoneEdit);
        bindEditorAction(emailEdit);

        editLayout = (ViewGroup) container.findViewById(R.id.edit_layout);
        bindFocusOnTouch(editLayout, phoneEdit);

        exchangeText = (TextView) container.findViewById(R.id.account_exchange_text);
        gapView = container.findViewById(R.id.gap_view);
        errorHint = (TextView) container.findViewById(R.id.error_hint);

        countryCodeView = (TextView) container.findViewById(R.id.country_code);
        // On first launch the code comes from the system language. Otherwise the field keeps
        // whatever onCreate restored.
        if (getAccountActivity().isFirstLaunch()) {
            countryCode = getDefaultCountryCode();
        }
        countryCodeView.setText("+" + countryCode);
        areaSelectLayout = (ViewGroup) container.findViewById(R.id.account_area_select_layout);
        areaSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the dialog opens. The dialog is seeded with the
                // current code and reports the choice through onCountrySelected.
                ViewUtils.hideSoftInput(v);
                CountryAreaDialog countryAreaDialog = new CountryAreaDialog(
                        getContext(), countryCode);
                countryAreaDialog.setOnCountrySelectedListener(AccountRegisterFragment.this);
                countryAreaDialog.show();
                if (errorHint != null) {
                    errorHint.setVisibility(View.INVISIBLE);
                }
            }
        });
        phoneLayout = (ViewGroup) container.findViewById(R.id.edit_phone);
        emailLayout = (ViewGroup) container.findViewById(R.id.edit_email);
        exchangeLayout = (ViewGroup) container.findViewById(R.id.account_exchange_layout);
        exchangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLoginMode();
            }
        });

        verifyCodeLayout = (LocalVerifyCodeLayout) container.findViewById(R.id.account_local_verify_layout);
        bindEditorAction(verifyCodeLayout.getVerifyEdit());
        // Typing in any of the three fields hides a shown error, so the message never outlives the
        // input it refers to.
        hideOnTextChange(phoneEdit, errorHint);
        hideOnTextChange(emailEdit, errorHint);
        hideOnTextChange(verifyCodeLayout.getVerifyEdit(), errorHint);
        adjustPhoneEditMargin();
        // The layout starts in phone form, so only a stored email choice (1) needs the views
        // flipped here. The same steps as switchLoginMode are used, but without logging or
        // rewriting the preference.
        registerType = SharedPrefUtils.getPreferences(getContext()).getInt("register_type", 2);
        if (registerType == 1) {
            emailLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            emailEdit.requestFocus();
            ViewUtils.showSoftInput(emailEdit);
            exchangeText.setText(getLocalizedString(R.string.account_change_to_mobile));
            getAccountInfo().type = 1;
            getAccountInfo().userName = emailEdit.getText().toString().trim();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_INIT_FROM_TAG, initFromTag);
        outState.putBoolean(KEY_IS_SHOW_BY_CLICK_NEXT, showByClickNext);
        outState.putString(KEY_COUNTRY_CODE, countryCode);
    }

    @Override
    protected void bindFocusOnTouch(View container, final EditText target) {
        if (container == null || target == null) {
            return;
        }
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText focusedEdit = getAccountInfo().type == 2 ?
                        phoneEdit : emailEdit;
                if (!ViewUtils.isSoftInputShown(getActivity())) {
                    focusedEdit.requestFocus();
                    ViewUtils.showSoftInput(focusedEdit);
                }
                return true;
            }
        });
    }

    // Move the phone editing text to place the center of the screen.
    private void adjustPhoneEditMargin() {
        // The margin works out to half the free screen width minus the common horizontal margin,
        // but never less than the right edge of gapView. For example, a 1080 px screen, a 400 px
        // field and a 32 px margin give (1080 − 400) / 2 − 32 = 308. A gapView ending at 350 would
        // raise the margin to 350.
        phoneEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int phoneEditWidth = phoneEdit.getWidth();
                int containerMarginLeft = (int) ApplicationHolder.getApplicationContext().getResources()
                        .getDimension(R.dimen.common_horizontal_margin);
                int marginLeftOfCenter = ((int) ScreenUtils.getScreenWidth(ApplicationHolder.getApplicationContext()) - phoneEditWidth) / 2 - containerMarginLeft;
                int marginLeftOfStart = gapView.getRight();
                marginLeftOfCenter = Math.max(marginLeftOfCenter, marginLeftOfStart);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) phoneEdit.getLayoutParams();
                // requestLayout starts another layout pass, which fires this listener again.
                // Applying the margin only when it differs keeps that from repeating endlessly.
                if (layoutParams.leftMargin != marginLeftOfCenter) {
                    layoutParams.setMargins(marginLeftOfCenter, 0, 0, 0);
                    phoneEdit.requestLayout();
                }
            }
        });
    }

    @Override
    protected String getPageName() {
        return "tag_account_register";
    }

    public void switchLoginMode() {
        // Any AccountInfo.type other than 2 is treated as the email form, so this branch switches
        // back to phone. userName is refilled from the newly visible field so that AccountInfo
        // matches what is on screen.
        FlurryAnalytics.logEvent("login_switch_account");
        if (getAccountInfo().type == 2) {
            emailLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            emailEdit.requestFocus();
            ViewUtils.showSoftInput(emailEdit);
            exchangeText.setText(getLocalizedString(R.string.account_change_to_mobile));
            getAccountInfo().type = 1;
            registerType = 1;
            getAccountInfo().userName = emailEdit.getText().toString().trim();
            FlurryAnalytics.logEvent("login_switch_to_email");
        } else {
            emailLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneEdit.requestFocus();
            ViewUtils.showSoftInput(phoneEdit);
            getAccountInfo().type = 2;
            registerType = 2;
            exchangeText.setText(getLocalizedString(R.string.account_change_to_email));
            getAccountInfo().userName = phoneEdit.getText().toString().trim();
            FlurryAnalytics.logEvent("login_switch_to_phone");
        }
        // The choice is persisted so that bindViews and onShowAnimation restore the same form
        // later.
        SharedPrefUtils.getPreferences(getContext()).edit().putInt("register_type", registerType).apply();
        if (errorHint != null) {
            errorHint.setVisibility(View.INVISIBLE);
        }
        setAccountType(4);
        if (verifyCodeLayout != null) {
            // The verify row visibility is recomputed for the current mode. Calling
            // isVerifyCodeNeeded here can also set showByClickNext.
            verifyCodeLayout.setVisibility(isVerifyCodeNeeded() ? View.VISIBLE : View.GONE);
        }
        notifyActivity();
    }

    @Override
    void onClickNext() {
        // The event is logged before any validation, so it counts taps rather than accepted
        // submissions.
        FlurryAnalytics.logEvent("login_register");
        submitRegister();
    }

    /**
     * The check fails for empty input or any value UrlUtils does not accept as a positive integer.
     * The length is enforced only when AccountInfo.countryCode is "86": "12345678901" passes there
     * and "12345" fails, while "12345" passes under "1". The code is read from AccountInfo, so it
     * must have been synced by onEditorDone.
     */
    protected boolean isValidAccount(String account) {
        boolean isValid = true;
        if (TextUtils.isEmpty(account) || !UrlUtils.isPositiveInteger(account)) {
            isValid = false;
        } else {
            if (CHINA_MAINLAND_COUNTRY_CODE.equalsIgnoreCase(getAccountInfo().countryCode)) {
                isValid = account.length() == 11;
            }
        }

        return isValid;
    }

    /**
     * The counter checked follows getAccountType(): the phone counter when it is 2, the email
     * counter otherwise. A true result also sets showByClickNext.
     */
    private boolean isVerifyCodeNeeded() {
        boolean result = false;
        if (getAccountType() == 2) {
            if (phoneInputCount > MAX_INPUT_COUNT)
                result = true;
        } else {
            if (emailInputCount > MAX_INPUT_COUNT)
                result = true;
        }
        if (result)
            showByClickNext = true;
        return result;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResult(int queryType, boolean isRegistered, String errorHint) {
        setAccountType(4);
        if (queryType == 1) {
            if (accountListener == null)
                return;

            if (!isRegistered) {
                // The next page depends on the account type: phone registration continues to the
                // verify code page, and email goes straight to password entry.
                String fragmentTag = getAccountType() == 2 ?
                        "tag_account_verify_code" :
                        "tag_reg_input_pwd";
                accountListener.onResult(getPageName(), fragmentTag);

                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setPageType("Registerlogin")
                        .setDataType("ui")
                        .withModule("register")
                        .setEnableFlag(getAccountType() == 2 ? "phoneRegisterPage" :
                                "mailRegisterPage")
                );
            } else {
                showMessage(this.errorHint, getLocalizedString(R.string.account_has_existed_hint));
                // The analytics record includes the entered userName together with the shown
                // message.
                if (getAccountType() == 2) {
                    UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
                            .setPageType("Registerlogin")
                            .withModule("register")
                            .setEnableFlag("phoneRegisterPage")
                            .setOrigin("phoneRegError")
                            .setExtraData("account:" + getAccountInfo().userName + "手机" + getLocalizedString(R.string.account_has_existed_hint)));
                } else {
                    UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
                            .setPageType("Registerlogin")
                            .withModule("register")
                            .setEnableFlag("mailRegisterPage")
                            .setOrigin("mailRegError")
                            .setExtraData("account:" + getAccountInfo().userName + "邮箱" + getLocalizedString(R.string.account_has_existed_hint)));
                }
            }
        } else {
            showMessage(this.errorHint, errorHint);
        }
    }

    @Override
    public void onString(String result) {
        String countryCode = getCountryCodeByRegion(result);
        if (!TextUtils.isEmpty(countryCode)) {
            this.countryCode = countryCode;
        } else {
            this.countryCode = getDefaultCountryCode();
        }
        countryCodeView.setText("+" + this.countryCode);
        // Pushes the new code into AccountInfo.countryCode so that later validation uses it.
        if (getAccountInfo() != null) {
            onEditorDone();
        }
    }

    private String getDefaultCountryCode() {
        // Returns "1" for any system language other than "zh". For "zh", country "tw" gives "886"
        // and every other country gives "86".
        String countryCode = "1";
        if (AppEnvironment.getSystemLanguage().equalsIgnoreCase("zh")) {
            countryCode = AppEnvironment.country.equalsIgnoreCase("tw") ? "886" : "86";
        }
        return countryCode;
    }

    @Override
    public void onEditorDone() {
        AccountInfo info = getAccountInfo();
        if (info != null) {
            if (info.type == 2) {
                info.userName = phoneEdit.getText().toString().trim();
            } else {
                info.userName = emailEdit.getText().toString().trim();
            }
            info.countryCode = this.countryCode;
        }
        super.onEditorDone();
    }

    @Override
    public void onShowAnimation() {
        super.onShowAnimation();
        // A visible verify row is cleared on each showing, except once right after
        // isVerifyCodeNeeded fired.
        if (verifyCodeLayout != null && verifyCodeLayout.getVisibility() == View.VISIBLE && !showByClickNext) {
            verifyCodeLayout.reset();
        }
        showByClickNext = false;
        AccountInfo info = getAccountInfo();
        // Arriving from either login page while resumed wipes both fields, both counters and the
        // verify row, so the form starts empty.
        if (isResumed() && (TextUtils.equals(fromFragmentTag, "tag_multi_account_login") ||
                TextUtils.equals(fromFragmentTag, "tag_account_login")) && info != null) {
            if (phoneEdit != null) {
                phoneEdit.setText("");
            }
            if (emailEdit != null) {
                emailEdit.setText("");
            }
            emailInputCount = 0;
            phoneInputCount = 0;
            if (verifyCodeLayout != null) {
                verifyCodeLayout.setVisibility(View.GONE);
            }
        }
        // If the stored form differs from registerType, the form is switched once to match the
        // preference.
        int systemRegisterType = SharedPrefUtils.getPreferences(getContext()).getInt("register_type", 2);
        if (registerType != systemRegisterType) {
            switchLoginMode();
        }
    }

    @Override
    public void onFragmentShown() {
        super.onFragmentShown();
        AccountManager.getInstance().setAccountListener(this);
    }

    //Get the country code from the array.
    private String getCountryCodeByRegion(String region) {
        // Each array entry is read as "code,region" and the region is compared case-insensitively.
        // For example, an entry "86,CN" matched with "cn" returns "86". Returns null when region
        // is empty or no entry matches.
        if (!TextUtils.isEmpty(region)) {
            String[] countryCodeArray = ApplicationHolder.getApplicationContext().getResources()
                    .getStringArray(R.array.shortname_countrycode_map);
            for (String item : countryCodeArray) {
                String[] split = item.split(",");
                if (region.equalsIgnoreCase(split[1].trim())) {
                    return split[0].trim();
                }
            }
        }
        return null;
    }

    @Override
    public void onCountrySelected(String country, String countryCode) {

        // The label updates, and the event is logged, only for a non-empty code that differs from
        // the current one. The field and AccountInfo take the given value in every case.
        if (countryCodeView != null && !TextUtils.isEmpty(countryCode)) {
            if (!this.countryCode.equals(countryCode)) {
                FlurryAnalytics.logEvent("login_switch_country");
            }
            countryCodeView.setText("+" + countryCode);
        }
        this.countryCode = countryCode;
        onEditorDone();
    }

    public EditText getEmailEdit() {
        return emailEdit;
    }

    public EditText getPhoneEdit() {
        return phoneEdit;
    }

    public void showError(String message) {
        showMessage(errorHint, message);
    }

    private void submitRegister() {
        // The form is chosen with getAccountType(), while the validation branches below use
        // AccountInfo.type.
        String account = (getAccountType() == 2) ?
                getPhoneEdit().getText().toString().trim() : (getEmailEdit().getText().toString().trim());
        int accountType = getAccountInfo().type;
        // Only non-empty input counts as an attempt, as on the login page.
        if (!account.isEmpty()) {
            if (getAccountType() == 2) {
                phoneInputCount++;
            } else {
                emailInputCount++;
            }
        }
        // Checks run in a fixed order: empty input, then format (digits for phone,
        // UrlUtils.isEmail for email), then a wrong code in a visible verify row, then the first
        // crossing of the attempt limit. Only when none applies is the query sent. For example,
        // the 11th valid phone submission with the row hidden only reveals the row, and the 12th
        // needs a valid code.
        if (account.isEmpty()) {
            int id = accountType == 2 ? R.string.phone_login_empty_number_not_allowed :
                    R.string.mail_login_empty_number_not_allowed;
            showError(getResources().getString(id));
        } else if (!(accountType == 2 ? isValidAccount(account) : UrlUtils.isEmail(account))) {
            int id = accountType == 2 ? R.string.phone_login_invalid_number :
                    R.string.mail_login_invalid_number;
            showError(getResources().getString(id));

            if (getAccountType() == 2) {
                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
                        .setPageType("Registerlogin")
                        .withModule("register")
                        .setEnableFlag("phoneRegisterPage")
                        .setOrigin("phoneRegError")
                        .setExtraData("account:" + getAccountInfo().userName + "手机 格式不正确"));
            } else {
                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui")
                        .setPageType("Registerlogin")
                        .withModule("register")
                        .setEnableFlag("mailRegisterPage")
                        .setOrigin("mailRegError")
                        .setExtraData("account:" + getAccountInfo().userName + "邮箱 格式不正确"));
            }
        } else if (verifyCodeLayout.getVisibility() == View.VISIBLE && !verifyCodeLayout.isVerifyCodeValid()) {
            showError(getLocalizedString(R.string.account_common_wrong_verify_code));
        } else if (verifyCodeLayout.getVisibility() == View.GONE && isVerifyCodeNeeded()) {
            // The first time the attempt limit is passed, the code row shows and no query is sent.
            verifyCodeLayout.setVisibility(View.VISIBLE);
        } else {
            // userName is stored only on this path. setAccountType(0) marks the pending query, and
            // onResult sets the type back to 4 when the answer arrives.
            getAccountInfo().userName = account;
            AccountManager.getInstance().queryExistAccount(account, getAccountInfo().countryCode, getAccountType());
            setAccountType(0);
        }
    }
}
