/*
 * Thin wrappers over android.util.Log that write at the named level only when
 * GameSettingsManager.DEBUG is true; with the flag off, calls through these methods log nothing.
 */
package com.calsano.mge.utils;

import android.util.Log;

import com.calsano.mge.GameSettingsManager;

public class LogUtils {

    public static void v(String tag,String arg)
    {
        if(GameSettingsManager.DEBUG){
            Log.v(tag, arg);
        }
    }    

    public static void i(String tag,String arg)
    {
        if(GameSettingsManager.DEBUG){
            Log.i(tag, arg);
        }
    }
    public static void d(String tag,String arg)
    {
        if(GameSettingsManager.DEBUG){
            Log.d(tag, arg);
        }
    } 
    
    public static void w(String tag,String arg)
    {
        if(GameSettingsManager.DEBUG){
            Log.w(tag, arg);
        }
    }    
    public static void e(String tag,String arg)
    {
        if(GameSettingsManager.DEBUG){
            Log.e(tag, arg);
        }
    }    
}
