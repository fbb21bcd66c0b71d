/*
 * Settles login inside onCreate and closes at once. If an account is current, its uid and token go
 * to the listener from the extras as JSON. Otherwise a guest login task starts on a new Volley
 * queue and reports through that listener.
 */
package com.calsano.mge.ui;

import android.app.Activity;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.calsano.mge.AccountListener;
import com.calsano.mge.MgeAccount;
import com.calsano.mge.MgeAccountManager;
import com.calsano.mge.MgeAccountTask;
import com.calsano.mge.MgePlay;

import org.json.JSONException;
import org.json.JSONObject;

public class MgeLoginActivity extends Activity
{
	private static final String accountListener = "com.calsano.mge.MgeAccountListener";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// The class loader is set before reading the parcelable, so unparcelling can find the
		// listener class.
		bundle.setClassLoader(MgePlay.getClassLoader());
		AccountListener listener = (AccountListener)bundle.getParcelable(accountListener);
		JSONObject lastLogin = new JSONObject();
		MgeAccount mgeAccount = MgeAccountManager.getCurrentAccount();
		if(mgeAccount!=null)
		{
			try {
				lastLogin.put("uid",mgeAccount.getUid());
				lastLogin.put("sdk_authtoken",mgeAccount.getSdk_authtoken());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(listener!=null)
				listener.onSuccess(lastLogin);
		}
		else {

			final RequestQueue mRequestQueue = Volley.newRequestQueue(this);
			MgeAccountManager.getInstance().runTask(this,new MgeAccountTask(MgeAccountTask.GUEST_LOGIN),listener,mRequestQueue);
		}
		// Runs in both branches right after the work starts; the guest task's result goes through
		// the listener, not this activity.
		finish();
	}
}
