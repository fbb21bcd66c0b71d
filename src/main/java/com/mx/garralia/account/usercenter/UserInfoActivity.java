/*
 * Hosts the user-info screens in one fragment container and carries out the profile edits they
 * request. UserInfoPage is shown first. Its row clicks come back through handleAction, which swaps
 * in an edit page on the back stack, and notifyUpdate pops back to it. Each UserInfoListener
 * method installs a result listener on AccountManager and then starts the change. On success it
 * posts a UserInfoNotifyType whose code (2 nickname, 3 gender, 4 birthdate) tells UserInfoPage
 * which row to refresh. onDestroy clears all four listeners.
 */
package com.mx.garralia.account.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountListeners;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ViewUtils;

import java.util.Date;
import java.util.List;

public class UserInfoActivity extends MxActivity implements UserInfoListener, PageCallback{
	
	/**
	 * Compared against the result codes the AccountManager callbacks pass in; zero counts as
	 * success here.
	 */
	private static final int RESULT_OK = 0;
	private static final String TAG = "UserInfoActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTabletMode(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_userinfo_activity_layout);
		// After a recreation the fragment manager restores the page already in the container, so
		// the page is added only on a fresh start.
		if (savedInstanceState == null) {
			applyWindowFlags();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	

	private void applyWindowFlags() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tran = fm.beginTransaction();
		tran.replace(R.id.account_userinfo_activity_container, new UserInfoPage());
		tran.commit();
	}
	
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every non-null fragment gets the result, which is how UserInfoPage hands camera and
        // gallery results to its image picker. The list from getFragments may hold null slots for
        // removed fragments, hence the check.
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) != null) {
                fragments.get(i).onActivityResult(requestCode,resultCode,data);
            }
        }
    }
    
    @Override
	public void onBackPressed() {
    	 super.onBackPressed();
	}

	@Override
	public void handleActionAnimated(int action, Bundle param, boolean animated) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tran = fm.beginTransaction();
		// Codes 2 to 5 open the nickname, gender, birthdate and password edit pages. Each replaces
		// the current page and goes on the back stack, so back or notifyUpdate returns to it. Any
		// other code leaves the begun transaction uncommitted, so nothing changes.
		switch(action) {
		case 2:
			tran.replace(R.id.account_userinfo_activity_container, new NicknameEditPage()).addToBackStack("");
			tran.commit();
			break;
		case 3:
			tran.replace(R.id.account_userinfo_activity_container, new GenderEditPage()).addToBackStack("");
			tran.commit();
			break;
		case 4:
			tran.replace(R.id.account_userinfo_activity_container, new BirthdateEditPage()).addToBackStack("");
			tran.commit();
			break;
		case 5:
			tran.replace(R.id.account_userinfo_activity_container, new PasswordChangePage()).addToBackStack("");
			tran.commit();
			break;
		}
	}

	@Override
	public void handleAction(int action, Bundle param) {
		handleActionAnimated(action, param, true);		
	}

	@Override
	public void notifyUpdate() {
		// Hides the soft keyboard an edit page may have opened, then pops that page to return to
		// the one below it.
		ViewUtils.hideSoftInput(UserInfoActivity.this); 
		FragmentManager manager = getSupportFragmentManager();
		manager.popBackStack();
	}
	
	@Override
	public void onNicknameChanged(String nickname) {
		// The listener is installed before modifyNickname runs so the result has a receiver. It
		// stays on the AccountManager singleton until replaced or cleared in onDestroy.
		AccountManager.getInstance().setNicknameListener(new AccountListeners.ChangeCallback() {
            @Override
            public void onChanged(int resultCode, int errorMsgId) {
                LogUtils.warn(TAG, "resultCode:" + resultCode);
                LogUtils.warn(TAG, "errorMsgId:" + errorMsgId);
                if (resultCode == RESULT_OK) {
                    BusProvider.getInstance().post(new UserInfoNotifyType(2));
                    SnackbarManager.getInstance().showText(getString(R.string.save_success_message));
                } else {
                	// On failure, error id 71 gets the nickname-already-exists message and every
                	// other id gets the generic failure message.
                	if(errorMsgId == 71) {
                		SnackbarManager.getInstance().showText(
                				UserInfoActivity.this.getString(R.string.account_userinfo_change_nickname_already_exists));
                	}else {
                		SnackbarManager.getInstance().showText(
                				UserInfoActivity.this.getString(R.string.account_userinfo_change_nickname_failure_message));	
                	}
                }
            }
        });
        AccountManager.getInstance().modifyNickname(nickname);
	}
	

	@Override
	public void onGenderChanged(int gender) {
		AccountManager.getInstance().setGenderListener(new AccountListeners.StatusCallback() {
			
			@Override
			public void onStatus(int resultCode, int errorMsgId) {
                LogUtils.warn(TAG, "resultCode:" + resultCode);
                LogUtils.warn(TAG, "errorMsgId:" + errorMsgId);
                if (resultCode == RESULT_OK) {
                    // Code 3 makes UserInfoPage refresh only its gender row.
                    BusProvider.getInstance().post(new UserInfoNotifyType(3));
                    SnackbarManager.getInstance().showText(UserInfoActivity.this.getString(R.string.save_success_message));
                } else {
                	SnackbarManager.getInstance().showText(UserInfoActivity.this.getString(R.string.account_userinfo_change_gender_failure_message));
                }
			}
		});
		AccountManager.getInstance().modifyGender(gender);
	}


	@Override
	public void onBirthdateChanged(Date date) {
		AccountManager.getInstance().setBirthdayListener(new AccountListeners.ProgressCallback() {
			
			@Override
			public void onProgress(int resultCode, int errorMsgId) {
				LogUtils.warn(TAG, "resultCode:" + resultCode);
                LogUtils.warn(TAG, "errorMsgId:" + errorMsgId);
                if (resultCode == RESULT_OK) {
                    // Code 4 makes UserInfoPage refresh only its birthdate row.
                    BusProvider.getInstance().post(new UserInfoNotifyType(4));
                    SnackbarManager.getInstance().showText(UserInfoActivity.this.getString(R.string.save_success_message));
                } else {
                	SnackbarManager.getInstance().showText(UserInfoActivity.this.getString(R.string.account_userinfo_change_birthdate_failure_message));
                }
				
			}
		});
		AccountManager.getInstance().modifyBirthday(date);
	}
	
	@Override
	protected void onDestroy() {
		// Nulling the listeners stops the AccountManager singleton, which outlives this activity,
		// from calling back into it after destroy.
		AccountManager.getInstance().setNicknameListener(null);
		AccountManager.getInstance().setGenderListener(null);
		AccountManager.getInstance().setBirthdayListener(null);
		AccountManager.getInstance().setPasswordListener(null);
		super.onDestroy();
	}
}
