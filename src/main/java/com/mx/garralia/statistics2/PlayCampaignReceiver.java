/*
 * Handles install-referrer broadcasts. On a fresh install, detected by equal first-install and
 * last-update times, it pulls a numeric channel id from the utm_campaign parameter of the referrer
 * and stores it in memory and in default shared preferences. It then reports the install with
 * device details on a background task. Afterwards the broadcast is handed to the Google Analytics
 * campaign receiver, so its own handling still runs.
 */
package com.mx.garralia.statistics2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.network.HttpClient;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class PlayCampaignReceiver extends BroadcastReceiver
{
    private static final String LOGTAG = "PlayCampaignReceiver";
    
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Log.i(LOGTAG, "onReceive start=" + System.currentTimeMillis());
        
        // 渠道号上报和本地保存
        new Runnable() {
            // run is invoked directly, not on a new thread, so this block finishes on the
            // receiver's thread before the analytics receiver is called.
            @Override
            public void run()
            {
                // firstInstallTime and lastUpdateTime exist from API 9 on, so older devices skip
                // saving and reporting entirely.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                {
                    //获取是否重装或者第一次安装
                    PackageInfo packageInfo;
                    try
                    {
                        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        
                        Log.i(LOGTAG, "firstInstallTime=" + packageInfo.firstInstallTime + ";lastUpdateTime=" + packageInfo.lastUpdateTime);
                        String referrer = intent.getStringExtra("referrer");
                        //安装和更新的时间是一样的,即是初次安装
                        if (packageInfo.firstInstallTime == packageInfo.lastUpdateTime)
                        {
                            savaChannel(context, referrer);
                            reportInstall(referrer);
                        }
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
                
            }
        }.run();
        
        //GA回调处理
        new CampaignTrackingReceiver().onReceive(context, intent);
        
        Log.i(LOGTAG, "onReceive end=" + System.currentTimeMillis());
    }
    
    private void savaChannel(Context context, String referrer)
    {
        if (!TextUtils.isEmpty(referrer))
        {
            // The referrer is URL-decoded and split on "&", and "utm_campaign=" is stripped from
            // each matching part. For example, "utm_source=x&utm_campaign=123" yields "123".
            String[] params = Uri.decode(referrer).split("&");
            for (String param : params)
            {
                if (param.contains("utm_campaign"))
                {
                    String channelId = param.replace("utm_campaign=", "");
                    // One campaign name is mapped to a fixed numeric id before the numeric check.
                    if("destop_icon".equals(channelId)){
                    	channelId = "6200889000";
                    }
                    
                    // Non-numeric campaign values are ignored and the existing channel id is kept.
                    // If several parts match, the last numeric one wins.
                    if(AppUtils.isNumeric(channelId)){
                        Log.i(LOGTAG, "isStandardChannel channelId =" + channelId);
                        AppEnvironment.channelId = channelId;
                        // commit writes synchronously on the receiver's thread.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("channelId", channelId).commit();
                    }
                }
            }
        }
    }
    
    private void reportInstall(final String referrer)
    {
        // The network request runs in doInBackground, off the main thread; a failure of any kind
        // is only printed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params)
            {
                JSONObject root = new JSONObject();
                try
                {
                    root.put("l", AppEnvironment.language);
                    root.put("sv", AppEnvironment.SYSTEM_VERSION);
                    root.put("cv", AppEnvironment.appVersionName);
                    // Reads the channel id that savaChannel has just stored, since it ran first on
                    // the same path.
                    root.put("pn", AppEnvironment.channelId);
                    root.put("d", AppEnvironment.getCloudDeviceId());
                    root.put("pt", "gp_install");
                    root.put("m", "main");
                    JSONObject data = new JSONObject();
                    data.put("imei", AppEnvironment.imei);
                    data.put("refer", referrer);
                    data.put("aid", AppEnvironment.androidId);
                    data.put("model", AppEnvironment.PHONE_MODEL);
                    data.put("mac", AppEnvironment.macAddress);
                    
                    root.put("data", data);
                    Log.i(LOGTAG, "before = " + root);
                    // The whole JSON text goes through CryptoUtils.encryptUrl and is sent as the
                    // data query parameter; the response is only logged.
                    String encryptUrl = CryptoUtils.encryptUrl(root.toString(), "YOUR_16_BYTE_KEY");
                    Log.i(LOGTAG, "after urlencode =" + encryptUrl);
                    String url = "http://g.telemetry.example/stats/enc?keyid=default&data=" + encryptUrl;
                    Log.i(LOGTAG, "url=" + url + ";response = " + HttpClient.fetch(url, 3));
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            
        }.execute();

    }
}
