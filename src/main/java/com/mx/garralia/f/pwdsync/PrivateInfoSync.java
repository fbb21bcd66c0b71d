/*
 * Plugs the private info DAO into the BaseSync cycle: it reads the server version, downloads and
 * merges remote data, uploads a JSON export, and posts SyncEvents on the UI thread when an
 * activity is current. The pull and the push each record their SyncResponse and advance the local
 * version only on success. lastPushTime links an export to the cleanup after a successful upload,
 * which drops DAO extras older than that moment.
 */
package com.mx.garralia.f.pwdsync;

import android.app.Activity;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.sync.BaseSync;
import com.mx.garralia.sync.SyncResponse;
import com.mx.garralia.sync.SyncUtils;
import com.mx.garralia.sync.TotalSyncHelper;
import com.mx.garralia.pwdmaster.privateinfo.PrivateInfoDao;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.DateUtils;

public class PrivateInfoSync extends BaseSync {
	/**
	 * Seconds (currentTimeMillis / 1000) at the last non-empty export; 0 before any.
	 */
	private long lastPushTime = 0;

	public PrivateInfoSync() {
		modifiedFlagKey = "pref_pwd_private_info_data_modified";

		versionKey = "pref_pwd_private_info_version";
	}

	@Override
	public int getSyncType() {
		return 8388630;
	}

	@Override
	public int fetchServerVersion() {
		SyncResponse ssRsp = TotalSyncHelper.getServerVersion(this);
		syncResult = ssRsp;
		logMessage("getServerVersion:" + ssRsp.getVersion());
		// The update time is in seconds and is kept under a key prefixed with the user id; an
		// update time of 0 leaves the stored value unchanged.
		if (ssRsp.getUpdateTime() != 0) {
			long serverUpdateTime = ssRsp.getUpdateTime();
			logMessage("------> getServerVersion update time = " + DateUtils.formatMinutes(serverUpdateTime * 1000));
			SharedPrefUtils.putLong(ApplicationHolder.getApplicationContext(),
					getUserId() + "pref_pwd_private_info_data_last_update_time", serverUpdateTime);
		}
		return ssRsp.getVersion();
	}

	@Override
	public boolean isSyncAllowed() {
		return true;
	}

	@Override
	public boolean onSyncSuccess(final boolean success) {
		Activity activity = AppUtils.getCurrentActivity();
		// Nothing is posted when no activity is current.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BusProvider.getInstance().post(
							new SyncEvent(getSyncType(), SyncEvent.SYNC_SUCCESS, success));
				}
			});
		}
		return false;
	}

	@Override
	public boolean onSyncFailed() {
		Activity activity = AppUtils.getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BusProvider.getInstance().post(new SyncEvent(getSyncType(), SyncEvent.SYNC_FAILED));
				}
			});
		}
		return false;
	}

	@Override
	public boolean pullServerData() {
		boolean result = false;
		logMessage("begin pullServerData");
		SyncResponse ssRsp = TotalSyncHelper.download(PrivateInfoSync.this);
		if (ssRsp.isSuccess()) {
			// A failed download or any merge code other than SQL_OK leaves result false and the
			// local version unchanged.
			result = PrivateInfoDao.getInstance().mergeWithRemote() == PrivateInfoDao.SQL_OK;
		}
		if (result) {
			setLocalVersion(ssRsp.getVersion());
		} else {
			logMessage("pullServerData: " + ssRsp.getErrorMessage());
		}
		// Recorded whether or not the merge succeeded.
		setSyncResult(ssRsp);
		logMessage("end pullServerData:" + (result ? "success" : "failed") + " local version = "
				+ ssRsp.getVersion());
		return result;
	}

	@Override
	public boolean afterPullServerData() {
		return false;
	}

	@Override
	public boolean pushNewDataToServer() {
		logMessage("begin pushNewDataToServer");
		String data = PrivateInfoDao.getInstance().exportToJson();
		// An empty export keeps the earlier lastPushTime, yet the empty data is still uploaded.
		if (!TextUtils.isEmpty(data)) {
			lastPushTime = DateUtils.currentTimeMillis() / 1000;
		}
		SyncResponse ssRsp = TotalSyncHelper.uploadData(this, data);
		setSyncResult(ssRsp);
		if (ssRsp.isSuccess()) {
			setLocalVersion(ssRsp.getVersion());
			// Cleared only after the server accepts the data, so a failed upload keeps local
			// changes marked for the next push.
			SyncUtils.setSyncFlag(false, modifiedFlagKey);
			PrivateInfoDao.getInstance().clearExtraDataBefore(lastPushTime);
		} else {
			logMessage(ssRsp.getErrorMessage());
		}
		logMessage("end pushNewDataToServer:" + ssRsp.getVersion() + " result:" + ssRsp.getResult());
		return ssRsp.isSuccess();
	}

	@Override
	public boolean dealServerAbnormal() {
		return true;
	}

	@Override
	public String getSyncHost() {
		String regionDomain = AccountManager.getInstance().getOnlineUser().regionDomain;
		// Falls back to the "cn" region when the user has none
		return !TextUtils.isEmpty(regionDomain) ? "https://max5-pteinf-sync."
				+ regionDomain + ".example/max5-pteinf" : "https://max5-pteinf-sync.cn.example/max5-pteinf";
	}

	@Override
	protected String getLogTag() {
		return "max5-pteinf";
	}

	@Override
	public String getSyncFilePath() {
		return PrivateInfoDao.getInstance().getDataFilePath();
	}

}
