/*
 * Syncs the signed-in user's quick-dial entries through the AbstractSync framework. A pull
 * downloads the server copy, has QuickDialSyncData write it into the local table from a per-user
 * cache file, then runs the merge and import step and fetches missing icons. A push serializes the
 * local table through QuickDialSyncData and uploads it. Both paths keep the SyncResponse as the
 * sync result, and on success they store the server version as the local version. The static
 * startSync only checks the network and asks SyncManager to schedule the job, so the pull and push
 * themselves run later through the base class.
 */
package com.mx.garralia.quickdial.sync;

import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.event.ImportEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialHelper;
import com.mx.garralia.quickdial.QuickDialIconHelper;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.sync.AbstractSync;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.sync.TotalSyncHelper;
import com.mx.garralia.sync.SyncManager;
import com.mx.garralia.sync.SyncResponse;
import com.mx.garralia.sync.SyncResult;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;

import java.io.File;

public class QuickDialSync extends AbstractSync {

	private final static String LOG_TAG = "QuickDialSync";

	/**
	 * Sets the inherited keys that the base class uses for this sync's modified flag and local
	 * version.
	 */
	public QuickDialSync() {
		modifiedFlagKey = "pref_quickdial_data_modified";
		versionKey = "pref_quickdial_version";

	}
	
	@Override
	public int getSyncType() {
		return 8388635;
	}

	@Override
	protected String getLogTag() {		
		return LOG_TAG;
	}

	@Override
	public int fetchServerVersion(){
		// Stores the whole response in syncResult as well as returning its version, so later steps
		// can read it.
		SyncResponse re = TotalSyncHelper.getServerVersion(this);
		this.syncResult = re;
		logMessage("getServerVersion:" + re.getVersion());
		return re.getVersion();
	}
	
	@Override
	public boolean onSyncSuccess(boolean mergeOperation) {
		return false;
	}

	@Override
	public boolean pullServerData() {
		SyncResponse re;
		QuickDialSyncData data;
		boolean success = false;

		logMessage("begin pullServerData,quick_dial pull data");

		re = TotalSyncHelper.download(this);
		if (re.isSuccess()) {
			data = new QuickDialSyncData();
			// Parses the per-user cache file named by getSyncFilePath(); dealPullData gives false when
			// the payload's ver is not 0.
			success = data.dealPullData(FileUtils.readFile(getSyncFilePath()));
			if (success) {
				// Order matters here: afterDeleteQuickDial acts on the rows that saveDataArray
				// left unmatched, before afterPullServerData merges and the version is recorded.
				data.afterDeleteQuickDial();
				afterPullServerData();
				// The local version moves forward only after the payload was written, so a parse
				// failure leaves the old version in place.
				this.setLocalVersion(re.getVersion());
			} else {
				logMessage("quick_dial sync success,deal data fail.can not load quick dial data");
				//当用户本地什么数据都没的时候,强制导入一波初始化的数据
				if(QuickDialHelper.getInstance().isQuickDialEmpty()){
					QuickDialHelper.getInstance().setupQuickDialData();
				}
				// A failed parse posts the import event with status 0, while afterPullServerData
				// posts 1 when the import succeeds or is not needed.
				BusProvider.getInstance().post(new ImportEvent(AccountManager.getInstance().getUserId(), "quickdial", 0));
			}
			//在数据落地之后再去拉取缺失的图标
			QuickDialIconHelper.fetchMissingIcons();

			// SYNC_SUCCESS follows any successful download, even when the payload could not be
			// applied.
			ActivityUtils.postEvent(new SyncEvent(getSyncType(),SyncEvent.SYNC_SUCCESS));
		} else {
			logMessage("quick_dial sync fail,can not load quick dial data from sync server,load data from custom server");
			// When the download fails, local data is seeded only if the table is empty, so
			// existing entries stay as they are.
			if(QuickDialHelper.getInstance().isQuickDialEmpty()){
				QuickDialHelper.getInstance().setupQuickDialData();
			}
		}

		setSyncResult(re);
		logMessage("end pullServerData:" + success + " version" + re.getVersion() + ",quick_dial pull data end,sync success=" + re.isSuccess());

		return success;
	}

