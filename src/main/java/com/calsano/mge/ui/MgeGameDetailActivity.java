/*
 * Shows one game passed in the launching intent's extras, and turns a single start area into a
 * download, update or launch control for APK games. onCreate binds the header views, wires the
 * favourite toggle and the start click handler, then requests the game's detail JSON and posts a
 * usage record. Download status flows from the APK manager into ProgressObserver, which posts
 * label and progress changes to the views. onResume registers that observer and redraws from the
 * current task status, and onStop unregisters it. The start text view's tag records whether the
 * downloading label is already shown.
 */
package com.calsano.mge.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.calsano.mge.GameDispatcher;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.MgeApkDownloadTask;
import com.calsano.mge.MgeApkManager;
import com.calsano.mge.R;
import com.calsano.mge.adapter.GameDetailImageAdapter;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.json.GameItemDetail;
import com.calsano.mge.json.UEIPInfo;
import com.calsano.mge.utils.LogUtils;
import com.calsano.mge.utils.NetworkHelper;
import com.calsano.mge.utils.UEIP;
import com.calsano.mge.utils.UrlHelper;

import java.util.Observable;
import java.util.Observer;

public class MgeGameDetailActivity extends FragmentActivity
{
	/**
	 * Extras key for the source value, which is kept in mFrom and sent with the usage record.
	 */
	public static final String FROM = "from";
	private static final String TAG = "----------detail";

	private GameItem mGameItem;
	private String mFrom = "";
	private GameItemDetail mGameItemDetail;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	private ProgressBar mProgressBar;
	private RecyclerView mRecyclerView;

	private ProgressObserver mObserver;
	private TextView mStartTextView;

	/**
	 * Receives download task statuses and applies only those for this game's package id to the
	 * progress bar and start label. Changes other than the progress value are wrapped in post, so
	 * they run on the UI thread whichever thread calls update.
	 */
	class ProgressObserver implements Observer
	{
		private ProgressBar mProgressBar;
		private TextView mTextView;

		public ProgressObserver(ProgressBar progressBar, TextView tv)
		{
			mProgressBar = progressBar;
			mTextView = tv;
		}

