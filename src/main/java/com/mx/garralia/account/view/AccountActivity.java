/*
 * Hosts the sign-in flow shown before the browser. When the user is already logged in, or
 * auto-login applies, it goes straight to MxBrowserActivity and finishes; otherwise it inflates a
 * phone or tablet layout and swaps account fragments inside main_container. Fragments call
 * onResult to move forward, which hides the old page, shows or creates the new one by tag and
 * pushes the page being left onto fragmentStack; the back key and the toolbar arrow pop that stack
 * through applyWindowFlags. After each switch refreshFragmentState copies the current fragment's
 * StyleConfig onto the shared toolbar, next button and bottom views, and the current fragment, the
 * stack and accountInfo survive recreation through onSaveInstanceState and initAccountFlow.
 */
package com.mx.garralia.account.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.LoginCallback;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.quickdial.applications.repo.AppRepoDelegate;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.statistics2.StatisticsManager;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.garralia.statistics.StatisticTask;
import com.mx.garralia.update.UpdateManager;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.ProgressWheel;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.view.ViewUtils;
import com.mx.melvirex.PushManager;

import hugo.weaving.DebugLog;

import java.util.Stack;

/**
 * Serves as click listener for the two SNS image buttons, as the LoginCallback that fragments
 * report to with a from/to page pair, and as the SNS dialog's listener, which leaves for the
 * browser on success.
 */
