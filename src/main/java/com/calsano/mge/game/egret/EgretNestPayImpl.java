/*
 * Turns a game's pay request into a call to WgePlay.pay and sends the outcome back to the game.
 * pay reads the order fields from the proxy as JSON, registers a receiver for the payment-result
 * action and runs PaymentTask. The task calls WgePlay.pay on a worker thread and blocks on a
 * condition variable, which is handed to the receiver together with this object. onPostExecute
 * turns the stored result code into JSON and passes it to the proxy callback.
 */
package com.calsano.mge.game.egret;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.util.Log;

import com.calsano.mge.WgePlay;
import com.calsano.mge.ui.MgePaymentActivity;

import org.egret.egretruntimelauncher.utils.EgretUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EgretNestPayImpl {

    private static final String payment_result = "com.calsano.mge.MgePaymentResult";

    private Context mContext;
    /**
     * Static, so the value is shared by every instance; onPostExecute reads whatever setResult
     * last stored.
     */
    private static int mResultCode;
    private Object mProxy;
    /**
     * A new one is made for each pay call. It starts closed, so the worker thread waits until it
     * is opened.
     */
    private ConditionVariable mConditionVariable;
    public EgretPaymentResultReceiver resultReceiver = null;

    public  void  setResult(int resultCode){
        mResultCode = resultCode;
    }

    public EgretNestPayImpl(Context context) {
        this.mContext = context;
    }

    /**
     * Every key is required, because getString and getBoolean throw JSONException when a key is
     * missing.
     */
    private void mxPay(JSONObject option) throws JSONException {
        final String uid = option.getString("uid");
        final String cp_id = option.getString("cp_id");
        final String service_id = option.getString("service_id");
        final String pay_fee  = option.getString("pay_fee");
        final String goods_id = option.getString("goods_id");
        final String game_name = option.getString("game_name");
        final String item_name = option.getString("item_name");
        final boolean lock = option.getBoolean("lock");
        final String param = option.getString("params");
        WgePlay.pay(mContext,uid,cp_id,service_id,pay_fee,goods_id,game_name, item_name, lock,param);
    }

    /**
     * 调用sdk支付
     *
     * @param proxy 封装了完整的产品信息
     */
    public void pay(Object proxy) {
        mProxy = proxy;
        JSONObject option = EgretUtils.getNestProxyParam(proxy);
        mConditionVariable = new ConditionVariable(false);
        //注册广播接收
        resultReceiver = new EgretPaymentResultReceiver(mConditionVariable,this);
        IntentFilter intentFilter = new IntentFilter(payment_result);
        // Kept in resultReceiver so the activity can unregister it in onDestroy.
        MgePaymentActivity.registerResultReceiver(mContext, resultReceiver, intentFilter);
        new PaymentTask().execute(option);
    }

    /**
     * 后台发起支付并等待支付结果，然后回调proxy
     */
    public class PaymentTask extends AsyncTask<JSONObject,Long,JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            try {
                mxPay(params[0]);
                // Runs on the worker thread. If mxPay throws, the wait is skipped and the task
                // finishes at once with the current code.
                mConditionVariable.block();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            //支付结果
            JSONObject result = new JSONObject();
            try {
                // The code is always included, but only the three known codes get an errorMessage;
                // any other code gives a result without one.
                result.put("result",mResultCode);
                switch (mResultCode){
                    case MgePaymentActivity.PAYMENT_SUCCESS:
                        result.put("errorMessage","支付成功");
                        break;
                    case MgePaymentActivity.PAYMENT_CANCEL:
                        result.put("errorMessage","支付取消");
                        break;
                    case MgePaymentActivity.PAYMENT_FAILURE:
                        result.put("errorMessage","支付失败");
                        break;
                    default:
                        Log.d("payment","error");
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs on the main thread after the background wait has finished.
            EgretUtils.invockNestProxyCallback(mProxy,result);
        }
    }

    public EgretPaymentResultReceiver getResultReceiver(){
        return resultReceiver;
    }
}
