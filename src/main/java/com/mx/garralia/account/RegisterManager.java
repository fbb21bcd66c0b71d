/*
 * Handles account sign-up, fetching and checking phone verification codes, looking up the caller's
 * country, and resetting a password by phone or email. Each public entry point first checks for a
 * network. It then runs an AsyncTask whose background step builds a form with app, t and device
 * plus call-specific fields, signs it, POSTs it to one of the shared static URLs and parses the
 * body into a JSONObject. The UI-thread step reads "errcode" and reports the outcome to one of
 * five weakly held listeners. Background exceptions go to ErrorReporter and leave a null result,
 * which each handler turns into its own code.
 */
package com.mx.garralia.account;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mx.garralia.account.AccountListeners.NetworkErrorCallback;
import com.mx.garralia.account.AccountListeners.PairCallback;
import com.mx.garralia.account.AccountListeners.RangeCallback;
import com.mx.garralia.account.AccountListeners.ServerErrorCallback;
import com.mx.garralia.account.AccountListeners.StringCallback;
import com.mx.garralia.account.AccountException.ErrorInfo;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.text.DateUtils;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterManager {
    private static final String LOGTAG = "RegisterManager";
    /**
     * Created lazily by getInstance; the static URLs below are shared by every call, so all
     * requests go to the domain set by the most recent updateDomainUrls or switchDomain.
     */
    private static RegisterManager instance = null;
    /**
     * TYPE_EMAIL and TYPE_MOBILE are the literal strings registerAccount, postRegister and
     * handleRegisterResult compare against extras[0]; any other type posts neither email nor
     * mobile fields.
     */
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_MOBILE = "mobile";
    /**
     * The two action strings are sent unchanged as the "action" field of the verification-code
     * request.
     */
    public static final String FETCH_VCODE_ACTION_RECOVERY = "recovery";
    public static final String FETCH_VCODE_ACTION_REGISTER = "register";
    /**
     * These equal the type values reportVerifyResult passes as the step listener's first argument:
     * 0 after a fetch, 1 after a verify, with -1 used separately when there is no network.
     */
    public static final int MOBILE_FETCH_VCODE = 0;
    public static final int MOBILE_VERIFY_CODE = 1;
    /**
     * Always "cn" or "com" as set here; switchDomain throws IllegalStateException if it holds
     * anything else.
     */
    private String domain;
    private Context context;
    /**
     * These URLs are static and get values in updateDomainUrls, first when the instance is made.
     */
    private static String registerUrl;
    private static String countryNameUrl;
    private static String fetchVcodeUrl;
    private static String verifyMobileUrl;
    private static String modifyPwdUrl;
    /**
     * Recorded by postRegister on the background thread and read back on the UI thread by
     * handleRegisterResult for onPair. account is also used as the error detail in
     * fetchCountryName, so it holds the last registration attempt or null.
     */
    private String account;
    private String password;
    /**
     * Listeners are held weakly, so the caller must keep its own strong reference. Once a listener
     * is collected, or if it was never set, the notify helpers drop the event without error.
     */
    private WeakReference<PairCallback> registerCallback;
    private WeakReference<RangeCallback> stepCallback;
    private WeakReference<StringCallback> countryCallback;
    private WeakReference<ServerErrorCallback> resultCallback;
    private WeakReference<NetworkErrorCallback> networkCallback;

    private RegisterManager() {
        // Filling the static URLs here guarantees they are set before any request can be started
        // through getInstance.
        updateDomainUrls();
    }

    public void setContext(Context context) {
        // Every setContext call recomputes all URLs from AppEnvironment.country, so an earlier
        // switchDomain toggle is undone here.
        updateDomainUrls();
        this.context = context;
    }

    public void setRegisterListener(PairCallback callback) {
        this.registerCallback = new WeakReference(callback);
    }

    public void setStepListener(RangeCallback callback) {
        this.stepCallback = new WeakReference(callback);
    }

    public void setCountryListener(StringCallback callback) {
        this.countryCallback = new WeakReference(callback);
    }

    public void setResultListener(ServerErrorCallback callback) {
        this.resultCallback = new WeakReference(callback);
    }

    public void onProgress(int i) {
    }

    public void setNetworkListener(NetworkErrorCallback callback) {
        this.networkCallback = new WeakReference(callback);
    }

    /**
     * Used only by the email reset path. It receives the raw server errcode, including 0 on
     * success, as well as 1002 for no response and 1003 for an unparsable one.
     */
    private void notifyNetworkError(int error) {
        if (this.networkCallback != null && this.networkCallback.get() != null) {
            ((NetworkErrorCallback) this.networkCallback.get()).onNetworkError(error);
        }

    }

    /**
     * Used only by the phone reset path. It gets 1001 for no network, the raw server errcode (0 on
     * success), 1002 for no response and 1003 for a response without a readable errcode.
     */
    private void notifyResult(int code) {
        if (this.resultCallback != null && this.resultCallback.get() != null) {
            ((ServerErrorCallback) this.resultCallback.get()).onServerError(code);
        }

    }

    /**
     * Carries validation codes from checkVerify, 1001 for no network, 0 just before onPair on
     * success, mapped server codes, 1 for an unknown type or null response, and 1003 for a parse
     * failure.
     */
    private void notifyRegisterError(int msgId) {
        if (this.registerCallback != null && this.registerCallback.get() != null) {
            ((PairCallback) this.registerCallback.get()).onCode2(msgId);
        }

    }

    /**
     * step is 0 for a code fetch, 1 for a code check, or -1 when the request never ran. code is 0
     * on success, otherwise 1001, 1002, 1003 or a mapped server code.
     */
    private void notifyStep(int step, int code) {
        if (this.stepCallback != null && this.stepCallback.get() != null) {
            ((RangeCallback) this.stepCallback.get()).onRange(step, code);
        }

    }

    private void notifyCountry(String name) {
        if (this.countryCallback != null && this.countryCallback.get() != null) {
            ((StringCallback) this.countryCallback.get()).onString(name);
        }

    }

    /**
     * There is no locking, so the instance is only guaranteed to be single when getInstance is
     * first reached from one thread.
     */
    public static RegisterManager getInstance() {
        if (instance == null) {
            instance = new RegisterManager();
        }

        return instance;
    }

    /**
     * Package-private way to recompute every URL after AppEnvironment.country changes. Like
     * setContext, it overrides any switchDomain toggle.
     */
    void resetUrls() {
        LogUtils.warn("RegisterManager", "registerManager reset url by language");
        this.updateDomainUrls();
    }

    private void updateDomainUrls() {
        // The match is case-sensitive. Only exactly "CN" selects "cn", so "cn", "US" or null all
        // give "com".
        if ("CN".equals(AppEnvironment.country)) {
            this.domain = "cn";
        } else {
            this.domain = "com";
        }

        registerUrl = ServiceUrls.getRegisterUrl(this.domain);
        countryNameUrl = ServiceUrls.getIpLookupUrl(this.domain);
        fetchVcodeUrl = ServiceUrls.getMobileVcodeUrl(this.domain);
        verifyMobileUrl = ServiceUrls.checkMobileVcodeUrl(this.domain);
        modifyPwdUrl = ServiceUrls.getResetPasswordUrl(this.domain);
    }

    /**
     * Only the verification-code, mobile-check and reset-password URLs follow the toggle.
     * registerUrl and countryNameUrl keep the domain from the last updateDomainUrls call.
     */
    public void switchDomain() {
        // With the values updateDomainUrls sets, this check always passes; it exists so that an
        // unexpected domain cannot be silently flipped.
        if (!"cn".equalsIgnoreCase(this.domain) && !"com".equalsIgnoreCase(this.domain)) {
            throw new IllegalStateException("domain must be \'com\' or \'cn\'");
        } else {
            if ("cn".equalsIgnoreCase(this.domain)) {
                this.domain = "com";
            } else {
                this.domain = "cn";
            }

            fetchVcodeUrl = ServiceUrls.getMobileVcodeUrl(this.domain);
            verifyMobileUrl = ServiceUrls.checkMobileVcodeUrl(this.domain);
            modifyPwdUrl = ServiceUrls.getResetPasswordUrl(this.domain);
        }
    }

    /**
     * AccountUtils.validateEmailInput returns 47 for acceptable input. Any other code is sent to
     * the register listener and stops registration before the network check.
     */
    private boolean checkVerify(String account, String password) {
        boolean result = false;
        int code = AccountUtils.validateEmailInput(account, password);
        if (code != 47) {
            result = false;
            this.notifyRegisterError(code);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * extras[0] must be "email" or "mobile". For mobile, postRegister reads extras[1] as the
     * country and extras[2] as the verification code. Steps run in order: input validation,
     * network check (1001 if offline), then the background POST.
     */
    public void registerAccount(final String account, final String password, final String... extras) {
        boolean isVerifyResult = this.checkVerify(account, password);
        if (isVerifyResult) {
            if (!NetworkUtils.isNetworkAvailable()) {
                this.notifyRegisterError(1001);
            } else {
                (new AsyncTask<Void, Void, JSONObject>() {
                    protected void onPreExecute() {
                        RegisterManager.this.onProgress(43);
                    }

                    protected JSONObject doInBackground(Void... params) {
                        JSONObject object = null;

                        try {
                            // Any exception, including LoginException from a failed HTTP status,
                            // is reported here and leaves object null. handleRegisterResult then
                            // sends code 1 to the listener.
                            object = RegisterManager.this.postRegister(account, password, extras);
                        } catch (Exception e) {
                            ErrorInfo info = new ErrorInfo(e, 10, RegisterManager.registerUrl);
                            info.setDetail(account);
                            // For mobile, the country in extras[1] is the area code, as in the
                            // other mobile requests.
                            if ("email".equals(extras[0])) {
                                info.setIdentityType(LoginMonitor.LoginIdentity.TYPE_EMAIL);
                            } else if ("mobile".equals(extras[0])) {
                                info.setIdentityType(LoginMonitor.LoginIdentity.TYPE_PHONE_NUMBER);
                                info.setAreaCode(extras[1]);
                            }

                            ErrorReporter.dispatchResult(new AccountException(info));
                            e.printStackTrace();
                        }

                        return object;
                    }

                    protected void onPostExecute(JSONObject result) {
                        RegisterManager.this.onProgress(44);

                        try {
                            // A body without an integer "errcode" makes getInt throw, which is
                            // reported to the register listener as 1003.
                            RegisterManager.this.handleRegisterResult(result, extras[0]);
                        } catch (JSONException e) {
                            RegisterManager.this.notifyRegisterError(1003);
                            e.printStackTrace();
                        }

                    }
                }).execute(new Void[0]);
            }
        }

    }

    /**
     * Stores account and password before the request so that handleRegisterResult can hand them to
     * onPair. Returns null for an empty body and throws LoginException for a missing or
     * non-successful response.
     */
    private JSONObject postRegister(String account, String password, String... extras) throws LoginException, IOException, JSONException {
        this.account = account;
        this.password = password;
        String type = extras[0];
        HashMap params = new HashMap();
        params.put("app", "mxa");
        // The request time in whole seconds as a decimal string; it is part of the signed fields,
        // so it is set before signing.
        params.put("t", DateUtils.currentTimeSeconds() + "");
        params.put("device", AppEnvironment.getCloudDeviceId());
        params.put("password", password);
        if ("mobile".equals(type)) {
            if (extras.length >= 2) {
                String country = extras[1];
                params.put("vcode", extras[2]);
                params.put("mobile", account);
                params.put("country", country);
            }
        } else if ("email".equals(type)) {
            params.put("email", account);
        }

        // The signature covers only the fields already in the map. "sign" is added afterwards, and
        // any field added after this line would be sent unsigned.
        String sign = SignatureUtil.sign(params, "YOUR_API_SIGN_SECRET");
        params.put("sign", sign);
        LogUtils.info("RegisterManager", "postRegisterInfo url=" + registerUrl + " params=" + this.formatParams(params));
        Response response = HttpClient.post(registerUrl, params);
        JSONObject jObj = null;
        if (response != null && response.isSuccessful()) {
            String result = response.body().string();
            LogUtils.info("RegisterManager", "postRegisterInfo, post response:" + result);
            // An empty body yields null rather than an exception, which the register listener then
            // sees as code 1.
            if (!TextUtils.isEmpty(result)) {
                jObj = new JSONObject(result);
            }

            return jObj;
        } else {
            if (response != null) {
                LogUtils.info("RegisterManager", "postRegisterInfo, post response not successful:" + response.code());
            } else {
                LogUtils.info("RegisterManager", "postRegisterInfo, post response not successful");
            }

            // Covers both a null response and a non-2xx status; the caller's catch turns this into
            // an ErrorReporter report and a null result.
            throw new LoginException(response);
        }
    }

    /**
     * Builds a single log string of " key=value" pairs in HashMap iteration order, which is not
     * the insertion order. For example, a map holding app=mxa and password=x gives " app=mxa
     * password=***" in some order. A null or empty map gives "params is null".
     */
    private String formatParams(HashMap<String, String> params) {
        if (params != null && params.size() > 0) {
            StringBuffer sb = new StringBuffer("");
            Iterator iterator = params.keySet().iterator();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // passwords are masked so they never reach the log
                String value = "password".equals(key) || "new_pwd".equals(key) ? "***" : (String) params.get(key);
                sb.append(" " + key + "=" + value);
            }

            return sb.toString();
        } else {
            return "params is null";
        }
    }

    /**
     * Server success is errcode 0. Any other errcode is translated with AccountUtils.mapErrorCode
     * using category 1 for email and 2 for mobile, or becomes 1 for an unknown type. The listener
     * gets onCode2(0) before onPair with the stored credentials.
     */
    private void handleRegisterResult(JSONObject result, String type) throws JSONException {
        if (result != null) {
            int errcode = result.getInt("errcode");
            if (errcode == 0) {
                this.notifyRegisterError(0);
                if (this.registerCallback != null && this.registerCallback.get() != null) {
                    ((PairCallback) this.registerCallback.get()).onPair(this.account, this.password);
                }
            } else {
                int errorCode;
                if ("email".equals(type)) {
                    errorCode = AccountUtils.mapErrorCode(errcode, 1);
                } else if ("mobile".equals(type)) {
                    errorCode = AccountUtils.mapErrorCode(errcode, 2);
                } else {
                    errorCode = 1;
                }

                this.notifyRegisterError(errorCode);
            }
        } else {
            this.notifyRegisterError(1);
        }

    }

    /**
     * action is sent as given, normally FETCH_VCODE_ACTION_REGISTER or
     * FETCH_VCODE_ACTION_RECOVERY. Results reach the step listener with step 0, or step -1 and
     * 1001 when offline.
     */
    public void fetchVerifyCode(final String mobile, final String country, final String action) {
        if (!NetworkUtils.isNetworkAvailable()) {
            this.notifyStep(-1, 1001);
        } else {
            (new AsyncTask<Void, Void, JSONObject>() {
                protected void onPreExecute() {
                    RegisterManager.this.onProgress(2001);
                }

                protected JSONObject doInBackground(Void... params) {
                    JSONObject object = null;

                    try {
                        object = RegisterManager.this.postFetchVerifyCode(mobile, country, action);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorInfo info = new ErrorInfo(e, 7, RegisterManager.fetchVcodeUrl);
                        info.setDetail(mobile);
                        info.setAreaCode(country);
                        ErrorReporter.dispatchResult(new AccountException(info));
                    }

                    return object;
                }

                protected void onPostExecute(JSONObject result) {
                    RegisterManager.this.onProgress(2002);
                    // Type 0 selects the fetch branch of reportVerifyResult and tags any error
                    // report with the fetch URL.
                    RegisterManager.this.reportVerifyResult(0, mobile, country, result);
                }
            }).execute(new Void[0]);
        }
    }

    private JSONObject postFetchVerifyCode(String mobile, String country, String action) throws LoginException, IOException, JSONException {
        JSONObject result = null;
        HashMap params = new HashMap();
        // Locale tag sent as "ln", joined from language and country; for example, "en" and "US"
        // give "en-US".
        String language = AppEnvironment.language + "-" + AppEnvironment.country;
        params.put("app", "mxa");
        params.put("t", DateUtils.currentTimeSeconds() + "");
        params.put("device", AppEnvironment.getCloudDeviceId());
        params.put("action", action);
        params.put("mobile", mobile);
        params.put("country", country);
        params.put("ln", language);
        String sign = SignatureUtil.sign(params, "YOUR_API_SIGN_SECRET");
        params.put("sign", sign);
        LogUtils.info("RegisterManager", "fetchVerifyCode, url=" + fetchVcodeUrl);
        LogUtils.info("RegisterManager", "fetchVerifyCode send request: language=" + language + " app=mxa device=" + AppEnvironment.getCloudDeviceId() + " country=" + country + " mobile=" + mobile + " action=" + action);
        Response response = HttpClient.post(fetchVcodeUrl, params);
        if (response != null && response.isSuccessful()) {
            String resultStr = response.body().string();
            LogUtils.info("RegisterManager", "fetchVerifyCode, post response:" + resultStr);
            if (!TextUtils.isEmpty(resultStr)) {
                result = new JSONObject(resultStr);
            }

            return result;
        } else {
            LogUtils.info("RegisterManager", "postFetchVerifyCode, post response not successful, resultCode: " + (response != null ? response.code() : null));
            throw new LoginException(response);
        }
    }

    /**
     * type 0 handles a code fetch and type 1 a code check; any other type with a non-null result
     * does nothing. A null result, caused by an earlier exception or an empty body, gives code
     * 1002 under the same type.
     */
    private void reportVerifyResult(int type, String mobile, String country, JSONObject result) {
        ErrorInfo info = null;
        if (result != null) {
            if (type == 0) {
                try {
                    int errcode = result.getInt("errcode");
                    if (errcode == 0) {
                        this.notifyStep(type, 0);
                    } else {
                        this.notifyStep(type, AccountUtils.mapErrorCode(errcode, 2));
                        // Server-side rejections are reported to ErrorReporter with the raw
                        // errcode. Background exceptions were already reported in doInBackground,
                        // so this path covers only answers that did arrive.
                        info = new ErrorInfo(7, fetchVcodeUrl, errcode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.notifyStep(type, 1003);
                    info = new ErrorInfo(e, 7, fetchVcodeUrl);
                }

                if (info != null) {
                    info.setDetail(mobile);
                    info.setAreaCode(country);
                    ErrorReporter.dispatchResult(new AccountException(info));
                }
            } else if (type == 1) {
                try {
                    int errcode = result.getInt("errcode");
                    if (errcode == 0) {
                        this.notifyStep(type, 0);
                    } else {
                        this.notifyStep(type, AccountUtils.mapErrorCode(errcode, 2));
                        info = new ErrorInfo(9, verifyMobileUrl, errcode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure while verifying goes to the step listener with step -1, the
                    // same step used when there is no network. The fetch branch sends it under its type.
                    this.notifyStep(-1, 1003);
                    info = new ErrorInfo(e, 9, verifyMobileUrl);
                }

                if (info != null) {
                    info.setDetail(mobile);
                    info.setAreaCode(country);
                    ErrorReporter.dispatchResult(new AccountException(info));
                }
            }
        } else {
            this.notifyStep(type, 1002);
        }

    }

    /**
     * Results reach the step listener with step 1. When offline the listener gets step -1 and
     * 1001, so a caller cannot tell from the step which request was refused.
     */
    public void verifyMobileVCode(final String mobile, final String vcode, final String country) {
        if (!NetworkUtils.isNetworkAvailable()) {
            this.notifyStep(-1, 1001);
        } else {
            (new AsyncTask<Void, Void, JSONObject>() {
                protected void onPreExecute() {
                    RegisterManager.this.onProgress(2003);
                }

                protected JSONObject doInBackground(Void... params) {
                    JSONObject object = null;

                    try {
                        object = RegisterManager.this.postVerifyMobileVCode(mobile, vcode, country);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorInfo info = new ErrorInfo(e, 9, RegisterManager.verifyMobileUrl);
                        info.setDetail(mobile);
                        info.setAreaCode(country);
                        ErrorReporter.dispatchResult(new AccountException(info));
                    }

                    return object;
                }

                protected void onPostExecute(JSONObject result) {
                    RegisterManager.this.onProgress(2004);
                    // Type 1 selects the verify branch and tags reports with verifyMobileUrl.
                    RegisterManager.this.reportVerifyResult(1, mobile, country, result);
                }
            }).execute(new Void[0]);
        }
    }

    private JSONObject postVerifyMobileVCode(String mobile, String vcode, String country) throws LoginException, IOException, JSONException {
        JSONObject result = null;
        // If mobile, vcode or country is null or empty, no request is sent and null is returned,
        // so the listener receives step 1 with code 1002.
        if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(vcode) && !TextUtils.isEmpty(country)) {
            HashMap params = new HashMap();
            params.put("app", "mxa");
            params.put("t", DateUtils.currentTimeSeconds() + "");
            params.put("device", AppEnvironment.getCloudDeviceId());
            params.put("vcode", vcode);
            params.put("mobile", mobile);
            params.put("country", country);
            String sign = SignatureUtil.sign(params, "YOUR_API_SIGN_SECRET");
            params.put("sign", sign);
            Response response = HttpClient.post(verifyMobileUrl, params);
            LogUtils.info("RegisterManager", "postModifyPwdByPhone, url = " + verifyMobileUrl + " \n params = " + SignatureUtil.buildQuery(params, " "));
            if (response != null && response.isSuccessful()) {
                String resultStr = response.body().string();
                LogUtils.info("RegisterManager", "postVerifyMobileVCode, post response:" + resultStr);
                if (!TextUtils.isEmpty(resultStr)) {
                    result = new JSONObject(resultStr);
                }

                return result;
            } else {
                LogUtils.info("RegisterManager", "postModifyPwdByPhone, post response not successful, resultCode: " + (response != null ? response.code() : null));
                throw new LoginException(response);
            }
        } else {
            return result;
        }
    }

    /**
     * The result reaches the country listener as a short name string or null. Server error codes
     * are only sent to ErrorReporter, not to any listener.
     */
    public void fetchCountryName() {
        // Without network the country listener gets null and no request is sent.
        if (!NetworkUtils.isNetworkAvailable()) {
            this.notifyCountry(null);
            return;
        }

        (new AsyncTask<Void, Void, JSONObject>() {
            protected void onPreExecute() {
                RegisterManager.this.onProgress(45);
            }

            protected JSONObject doInBackground(Void... params) {
                JSONObject object = null;

                try {
                    object = RegisterManager.this.postFetchCountryName();
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorInfo info = new ErrorInfo(e, 4, RegisterManager.countryNameUrl);
                    info.setDetail(RegisterManager.this.account);
                    ErrorReporter.dispatchResult(new AccountException(info));
                }

                return object;
            }

            protected void onPostExecute(JSONObject result) {
                RegisterManager.this.onProgress(46);
                ErrorInfo info = null;

                try {
                    // parseCountryName notifies the country listener itself; its return value
                    // decides only whether an error report is sent.
                    int errcode = RegisterManager.this.parseCountryName(result);
                    if (errcode != 0) {
                        info = new ErrorInfo(4, RegisterManager.countryNameUrl, errcode);
                    }
                } catch (JSONException e) {
                    info = new ErrorInfo(e, 4, RegisterManager.countryNameUrl);
                    e.printStackTrace();
                }

                if (info != null) {
                    info.setDetail(RegisterManager.this.account);
                    ErrorReporter.dispatchResult(new AccountException(info));
                }

            }
        }).execute(new Void[0]);
    }

    /**
     * Signs and sends only app, t and device, so the server derives the country from the request
     * itself rather than from any user input.
     */
    private JSONObject postFetchCountryName() throws LoginException, IOException, JSONException {
        JSONObject respObj = null;
        String device = AppEnvironment.getCloudDeviceId();
        HashMap params = new HashMap();
        params.put("app", "mxa");
        params.put("t", DateUtils.currentTimeSeconds() + "");
        params.put("device", device);
        String sign = SignatureUtil.sign(params, "YOUR_API_SIGN_SECRET");
        params.put("sign", sign);
        LogUtils.info("RegisterManager", "postFetchCountryName, send request: app=mxa, device=" + device + " t=" + (String) params.get("t") + " sign:" + (String) params.get("sign"));
        Response response = HttpClient.post(countryNameUrl, params);
        if (response != null && response.isSuccessful()) {
            String resultStr = response.body().string();
            LogUtils.info("RegisterManager", "postFetchCountryName, post response:" + resultStr);
            if (!TextUtils.isEmpty(resultStr)) {
                respObj = new JSONObject(resultStr);
            }

            return respObj;
        } else {
            LogUtils.info("RegisterManager", "postFetchCountryName, post response not successful, resultCode: " + (response != null ? response.code() : null));
            throw new LoginException(response);
        }
    }

    /**
     * Unlike the other endpoints, this one treats errcode 1 as success and then reads
     * "short_name", whose absence throws JSONException. Any other status is returned unchanged and
     * the listener is not called. A status of 0 therefore sends no report and triggers no
     * callback. A null result notifies null and returns 0.
     */
    private int parseCountryName(JSONObject result) throws JSONException {
        int errcode = 0;
        if (result != null) {
            int status = result.getInt("errcode");
            if (status == 1) {
                String countryName = result.getString("short_name");
                this.notifyCountry(countryName);
            } else {
                errcode = status;
            }
        } else {
            this.notifyCountry(null);
        }

        return errcode;
    }

    /**
     * Outcomes go to the result listener: 1001 when offline, otherwise whatever
     * handleModifyPhoneResult passes on.
     */
    public void modifyPwdByPhone(final String mobile, final String vcode, final String password, final String country) {
        if (!NetworkUtils.isNetworkAvailable()) {
            this.notifyResult(1001);
        } else {
            (new AsyncTask<Void, Void, JSONObject>() {
                protected void onPreExecute() {
                    RegisterManager.this.onProgress(2011);
                }

                protected JSONObject doInBackground(Void... params) {
                    JSONObject object = null;

                    try {
                        object = RegisterManager.this.postModifyPwdByPhone(mobile, vcode, password, country);
                    } catch (Exception e) {
                        ErrorInfo info = new ErrorInfo(e, 12, RegisterManager.modifyPwdUrl);
                        info.setDetail(mobile);
                        info.setAreaCode(country);
                        ErrorReporter.dispatchResult(new AccountException(info));
                        e.printStackTrace();
                    }

                    return object;
                }

                protected void onPostExecute(JSONObject result) {
                    RegisterManager.this.onProgress(2012);
                    RegisterManager.this.handleModifyPhoneResult(result, mobile, country);
                }
            }).execute(new Void[0]);
        }
    }

    /**
     * The new password is sent as "new_pwd", which formatParams masks along with "password" when
     * logging the parameters.
     */
    private JSONObject postModifyPwdByPhone(String mobile, String vcode, String pwd, String country) throws LoginException, IOException, JSONException {
        JSONObject result = null;
        HashMap params = new HashMap();
        params.put("app", "mxa");
        params.put("t", DateUtils.currentTimeSeconds() + "");
        params.put("device", AppEnvironment.getCloudDeviceId());
        params.put("new_pwd", pwd);
        params.put("vcode", vcode);
        params.put("mobile", mobile);
        params.put("country", country);
        String sign = SignatureUtil.sign(params, "YOUR_API_SIGN_SECRET");
        params.put("sign", sign);
        LogUtils.info("RegisterManager", "postModifyPwdByPhone, url=" + modifyPwdUrl + "\n params = " + this.formatParams(params));
        Response response = HttpClient.post(modifyPwdUrl, params);
        if (response != null && response.isSuccessful()) {
            String resultStr = response.body().string();
            LogUtils.info("RegisterManager", "postModifyPwdByPhone, post response:" + resultStr);
            if (!TextUtils.isEmpty(resultStr)) {
                result = new JSONObject(resultStr);
            }

            return result;
        } else {
            LogUtils.info("RegisterManager", "postModifyPwdByPhone, post response not successful, resultCode: " + (response != null ? response.code() : null));
            throw new LoginException(response);
        }
    }

    /**
     * The server errcode is passed to the result listener unmapped, with 0 meaning success. The
     * finally block sends an ErrorReporter report for both a non-zero errcode and a parse failure,
     * tagged 12 with the phone number and area code.
     */
    private void handleModifyPhoneResult(JSONObject result, String mobile, String country) {
        if (result != null) {
            ErrorInfo info = null;

            try {
                int errcode = result.getInt("errcode");
                this.notifyResult(errcode);
                if (errcode != 0) {
                    info = new ErrorInfo(12, modifyPwdUrl, errcode);
                }
            } catch (JSONException e) {
                this.notifyResult(1003);
                info = new ErrorInfo(e, 12, modifyPwdUrl);
                e.printStackTrace();
            } finally {
                if (info != null) {
                    info.setDetail(mobile);
                    info.setAreaCode(country);
                    ErrorReporter.dispatchResult(new AccountException(info));
                }

            }
        } else {
            this.notifyResult(1002);
        }

    }

    /**
     * When offline this calls the network listener directly with 1001, which has the same effect
     * as notifyNetworkError(1001).
     */
    public void modifyPwdByEmail(final String email, final String vcode, final String password) {
        if (!NetworkUtils.isNetworkAvailable()) {
            if (this.networkCallback != null && this.networkCallback.get() != null) {
                ((NetworkErrorCallback) this.networkCallback.get()).onNetworkError(1001);
            }
        } else {
            (new AsyncTask<Void, Void, JSONObject>() {
                protected void onPreExecute() {
                    RegisterManager.this.onProgress(2013);
                }

                protected JSONObject doInBackground(Void... params) {
                    JSONObject object = null;

                    try {
                        object = RegisterManager.this.postModifyPwdByEmail(email, vcode, password);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorInfo info = new ErrorInfo(e, 11, RegisterManager.modifyPwdUrl);
                        info.setDetail(email);
                        ErrorReporter.dispatchResult(new AccountException(info));
                    }

                    return object;
                }

                protected void onPostExecute(JSONObject result) {
                    RegisterManager.this.onProgress(2014);
                    RegisterManager.this.handleModifyEmailResult(result, email);
                }
            }).execute(new Void[0]);
        }
    }

    /**
     * Public and synchronous: it does the network request on the calling thread and throws instead
     * of notifying. modifyPwdByEmail calls it from doInBackground.
     */
    public JSONObject postModifyPwdByEmail(String email, String vcode, String pwd) throws LoginException, IOException, JSONException {
        JSONObject result = null;
        Map params = new HashMap();
        params.put("app", "mxa");
        params.put("t", DateUtils.currentTimeSeconds() + "");
        params.put("device", AppEnvironment.getCloudDeviceId());
        params.put("new_pwd", pwd);
        params.put("vcode", vcode);
        params.put("email", email);
        String sign = SignatureUtil.sign(params, "YOUR_API_SIGN_SECRET");
        params.put("sign", sign);
        LogUtils.info("RegisterManager", "postModifyPwdByEmail, url=" + modifyPwdUrl);
        LogUtils.info("RegisterManager", "postModifyPwdByEmail, send request: email=" + email + ", vcode=" + vcode);
        Response response = HttpClient.post(modifyPwdUrl, params);
        if (response != null && response.isSuccessful()) {
            String resultStr = response.body().string();
            LogUtils.info("RegisterManager", "postModifyPwdByEmail, post response:" + resultStr);
            if (!TextUtils.isEmpty(resultStr)) {
                result = new JSONObject(resultStr);
            }

            return result;
        } else {
            LogUtils.info("RegisterManager", "postModifyPwdByEmail, post response not successful, resultCode: " + (response != null ? response.code() : null));
            throw new LoginException(response);
        }
    }

    /**
     * Success and failure both go through the network listener: errcode 0 on success, the raw
     * server errcode on rejection, 1003 if errcode is unreadable and 1002 for a null result.
     * Rejections and parse failures are also reported with the email address as detail.
     */
    private void handleModifyEmailResult(JSONObject result, String email) {
        if (result != null) {
            ErrorInfo info = null;

            try {
                int errcode = result.getInt("errcode");
                this.notifyNetworkError(errcode);
                if (errcode != 0) {
                    info = new ErrorInfo(11, modifyPwdUrl, errcode);
                }
            } catch (JSONException e) {
                this.notifyNetworkError(1003);
                info = new ErrorInfo(e, 11, modifyPwdUrl);
                e.printStackTrace();
            } finally {
                if (info != null) {
                    info.setDetail(email);
                    ErrorReporter.dispatchResult(new AccountException(info));
                }

            }
        } else {
            this.notifyNetworkError(1002);
        }

    }
}
