/*
 * Defines the login statistics sink and the report model it accepts, serialized as nested JSON
 * with short keys. A StatReport combines ClientInfo, an AccountRecord and an extra object that is
 * always empty. ClientInfo holds device, app and user data captured when the report is built.
 * AccountRecord holds the operation category, the error code and a LoginIdentity. The default
 * identity and the userId fallback are both read from AccountManager at construction, so building
 * a report needs a current account. InstanceHolder supplies the single implementation on which
 * submit is called.
 */
package com.mx.garralia.account;

import android.os.Build;
import android.text.TextUtils;

import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录监控
 */
public interface LoginMonitor {
    public static final String TAG = LoginMonitor.class.getSimpleName();

    void submit(LoginMonitor.StatReport data);

    /**
     * Top-level report; toJson emits the keys v, l, b, url, m, d and e, with the version fixed at
     * 1.
     */
    static class StatReport {
        int version = 1;
        int level;
        ClientInfo clientInfo;
        String url;
        int mode;
        AccountRecord data;
        EmptyPayload extra;

        /**
         * The call to this() runs first so that clientInfo and its timestamps exist before
         * setUserId. data is assigned only in this constructor, and both setIdentity and toJson
         * dereference it.
         */
        public StatReport(String token, int level, String url, int mode, int cat, int errorCode) {
            this();
            clientInfo.setUserId(token);
            this.level = level;
            this.url = url;
            this.mode = mode;
            data = new AccountRecord(cat, errorCode);
        }

        public StatReport() {
            // One timestamp serves as both the create time and the start time; ClientInfo stores
            // it in whole seconds, so 1234567 ms becomes 1234.
            long ts = System.currentTimeMillis();
            // A null token here makes the userId fall back to AccountManager's user id until the
            // six-argument constructor sets it again.
            clientInfo = new ClientInfo(null, ts, ts);
            extra = new EmptyPayload();
        }

        /**
         * Replaces the identity that AccountRecord filled from the current account.
         */
        public void setIdentity(int type, String identity, String areaCode) {
            data.setIdentity(new LoginIdentity(type, identity, areaCode));
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            // Each key is put in its own try block, so one failure does not drop the rest of the
            // object; a null value such as url leaves its key out instead of writing null.
            try {
                json.put("v", version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("l", level);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("b", clientInfo.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("url", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("m", mode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("d", data.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("e", extra.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    static class AccountRecord {
        /**
         * Defaults to the current account's phone, area code and email until setIdentity replaces
         * it.
         */
        LoginIdentity identity = new LoginIdentity();
        int category;
        /**
         * Receives the errcode given to StatReport and is written under key f.
         */
        int flags;

        public AccountRecord() {

        }

        public AccountRecord(int cat, int flags) {
            this();
            this.category = cat;
            this.flags = flags;
        }

        public void setIdentity(LoginIdentity identity) {
            this.identity = identity;
        }

        /**
         * Produces category under c, flags under f and the identity object under e, a key separate
         * from StatReport's top-level e.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("c", category);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("f", flags);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("e", identity.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Serializes at most one kind of identity, so setting several fields still reports only one of
     * them.
     */
    static class LoginIdentity {

        public static final int TYPE_PHONE_NUMBER = 1;
        public static final int TYPE_EMAIL = 2;
        public static final int TYPE_SNS = 3;

        String areaCode;
        String phone;
        String email;
        String sns;
        private int type;

        /**
         * Known types fill only their own field, so areaCode is kept only for the phone type. Any
         * other type, 0 for example, copies phone, area code and email from the current account.
         */
        public LoginIdentity(int type, String identity, String areaCode) {
            super();
            this.type = type;
            if (type == TYPE_PHONE_NUMBER) {
                this.phone = identity;
                this.areaCode = areaCode;
            } else if (type == TYPE_EMAIL) {
                this.email = identity;
            } else if (type == TYPE_SNS) {
                this.sns = identity;
            } else {
                this.phone = AccountManager.getInstance().getCurrentAccount().phone;
                this.areaCode = AccountManager.getInstance().getCurrentAccount().areaCode;
                this.email = AccountManager.getInstance().getCurrentAccount().email;
            }

        }

        /**
         * Leaves type at 0 and sns null; getCurrentAccount() is dereferenced three times, so it
         * must not return null.
         */
        public LoginIdentity() {
            this.phone = AccountManager.getInstance().getCurrentAccount().phone;
            this.areaCode = AccountManager.getInstance().getCurrentAccount().areaCode;
            this.email = AccountManager.getInstance().getCurrentAccount().email;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            // Priority is phone, then email, then sns, so an account with both a phone and an
            // email reports only the phone; a null areaCode leaves area_code absent.
            if (!TextUtils.isEmpty(phone)) {
                try {
                    json.put("phone", phone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    json.put("area_code", areaCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(email)) {
                try {
                    json.put("email", email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(sns)) {
                try {
                    json.put("sns", sns);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return json;
        }
    }

    /**
     * Field initializers run before any constructor body, so the device, system, package and
     * device-id values are read again for every report.
     */
    static class ClientInfo {
        DeviceInfo device = new DeviceInfo();
        String sysVersion = AppUtils.getSystemVersion();
        String packageName = AppEnvironment.getInstance().getChannelId();
        String packageVersion = AppEnvironment.getInstance().getVersionName();
        String platform = "android";
        long createTime;
        long startTime;
        String userId;
        String deviceId = AppEnvironment.getCloudDeviceId();

        public ClientInfo(String token, long ts, long startTs) {
            this();
            setUserId(token);
            createTime = ts / 1000;
            startTime = startTs / 1000;
        }

        public ClientInfo() {
        }

        /**
         * The argument is used only when it is non-empty; otherwise the userId is taken from
         * AccountManager.
         */
        public void setUserId(String userId) {
            if (!TextUtils.isEmpty(userId)) this.userId = userId;
            else this.userId = AccountManager.getInstance().getUserId();
        }

        /**
         * Writes the keys hd (device object), sv, pn, pv, pl, ct, st, uid and did.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("hd", device.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("sv", sysVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("pn", packageName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("pv", packageVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("pl", platform);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("ct", createTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("st", startTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                json.put("uid", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("did", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    static class DeviceInfo {
        /**
         * Read once per DeviceInfo, which is created once per ClientInfo; mem holds the
         * total-memory value as a decimal string.
         */
        String cpu = DeviceUtils.getAbiListString();
        String mem = DeviceUtils.getTotalMemory(ApplicationHolder.getApplicationContext(), false) + "";
        String model = Build.MODEL;

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("cpu", cpu);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("mem", mem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("model", model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Serializes to an empty object so that StatReport always writes an e entry.
     */
    static class EmptyPayload {

        public JSONObject toJson() {
            return new JSONObject();
        }
    }

    /**
     * The instance is of com.mx.garralia.LoginMonitor, a different type from this interface despite
     * the same simple name.
     */
    static class InstanceHolder {
        /**
         * Created eagerly when InstanceHolder is first loaded, then shared by every caller of
         * getInstance.
         */
        private static LoginMonitor instance = new com.mx.garralia.LoginMonitor();

        public static LoginMonitor getInstance() {
            return instance;
        }
    }
}