public class AccountActivity extends MxActivity implements View.OnClickListener, LoginCallback,
        AccountWebViewDialog.SnsLoginListener {
    private static final String TAG = "AccountActivity";

    /**
     * Bundle keys under which onSaveInstanceState stores the current fragment, the page-name stack
     * and the account info; initAccountFlow reads them back when the activity is recreated.
     */
    private static final String DATA_CURRENT_FRAGMENT = "current_fragment";
    private static final String DATA_FRAGMENT_STACK = "fragment_stack";
    private static final String DATA_ACCOUNT_INFO = "account_info";

    /**
     * Shared chrome that refreshFragmentState drives from each fragment's StyleConfig; these stay
     * null on the logged-in path because setupViews is not called there, which is why the setters
     * below null-check them.
     */
    private Button nextButton;
    private MxToolBar toolBar;
    private View guestLoginView;
    private View guestHintView;
    private TextView qrLoginText;
    private ViewGroup bottomContainer;
    private ViewGroup rootLayout;
    private TextView signInText;

    private ImageView qqOrTwitterButton;
    private ImageView sinaOrFacebookButton;
    private ProgressWheel progressWheel;

    /**
     * The fragment now visible in main_container. fragmentStack holds page names: its first entry
     * is the initial page, and each forward switch pushes the name of the page being left. Its top
     * therefore names the page back navigation returns to, and a size above one means there is
     * somewhere to go back to. Back lookups pass these names to findFragmentByTag, so they only
     * work when each page name equals the tag its fragment was added with.
     */
    private AbstractAccountBaseFragment currentFragment;
    // Stack for the fragment back stack
    private Stack<String> fragmentStack = new Stack<>();
    /**
     * Exposed through getAccountInfo; created as AccountInfo(2) on a fresh start, restored from
     * the bundle after recreation, and set to type 2 again by registerAccount.
     */
    private AccountInfo accountInfo;

    /**
     * True when onCreate got no saved state; it gates one-time setup and the building of the
     * initial page, and fragments can read it through isFirstLaunch.
     */
    private boolean firstLaunch = true;

    @Override
    @DebugLog
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher MAIN intent arriving while this activity is not the root of its task means
        // the task already has activities below it, so this extra instance closes instead of
        // starting a second flow.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            finish();
            return;
        }

        // Set before initAccountFlow, which uses it to choose between first-time setup and
        // restoring fragment state from the bundle.
        firstLaunch = (savedInstanceState == null);
        initAccountFlow(savedInstanceState);
        PushManager.getInstance().onAppOpen(this);
    }

    /**
     * Leaves the account flow: starts the browser activity and finishes this one so back does not
     * return here.
     */
    private void openBrowser() {
        Intent intent = new Intent(AccountActivity.this, MxBrowserActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Binds the shared views and their listeners; it must run after setContentView, and
     * refreshFragmentState and the public setters depend on the fields it fills.
     */
    private void setupViews() {
        setupRootClickListener();

        toolBar = (MxToolBar) findViewById(R.id.toolbar);
        toolBar.initViews();
        toolBar.getNavigationView().setImageResource(R.drawable.account_toolbar_back_icon);
        toolBar.setPadding(0,
                getResources().getDimensionPixelSize(R.dimen.top_margin_left_or_right), 0, 0);

        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next runs the current fragment's hooks in a fixed order: onFragmentShown via
                // submitCurrentFragment, then onEditorDone, then onClickNext.
                submitCurrentFragment();
                if (currentFragment != null) {
                    currentFragment.onEditorDone();

                    // After a restore firstLaunch is false; the first tap on next sets it back to
                    // true, which isFirstLaunch then reports.
                    if (!firstLaunch) {
                        firstLaunch = true;
                    }

                    currentFragment.onClickNext();
                }
            }
        });

        signInText = (TextView) findViewById(R.id.sign_in_text);
        signInText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerAccount();
            }
        });

        qrLoginText = (TextView) findViewById(R.id.qr_login_text);
        qrLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQrLogin();
            }
        });

        guestLoginView = findViewById(R.id.account_guest_login);
        guestLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the guest login in AccountManager, then moves from the login page to the
                // guest page; on any other page the switch is skipped but the login call and the
                // analytics still run.
                AccountManager.getInstance().startGuestLogin();
                handleGuestLogin();
                FlurryAnalytics.logEvent("login_use_guest_login");
                UeipAnalytics.getInstance().sendEvent(EventBuilder
                        .create()
                        .setDataType("ui")
                        .setPageType("Registerlogin")
                        .withModule("guest")
                        .setEnableFlag("loginPage"));
            }
        });

        guestHintView = findViewById(R.id.guest_hint);

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back arrow navigates only when an earlier page is on the stack; on
                // the bottom page it does nothing, whereas the system back key then closes the
                // app.
                if (fragmentStack != null && fragmentStack.size() > 1) {
                    applyWindowFlags();
                }
            }
        });

        bottomContainer = (ViewGroup) findViewById(R.id.account_bottom);
        progressWheel = (ProgressWheel) findViewById(R.id.account_progressbar);
        qqOrTwitterButton = (ImageView) findViewById(R.id.sns_qq_or_twitter);
        qqOrTwitterButton.setOnClickListener(this);
        sinaOrFacebookButton = (ImageView) findViewById(R.id.sns_sina_or_facebook);
        sinaOrFacebookButton.setOnClickListener(this);
    }

    /**
     * Reports a login-to-guest transition through onResult, the same entry point fragments use,
     * and only when the visible page is the login page.
     */
    private void handleGuestLogin() {
        if (currentFragment != null && "tag_account_login".equals(currentFragment.getPageName())) {
            onResult(currentFragment.getPageName(), "tag_account_guest");
        }
    }

    private void startQrLogin() {
        // The analytics flag separates the single-account login page from every other page, which
        // is reported as the account list page.
        String pageName = currentFragment instanceof AccountLoginFragment ? "loginPage" : "accListPage";
        UeipAnalytics.getInstance().sendEvent(EventBuilder
                .create()
                .setDataType("ui")
                .setPageType("Registerlogin")
                .withModule("qrcodelogin")
                .setEnableFlag(pageName));
        FlurryAnalytics.logEvent("login_scan_qr_code");
        final Intent intent = new Intent(AccountActivity.this, MxQRcodeCaptureActivity.class);
        // Request code 100; onActivityResult reacts to a result code of 100 by opening the
        // browser.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is stored while no fragment is shown, as on the logged-in or auto-login paths,
        // so a later restore finds none of the three keys.
        if (currentFragment != null) {
            getSupportFragmentManager().putFragment(outState, DATA_CURRENT_FRAGMENT, currentFragment);
            outState.putStringArray(DATA_FRAGMENT_STACK, fragmentStack.toArray(new String[0]));
            outState.putParcelable(DATA_ACCOUNT_INFO, accountInfo);
        }
    }

    private void showInitialFragment() {
        // Only a fresh start builds the first page; after recreation the fragment manager brings
        // the added fragments back and initAccountFlow reattaches currentFragment from the bundle.
        if (firstLaunch) {
            String fragmentTag;
            // Any stored account, even a single one since hasMultiAccounts tests size > 0, opens
            // the account list; otherwise auto-login may skip the flow entirely, and failing that
            // the login page is shown.
            if (hasMultiAccounts()) {
                currentFragment = new MultiAccountFragment();
                fragmentTag = "tag_multi_account_login";
            } else {
                if (AccountManager.getInstance().shouldAutoLogin(this)) {
                    AccountManager.getInstance().autoLogin();
                    openBrowser();
                    // Returns before any fragment is added or pushed, so currentFragment stays
                    // null and the following refreshFragmentState does nothing.
                    return;
                }

                currentFragment = AccountLoginFragment.newInstance(null);
                fragmentTag = "tag_account_login";
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, currentFragment, fragmentTag)
                    .show(currentFragment)
                    .commitAllowingStateLoss();

            // The initial page becomes the stack's bottom entry; each back path in this class
            // requires more than one entry, so it is never popped.
            fragmentStack.push(currentFragment.getPageName());
        }
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * Copies the current fragment's StyleConfig onto the shared views: visibility to the toolbar,
     * errorText to the next button's label, hint to the toolbar title, hiddenVisibility to the
     * bottom bar, focusVisibility and gravity to the QR text, tipVisibility to the guest entry,
     * errorVisibility to the guest hint and loadingVisibility to the sign-in text. A null config
     * leaves the views as they were.
     */
    private void refreshFragmentState() {
        if (currentFragment != null) {
            AbstractAccountBaseFragment.StyleConfig config = currentFragment.getStyle();
            if (config != null) {
                setToolbarVisibility(config.visibility);
                nextButton.setText(config.errorText);
                setToolbarTitle(config.hint);
                setBottomVisibility(config.hiddenVisibility);
                setQrLoginVisibility(config.focusVisibility);
                setQrLoginGravity(config.gravity);
                setGuestLoginVisibility(config.tipVisibility);
                setGuestHintVisibility(config.errorVisibility);
                setSignInVisibility(config.loadingVisibility);
            }
        }
    }

    /**
     * Performs one step of back navigation: hides the progress wheel, logs a return event for the
     * page being left, slides the page named on top of the stack back in, pops that entry and
     * restyles the chrome. Example: with stack [login, login] and register showing, the top name
     * login is found, login is shown and register hidden, the stack becomes [login] and login's
     * fromTag becomes tag_account_register. If either fragment is null only the wheel is hidden.
     */
    public void applyWindowFlags() {
        setProgressVisibility(View.INVISIBLE);
        AbstractAccountBaseFragment lastFragment = getCurrentFragment();
        if (lastFragment != null && currentFragment != null) {
            String eventPageType = "";
            // Maps the page being left to an analytics page type; account type 2 picks the phone
            // variant and any other type the mail one, and unlisted pages send an empty flag.
            switch (currentFragment.getPageName()) {
                case "tag_account_login":
                    eventPageType = currentFragment.getAccountType() == 2 ?
                            "phoneLoginPage" : "mailLoginPage";
                    break;
                case "tag_account_input_pwd":
                    eventPageType = currentFragment.getAccountType() == 2 ?
                            "phoneLoginPwdPage" : "mailLoginPwdPage";
                    break;
                case "tag_account_register":
                    eventPageType = currentFragment.getAccountType() == 2 ?
                            "phoneRegisterPage" : "mailRegisterPage";
                    break;
                case "tag_account_verify_code":
                    eventPageType = getCurrentFragment().getPageName() == "tag_account_register" ?
                            "regPhoneVerfiCodePage" : "forgetPwdPage1";
                    break;
                case "tag_reset_password":
                    eventPageType = "forgetPwdPage2";
                    break;
                case "tag_reg_input_pwd":
                    eventPageType = "regPwdPage";
                    break;
                case "tag_account_guest":
                    eventPageType = "guestPage";
                    break;
                default:
                    break;
            }
            UeipAnalytics.getInstance().sendEvent(EventBuilder
                    .create()
                    .setDataType("ui")
                    .setPageType("Registerlogin")
                    .withModule("return")
                    .setEnableFlag(eventPageType));

            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            // Uses the platform slide-in-left/slide-out-right pair, the reverse direction of the
            // forward animation in switchFragment.
            t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            t.show(lastFragment).hide(currentFragment).commitAllowingStateLoss();
            String fromTag = currentFragment.getPageName();
            currentFragment = lastFragment;
            // The page returned to learns which page it came back from, just as a forward switch
            // tells the new page where it came from.
            currentFragment.setFromTag(fromTag);
            // remove last tag
            fragmentStack.pop();

            refreshFragmentState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != currentFragment && null != currentFragment.getAccountInfo()) {
            currentFragment.onEditorDone();
        }
    }

    @Override
    @DebugLog
    protected void onResume() {
        super.onResume();

        // Devices that are not phones get SCREEN_ORIENTATION_UNSPECIFIED, letting the system
        // choose the orientation.
        if (!AppEnvironment.getInstance().isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // From API 23 the status bar is made translucent on every resume; older versions keep the
        // default window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Replays the fragment's show animation and reapplies its style, which also covers a
        // fragment reattached after recreation.
        if (currentFragment != null) {
            currentFragment.onShowAnimation();
            refreshFragmentState();
        }
        // When StatisticTask.shouldSendToday allows it, a job delayed by 5000 ms runs a
        // StatisticTask and sends a global enter event carrying the first install time, last
        // update time, AppEnvironment.metaChannelId and the app signature.
        if (StatisticTask.shouldSendToday(this)) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtils.warn(TAG, "STAT_OPEN_ONLINE delayed ThreadInfo="
                            + Thread.currentThread() + ";after channelId="
                            + AppEnvironment.channelId);
                    TaskManager
                            .getInstance()
                            .executeTask(
                                    new StatisticTask(ApplicationHolder.getApplicationContext(),
                                            getHandler(),
                                            8388611));
                    UeipAnalytics.getInstance()
                            .sendEvent(EventBuilder
                                    .create()
                                    .withPageType("global")
                                    .withModule("enter")
                                    .withDataType("ui")
                                    .addDataField("first_install_time",
                                            AppEnvironment.firstInstallTime + "")
                                    .addDataField("last_update_time",
                                            AppEnvironment.lastUpdateTime + "")
                                    .addDataField("current_apk_channelid",
                                            AppEnvironment.metaChannelId)
                                    .addDataField("signature",
                                            AppUtils.getAppSignature()));
                }
            }, 5 * 1000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the welcome_shape window background after each configuration change delivered
        // to this activity.
        getWindow().setBackgroundDrawableResource(R.drawable.welcome_shape);
    }

    @Override
    public boolean isRotationSettingEnabled() {
        return false;
    }

    private void setupRootClickListener() {
        rootLayout = (ViewGroup) findViewById(R.id.root_layout);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideSoftInput(getWindow().getDecorView());
            }
        });
    }

    /**
     * True when at least one account is stored.
     */
    private boolean hasMultiAccounts() {
        return AccountManager.getInstance().getAccounts().size() > 0;
    }

    @Override
    public void onResult(String fromTag, String toTag) {
        switchFragment(fromTag, toTag);
    }

    private void switchFragment(String fromTag, String toTag) {
        // Requests arriving while the current fragment is not resumed are dropped; with no current
        // fragment the switch goes ahead.
        if (currentFragment != null && !currentFragment.isResumed()) {
            return;
        }

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Forward moves slide in from the right and out to the left, opposite to applyWindowFlags.
        t.setCustomAnimations(
                R.anim.account_slide_in_right,
                R.anim.account_slide_out_left);

        Fragment lastFragment = getSupportFragmentManager().findFragmentByTag(fromTag);
        Fragment fragmentToShow = getSupportFragmentManager().findFragmentByTag(toTag);
        // A missing target is created and added inside this same transaction; an existing
        // verify-code page is set to register or recovery depending on the page it was reached
        // from, and other existing pages are reused unchanged.
        if (fragmentToShow == null) {
            fragmentToShow = createFragmentByTag(t, fromTag, toTag);
        } else {
            if (fragmentToShow instanceof VerifyCodeFragment) {
                VerifyCodeFragment vf = (VerifyCodeFragment) fragmentToShow;
                if (fromTag.equalsIgnoreCase("tag_account_register")) {
                    vf.setVerifyType("register");
                } else if (fromTag.equalsIgnoreCase("tag_account_input_pwd")) {
                    vf.setVerifyType("recovery");
                }
            }
        }

        // The transaction is committed only when both the old and new page exist; an unknown from
        // tag, or a target createFragmentByTag could not build, leaves everything unchanged,
        // including any fragment it added to the uncommitted transaction.
        if (lastFragment != null && fragmentToShow != null) {
            t.show(fragmentToShow).hide(lastFragment).commitAllowingStateLoss();
            if (fragmentToShow instanceof AbstractAccountBaseFragment) {

                // The page being left is pushed before currentFragment changes, which is what
                // makes the stack top the page back navigation returns to.
                fragmentStack.push(currentFragment.getPageName());
                currentFragment = (AbstractAccountBaseFragment) fragmentToShow;
                currentFragment.setFromTag(fromTag);
                refreshFragmentState();
            } else {
                throw new IllegalStateException(toTag + " fragment is not a base fragment");
            }
        }
    }

    private void setToolbarTitle(String title) {
        if (toolBar != null) {
            toolBar.setTitle(title);
        }
    }

    /**
     * Returns the fragment named on top of the stack, meaning the page back navigation would
     * return to, or null on an empty stack. When that name is the loading page and the visible
     * page is the password page, the loading entry is popped for good so back skips it. Example:
     * [login, login, loading] with input_pwd showing becomes [login, login] and returns login;
     * applyWindowFlags then pops once more to [login].
     */
    private AbstractAccountBaseFragment getCurrentFragment() {
        AbstractAccountBaseFragment fragment;
        if (fragmentStack != null && fragmentStack.size() > 0) {
            String name = fragmentStack.peek();
            if (name.equals("tag_account_loading")
                    && currentFragment.getPageName().equals("tag_account_input_pwd")) {
                fragmentStack.pop();
                name = fragmentStack.peek();
            }
            fragment = (AbstractAccountBaseFragment) getSupportFragmentManager()
                    .findFragmentByTag(name);
        } else {
            fragment = null;
        }
        return fragment;
    }

    /**
     * Builds the fragment for a page tag, compared ignoring case, and adds it to main_container
     * under that tag within the caller's transaction; a fragment already registered under the tag
     * is returned without adding. An empty tag throws IllegalArgumentException, while an unknown
     * tag, or the verify-code page reached from anywhere but register or password input, yields
     * null.
     */
    private Fragment createFragmentByTag(FragmentTransaction t, String formTag, String toTag) {
        if (TextUtils.isEmpty(toTag)) {
            throw new IllegalArgumentException(
                    "createAndAddToParentFragmentByTag, fragment tag can not be null");
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(toTag);
        if (fragment == null) {
            if (toTag.equalsIgnoreCase("tag_account_login")) {
                fragment = AccountLoginFragment.newInstance(formTag);
            } else if (toTag.equalsIgnoreCase("tag_account_input_pwd")) {
                fragment = AccountInputPwdFragment.newInstance(formTag);
            } else if (toTag.equalsIgnoreCase("tag_account_verify_code")) {
                if (formTag.equalsIgnoreCase("tag_account_register")) {
                    fragment = VerifyCodeFragment.newInstance("register");
                } else if (formTag.equalsIgnoreCase("tag_account_input_pwd")) {
                    fragment = VerifyCodeFragment.newInstance("recovery");
                }
            } else if (toTag.equalsIgnoreCase("tag_reg_input_pwd")) {
                fragment = new RegInputPwdFragment();
            } else if (toTag.equalsIgnoreCase("tag_reset_password")) {
                fragment = new ResetPasswordFragment();
            } else if (toTag.equalsIgnoreCase("tag_account_loading")) {
                fragment = new AccountLoadingFragment();
            } else if (toTag.equalsIgnoreCase("tag_account_guest")) {
                fragment = new GuestFragment();
            } else if (toTag.equalsIgnoreCase("tag_account_register")) {
                fragment = AccountRegisterFragment.newInstance(formTag);
            }

            if (fragment != null) {
                t.add(R.id.main_container, fragment, toTag);
                LogUtils.info(TAG, "createAndAddToParentFragmentByTag, tag=" + toTag);
            }
        }
        return fragment;
    }

    /**
     * Forwards to the current fragment's onFragmentShown; the next button calls this before
     * onEditorDone and onClickNext.
     */
    public void submitCurrentFragment() {
        if (currentFragment != null) {
            currentFragment.onFragmentShown();
        }
    }

    /**
     * These public setters let fragments adjust the shared chrome directly; each ignores the call
     * when its view was never bound.
     */
    public void setToolbarVisibility(int visibility) {
        if (toolBar != null) {
            toolBar.setVisibility(visibility);
        }
    }

    public void setBottomVisibility(int visibility) {
        if (bottomContainer != null) {
            bottomContainer.setVisibility(visibility);
        }
    }

    public void setGuestLoginVisibility(int visibility) {
        if (guestLoginView != null) {
            guestLoginView.setVisibility(visibility);
        }
    }

    public void setGuestHintVisibility(int visibility) {
        if (guestHintView != null) {
            guestHintView.setVisibility(visibility);
        }
    }

    private void setQrLoginVisibility(int visibility) {
        if (qrLoginText != null) {
            qrLoginText.setVisibility(visibility);
        }
    }

    public void setQrLoginGravity(int gravity) {
        if (qrLoginText != null) {
            qrLoginText.setGravity(gravity);
        }
    }

    public void restoreExtraState() {

    }

    public void setProgressVisibility(int visibility) {
        if (progressWheel != null) {
            progressWheel.setVisibility(visibility);
        }
    }

    public void setSignInVisibility(int visibility) {
        if (signInText != null) {
            signInText.setVisibility(visibility);
        }
    }

    public void setNextVisibility(int visibility) {
        if (nextButton != null) {
            nextButton.setVisibility(visibility);
        }
    }

    /**
     * Unlike the setters this has no null check, so it requires setupViews to have run.
     */
    public int getNextVisibility() {
        return nextButton.getVisibility();
    }

    public void setNextEnabled(boolean enable) {
        if (nextButton != null) {
            nextButton.setEnabled(enable);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * A result code of 100, whatever the request code, opens the browser and ends the account
     * flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 100) {
            Intent intent = new Intent(AccountActivity.this, MxBrowserActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Both SNS buttons open the same web login dialog; the soft keyboard is hidden first and
        // the clicked view id is passed on so the dialog can tell the two buttons apart.
        switch (view.getId()) {
            case R.id.sns_sina_or_facebook:
            case R.id.sns_qq_or_twitter: {
                ViewUtils.hideSoftInput(view);
                AccountWebViewDialog sns = new AccountWebViewDialog(this, view.getId(), true);
                sns.setSnsLoginListener(this);
                sns.show();
            }
            break;
        }
    }

    @Override
    public void onSnsLoginSuccess() {
        startActivity(new Intent(this, MxBrowserActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // While the current fragment's isNextEnabled returns true, back does nothing at all.
        if (currentFragment != null && currentFragment.isNextEnabled()) {
            return;
        }
        // With an earlier page on the stack back returns to it; on the bottom page the activity
        // finishes and the whole process is killed.
        if (fragmentStack != null && fragmentStack.size() > 1) {
            applyWindowFlags();
            return;
        }
        super.onBackPressed();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * Logs where registration started (the account list, or the mail or phone login page by
     * account type 1 versus any other), switches to the register page and marks the shared account
     * info as type 2. It needs a current fragment and account info, since both are dereferenced
     * without checks.
     */
    public void registerAccount() {
        String from = currentFragment.getPageName();
        if (from.equals("tag_multi_account_login")) {
            UeipAnalytics.getInstance().sendEvent(EventBuilder
                    .create()
                    .setDataType("ui")
                    .setPageType("Registerlogin")
                    .withModule("registerAcc")
                    .setEnableFlag("accListPage"));
        } else {
            UeipAnalytics.getInstance().sendEvent(EventBuilder
                    .create()
                    .setDataType("ui")
                    .setPageType("Registerlogin")
                    .withModule("registerAcc")
                    .setEnableFlag(currentFragment.getAccountType() == 1 ?
                            "mailLoginPage" : "phoneLoginPage"));
        }
        switchFragment(from, "tag_account_register");
        getAccountInfo().type = 2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does the setup for onCreate. A fresh start initialises AppEnvironment, StatisticsManager and
     * a background update check. A logged-in user is sent to the browser from a posted runnable,
     * so onCreate returns first, and no layout is set. Otherwise the phone or tablet layout is
     * set, state is restored from the bundle or a new AccountInfo(2) is made, and then views, the
     * initial page and its styling are set up in that order.
     */
    private void initAccountFlow(Bundle savedInstanceState) {
        LogUtils.warn(TAG, "AccountIdleHandler excute.");

        if (firstLaunch) {
            AppEnvironment.getInstance().init(this.getApplicationContext());
            // The account list reads the days since each user's logout from here.
            StatisticsManager.getInstance().setContext(this.getApplicationContext());

            // Check background update
            UpdateManager.getInstance().checkServerConf(
                    AppEnvironment.updateUrl, true,
                    AppEnvironment.getInstance().getLanguage(), false);
        }
        LogUtils.warn(TAG, "AccountIdleHandler excute 1.");

        if (AccountManager.getInstance().isLoggedIn()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    openBrowser();
                }
            });

        } else {
            LogUtils.warn(TAG, "AccountIdleHandler excute 2.");

            if (AppEnvironment.getInstance().isTablet()) {
                setContentView(R.layout.account_root_tablet_layout);
            } else {
                setContentView(R.layout.account_root_layout);
            }

            if (firstLaunch && NetworkUtils.isNetworkAvailable()) {
                AppRepoDelegate.getInstance().hasError();
            }

            if (!firstLaunch) {
                // Restoring assumes onSaveInstanceState stored the keys; Stack.toArray lists names
                // bottom first, so pushing them in saved order leaves the top naming the page to
                // return to, as before.
                currentFragment = (AbstractAccountBaseFragment) getSupportFragmentManager()
                        .getFragment(savedInstanceState, DATA_CURRENT_FRAGMENT);
                String[] lastFragments = savedInstanceState.getStringArray(DATA_FRAGMENT_STACK);

                if (lastFragments != null) {
                    for (String fragment : lastFragments) {
                        fragmentStack.push(fragment);
                    }
                }

                accountInfo = savedInstanceState.getParcelable(DATA_ACCOUNT_INFO);
                restoreExtraState();
            } else {
                accountInfo = new AccountInfo(2);
            }
            // setupViews must come before refreshFragmentState, whose view updates would otherwise
            // be skipped by the null checks.
            setupViews();
            showInitialFragment();
            refreshFragmentState();

        }
    }
}
