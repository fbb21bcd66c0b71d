/*
 * Shows a waiting text, posts the order from the starting Intent to the billing server with
 * Volley, and turns the answer into one result code. The reply's "result" field is used as given.
 * An unparsable body or a network error becomes failure, and Back becomes cancel. finishWithResult
 * is the single exit: it broadcasts, sets the activity result and finishes. Its mFinished flag
 * stops a late server answer after Back from reporting a second time.
 */
package com.calsano.mge.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.MgeAccount;
import com.calsano.mge.MgeAccountManager;
import com.calsano.mge.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an order to the billing server and reports its answer: 0 paid, -1 cancelled, -2 failed.
 * The result goes out as the broadcast com.calsano.mge.MgePaymentResult (payments that wait on it)
 * and as this activity's result (pay_with_result).
 */
public class MgePaymentActivity extends Activity {
    /**
     * The action and the extra key share one string. The receivers shown read the int under
     * EXTRA_RESULT and default to PAYMENT_FAILURE.
     */
    public static final String ACTION_PAYMENT_RESULT = "com.calsano.mge.MgePaymentResult";
    public static final String EXTRA_RESULT = "com.calsano.mge.MgePaymentResult";
    public static final String PERMISSION_PAYMENT_RESULT = "com.mx.garralia.permission.MGE_PAYMENT_RESULT";
    public static final String EXTRA_ORDER = "order";
    public static final String EXTRA_FLAG = "flag";
    public static final String EXTRA_EXTRA = "extra";

    public static final int PAYMENT_SUCCESS = 0;
    public static final int PAYMENT_CANCEL = -1;
    public static final int PAYMENT_FAILURE = -2;

    private static final String BILLING_URL = "http://pay.mge.example/order";

    /** Registers a game's receiver of ACTION_PAYMENT_RESULT; only this app, which holds the permission, can deliver to it. */
    public static void registerResultReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Android 14 refuses a receiver of the app's own broadcast that is not marked not exported (flag from 13)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only broadcasts from senders holding PERMISSION_PAYMENT_RESULT reach the receiver.
            // The null handler makes onReceive run on the main thread.
            context.registerReceiver(receiver, filter, PERMISSION_PAYMENT_RESULT, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, PERMISSION_PAYMENT_RESULT, null);
        }
    }

    /**
     * Set on the first call to finishWithResult; every later call returns at once.
     */
    private boolean mFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing order array is sent as an empty string. A present one goes through
        // Arrays.toString, so {"a","b"} becomes "[a, b]".
        final String[] order = intent.getStringArrayExtra(EXTRA_ORDER);
        final boolean flag = intent.getBooleanExtra(EXTRA_FLAG, false);
        final String extra = intent.getStringExtra(EXTRA_EXTRA);

        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.mge_payment_in_progress));
        setContentView(textView);

        final Map<String, String> params = new HashMap<>();
        params.put("order", order == null ? "" : Arrays.toString(order));
        params.put("flag", String.valueOf(flag));
        params.put("extra", extra == null ? "" : extra);
        MgeAccount account = MgeAccountManager.getCurrentAccount();
        // uid is added only when an account with a uid exists; otherwise the request is sent
        // without it.
        if (account != null && account.getUid() != null) {
            params.put("uid", account.getUid());
        }
        StringRequest request = new StringRequest(Request.Method.POST, BILLING_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int result = PAYMENT_FAILURE;
                        try {
                            // optInt falls back to PAYMENT_FAILURE when the key is absent or
                            // cannot be read as a number, so {"result":0} is a payment and {} is a
                            // failure.
                            result = new JSONObject(response).optInt("result", PAYMENT_FAILURE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        finishWithResult(result);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        finishWithResult(PAYMENT_FAILURE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // One 10-second attempt with zero retries, so Volley never resends this POST and a single
        // timeout reaches the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        GameSettingsManager.getRequestQueue(this).add(request);
    }

    @Override
    public void onBackPressed() {
        // Back reports -1 to waiting games instead of leaving them without an answer. The request
        // already queued is not cancelled here.
        finishWithResult(PAYMENT_CANCEL);
    }

    private void finishWithResult(int result) {
        if (mFinished) {
            return;
        }
        mFinished = true;
        Intent broadcast = new Intent(ACTION_PAYMENT_RESULT);
        broadcast.putExtra(EXTRA_RESULT, result);
        // The broadcast goes first, for games waiting on a receiver, then the activity result, for
        // callers that started this activity for a result. Both carry the same code.
        sendBroadcast(broadcast);

        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, result);
        setResult(RESULT_OK, data);
        finish();
    }
}
