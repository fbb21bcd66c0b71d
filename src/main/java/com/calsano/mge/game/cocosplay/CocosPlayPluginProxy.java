/*
 * Bridges the CocosPlay channel service to this app. login answers at once with state 0 and the
 * account uid given at construction. pay starts the purchase through WgePlay.pay on a background
 * AsyncTask that blocks on a ConditionVariable until a CocosPlayPaymentReceiver, registered for
 * the payment-result broadcast and given this proxy, opens it; the code in mResultCode then
 * becomes the JSON sent to the game's callback. The other channel methods have empty bodies and
 * never call their callbacks, and invokeMethodSync returns null.
 */
package com.calsano.mge.game.cocosplay;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Log;
import android.webkit.ValueCallback;

import com.cocos.play.plugin.IChannelServicePluginCallback;
import com.cocos.play.plugin.IChannelServicePluginProxy;
import com.calsano.mge.WgePlay;
import com.calsano.mge.ui.MgePaymentActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CocosPlayPluginProxy implements IChannelServicePluginProxy {
	private static final String CP_ID = "cocos";
	
	private Activity mActivity;
	private String mGameName, mAccountUID;
	/**
	 * Replaced on each pay call and shared by the task, which blocks on it, and the receiver,
	 * which is built with it.
	 */
	private ConditionVariable mConditionVariable;
	private CocosPlayPaymentReceiver mReceiver = null;
	/**
	 * Written by setResult or by the task on a JSON error, and read on the UI thread in
	 * onPostExecute.
	 */
	private int mResultCode;

	public CocosPlayPluginProxy(Activity activity, String gameName, String accountUID) {
		mActivity = activity;
		mGameName = gameName;
		mAccountUID = accountUID;
	}
	
	public void setResult(int result) {
		mResultCode = result;
	}

	@Override
	public void login(JSONObject params, ValueCallback<JSONObject> callback) {
		JSONObject result = new JSONObject();
		try {
			// The callback is called inside the try, so it is skipped if building the result
			// throws.
			result.put("state", 0);
			result.put("un", mAccountUID);
			callback.onReceiveValue(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void logout(JSONObject params, ValueCallback<JSONObject> callback) {
		
	}

	@Override
	public void refreshToken(JSONObject params, ValueCallback<JSONObject> callback) {
		
	}

	@Override
	public void getFriends(JSONObject params,
			ValueCallback<JSONObject> callback) {
		
	}

	@Override
	public void share(JSONObject params, ValueCallback<JSONObject> callback) {
		
	}

	@Override
	public void sendToDesktop(JSONObject params,
			ValueCallback<JSONObject> callback) {
		
	}

	@Override
	public void openTopicCircle(JSONObject params,
			ValueCallback<JSONObject> callback) {
		
	}

	@Override
	public void queryVirtualCurrency(JSONObject params,
			ValueCallback<JSONObject> callback) {
		
	}

	@Override
	public void getUserInfo(JSONObject params,
			ValueCallback<JSONObject> callback) {
		
	}

	@Override
	public Object invokeMethodSync(String method, Map<String, Object> params) {
		return null;
	}

	@Override
	public void invokeMethodAsync(String method, Map<String, Object> params,
			IChannelServicePluginCallback callback) {
		
	}
	
	public class PaymentTask extends AsyncTask<TaskParam, Long, JSONObject>{
		private ValueCallback<JSONObject> mValueCallback;
		@Override
		protected JSONObject doInBackground(TaskParam... params) {
			// Kept in the task so onPostExecute can answer the same caller.
			mValueCallback = params[0].mValueCallback;
			try {
				mxPay(params[0].mJSONObject);
				// waits until the payment result receiver opens the condition
				mConditionVariable.block();
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing or wrongly typed field makes mxPay throw before the block, so the task
				// ends at once with failure, e.g. params lacking "lock".
				mResultCode = MgePaymentActivity.PAYMENT_FAILURE;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("result", mResultCode);
				// Any code other than these three constants gets only a "result" field with no
				// errorMessage, plus a log line.
				switch (mResultCode) {
				case MgePaymentActivity.PAYMENT_SUCCESS:
					jsonObject.put("errorMessage", "支付成功");
					break;
				case MgePaymentActivity.PAYMENT_CANCEL:
					jsonObject.put("errorMessage", "支付取消");
					break;
				case MgePaymentActivity.PAYMENT_FAILURE:
					jsonObject.put("errorMessage", "支付失败");
					break;
				default:
					Log.d("payment", "error");
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Reached even if building the JSON failed, so the game always gets an answer.
			mValueCallback.onReceiveValue(jsonObject);
		}
	}

	@Override
	public void pay(JSONObject params, ValueCallback<JSONObject> callback) {
		// Starts closed so the task's block waits until the receiver opens it.
		mConditionVariable = new ConditionVariable(false);
		mReceiver = new CocosPlayPaymentReceiver(mConditionVariable, this);
		IntentFilter filter = new IntentFilter("com.calsano.mge.MgePaymentResult");  
		MgePaymentActivity.registerResultReceiver(mActivity, mReceiver, filter);
		
		PaymentTask paymentTask = new PaymentTask();
		// From Honeycomb on, execute runs tasks one at a time, so the thread pool keeps a blocked
		// payment task from holding up other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			paymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaskParam(params, callback));
		} else {
			paymentTask.execute(new TaskParam(params, callback));
		}
	}
	
	public class TaskParam {
		public JSONObject mJSONObject;
		public ValueCallback<JSONObject> mValueCallback;
		public TaskParam(JSONObject jsonObject, ValueCallback<JSONObject> valueCallback){
			mJSONObject = jsonObject;
			mValueCallback = valueCallback;
		}
	}
	
	private void mxPay(JSONObject params) throws JSONException {
		// All six keys are required; getString and getBoolean throw JSONException when one is
		// absent, and "lock" must be a boolean or the string "true" or "false".
		String fee = params.getString("pay_fee");
		String goodsId = params.getString("goods_id");
		String serviceId = params.getString("service_id");
		String itemName = params.getString("item_name");
		boolean isLock = params.getBoolean("lock");
		String ext = params.getString("params");
		
		WgePlay.pay(
				mActivity, mAccountUID, 
				CP_ID, serviceId,
				fee, 
				goodsId, mGameName, itemName, 
				isLock, ext);
	}
	
	public CocosPlayPaymentReceiver getReceiver(){
		return mReceiver;
	}

}
