/*
 * Turns a failed account operation into a login-monitor statistics report. dispatchResult reads
 * the error info carried by an AccountException and derives a numeric error code, either from the
 * type of the underlying cause or from the sub code when there is no cause. It then uses the
 * operation code, 1 to 12, to pick a private helper. Each helper builds a StatReport whose
 * category equals that operation code, with level and mode fixed at 1, optionally attaches a
 * phone, email or sns identity, and submits it to the shared LoginMonitor instance. Nothing is
 * reported when the info is missing, has no error, yields error code 0 or carries an unknown
 * operation code.
 */
package com.mx.garralia.account;

import com.mx.brisarex.codec.CryptoUtils.CryptoException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.json.JSONException;

final class ErrorReporter {

    /**
     * Entry point. It returns silently unless the exception carries error info whose hasError() is
     * true. Example: a SocketTimeoutException cause with operation code 7 gives errcode 9 and a
     * mobile code fetch report in category 7.
     */
    static void dispatchResult(AccountException e) {
        AccountException.ErrorInfo errorInfo = e.getErrorInfo();
        if (errorInfo == null || !errorInfo.hasError()) return;
        Exception cause = errorInfo.getCause();
        int errcode;
        // Without a cause, the sub code is used as it is, so a sub code of 0 ends with no report.
        if (cause == null) {
            errcode = errorInfo.getSubCode();
        } else if (cause instanceof IOException) {
            if (cause instanceof UnknownHostException) {
                errcode = 8;
            } else if (cause instanceof SocketTimeoutException) {
                errcode = 9;
            } else if (cause instanceof FileNotFoundException) {
                errcode = 9;
            } else {
                errcode = 6;
            }
        } else if (cause instanceof ParseException || cause instanceof JSONException) {
            errcode = 7;
        } else if (cause instanceof CryptoException) {
            errcode = 7;
        } else if (cause instanceof LoginException) {
            // A LoginException supplies its own code, which may be 0 and so suppress the report.
            errcode = ((LoginException) cause).getErrorCode();
        } else if (cause instanceof NullPointerException) {
            errcode = 10;
        } else {
            // Any other cause type, checked or unchecked, falls through to 11.
            errcode = 11;
        }

        // Zero is treated as no error, whichever branch produced it.
        if (errcode == 0) {
            return;
        }
        // The operation code selects the helper and also becomes the report category; values
        // outside 1 to 12 reach default and report nothing.
        switch (errorInfo.getCode()) {
            case 1:
                reportPasswordLogin(errorInfo.getUrl(), errorInfo.getIdentityType(), errorInfo.getDetail(), errorInfo.getAreaCode(), errcode);
                break;
            case 2:
                reportTokenLogin(errorInfo.getUrl(), errorInfo.getDetail(), errcode);
                break;
            case 3:
                // Passes errcode like the other categories. The zero check above was
                // applied to errcode.
                reportGuestLogin(errorInfo.getUrl(), errorInfo.getDetail(), errcode);
                break;
            case 4:
                reportCountryNameFetch(errorInfo.getUrl(), errorInfo.getDetail(), errcode);
                break;
            case 5:
                reportSnsLogin(errorInfo.getUrl(), errorInfo.getDetail(), errorInfo.getToken(), errcode);
                break;
            case 6:
                reportEmailCodeFetch(errorInfo.getUrl(), errorInfo.getDetail(), errcode);
                break;
            case 7:
                reportMobileCodeFetch(errorInfo.getUrl(), errorInfo.getDetail(), errorInfo.getAreaCode(), errcode);
                break;
            case 8:
                reportEmailCodeVerify(errorInfo.getUrl(), errorInfo.getDetail(), errcode);
                break;
            case 9:
                reportMobileCodeVerify(errorInfo.getUrl(), errorInfo.getDetail(), errorInfo.getAreaCode(), errcode);
                break;
            case 10:
                reportRegister(errorInfo.getUrl(), errorInfo.getIdentityType(), errorInfo.getDetail(), errorInfo.getAreaCode(), errcode);
                break;
            case 11:
                reportEmailPasswordReset(errorInfo.getUrl(), errorInfo.getDetail(), errcode);
                break;
            case 12:
                reportMobilePasswordReset(errorInfo.getUrl(), errorInfo.getDetail(), errorInfo.getAreaCode(), errcode);
                break;
            default:
                return;

        }
    }

