/*
 * Thin static wrapper around FlurryAgent. init builds and starts the agent with this class's
 * logging, pulse and crash-capture settings and the API key. The logging methods write a local log
 * line before passing the event on.
 */
package com.mx.garralia.statistics2;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.mx.brisarex.log.LogUtils;

import java.util.Map;

public class FlurryAnalytics {
	/**
	 * Drives both logging and pulse in init; false switches both off.
	 */
	private static boolean enabled = false;
	private static int logLevel =Log.VERBOSE;
	private static final String FLURRY_API_KEY="YOUR_FLURRY_API_KEY";
	private static final String TAG = "MxAnalytics";
	private static boolean captureUncaught = false;
	/**
	 * Flurry 12 takes its settings through FlurryAgent.Builder when the agent is built; event
	 * logging is always on there.
	 */
	public static void init(Context context){
		new FlurryAgent.Builder()
				.withLogEnabled(enabled)
				.withLogLevel(logLevel)
				.withPulseEnabled(enabled)
				.withCaptureUncaughtExceptions(captureUncaught)
				.build(context, FLURRY_API_KEY);
	}
	
	/** Applies at the next init. */
	public static void setCaptureUncaught(boolean capture){
		captureUncaught = capture;
	}
	
	public static FlurryEventRecordStatus logEvent(String eventId){
		LogUtils.info(TAG, "logEvent:"+eventId);
		return FlurryAgent.logEvent(eventId);
	}

	/**
	 * parameters must be non-null, because its toString is called for the local log before the
	 * event is recorded.
	 */
	public static FlurryEventRecordStatus logEventWithParams(String eventId,Map<String, String> parameters){
		LogUtils.info(TAG, "logEvent:"+eventId+"paras:"+parameters.toString());
		return FlurryAgent.logEvent(eventId, parameters);
	}
	
    public static void setUserId(String id){
    	FlurryAgent.setUserId(id);
    }

}
