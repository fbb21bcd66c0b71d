/*
 * Syncs autofill data through the BaseSync cycle and ties each pull to a data import step. A pull
 * downloads, asks for the server version a second time to choose between a full download and a
 * conflict merge, and in its finally block either saves the version and runs afterPullServerData
 * or posts a failed ImportEvent. afterPullServerData runs the Mx4 upgrade while the per-user flag
 * is unset, then either imports or posts a successful ImportEvent. A successful push clears both
 * the shared modified flag and the helper's own one.
 */
package com.mx.garralia.f.pwdsync;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.sync.BaseSync;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.sync.SyncConstants;
import com.mx.garralia.sync.SyncResponse;
import com.mx.garralia.sync.SyncUtils;
import com.mx.garralia.sync.TotalSyncHelper;
import com.mx.garralia.pwdmaster.autofill.ImportAutoFillDataHelper;
import com.mx.garralia.pwdmaster.autofill.db.AutoFillDataHelper;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.DateUtils;

public class AutoFillSync extends BaseSync {

	public AutoFillSync() {
		modifiedFlagKey = "pref_pwd_auto_fill_data_modified";

		versionKey = "pwd_auto_fill_version";

	}

	@Override
	public int getSyncType() {
		return 8388627;
	}

	@Override
	public int fetchServerVersion() {
		SyncResponse ssRsp = TotalSyncHelper.getServerVersion(this);
		syncResult = ssRsp;
		logMessage("getServerVersion:" + ssRsp.getVersion());
		// The update time is in seconds; it is scaled by 1000 only for logging and stored per user
		// id. pullServerData also calls this method, so each pull rewrites this value and replaces
		// syncResult.
		if (ssRsp.getUpdateTime() != 0) {
			long serverUpdateTime = ssRsp.getUpdateTime();
			logMessage("------> getServerVersion update time = " + DateUtils.formatMinutes(serverUpdateTime * 1000));
			SharedPrefUtils.putLong(ApplicationHolder.getApplicationContext(),
					getUserId() + "pref_pwd_auto_fill_data_last_update_time", serverUpdateTime);
		}
		return ssRsp.getVersion();
	}

	@Override
	public boolean onSyncSuccess(final boolean success) {
		Activity activity = AppUtils.getCurrentActivity();
		// No event is posted when no activity is current.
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
	public boolean isSyncAllowed() {
		return true;
	}

	@Override
	public boolean pullServerData() {
		boolean result = false;
		logMessage("begin pullServerData");
		// Starts null so the finally block can tell a download that threw from one that returned a
		// response.
		SyncResponse ssRsp = null;
		try {
			ssRsp = TotalSyncHelper.download(this);
			if (ssRsp.isSuccess()) {
				int isMerge;
				// fetchServerVersion makes a second server request and overwrites syncResult. A local
				// version behind the server gets a full download; otherwise only conflicts are
				// merged.
				if (getLocalVersion() < fetchServerVersion()) {
					// Example: local version 3 against server version 5 takes the full download; 5
					// against 5 only merges conflicts.
					isMerge = AutoFillDataHelper.getInstance().downloadFromServer();
				} else {
					isMerge = AutoFillDataHelper.getInstance().mergeRemoteConflicts();
				}
				// Any other return code, like a thrown exception, leaves result false.
				result = isMerge == AutoFillDataHelper.MERGE_DATA_SUCCESS;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so a failed or aborted pull still reports the import event
			if (result) {
				// result is only true after a response came back, so ssRsp is non-null here; the
				// version saved is the download's, not the one just fetched.
				setLocalVersion(ssRsp.getVersion());
				// The upgrade and import steps in afterPullServerData run only after a successful pull.
				afterPullServerData();
			} else {
				logMessage("pullServerData: " + (ssRsp != null ? ssRsp.getErrorMessage() : "no response"));
				// On failure the import event carries 0; afterPullServerData posts it with 1 when no import
				// is due.
				ImportEvent event = new ImportEvent(AccountManager.getInstance().getUserId(),
						"pwd_master", ImportEvent.IMPORT_STATE_FAIL);
				BusProvider.getInstance().post(event);
			}
			if (ssRsp != null) {
				// When the download threw, the earlier sync result is kept.
				setSyncResult(ssRsp);
			}
		}
		logMessage("end pullServerData:" + (result ? "success" : "failed") + " local version = "
				+ (ssRsp != null ? String.valueOf(ssRsp.getVersion()) : "none"));
		return result;
	}

	@Override
	public boolean afterPullServerData() {
		// The key is prefixed with the user id and defaults to false; this method reads the flag
		// but does not set it.
		boolean hasImport = SharedPrefUtils
				.getPreferences(ApplicationHolder.getApplicationContext())
				.getBoolean(
						AccountManager.getInstance().getUserId() + "autofill_has_upgrade_mx4_data",
						false);
		SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
		if (!hasImport) {
			new ImportAutoFillDataHelper().upgradeFromMx4(false, db);
		}
		// Only the no-import branch posts the success event here.
		if (ImportAlertController2.getInstance().shouldImport("pwd_master")) {
			ImportAutoFillDataHelper.importMagicFill(db);
		} else {
			ImportEvent event = new ImportEvent(AccountManager.getInstance().getUserId(),
					"pwd_master", ImportEvent.IMPORT_STATE_SUCCESS);
			BusProvider.getInstance().post(event);
		}
		return false;
	}

	@Override
	public boolean pushNewDataToServer() {
		boolean result = false;
		logMessage("begin pushNewDataToServer");
		String data = AutoFillDataHelper.getInstance().exportData();
		// A null export skips the upload and returns false without touching the sync result; an
		// empty string is still uploaded.
		if (data != null) {
			SyncResponse ssRsp = TotalSyncHelper.uploadData(this, data);
			setSyncResult(ssRsp);
			if (ssRsp.isSuccess()) {
				setLocalVersion(ssRsp.getVersion());
				SyncUtils.setSyncFlag(false, modifiedFlagKey);
				AutoFillDataHelper.getInstance().clearLocalModifiedFlag();
			} else {
				logMessage(ssRsp.getErrorMessage());
			}
			logMessage("end pushNewDataToServer:" + ssRsp.getVersion() + " result:"
					+ ssRsp.getResult());
			result = ssRsp.isSuccess();
		}
		return result;
	}

	@Override
	public boolean dealServerAbnormal() {
		return true;
	}

	@Override
	public String getSyncHost() {
		String region = AccountManager.getInstance().getOnlineUser().regionDomain;
		// Example: region "eu" gives fillSyncBaseUrl + "eu/max5-fill"; a null or empty region
		// gives the "cn/" path.
		return !TextUtils.isEmpty(region) ? (SyncConstants.fillSyncBaseUrl + region + "/" + getLogTag())
				: (SyncConstants.fillSyncBaseUrl + "cn/" + getLogTag());
	}

	@Override
	protected String getLogTag() {
		return "max5-fill";
	}

	@Override
	public String getSyncFilePath() {
		return AutoFillDataHelper.getInstance().getAutoFillFilePath();
	}

}
