package com.calsano.mge.game.egret;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;

import com.calsano.mge.ui.MgePaymentActivity;

/**
 * Hands the payment result broadcast to the Egret pay plugin and releases the payment task waiting
 * for it.
 */
public class EgretPaymentResultReceiver extends BroadcastReceiver {
    private final ConditionVariable mConditionVariable;
    private final EgretNestPayImpl mPay;

    public EgretPaymentResultReceiver(ConditionVariable conditionVariable, EgretNestPayImpl pay) {
        mConditionVariable = conditionVariable;
        mPay = pay;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mPay.setResult(intent.getIntExtra(MgePaymentActivity.EXTRA_RESULT, MgePaymentActivity.PAYMENT_FAILURE));
        mConditionVariable.open();
    }
}
