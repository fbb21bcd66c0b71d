package com.calsano.mge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calsano.mge.ui.MgePaymentActivity;

/**
 * In-game payment: opens the payment screen with the order. The meaning of the seven order values
 * depends on the caller (web games: cpId, orderId, itemName, itemDesc, amount, ext1, notifyUrl;
 * CocosPlay and Egret: uid, cp_id, service_id, fee, goods_id, game_name, item_name); they are passed
 * on in order. The result comes back as the broadcast com.calsano.mge.MgePaymentResult, and with
 * pay_with_result also as the activity result of request 1.
 */
public class WgePlay {
    public static final int REQUEST_PAYMENT = 1;

    public static void pay(Context context, String value1, String value2, String value3, String value4,
                           String value5, String value6, String value7, boolean flag, String extra) {
        Intent intent = buildIntent(context, value1, value2, value3, value4, value5, value6, value7, flag, extra);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void pay_with_result(Activity activity, String value1, String value2, String value3, String value4,
                                       String value5, String value6, String value7, boolean flag, String extra) {
        Intent intent = buildIntent(activity, value1, value2, value3, value4, value5, value6, value7, flag, extra);
        activity.startActivityForResult(intent, REQUEST_PAYMENT);
    }

    private static Intent buildIntent(Context context, String value1, String value2, String value3, String value4,
                                      String value5, String value6, String value7, boolean flag, String extra) {
        Intent intent = new Intent(context, MgePaymentActivity.class);
        intent.putExtra(MgePaymentActivity.EXTRA_ORDER,
                new String[]{value1, value2, value3, value4, value5, value6, value7});
        intent.putExtra(MgePaymentActivity.EXTRA_FLAG, flag);
        intent.putExtra(MgePaymentActivity.EXTRA_EXTRA, extra);
        return intent;
    }
}
