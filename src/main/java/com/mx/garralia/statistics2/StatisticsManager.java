/*
 * Lazily created singleton that writes and reads timestamps in shared preferences, as seconds
 * since the epoch. setContext must be called before either method, because both use the stored
 * context.
 */
package com.mx.garralia.statistics2;

import android.content.Context;

import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

public class StatisticsManager {
	private static final String LOG_TAG = "MxStatisticsManager";

	private Context context;

	private static StatisticsManager instance = null;
	private static final String PREF_LAUNCH_TIME_LAST = "launch_time_last";

	public static StatisticsManager getInstance() {
		if (instance == null) {
			instance = new StatisticsManager();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	private StatisticsManager(){
	}
	

	public void recordLaunchTime() {
				
		SharedPrefUtils.putLong(context, PREF_LAUNCH_TIME_LAST,
				System.currentTimeMillis() / 1000);
	}
	
	private static final String PREF_USER_LOGOUT_TIME_LAST_PREFIX = "user_logout_time_last_";
	
	/**
	 * Returns the whole days since the stored logout time for this user, or -1 when none is
	 * stored. For example, a gap of 200000 seconds gives 200000 / 86400 = 2.
	 */
	public int getDaysSinceLogout(String userId){
		//-1 means the user does not logout before
		long lastStamp = SharedPrefUtils.getPreferences(context).getLong(PREF_USER_LOGOUT_TIME_LAST_PREFIX + userId, -1);
		int gapTime = (int) (lastStamp > 0 ?(System.currentTimeMillis() / 1000 - lastStamp): lastStamp);
		LogUtils.info(LOG_TAG,
				"getUserLastLogoutTimeGapDays, gap = " + gapTime + "gap days = " + Math.floor(gapTime / (24*60*60)));
		
		return (int) (gapTime > 0 ? Math.floor(gapTime / (24*60*60)) : gapTime); 
	}

}
