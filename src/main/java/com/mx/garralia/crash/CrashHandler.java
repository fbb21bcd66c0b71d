/*
 * Catches any exception that no thread handles, posts its stack trace with app and device details
 * to a report URL, writes the same trace and the server's reply to a log file, and then hands the
 * exception to the handler that was installed before. install wraps the current default handler
 * once and stores the URL in a static field that the report thread reads later. The report is
 * built from static AppEnvironment values at crash time. The crashing thread blocks until the
 * report thread has finished.
 */
package com.mx.garralia.crash;

import android.content.Context;
import android.text.format.DateFormat;

import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static String TAG = "ExceptionHandler";
    /**
     * The handler that was the process default before install; every crash is passed on to it
     * after the report.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Static so the report thread can read it at crash time; install sets it on every call, even
     * when no new handler is installed.
     */
    public static String reportUrl = null;

    public CrashHandler() {

    }

    public CrashHandler(Thread.UncaughtExceptionHandler handler) {
        this.defaultHandler = handler;
    }

    public static void install(Context ctx, String server_url) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null) {
            LogUtils.info(TAG, "current handler class=" + handler.getClass().getName());
        }
        // Repeated install calls never chain a second CrashHandler, because an existing one fails
        // this check; such a call only replaces reportUrl.
        if (!(handler instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(handler));
        }
        reportUrl = server_url;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        //收集异常信息
        StringWriter stringWriter=new StringWriter();
        PrintWriter writer=new PrintWriter(stringWriter);
        // Renders the full trace, including any cause chain, into one string for both the server
        // post and the log file.
        ex.printStackTrace(writer);
        //发送崩溃报告
        sendReport(stringWriter.toString());
        //调用原来的异常处理
        defaultHandler.uncaughtException(thread,ex);
    }

    /**
     * The post runs on a new thread and sendReport waits for it, so the chained handler runs only
     * after the post and the log write have finished.
     */
    private void sendReport(final String errorReport) {
        Thread reportThread = new Thread() {
            @Override
            public void run() {
                // The post comes first so that the file entry can record the server's response
                // body; the entry puts the version code and name ahead of the trace.
                String body = HttpClient.readBody(HttpClient.post(reportUrl, buildReportParams(errorReport)));
                String str = "version_code:" + AppEnvironment.versionCode + "\n";
                str += "version_name:" + AppEnvironment.appVersionName + "\n";
                str += errorReport;
                str += "responseBody:" + body;
                LogUtils.writeToFile(str, "MxBrowserLog.txt");
                LogUtils.error(TAG, "body" + body);
            }
        };
        reportThread.start();
        try {
            reportThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and stops waiting, so the crash moves on to the chained
            // handler even if the report has not finished.
            Thread.currentThread().interrupt();
        }
    }

    private HashMap<String, String> buildReportParams(String stack) {
        // The same imei value is passed twice, so the IMEI and OLDIMEI fields always carry
        // identical text.
        return fillReportParams(AppEnvironment.packageName,
                AppEnvironment.revision,
                AppEnvironment.ANDROID_VERSION,
                AppEnvironment.PHONE_MODEL,
                AppEnvironment.language,
                AppEnvironment.country,
                stack,
                AppEnvironment.versionCode,
                AppEnvironment.appVersionName,
                AppEnvironment.imei,
                AppEnvironment.imei,
                AppEnvironment.deviceType);
    }

    private HashMap<String, String> fillReportParams(String pkg,
                                                     String revision, String androidVersion, String phoneModel,
                                                     String language, String country, String stack,
                                                     int version_code, String version_name, String imei, String oldimei, String deviceType) {
        HashMap<String, String> post = new HashMap<String, String>();
        // OS is always sent as the string "1".
        post.put("OS", 1 + "");
        // The device's current time at the moment of reporting, as year-month-day
        // hour:minute:second.
        post.put("AT_TIME", "" + DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
        post.put("PACKAGE_NAME", pkg);
        post.put("PACKAGE_REVISION", "" + revision);
        post.put("PHONE_MODEL", phoneModel);
        post.put("ANDROID_VERSION", androidVersion);
        post.put("LANGUAGE", language);
        post.put("COUNTRY", country);
        post.put("STACK_TRACE", stack);
        // The int code becomes its decimal text, and string concatenation turns a null version
        // name into "null".
        post.put("PACKAGE_VERSION", version_code + "");
        post.put("VERSION_NAME", version_name + "");
        post.put("IMEI", imei);
        post.put("OLDIMEI", oldimei);
        post.put("DEVICE_TYPE", deviceType);
        return post;
    }
}
