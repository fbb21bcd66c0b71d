/*
 * Holds the alias-mail service's error codes, its host settings and the URL builders that read
 * them. The host fields are plain mutable statics, so whatever last assigned them (the fragment's
 * loadPubHosts) decides every URL built afterwards, while getErrorMessage turns a server code into
 * localized text.
 */
package com.mx.garralia.fakemail;

import android.content.Context;

import com.mx.garralia.R;

public class FakeMailConfig {
    // 成功
    public static final int ERR_SUCCESS = 0;
    // 请求没有携带必须的参数
    public static final int ERR_REQ_PARAM = 1001;
    // name（真实邮箱）非法
    public static final int ERR_ACC_INVALID_NAME = 1002;
    // email地址非法
    public static final int ERR_ACC_INVALID_EMAIL_ADDRESS = 1003;
    // 密码非法
    public static final int ERR_ACC_INVALID_PIN_CODE = 1004;
    // 别名非法
    public static final int ERR_ACC_INVALID_ALIAS = 1005;


    // 请求的uid不存在
    public static final int ERR_ACC_UID_NOT_EXIST = 3003;

    // 超出了邮箱数量限制
    public static final int ERR_ACC_OUT_OF_LIMIT = 4001;

    // 未知错误
    public static final int ERR_UNKNOW_NETWORK = -1;
    public static final int ERR_ACC_UID_EXISTS = 3001;
    public static final int ERR_ACC_USER_NAMEEXISTS = 3002;
    // 服务器内部错误
    public static final int ERR_SERVER_INTERNAL = 2001;

    /**
     * Defaults used until stored public host settings replace them; readApiUrl and writeApiUrl
     * feed the builders below.
     */
    public static String mailDomain = "maildomain.example";
    public static String clientUrl = "https://client.mailservice.example";
    public static String writeApiUrl = "https://client.mailservice.example";
    public static String readApiUrl = "https://client.mailservice.example";

    /**
     * Returns a format template, not a finished URL: the caller must fill the %s with the user id.
     */
    public static String getUserInfoUrl() {
        return readApiUrl + "/v1/user/info?uid=%s";
    }

    public static String getAddressUpdateUrl() {
        return writeApiUrl + "/v1/addr/update";
    }

    /**
     * Formats in one step, e.g. uid 7, skip 0, limit 1000 gives readApiUrl +
     * "/v1/addr/list?uid=7&skip=0&limit=1000".
     */
    public static String getAddressListUrl(int uid, int skip, int limit) {
        return String.format(readApiUrl + "/v1/addr/list?uid=%d&skip=%d&limit=%d", uid, skip, limit);
    }

    /**
     * Every code other than -1, 1001, 1005 and 2001 yields an empty string, so callers test
     * isEmpty() and fall back to the server's own message.
     */
    public static String getErrorMessage(Context context, int errCode) {
        String errorMessage = "";
        switch (errCode) {
            case ERR_UNKNOW_NETWORK:
                errorMessage = context.getResources().getString(R.string.error_unknow_network);
                break;
            case ERR_REQ_PARAM:
                errorMessage = context.getResources().getString(R.string.error_req_param);
                break;
            case ERR_ACC_INVALID_NAME:
                break;
            case ERR_ACC_INVALID_EMAIL_ADDRESS:
                break;
            case ERR_ACC_INVALID_PIN_CODE:
                break;
            case ERR_ACC_INVALID_ALIAS:
                errorMessage = context.getResources().getString(R.string.fakemail_err_max_letters);
                break;
            case ERR_SERVER_INTERNAL:
                errorMessage = context.getResources().getString(R.string.error_server_internal);
                break;
            default:
                break;
        }
        return errorMessage;
    }


}
