package com.mx.garralia.account;

import com.mx.brisarex.codec.CryptoUtils.CryptoException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Turns an AccountException into a login statistics report.
 */
final class ErrorReporter {

    /**
     * Nothing is reported when there is no ErrorInfo or it holds no error.
     */
    static void dispatchResult(AccountException e) {
        AccountException.ErrorInfo errorInfo = e.getErrorInfo();
        if (errorInfo == null || !errorInfo.hasError()) return;
        Exception cause = errorInfo.getCause();
        int errcode;
        // Without a cause the sub code is used as is. Otherwise the cause class picks the code:
        // unknown host 8, timeout or missing file 9, other IO 6, parse, JSON or crypto 7, null
        // pointer 10, anything else 11. The IOException subclasses are tested first so they keep
        // their own codes.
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
            // The code comes from the exception itself and may be 0.
            errcode = ((LoginException) cause).getErrorCode();
        } else if (cause instanceof NullPointerException) {
            errcode = 10;
        } else {
            errcode = 11;
        }

        // A code of 0 means no report, whether it came from the sub code or from a LoginException.
        if (errcode == 0) {
            return;
        }
        // The error code selects the report category, passed as cat to StatReport. Codes outside 1
        // to 12 send nothing.
        switch (errorInfo.getCode()) {
            case 1:
                a(errorInfo.getMessage(), errorInfo.getRetryCount(), errorInfo.getDetail(), errorInfo.getUrl(), errcode);
                break;
            case 2:
                d(errorInfo.getMessage(), errorInfo.getDetail(), errcode);
                break;
            case 3:
                // Passes errcode like the other categories. The zero check above was
                // applied to errcode.
                e(errorInfo.getMessage(), errorInfo.getDetail(), errcode);
                break;
            case 4:
                a(errorInfo.getMessage(), errorInfo.getDetail(), errcode);
                break;
            case 5:
                c(errorInfo.getMessage(), errorInfo.getDetail(), errorInfo.getToken(), errcode);
                break;
            case 6:
                b(errorInfo.getMessage(), errorInfo.getDetail(), errcode);
                break;
            case 7:
                a(errorInfo.getMessage(), errorInfo.getDetail(), errorInfo.getUrl(), errcode);
                break;
            case 8:
                c(errorInfo.getMessage(), errorInfo.getDetail(), errcode);
                break;
            case 9:
                b(errorInfo.getMessage(), errorInfo.getDetail(), errorInfo.getUrl(), errcode);
                break;
            case 10:
                b(errorInfo.getMessage(), errorInfo.getRetryCount(), errorInfo.getDetail(), errorInfo.getUrl(), errcode);
                break;
            case 11:
                f(errorInfo.getMessage(), errorInfo.getDetail(), errcode);
                break;
            case 12:
                d(errorInfo.getMessage(), errorInfo.getDetail(), errorInfo.getUrl(), errcode);
                break;
            default:
                return;

        }
    }

    /**
     * In every helper the first StatReport argument becomes userId unless it is empty, and msg is
     * sent as the report url. Helpers that do not call setIdentity keep the current account's
     * identity.
     */
    private static void a(String msg, String detail, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(detail, 1, msg, 1, 4, errCode);
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }

    private static void a(String msg, int retry, String detail, String phone, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(detail, 1, msg, 1, 1, errCode);
        d.setIdentity(retry, detail, phone);
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }

    private static void b(String msg, String detail, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(detail, 1, msg, 1, 6, errCode);
        d.setIdentity(LoginMonitor.LoginIdentity.TYPE_EMAIL, detail, null);
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }

    private static void c(String msg, String detail, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(detail, 1, msg, 1, 8, errCode);
        d.setIdentity(LoginMonitor.LoginIdentity.TYPE_EMAIL, detail, null);
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }

    private static void a(String msg, String detail, String phone, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(detail, 1, msg, 1, 7, errCode);
        d.setIdentity(LoginMonitor.LoginIdentity.TYPE_PHONE_NUMBER, detail, phone);
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }

    private static void b(String msg, String detail, String phone, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(detail, 1, msg, 1, 9, errCode);
        d.setIdentity(LoginMonitor.LoginIdentity.TYPE_PHONE_NUMBER, detail, phone);
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }

    private static void d(String msg, String phone, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(phone, 1, msg, 1, 2, errCode);
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }

    private static void c(String msg, String detail, String tk, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(detail, 1, msg, 1, 5, errCode);
        d.setIdentity(LoginMonitor.LoginIdentity.TYPE_SNS, tk, null);
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }

    private static void e(String msg, String tk, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(tk, 1, msg, 1, 3, errCode);
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }

    private static void d(String msg, String phone, String areaCode, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(phone, 1, msg, 1, 12, errCode);
        d.setIdentity(LoginMonitor.LoginIdentity.TYPE_PHONE_NUMBER, phone, areaCode);
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }

    private static void f(String msg, String phone, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(phone, 1, msg, 1, 11, errCode);
        d.setIdentity(LoginMonitor.LoginIdentity.TYPE_EMAIL, phone, null);
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }

    /**
     * Only the email and phone types set an identity. Any other type leaves the current account's
     * identity in place.
     */
    private static void b(String msg, int type, String phone, String areaCode, int errCode) {
        final LoginMonitor.StatReport d = new LoginMonitor.StatReport(phone, 1, msg, 1, 10, errCode);
        if (type == LoginMonitor.LoginIdentity.TYPE_EMAIL) {
            d.setIdentity(LoginMonitor.LoginIdentity.TYPE_EMAIL, phone, null);
        } else if (type == LoginMonitor.LoginIdentity.TYPE_PHONE_NUMBER) {
            d.setIdentity(LoginMonitor.LoginIdentity.TYPE_PHONE_NUMBER, phone, areaCode);
        }
        LoginMonitor.InstanceHolder.getInstance().submit(d);
    }
}
