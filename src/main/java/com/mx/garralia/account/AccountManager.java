/*
 * Keeps the saved users of the device and the one open session, and runs the account server
 * requests around them. The saved users are a JSON array in private preferences: the constructor
 * reads it once, and saveUsers rewrites it whole after each change, with each password encrypted
 * under a key taken from the cloud device id. Login, profile, e-mail code and QR calls build a
 * form from baseParams, sign it in post, and send it on a background task; the outcome reaches the
 * listener registered for that call on the main thread. Opening or closing a session stores the
 * last uid and the open flag, posts an AccountChangeEvent naming that user's database, and starts
 * or stops a heartbeat timer for non-guest users.
 */
package com.mx.garralia.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountException.ErrorInfo;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.AccountChangeEvent;
import com.mx.garralia.event.AccountEvent;
import com.mx.garralia.event.DeleteUserEvent;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.HttpClient;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.text.DateUtils;
import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

/**
 * The signed-in user and the saved users of this device.
 * <p/>
 * Saved users live in the "mx_account" preferences as a JSON list; the session (which user was
 * signed in last and whether that session is still open) is kept beside it, so a restart can go
 * back to it. Every change of the signed-in user posts an {@link AccountChangeEvent}, which
 * switches the per-user database. Requests go to the {@link ServiceUrls} servers as form posts
 * signed with {@link SignatureUtil}; results come back to the listeners on the main thread.
 * <p/>
 * Listener protocol of the login calls ({@link AccountListeners.ExtendedCallback}): onCode gets
 * the result code (0 signed in, otherwise the login error code, 1001 no network), then onSuccess
 * gets 0 when the user is signed in or -1 when the request failed without a code.
 */
public class AccountManager {
    private static final String LOGTAG = "AccountManager";

    /**
     * Uid of the single guest record. isAnonymous treats it, and a null user, as the guest, and
     * getDbName maps it to the default database.
     */
    public static final String ANONYMOUS_UID = "anonymous";
    /**
     * Passed to SignatureUtil.sign for every posted form and for the heartbeat URL. It is
     * package-visible, so other classes in this package can sign the same way.
     */
    static final String SIGN_SECRET = "YOUR_API_SIGN_SECRET";
    /**
     * Only handed out through getAesKey; nothing in this class encrypts or decrypts with it.
     */
    private static final String QR_AES_KEY = "YOUR_QR_AES256_KEY_32_BYTES_LONG";

    private static final String PREFS_NAME = "mx_account";
    private static final String KEY_USERS = "users";
    private static final String KEY_LAST_UID = "last_uid";
    /**
     * Written together with KEY_LAST_UID by openSession and cleared by closeSession. The
     * constructor restores a session only while this is true, so after a logout the last uid stays
     * stored but is not used.
     */
    private static final String KEY_SESSION_OPEN = "session_open";
    /**
     * Once true, getDisplayUsers appends the guest to the account list. Deleting the guest sets it
     * back to false.
     */
    private static final String KEY_GUEST_USED = "guest_used";
    /**
     * Stored apart from the users array because the guest is never in that array. loginAnonymous
     * skips its request once a token is present.
     */
    private static final String KEY_GUEST_TOKEN = "guest_token";
    /**
     * The uid is appended to form one preference key per user. The value is the logout time in
     * seconds.
     */
    private static final String PREF_USER_LOGOUT_TIME_LAST_PREFIX = "user_logout_time_last_";

    /**
     * Local result codes that are delivered where a server errcode would otherwise go.
     * NETWORK_ERROR is used when no network is seen before the request; NO_RESPONSE for an empty
     * body or a failed request; PARSE_ERROR for a reply that cannot be read.
     */
    public static final int NETWORK_ERROR = 1001;
    public static final int NO_RESPONSE = 1002;
    public static final int PARSE_ERROR = 1003;

    private static AccountManager instance;

    /**
     * Saved users, excluding the guest. completeLogin inserts at index 0, so the most recent login
     * comes first. Most writes lock on this instance.
     */
    private final ArrayList<AccountInfo2> users = new ArrayList<AccountInfo2>();
    /**
     * The guest is one long-lived object created by the constructor. getOnlineUser returns it
     * whenever nobody is signed in, so callers never get null.
     */
    private final AccountInfo2 guestUser;
    /** The user of the open session, or null when nobody is signed in. */
    private AccountInfo2 onlineUser;
    /** True once the open session was confirmed in this process (login or auto login). */
    private boolean sessionVerified = false;
    /**
     * Set by loadAutoLoginUser, so hasIncompleteAutoLogin answers true at most once per process
     * for an unconfirmed saved session.
     */
    private boolean autoLoginAttempted = false;
    /**
     * Either "cn" or "com". It is chosen from the country at start and flipped by switchDomain.
     * Request URLs use it, and so does any user without a regionDomain.
     */
    private String domain;

    /**
     * Each slot holds one listener, and its setter replaces the previous one. Most requests read
     * their slot when they start, so a listener set later misses a result already in flight. The
     * profile-change callbacks read their slot when the result arrives.
     */
    private AccountListeners.ResultCallback resultListener;
    private AccountListeners.ExtendedCallback accountListener;
    private AccountListeners.MessageCallback emailCodeListener;
    private AccountListeners.ErrorMessageCallback errorMessageListener;
    private AccountListeners.FailureCallback qrCodeListener;
    private AccountListeners.ChangeCallback nicknameListener;
    private AccountListeners.StatusCallback genderListener;
    private AccountListeners.ProgressCallback birthdayListener;
    private AccountListeners.CompleteCallback passwordListener;

    /**
     * The timer is replaced on each scheduleOnlineTimeStat. The connection listener stays
     * registered on the bus from startOnlineTimeStat until stopOnlineTimeStat.
     */
    private Timer onlineTimer;
    private OnlineTimeStatConnListener connListener;

    /**
     * Lazy singleton. The constructor reads preferences through ApplicationHolder, so the
     * application context must be available before the first call.
     */
    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    private AccountManager() {
        // "CN" gives the "cn" servers; any other country, including null, gives "com".
        domain = "CN".equals(AppEnvironment.country) ? "cn" : "com";
        guestUser = new AccountInfo2();
        guestUser.uid = ANONYMOUS_UID;
        guestUser.userId = ANONYMOUS_UID;
        guestUser.regionDomain = domain;
        guestUser.region = domain;
        // The users must be loaded before the session is restored, because getUserById on the
        // restore line searches this list.
        loadUsers();
        SharedPreferences prefs = getPrefs();
        guestUser.token = prefs.getString(KEY_GUEST_TOKEN, "");
        // The guest's device id always comes from the current cloud device id; it is not
        // persisted.
        guestUser.deviceId = AppEnvironment.getCloudDeviceId();
        // If the stored uid is no longer a saved user, getUserById returns null and nobody is
        // online; "anonymous" brings back the guest. sessionVerified stays false here, so
        // isLoggedIn is false until openSession runs.
        if (prefs.getBoolean(KEY_SESSION_OPEN, false)) {
            onlineUser = getUserById(prefs.getString(KEY_LAST_UID, ""));
        }
        // Registers onDeleteUser on the bus. The singleton is never unregistered.
        BusProvider.getInstance().register(this);
    }