    /**
     * In every helper the first StatReport argument becomes userId unless it is empty, and url is
     * sent as the report url. Helpers that do not call setIdentity keep the current account's
     * identity.
     */
    private static void reportCountryNameFetch(String url, String account, int errCode) {
        // Country name fetch, token login and guest login are the helpers that attach no identity.
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(account, 1, url, 1, 4, errCode);
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }

    /**
     * The caller's identity type is passed through unchanged with areaCode; LoginIdentity keeps
     * areaCode only for the phone type and falls back to the current account for unknown types.
     */
    private static void reportPasswordLogin(String url, int identityType, String account, String areaCode, int errCode) {
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(account, 1, url, 1, 1, errCode);
        report.setIdentity(identityType, account, areaCode);
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }

    private static void reportEmailCodeFetch(String url, String email, int errCode) {
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(email, 1, url, 1, 6, errCode);
        report.setIdentity(LoginMonitor.LoginIdentity.TYPE_EMAIL, email, null);
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }

    private static void reportEmailCodeVerify(String url, String email, int errCode) {
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(email, 1, url, 1, 8, errCode);
        report.setIdentity(LoginMonitor.LoginIdentity.TYPE_EMAIL, email, null);
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }

    private static void reportMobileCodeFetch(String url, String mobile, String areaCode, int errCode) {
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(mobile, 1, url, 1, 7, errCode);
        report.setIdentity(LoginMonitor.LoginIdentity.TYPE_PHONE_NUMBER, mobile, areaCode);
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }

    private static void reportMobileCodeVerify(String url, String mobile, String areaCode, int errCode) {
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(mobile, 1, url, 1, 9, errCode);
        report.setIdentity(LoginMonitor.LoginIdentity.TYPE_PHONE_NUMBER, mobile, areaCode);
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }

    /**
     * The token string is the only value sent, and it becomes the report's userId when it is
     * non-empty.
     */
    private static void reportTokenLogin(String url, String token, int errCode) {
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(token, 1, url, 1, 2, errCode);
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }

    private static void reportSnsLogin(String url, String snsId, String token, int errCode) {
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(snsId, 1, url, 1, 5, errCode);
        // The identity is built from token rather than snsId, so snsId reaches the report only as
        // its userId.
        report.setIdentity(LoginMonitor.LoginIdentity.TYPE_SNS, token, null);
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }

    private static void reportGuestLogin(String url, String detail, int errCode) {
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(detail, 1, url, 1, 3, errCode);
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }

    private static void reportMobilePasswordReset(String url, String mobile, String areaCode, int errCode) {
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(mobile, 1, url, 1, 12, errCode);
        report.setIdentity(LoginMonitor.LoginIdentity.TYPE_PHONE_NUMBER, mobile, areaCode);
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }

    private static void reportEmailPasswordReset(String url, String email, int errCode) {
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(email, 1, url, 1, 11, errCode);
        report.setIdentity(LoginMonitor.LoginIdentity.TYPE_EMAIL, email, null);
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }

    /**
     * Only the email and phone types set an identity here; any other identityType leaves the
     * identity read from the current account, and areaCode is passed only for the phone type.
     */
    private static void reportRegister(String url, int identityType, String account, String areaCode, int errCode) {
        final LoginMonitor.StatReport report = new LoginMonitor.StatReport(account, 1, url, 1, 10, errCode);
        if (identityType == LoginMonitor.LoginIdentity.TYPE_EMAIL) {
            report.setIdentity(LoginMonitor.LoginIdentity.TYPE_EMAIL, account, null);
        } else if (identityType == LoginMonitor.LoginIdentity.TYPE_PHONE_NUMBER) {
            report.setIdentity(LoginMonitor.LoginIdentity.TYPE_PHONE_NUMBER, account, areaCode);
        }
        LoginMonitor.InstanceHolder.getInstance().submit(report);
    }
}
