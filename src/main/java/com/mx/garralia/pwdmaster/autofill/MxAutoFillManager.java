/*
 * Links a WebView's login forms to stored credentials. Submitted form JSON is parsed by matching
 * input ids and names against regular expressions, then handed to AutoFillHelper to save. On page
 * load runAutoFillJs calls a page hook and fillFromDatabase looks up credentials off the UI
 * thread, then injects them and a list of same-domain completions into the page. Four signature
 * strings live in static fields served by getSignature. They are filled by initSignatures from a
 * cached JSON file or after downloading it when the stored version is newer.
 */
package com.mx.garralia.pwdmaster.autofill;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.pwdmaster.autofill.db.AutoFillDataHelper;
import com.mx.garralia.pwdmaster.autofill.db.UrlDomainHelper;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.network.HttpClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MxAutoFillManager {

    private static final String TAG = "MxAutoFillManager";
    private static MxAutoFillManager instance;
    /**
     * Used only when shared preferences hold no URL under "auto_fill".
     */
    private static final String DEFAULT_SIGNATURE_FILE_URL = "http://resources.example/autofill/auto_fill.json";
    private static final String SIGNATURE_FILE_NAME = AppEnvironment.autofillDir
            + "auto_fill.json";
    // signature file's key
    private static final String SIGNATURE_KEY_USERNAME = "username";
    private static final String SIGNATURE_KEY_NONUSERNAME = "nonusername";
    private static final String SIGNATURE_KEY_LOGINBUTTON = "loginbutton";
    private static final String SIGNATURE_KEY_NONLOGINBUTTON = "nonloginbutton";

    /**
     * Codes getSignature accepts; any other value gives an empty string.
     */
    public static final int SIGNATURE_TYPE_USERNAME = 3;
    public static final int SIGNATURE_TYPE_NONUSERNAME = 4;
    public static final int SIGNATURE_TYPE_LOGINBUTTON = 5;
    public static final int SIGNATURE_TYPE_NONLOGINBUTTON = 6;
    /**
     * Null until readSignatures runs; after that not null, since optString returns "" for a
     * missing key.
     */
    private static String usernameSignature = null;
    private static String nonUsernameSignature = null;
    private static String loginButtonSignature = null;
    private static String nonLoginButtonSignature = null;

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_BASE_URI = "baseURI";
    private static final String KEY_DOCUMENT_URI = "documentURI";
    private static final String KEY_VALUE = "value";
    private static final String KEY_INPUTS = "inputs";

    /**
     * String.matches needs the whole id or name to match: ending in "name" or "email", or
     * containing "tel". "username" and "user_email" match, "name_input" does not.
     */
    private static final String USERNAME_REG = ".*name|.*email|.*tel.*";
    /**
     * The whole value must contain "passw" and end in "d": "password" and "passwd" match,
     * "password1" does not.
     */
    private static final String PASSWORD_REG = ".*passw.*d";

    /**
     * Used both as the JSON key for the page title and as an exact-match pattern for an input's id
     * or name.
     */
    private static final String TITLE_REG = "title";

    private MxAutoFillManager() {

    }

    /**
     * The no-argument constructor sets every field to "", which parseForm keeps when parsing
     * fails; the two-argument one leaves url and title null.
     */
    static class FormInfo {
        public String username;
        public String password;
        public String url;
        public String title;

        FormInfo() {
            username = "";
            password = "";
            url = "";
            title = "";
        }

        public FormInfo(String userName, String password) {
            this.username = userName;
            this.password = password;
        }

        public FormInfo(String url, String title, String userName,
                        String password) {
            this.url = url;
            this.title = title;
            this.username = userName;
            this.password = password;
        }
    }

    private void readSignatures(JSONObject json) {
        usernameSignature = json.optString(SIGNATURE_KEY_USERNAME);
        nonUsernameSignature = json.optString(SIGNATURE_KEY_NONUSERNAME);
        loginButtonSignature = json.optString(SIGNATURE_KEY_LOGINBUTTON);
        nonLoginButtonSignature = json.optString(SIGNATURE_KEY_NONLOGINBUTTON);
    }

    /**
     * Registers AutoFillHelper, then downloads when "is_first_use" is true (true when absent), the
     * resource version is newer or the cached file is missing. Otherwise it reads the file on an
     * IO thread and parses it on the main thread. This method never sets "is_first_use" to false.
     */
    public void initSignatures() {
        AutoFillHelper.getInstance().register();
        if (SharedPrefUtils.getPreferences(
                ApplicationHolder.getApplicationContext()).getBoolean(
                "is_first_use", true)
                || isSignatureOutdated()
                || !FileUtils.exists(SIGNATURE_FILE_NAME)) {
            downloadSignatureFile();
        } else {
            if (FileUtils.exists(SIGNATURE_FILE_NAME)) {
                Observable.create(new Observable.OnSubscribe<String>() {

                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        String jsonData = FileUtils
                                .readFile(SIGNATURE_FILE_NAME);
                        // An empty file emits nothing, so the signatures keep their earlier
                        // values.
                        if(!TextUtils.isEmpty(jsonData)) {
                            subscriber.onNext(jsonData);
                        }
                        subscriber.onCompleted();
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<String>() {

                            @Override
                            public void onCompleted() {
                            }

                            // Read errors are ignored, leaving the signatures as they were.
                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onNext(String jsonData) {
                                JSONObject json;
                                try {
                                    json = new JSONObject(jsonData);
                                    readSignatures(json);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Created lazily on the first call.
     */
    public static MxAutoFillManager getInstance() {
        if (instance == null)
            instance = new MxAutoFillManager();
        return instance;
    }

    /**
     * Passes url, title, username and password to AutoFillHelper. Nothing is saved when jsonData
     * is null, the url or password is empty, or the auto-fill type is 2. Exceptions while saving
     * are printed and swallowed.
     */
    public void saveFormInfo(String jsonData) {
        if (jsonData == null) {
            return;
        }
        LogUtils.warn(TAG, "insertOrUpdateAutoFillTable");
        FormInfo info = parseForm(jsonData);
        if (TextUtils.isEmpty(info.url) || TextUtils.isEmpty(info.password)) {
            return;
        }
        try {
            if (AutoFillHelper.getInstance().getAutoFillType() != 2) {
                AutoFillHelper.getInstance().saveFormInfo(info.url,
                        info.title, info.username, info.password);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getState() {
        return AutoFillHelper.getInstance().getAutoFillType();
    }

    /**
     * Calls the page's mx_login_hook only when the state is not 2, but fills from the database
     * whenever the WebView has a URL. WebView calls here have to run on the UI thread.
     */
    public void runAutoFillJs(final WebView view) {
        LogUtils.warn(TAG, "begin runAutoFillJsCode:mx_login_hook()");

        if (getState() != 2) {
            view.loadUrl("javascript:mx_login_hook()");
        }
        final String url = view.getUrl();
        if (TextUtils.isEmpty(url)) {
            LogUtils.warn(TAG, "runAutoFillJsCode: url is empty");
            return;
        } else {
            LogUtils.warn(TAG, "fill form url = " + url);
            fillFromDatabase(view, url);
        }
    }

    /**
     * Looks up credentials and completions on AsyncExecutor, then injects them on the current
     * Activity's UI thread. Nothing is injected when no Activity is current or no form info exists
     * for url. JSONObject.quote turns each value into an escaped JS string literal, so quotes in a
     * password keep it one argument. With no completions, String.valueOf(null) sends the text
     * "null".
     */
    public void fillFromDatabase(final WebView view, final String url) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // This is the package-level FormInfo returned by AutoFillHelper, not the nested
                // class above.
                final com.mx.garralia.pwdmaster.autofill.FormInfo formInfo = AutoFillHelper.getInstance()
                        .getFormInfo(url);
                final JSONArray completions = buildCompletionJson(url);
                final Activity activity = AppUtils.getCurrentActivity();
                if (activity == null || formInfo == null) {
                    LogUtils.warn(TAG, "runAutoFillJsCode: form info is not exist");
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String jsCode = "javascript:mx_form_fill("
                                + JSONObject.quote(formInfo.username) + " , "
                                + JSONObject.quote(formInfo.password) + ")";
                        LogUtils.warn(TAG, "runAutoFillJsCode");
                        if (view != null) {
                            view.loadUrl(jsCode);
                            view.loadUrl("javascript:initAutoComplete("
                                    + JSONObject.quote(String.valueOf(completions)) + ")");
                        }
                    }
                });
            }
        });

    }

    public void clearCache() {
        AutoFillHelper.getInstance().unregister();
    }

    /**
     * Falls through to "" when the type is unknown or that signature is still null.
     */
    public String getSignature(int type) {
        switch (type) {
            case SIGNATURE_TYPE_USERNAME:
                if (usernameSignature != null)
                    return usernameSignature;
                break;
            case SIGNATURE_TYPE_NONUSERNAME:
                if (nonUsernameSignature != null)
                    return nonUsernameSignature;
                break;
            case SIGNATURE_TYPE_LOGINBUTTON:
                if (loginButtonSignature != null)
                    return loginButtonSignature;
                break;
            case SIGNATURE_TYPE_NONLOGINBUTTON:
                if (nonLoginButtonSignature != null)
                    return nonLoginButtonSignature;
                break;
        }
        return "";
    }

    /**
     * True when the version under "auto_fill_version", parsed as an int and 0 if absent, exceeds
     * the one recorded after the last download, which is -1 if absent. With nothing stored, 0 >
     * -1, so the file counts as outdated; once a download records 0, it no longer does. A
     * non-numeric stored version makes parseInt throw NumberFormatException.
     */
    private boolean isSignatureOutdated() {
        String defaultLocalVer = "0";
        int resourceVersion = 0;
        String resourceVer = SharedPrefUtils.getPreferences(
                ApplicationHolder.getApplicationContext()).getString(
                "auto_fill_version", null);
        if (resourceVer != null) {
            resourceVersion = Integer.parseInt(resourceVer);
        } else {
            resourceVersion = Integer.parseInt(defaultLocalVer);
        }
        int localVer = SharedPrefUtils.getPreferences(
                ApplicationHolder.getApplicationContext()).getInt(
                "auto_fill_signature_local_version", -1);
        LogUtils.warn(TAG, String.format("resourceVer : %d, localVer : %d", resourceVersion, localVer));
        if (resourceVersion > localVer) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Downloads on TaskManager from the URL under "auto_fill", or the default. On success it
     * records the current resource version as the local one, so isSignatureOutdated stays false
     * until that version rises. It then sets the signatures from the file on this background
     * thread. On failure the local version is unchanged, so an outdated check still triggers a
     * download next time.
     */
    private void downloadSignatureFile() {

        final String s = SharedPrefUtils.getPreferences(
                ApplicationHolder.getApplicationContext()).getString(
                "auto_fill",
                DEFAULT_SIGNATURE_FILE_URL);
        Runnable r = new Runnable() {
            @Override
            public void run() {

                if (HttpClient.downloadFile(s, SIGNATURE_FILE_NAME)) {
                    int localVer = 0;
                    String resourceVer = SharedPrefUtils.getPreferences(
                            ApplicationHolder.getApplicationContext())
                            .getString("auto_fill_version",
                                    null);
                    if (resourceVer != null) {
                        localVer = Integer.parseInt(resourceVer);
                    }
                    SharedPrefUtils.putInt(ApplicationHolder.getApplicationContext(),
                            "auto_fill_signature_local_version",
                            localVer);
                    LogUtils.warn(TAG, "download file " + s + " success");
                    String jsonData = FileUtils.readFile(SIGNATURE_FILE_NAME);
                    if (!TextUtils.isEmpty(jsonData)) {
                        try {
                            readSignatures(new JSONObject(jsonData));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    LogUtils.warn(TAG, "download file " + s + " failed");
                }
            }

        };
        TaskManager.getInstance().execute(r);
    }

    /**
     * Turns each stored record in the same main domain as url into an object with "userName" and
     * "password" keys, with passwords as stored. Returns null when there are no records or
     * building the JSON fails.
     */
    private JSONArray buildCompletionJson(String url) {
        String main = UrlDomainHelper.getInstance().getMainDomain(url);
        List<AutoFillItem> list = AutoFillDataHelper.queryRecordsByDomain(main);
        if (list == null || list.size() <= 0) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject obj = new JSONObject();
                final String username = list.get(i).username;
                String password = list.get(i).password;
                LogUtils.warn(TAG, "complete, username=" + username);
                obj.put("userName", username);
                obj.put("password", password);
                jsonArray.put(i, obj);
            }
            return jsonArray;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the url from documentURI, else baseURI, and a first title from the top-level "title"
     * key. Then each input with a non-empty id or name sets username, password or title to its
     * value when the id or name matches that pattern. Later matches overwrite earlier ones: inputs
     * "username"=bob then "nickname"=bo give username bo. Results are copied into formInfo only at
     * the end, so a JSONException returns the empty defaults.
     */
    private FormInfo parseForm(String jsonData) {
        FormInfo formInfo = new FormInfo();
        try {
            JSONObject json = new JSONObject(jsonData);
            String baseURI = "";
            String documentURI = "";
            String name = "";
            String password = "";
            String title = json.optString(TITLE_REG);
            String formName = "";
            // get form url
            documentURI = json.optString(KEY_DOCUMENT_URI);
            baseURI = json.optString(KEY_BASE_URI);
            if (!TextUtils.isEmpty(documentURI)) {
                formName = documentURI;
            }
            if (TextUtils.isEmpty(formName)) {
                formName = baseURI;
            }
            // get username and password
            JSONArray inputs = json.optJSONArray(KEY_INPUTS);
            for (int i = 0; i < inputs.length(); i++) {
                JSONObject input = (JSONObject) inputs.get(i);
                String id = "";
                String value = "";
                String nameValue = "";
                id = input.optString(KEY_ID);
                nameValue = input.optString(KEY_NAME);
                value = input.optString(KEY_VALUE);
                // get username
                if ((!TextUtils.isEmpty(id) || !TextUtils.isEmpty(nameValue))) {
                    if (id.matches(USERNAME_REG) ||  nameValue.matches(USERNAME_REG)) {
                        name = value;
                    }
                }
                // get password
                if ((!TextUtils.isEmpty(id) || !TextUtils.isEmpty(nameValue))) {
                    if (id.matches(PASSWORD_REG) || nameValue.matches(PASSWORD_REG)) {
                        password = value;
                    }
                }
                // get title
                if ((!TextUtils.isEmpty(id) || !TextUtils.isEmpty(nameValue))) {
                    if (id.matches(TITLE_REG) || nameValue.matches(TITLE_REG)) {
                        title = value;
                    }
                }
            }
            formInfo.url = formName;
            formInfo.username = name;
            formInfo.password = password;
            formInfo.title = title;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return formInfo;
    }
}
