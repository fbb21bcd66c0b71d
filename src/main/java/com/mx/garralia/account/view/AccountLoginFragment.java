/*
 * Drives the first login step, where the user enters a phone number or email, picks a country code
 * and taps Next to check whether the account exists. The input mode lives in AccountInfo.type (2
 * phone, 1 email) and is saved as the "register_type" preference, which initViews, switchLoginType
 * and onShowAnimation keep in step. onClickNext validates the input, may demand a local verify
 * code after repeated attempts, and calls AccountManager.queryExistAccount. The answer arrives in
 * onResult, which either passes control to the password page through accountListener or shows an
 * error. The country code comes from the locale default, from RegisterManager's lookup via
 * onString, or from CountryAreaDialog via onCountrySelected, and onEditorDone copies it with the
 * trimmed input into AccountInfo.
 */
package com.mx.garralia.account.view;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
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

public class AccountLoginFragment extends AbstractAccountBaseFragment implements AccountListeners.ResultCallback,
        AccountListeners.StringCallback, CountryAreaDialog.OnCountrySelectedListener {

    public final static String LOG_TAG = "AccountLoginFragment";
    private static final String CHINA_MAINLAND_COUNTRY_CODE = "86";
    private static final String KEY_COUNTRY_CODE = "key_country_code";
    private static final String KEY_INIT_FROM_TAG = "key_init_from_tag";
    private static final String KEY_IS_SHOW_BY_CLICK_NEXT = "key_is_show_by_click_next";
    /**
     * Number of Next clicks with a non-empty account allowed per mode before a verify code is
     * required; the check is strictly greater, so the eleventh such click triggers it.
     */
    private static final int MAX_INPUT_COUNT = 10;

    private ViewGroup phoneLayout;
    private ViewGroup emailLayout;
    private LocalVerifyCodeLayout verifyLayout;
    private ViewGroup exchangeLayout;
    private TextView exchangeText;
    private ViewGroup areaSelectLayout;
    private View gapView;
    private TextView countryCodeText;
    private ViewGroup editLayout;
    /**
     * Count Next clicks with non-empty input per mode, including input that later fails
     * validation; they are reset only in onShowAnimation when arriving from the multi-account
     * page.
     */
    private int phoneInputCount = 0;
    private int emailInputCount = 0;
    /**
     * Mirrors the "register_type" preference (1 email, 2 phone, default 2) so onShowAnimation can
     * detect a stored mode that differs from the current one.
     */
    private int registerType = 2;
    private String countryCode;
    /**
     * Cleared once the user picks a country by hand, so a later country-name lookup in onString
     * cannot overwrite that choice.
     */
    private boolean autoUpdateCountry = true;

    private TextView errorHint;
    private EditText phoneInput;
    private EditText emailInput;
    private String initFromTag;
    /**
     * Set when shouldShowVerifyCode reveals the verify layout, so the next onShowAnimation skips
     * refreshing the code just shown; onShowAnimation then clears it.
     */
    private boolean showByClickNext;
    String pendingAccount = "";
    String pendingCode = "";

    /**
     * Keeps the tag in the fragment arguments, where prepareStyle and createContentView read it
     * again after recreation.
     */
    public static AccountLoginFragment newInstance(String initFromTag){
        AccountLoginFragment fragment = new AccountLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_INIT_FROM_TAG, initFromTag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState wrote; on first creation the fields keep their
        // defaults and countryCode is filled in initViews.
        if (savedInstanceState != null) {
            initFromTag = savedInstanceState.getString(KEY_INIT_FROM_TAG);
            showByClickNext = savedInstanceState.getBoolean(KEY_IS_SHOW_BY_CLICK_NEXT);
            countryCode = savedInstanceState.getString(KEY_COUNTRY_CODE);
        }
    }

    @Override
    protected void prepareStyle() {
        this.style.hint = "";
        this.style.errorText = getLocalizedString(R.string.account_next_step_hint);
        this.style.errorVisibility = View.GONE;
        this.style.focusVisibility = View.VISIBLE;
        this.style.gravity = Gravity.RIGHT;
        this.style.tipVisibility = View.VISIBLE;
        this.style.hiddenVisibility = View.VISIBLE;
        this.style.loadingVisibility = View.VISIBLE;

        //切换账号进入的账号页面，显示一个后退菜单
        initFromTag = getArguments().getString(KEY_INIT_FROM_TAG);
        boolean isMultiAccount = "tag_multi_account_login".equalsIgnoreCase(initFromTag);
        // The back menu shows only when the tag matches "tag_multi_account_login" ignoring case;
        // any other tag, null included, hides it.
        this.style.visibility = isMultiAccount ? View.VISIBLE : View.INVISIBLE;
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.account_phone_login_ex, null);
        initFromTag = getArguments().getString(KEY_INIT_FROM_TAG);
        initViews(v);
        AccountManager.getInstance().setAccountListener(this);
        // The country lookup runs only on first launch in phone mode; its answer arrives in
        // onString, which may replace countryCode while autoUpdateCountry is still true.
        if (getAccountType() == 2 && getAccountActivity().isFirstLaunch())
        {
            RegisterManager.getInstance().setCountryListener(this);
            RegisterManager.getInstance().fetchCountryName();
        }
        notifyActivity();
        return v;
    }

    private void initViews(View v){
        phoneInput = v.findViewById(R.id.account_phone);
        emailInput = v.findViewById(R.id.account_email);
        bindEditorAction(phoneInput);
        bindEditorAction(emailInput);

        editLayout = v.findViewById(R.id.edit_layout);
        bindFocusOnTouch(editLayout, phoneInput);
        exchangeText = v.findViewById(R.id.account_exchange_text);
        gapView = v.findViewById(R.id.gap_view);
        errorHint = v.findViewById(R.id.error_hint);
        countryCodeText = v.findViewById(R.id.country_code);
        // Outside first launch countryCode keeps the value restored in onCreate.
        if (getAccountActivity().isFirstLaunch()){
            countryCode = getDefaultCountryCode();
        }
        countryCodeText.setText("+" + countryCode);
        areaSelectLayout = v.findViewById(R.id.account_area_select_layout);
        // Hides the keyboard and any error before the dialog opens on the current code; the choice
        // comes back through onCountrySelected.
        areaSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.hideSoftInput(view);
                CountryAreaDialog dialog = new CountryAreaDialog(getContext(), countryCode);
                dialog.setOnCountrySelectedListener(AccountLoginFragment.this);
                dialog.show();
                if (errorHint != null) {
                    errorHint.setVisibility(View.INVISIBLE);
                }
            }
        });

        phoneLayout = (ViewGroup) v.findViewById(R.id.edit_phone);
        emailLayout = (ViewGroup) v.findViewById(R.id.edit_email);

        exchangeLayout = v.findViewById(R.id.account_exchange_layout);
        exchangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchLoginType();
            }
        });

        verifyLayout = v.findViewById(R.id.account_local_verify_layout);
        bindEditorAction(verifyLayout.getVerifyEdit());
        hideOnTextChange(phoneInput, errorHint);
        hideOnTextChange(emailInput, errorHint);
        hideOnTextChange(verifyLayout.getVerifyEdit(), errorHint);

        // Must run after phoneInput and gapView are found, since the listener reads both.
        setupLayoutListener();

        SharedPreferences preferences = SharedPrefUtils.getPreferences(getContext());
        // A stored 1 switches the form to email without logging or re-saving the preference; any
        // other value leaves the inflated layout as it is.
        registerType = preferences.getInt("register_type", 2);
        if (registerType == 1) {
            emailLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            emailInput.requestFocus();
            ViewUtils.showSoftInput(emailInput);
            exchangeText.setText(getLocalizedString(R.string.account_change_to_mobile));
            getAccountInfo().type = 1;
            getAccountInfo().userName = emailInput.getText().toString().trim();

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
	protected void bindFocusOnTouch(View editLayout, final EditText editText)
	{
        if (editLayout == null || editText == null)
            return;

        editLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Picks the field for the current AccountInfo.type rather than the editText
                // argument, which is only null-checked; the keyboard is raised only when hidden,
                // and returning true consumes the touch.
                EditText uiText = emailInput;
                if (getAccountInfo().type == 2) {
                    uiText = phoneInput;
                }
                if (!ViewUtils.isSoftInputShown(getActivity())){
                    uiText.requestFocus();
                    ViewUtils.showSoftInput(uiText);
                }
                return true;
            }
        });
	}
	
	// Centers the phone input on screen, keeping it right of the gap view
	private void setupLayoutListener()
	{
		// One-shot listener: it runs once widths and positions are known after layout, then
		// removes itself.
		phoneInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			@Override
			public void onGlobalLayout()
			{
				// Example: screen 1080, field width 400, common margin 40 gives (1080 - 400) / 2 -
				// 40 = 300; with gapView's right edge at 200 the left margin stays 300.
				int contentWidth = phoneInput.getWidth();
				int common_horizontal_margin = 
						(int) ApplicationHolder.getApplicationContext().getResources().getDimension(R.dimen.common_horizontal_margin);
				
				int gapViewRight = gapView.getRight();
				int maxHorizontalMargin = 
						((int) ScreenUtils.getScreenWidth(ApplicationHolder.getApplicationContext()) - contentWidth) / 2 - common_horizontal_margin;
				
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) phoneInput.getLayoutParams();
				
				maxHorizontalMargin = Math.max(maxHorizontalMargin, gapViewRight);
				layoutParams.setMargins(maxHorizontalMargin, 0, 0, 0);
				
				// Uses the field's current left edge, not the new margin; with left 260 and gap
				// right 200 the width grows by 120 to 520, and a left edge before the gap adds
				// nothing.
				int diameter = Math.max((phoneInput.getLeft() - gapViewRight) * 2, 0);
				int left = contentWidth + diameter;
				phoneInput.setWidth(left);
				
				// Before API 16 only the older removeGlobalOnLayoutListener name exists.
				if (Build.VERSION.SDK_INT < 16)
					phoneInput.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else
					phoneInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}
	
	@Override
	protected String getPageName()
	{
		return "tag_account_login";
	}
	
	/**
	 * Toggles on AccountInfo.type, not registerType: 2 becomes email (1) and any other value
	 * becomes phone (2). Each branch focuses the newly shown field, raises the keyboard and takes
	 * userName from that field's trimmed text.
	 */
	public void switchLoginType()
	{
		FlurryAnalytics.logEvent("login_switch_account");
        int visibility;
		if (getAccountInfo().type == 2)
		{
			emailLayout.setVisibility(View.VISIBLE);
			phoneLayout.setVisibility(View.GONE);
			emailInput.requestFocus();
            ViewUtils.showSoftInput(emailInput);
            exchangeText.setText(getLocalizedString(R.string.account_change_to_mobile));

			getAccountInfo().type = 1;
			registerType = 1;
			getAccountInfo().userName = emailInput.getText().toString().trim();
			FlurryAnalytics.logEvent("login_switch_to_email");
		}
		else
		{
			emailLayout.setVisibility(View.GONE);
			phoneLayout.setVisibility(View.VISIBLE);
			phoneInput.requestFocus();
            ViewUtils.showSoftInput(phoneInput);
			getAccountInfo().type = 2;
			registerType = 2;
            exchangeText.setText(getLocalizedString(R.string.account_change_to_email));
			getAccountInfo().userName = phoneInput.getText().toString().trim();
			// The earlier listener already removed itself, so a new one measures the phone field
			// again on the next layout now that its form is visible.
			setupLayoutListener();
			FlurryAnalytics.logEvent("login_switch_to_phone");
		}
		// Persists the mode that initViews and onShowAnimation later read back.
		SharedPrefUtils.getPreferences(getContext()).edit().putInt("register_type", registerType).apply();
		
        if (errorHint != null) {
            errorHint.setVisibility(View.INVISIBLE);
        }

        setAccountType(4);

        if (verifyLayout != null) {
            // The counters are per mode, so switching can show or hide the verify code depending
            // on the new mode's count.
            visibility = shouldShowVerifyCode() ? View.VISIBLE : View.GONE;
            verifyLayout.setVisibility(visibility);
        }
		notifyActivity();
	}

	@Override
	void onClickNext() {
        String accountText;
        // Chooses the field by getAccountType(), while the validation below branches on
        // AccountInfo.type.
        if (getAccountType() == 2) {
            accountText = phoneInput.getText().toString().trim();
        } else {
            accountText = emailInput.getText().toString().trim();
        }
        // Counting happens before validation, so empty input is never counted but malformed input
        // is.
        if (!TextUtils.isEmpty(accountText)) {
            if (getAccountType() == 2) {
                phoneInputCount++;
            } else {
                emailInputCount++;
            }
        }
        int errorMsgId;
        int type = getAccountInfo().type;
        if (TextUtils.isEmpty(accountText)) {
            errorMsgId = type == 2 ? R.string.phone_login_empty_number_not_allowed : R.string.mail_login_empty_number_not_allowed;
            showMessage(errorHint, getLocalizedString(errorMsgId));
        } else if (type == 2 ? !isValidPhoneNumber(accountText) : !UrlUtils.isEmail(accountText)) {
            errorMsgId = type == 2 ? R.string.phone_login_invalid_number : R.string.mail_login_invalid_number;
            showMessage(errorHint, getLocalizedString(errorMsgId));
            if (type == 2) {
                UeipAnalytics.getInstance().sendEvent(EventBuilder.create()
                        .setPageType("Registerlogin")
                        .setDataType("ui")
                        .withModule("login")
                        .setEnableFlag("phoneLoginPage")
                        .setOrigin("phoneLoginError")
                        .setExtraData(getAccountInfo().userName + "手机 账号格式不正确"));
            } else {
                UeipAnalytics.getInstance().sendEvent(EventBuilder.create()
                        .setPageType("Registerlogin")
                        .setDataType("ui")
                        .withModule("login")
                        .setEnableFlag("mailLoginPage")
                        .setOrigin("mailLoginError")
                        .setExtraData(getAccountInfo().userName + "邮箱 账号格式不正确"));
            }
        } else if (verifyLayout != null && verifyLayout.getVisibility() == View.VISIBLE && !verifyLayout.isVerifyCodeValid()) {
            showMessage(errorHint, getLocalizedString(R.string.account_common_wrong_verify_code));
        } else {
            // The first time the limit is passed, the layout appears and this click returns
            // without querying. Example: on the eleventh non-empty phone click phoneInputCount is
            // 11 > 10, so the code shows and nothing is sent.
            if (verifyLayout != null && verifyLayout.getVisibility() == View.GONE) {
                boolean showVerifyCode = shouldShowVerifyCode();
                verifyLayout.setVisibility(showVerifyCode ? View.VISIBLE : View.GONE);
                if (showVerifyCode) {
                    return;
                }
            }
            FlurryAnalytics.logEvent("login_check_next");
            // Sends AccountInfo.countryCode, which onEditorDone keeps equal to the shown code; the
            // answer comes back asynchronously in onResult.
            AccountManager.getInstance().queryExistAccount(accountText, getAccountInfo().countryCode, getAccountType());
            setAccountType(0);
            ViewUtils.hideSoftInput(errorHint);
        }
	}

    protected boolean isValidPhoneNumber(String phoneNumber){
        boolean result = true;

        // Example: with country code "86", a ten-digit number that passes UrlUtils.isPhoneNumber
        // is still rejected; other codes need only the UrlUtils check.
        if (TextUtils.isEmpty(phoneNumber) || !UrlUtils.isPhoneNumber(phoneNumber)) {
            result = false;
        } else if (CHINA_MAINLAND_COUNTRY_CODE.equalsIgnoreCase(getAccountInfo().countryCode)
                && phoneNumber.length() != 11) {
                    result = false;
        }
        return result;
    }

    /**
     * Compares the counter of the mode getAccountType() reports; a true result also sets
     * showByClickNext as a side effect.
     */
    private boolean shouldShowVerifyCode() {
        boolean shouldShow = false;
        if (getAccountType() == 2) {
            if (phoneInputCount > MAX_INPUT_COUNT) {
                shouldShow = true;
            }
        } else {
            if (emailInputCount > MAX_INPUT_COUNT) {
                shouldShow = true;
            }
        }
        if (shouldShow) {
            showByClickNext = true;
        }
        return shouldShow;
    }

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onResult(int ls_ret, boolean exists, String code)
	{
		// Runs before every branch below, whatever the outcome.
		setAccountType(4);
		// Only ls_ret 1 reads exists; any other value shows code itself as the error text. When
		// accountListener is null, a successful result shows nothing.
		if (ls_ret == 1)
		{
			if (accountListener != null)
			{
				if (exists)
                {
					// The listener moves on to the password page, given this page's name as the
					// source.
					accountListener.onResult(getPageName(), "tag_account_input_pwd");
					UeipAnalytics.getInstance().sendEvent(EventBuilder.create()
									.setPageType("Registerlogin")
									.setDataType("ui")
									.withModule("login")
									.setEnableFlag(getAccountType() == 2 ? "phoneLoginPage" : "mailLoginPage"));
                }
				else
				{
                    int errorMsgId = getAccountType() == 2 ? R.string.account_number_not_exist_hint : R.string.account_email_not_exist_hint;
                    showMessage(errorHint, getLocalizedString(errorMsgId));
					if (getAccountType() == 2)
					{
						UeipAnalytics.getInstance().sendEvent(EventBuilder.create()
								.setPageType("Registerlogin")
								.setDataType("ui")
								.withModule("login")
								.setEnableFlag("phoneLoginPage")
								.setOrigin("phoneLoginError")
								.setExtraData(getAccountInfo().userName + ":手机 没有注册"));
					}
					else
					{
						UeipAnalytics.getInstance().sendEvent(EventBuilder.create()
								.setPageType("Registerlogin")
								.setDataType("ui")
								.withModule("login")
								.setEnableFlag("mailLoginPage")
								.setOrigin("mailLoginError")
								.setExtraData(getAccountInfo().userName + ":邮箱 没有注册"));
					}
				}
			}
		}
        else
        {
            showMessage(errorHint, code);
		}
	}

	@Override
	public void onString(String str)
	{
		// Ignored once the user has chosen a country by hand.
		if (autoUpdateCountry)
		{
			// An unknown or empty name falls back to the locale default rather than keeping the
			// previous code.
			String countryCode = getCountryCodeByName(str);
			if (!TextUtils.isEmpty(countryCode))
			{
				this.countryCode = countryCode;
			} else {
                this.countryCode = getDefaultCountryCode();
            }
			countryCodeText.setText("+" + this.countryCode);
			// Guards onEditorDone, which throws when AccountInfo is null.
			if (getAccountInfo() != null)
			{
				onEditorDone();
			}
		}
	}

    /**
     * Language "zh" with country "tw" gives 886, other "zh" gives 86, and any other language gives
     * 1; both comparisons ignore case.
     */
    private String getDefaultCountryCode() {
        String language = AppEnvironment.getSystemLanguage();
        if (language.equalsIgnoreCase("zh") ) {
            if (AppEnvironment.country.equalsIgnoreCase("tw")) {
                return "886";
            } else {
                return "86";
            }
        }
        return "1";
    }

	@Override           
	public void  onEditorDone()
	{
		AccountInfo accountInfo = getAccountInfo();
		if (accountInfo == null){
			throw new IllegalArgumentException(getPageName() + " + updateAccountData, accountInfo is null");
		}
		// Reads the field that matches AccountInfo.type, so switching modes changes which input
		// becomes userName.
		if (accountInfo.type == 2)
		{
			accountInfo.userName = phoneInput.getText().toString().trim();
		}
		else
		{
			accountInfo.userName = emailInput.getText().toString().trim();
		}
		accountInfo.countryCode = countryCode;

		// Runs after userName and countryCode are set, so the base class sees the updated
		// AccountInfo.
		super.onEditorDone();
	}

    @Override
    public void onShowAnimation() {
        super.onShowAnimation();
        if (verifyLayout != null && verifyLayout.getVisibility() == View.VISIBLE) {
            // A verify code already on screen is refreshed when the page shows again, but not
            // right after onClickNext revealed it.
            if (!showByClickNext) {
                verifyLayout.refreshCode();
            }
        }
        showByClickNext = false;
        AccountInfo accountInfo = getAccountInfo();
        // Arriving from the multi-account page while resumed starts a clean form: both inputs
        // emptied, counters zeroed, verify code hidden.
        if (isResumed() && TextUtils.equals(fromFragmentTag, "tag_multi_account_login") && accountInfo != null) {
            if (phoneInput != null) {
                phoneInput.setText("");
            }
            if (emailInput != null) {
                emailInput.setText("");
            }
            emailInputCount = 0;
            phoneInputCount = 0;
            if (verifyLayout != null) {
                verifyLayout.setVisibility(View.GONE);
            }
        }

        SharedPreferences preferences = SharedPrefUtils.getPreferences(getContext());
        int userRegisterType = preferences.getInt("register_type", 2);
        // If the stored mode changed while this page was away, switchLoginType toggles the form;
        // it flips on AccountInfo.type, so the result matches the preference only when that type
        // agrees with registerType.
        if (registerType != userRegisterType) {
            this.switchLoginType();
        }
    }

	@Override
	public void onFragmentShown()
	{
		super.onFragmentShown();
		// Registers this page as the AccountManager listener each time it is shown, not only in
		// createContentView.
		AccountManager.getInstance().setAccountListener(this);
	}

	/**
	 * Each resource entry is split on commas, with field 0 the code and field 1 the name, both
	 * trimmed; names match ignoring case, the first match wins, and null comes back when nothing
	 * matches or the name is empty.
	 */
	private String getCountryCodeByName(String countryName){
		if (!TextUtils.isEmpty(countryName))
		{
			String[] array = ApplicationHolder.getApplicationContext().getResources().getStringArray(R.array.shortname_countrycode_map);

			for (String item: array) {
				String[] items = item.split(",");
				if (countryName.equalsIgnoreCase(items[1].trim())) {
					return items[0].trim();
				}
			}
		}
		return null;
    }

	@Override
	public void onCountrySelected(String countryName, String countryCode) {
		// An empty code or missing label leaves autoUpdateCountry and the label unchanged, yet
		// countryCode is still overwritten and passed to AccountInfo below.
		if (countryCodeText != null && !TextUtils.isEmpty(countryCode)) {
			autoUpdateCountry = false;
			// The event is logged only when the code actually changes.
			if (!this.countryCode.equals(countryCode)) {
				FlurryAnalytics.logEvent("login_switch_country");
			}
			countryCodeText.setText("+" + countryCode);
		} 
		this.countryCode = countryCode;
		onEditorDone();
	}

}
