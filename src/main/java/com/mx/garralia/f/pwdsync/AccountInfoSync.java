/*
 * Plugs the account info store into the BaseSync cycle: it reads the server version, downloads and
 * merges remote data, uploads a JSON export, and reports the outcome as SyncEvents on the UI
 * thread. The pull and the push each record their SyncResponse as the sync result and move the
 * local version only when they succeed. lastPushTime carries the moment of an export to the
 * cleanup that follows a successful upload.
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
import com.mx.garralia.pwdmaster.accountinfo.AccountInfoStore;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.DateUtils;

/**
 * Syncs the account info store as one JSON upload or download. modifiedFlagKey and versionKey name the
 * preference entries BaseSync keeps for this data.
 */
public class AccountInfoSync extends BaseSync {
	/**
	 * Push moment in seconds (currentTimeMillis / 1000), set only when an export is non-empty; 0
	 * until the first such push.
	 */
	private long lastPushTime = 0;

	public AccountInfoSync() {
		modifiedFlagKey = "pref_pwd_account_info_data_modified";

		versionKey = "pref_pwd_account_info_version";
	}

	@Override
	public int getSyncType() {
		return 8388629;
	}

	@Override
	public boolean isSyncAllowed() {
		return true;
	}

	@Override
	public int fetchServerVersion() {
		// The server update time is in seconds: it is scaled by 1000 only for the log line and
		// stored unscaled under a key prefixed with the user id, so each account keeps its own
		// value. A response with update time 0 leaves the stored value as it was.
		SyncResponse ssRsp = TotalSyncHelper.getServerVersion(this);
		syncResult = ssRsp;
		logMessage("getServerVersion:" + ssRsp.getVersion());
		if (ssRsp.getUpdateTime() != 0) {
			long serverUpdateTime = ssRsp.getUpdateTime();
			logMessage("------> getServerVersion update time = " + DateUtils.formatMinutes(serverUpdateTime * 1000));
			SharedPrefUtils.putLong(ApplicationHolder.getApplicationContext(),
					getUserId() + "pref_pwd_account_info_data_last_update_time", serverUpdateTime);
		}
		return ssRsp.getVersion();
	}

	@Override
	public boolean onSyncSuccess(final boolean success) {
		// With no current activity nothing is posted, so listeners miss this result; when one
		// exists, the event is posted from its UI thread.
		Activity activity = AppUtils.getCurrentActivity();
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
		SyncResponse ssRsp = TotalSyncHelper.download(AccountInfoSync.this);
		if (ssRsp.isSuccess()) {
			// result stays false when the download fails or the merge returns anything but SQL_OK;
			// either way the local version is left unchanged.
			result = AccountInfoStore.getInstance().mergeWithRemoteData() == AccountInfoStore.SQL_OK;
		}
		if (result) {
			setLocalVersion(ssRsp.getVersion());
		} else {
			logMessage("pullServerData: " + ssRsp.getErrorMessage());
		}
		// Recorded on both the success and the failure path.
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
		String data = AccountInfoStore.getInstance().exportToJson();
		// An empty export keeps the previous lastPushTime (0 before any push), but the empty data
		// is still uploaded.
		if (!TextUtils.isEmpty(data)) {
			lastPushTime = DateUtils.currentTimeMillis() / 1000;
		}
		SyncResponse ssRsp = TotalSyncHelper.uploadData(this, data);
		setSyncResult(ssRsp);
		if (ssRsp.isSuccess()) {
			setLocalVersion(ssRsp.getVersion());
			// The modified flag and the older extras are cleared only after the server accepts the
			// data, so a failed upload leaves local changes marked for the next push.
			SyncUtils.setSyncFlag(false, modifiedFlagKey);
			AccountInfoStore.getInstance().clearExtraDataBefore(lastPushTime);
		} else {
			logMessage(ssRsp.getErrorMessage());
		}
		logMessage("end pushNewDataToServer:" + ssRsp.getVersion() + " result:" + ssRsp.getResult());
		return ssRsp.isSuccess();
	}

	@Override
	public boolean dealServerAbnormal() {
		return false;
	}

	@Override
	public String getSyncHost() {
		String regionDomain = AccountManager.getInstance().getOnlineUser().regionDomain;
		// Falls back to the "cn" region when the user has none
		return !TextUtils.isEmpty(regionDomain) ? "https://max5-ainfo-sync."
				+ regionDomain + ".example/max5-ainfo" : "https://max5-ainfo-sync.cn.example/max5-ainfo";
	}

	@Override
	protected String getLogTag() {
		return "max5-ainfo";
	}

	@Override
	public String getSyncFilePath() {
		return AccountInfoStore.getInstance().getJsonFilePath();
	}
}