		@Override
		public void update(Observable observable, Object data)
		{
			// The data argument must be a TaskStatus, or the cast throws ClassCastException.
			MgeApkDownloadTask.TaskStatus status = (MgeApkDownloadTask.TaskStatus)data;

			// Statuses for other packages are dropped here.
			if (!mGameItem.getPackage_id().equals(status.mPackageId))
			{
				return;
			}

			if(status.isPending())
			{

				mProgressBar.post(new Runnable() {
					@Override
					public void run()
					{
						setPendingView();
						// Clearing the tag lets the next downloading status set the downloading
						// label again.
						mTextView.setTag(null);
					}
				});
			}

			else if (status.isFailure())
			{
				mProgressBar.post(new Runnable() {
					@Override
					public void run() {
						setRetryView();
						mTextView.setTag(null);
					}
				});
			}
			else if (status.isCancel()) {
				mProgressBar.post(new Runnable() {
					@Override
					public void run() {
						// After a cancel, the open label is shown if an APK for the package is
						// present, and the plain start label otherwise.
						if (MgeApkManager.isApkExist(mProgressBar.getContext(), mGameItem.getPackage_id()))
						{
							setSuccessView();
						}
						else
							setNormalView();

						mTextView.setTag(null);
					}
				});

			}

			else if(status.isSuccess()){
				mTextView.post(new Runnable() {
					@Override
					public void run() {
						setSuccessView();
						mTextView.setTag(null);
					}
				});
			}

			else if (status.isDownloading()) {
				// The tag is null until the downloading label has been set once, so the text is
				// posted only on the first downloading status after another state, not on every
				// progress tick.
				if(mTextView.getTag()==null)
				{
					mTextView.post(new Runnable() {
						@Override
						public void run() {

							mTextView.setText(getResources().getString(R.string.mge_detail_button_downloading));
							mTextView.setTag(R.string.mge_detail_button_downloading);
						}
					});
				}
				// Progress only moves forward: 30 arriving after 45 is ignored.
				if (status.getProgress() > mProgressBar.getProgress())
				{
					mProgressBar.setProgress(status.getProgress());
				}

			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mge_game_detail);

		mRequestQueue = GameSettingsManager.getRequestQueue(this);
		mImageLoader = GameSettingsManager.getImageLoader(this);

		// Without extras the activity shows an error toast and closes before touching any view,
		// since everything below reads mGameItem.
		Bundle data = this.getIntent().getExtras();
		if (data != null)
		{
			mFrom = data.getString(MgeGameDetailActivity.FROM);
			mGameItem = data.getParcelable("game_item");
		}
		else
		{
			Toast.makeText(this, "error", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		NetworkImageView networkImageView = (NetworkImageView) findViewById(R.id.game_icon);
		networkImageView.setDefaultImageResId(R.mipmap.mge_default_icon);
		networkImageView.setErrorImageResId(R.mipmap.mge_default_icon);
		// The icon URL is decoded with UrlHelper before loading, and the default icon shows while
		// loading and on error.
		networkImageView.setImageUrl(UrlHelper.decode(mGameItem.getIcon_url()), mImageLoader);

		final Button fav_button = (Button)findViewById(R.id.button);
		fav_button.setBackgroundResource(R.drawable.mge_add_to_fav_button);

		// The button's selected state mirrors favourite membership; the click handler reads it to
		// choose add or delete, then flips it.
		if (GameSettingsManager.getInstance().isFavouriteGame(mGameItem))
		{
			fav_button.setText(R.string.mge_button_delete_from_fav);
			fav_button.setSelected(true);
		}
		else
		{
			fav_button.setText(R.string.mge_button_add_to_fav);
		}

		fav_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (fav_button.isSelected())
				{
					GameSettingsManager.getInstance().deleteFromFavourite(MgeGameDetailActivity.this, mGameItem);
					fav_button.setText(R.string.mge_button_add_to_fav);
				}
				else
				{
					GameSettingsManager.getInstance().addToFavourite(MgeGameDetailActivity.this, mGameItem);
					fav_button.setText(R.string.mge_button_delete_from_fav);
				}
				fav_button.setSelected(!fav_button.isSelected());
			}
		});

