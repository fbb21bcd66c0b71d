/*
 * Base for the account screens hosted by AccountActivity: subclasses supply the content view, page
 * name and "next" action, and this class handles lifecycle, listener and shared input helpers.
 * onCreateView takes the host as LoginCallback when it implements that interface, builds the
 * subclass view and retains the instance, and onDestroy drops the listener again. fromFragmentTag
 * records the calling page and is restored from the saved-state bundle after recreation. The
 * helpers bind the keyboard "next" action and touch-to-focus, hide message labels on edit, check
 * password length, and replace the host with MxBrowserActivity.
 */
package com.mx.garralia.account.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.LoginCallback;
import com.mx.garralia.core.BaseFragment;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ViewUtils;

abstract class AbstractAccountBaseFragment extends BaseFragment {
    public static final String TAG_ACCOUNT_LOGIN = "tag_account_login";
    public static final String TAG_ACCOUNT_INPUT_PWD = "tag_account_input_pwd";
    public static final String TAG_ACCOUNT_REGISTER = "tag_account_register";
    public static final String TAG_RESET_PASSWORD = "tag_reset_password";
    public static final String TAG_ACCOUNT_LOADING = "tag_account_loading";
    public static final String TAG_VERIFY_CODE = "tag_account_verify_code";
    public static final String TAG_ACCOUNT_GUSET = "tag_account_guest";
    public static final String TAG_REG_INPUT_PWD = "tag_reg_input_pwd";
    public static final String TAG_MULTI_ACCOUNT_LOGIN = "tag_multi_account_login";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is only set when the host implements LoginCallback; otherwise it keeps its
        // earlier value, which is null by default, so users of accountListener have to allow for
        // null.
        if(getActivity() instanceof LoginCallback){
            setAccountListener((LoginCallback) getActivity());
        }
        ViewGroup contentView = createContentView(inflater);
        // Subclasses must return a non-null ViewGroup; a null view fails at once with
        // IllegalStateException rather than showing an empty page.
        if (contentView == null) {
            throw new IllegalStateException("main content can not be null");
        }
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Retaining the instance keeps fields such as fromFragmentTag, style and accountListener
        // on the same object across configuration changes.
        setRetainInstance(true);
        return contentView;
    }

    protected int getAccountType(){
        AccountInfo accountInfo = getAccountInfo();
        // Gives -1 when there is no AccountActivity host or the host has no AccountInfo, so
        // callers can tell "unknown" from the ACCOUNT_TYPE_* values.
        return accountInfo == null ? -1 : accountInfo.type;
    }

    protected abstract ViewGroup createContentView(LayoutInflater inflater);

    /**
     * One shared StyleConfig per fragment; getStyle runs prepareStyle on every call and returns
     * this same object, so subclass changes overwrite the defaults in place.
     */
    protected StyleConfig style = new StyleConfig();
    /** Handles the "next" action of the page. */
    abstract void onClickNext();

    /** designer config for children class*/
    class StyleConfig {
        String hint = "";
        String errorText = "";
        int visibility = View.INVISIBLE;
        int hiddenVisibility = View.GONE;
        int focusVisibility = View.INVISIBLE;
        int gravity = Gravity.CENTER;
        int tipVisibility = View.INVISIBLE;
        int errorVisibility = View.INVISIBLE;
        int loadingVisibility = View.INVISIBLE;
    }

    public StyleConfig getStyle(){
        prepareStyle();
        return style;
    }

    protected void prepareStyle(){}

    /**
     * Defaults to false, so a page enables Next only by overriding this.
     */
    protected boolean isNextEnabled(){
        return false;
    }

    protected AccountInfo getAccountInfo(){
        AccountActivity activity = getAccountActivity();
        AccountInfo accountInfo = null;
        if(activity != null){
            // The warning is logged on each successful lookup, not on failure.
            LogUtils.warn(LOG_CAT, "getAccountActivity not null");
            accountInfo = activity.getAccountInfo();
        }
        return accountInfo;
    }
    /** Hook for subclasses when the page is shown; empty by default. */
     public void onFragmentShown(){}

    private static final String LOG_CAT = "AbstractAccountBaseFragment";

    protected void releaseListener() {
        accountListener = null;
    }

    public static final int ACCOUNT_TYPE_AUTO   = 0;
    public static final int ACCOUNT_TYPE_EMAIL  = 1;
    public static final int ACCOUNT_TYPE_MOBILE = 2;


    private static final String TAG = "AbstractAccountBaseFragment";
    private static final String KEY_FROM_FRAGMENT_TAG = "key_from_fragment_tag";


    /**
     * identify the caller fragment
     */
    protected String fromFragmentTag = null;

    /**
     *
     * @param tag - fromFragmentTag, normally is the prev fragment
     */
    public void setFromTag(String tag){
        logDebug("from tag = " + tag);
        fromFragmentTag = tag;
    }

    protected AccountActivity getAccountActivity() {
        AccountActivity activity = null;
        FragmentActivity host = getActivity();
        // Gives null when the fragment is detached or hosted by any other activity, so every
        // caller null-checks the result.
        if ((host != null) && host instanceof AccountActivity) {
            activity = (AccountActivity) host;
        }
        return activity;
    }

    protected void notifyActivity(){
        AccountActivity activity = getAccountActivity();
        if(activity != null){
            activity.restoreExtraState();
        }
    }

    protected void setAccountType(int type) {
        // The type goes to the host's progress visibility, and Next is enabled for every type
        // except ACCOUNT_TYPE_AUTO, so a type of 0 disables it and 1 enables it.
        if(getAccountActivity() != null){
            getAccountActivity().setProgressVisibility(type);
            getAccountActivity().setNextEnabled(!(type == ACCOUNT_TYPE_AUTO));
        }
    }

    protected void bindEditorAction(EditText editText) {
        if (editText != null) {
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // The value 5 matches the platform's IME "next" action id; only that action is
                    // handled.
                    final int IME_ACTION_NEXT = 5;
                    boolean handled = false;
                    if (IME_ACTION_NEXT == actionId) {
                        // onEditorDone runs before onClickNext, so a subclass can finish the field
                        // before the next step runs.
                        onEditorDone();
                        onClickNext();
                        handled = true;
                    }
                    // Other actions return false, so the default editor handling still applies to
                    // them.
                    return handled;
                }
            });
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the caller tag if the fragment is recreated.
        outState.putString(KEY_FROM_FRAGMENT_TAG, this.fromFragmentTag);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation, and the field then keeps its current value.
        if (savedInstanceState != null) {
            this.fromFragmentTag = savedInstanceState.getString(KEY_FROM_FRAGMENT_TAG);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener on destroy stops the fragment from keeping a reference to the
        // host's callback.
        releaseListener();
    }

    protected LoginCallback accountListener;

    protected void setAccountListener(LoginCallback listener) {
        this.accountListener = listener;
    }

    public void onShowAnimation(){}

    public void onEditorDone(){}

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        AccountActivity activity = getAccountActivity();
        // onShowAnimation runs only for entering transitions during the host's first launch; exits
        // and later entries skip it.
        if (activity != null && activity.isFirstLaunch() && enter) {
            onShowAnimation();
        }
        if (getActivity() != null) {
            // The soft keyboard is hidden on every transition, entering or leaving.
            ViewUtils.hideSoftInput(getActivity().getWindow().getDecorView());
        }
        // Type 4 is not ACCOUNT_TYPE_AUTO, so each transition enables Next and passes 4 on to the
        // host's progress visibility.
        setAccountType(4);
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    protected boolean isPasswordValid(String password) {
        // Null or empty input fails here before length is read.
        boolean valid = !TextUtils.isEmpty(password);
        if (!valid) {
            return false;
        }
        int length = password.length();
        // Both bounds are inclusive: 7 characters fails, 8 and 20 pass, 21 fails.
        return (8 <= length)
                && (length <= 20);
    }

    protected abstract String getPageName();

    protected void logDebug(String msg){
        // Each message is prefixed with the subclass page name so log lines from different pages
        // can be told apart.
        LogUtils.info(LOG_CAT, getPageName() + ": " + msg);
    }

    protected void showMessage(TextView tv, String text) {
        // A null view or empty text changes nothing, so earlier text stays on screen.
        if ((tv != null) && !TextUtils.isEmpty(text)) {
            if (tv.getVisibility() != View.VISIBLE) {
                tv.setVisibility(View.VISIBLE);
            }
            tv.setText(text);
        }
    }

    protected String getLocalizedString(int resId) {
        return ApplicationHolder.getString(resId);
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void bindFocusOnTouch(View container, final EditText editText) {
        if ((container != null) && (editText != null)) {
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // A tap focuses the field and opens the keyboard only when the keyboard is not
                    // already showing.
                    if (!ViewUtils.isSoftInputShown(getActivity())) {
                        editText.requestFocus();
                        ViewUtils.showSoftInput(editText);
                    }
                    // Returning true consumes every touch on the container, shown keyboard or not.
                    return true;
                }
            });
        }
    }


    /**
     * Hides the text view whenever the edit text's content or focus changes.
     *
     * @param editText
     * @param textView
     */
    @SuppressWarnings({"deprecation"})
    protected void hideOnTextChange(EditText editText, final TextView textView) {
        if ((editText != null) && (textView != null)) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Runs before each edit, so the message label disappears as soon as the user
                    // starts typing.
                    textView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Runs on both focus gain and loss, since the focus flag is ignored.
                    textView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    protected void enterMainActivity() {
        logDebug("enter main activity");
        if (getActivity() != null) {
            if (getActivity().getWindow() != null) {
                ViewUtils.hideSoftInput(getActivity().getWindow().getDecorView());
            }
            Intent intent = new Intent(getActivity(), MxBrowserActivity.class);
            // The extra marks this launch of the browser activity as coming from account login.
            intent.putExtra("account_login", "account_login_from_user");
            // The host is finished before the new activity starts, so back navigation does not
            // return to the account screens.
            getActivity().finish();
            startActivity(intent);
        }
    }
}