	@Override
	public boolean afterPullServerData() {
		logMessage("quick_dial sync data success,start merge config data");	
		QuickDialHelper.getInstance().setupQuickDialData();


		// Anonymous data moves only when the import controller asks for it. An exception during
		// the move lowers the event status to 0, and the finally block posts the event in either
		// case.
		if(ImportAlertController2.getInstance().shouldImport("quickdial")) {
			ImportEvent event = new ImportEvent(AccountManager.getInstance().getUserId(), "quickdial", 1);
			try {
				logMessage("quick_dial sync data success,start import anonymous data");
				QuickDialHelper.getInstance().moveAnonymousData();
			} catch (Exception e) {
				e.printStackTrace();
				event = new ImportEvent(AccountManager.getInstance().getUserId(), "quickdial", 0);
			} finally {
				BusProvider.getInstance().post(event);
			}
		} else {
			BusProvider.getInstance().post(new ImportEvent(AccountManager.getInstance().getUserId(), "quickdial", 1));
		}
		return false;
	}

	@Override
	public boolean pushNewDataToServer(){
		SyncResponse re;
		QuickDialSyncData data;
		logMessage("begin pushNewDataToServer");

		// The upload payload is built from the table as it stands at this moment, through toJson.
		data = new QuickDialSyncData();

		re = TotalSyncHelper.uploadData(this, data.toJson());
		setSyncResult(re);

		if (re.isSuccess()) {
			int version = re.getVersion();
			// After a successful upload, rows flagged deleted whose source is not 1 are purged,
			// and user_modified is reset on all rows.
			data.updateDeleteStats();
			this.setLocalVersion(version);
		}
		
		logMessage("end pushNewDataToServer:" + re.getVersion() + " result:" + re.getResultCode());
		return re.isSuccess();
	}

	@Override
	public boolean onSyncFailed() {
		return false;
	}

	@Override
	public boolean isSyncAllowed() {
		return false;
	}

	@Override
	public boolean dealServerAbnormal() {
		return true;
	}

	@Override
	public String getSyncHost() {
		// A null or empty domain falls back to "cn" in the host name.
		String domain = AccountManager.getInstance().getOnlineUser().domain;

		if (!TextUtils.isEmpty(domain)) {
			return "https://quickdial-sync." + domain + ".example/quickdial";
		} else {
			return "https://quickdial-sync." + "cn" + ".example/quickdial";
		}
	}

	@Override
	public boolean hasLocalChanges() {
		return QuickDialDbUtils.hasModifiedData();
	}

	@Override
	public String getSyncFilePath() {
		// The file name starts with the user id, so for user 42 the path is the cache dir plus
		// "/42_quickdial.json", and each account reads its own download.
		return AppEnvironment.getInstance().getCacheDirPath() + File.separator + AccountManager.getInstance().getUserId() + "_quickdial.json";
	}

	/**
	 * Returns -100 at once when there is no network, and 0 otherwise, whether or not a sync was
	 * scheduled. A sync is scheduled after delay only when immediate is true or the device is on
	 * Wi-Fi. The analytics event is logged whenever a network is available.
	 */
	public static SyncResult startSync(long delay, boolean immediate) {
		LogUtils.info(LOG_TAG, "startSync: force:" + immediate + " wifi:" + NetworkUtils.isWifiNetwork());
		SyncResult rs = new SyncResult();
		if (!NetworkUtils.isNetworkAvailable()) {
			rs.setResult(-100);
			return rs;
		}

		rs.setResult(0);


		boolean needsSync = immediate || NetworkUtils.isWifiNetwork();

		if (needsSync) {
			// 延迟开始同步
			SyncManager.getInstance().startSyncDelayed("quickdial_sync", delay);
		}

	    FlurryAnalytics.logEvent("quick_dial_user_edit");

		return rs;
	}
}
