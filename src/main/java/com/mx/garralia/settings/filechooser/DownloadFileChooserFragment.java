/*
 * Shows a download-folder picker that swaps between a list of storage roots and a list of folders
 * under a breadcrumb bar, then saves the chosen folder as the download path. onCreate finds the
 * root that holds the saved path and derives downloadPath. onCreateView wires the views and loads
 * the saved path into FileListAdapter. The listeners keep currentRoot, currentPath, downloadPath
 * and the bar in step as the user taps folders, roots, breadcrumbs or dialog buttons. On KitKat
 * and later, a removable root is opened through the app's own Android/data folder, and a save
 * elsewhere on a non-first root asks the user to go back there.
 */
package com.mx.garralia.settings.filechooser;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.BaseAppFragment;
import com.mx.garralia.settings.PreferenceFinder;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.BackPressHandler;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SkinDividerDecoration;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadFileChooserFragment extends BaseAppFragment implements View.OnClickListener, BackPressHandler {
	private static final String LOG_TAG = "DownloadFileChooserFragment";
	private static final String APPLICATION_DATA = "/Android/data/";
	
	private HorizontalScrollView naviScrollView;
	private FileChooserNavigateBar navigateBar;
	private LinearLayout navigateSelector;
	private RecyclerView fileList;
	private RecyclerView storageList;
	private Button createButton;
	private Button selectButton;
	private FileListAdapter fileListAdapter;
	private StorageListAdapter storageAdapter;
	private LinearLayout bottomBar;
	
	private ArrayList<StorageBean> storages;
	private ImageView iconView;
	/**
	 * Root the breadcrumb is built from; the first storage entry is treated as the phone
	 * throughout.
	 */
	private String currentRoot;
	private String currentPath;
	/**
	 * Download path read from AppEnvironment at creation; the first listing and breadcrumb open
	 * here.
	 */
	private String savedPath;
	/**
	 * Folder a selection must contain to be saved directly when useAppDataDir is set and the root
	 * is not the first storage.
	 */
	private String downloadPath;
	/**
	 * Set on KitKat and later; it routes removable roots through the app-data dialog and turns on
	 * the check in confirmSelection.
	 */
	private boolean useAppDataDir = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			useAppDataDir = true;
		}

		savedPath = AppEnvironment.getInstance().getDownloadPath();
		storages = StorageUtils.getStorageList(this.getActivity());
		// The last root whose path appears anywhere in savedPath wins. For example, with roots
		// "/storage/emulated/0" and "/storage/sdcard1" and saved path "/storage/sdcard1/Download",
		// the card becomes the root.
		for (int i = 0; i < storages.size(); i++) {
			String tmp = storages.get(i).getPath();
			if (this.savedPath.contains(tmp)) {
				this.currentRoot = tmp;
			}
		}
		// get(0) needs at least one storage entry.
		if (this.currentRoot == null) {
			this.currentRoot = storages.get(0).getPath();
		}

		if (useAppDataDir) {
			// For example, root "/storage/sdcard1" gives
			// "/storage/sdcard1/Android/data/<package>".
			downloadPath = this.currentRoot + APPLICATION_DATA + this.getActivity().getPackageName();
		} else {
			downloadPath = this.currentRoot;
		}

		LogUtils.info(LOG_TAG, storages.toString());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.settings_file_chooser_layout, null);
		naviScrollView = (HorizontalScrollView) v.findViewById(R.id.file_navi_scrollview);
		navigateBar = (FileChooserNavigateBar) naviScrollView.findViewById(R.id.file_navibar);
		bottomBar = (LinearLayout) v.findViewById(R.id.bottom_id);
		
		navigateBar.setStorageSet(storages);
		navigateBar.setPath(this.currentRoot, this.savedPath);
		
		navigateSelector = (LinearLayout) v.findViewById(R.id.file_navibar_selector);
		iconView = (ImageView) v.findViewById(R.id.file_selector_icon);
		this.updateIcon(this.currentRoot);
		navigateSelector.setOnClickListener(this);
		
		fileList = (RecyclerView) v.findViewById(R.id.file_list);
		storageList = (RecyclerView) v.findViewById(R.id.root_storage_list);
		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		fileList.setLayoutManager(manager);
		// The same divider instance is also added to the storage list below.
		SkinDividerDecoration spaceDivider = new SkinDividerDecoration(R.drawable.common_divider_shape_bg);
		int spacing = (int)getActivity().getResources().getDimension(R.dimen.common_horizontal_margin);
		spaceDivider.setLeftInset(spacing);
		fileList.addItemDecoration(spaceDivider);
		fileListAdapter = new FileListAdapter();
		// If the saved path is missing or not a directory, the error is only logged; the browser
		// then has no current list, so the adapter shows zero rows.
		try {
			fileListAdapter.loadPath(savedPath);
		} catch (PathException e) {
			LogUtils.error(LOG_TAG, "" + e.getDisplayMessage());
		}
		fileList.setAdapter(fileListAdapter);
		
		LinearLayoutManager managerStorage = new LinearLayoutManager(getActivity());
		storageList.setLayoutManager(managerStorage);
		storageAdapter = new StorageListAdapter(this.storages);
		storageList.setAdapter(storageAdapter);
		storageList.addItemDecoration(spaceDivider);
		
		createButton = (Button) v.findViewById(R.id.file_create_btn);
		selectButton = (Button) v.findViewById(R.id.file_selected_btn);
		bindListeners();
		return v;
	}
	/**
	 * The first storage gets the phone icon and any other root the sdcard icon, matching how
	 * StorageListAdapter labels row 0.
	 */
	private void updateIcon(String root) {
		Drawable drawable = null;
		if (root.equals(this.storages.get(0).getPath())) {
			drawable = this.getResources().getDrawable(R.drawable.max_set_download_icon_phone);
		} else {
			drawable = this.getResources().getDrawable(R.drawable.max_set_download_icon_sdcard);
		}
		iconView.setImageDrawable(drawable);
	}
	private void bindListeners() {
		navigateBar.setOnPathClickListener(new FileChooserNavigateBar.OnPathClickListener() {

			@Override
			public void onPathClick(String path) {
				LogUtils.warn(LOG_TAG, "PATH:" + path);
				// A breadcrumb that can't be listed only logs, and the previous listing stays
				// shown because the browser keeps its old current path.
				try {
					fileListAdapter.loadPath(path);
				} catch (PathException e) {
					LogUtils.warn(LOG_TAG, "" + e.getDisplayMessage());
				}
			}
		});
		fileListAdapter.setPathListener(new FileListAdapter.OnPathChangedListener() {

			@Override
			public void onPathChanged(String path) {
				// Folder taps in the list push the new path into the bar under the current root.
				navigateBar.setPath(currentRoot, path);
			}
		});
		storageAdapter.setListener(new StorageListAdapter.OnStorageSelectedListener() {

			@Override
			public void onStorageSelected(StorageBean storage) {
				// On KitKat and later a removable root goes through the app-data dialog instead of
				// opening directly; otherwise the root itself becomes downloadPath, currentPath
				// and currentRoot.
				if(storage.isRemovable() && useAppDataDir) {
					showAppDataDialog(storage);
				}else {
					downloadPath = storage.getPath();
					currentPath = storage.getPath();
					currentRoot = storage.getPath();
					navigateBar.setPath(currentRoot, currentPath);
					try {
						fileListAdapter.loadPath(currentPath);
					} catch (PathException e) {
						LogUtils.warn(LOG_TAG, "" + e.getDisplayMessage());
					}
					showFileList();
					updateIcon(currentRoot);
				}
			}
		});
		createButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
	}
	
	private void showAppDataDialog(final StorageBean storage) {
		MxAlertDialog.Builder builder = new MxAlertDialog.Builder(this.getActivity());
		builder.setMessage(this.getResources().getString(R.string.external_root_storage_selector));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                	
                	// For example, "/storage/sdcard1" becomes
                	// "/storage/sdcard1/Android/data/<package>".
                	String appDataPath = storage.getPath() + "/Android/data/" + getActivity().getPackageName();
                	
					// A fresh card has no app data directory yet.
					new File(appDataPath).mkdirs();
					try {
						// The state updates follow loadPath inside the try, so a path that still
						// can't be listed changes nothing and only shows a snackbar.
						fileListAdapter.loadPath(appDataPath);
						currentPath = appDataPath;
						downloadPath = currentPath;
						currentRoot = storage.getPath();
						navigateBar.setPath(currentRoot, currentPath);
						showFileList();
						updateIcon(currentRoot);
					} catch (PathException e) {
						LogUtils.warn(LOG_TAG, "" + e.getDisplayMessage());
						SnackbarManager.getInstance().showText(e.getDisplayMessage() + "");
					}
                }
                // Both buttons dismiss; a negative answer leaves the storage list on screen.
                dialog.dismiss();
            }
        };
        
        builder.setPositiveButton(R.string.common_right, listener);
        builder.setNegativeButton(R.string.common_no, listener);
        // Outside taps can't close the dialog, so the user answers with one of the buttons.
        builder.setCanceledOnTouchOutside(false);
        builder.create().show();
	}

	/**
	 * Warns Android 4.4+ users that the chosen path lies outside the app data directory.
	 */
	private void showFixStorageDialog() {
		MxAlertDialog.Builder builder = new MxAlertDialog.Builder(this.getActivity());
		builder.setMessage(this.getString(R.string.fix_external_storage));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
					// Confirming moves the bar and list back to downloadPath without saving
					// anything; the user still has to press select again.
					navigateBar.setPath(currentRoot, downloadPath);
					try {
						fileListAdapter.loadPath(downloadPath);
					} catch (PathException e) {
						LogUtils.warn(LOG_TAG, "" + e.getDisplayMessage());
					}
					showFileList();
                }
                dialog.dismiss();
            }
        };
        
        builder.setPositiveButton(R.string.common_confirm, listener);
        builder.setNegativeButton(R.string.common_cancel, listener);
        builder.setCanceledOnTouchOutside(false);
        builder.create().show();
	}

	public void onClick(View v) {
		// The hosting activity must implement PreferenceFinder, or the casts below throw
		// ClassCastException.
		switch (v.getId()) {
		case R.id.file_navibar_selector:
			this.showStorageList();
			break;
		case R.id.file_create_btn:
			((PreferenceFinder) getActivity()).refresh();
			break;
		case R.id.file_selected_btn:
			this.confirmSelection();
			break;
		}

	}

	private void showStorageList() {
		storageList.setVisibility(View.VISIBLE);
		fileList.setVisibility(View.GONE);
		// INVISIBLE keeps the bar's layout space, while GONE frees the space of the lists and the
		// bottom bar.
		navigateBar.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.GONE);
	}

	private void showFileList() {
		storageList.setVisibility(View.GONE);
		fileList.setVisibility(View.VISIBLE);
		navigateBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
	}

	private void confirmSelection() {
		if (downloadPath == null) {
			((PreferenceFinder) getActivity()).refresh();
		} else {
			// The saved value is whatever path the navigate bar currently shows, not currentPath.
			final String path = navigateBar.getPath();
			if (path != null) {
				// The fix dialog needs all three conditions. For example, with downloadPath
				// "/storage/sdcard1/Android/data/<package>" and bar path "/storage/sdcard1/Music"
				// on the card root, the dialog shows; the same folder choice on the first storage
				// is saved directly.
				if (!path.contains(downloadPath) && !currentRoot.equals(storages.get(0).getPath()) && useAppDataDir) {
					this.showFixStorageDialog();
				} else {
					
					((PreferenceFinder) getActivity()).refresh();

					// refresh has already been called on the UI thread; saving the path and
					// logging the analytics event run later on AsyncExecutor, and the runnable
					// captures the final path.
					AsyncExecutor.getInstance().execute(
							new Runnable() {

								@Override
								public void run() {
									AppEnvironment.getInstance().setDownloadPath(ApplicationHolder.getApplicationContext(), path);
									Map<String, String> params = new HashMap<String, String>();
									params.put("value", path);
									FlurryAnalytics.logEventWithParams("setting_download_path", params);
			                       }
		               });


				}
			}
		}
	}

	@Override
	public boolean handlerBackPress() {
		// While the file list shows, back goes up to getDescendPath if that is non-empty, or else
		// opens the storage list. While the storage list shows, the method returns false so the
		// caller handles back.
		String path = navigateBar.getDescendPath();
		LogUtils.warn("handlerBackPress", "" + path);
		if (!TextUtils.isEmpty(path) && storageList.getVisibility() == View.GONE) {
			this.navigateToPath(path);
			return true;
		} else if (storageList.getVisibility() == View.GONE) {
			this.showStorageList();
			return true;
		}

		return false;
	}

	private void navigateToPath(String path) {
		try {
			fileListAdapter.loadPath(path);
			// The bar changes only after loadPath succeeds, so a failed step leaves the bar and
			// list in agreement.
			navigateBar.setPath(this.currentRoot, path);
		} catch (PathException e) {
			LogUtils.error(LOG_TAG, "" + e.getDisplayMessage());
		}
	}
	/**
	 * Rows are the entries of its DirectoryBrowser's current list, and loadPath both lists a path
	 * and refreshes the rows. OnPathChangedListener is called only for taps on rows, not for
	 * loadPath calls made from outside.
	 */
	static class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> {
		private DirectoryBrowser browser = new DirectoryBrowser();
		private OnPathChangedListener pathListener;

		public FileListAdapter() {

		}

		@Override
		public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_chooser_item_layout, parent, false);
			FileViewHolder holder = new FileViewHolder(item);
			return holder;
		}

		@Override
		public void onBindViewHolder(FileViewHolder holder, int position) {
			// The ripple listener reads browser.currentList() when the ripple finishes, not at
			// bind time, using the position captured here.
			final int p = position;
			holder.rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
				public void onRippleComplete(RippleView v) {
					try {
						String path = browser.currentList().get(p).getPath();
						loadPath(path);
						if (pathListener != null) {
							pathListener.onPathChanged(path);
						}
					} catch (PathException e) {
						// A folder that can't be opened shows a snackbar, and the listener is
						// skipped, so the bar stays on the old path.
						SnackbarManager.getInstance().showText(e.getDisplayMessage() + "");
					}
				}
			});
			holder.nameView.setText(browser.currentList().get(position).getName());
		}

		@Override
		public int getItemCount() {
			// A null current list means no path has been opened successfully yet.
			return browser.currentList() == null ? 0 : browser.currentList().size();
		}

		public void loadPath(String path) throws PathException {
			// If openPath throws, notifyDataSetChanged is skipped and the rows keep showing the
			// previous listing.
			browser.openPath(path);
			notifyDataSetChanged();
		}

		public void setPathListener(OnPathChangedListener listener) {
			pathListener = listener;
		}

		public static interface OnPathChangedListener {
			public void onPathChanged(String path);
		}
	}

	static final class FileViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public RippleView rippleView;

		public FileViewHolder(View itemView) {
			super(itemView);
			// The item layout's root view must be a RippleView, or this cast throws
			// ClassCastException.
			rippleView = (RippleView) itemView;
			nameView = (TextView) itemView.findViewById(R.id.file_name_tv);
		}
	}

	/**
	 * Shows one row per storage root. Each row's tag holds its StorageBean, so the single click
	 * listener can tell which root was tapped.
	 */
	static class StorageListAdapter extends RecyclerView.Adapter<StorageViewHolder> implements View.OnClickListener {
		private OnStorageSelectedListener listener;
		private ArrayList<StorageBean> storages;
		private Context context;
		private DirectoryBrowser browser = new DirectoryBrowser();

		public StorageListAdapter(ArrayList<StorageBean> storages) {
			this.storages = storages;
		}

		@Override
		public StorageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The context is kept for the string lookups in onBindViewHolder.
			context = parent.getContext();
			View item = LayoutInflater.from(context).inflate(R.layout.file_chooser_item_layout, parent, false);
			// The listener goes on the item view, which StorageViewHolder also uses as rippleView,
			// so the tag set in onBindViewHolder is what onClick reads.
			item.setOnClickListener(this);
			StorageViewHolder holder = new StorageViewHolder(item);
			return holder;
		}

		@Override
		public void onBindViewHolder(StorageViewHolder holder, int position) {
			holder.rippleView.setTag(storages.get(position));
			if (position == 0) {
				holder.nameView.setText(context.getString(R.string.download_phone));
				holder.setPhoneIcon();
			} else {
				// Other rows get the sdcard label with their index appended; for example, position
				// 2 shows the sdcard label followed by "2".
				holder.nameView.setText(context.getString(R.string.download_sdcard) + position);
				holder.setSdcardIcon();
			}
			holder.nameView.setTextSize(16.0f);
		}

		@Override
		public int getItemCount() {
			return storages == null ? 0 : storages.size();
		}

		public void setListener(OnStorageSelectedListener listener) {
			this.listener = listener;
		}

		public void onClick(View v) {
			if (listener != null) {
				listener.onStorageSelected((StorageBean) v.getTag());
			}
		}

		public static interface OnStorageSelectedListener {
			public void onStorageSelected(StorageBean storage);
		}
	}

	static final class StorageViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public ImageView iconView;
		public RippleView rippleView;

		public StorageViewHolder(View itemView) {
			super(itemView);
			rippleView = (RippleView) itemView;
			nameView = (TextView) itemView.findViewById(R.id.file_name_tv);
			iconView = (ImageView) itemView.findViewById(R.id.root_storage_iv);
		}

		public void setPhoneIcon() {
			iconView.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_set_download_icon_phone));
		}

		public void setSdcardIcon() {
			iconView.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.max_set_download_icon_sdcard));
		}
	}
}
