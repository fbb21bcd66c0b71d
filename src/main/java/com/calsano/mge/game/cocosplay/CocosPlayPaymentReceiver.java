package com.calsano.mge.game.cocosplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;

import com.calsano.mge.ui.MgePaymentActivity;

/**
 * Hands the payment result broadcast to the CocosPlay proxy and releases the payment task waiting
 * for it.
 */
public class CocosPlayPaymentReceiver extends BroadcastReceiver {
    private final ConditionVariable mConditionVariable;
    private final CocosPlayPluginProxy mProxy;

    public CocosPlayPaymentReceiver(ConditionVariable conditionVariable, CocosPlayPluginProxy proxy) {
        mConditionVariable = conditionVariable;
        mProxy = proxy;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mProxy.setResult(intent.getIntExtra(MgePaymentActivity.EXTRA_RESULT, MgePaymentActivity.PAYMENT_FAILURE));
        mConditionVariable.open();
    }
}
