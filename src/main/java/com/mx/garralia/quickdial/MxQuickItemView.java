/*
 * Displays one quick-dial grid cell: an icon, a title, a delete badge, and a highlight background
 * shown while a dragged item hovers over the cell. When something is dropped on the highlighted
 * cell, it either creates a new folder from the two items or adds the item to an existing folder.
 * The folder icon is then rebuilt through TaskManager: up to a page of child bitmaps is composed
 * into a grid over the folder background, saved as PNG to the database, and set on the icon. The
 * grid size comes from iconWidth and iconHeight, which stay zero until updateIconSize sees a
 * laid-out icon; the ViewHandler retries that check every 100 ms. Deletion has two stages: the
 * kill-button state shows the badge, and clicking the badge shrinks and fades the whole cell
 * before notifying deleteListener.
 */
package com.mx.garralia.quickdial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.mx.garralia.R;
import com.mx.garralia.database.FaviconDb;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.repo.AppRepoUtils;
import com.mx.garralia.quickdial.core.DragCellLayout;
import com.mx.garralia.quickdial.core.DragContracts.DragSource;
import com.mx.garralia.quickdial.core.DragContracts.OnViewClickListener;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.brisarex.animation.AnimatorFactory;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.async.TaskManager;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.image.transform.CornerTransformation;
import com.mx.brisarex.log.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public class MxQuickItemView extends DragItemView {

	/**
	 * Holds the view through a WeakReference so queued delayed messages do not keep a discarded
	 * view reachable; messages other than MSG_UPDATE_FOLDER_UI are ignored.
	 */
	static class ViewHandler extends Handler {
		public WeakReference<MxQuickItemView> viewRef = null;

		public ViewHandler(MxQuickItemView aView) {
			viewRef = new WeakReference<MxQuickItemView>(aView);
		}

		@Override
		public void dispatchMessage(Message aMsg) {
			switch (aMsg.what) {
			case MSG_UPDATE_FOLDER_UI:
				if (viewRef.get() != null) {
					viewRef.get().updateIconSize();
				}
				break;
			default:
				break;
			}
		}
	};

	private final static String TAG = "MxQuickItemView";

	private static final int MSG_UPDATE_FOLDER_UI = 0;

	private ImageView iconView;

	private TextView titleView;

	/**
	 * Marks the item as a deletion candidate; isDeletable further excludes folders.
	 */
	private boolean deleted = false;

	private ImageView deleteView;

	/**
	 * True for the "add" tile; setIsAdd swaps the icon background only on transitions of this
	 * flag.
	 */
	private boolean isAdd = false;

	/**
	 * Applications items are dimmed to half alpha while delete badges are shown, and restored when
	 * they are hidden.
	 */
	private boolean isApplications = false;

	/**
	 * Its visibility is the hover-highlight state: enterFolder makes it VISIBLE, closeFolderPanel
	 * makes it GONE, and isNotFolder reads it.
	 */
	private ImageView folderBgView;

	private Context context;

	/**
	 * Called after the delete animation ends and when a non-apps folder is found to have no
	 * children.
	 */
	private OnViewClickListener deleteListener;

	/**
	 * Measured icon size, zero until updateIconSize runs on a laid-out icon; it sizes the composed
	 * folder bitmap and the Glide loads.
	 */
	private int iconWidth = 0;

	private int iconHeight = 0;

	// grid cells used to compose the folder icon
	private Rect[][] iconRects;

	// retries the folder icon update until the icon view is measured
	private final ViewHandler handler = new ViewHandler(MxQuickItemView.this);

	public MxQuickItemView(Context context) {
		super(context);
		initContext(context);
	}

	public MxQuickItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContext(context);
	}

	private void initContext(Context aContext) {
		this.context = aContext;
	}

	/**
	 * Uses the Context saved at construction rather than getContext().
	 */
	public Resources getResource() {
		return context.getResources();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.initViews();
	}

	/**
	 * The badge starts GONE at scale 0 so showDeleteButton's animation grows it from nothing;
	 * clicks on it arrive in onClick.
	 */
	public void initViews() {
		iconView = (ImageView) this.findViewById(R.id.qd_item_icon);
		deleteView = (ImageView) this.findViewById(R.id.qd_item_delete);
		deleteView.setScaleX(0);
		deleteView.setScaleY(0);
		deleteView.setVisibility(View.GONE);
		folderBgView = (ImageView) this.findViewById(R.id.qd_item_folder_bg);
		titleView = (TextView) this.findViewById(R.id.qd_item_title);
		deleteView.setOnClickListener(this);
	}

	/**
	 * A null title leaves the current text unchanged.
	 */
	public void setText(CharSequence title) {
		if (titleView == null) {
			titleView = (TextView) this.findViewById(R.id.qd_item_title);
		}
		if (title != null) {
			titleView.setText(title.toString());
		}
	}

	public String getText() {
		return titleView == null ? "" : titleView.getText().toString();
	}

	public Drawable getDrawable() {
		return iconView == null ? null : iconView.getDrawable();
	}

	/**
	 * Each icon setter looks up iconView itself if initViews has not assigned it yet.
	 */
	public void setIcon(Drawable drawable) {
		if (iconView == null) {
			iconView = (ImageView) this.findViewById(R.id.qd_item_icon);
		}
		iconView.setImageDrawable(drawable);
	}

	public void setIcon(int resId) {
		if (iconView == null) {
			iconView = (ImageView) this.findViewById(R.id.qd_item_icon);
		}
		iconView.setImageResource(resId);
	}

	public void setIconColor(int color) {
		if (iconView == null) {
			iconView = (ImageView) this.findViewById(R.id.qd_item_icon);
		}
		iconView.setBackgroundColor(color);
	}

	/**
	 * A null bitmap keeps the current image, unlike the byte[] overload, which clears it.
	 */
	public void setIcon(Bitmap bitmap) {
		if (iconView == null) {
			iconView = (ImageView) this.findViewById(R.id.qd_item_icon);
		}
		if (bitmap != null) {
			iconView.setImageBitmap(bitmap);
		}
	}

	public void setIcon(byte[] iconBytes) {
		if (iconView == null) {
			iconView = (ImageView) this.findViewById(R.id.qd_item_icon);
		}
		Bitmap bitmap = null;
		// Null, empty or undecodable bytes (decodeByteArray returns null) all end with the image
		// cleared.
		if (iconBytes != null && iconBytes.length != 0) {
			bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
		}
		iconView.setImageBitmap(bitmap);
	}

	@Override
	public View getIconView() {
		if (iconView == null) {
			iconView = (ImageView) this.findViewById(R.id.qd_item_icon);
		}
		return iconView;
	}

	/**
	 * Only flagged items that are not folders can be deleted.
	 */
	public boolean isDeletable() {
		return deleted && !getFolder();
	}

	public void setDeleted(boolean isDelete) {
		this.deleted = isDelete;
	}

	public boolean isAddItem() {
		return isAdd;
	}

	public void setIsAdd(boolean isAdd) {
		// Passing true always applies the folder background, but false restores the item
		// background only when the flag was previously true, so a false call on a non-add item
		// leaves its current background alone.
		if (isAdd) {
			iconView.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.quickdial_folder_bg));
		} else if (this.isAdd && !isAdd) {
			iconView.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.quickdial_item_bg));
		}
		this.isAdd = isAdd;
	}

	public boolean isApplicationsItem() {
		return isApplications;
	}

	public void setIsApplications(boolean isApp) {
		this.isApplications = isApp;
	}

	/**
	 * True whenever the highlight is GONE or INVISIBLE; it stays false from enterFolder until
	 * closeFolderPanel hides the highlight.
	 */
	public boolean isNotFolder() {
		return folderBgView.getVisibility() != View.VISIBLE;
	}

	public void setDeleteRefreshBackgroundListener(OnViewClickListener listener) {
		this.deleteListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void moveViewToCell(View rawItem, int column, int row) {
		// rawItem must sit directly in a DragCellLayout; column and row become a linear index
		// stored with the item's QuickDialInfo tag in the drag layer.
		DragCellLayout parent = (DragCellLayout) rawItem.getParent();
		final int newPos = parent.cellToIndex(column, row);
		LogUtils.info(TAG, "changeViewScreen:" + newPos);
		QuickDialInfo bi = (QuickDialInfo) rawItem.getTag();
		dragLayer.setDragItemData(bi, newPos);
	}

	@Override
	public void onDragStart(DragSource source, View target, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		LogUtils.info(TAG, "drop onDrop");
		// Without a visible highlight the drop is not a merge, so only the drag layer's source is
		// set to this cell's parent when it differs. Otherwise dropOnFolder runs, and any
		// exception is printed and swallowed so the highlight still closes below.
		if (isNotFolder()) {
			if (source != (DragSource) getParent()) {
				dragLayer.setDragSource((DragSource) getParent());
			}
			LogUtils.info(TAG, "onDrop: is not folder");
		} else {
			try {
				dropOnFolder(source, target, x, y, xOffset, yOffset, dragInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		closeFolderPanel(true);
	}

	public void dropOnFolder(DragSource source, View target, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		LogUtils.info(TAG, "drop dropOnFolder");
		final QuickDialInfo childInfo = (QuickDialInfo) dragInfo;
		final QuickDialInfo folderInfo = (QuickDialInfo) this.getTag();
		// An unlocked target is a plain item: a folder row is inserted at its position holding
		// both the target and the dragged child, and the drag layer swaps the target view for one
		// built from the new row. A locked target is an existing folder.
		if (!folderInfo.locked) {
			// create a new folder
			final String title = getResource().getString(R.string.qd_folder_name);
			long id = QuickDialDbUtils.insertFolder(title, null, folderInfo.position, folderInfo.rowId, childInfo.rowId);
			QuickDialDbUtils.updateTitle(id, title);
			final QuickDialInfo inflateInfo = QuickDialDbUtils.getQuickDial(id);
			dragLayer.swapDragItems((DragItemView) target, this, inflateInfo);
			// log analytics event
			FlurryAnalytics.logEvent("qd_create_folder");
		} else if (folderInfo.locked) {// fill the exist folder
			dispatchDrag(target, DRAG_ON_FOLDER);

			// The child's parent column is set to the folder's rowId as a string.
			dragLayer.setDragLayout((DragCellLayout) getParent());
			// update the child's parent
			QuickDialDbUtils.updateParent(childInfo.rowId, String.valueOf(folderInfo.rowId));
			int itemCapacity = QuickDialConfig.getInstance().getPageCapacity();
			// Update folder info. we only query less than a page for folder.
			List<QuickDialInfo> list = QuickDialLayerHelper.getInstance().loadFolderItems(folderInfo.rowId, itemCapacity);
			// The icon is recomposed only for 2 up to page-capacity children; a folder whose load
			// returns 0 or 1 children keeps its old icon here.
			if (list.size() <= QuickDialConfig.getInstance().getPageCapacity() && list.size() >= 2) {
				updateFolderIcon(list);
			}
		}
	}

	@Override
	public void closeFolderPanel(boolean animate) {
		// Acts only while the highlight is showing; it is set GONE right after the exit animation
		// is started.
		if (folderBgView != null && !isNotFolder()) {
			if (animate) {
				AnimatorSet animators = getDragExitAnimation();
				animators.start();
			} 
			folderBgView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void enterFolder() {
		LogUtils.warn(TAG, "dragOnView");
		if (isNotFolder()) {
			// The highlight is 10% larger than the icon in each dimension, with the extra part
			// truncated, for example 100x85 gives 110x93, and it is centred over the icon.
			int iconWidth = iconView.getWidth();
			int iconHeight = iconView.getHeight();
			int width = iconWidth + (int) (iconWidth * 0.1);
			int height = iconHeight + (int) (iconHeight * 0.1);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			folderBgView.setLayoutParams(params);
			folderBgView.setVisibility(View.VISIBLE);
			Drawable drawable = SkinLoader.getInstance().getDrawable(R.drawable.qd_item_folder_corners_bg);
			folderBgView.setBackgroundDrawable(drawable);
			AnimatorSet animator = getDragEnterAnimation();
			animator.start();
			setIsDrop(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the delete badge is handled; the cell's own clicks are not handled here.
		final int id = v.getId();
		if (id == R.id.qd_item_delete) {
			animateDelete();
		}
	}

	// play the folder exit animation and dispatch drag state DRAG_ON_FOLDER for this view
	public void exitFolderDrag() {
		AnimatorSet animators = getDragExitAnimation();
		animators.start();
		dispatchDrag(this, DRAG_ON_FOLDER);
	}

	/**
	 * updateIconSize runs later through the handler rather than synchronously.
	 */
	public void postUpdateFolderUi() {
		handler.sendEmptyMessage(MSG_UPDATE_FOLDER_UI);
	}

	/**
	 * Only folders reload: children are loaded by AsyncExecutor, and the result is posted back to
	 * this view's thread because updateFolderIcon touches views.
	 */
	public void reloadFolderItems() {
		final QuickDialInfo quickDialInfo = (QuickDialInfo) getTag();
		if (quickDialInfo.locked) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					int itemCapacity = QuickDialConfig.getInstance().getPageCapacity();
					// single page
					final List<QuickDialInfo> list = QuickDialLayerHelper.getInstance().loadFolderItems(quickDialInfo.rowId, itemCapacity);
					post(new Runnable() {
						@Override
						public void run() {
							updateFolderIcon(list);
						}
					});
				}
			};
			AsyncExecutor.getInstance().execute(runnable);
		}
	}

	/**
	 * Chooses by child count. Zero children in a non-apps folder removes the folder through
	 * deleteListener. One child, when the database counts no showing children, dissolves the
	 * folder. Anything else recomposes the icon. The apps folder, recognised by its fixed URL, is
	 * never removed or dissolved here. A null list or an unlocked tag does nothing.
	 */
	public void updateFolderIcon(final List<QuickDialInfo> list) {
        LogUtils.info(TAG, " drop updateFolderIcon");
		final QuickDialInfo folderInfo = (QuickDialInfo) this.getTag();
		if (list != null && folderInfo.locked) {
			// Clears any solid background colour so the composed bitmap shows through.
			iconView.setBackgroundColor(0);
			boolean apps = false;

			if (folderInfo.url != null) {
				if (folderInfo.url.equalsIgnoreCase("http://www.quick_dial_apps.com")) {
					apps = true;
				}
			}

			// remove the folder only when there's no child
			if (list.size() == 0 && folderInfo.locked && !apps) {
				if (deleteListener != null) {
					deleteListener.onViewClick(this);
				}
			} else if (list.size() == 1 && folderInfo.locked && !apps
					&& QuickDialDbUtils.countShowingChildren(folderInfo.rowId) == 0) {
				dragLayer.dissolveFolder(this);
			} else {
				final boolean useApps = apps;
				TaskManager.getInstance().subscribe(new Observable.OnSubscribe<byte[]>() {

					@Override
					public void call(Subscriber<? super byte[]> aT) {
					    // Becomes true only when loadFolderBitmaps fetched every app icon it
					    // tried.
					    boolean needUpdateAppsParams = false;

                        // When the cache has been released, nothing is emitted, so the icon stays
                        // as it was.
                        if (QuickDialLayerHelper.getCacheReleased()) {
				            return;
                        }

						// The grid is computed from the current icon size and flattened to one
						// rect per page slot; unused slots in betmapArr stay null when the folder
						// has fewer children than capacity.
						iconRects = QuickDialConfig.getInstance().computeGridRects(iconWidth, iconHeight);
						int capacity = QuickDialConfig.getInstance().getPageCapacity();
						Rect[] drawRect = QuickDialConfig.getInstance().flattenRects(iconRects, capacity);
						Bitmap[] betmapArr = new Bitmap[capacity];

						if (!useApps) {
							// Child bitmaps come from the shared cache keyed by child rowId;
							// anything beyond capacity is skipped.
							for (int i = 0; i < list.size(); i++) {
								if (i >= capacity) {
									break;
								}
								QuickDialInfo info = list.get(i);
								String key = String.valueOf(info.rowId);
								Bitmap iconBp = QuickDialLayerHelper.getInstance().getBitmapByKey(key);
								betmapArr[i] = iconBp;
							}
						} else {
						    needUpdateAppsParams = loadFolderBitmaps(betmapArr, capacity);
						}
						// The folder background is rendered at icon size as the base. Children are
						// drawn into their slot rects, and the PNG is stored on the tag and in the
						// database before being emitted.
						Drawable folderBgDrawable = SkinLoader.getInstance().getDrawable(R.drawable.quickdial_folder_bg);
						Bitmap baseBitmap = ImageUtils.drawableToBitmap(folderBgDrawable, iconWidth, iconHeight);
						Bitmap bitmap = QuickDialConfig.composeBitmap(betmapArr, baseBitmap, iconWidth, iconHeight, drawRect);
						byte[] iconBytes = ImageUtils.toPngBytes(bitmap);
						folderInfo.iconData = iconBytes;
						QuickDialDbUtils.updateIcon(folderInfo.rowId, iconBytes);
						// The observer ignores this payload and reads folderInfo.iconData, which
						// was set just above.
						aT.onNext(iconBytes);
						// For the apps folder, a full set of app icons goes to putBitmap and
						// overwrites the favicon stored for the folder URL; a default-icon
						// composite goes to cacheBitmap instead.
						if (useApps) {
                            if (needUpdateAppsParams) {
						        QuickDialLayerHelper.getInstance().putBitmap(String.valueOf(folderInfo.rowId), bitmap);
						        FaviconDb.FaviconStore.overwriteFavicon(folderInfo.url, bitmap);
                            } else {
                                QuickDialLayerHelper.getInstance().cacheBitmap(String.valueOf(folderInfo.rowId), bitmap);
                            }
						}
						aT.onCompleted();
					}
				}, new Observer<byte[]>() {

					// Completion and errors are ignored, so a failed composition leaves the
					// previous icon showing.
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable aE) {
					}

					@Override
					public void onNext(byte[] aIconBytes) {
						setIcon(folderInfo.iconData);
					}
				});
				LogUtils.info(TAG, "drop end updateFolderIcon");
			}
		}
	}

	/**
	 * Fills out with the first min(appCount, capacity) cached app icons, fetched one by one
	 * through a blocking Glide get at icon size. For example, 3 apps and capacity 9 fill slots 0
	 * to 2 and return true. On the first failed or null load it stops and writes defaults into all
	 * capacity slots, replacing icons already loaded, and returns false. A zero icon size returns
	 * false with nothing filled.
	 */
	private boolean loadFolderBitmaps(Bitmap[] out, int capacity) {
	    boolean needReload = true;

		List<AppEntry> appEntries = AppRepoUtils.loadCachedApps();

		if((iconHeight == 0) || (iconWidth == 0)) {
		    return false;
        }

		if ((appEntries != null) && (appEntries.size() > 0)) {

			// should load 'capacity' AppEntries
			int appSize = appEntries.size();
			int coverSize = Math.min(appSize, capacity);

			Bitmap value = null;

			for (int index = 0; index < coverSize; index++) {

				AppEntry item = appEntries.get(index);
				value = null;
				try {
					value = Glide.with(context)
							.load(item.iconUrl)
							.asBitmap()
							.transform(new BitmapTransformation[]{new CornerTransformation(context, QuickDialConfig.getInstance().getMaxItemsPerPage())})
							.into(iconWidth, iconHeight)
							.get();
				} catch (Exception e) {
					// a failed load is treated as a missing icon below
				}

				if (value == null) {
				    needReload = false;
					break;
				}
				out[index] = value;
			}

			if (!needReload) {
				loadDefaultBitmaps(out, capacity);
			}

			return needReload;

		} else {
			loadDefaultBitmaps(out, capacity);
			return false;
		}

	}

	private void loadDefaultBitmaps(Bitmap[] out, int capacity) {
		// QuickDialConfig.appIconIds must hold at least capacity entries.
		for(int i = 0; i < capacity; i++) {
			int iconId = QuickDialConfig.appIconIds[i];
			out[i] = QuickDialLayerHelper.getInstance().getResourceBitmap(iconId);
		}
	}


	public void setAnimIcon(byte[] bytes) {

	}

	// override parent
	@Override
	protected boolean canDropItem(Object dragInfo) {
		final QuickDialInfo info = (QuickDialInfo) dragInfo;
		final QuickDialInfo folder = (QuickDialInfo) this.getTag();
		if (info.url != null && folder.url != null && info.url.equals(folder.url)) {
			return false;
		}
		return !(info.locked || dragInfo.equals(getTag()));
	}

	@Override
	public void applyUpdateState(int updateState) {
		// For QD_KILL_BTN_HIDE, the delete button and panel are closed without the panel animation,
		// and an applications item gets full alpha back. For QD_KILL_BTN_SHOW, only deletable
		// non-add items show delete, and an applications item is dimmed to half.
		if (QuickDialConfig.QD_KILL_BTN_HIDE == updateState) {
			hideDeleteButton(true);
			closeFolderPanel(false);
			if (isApplications) {
				this.setAlpha(1.0f);
			}
		} else if (QuickDialConfig.QD_KILL_BTN_SHOW == updateState) {
			if (isDeletable() && !isAdd) {
				showDeleteButton(true);
			} else {
				hideDeleteButton(true);
			}
			if (isApplications) {
				this.setAlpha(0.5f);
			}
		}
	}

	@Override
    public TextView getTitleView() {
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.qd_item_title);
		}
		return titleView;
	}

	/**
	 * Width and height confirm the icon has been laid out, but the measured sizes are what get
	 * stored. Success triggers reloadFolderItems so the folder icon is rebuilt at the real size.
	 */
	public void updateIconSize() {
		int width = iconView.getWidth();
		int height = iconView.getHeight();
		if ((width > 0) && (height > 0))  {
			iconHeight = iconView.getMeasuredHeight();
			iconWidth = iconView.getMeasuredWidth();
			reloadFolderItems();
		} else {
			// iconView is not measured yet; retry after 100 ms
			handler.sendEmptyMessageDelayed(MSG_UPDATE_FOLDER_UI, 100);
		}
	}

	/**
	 * Fades the highlight in from 0 to 1 while it grows from 85% to full size; only the alpha
	 * animator is given the 240 ms duration and interpolator.
	 */
	public AnimatorSet getDragEnterAnimation() {


		AnimatorSet animatorSet = new AnimatorSet();
		Animator alphaAnim = ObjectAnimator.ofFloat(this.folderBgView, "alpha", 0.0f, 1.0f);
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(folderBgView, "scaleX", 0.85f, 1.0f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(folderBgView, "scaleY", 0.85f, 1.0f);

		alphaAnim.setDuration(240);
		alphaAnim.setInterpolator(new FastOutSlowInInterpolator());
		animatorSet.play(alphaAnim).with(scaleX).with(scaleY);
		return animatorSet;
	}

	/**
	 * The mirror of the enter animation: a fade to 0 while shrinking to 70%.
	 */
	private AnimatorSet getDragExitAnimation() {
		AnimatorSet animatorSet = new AnimatorSet();
		Animator alphaAnim = ObjectAnimator.ofFloat(this.folderBgView, "alpha", 1.0f, 0.0f);
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(folderBgView, "scaleX", 1.0f, 0.7f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(folderBgView, "scaleY", 1.0f, 0.7f);
		alphaAnim.setDuration(240);
		alphaAnim.setInterpolator(new FastOutSlowInInterpolator());
		animatorSet.play(alphaAnim).with(scaleX).with(scaleY);
		return animatorSet;
	}

	@Override
	public Animation createMoveAnimation(int fromX, int toX, int fromY, int toY, long duration) {
		// A plain translation with only a duration set, so it uses the default interpolator.
		TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
		anim.setDuration(duration);
		return anim;
	}

	public void showDeleteButton(boolean isAnim) {
		// Does nothing if the badge is already visible. The animated path makes it visible when
		// the grow animation starts, from the scale-0 state left by initViews or by the
		// non-animated hide.
		if (deleteView.getVisibility() != View.VISIBLE) {
			if (isAnim) {
				Animator deleteAnim = createDeleteAnimator(0.0f, 1.0f);
				deleteAnim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						deleteView.setVisibility(View.VISIBLE);
					}
				});
				deleteAnim.start();
			} else {
				if (!isDeleteShown()) {
					deleteView.setVisibility(View.VISIBLE);
				}
				deleteView.setScaleX(1.0f);
				deleteView.setScaleY(1.0f);
			}
		}
	}

	public boolean isDeleteShown() {
		return (deleteView.getVisibility() == View.VISIBLE);
	}

	public void hideDeleteButton(boolean isAnim) {
		if (isAnim) {
			// An animated hide runs only on a fully shown badge at scale 1.0, so a badge still
			// growing is left alone; the GONE state is applied when the shrink ends.
			if (isDeleteShown() && deleteView.getScaleX() == 1.0) {
				Animator deleteAnim = createDeleteAnimator(1.0f, 0.0f);
				deleteAnim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						LogUtils.warn(TAG, "onAnimationEnd");
						super.onAnimationEnd(animation);
						deleteView.setVisibility(View.GONE);
					}

				});
				deleteAnim.start();
			}
		} else {
			if (isDeleteShown()) {
				deleteView.setVisibility(View.GONE);
				// Resets the scale to 0 so the next animated show grows from nothing.
				deleteView.setScaleX(0.0f);
				deleteView.setScaleY(0.0f);
			}
		}
	}

	/**
	 * Fades and shrinks the whole cell over 240 ms. deleteListener must be set before the badge is
	 * clicked, because it is called without a null check at the end.
	 */
	private void animateDelete() {
		AnimatorSet animators = new AnimatorSet();
		// animate alpha
		Animator alphaAnimator = AnimatorFactory.Holder.getInstance()
				.createAlphaAnimator(this, 1.0f, 0.0f, 240, new AccelerateDecelerateInterpolator());
		// animate scale
		Animator sizeAnimator = AnimatorFactory.Holder.getInstance()
				.createScaleAnimator(this, 1.0f, 0.0f, 240, new AccelerateDecelerateInterpolator());
		animators.play(alphaAnimator).with(sizeAnimator);
		animators.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				MxQuickItemView.this.setVisibility(GONE);
				// Scale is restored while the cell is GONE so it appears at full size if shown
				// again.
				MxQuickItemView.this.setScaleX(1);
				MxQuickItemView.this.setScaleY(1);
				deleteListener.onViewClick(MxQuickItemView.this);
			}
		});
		animators.start();
	}

	/**
	 * Scales the badge between begin and end on both axes over 320 ms.
	 */
	private Animator createDeleteAnimator(float begin, float end) {
		AnimatorSet animators = new AnimatorSet();
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(deleteView, "scaleX", begin, end);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(deleteView, "scaleY", begin, end);
		animators.play(scaleX).with(scaleY);
		animators.setDuration(320);
		animators.setInterpolator(new FastOutSlowInInterpolator());
		return animators;
	}

	@Override
	public void setFolder(boolean isFolder) {
		super.setFolder(isFolder);
		if (isFolder) {
			// Folders get the folder background; non-folders get the corner background.
			iconView.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.quickdial_folder_bg));
		} else {
			iconView.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.qd_folder_corners_bg));
		}
	}

}