    // ------------------------------------------------------------------ saved users

    private SharedPreferences getPrefs() {
        return ApplicationHolder.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A JSON error stops the loop and keeps the users read before it. A password that cannot be
     * decrypted becomes "" rather than dropping the user.
     */
    private void loadUsers() {
        users.clear();
        String stored = getPrefs().getString(KEY_USERS, null);
        if (TextUtils.isEmpty(stored)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                AccountInfo2 user = AccountInfo2.fromJson(array.getJSONObject(i));
                user.password = decryptLocal(user.password);
                users.add(user);
            }
        } catch (JSONException e) {
            LogUtils.error(LOGTAG, "saved users unreadable: " + e.getMessage());
        }
    }

    /**
     * Only the JSON copy gets the encrypted password; the in-memory records keep plain text. If
     * serialising fails, nothing is written and the previously stored array stays. commit writes
     * synchronously on the calling thread.
     */
    private synchronized void saveUsers() {
        JSONArray array = new JSONArray();
        try {
            for (AccountInfo2 user : users) {
                JSONObject json = user.toJson();
                json.put("password", encryptLocal(user.password));
                array.put(json);
            }
        } catch (JSONException e) {
            LogUtils.error(LOGTAG, "saving users failed: " + e.getMessage());
            return;
        }
        getPrefs().edit().putString(KEY_USERS, array.toString()).commit();
    }

    /** Saved passwords are kept AES-encrypted under a key made from the device id. */
    private static String localKey() {
        // The key is the MD5 hex of a fixed prefix plus the cloud device id. A different device id
        // gives a different key, and passwords saved under the old key then load as "".
        return CryptoUtils.md5Hex("mx_account:" + AppEnvironment.getCloudDeviceId());
    }

    /**
     * Empty input stays "". Any encryption failure also yields "", so that user is saved without a
     * password.
     */
    private static String encryptLocal(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            return CryptoUtils.encryptBase64(text, localKey());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Empty input, a null result or any exception all give "". Callers therefore see an empty
     * password and never null.
     */
    private static String decryptLocal(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            String plain = CryptoUtils.decryptBase64(text, localKey());
            return plain == null ? "" : plain;
        } catch (Exception e) {
            return "";
        }
    }

    /** Saved users other than the guest, most recent login first as stored. */
    public ArrayList<AccountInfo2> getAccounts() {
        // Copies the list only. The AccountInfo2 objects are shared, so changing one changes the
        // stored record the next time saveUsers runs.
        return new ArrayList<AccountInfo2>(users);
    }

    /** The users the account list offers: the saved users, plus the guest once it was used. */
    public ArrayList<AccountInfo2> getDisplayUsers() {
        // The copy is taken under the lock, and the guest is appended after it, so the guest is
        // always last.
        ArrayList<AccountInfo2> list;
        synchronized (this) {
            list = new ArrayList<AccountInfo2>(users);
        }
        if (getPrefs().getBoolean(KEY_GUEST_USED, false)) {
            list.add(guestUser);
        }
        return list;
    }

    /**
     * Empty or null gives null, and "anonymous" gives the guest without searching. Otherwise the
     * first saved user with an equal uid is returned.
     */
    public AccountInfo2 getUserById(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        if (ANONYMOUS_UID.equals(uid)) {
            return guestUser;
        }
        synchronized (this) {
            for (AccountInfo2 user : users) {
                if (uid.equals(user.uid)) {
                    return user;
                }
            }
        }
        return null;
    }

