package com.mx.garralia.homepage.news.channel;

import android.app.Activity;
import android.text.TextUtils;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.sync.AbstractSync;
import com.mx.garralia.sync.SyncResponse;
import com.mx.garralia.sync.SyncUtils;
import com.mx.garralia.sync.TotalSyncHelper;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.AppUtils;

import java.io.File;

/**
 * Syncs the news channel list with the server. Nothing is done after a pull: afterPullServerData
 * only returns false.
 */
public class NewsChannelSyncer extends AbstractSync {
	private static String LOG_TAG = "NewsChannelSyncer";

	public NewsChannelSyncer() {
		this.modifiedFlagKey = "pref_news_channel_data_modified";
		this.versionKey = "pref_news_channel_version";
	}

	@Override
	public int getSyncType() {
		return 8388636;
	}

	@Override
	public int fetchServerVersion() {
		// Stores the server version response in syncResult as well as returning its version.
		SyncResponse syncResponse = TotalSyncHelper.getServerVersion(this);
		this.syncResult = syncResponse;
		logMessage("getServerVersion:" + (syncResponse.isSuccess() ? syncResponse.getVersion() : syncResponse.getErrorMessage()));
		return syncResponse.getVersion();
	}

	@Override
	public boolean afterPullServerData() {
		return false;
	}

	@Override
	public boolean pullServerData() {
		logMessage("begin pullServerData");
		// The downloaded content is read from the file at getSyncFilePath() and applied to the channels
		// for the current lowercased country and language. The version is recorded only when that
		// apply succeeds, so a failed apply leaves the old version in place.
		SyncResponse response = TotalSyncHelper.download(this);
		setSyncResult(response);
		boolean result = false;
		if (response.isSuccess()) {
			String content = FileUtils.readFile(this.getSyncFilePath());
			result = ChannelSyncer.syncFromServer(content, AppEnvironment.country.toLowerCase(), AppEnvironment.language.toLowerCase());
			if (result)
				this.setLocalVersion(response.getVersion());
		}
		logMessage("end pullServerData:" + result + " version=" + response.getVersion());
		return result;
	}

	@Override
	public boolean pushNewDataToServer() {
		logMessage("begin pushNewDataToServer");
		String requestString = ChannelSyncer.buildRequestJson();
		logMessage(requestString);
		SyncResponse response = TotalSyncHelper.uploadData(this, requestString);
		setSyncResult(response);
		if (response.isSuccess()) {
			// After a successful upload, records the new version and clears the modified flag
			// stored under modifiedFlagKey.
			this.setLocalVersion(response.getVersion());
			SyncUtils.setSyncFlag(false, this.modifiedFlagKey);
		}
		logMessage("end pushNewDataToServer:" + (response.isSuccess() ? (response.getVersion() + " result:" + response.getMessage()) : response.getErrorMessage()));
		return response.isSuccess();
	}

	@Override
	public boolean onSyncFailed() {
		// Always returns false. When an activity is in front, it also posts SYNC_FAILED on the UI
		// thread.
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
	public boolean dealServerAbnormal() {
		return true;
	}

	@Override
	public String getSyncHost() {
		// Uses "cn" as the host part when the online user has an empty domain.
		String host = AccountManager.getInstance().getOnlineUser().domain;
		return !TextUtils.isEmpty(host) ? "https://mobile-conf." + host + ".example/mobile-conf" : "https://mobile-conf." + "cn" + ".example/mobile-conf";
	}

	@Override
	protected String getLogTag() {
		return LOG_TAG;

	}

	@Override
	public boolean isSyncAllowed() {
		return false;
	}

	@Override
	public String getSyncFilePath() {
		// One file per user id in the cache directory. pullServerData reads downloaded content from
		// this same path.
		return AppEnvironment.getInstance().getCacheDirPath() + File.separator + AccountManager.getInstance().getUserId()
				+ "_newschannel.json";
	}

	@Override
	public boolean hasLocalChanges() {
		return SyncUtils.getSyncBoolean(this.modifiedFlagKey, this.getUserId());
	}

	@Override
	public boolean onSyncSuccess(boolean isForced) {
		// Posts SYNC_SUCCESS on the UI thread when an activity is present, and always returns
		// false.
		Activity activity = AppUtils.getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					BusProvider.getInstance().post(new SyncEvent(getSyncType(), SyncEvent.SYNC_SUCCESS));
				};
			});
		}
		return false;
	}
}
