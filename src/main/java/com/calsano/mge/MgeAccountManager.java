/*
 * Owns the current account and sends account tasks to the account server as Volley POST requests.
 * autoLogin picks the account to use and hands a guest or login task to runTask; runTask builds
 * the form parameters from the account, sends them, and reports through an MgeAccountListener.
 * Before a successful reply reaches the listener, onTaskSucceeded writes the reply into the
 * account and has the settings manager save it. The account object is shared: tasks read from and
 * write into the same instance.
 */
package com.calsano.mge;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the signed-in game-centre account and runs account tasks against the account server.
 * Every reply is JSON with "code" 0 on success; a refusal carries an "info" text.
 */
public class MgeAccountManager {
    private static final String ACCOUNT_SERVER = "http://account.mge.example/";

    private static MgeAccountManager sInstance;
    /**
     * The account each task reads its parameters from; runTask creates one if none is set.
     */
    private MgeAccount mAccount;

    public static synchronized MgeAccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new MgeAccountManager();
        }
        return sInstance;
    }

    public static MgeAccount getCurrentAccount() {
        return getInstance().mAccount;
    }

    /** Signed in: the current account holds a token from the server. */
    public static boolean isLogin() {
        MgeAccount account = getCurrentAccount();
        // An account without an authtoken, such as one not yet answered by the server, does not
        // count as signed in.
        return account != null && !TextUtils.isEmpty(account.getAuthtoken());
    }

    public void setAccount(MgeAccount account) {
        mAccount = account;
    }

    /**
     * Signs in with the given account; without one, keeps a signed-in account, else signs in the last
     * saved account, else a guest.
     */
    public void autoLogin(Context context, MgeAccount account, MgeAccountListener listener, RequestQueue queue) {
        if (listener == null) {
            // Without a listener, an AccountListener takes the results.
            listener = new AccountListener();
        }
        if (account == null) {
            if (isLogin()) {
                // Already signed in: answers at once with a reply built from the stored uid and
                // token, without a request.
                listener.onSuccess(signInReply(mAccount));
                return;
            }
            // Reads the saved accounts so getLastAccount has a map to look in.
            GameSettingsManager.getInstance().initAccountList(context);
            account = GameSettingsManager.getInstance().getLastAccount();
        }
        // a guest has no password and signs in again by its device
        boolean guest = account == null || TextUtils.isEmpty(account.getPassword());
        // With no saved account a fresh one is made, carrying only its device id, for the guest
        // sign-in.
        mAccount = account != null ? account : new MgeAccount(context);
        runTask(context, new MgeAccountTask(guest ? MgeAccountTask.GUEST_LOGIN : MgeAccountTask.LOGIN), listener, queue);
    }

    public void runTask(final Context context, final MgeAccountTask task, MgeAccountListener accountListener,
                        RequestQueue queue) {
        final MgeAccountListener listener = accountListener != null ? accountListener : new AccountListener();
        if (mAccount == null) {
            // Tasks always need an account, at least for its device id.
            mAccount = new MgeAccount(context);
        }
        // Captured now, so the reply is written into this account even if mAccount is replaced
        // before it arrives.
        final MgeAccount account = mAccount;
        // Built at send time; later changes to the account do not alter this request.
        final Map<String, String> params = buildParams(task, account);
        StringRequest request = new StringRequest(Request.Method.POST, ACCOUNT_SERVER + task.getAction(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject reply;
                        try {
                            reply = new JSONObject(response);
                        } catch (JSONException e) {
                            listener.onError(e);
                            return;
                        }
                        // A missing code reads as -1 and so counts as a refusal.
                        if (reply.optInt("code", -1) != 0) {
                            listener.onFailure(reply);
                            return;
                        }
                        // The account is updated and saved before the listener runs, so the
                        // listener sees the new uid, tokens and saved state.
                        onTaskSucceeded(context, task, account, reply);
                        listener.onSuccess(reply);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Ten-second timeout and no retries: each task makes a single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        queue.add(request);
    }

    private static Map<String, String> buildParams(MgeAccountTask task, MgeAccount account) {
        Map<String, String> params = new HashMap<>();
        // Every task sends the device id; guest login and temporary id send only that, through the
        // default branch.
        put(params, "device", account.getDevice());
        switch (task.getType()) {
            case MgeAccountTask.LOGIN:
                put(params, "account", account.getAccount());
                put(params, "password", account.getPassword());
                break;
            case MgeAccountTask.REGISTER:
                put(params, "uid", account.getUid());
                put(params, "account", account.getAccount());
                put(params, "password", account.getPassword());
                break;
            case MgeAccountTask.SEND_SMS_CODE:
                put(params, "uid", account.getUid());
                put(params, "authtoken", account.getAuthtoken());
                put(params, "mobile", account.getMobile());
                break;
            case MgeAccountTask.BIND_PHONE:
                put(params, "uid", account.getUid());
                put(params, "authtoken", account.getAuthtoken());
                put(params, "mobile", account.getMobile());
                put(params, "verify_code", account.getVerify_code());
                break;
            case MgeAccountTask.CHANGE_PASSWORD:
                put(params, "account", account.getAccount());
                put(params, "password", account.getPassword());
                // The old password goes with the new one; for example account a, password p, new
                // password q sends device, account a, password p and new_password q.
                put(params, "new_password", account.getNew_password());
                break;
            default:
                break;
        }
        return params;
    }

    private static void put(Map<String, String> params, String key, String value) {
        // Null fields are left out, so the server gets no key for them rather than an empty value.
        if (value != null) {
            params.put(key, value);
        }
    }

    private static void onTaskSucceeded(Context context, MgeAccountTask task, MgeAccount account, JSONObject reply) {
        switch (task.getType()) {
            case MgeAccountTask.GUEST_LOGIN:
                // Deliberate fall-through: after taking the guest name, the guest stores its uid
                // and tokens like a login.
                account.setAccount(GameSettingsManager.ACCOUNT_GUEST);
                // fall through: a guest is signed in like any account
            case MgeAccountTask.LOGIN:
            case MgeAccountTask.REGISTER:
                // optString gives an empty text for a missing key, so a reply without authtoken
                // leaves the account not signed in.
                account.setSignIn(reply.optString("uid"), reply.optString("authtoken"), reply.optString("sdk_authtoken"));
                // The mobile is only changed when the reply carries one, so a bound number stays
                // when the server omits it.
                if (reply.has("mobile")) {
                    account.setMobile(reply.optString("mobile"));
                }
                GameSettingsManager.getInstance().saveAccount(context, account);
                break;
            case MgeAccountTask.CHANGE_PASSWORD:
                // The new password becomes the stored one only after the server accepts it.
                account.setPassword(account.getNew_password());
                GameSettingsManager.getInstance().saveAccount(context, account);
                break;
            case MgeAccountTask.BIND_PHONE:
                // The mobile was set on the account before the task, so saving stores the newly
                // bound number.
                GameSettingsManager.getInstance().saveAccount(context, account);
                break;
            default:
                break;
        }
    }

    /**
     * Mimics a successful server reply with code 0, uid and SDK token; the authtoken is not
     * included.
     */
    private static JSONObject signInReply(MgeAccount account) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("code", 0);
            reply.put("uid", account.getUid());
            reply.put("sdk_authtoken", account.getSdk_authtoken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reply;
    }
}
