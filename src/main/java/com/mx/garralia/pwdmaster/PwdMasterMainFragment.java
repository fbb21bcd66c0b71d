/*
 * Main password master screen: a list of five entries, three of which show item counts from the
 * account info, private info and auto fill stores, plus a pull-to-refresh that starts the three
 * syncers. Sync results arrive as bus events in onSyncEvent, which recounts the matching store on
 * a background executor and posts the number to a Handler that updates the label. Bit masks record
 * which syncs have finished and succeeded during a pull. When all three are done, the spinner
 * stops and one snackbar reports success or error. The fragment stays registered on the bus from
 * onCreate until onDestroy.
 */
package com.mx.garralia.pwdmaster;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.pwdmaster.accountinfo.AccountInfoStore;
import com.mx.garralia.pwdmaster.autofill.db.AutoFillDataHelper;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.pwdmaster.privateinfo.PrivateInfoDao;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.sync.SyncManager;
import com.mx.garralia.widget.SimpleList;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.network.NetworkUtils;
import com.squareup.otto.Subscribe;

public class PwdMasterMainFragment extends PwdFragment implements SimpleList.OnItemClickListener {
	private static final int ACCOUNT_CHANGE = 1;
	private static final int PRIVATE_CHANGE = 2;
	private static final int AUTOFILL_CHANGE = 3;
	private View rootView = null;
	private PwdMxToolBar toolbar = null;
	private SimpleList listContainer = null;
	private SwipeRefreshLayout swipeRefreshLayout;
	private boolean syncing = false;
	/**
	 * Bits 1, 2 and 4 mark account info, private info and auto fill; 7 means all three have
	 * reported.
	 */
	private int syncDoneMask = 0;
	/**
	 * Uses the same bits as syncDoneMask but is set only for events with SYNC_SUCCESS.
	 */
	private int syncSuccessMask = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pwdmain_fragment, null);
		rootView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
		
		toolbar = (PwdMxToolBar) rootView.findViewById(R.id.toolbar);
		listContainer = (SimpleList) rootView.findViewById(R.id.pwd_main_container);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pwd_main_swipe);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		setupList();

		return rootView;
	}

	/**
	 * 初始化list
	 */
	private void setupList() {
		setupToolbar();
		// list item tags are also the ids passed to onItemClick
		listContainer.addItem(R.drawable.password_account_info_icon,
				getResources().getString(R.string.password_acount_info), "5", 197136);
		listContainer.addItem(R.drawable.password_private_info_icon,
				getResources().getString(R.string.password_private_info), "10", 197152);
		listContainer.addItem(R.drawable.password_autosaved_pwd_icon,
				getResources().getString(R.string.password_autosaved_pwd), "20", 197168,2);
		listContainer.addItem(R.drawable.pwd_generator,
				getResources().getString(R.string.password_password_generator), "", 197200,2);
		listContainer.addItem(R.drawable.password_safety_info_icon,
				getResources().getString(R.string.password_security_info), "", 197184);

		// The count labels are found through the tags just passed to addItem, so these lookups
		// must follow the additions.
		accountInfoCountView = (TextView) listContainer.findViewWithTag(197136)
				.findViewById(R.id.rightstr);
		privateInfoCountView = (TextView) listContainer.findViewWithTag(197152)
				.findViewById(R.id.rightstr);
		autoFillCountView = (TextView) listContainer.findViewWithTag(197168)
				.findViewById(R.id.rightstr);

		listContainer.setOnItemClickListener(this);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Without a network no sync starts; the spinner stops at once and the error
				// snackbar is shown.
				if(!NetworkUtils.isNetworkAvailable()){
					swipeRefreshLayout.setRefreshing(false);
					SnackbarManager.getInstance().showText(getString(R.string.pwd_sync_error));
					return;
				}
				PwdMasterMainFragment.this.startSync();
				FlurryAnalytics.logEvent("pwdmaster_pull_to_refresh_sync");
			}
		});
		refreshCounts();
	}

	private void startSync() {
		// Set before the syncers start so that the events they send are counted toward the masks.
		syncing = true;
		SyncManager.getInstance().startSync("auto_fill_syncer");
		SyncManager.getInstance().startSync("account_info_syncer");
		SyncManager.getInstance().startSync("private_info_syncer");
	}

	/**
	 * Runs the three count queries on the calling thread, whereas onSyncEvent runs the same counts
	 * on a background executor.
	 */
	private void refreshCounts() {
		accountInfoCountView
				.setText("" + AccountInfoStore.getInstance().countItems(null));
		privateInfoCountView
				.setText("" + PrivateInfoDao.getInstance().countItems(null));
		autoFillCountView
				.setText("" + AutoFillDataHelper.getInstance().countItems(null));
	}

	private TextView accountInfoCountView;
	private TextView privateInfoCountView;
	private TextView autoFillCountView;

	private void setupToolbar() {
		toolbar.setTitle(R.string.main_account_menu_password);
		toolbar.setmNavigationIcon(R.drawable.max_icon_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	@SuppressWarnings("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int count = msg.arg1;
			switch (msg.what) {
			case ACCOUNT_CHANGE:
				if (accountInfoCountView != null) {
					accountInfoCountView.setText(String.valueOf(count));
				}
				break;
			case PRIVATE_CHANGE:
				if (privateInfoCountView != null) {
					privateInfoCountView.setText(String.valueOf(count));
				}
				break;
			case AUTOFILL_CHANGE:
				if (autoFillCountView != null) {
					autoFillCountView.setText(String.valueOf(count));
				}
				break;
			}
		}
	};

	@Subscribe
	public void onSyncEvent(SyncEvent event) {
		// account info sync
		if (event.getSyncId() == 8388629) {
			// The masks change only during a pull-started sync; events at other times still
			// trigger the recount below.
			if (syncing) {
				syncDoneMask |= 1;
				if (event.getStatus() == SyncEvent.SYNC_SUCCESS) {
					syncSuccessMask |= 1;
				}
			}
			// The count runs off the calling thread, and the result goes to handler so the label
			// is set there.
			AsyncExecutor
					.getInstance()
					.execute(new Runnable() {

						@Override
						public void run() {
							int count = AccountInfoStore.getInstance()
									.countItems(null);
							Message msg = Message.obtain();
							msg.what = ACCOUNT_CHANGE;
							msg.arg1 = count;
							handler.sendMessage(msg);
						}
					});
		// private info sync
		} else if (event.getSyncId() == 8388630) {
			if (syncing) {
				syncDoneMask |= 2;
				if (event.getStatus() == SyncEvent.SYNC_SUCCESS) {
					syncSuccessMask |= 2;
				}
			}
			AsyncExecutor
					.getInstance()
					.execute(new Runnable() {

						@Override
						public void run() {
							int count = PrivateInfoDao.getInstance()
									.countItems(null);
							Message msg = Message.obtain();
							msg.what = PRIVATE_CHANGE;
							msg.arg1 = count;
							handler.sendMessage(msg);
						}
					});
		// auto fill sync
		} else if (event.getSyncId() == 8388627) {
			if (syncing) {
				syncDoneMask |= 4;
				if (event.getStatus() == SyncEvent.SYNC_SUCCESS) {
					syncSuccessMask |= 4;
				}
			}
			AsyncExecutor.getInstance()
					.execute(new Runnable() {

						@Override
						public void run() {
							int count = AutoFillDataHelper.getInstance()
									.countItems(null);
							Message msg = Message.obtain();
							msg.what = AUTOFILL_CHANGE;
							msg.arg1 = count;
							handler.sendMessage(msg);
						}
					});
		}

		// Example: account info succeeds (done 1, success 1), private info fails (done 3, success
		// 1), and auto fill succeeds (done 7, success 5). Done reaches 7 but success is 5, so the
		// error snackbar shows. Both masks are then cleared for the next pull.
		if (syncing && syncDoneMask == 7) {
			swipeRefreshLayout.setRefreshing(false);
			syncing = false;
			syncDoneMask = 0;
			if (syncSuccessMask == 7) {
				SnackbarManager.getInstance().showTextResource(
						R.string.note_sync_finish);
			} else {
				SnackbarManager.getInstance().showTextResource(
						R.string.pwd_sync_error);
			}
			syncSuccessMask = 0;
		}
	}

	@Override
	public void onItemClick(View view, int position) {

		// activity comes from PwdFragment; when it is null, every click is ignored.
		PwdMasterPageListener listener = activity;
		// position holds the tag value passed to addItem, not a list index, and unknown values do
		// nothing.
		switch (position) {
		case 197136:
			if (listener != null) {
				FlurryAnalytics.logEvent("pwd_account_info_page_visit");
				listener.openPage(PwdMasterPageListener.PASSWORD_ACCOUNT_INFO_PAGE);
			}
			break;
		case 197152:
			if (listener != null) {
				FlurryAnalytics.logEvent("pwd_privatae_info_page_visit");
				listener.openPage(PwdMasterPageListener.PASSWORD_PRIVATE_INFO_PAGE);
			}
			break;
		case 197168:
			if (listener != null) {
				FlurryAnalytics.logEvent("pwd_auto_fill_page_visit");
				listener.openPage(PwdMasterPageListener.PASSWORD_AUTO_SAVED_PAGE);
			}
			break;
		case 197200:
			if (listener != null) {
				listener.openPage(PwdMasterPageListener.PASSWORD_PASSWORD_GENERATOR_PAGE);
				// Unlike the other entries, this event is logged after the page opens.
				FlurryAnalytics.logEvent("pwdmaster_pwd_generator");
			}
			break;
		case 197184:
			if (listener != null) {
				FlurryAnalytics.logEvent("pwd_security_info_page_visit");
				listener.openPage(PwdMasterPageListener.PASSWORD_SAFETY_INFO_PAGE);
			}
			break;
		default:
			break;
		}
		
	}
	


}
