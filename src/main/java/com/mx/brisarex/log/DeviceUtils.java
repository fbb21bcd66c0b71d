/*
 * Reports device facts: a comma-joined list of supported ABIs and total memory. Memory is read
 * from ActivityManager on Jelly Bean and later, and parsed from the first line of /proc/meminfo
 * before that.
 */
package com.mx.brisarex.log;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {
	private static final String LOG_TAG = "DeviceUtils";

    public static String getAbiListString() {
        StringBuilder abiList = new StringBuilder();
        String[] abis = getSupportedAbis();
        for (int i = 0; i < abis.length; i++) {
            abiList.append(abis[i]);
            // Commas go only between entries: {"arm64-v8a","armeabi-v7a"} gives
            // "arm64-v8a,armeabi-v7a".
            if (i < (abis.length - 1)) {
                abiList.append(',');
            }
        }
        return abiList.toString();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        }
        else {
            // Before Lollipop the primary and secondary ABI fields are used, so the list always
            // has exactly two entries.
            return new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        }
    }
    
    /**
     * 获取系统总内存
     *
     * @param context 可传入应用程序上下文。
     * @param inGb true:返回单位为GB, false:返回单位为KB
     * @return 系统总内存
     */
    @SuppressLint("NewApi")
	public static float getTotalMemory(Context context, boolean inGb) {
        // A null context gives 0 in either unit.
        if (context == null)
            return 0;

        float totalMemorySize = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am == null) {
                return 0;
            }
            am.getMemoryInfo(memInfo);
            // totalMem is in bytes; the long division yields whole KB before conversion. For
            // example, 4294967296 bytes becomes 4194304 KB, and the GB branch then gives 4.0.
            totalMemorySize = memInfo.totalMem / 1024;
            
            if(inGb){
            	totalMemorySize = totalMemorySize/(1024*1024);
            }
        } else {
            String path = "/proc/meminfo";

            try {
                FileReader fileReader = new FileReader(path);
                BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
                // The first meminfo line holds a label, a number and kB. Splitting on whitespace
                // makes index 1 the number, already in KB, and intValue drops any fraction. An
                // IOException leaves the initial 0.
                totalMemorySize = Float.valueOf(bufferedReader.readLine().split("\\s+")[1]).intValue();
                bufferedReader.close();
                if(inGb){
                	totalMemorySize = totalMemorySize/(1024*1024);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return totalMemorySize;
    }

}