    /** Finds a saved user by the name used to log in (account name, phone or e-mail). */
    public AccountInfo2 getUserByAccount(String account) {
        // Account name, account and e-mail are compared ignoring case; the phone must match
        // exactly. The first match in list order wins, which is the most recent login.
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        for (AccountInfo2 user : users) {
            if (account.equalsIgnoreCase(user.accountName) || account.equalsIgnoreCase(user.account)
                    || account.equals(user.phone) || account.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    public AccountInfo2 getGuestUser() {
        return guestUser;
    }

    /**
     * True when at least one saved user exists. The guest is never in the list, so guest use does
     * not count.
     */
    public boolean hasNonAnonymousUser() {
        return !users.isEmpty();
    }

    public boolean isAnonymous(AccountInfo2 user) {
        return user == null || ANONYMOUS_UID.equals(user.uid);
    }

    public boolean isAnonymous() {
        return isOnlineAnonymous();
    }

    /**
     * A deleted saved user is dropped from the store; deleting the signed-in user also ends the
     * session.
     */
    @Subscribe
    public void onDeleteUser(DeleteUserEvent event) {
        // For the guest, deleting only clears the guest-used flag; the guest token and the guest
        // object stay. A saved user is removed and the store rewritten. In both cases closeSession
        // runs when the deleted uid is the online one, which switches back to the default
        // database.
        AccountInfo2 user = event.mUser;
        if (user == null) {
            return;
        }
        if (isAnonymous(user)) {
            getPrefs().edit().putBoolean(KEY_GUEST_USED, false).commit();
        } else {
            removeUser(user.uid);
            saveUsers();
        }
        if (onlineUser != null && TextUtils.equals(onlineUser.uid, user.uid)) {
            closeSession();
        }
    }

    /**
     * Walking backwards keeps the indices valid while removing, and it drops every entry with that
     * uid, including duplicates.
     */
    private synchronized void removeUser(String uid) {
        for (int i = users.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(users.get(i).uid, uid)) {
                users.remove(i);
            }
        }
    }

    // ------------------------------------------------------------------ session

    public AccountInfo2 getOnlineUser() {
        // Never null: the guest stands in when no session is open.
        return onlineUser == null ? guestUser : onlineUser;
    }

    public AccountInfo2 getCurrentAccount() {
        return getOnlineUser();
    }

    public AccountInfo2 getAccount() {
        return getOnlineUser();
    }

    public boolean isOnlineAnonymous() {
        return isAnonymous(getOnlineUser());
    }

    public String getUserId() {
        return getOnlineUser().uid;
    }

    public String getAccountId() {
        return getUserId();
    }

    public String getKey() {
        return getOnlineUser().token;
    }

    public String getDeviceId() {
        String deviceId = getOnlineUser().deviceId;
        // Falls back to the cloud device id when the online record has none.
        return TextUtils.isEmpty(deviceId) ? AppEnvironment.getCloudDeviceId() : deviceId;
    }

    /** Database of the user whose session was open last; the default one for the guest. */
    public String getLastUserDbName() {
        return getDbName(getOnlineUser().uid);
    }

    /**
     * Empty uid and the guest share the default database. Any other uid gets its own file, for
     * example uid "123" gives USER_DB_PREFIX + "USER123.db".
     */
    private static String getDbName(String uid) {
        if (TextUtils.isEmpty(uid) || ANONYMOUS_UID.equals(uid)) {
            return BrowserDatabase.DEFAULT_BROWSER_DATABASE;
        }
        return BrowserDatabase.USER_DB_PREFIX + "USER" + uid + ".db";
    }

    /** True once a session was opened or confirmed in this process. */
    public boolean isLoggedIn() {
        // A session restored from preferences sets onlineUser but not sessionVerified, so this
        // stays false until openSession confirms it.
        return onlineUser != null && sessionVerified;
    }

    /** A session is open (possibly from an earlier run) and can be used without asking. */
    public boolean hasValidAutoLogin() {
        return onlineUser != null;
    }

    /** The last session was a guest session; it is reopened without the sign-in pages. */
    public boolean shouldAutoLogin(Context context) {
        // True only for a restored guest session that has not been opened again in this process.
        return onlineUser != null && isAnonymous(onlineUser) && !sessionVerified;
    }

    /**
     * The last session belongs to a saved user and was not confirmed yet; the account list logs
     * it in again once (with the stored password).
     */
    public boolean hasIncompleteAutoLogin() {
        // Only for a saved user whose restored session is unconfirmed and not yet tried. Guest
        // sessions go through shouldAutoLogin instead.
        return onlineUser != null && !isAnonymous(onlineUser) && !sessionVerified && !autoLoginAttempted;
    }

    /**
     * Marks the attempt even when the result is null, so hasIncompleteAutoLogin turns false from
     * then on.
     */
    public AccountInfo2 loadAutoLoginUser() {
        autoLoginAttempted = true;
        return onlineUser;
    }

    /** Reopens the stored session as it is. */
    public void autoLogin() {
        // A saved user is reopened without any request. The guest goes through loginAnonymous,
        // which posts on the calling thread when no guest token is stored yet.
        AccountInfo2 user = onlineUser == null ? guestUser : onlineUser;
        if (isAnonymous(user)) {
            loginAnonymous();
        } else {
            openSession(user);
        }
    }

    /** The guest button was pressed: the guest appears in the account list from now on. */
    public void startGuestLogin() {
        getPrefs().edit().putBoolean(KEY_GUEST_USED, true).commit();
    }

    /**
     * Opens a guest session. The guest keeps the default database; the server hands out a guest
     * token for the guest's cloud calls when it can be reached.
     */
    public void loginAnonymous() {
        // The flag is set before the request, so the guest shows in the list even when the token
        // request fails.
        getPrefs().edit().putBoolean(KEY_GUEST_USED, true).commit();
        // The guest token is fetched only once: with a stored token, or without network, the
        // session opens straight away.
        if (NetworkUtils.isNetworkAvailable() && TextUtils.isEmpty(guestUser.token)) {
            try {
                Map<String, String> params = baseParams();
                params.put("login_type", "guest");
                JSONObject reply = post(ServiceUrls.getLoginUrl(domain), params);
                // A reply without errcode counts as -1, so the token is kept only on an explicit
                // 0.
                if (reply != null && reply.optInt("errcode", -1) == 0) {
                    guestUser.token = reply.optString("token");
                    getPrefs().edit().putString(KEY_GUEST_TOKEN, guestUser.token).commit();
                }
            } catch (Exception e) {
                // The failure is reported under code 3 and swallowed; the guest session below
                // opens regardless.
                ErrorInfo info = new ErrorInfo(e, 3, ServiceUrls.getLoginUrl(domain));
                report(info);
            }
        }
        openSession(guestUser);
    }

    private void openSession(AccountInfo2 user) {
        // An event is needed when nobody was online, the uid differs, or the session was only
        // restored. For example, a restored uid "123" that autoLogin reopens is unverified, so the
        // database switch is still announced.
        boolean changed = onlineUser == null || !TextUtils.equals(onlineUser.uid, user.uid) || !sessionVerified;
        onlineUser = user;
        sessionVerified = true;
        // The push client gets the account name; for the guest this is the empty default.
        com.mx.melvirex.PushManager.getInstance().getClient().setUserAccount(user.account);
        // Stored so that the next process start restores this session in the constructor.
        getPrefs().edit().putString(KEY_LAST_UID, user.uid).putBoolean(KEY_SESSION_OPEN, true).commit();
        if (changed) {
            // Posted on the main thread so the database switch reaches subscribers there.
            postOnMain(new AccountChangeEvent(getDbName(user.uid), user.uid));
        }
        // Only saved users send heartbeats; scheduleOnlineTimeStat also refuses the guest.
        if (!isAnonymous(user)) {
            startOnlineTimeStat();
        }
    }

    /**
     * The heartbeat is stopped first, then the session is cleared. KEY_LAST_UID is left in place
     * but is ignored while the open flag is false. The event for the default database is posted
     * even if nobody was online.
     */
    private void closeSession() {
        stopOnlineTimeStat();
        onlineUser = null;
        sessionVerified = false;
        getPrefs().edit().putBoolean(KEY_SESSION_OPEN, false).commit();
        postOnMain(new AccountChangeEvent(BrowserDatabase.DEFAULT_BROWSER_DATABASE, ANONYMOUS_UID));
    }

    /** Ends the session; the user stays in the saved list and the logout time is noted. */
    public void logout() {
        // The time is stored in seconds under the prefix plus uid, and only for saved users. The
        // user stays in the saved list for the account page.
        AccountInfo2 user = onlineUser;
        if (user != null && !isAnonymous(user)) {
            SharedPrefUtils.putLong(ApplicationHolder.getApplicationContext(),
                    PREF_USER_LOGOUT_TIME_LAST_PREFIX + user.uid, System.currentTimeMillis() / 1000);
        }
        closeSession();
    }

    // ------------------------------------------------------------------ listeners

    public void setAccountListener(AccountListeners.ResultCallback listener) {
        this.resultListener = listener;
    }

    public void setAccountListener(AccountListeners.ExtendedCallback listener) {
        this.accountListener = listener;
    }

    public void setEmailCodeListener(AccountListeners.MessageCallback listener) {
        this.emailCodeListener = listener;
    }

    public void setErrorMessageListener(AccountListeners.ErrorMessageCallback listener) {
        this.errorMessageListener = listener;
    }

    public void setQrCodeListener(AccountListeners.FailureCallback listener) {
        this.qrCodeListener = listener;
    }

    public void setNicknameListener(AccountListeners.ChangeCallback listener) {
        this.nicknameListener = listener;
    }

    public void setGenderListener(AccountListeners.StatusCallback listener) {
        this.genderListener = listener;
    }

    public void setBirthdayListener(AccountListeners.ProgressCallback listener) {
        this.birthdayListener = listener;
    }

    public void setPasswordListener(AccountListeners.CompleteCallback listener) {
        this.passwordListener = listener;
    }

    // ------------------------------------------------------------------ requests

    /** Switches between the "cn" and "com" servers (an "other region" reply). */
    public void switchDomain() {
        // "cn" becomes "com" and any other value becomes "cn". The change lives only in memory and
        // affects requests made after it.
        domain = "cn".equals(domain) ? "com" : "cn";
    }

    String getDomain() {
        return domain;
    }

    /**
     * Returns a new map on each call, so callers can add their own entries. "t" is the current
     * time in seconds.
     */
    private Map<String, String> baseParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app", AppEnvironment.productCode);
        params.put("t", DateUtils.currentTimeSeconds() + "");
        params.put("device", AppEnvironment.getCloudDeviceId());
        return params;
    }

    /**
     * The guest also passes through here, with its possibly empty token.
     */
    private Map<String, String> userParams(AccountInfo2 user) {
        Map<String, String> params = baseParams();
        params.put("uid", user.uid);
        params.put("token", user.token);
        return params;
    }

    /**
     * Signs the form (the "sign" entry covers every other entry) and posts it. Returns the reply
     * JSON, or null for an empty body; a failed HTTP status throws a LoginException.
     */
    JSONObject post(String url, Map<String, String> params) throws IOException, JSONException, LoginException {
        // The signature is computed over the entries present before "sign" is added, and the
        // caller's map is changed. Reusing the map for a second post would sign an old "sign"
        // entry too. A null response or a non-2xx status throws LoginException; an empty body
        // gives null; a body that is not JSON throws JSONException.
        params.put("sign", SignatureUtil.sign(params, SIGN_SECRET));
        Response response = HttpClient.post(url, params);
        if (response == null || !response.isSuccessful()) {
            throw new LoginException(response);
        }
        String body = response.body().string();
        LogUtils.info(LOGTAG, "post " + url + " -> " + body);
        return TextUtils.isEmpty(body) ? null : new JSONObject(body);
    }

    /**
     * Posts the form and returns the reply's errcode (NO_RESPONSE, PARSE_ERROR when there is
     * none); a failure goes to the login monitor under reportCode, with detail.
     */
    private int postReported(String url, Map<String, String> params, int reportCode, String detail) {
        // A reply without "errcode" throws JSONException and gives PARSE_ERROR. LoginException and
        // IOException fall into the general catch as NO_RESPONSE. Only failures are reported, each
        // with detail attached.
        int errcode;
        ErrorInfo info = null;
        try {
            JSONObject reply = post(url, params);
            errcode = reply == null ? NO_RESPONSE : reply.getInt("errcode");
            if (errcode != 0) {
                info = new ErrorInfo(reportCode, url, errcode);
            }
        } catch (JSONException e) {
            errcode = PARSE_ERROR;
            info = new ErrorInfo(e, reportCode, url);
        } catch (Exception e) {
            errcode = NO_RESPONSE;
            info = new ErrorInfo(e, reportCode, url);
        }
        if (info != null) {
            info.setDetail(detail);
            report(info);
        }
        return errcode;
    }

    /**
     * Errors raised while reporting are logged and kept from the request paths that call this.
     */
    private void report(ErrorInfo info) {
        try {
            ErrorReporter.dispatchResult(new AccountException(info));
        } catch (RuntimeException e) {
            LogUtils.error(LOGTAG, "login report failed: " + e.getMessage());
        }
    }

    private static void runInBackground(Runnable task) {
        TaskManager.getInstance().execute(task);
    }

    private static void runOnMain(Runnable task) {
        TaskManager.postToMainThread(task);
    }

    /**
     * The event is captured and posted from the main thread, so bus subscribers run there
     * whichever thread called.
     */
    private static void postOnMain(final Object event) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(event);
            }
        });
    }

    /** Delivers a login result: the code first, then the step (0 signed in, -1 failed). */
    private void deliverLoginResult(final int code, final int step) {
        // The listener is read at delivery time. A negative code skips onCode, and
        // Integer.MIN_VALUE skips onSuccess. For example (0, 0) gives onCode(0) then onSuccess(0);
        // (-1, -1) gives only onSuccess(-1); (1001, MIN_VALUE) gives only onCode(1001).
        final AccountListeners.ExtendedCallback listener = accountListener;
        if (listener == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (code >= 0) {
                    listener.onCode(code);
                }
                if (step != Integer.MIN_VALUE) {
                    listener.onSuccess(step);
                }
            }
        });
    }

    // ------------------------------------------------------------------ login

    /**
     * Asks the login server whether the account exists. The result listener gets (1, exists,
     * null) or (0, false, message).
     */
    public void queryExistAccount(final String account, final String countryCode, final int type) {
        // The listener is captured at call time. type 2 asks as a mobile number and sends the
        // country code; any other type asks as an e-mail address.
        final AccountListeners.ResultCallback listener = resultListener;
        if (!NetworkUtils.isNetworkAvailable()) {
            deliverQueryResult(listener, 0, false, AccountUtils.getErrorMessage(AccountUtils.REQUEST_TAG_QUERY_EXIST, NETWORK_ERROR));
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                int code;
                boolean exists = false;
                try {
                    Map<String, String> params = baseParams();
                    params.put("account", account);
                    params.put("type", type == 2 ? "mobile" : "email");
                    if (type == 2) {
                        params.put("country", countryCode);
                    }
                    JSONObject reply = post(ServiceUrls.getAccountCheckUrl(domain), params);
                    if (reply == null) {
                        code = NO_RESPONSE;
                    } else {
                        code = reply.getInt("errcode");
                        // Exists only when the reply carries "exists" equal to 1; a missing value
                        // counts as not existing.
                        exists = reply.optInt("exists") == 1;
                    }
                } catch (JSONException e) {
                    code = PARSE_ERROR;
                } catch (Exception e) {
                    code = NO_RESPONSE;
                }
                // Result 1 with the flag on errcode 0. Any other code turns into result 0 with the
                // message for that code.
                if (code == 0) {
                    deliverQueryResult(listener, 1, exists, null);
                } else {
                    deliverQueryResult(listener, 0, false,
                            AccountUtils.getErrorMessage(AccountUtils.REQUEST_TAG_QUERY_EXIST, code));
                }
            }
        });
    }

    private void deliverQueryResult(final AccountListeners.ResultCallback listener, final int result,
                                    final boolean exists, final String message) {
        if (listener == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result, exists, message);
            }
        });
    }

    public void loginByAccount(String account, String password) {
        loginByPassword(account, password, false);
    }

    /**
     * Logs in with account name and password. With recheck the signed-in user only confirms the
     * password again (the password master); the session stays the same user.
     */
    public void loginByPassword(final String account, final String password, final boolean recheck) {
        // Without network only onCode(1001) fires, with no onSuccess.
        if (!NetworkUtils.isNetworkAvailable()) {
            deliverLoginResult(NETWORK_ERROR, Integer.MIN_VALUE);
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = baseParams();
                params.put("login_type", "password");
                params.put("account", account);
                params.put("password", password);
                // Reported under code 1 with the account as detail. requestLogin already delivers
                // every failure, so a null result needs no handling here.
                AccountInfo2 user = requestLogin(params, 1, account);
                if (user != null) {
                    // The typed password is kept on the record so saveUsers stores it, encrypted,
                    // for later saved-account logins.
                    user.password = password;
                    // With recheck, a password belonging to a different uid than the online user
                    // ends with onCode(102); the new user is neither saved nor opened. If nobody
                    // is online, the recheck logs in normally.
                    if (recheck && onlineUser != null && !TextUtils.equals(onlineUser.uid, user.uid)) {
                        deliverLoginResult(102, Integer.MIN_VALUE);
                        return;
                    }
                    completeLogin(user);
                }
            }
        });
    }

    /**
     * Logs in with a token handed over by another device (QR login or a mx://qrlogin page). The
     * value is either the token itself or the JSON of the QR account info holding "token".
     */
    public void loginByToken(String value) {
        // Input starting with "{" after trimming is read as JSON, and its missing keys become "".
        // If it does not parse, the raw value is used as the token. Any other input is sent
        // unchanged as the token.
        String token = value;
        String uid = "";
        if (value != null && value.trim().startsWith("{")) {
            try {
                JSONObject json = new JSONObject(value);
                token = json.optString("token");
                uid = json.optString("uid");
            } catch (JSONException e) {
                token = value;
            }
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            deliverLoginResult(NETWORK_ERROR, Integer.MIN_VALUE);
            return;
        }
        final String loginToken = token;
        // The uid is sent only when the JSON carried one.
        final String loginUid = uid;
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = baseParams();
                params.put("login_type", "token");
                params.put("token", loginToken);
                if (!TextUtils.isEmpty(loginUid)) {
                    params.put("uid", loginUid);
                }
                AccountInfo2 user = requestLogin(params, 2, loginToken);
                if (user != null) {
                    completeLogin(user);
                }
            }
        });
    }

    /** Logs in with the identity an OAuth page returned (mx://account?...sns_id=). */
    public void loginBySns(final String snsId, final String type, final String key, final String account,
                           final String nickname) {
        if (!NetworkUtils.isNetworkAvailable()) {
            deliverLoginResult(NETWORK_ERROR, Integer.MIN_VALUE);
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Every value except snsId is sent as "" when null. Failures are reported under
                // code 5 with the SNS id.
                Map<String, String> params = baseParams();
                params.put("sns_id", snsId);
                params.put("sns_type", type == null ? "" : type);
                params.put("key", key == null ? "" : key);
                params.put("account", account == null ? "" : account);
                params.put("nickname", nickname == null ? "" : nickname);
                AccountInfo2 user = requestLogin(ServiceUrls.getSnsLoginUrl(domain), params, 5, snsId);
                if (user != null) {
                    completeLogin(user);
                }
            }
        });
    }

    /**
     * Uses the login URL of the current domain, so a switchDomain beforehand redirects the next
     * login.
     */
    private AccountInfo2 requestLogin(Map<String, String> params, int reportCode, String detail) {
        return requestLogin(ServiceUrls.getLoginUrl(domain), params, reportCode, detail);
    }

    /**
     * Posts a login form and reads the user from the reply. Failures go to the account listener
     * and the login monitor; null is returned then.
     */
    private AccountInfo2 requestLogin(String url, Map<String, String> params, int reportCode, String detail) {
        // Failures map to listener calls as follows. LoginException and IOException give -1, which
        // yields only onSuccess(-1). An unreadable reply gives onCode(1003). An empty body gives
        // onCode(1002). A server errcode such as 41104 gives onCode(41104). On errcode 0 a JSON
        // error while reading the user also lands here as PARSE_ERROR.
        ErrorInfo info = null;
        AccountInfo2 user = null;
        int code;
        try {
            JSONObject reply = post(url, params);
            if (reply == null) {
                code = NO_RESPONSE;
                info = new ErrorInfo(reportCode, url, code);
            } else {
                code = reply.getInt("errcode");
                if (code == 0) {
                    user = parseUser(reply, new AccountInfo2());
                } else {
                    info = new ErrorInfo(reportCode, url, code);
                }
            }
        } catch (LoginException e) {
            code = -1;
            info = new ErrorInfo(e, reportCode, url);
        } catch (JSONException e) {
            code = PARSE_ERROR;
            info = new ErrorInfo(e, reportCode, url);
        } catch (IOException e) {
            code = -1;
            info = new ErrorInfo(e, reportCode, url);
        }
        if (user == null) {
            if (info != null) {
                info.setDetail(detail);
                report(info);
            }
            deliverLoginResult(code, code == -1 ? -1 : Integer.MIN_VALUE);
        }
        return user;
    }

    /** Reads the user fields of a login or profile reply into user. */
    private AccountInfo2 parseUser(JSONObject reply, AccountInfo2 user) throws JSONException {
        // Login replies may nest the fields under "user"; profile replies may have them at the top
        // level. Absent keys keep the record's current value, so a partial profile reply leaves
        // the other fields as they were.
        JSONObject data = reply.has("user") ? reply.getJSONObject("user") : reply;
        if (data.has("uid")) {
            user.uid = data.getString("uid");
            user.userId = user.uid;
        }
        if (data.has("token")) {
            user.token = data.getString("token");
        }
        user.sessionToken = data.optString("session_token", user.sessionToken);
        user.account = data.optString("account", user.account);
        // accountName and userName always follow account, even when the reply has no account.
        user.accountName = user.account;
        user.userName = user.account;
        user.nickname = data.optString("nickname", user.nickname);
        user.email = data.optString("email", user.email);
        user.phone = data.optString("mobile", user.phone);
        user.areaCode = data.optString("country", user.areaCode);
        user.region = data.optString("region", user.region);
        // One "region" value fills both region and regionDomain, and regionDomain then picks the
        // servers for profile, heartbeat and bookmark URLs.
        user.regionDomain = data.optString("region", user.regionDomain);
        user.domain = data.optString("domain", user.domain);
        user.level = data.optString("level", user.level);
        user.userLevel = data.optInt("user_level", user.userLevel);
        user.vipLevel = data.optInt("vip_level", user.vipLevel);
        if (data.has("points")) {
            // Points arrive as a number and are kept as text; a non-numeric value becomes "0".
            user.pointText = String.valueOf(data.optInt("points"));
        }
        user.avatarUrl = data.optString("avatar", user.avatarUrl);
        user.gender = data.optInt("gender", user.gender);
        user.birthday = data.optString("birthday", user.birthday);
        user.registerType = data.optInt("register_type", user.registerType);
        user.status = data.optString("status", user.status);
        user.hashKey = data.optString("hash_key", user.hashKey);
        user.loginExtra = data.optString("extra", user.loginExtra);
        // spaceInfo keeps the whole space object as JSON text.
        if (data.has("space")) {
            JSONObject space = data.getJSONObject("space");
            if (!space.has("update_time")) {
                // the space is as of this reply
                space.put("update_time", System.currentTimeMillis());
            }
            user.spaceInfo = space.toString();
            // Reads the same space object again; noteSpaceUsed keeps its old value when
            // "note_used" is absent.
            user.noteSpaceUsed = data.getJSONObject("space").optLong("note_used", user.noteSpaceUsed);
        }
        // Overwrites any stored device id with the current cloud device id on every parse.
        user.deviceId = AppEnvironment.getCloudDeviceId();
        return user;
    }

    /** Stores the signed-in user first in the saved list and opens its session. */
    private void completeLogin(AccountInfo2 user) {
        // lastLoginTime is in milliseconds. Token and SNS logins carry no password, so the one
        // already saved for this uid is kept.
        user.lastLoginTime = System.currentTimeMillis();
        AccountInfo2 old = getUserById(user.uid);
        if (old != null && TextUtils.isEmpty(user.password)) {
            user.password = old.password;
        }
        synchronized (this) {
            // Removing and then inserting at index 0 leaves exactly one record per uid, now at the
            // front.
            removeUser(user.uid);
            users.add(0, user);
        }
        saveUsers();
        // Saved before the session opens, so subscribers of the change event find the user in the
        // store.
        openSession(user);
        // The avatar downloads on this background thread before the result goes out, so
        // onSuccess(0) waits for the download attempt.
        downloadAvatar(user);
        deliverLoginResult(0, 0);
    }

    /**
     * Runs on the calling thread. Only status 200 writes the file, which overwrites the existing
     * uid.jpg. Other statuses and I/O errors leave the existing file in place, and an I/O error is
     * only logged. The download event is posted only after a write.
     */
    private void downloadAvatar(final AccountInfo2 user) {
        if (TextUtils.isEmpty(user.avatarUrl)) {
            return;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(user.avatarUrl).openConnection();
            if (conn.getResponseCode() == 200) {
                byte[] data = readAll(conn.getInputStream());
                File file = new File(user.getAvatarPath());
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                postOnMain(new AccountEvent.AccountAvatarDownloadEvent());
            }
        } catch (IOException e) {
            LogUtils.warn(LOGTAG, "avatar download failed: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns 0 or -1, then closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ QR login

    public String getAesKey() {
        // Hands the fixed QR key to callers.
        return QR_AES_KEY;
    }

    /**
     * Reports a scanned QR session to the server. The QR listener gets 0 when the session can be
     * confirmed, 1001 without network, or the server's code (69 expired, 70 used elsewhere).
     */
    public void verifyQrCode(final String ssid, final boolean isMaliciousUrl) {
        // The listener is captured at call time. Result 1 becomes 0; otherwise the errcode is
        // used, or the result itself when errcode is absent. For example {"result":0,"errcode":69}
        // gives 69 and {"result":2} gives 2. A reply without "result" gives PARSE_ERROR.
        final AccountListeners.FailureCallback listener = qrCodeListener;
        if (!NetworkUtils.isNetworkAvailable()) {
            deliverQrResult(listener, NETWORK_ERROR, ssid);
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    Map<String, String> params = baseParams();
                    params.put("ssid", ssid);
                    params.put("malicious", isMaliciousUrl ? "1" : "0");
                    JSONObject reply = post(ServiceUrls.getQrCheckUrl(domain), params);
                    if (reply == null) {
                        code = NO_RESPONSE;
                    } else {
                        int result = reply.getInt("result");
                        code = result == 1 ? 0 : reply.optInt("errcode", result);
                    }
                } catch (JSONException e) {
                    code = PARSE_ERROR;
                } catch (Exception e) {
                    code = NO_RESPONSE;
                }
                deliverQrResult(listener, code, ssid);
            }
        });
    }

    private void deliverQrResult(final AccountListeners.FailureCallback listener, final int code, final String ssid) {
        if (listener == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onQrCodeVerified(code, ssid);
            }
        });
    }

    /** The account info of a confirmed QR session (blocking). */
    public JSONObject postFetchQrInfo(String ssid) throws IOException, JSONException, LoginException {
        // Runs on the calling thread; failures come back as the exceptions of post, not through a
        // listener.
        return postSsid(ServiceUrls.getQrInfoUrl(domain), ssid);
    }

    /** The state of a QR session (blocking). */
    public JSONObject postFetchQrStatus(String ssid) throws IOException, JSONException, LoginException {
        return postSsid(ServiceUrls.getQrStatusUrl(domain), ssid);
    }

    /**
     * Sends only the base entries and the ssid, with no user uid or token.
     */
    private JSONObject postSsid(String url, String ssid) throws IOException, JSONException, LoginException {
        Map<String, String> params = baseParams();
        params.put("ssid", ssid);
        return post(url, params);
    }

    // ------------------------------------------------------------------ e-mail codes

    /**
     * Sends a code to the e-mail address. The e-mail code listener gets (0, null) or the raw
     * server code with its message (41104: the account lives on the other region's server).
     */
    public void fetchEmailVerifyCode(final String email) {
        // The listener gets the raw errcode as its type. Only the message is looked up with a
        // mapped code, and only for codes of 40000 and above. Failures are reported under code 6
        // with the address.
        final AccountListeners.MessageCallback listener = emailCodeListener;
        if (!NetworkUtils.isNetworkAvailable()) {
            deliverMessage(listener, NETWORK_ERROR, AccountUtils.getErrorMessage(AccountUtils.REQUEST_TAG_EMAIL_VCODE, NETWORK_ERROR));
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = baseParams();
                params.put("email", email);
                params.put("ln", AppEnvironment.getInstance().getLanguage());
                int errcode = postReported(ServiceUrls.getEmailVcodeUrl(domain), params, 6, email);
                // For errcode 41104 the listener gets type 41104 with the message for
                // mapErrorCode(41104, 1). The local codes 1002 and 1003 look up their message
                // unmapped.
                String message = errcode == 0 ? null : AccountUtils.getErrorMessage(
                        AccountUtils.REQUEST_TAG_EMAIL_VCODE, errcode >= 40000 ? AccountUtils.mapErrorCode(errcode, 1) : errcode);
                deliverMessage(listener, errcode, message);
            }
        });
    }

    private void deliverMessage(final AccountListeners.MessageCallback listener, final int type, final String message) {
        if (listener == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onMessage(type, message);
            }
        });
    }

    /** Checks an e-mail code. The error message listener gets 0 or the mapped error code. */
    public void verifyEmailCode(final String email, final String code) {
        // Unlike fetchEmailVerifyCode, the mapped code itself goes to the listener. Codes below
        // 40000, including the local 1002 and 1003, pass through unmapped. Failures are reported
        // under code 8.
        final AccountListeners.ErrorMessageCallback listener = errorMessageListener;
        if (!NetworkUtils.isNetworkAvailable()) {
            deliverErrorMessage(listener, NETWORK_ERROR, AccountUtils.getErrorMessage(AccountUtils.REQUEST_TAG_EMAIL_VCODE, NETWORK_ERROR));
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = baseParams();
                params.put("email", email);
                params.put("vcode", code);
                int errcode = postReported(ServiceUrls.checkEmailVcodeUrl(domain), params, 8, email);
                int result = errcode >= 40000 ? AccountUtils.mapErrorCode(errcode, 1) : errcode;
                deliverErrorMessage(listener, result, result == 0 ? null
                        : AccountUtils.getErrorMessage(AccountUtils.REQUEST_TAG_EMAIL_VCODE, result));
            }
        });
    }

    private void deliverErrorMessage(final AccountListeners.ErrorMessageCallback listener, final int result, final String message) {
        if (listener == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onErrorMessage(result, message);
            }
        });
    }

    // ------------------------------------------------------------------ profile

    public String getNickname() {
        // These getters read the online user, so without a session they return the guest's
        // defaults.
        return getOnlineUser().nickname;
    }

    public int getRegisterType() {
        return getOnlineUser().registerType;
    }

    public String getStatus() {
        return getOnlineUser().status;
    }

    /** "1" male, "2" female, "0" unknown. */
    public String getGender() {
        return String.valueOf(getOnlineUser().gender);
    }

    public int getGenderCode() {
        return getOnlineUser().gender;
    }

    /**
     * Any value other than 1 or 2 shows as unknown.
     */
    public String getGenderText(Context context, int gender) {
        if (gender == 1) {
            return context.getString(R.string.account_userinfo_gender_male);
        } else if (gender == 2) {
            return context.getString(R.string.account_userinfo_gender_female);
        }
        return context.getString(R.string.account_userinfo_gender_unknown);
    }

    public String getBirthday() {
        return getOnlineUser().birthday;
    }

    /** The birthday as a date, or null when none is set. */
    public Date getBirthdayDate() {
        // The parser uses a fixed pattern and Locale.US so digits parse the same in every locale.
        // A new parser is made per call, and a value that does not parse gives null.
        String birthday = getOnlineUser().birthday;
        if (TextUtils.isEmpty(birthday)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday);
        } catch (ParseException e) {
            return null;
        }
    }

    public String getBirthdayFormatted() {
        Date date = getBirthdayDate();
        if (date == null) {
            return "";
        }
        // Formatted in the device's default locale, medium style.
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(date);
    }

    /**
     * On success the nickname is written to the online record before deliverModify saves the
     * store, so the saved list carries the new name.
     */
    public void modifyNickname(final String nickname) {
        modifyProfile("nickname", nickname, new ModifyResult() {
            @Override
            public void onResult(int resultCode, int errorId) {
                if (resultCode == 0) {
                    getOnlineUser().nickname = nickname;
                }
                if (nicknameListener != null) {
                    nicknameListener.onChanged(resultCode, errorId);
                }
            }
        });
    }

    public void modifyGender(final int gender) {
        modifyProfile("gender", String.valueOf(gender), new ModifyResult() {
            @Override
            public void onResult(int resultCode, int errorId) {
                if (resultCode == 0) {
                    getOnlineUser().gender = gender;
                }
                if (genderListener != null) {
                    genderListener.onStatus(resultCode, errorId);
                }
            }
        });
    }

    public void modifyBirthday(Date date) {
        final String birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        modifyProfile("birthday", birthday, new ModifyResult() {
            @Override
            public void onResult(int resultCode, int errorId) {
                if (resultCode == 0) {
                    getOnlineUser().birthday = birthday;
                }
                if (birthdayListener != null) {
                    birthdayListener.onProgress(resultCode, errorId);
                }
            }
        });
    }

    /**
     * The old password goes along as "old_pwd". On success the new one is kept on the online
     * record, and the next saveUsers stores it encrypted.
     */
    public void modifyPassword(final String oldPassword, final String newPassword) {
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("old_pwd", oldPassword);
        modifyProfile("new_pwd", newPassword, extra, new ModifyResult() {
            @Override
            public void onResult(int resultCode, int errorId) {
                if (resultCode == 0) {
                    getOnlineUser().password = newPassword;
                }
                if (passwordListener != null) {
                    passwordListener.onComplete(resultCode, errorId);
                }
            }
        });
    }

    /**
     * Receives (resultCode, errorId) on the main thread; the callback then updates the in-memory
     * record and notifies the matching listener.
     */
    private interface ModifyResult {
        void onResult(int resultCode, int errorId);
    }

    private void modifyProfile(String field, String value, ModifyResult result) {
        modifyProfile(field, value, null, result);
    }

    /**
     * Posts one changed profile field. The result is (0, 0) on success, otherwise (1, mapped error
     * code), on the main thread; a success is stored in the saved user.
     */
    private void modifyProfile(final String field, final String value, final Map<String, String> extra,
                               final ModifyResult result) {
        // The user is captured before the task starts, and its uid and token sign the request.
        final AccountInfo2 user = getOnlineUser();
        if (!NetworkUtils.isNetworkAvailable()) {
            // Without network the result is (1, 1001), delivered through the same main-thread
            // path.
            deliverModify(result, 1, NETWORK_ERROR);
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                int errorId;
                try {
                    Map<String, String> params = userParams(user);
                    params.put(field, value);
                    if (extra != null) {
                        params.putAll(extra);
                    }
                    JSONObject reply = post(ServiceUrls.getModifyUrl(domain), params);
                    int errcode = reply == null ? NO_RESPONSE : reply.getInt("errcode");
                    // errcode 0 gives 0; codes of 40000 and above go through mapErrorCode with
                    // mode 0; smaller codes pass unchanged.
                    errorId = errcode == 0 ? 0 : (errcode >= 40000 ? AccountUtils.mapErrorCode(errcode, 0) : errcode);
                } catch (JSONException e) {
                    errorId = PARSE_ERROR;
                } catch (Exception e) {
                    errorId = NO_RESPONSE;
                }
                // resultCode is 1 for any non-zero errorId.
                deliverModify(result, errorId == 0 ? 0 : 1, errorId);
            }
        });
    }

    /**
     * The callback runs first so the changed field is set before saveUsers writes the store;
     * reversing the order would save the old value. A null result would throw on the main thread.
     */
    private void deliverModify(final ModifyResult result, final int resultCode, final int errorId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                result.onResult(resultCode, errorId);
                if (resultCode == 0) {
                    saveUsers();
                }
            }
        });
    }

    /**
     * Uploads the avatar (a data: URI) for the signed-in user (blocking). Returns 0 on success,
     * otherwise the error code.
     */
    public int uploadAvatar(String dataUri) {
        // Runs on the calling thread. An empty data URI gives 1 without any request. On success
        // the reply's "avatar" replaces avatarUrl, or the old URL stays; the local avatar file is
        // not refreshed here.
        if (TextUtils.isEmpty(dataUri)) {
            return 1;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            return NETWORK_ERROR;
        }
        AccountInfo2 user = getOnlineUser();
        try {
            Map<String, String> params = userParams(user);
            params.put("avatar", dataUri);
            JSONObject reply = post(ServiceUrls.getModifyUrl(domain), params);
            int errcode = reply == null ? NO_RESPONSE : reply.getInt("errcode");
            if (errcode == 0) {
                user.avatarUrl = reply.optString("avatar", user.avatarUrl);
                saveUsers();
            }
            return errcode;
        } catch (JSONException e) {
            return PARSE_ERROR;
        } catch (Exception e) {
            return NO_RESPONSE;
        }
    }

    /**
     * Reloads the profile of the signed-in user (blocking) and posts an AccountUserInfoSuccessEvent
     * (the same user, refreshed; an AccountChangeEvent would tell the listeners another user came).
     * light asks for the profile without the password check (no stored password); otherServer
     * asks the other region's server. Returns 0 on success, otherwise the error code.
     */
    public int queryUserInfo(boolean light, boolean otherServer) {
        // The guest gets 1 without a request. The server is the user's regionDomain, or the
        // current domain when that is empty; otherServer flips it, so "com" becomes "cn".
        AccountInfo2 user = getOnlineUser();
        if (isAnonymous(user)) {
            return 1;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            return NETWORK_ERROR;
        }
        String region = TextUtils.isEmpty(user.regionDomain) ? domain : user.regionDomain;
        if (otherServer) {
            region = "cn".equals(region) ? "com" : "cn";
        }
        try {
            Map<String, String> params = userParams(user);
            params.put("light", light ? "1" : "0");
            JSONObject reply = post(ServiceUrls.getProfileUrl(region), params);
            int errcode = reply == null ? NO_RESPONSE : reply.getInt("errcode");
            if (errcode == 0) {
                // The reply is parsed into the same record object, so holders of getOnlineUser see
                // the new values without a new lookup.
                parseUser(reply, user);
                saveUsers();
                postOnMain(new AccountEvent.AccountUserInfoSuccessEvent());
                // The avatar downloads on this calling thread after the event is posted.
                downloadAvatar(user);
            }
            return errcode;
        } catch (JSONException e) {
            return PARSE_ERROR;
        } catch (Exception e) {
            return NO_RESPONSE;
        }
    }

    /** Host of the user's bookmark sync server. */
    public String getUserInfoUrl() {
        // Uses the same region rule as queryUserInfo, without the flip.
        AccountInfo2 user = getOnlineUser();
        return ServiceUrls.getBookmarkSyncUrl(TextUtils.isEmpty(user.regionDomain) ? domain : user.regionDomain);
    }

    // ------------------------------------------------------------------ online time

    private synchronized void startOnlineTimeStat() {
        // The connection listener is created and registered only once per session. Resetting the
        // task counters and recording the network state before scheduling gives the first
        // heartbeat a clean start.
        if (connListener == null) {
            connListener = new OnlineTimeStatConnListener(ApplicationHolder.getApplicationContext());
            BusProvider.getInstance().register(connListener);
        }
        OnlineTimeStatTask.reset();
        OnlineTimeStatTask.hasConnection = NetworkUtils.isNetworkAvailable();
        scheduleOnlineTimeStat(0L);
    }

    /**
     * Cancels the timer, unregisters and releases the connection listener, then resets the
     * counters; calling it with nothing running is harmless.
     */
    private synchronized void stopOnlineTimeStat() {
        if (onlineTimer != null) {
            onlineTimer.cancel();
            onlineTimer = null;
        }
        if (connListener != null) {
            BusProvider.getInstance().unregister(connListener);
            connListener.release();
            connListener = null;
        }
        OnlineTimeStatTask.reset();
    }

    /**
     * (Re)starts the heartbeat: the first report after delay ms, then one every task interval.
     */
    public synchronized void scheduleOnlineTimeStat(long delay) {
        // Nothing is scheduled for the guest or without a session. A cancelled Timer cannot take
        // new tasks, so a new daemon Timer is made each time. A negative delay is clamped to 0.
        // The task's interval must be positive, because Timer.schedule rejects a period of 0 or
        // less.
        if (onlineUser == null || isAnonymous(onlineUser)) {
            return;
        }
        if (onlineTimer != null) {
            onlineTimer.cancel();
        }
        onlineTimer = new Timer("online-time-stat", true);
        OnlineTimeStatTask task = new OnlineTimeStatTask();
        onlineTimer.schedule(task, Math.max(0L, delay), task.getInterval());
    }

    /**
     * Builds a signed GET URL on the user's regional server, using the same region rule as
     * queryUserInfo. Values are URL-encoded as UTF-8, null becomes "", and keys are written as
     * they are. The entries come from a HashMap, so their order in the query is unspecified.
     */
    public String getOnlineTimeStatUrl() {
        AccountInfo2 user = getOnlineUser();
        String region = TextUtils.isEmpty(user.regionDomain) ? domain : user.regionDomain;
        Map<String, String> params = userParams(user);
        params.put("sign", SignatureUtil.sign(params, SIGN_SECRET));
        StringBuilder url = new StringBuilder(ServiceUrls.getOnlineUrl(region)).append('?');
        try {
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!first) {
                    url.append('&');
                }
                first = false;
                url.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            LogUtils.error(LOGTAG, e.getMessage());
        }
        return url.toString();
    }

    /**
     * Sends one heartbeat (blocking). Returns the server's result (1 online, 0 and 6 accepted
     * states), or -1 when the request failed.
     */
    public int sendOnlineTimeStat(URL url) {
        // Runs on the calling thread with 15-second connect and read timeouts. A non-200 status,
        // an I/O error, unreadable JSON or a missing "result" all give -1.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) {
                return -1;
            }
            JSONObject reply = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
            if (reply.has("interval")) {
                // The server gives the interval in seconds, stored in milliseconds; for example
                // 300 becomes 300000.
                OnlineTimeStatTask.interval = reply.getLong("interval") * 1000L;
            }
            return reply.getInt("result");
        } catch (IOException e) {
            return -1;
        } catch (JSONException e) {
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
