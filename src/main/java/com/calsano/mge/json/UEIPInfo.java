/*
 * Builds one usage report. The caller supplies what happened, and the constructor adds the pn from
 * GameSettingsManager, the default locale, the Android release and the current time.
 */
package com.calsano.mge.json;

import android.content.Context;
import android.os.Build;

import com.calsano.mge.GameSettingsManager;

import java.util.Locale;

/**
 * One usage report, sent by UEIP.postUEIP as Gson JSON. The context fills in who reports it.
 */
public class UEIPInfo {
    private String occur_time;
    private String type;
    private String category;
    private String label;
    private String keyword;
    private String source;
    private String pn;
    private String locale;
    private String os_version;
    private long timestamp;

    public UEIPInfo(Context context, String occurTime, String type, String category, String label,
                    String keyword, String source) {
        this.occur_time = occurTime;
        this.type = type;
        this.category = category;
        this.label = label;
        this.keyword = keyword;
        this.source = source;
        this.pn = GameSettingsManager.getPn(context);
        // Locale.toString gives forms such as "zh_CN" at the moment the report is made. timestamp
        // holds epoch milliseconds and is separate from the caller-given occur_time.
        this.locale = Locale.getDefault().toString();
        this.os_version = Build.VERSION.RELEASE;
        this.timestamp = System.currentTimeMillis();
    }
}