		TextView tv = (TextView)findViewById(R.id.title);
		// Uses the zh name, falling back to the en name when it is empty.
		tv.setText(TextUtils.isEmpty(mGameItem.getZh_name())?mGameItem.getEn_name() : mGameItem.getZh_name());
		RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
		// An empty rating shows 0; any other value must parse as a float, such as "4.5".
		ratingBar.setRating(TextUtils.isEmpty(mGameItem.getRating()) ? 0 : Float.valueOf(mGameItem.getRating()));
		tv = (TextView) findViewById(R.id.player_num);
		tv.setText(String.format(getResources().getString(R.string.mge_game_item_player_num), mGameItem.getPlayer_num()));
		tv = (TextView) findViewById(R.id.description);
		tv.setText(mGameItem.getDescription());


		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mStartTextView = (TextView) findViewById(R.id.start_text);
		// One observer instance is shared by the start handler, onResume and onStop, so the same
		// object is added and removed.
		mObserver = new ProgressObserver(mProgressBar, mStartTextView);
		RelativeLayout startGame = (RelativeLayout) findViewById(R.id.start_game);
		startGame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// For an APK game that already has a task, a click while downloading cancels it
				// and a click after failure restarts it; both return before the branches below.
				if (MgeApkManager.isApkGame(mGameItem))
				{
					MgeApkDownloadTask task = MgeApkManager.getInstance().getDownloadTask(mGameItem.getPackage_id());
					if (task != null)
					{
						if (task.getStatus().isDownloading())
						{
							MgeApkManager.getInstance().cancelTask(mGameItem.getPackage_id(), false);
							// After the cancel, the label depends on whether the APK exists and
							// needs an update.
							if (MgeApkManager.isApkExist(MgeGameDetailActivity.this, mGameItem.getPackage_id()) && MgeApkManager.isApkNeedUpdate(MgeGameDetailActivity.this, mGameItem))
								setSuccessView();
							else
								setNormalView();

							return;
						}
						else if (task.getStatus().isFailure() )
						{
							MgeApkManager.getInstance().startTask(MgeGameDetailActivity.this, mObserver, mGameItem);
							setPendingView();
							return;
						}
					}

				}
				if (!MgeApkManager.isApkGame(mGameItem)
						|| (MgeApkManager.isApkGame(mGameItem) && MgeApkManager.isApkExist(MgeGameDetailActivity.this, mGameItem.getPackage_id()) && !MgeApkManager.isApkNeedUpdate(MgeGameDetailActivity.this, mGameItem)) ) //not an apk, or apk present and up to date
				{
					GameDispatcher.startGame(MgeGameDetailActivity.this, mGameItem);
					return;
				}
				// Every branch from here needs a download. No connection shows a dialog, and an
				// existing APK that needs an update asks to update. No wifi asks for confirmation,
				// and on wifi the download starts at once.
				if (!NetworkHelper.isConnected(MgeGameDetailActivity.this)) //no network
				{
					new MgeDialogManager(MgeGameDetailActivity.this).showNoNetworkDialog();
				}
				else if (MgeApkManager.isApkExist(MgeGameDetailActivity.this, mGameItem.getPackage_id()) && MgeApkManager.isApkNeedUpdate(MgeGameDetailActivity.this, mGameItem)) //downloaded ,need update
				{
					// The dialog message differs for wifi and mobile data; the Runnable handed to
					// the dialog sets the pending label when the dialog runs it.
					int id = NetworkHelper.isWifiConnected(MgeGameDetailActivity.this) ? R.string.mge_dialog_apk_update_message : R.string.mge_dialog_apk_update_without_wifi;
					new MgeDialogManager(MgeGameDetailActivity.this).showDownloadApkDialog(mGameItem, mObserver,
							R.string.mge_dialog_apk_update_title, id, R.string.mge_dialog_apk_update, new Runnable() {
						@Override
						public void run() {
							setPendingView();
						}
					});


				}
				else if (!NetworkHelper.isWifiConnected(MgeGameDetailActivity.this)) //no downloaded and no wifi
				{
					new MgeDialogManager(MgeGameDetailActivity.this).showDownloadApkDialog(mGameItem, mObserver,
							R.string.mge_dialog_apk_download_title,
							R.string.mge_dialog_apk_download_without_wifi, R.string.mge_dialog_apk_ok, new Runnable() {
						@Override
						public void run() {
							setPendingView();
						}
					});

				}
				else // no downloaded and with wifi
				{
					// No pending view is set here; the label follows whatever status the task
					// reports to the observer.
					MgeApkManager.getInstance().startTask(MgeGameDetailActivity.this, mObserver, mGameItem);
				}

			}
		});

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		mRecyclerView.setHasFixedSize(false);

		// A horizontal list for the detail images; it has no adapter until the detail response
		// arrives.
		final LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(MgeGameDetailActivity.this, LinearLayoutManager.HORIZONTAL, false);
		mRecyclerView.setLayoutManager(layoutManager);

		getGameDetailFromServer();

		postGameDetailUEIP();


	}
	/**
	 * Each view helper pairs a progress value with a start label: 0 for normal, retry and pending,
	 * 100 for success, and the given value while downloading. They touch views directly, so
	 * callers run them on the UI thread.
	 */
	private void setNormalView()
	{
		mProgressBar.setProgress(0);
		mStartTextView.setText(getResources().getString(R.string.mge_button_start_game));
	}

	private void setRetryView()
	{
		mProgressBar.setProgress(0);
		mStartTextView.setText(getResources().getString(R.string.mge_detail_button_retry));
	}

	private void setPendingView()
	{
		mProgressBar.setProgress(0);
		mStartTextView.setText(getResources().getString(R.string.mge_detail_button_pending));
	}

	private void setSuccessView()
	{
		mProgressBar.setProgress(100);
		mStartTextView.setText(getResources().getString(R.string.mge_button_open_game));
	}

	private void setDownloadingView(int progress)
	{
		mProgressBar.setProgress(progress);
		mStartTextView.setText(getResources().getString(R.string.mge_detail_button_downloading));
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		// Registering on every resume, then redrawing from the task's current status, covers any
		// updates missed while the activity was stopped.
		if (MgeApkManager.isApkGame(mGameItem)){
			MgeApkDownloadTask task = MgeApkManager.getInstance().getDownloadTask(mGameItem.getPackage_id());
			MgeApkManager.getInstance().addObserver(mGameItem.getPackage_id(), mObserver);

			// Each status check runs on its own. With no task, the label depends only on whether
			// the APK exists.
			if (task != null)
			{
				LogUtils.d(TAG, task.getStatus().toString());
				if (task.getStatus().isCancel()) {
					if (MgeApkManager.isApkExist(this, mGameItem.getPackage_id())) {
						setSuccessView();

					} else {
						setNormalView();
					}

				}
				if(task.getStatus().isFailure())
					setRetryView();
				if(task.getStatus().isSuccess())
					setSuccessView();
				if(task.getStatus().isDownloading())
					setDownloadingView(task.getStatus().getProgress());
				if(task.getStatus().isPending())
					setPendingView();
			}
			else {
				if (MgeApkManager.isApkExist(this, mGameItem.getPackage_id()))
					setSuccessView();
				else
					setNormalView();
			}

		}
		else
			setNormalView();

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The observer is removed only when a task exists for this package.
		MgeApkDownloadTask task = MgeApkManager.getInstance().getDownloadTask(mGameItem.getPackage_id());
		if (task == null)
			return;
		if (mObserver != null)
			MgeApkManager.getInstance().deleteObserver(mGameItem.getPackage_id(), mObserver);
	}

	private void postGameDetailUEIP()
	{
		// The usage record carries the package id and the source value, and is posted through the
		// shared request queue.
		UEIP.postUEIP(new UEIPInfo(this, "0:0", "play", "gameinfo", mGameItem.getPackage_id(), mFrom, "oc"), mRequestQueue);
	}

	private void getGameDetailFromServer()
	{
		// The detail URL is the decoded zh index, or the en index when that is empty.
		String url = UrlHelper.decode(TextUtils.isEmpty(mGameItem.getZh_index()) ? mGameItem.getEn_index() : mGameItem.getZh_index());
		final StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response){
						Gson gson = new Gson();
						mGameItemDetail = gson.fromJson(response, GameItemDetail.class);

						onGetGameItemDetail();
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
					}
				});
		// A 10000 ms timeout with up to 3 retries; Volley grows the timeout by 1.1 times itself on
		// each retry, so 10000 becomes 21000 and then 44100 ms.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.1F));

		mRequestQueue.add(stringRequest);
		// Volley's start stops any running dispatchers before starting new ones.
		mRequestQueue.start();
	}


	/**
	 * Needs mGameItemDetail already parsed; builds a fresh image adapter on each call and fills
	 * the long description.
	 */
	private void onGetGameItemDetail()
	{
		GameDetailImageAdapter adapter = new GameDetailImageAdapter(mGameItemDetail, mImageLoader);
		mRecyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();


		TextView tv = (TextView) findViewById(R.id.long_description);
		tv.setText(mGameItemDetail.getDescription());
	}
}
