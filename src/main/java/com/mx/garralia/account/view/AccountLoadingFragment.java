/*
 * Shows progress while an account signs in and routes the user by the outcome. When it is reached
 * from the multi-account list, it logs in at once with the stored user name and password. It does
 * this on first build and each time it is unhidden. Results arrive through onSuccess and onCode:
 * success enters the main screen after a short delay, and codes 102, 14 and 11 send the host to
 * the password page. Other errors show a message and clear the step value kept on the activity.
 */
package com.mx.garralia.account.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountListeners;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountUtils;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.image.transform.CircleTransformation;

public class AccountLoadingFragment extends AbstractAccountBaseFragment implements AccountListeners.ExtendedCallback{

    private View rootView;
    private TextView accountView;
    private ProgressBar progressBar;
    private TextView errorHint;

    @Override
    protected void prepareStyle() {
        style.hint = "";
        style.visibility = View.INVISIBLE;
        style.errorText = getLocalizedString(R.string.account_next_back);
        style.hiddenVisibility = View.GONE;
    }

    @Override
    protected ViewGroup createContentView(LayoutInflater inflater) {
        ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.account_loading,null);
        rootView = contentView;
        initViews(contentView);
        return contentView;
    }

    /**
     * The listener is set before startLoginIfNeeded so that a login started here reports back to
     * this fragment.
     */
    private void initViews(ViewGroup container) {
        AccountManager.getInstance().setAccountListener(this);
        accountView = (TextView)container.findViewById(R.id.account);
        errorHint = (TextView)container.findViewById(R.id.error_hint);
        progressBar = (ProgressBar)container.findViewById(R.id.progress);
        // Called directly to fill in the name and avatar when the view is first built.
        onShowAnimation();
        startLoginIfNeeded();
    }

     private ImageView avatarView;
    private void updateAvatar() {
        if(avatarView == null) {
            avatarView = (ImageView) rootView.findViewById(R.id.account_avatar);
        }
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

    private void startLoginIfNeeded() {
        // Only an arrival from the multi-account list starts a login; from any other page this
        // does nothing.
        if(fromFragmentTag.equals("tag_multi_account_login")){
            // The step goes to the activity's setNextVisibility: 4 while logging in, 0 once a
            // result ends the attempt.
            setLoginStep(4);
            setProgressVisibility(View.VISIBLE);
            errorHint.setVisibility(View.INVISIBLE);
            
            // Registered again because the password page also sets itself as listener, and this
            // fragment may be shown again after it.
            AccountManager.getInstance().setAccountListener(this);
            AccountManager.getInstance().loginByAccount(getAccountInfo().userName,getAccountInfo().password);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden) {            
            startLoginIfNeeded();
        } 
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onShowAnimation() {
        super.onShowAnimation();
        updateAvatar();
        // Skips the name when the view has not been looked up yet.
        if(accountView != null) {
            AccountInfo account = getAccountInfo();
            accountView.setText(account.userName);
        }
    }

    protected void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    protected String getPageName() {
        return "tag_account_loading";
    }
    
    private void setLoginStep(int step) {
        if(getAccountActivity() != null) {
            getAccountActivity().setNextVisibility(step);
        }
    }

    @Override
    protected boolean isNextEnabled() {
        // Any nonzero step on the activity, such as 4 during a login, keeps next enabled; 0 defers
        // to the base rule.
        if(getAccountActivity().getNextVisibility() != 0) {
            return true;
        } else {
            return super.isNextEnabled();
        }
    }

    @Override
    void onClickNext() {
        ((AccountActivity)getActivity()).applyWindowFlags();
    }

    @Override
    public void onSuccess(int loginStep) {
        // Needs the fragment to still be attached; after 300 ms it enters the main screen and
        // hides the progress bar.
        if(loginStep == 0 && getActivity() != null) {
            TaskManager.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    enterMainActivity();
                    setProgressVisibility(View.INVISIBLE);
                }
            }, 300L);
        } else if(loginStep == -1) {
            showMessage(errorHint, getLocalizedString(R.string.account_login_failed));
            setLoginStep(0);
            errorHint.setVisibility(View.VISIBLE);
            setProgressVisibility(View.INVISIBLE);
        } 
    }
    
    @Override
    public void onFail(int loginStep) {
    }

    @Override
    public void onCode(int code) {
        // Code 110 gets its own message; 102, 14 and 11 go to the password page; other nonzero
        // codes show the mapped message and log it unless the code is 1001; code 0 only logs. Here
        // account type 1 selects the mail origin and any other type the phone origin.
        if(code == 110) {
            setProgressVisibility(View.INVISIBLE);
            setLoginStep(0);
            errorHint.setVisibility(View.VISIBLE);
            errorHint.setText(R.string.account_login_failed_code_110);
            UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setPageType("Registerlogin").setDataType("ui").withModule("login").setEnableFlag("accListPage").setOrigin(getAccountType()==1?"mailLoginError":"phoneLoginError").setExtraData("该账号尚未获得vip权限"));
        } else if(code == 102 || code == 14 || code == 11) {
            // these codes send the user to the password input page
            setLoginStep(0);
            setProgressVisibility(View.INVISIBLE);
            if(accountListener != null) {
                accountListener.onResult(getPageName(), "tag_account_input_pwd");
            }
            UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setPageType("Registerlogin").setDataType("ui").withModule("login").setEnableFlag("accListPage").setOrigin(getAccountType()==1?"mailLoginError":"phoneLoginError").setExtraData(AccountUtils.getErrorMessage(1,code)));
        } else if(code != 0) {
            setProgressVisibility(View.INVISIBLE);
            setLoginStep(0);
            errorHint.setVisibility(View.VISIBLE);
            showMessage(errorHint, AccountUtils.getErrorMessage(1,code));
            if(1001 != code) {
                UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setPageType("Registerlogin").setDataType("ui").withModule("login").setEnableFlag("accListPage").setOrigin(getAccountType()==1?"mailLoginError":"phoneLoginError").setExtraData(AccountUtils.getErrorMessage(1,code)));
            }
        } else {
            UeipAnalytics.getInstance().sendEvent(EventBuilder.create().setDataType("ui").setPageType("Registerlogin").withModule("login").setEnableFlag("accListPage"));
        }
    }
}
