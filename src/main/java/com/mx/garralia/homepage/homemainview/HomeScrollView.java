/*
 * Hosts the home page in a vertical scroll container with two resting positions: open at scrollY
 * 0, showing the quick-dial up layout, and closed at scrollY == upHeight, where the news bottom
 * layout fills the screen. The constructors inflate and wire the layouts, register on the event
 * bus and collect ScrollListeners. Touch handling tracks velocity. On release it either lets a
 * fast fling run or posts an open or close animation, chosen against a threshold of a quarter of
 * the screen height. onScrollChanged turns landing on 0 or upHeight into the Open or Close state,
 * notifies listeners and posts NewsStateChangedEvent. upHeight is computed after layout, and the
 * lifecycle calls forward to the quick-dial layer and the news layout.
 */
package com.mx.garralia.homepage.homemainview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mx.garralia.R;
import com.mx.garralia.event.HomePerformOpenEvent;
import com.mx.garralia.event.ImmersiveModeEvent;
import com.mx.garralia.event.NewsStateChangedEvent;
import com.mx.garralia.homepage.hometop.QuickHomeMiddle;
import com.mx.garralia.homepage.hometop.QuickHomeTop;
import com.mx.garralia.homepage.news.NewsLocale;
import com.mx.garralia.quickdial.IPullScrollView;
import com.mx.garralia.quickdial.MxQuickDialDragLayer;
import com.mx.garralia.quickdial.QuickDialDragLayer;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.IViewGroupState;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The main ScrollView that hosts the content of the home page:
 * the title layout, the up layout and the bottom layout,
 * plus any other views registered to receive its scroll events.
 */

public class HomeScrollView extends ScrollView implements ScrollToggleable, IPullScrollView, IViewGroupState {

	private static final String LOG_TAG = "HomeScrollView";

	// up down switching rate
	private int flingVelocity = 750;

	// if the quickly velocity reaches the threshold then we launch a close animation
	private boolean flingToClose = false;

	// if had adjusted
	private boolean layoutAdjusted = false;

	// yScroll > this threshold then we launch a animation to close/open this view
	private int scrollThreshold = 0;

	/**
	 * Inflated from home_scroll_main and added as the only child of this ScrollView; it holds the
	 * up layout (directly or inside a cover layer), the title frame and the bottom layout.
	 */
	private ViewGroup mainLayout;

	private HomeScrollBottomLayout bottomLayout;

	private HomeScrollUpLayout upLayout;

	private HomeScrollTitleLayout titleLayout;

	private MxQuickDialDragLayer quickDialDragLayer = null;

	private QuickHomeMiddle quickHomeMiddle = null;

	private QuickHomeTop quickHomeTop = null;

	/**
	 * Last applied value of the hideNews setting; applyNewsSetting compares against it so that
	 * later calls act only when the setting has changed.
	 */
	private boolean newsDisabled = false;
	// whether reaching the closed position has been reported since the last open
	private boolean closeReported = false;

	/**
	 * Set by a move that reaches or passes upHeight while scrolling is enabled; while set and no
	 * animation runs, the following events of the gesture, including DOWN and UP, are rewritten to
	 * ACTION_MOVE.
	 */
	private boolean snapPending = false;

	private boolean fullscreenMode = false;

	/**
	 * Turned off once closed, which makes onTouchEvent decline every event and
	 * onInterceptTouchEvent skip ScrollView's interception; animateOpen and animateToggle turn it
	 * back on.
	 */
	private boolean scrollingEnabled = true;

	/**
	 * Marks a gesture that touched down during an animation; onTouchEvent ignores its later events
	 * until the next ACTION_DOWN or the end of an open animation.
	 */
	private boolean animationTouch;


	/**
	 * Cap on the speed passed to ScrollView's fling; the sign of the velocity is kept.
	 */
	private static final double MAX_SCROLL_SPEED = 1000.0;

	/**
	 * Shared by open and close; a new animator is built only when none is running, so a request
	 * made during an animation is dropped.
	 */
	private ObjectAnimator animator;

	private VelocityTracker velocityTracker;

	/**
	 * Injected into ScrollView by setMyScroller so that ACTION_DOWN can abort a fling that is in
	 * progress.
	 */
	private OverScroller scroller;

	/**
	 * Scroll offset of the closed position: the up layout height minus the news channel height,
	 * and minus the title height when the title is visible; it stays 0 until the first global
	 * layout with news enabled.
	 */
	private int upHeight;

	/**
	 * Created lazily; indexOf uses equals, so re-adding the same listener is only logged.
	 */
	private List<ScrollListener> scrollListeners;

	private com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState scrollState;

	private void setStatus(com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState status) {
		logStatus("set status -- > " + stateName(status));
		scrollState = status;
	}

	private String stateName(com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState status) {
		return status == com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Open ? "open"
				: status == com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Close ? "close" : "Scrolling";
	}

	public HomeScrollView(Context context) {
		super(context);
		initViews();
	}

	public HomeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();

	}

	public HomeScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Order matters: bottomLayout must be found before attachUpLayout reads its layout params,
	 * upLayout must exist before initQuickHome adds the top view, and initQuickDial reads
	 * quickHomeMiddle, which initQuickHome sets.
	 */
	private void initViews() {
		mainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.home_scroll_main, null);
		bottomLayout = (HomeScrollBottomLayout) mainLayout.findViewById(R.id.down_layout);
		upLayout = (HomeScrollUpLayout) LayoutInflater.from(getContext()).inflate(R.layout.home_scroll_up_layout,
				null);
		newsDisabled = BrowserSettings.getInstance().hideNews;
		// The locale check decides the structure (cover layer, news listener, layout callback),
		// while the hideNews setting applied below only toggles visibility and scrolling.
		boolean shouldDisableNews = NewsLocale.shouldHideNews();
		attachUpLayout(shouldDisableNews, mainLayout);
		titleLayout = (HomeScrollTitleLayout) mainLayout.findViewById(R.id.title_frame_layout);
		addScrollListener(upLayout);

		BusProvider.getInstance().register(this);
		initQuickHome();
		initQuickDial();
		if (!shouldDisableNews) {
			bottomLayout.setStateOpenListener(this);
			addScrollListener(bottomLayout.getMxInfoFlowLayout());
			updateBottomHeight();
		} else {
			bottomLayout.setVisibility(View.GONE);
		}
		applyNewsSetting(true);
		setStatus(com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Open);
		setMyScroller(getContext());
		addView(mainLayout);
		// Adds direct children of mainLayout that implement ScrollListener; listeners already
		// registered, such as the up layout, are skipped by the duplicate check.
		attachListeners(mainLayout);
		// Example: a 1920-pixel screen gives 480, so releasing a slow drag with scrollY above 480
		// animates closed, and otherwise open.
		scrollThreshold = (int) (ScreenUtils.getScreenHeight(getContext()) * 0.25);
	}

	/**
	 * The listener is never removed, so upHeight is recomputed on every layout pass of the up
	 * layout, except during Scrolling so the target does not move under a gesture or animation.
	 * Example: up layout 1200, channel 100 and a visible title of 150 give 950.
	 */
	private void updateBottomHeight() {
		final int newsChannelHeight = (int) getResources().getDimension(R.dimen.news_channel_height);
		upLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (scrollState != com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Scrolling) {
					int upLayoutHeight = upLayout.getHeight();
					upHeight = upLayoutHeight - newsChannelHeight;
					boolean titleLayoutNotShow = titleLayout.getVisibility() == View.GONE;
					if (!titleLayoutNotShow) {

						int titleHeight = (int) getResources().getDimension(R.dimen.home_title_top_height);
						upHeight = upHeight - titleHeight;
					}
					LogUtils.info("hello-world", "---> " + upHeight);
					LogUtils.info("hello-world", "--->  mBottomLayout" + bottomLayout.getHeight());
					logStatus("resetBottomHeight mStatus = " + stateName(scrollState) + " upHeight = " + upHeight);
					// Re-snaps to the current resting position so a size change of the up layout
					// keeps the view fully open or fully closed.
					if (scrollState == com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Close) {
						smoothScrollTo(0, upHeight);
					} else {
						smoothScrollTo(0, 0);
					}
					// The bottom height is set only on the first pass here; later changes arrive
					// through onImmersiveModeEvent.
					ensureLayoutAdjusted();
				}
			}
		});
	}

	/**
	 * With news, the up layout is wrapped in a cover layer and the bottom layout is ruled to sit
	 * below that layer; bottomLayout's params must be RelativeLayout.LayoutParams or the cast
	 * throws.
	 */
	private void attachUpLayout(boolean shouldDisableNews, ViewGroup mainLayout) {
		if (shouldDisableNews) {
			mainLayout.addView(upLayout, 0);
		} else {

			HomeScrollCoverLayer coverLayer = new HomeScrollCoverLayer(getContext());
			coverLayer.setId(R.id.home_scroll_cover);
			RelativeLayout.LayoutParams bottomLayoutParams = (RelativeLayout.LayoutParams)bottomLayout.getLayoutParams();
			bottomLayoutParams.addRule(RelativeLayout.BELOW,R.id.home_scroll_cover);
			bottomLayout.setLayoutParams(bottomLayoutParams);
			coverLayer.addView(upLayout,0);
			mainLayout.addView(coverLayer, 0);
		}
	}


	private void initQuickHome() {
		quickHomeTop = new QuickHomeTop(getContext());
		setUpContentView(quickHomeTop);
		quickHomeMiddle = (QuickHomeMiddle) upLayout.findViewById(R.id.quick_dial_container);
	}

	/**
	 * Needs quickHomeMiddle from initQuickHome; it sets up the quick dial layer on workspace 0,
	 * shows it and loads its data.
	 */
	private void initQuickDial() {
		quickDialDragLayer = quickHomeMiddle.getQuickDialPullScrollView().getQuickDialLayer();
		quickDialDragLayer.setQdWorkspaceNum(0);
		quickDialDragLayer.initialize();
		quickDialDragLayer.setShowing(true);
		quickDialDragLayer.updateData(false, 0L);
	}

	public QuickDialDragLayer getQuickDialDragLayer() {
		return quickDialDragLayer;
	}

	/**
	 * Registers every direct child of the layout that is a {@link ScrollListener},
	 * so that it receives the scroll events of this ScrollView.
	 * 
	 * @see #addScrollListener(ScrollListener)
	 * @param layout
	 */
	private void attachListeners(ViewGroup layout) {
		int childCount = layout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = layout.getChildAt(i);
			if (child instanceof ScrollListener) {
				addScrollListener((ScrollListener) child);
			}
		}
	}

	/**
	 * The guard limits the bottom height adjustment to the first qualifying layout.
	 */
	private void ensureLayoutAdjusted() {
		if (!layoutAdjusted) {
			layoutAdjusted = true;
			adjustBottomLayoutHeight();
		}
	}

	/**
	 * Sizes the bottom layout so that in the closed position it fills the screen below the
	 * toolbar. Example: a 1920 screen, a 144 toolbar and a 72 status bar give 1704, or 1776 in
	 * immersive mode, where the status bar term is 0.
	 */
	private void adjustBottomLayoutHeight() {
		fullscreenMode = BrowserSettings.getInstance().immersiveMode;
		float toolBarHeight = getResources().getDimension(R.dimen.main_toolbar_height);
		int h = (int) (ScreenUtils.getScreenHeight(getContext()) - toolBarHeight - (fullscreenMode ? 0 : ScreenUtils
				.getStatusBarHeight(getContext())));
		ViewGroup.LayoutParams bottomLp = bottomLayout.getLayoutParams();
		bottomLp.height = h;
		bottomLayout.setLayoutParams(bottomLp);
	}


	/**
	 * Add a view to {@link #upLayout} at the {@code 0} index
	 */
	public void setUpContentView(View content) {
		if (null != upLayout) {
			upLayout.addView(content, 0);
		}
	}

	/**
	 * Replace the content of {@link #bottomLayout} with the given view
	 */
	public void setBottomContentView(View cv) {
		if (null != bottomLayout) {
			bottomLayout.removeAllViews();
			bottomLayout.addView(cv);
		}
	}
	/**
	 * Replace the content of {@link #titleLayout} with the given view, if the title layout is visible
	 */
	public void setTitleContentView(View tv) {
		if (null != titleLayout && titleLayout.getVisibility() == View.VISIBLE) {
			titleLayout.removeAllViews();
			titleLayout.addView(tv);
		}
	}

	public void addScrollListener(ScrollListener scrollListener) {
		if (scrollListeners == null) {
			scrollListeners = new ArrayList<ScrollListener>();
		}
		if (-1 == scrollListeners.indexOf(scrollListener)) {
			scrollListeners.add(scrollListener);
		} else {
			logStatus(scrollListener.toString() + " already added");
		}
	}

	public void setScrollingEnabled(final boolean scrollingEnabled) {
		this.scrollingEnabled = scrollingEnabled;
	}

	public boolean isScrollingEnabled() {
		return scrollingEnabled;
	}

	@Override
	public void toggleScroll(boolean open) {
		animateToggle(open);
	}

	public View getScrollableView() {
		return upLayout;
	}

	/**
	 * True while open or scrolling.
	 */
	public boolean isNotClosed() {
		return scrollState != com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Close;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		smoothScrollTo(0, 0);
		LogUtils.info("hello-world", "---> 0");
	}

	/**
	 * Set a custom scroller
	 */
	private void setMyScroller(Context context) {
		scroller = new OverScroller(context);
		try {
			Field field = this.getClass().getSuperclass().getDeclaredField("mScroller");
			try {
				field.setAccessible(true);
				field.set(this, scroller);
			} catch (IllegalAccessException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Animates scrollY from the current offset to upHeight over 300 ms, with each frame reporting
	 * Scrolling. The end marks Close, disables touch scrolling, notifies listeners and posts a
	 * Close news event. closeReported, shared with onScrollChanged, limits news_enter to once per
	 * opening.
	 */
	private void animateClose() {
		if (animator == null || !animator.isRunning()) {
			animator = ObjectAnimator.ofInt(this, "scrollY", getScrollY(), upHeight);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.setDuration(300);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					scrollState = com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Scrolling;
					notifyListeners(scrollState);
				}
			});

			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					setStatus(com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Close);
					setScrollingEnabled(false);
					notifyListeners(scrollState);
					BusProvider.getInstance().post(new NewsStateChangedEvent(NewsStateChangedEvent.Status.Close));
					if (!closeReported) {
						FlurryAnalytics.logEvent("news_enter");
						closeReported = true;
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});

			animator.start();
		}
	}

	@Subscribe
	public void onHomePerformOpenEvent(HomePerformOpenEvent event) {
		animateToggle(true);
	}

	/**
	 * Animates toward offset 0 over 500 ms. It posts an Open news event at both start and end,
	 * re-enables scrolling and clears animationTouch so the next gesture is handled normally.
	 */
	private void animateOpen() {
		if (animator == null || !animator.isRunning()) {
			animator = ObjectAnimator.ofInt(this, "scrollY", getScrollY(), 0);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.setDuration(500);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					scrollState = com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Scrolling;
					notifyListeners(scrollState);
				}
			});

			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					BusProvider.getInstance().post(new NewsStateChangedEvent(NewsStateChangedEvent.Status.Open));
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					setStatus(com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Open);
					BusProvider.getInstance().post(new NewsStateChangedEvent(NewsStateChangedEvent.Status.Open));
					setScrollingEnabled(true);
					notifyListeners(scrollState);
					animationTouch = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});

			animator.start();
		}
	}

	/**
	 * Null entries are skipped; listeners are called in the order they were added.
	 */
	private void notifyListeners(com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState scrolling) {
		if (scrollListeners != null) {
			for (int i = 0; i < scrollListeners.size(); i++) {
				if (null != scrollListeners.get(i)) {
					scrollListeners.get(i).onStateChanged(scrolling);
				}
			}
		}
	}

	/**
	 * Runs for every offset change, including animator frames and flings. After a fast upward
	 * release, the first change that lands below upHeight snaps to upHeight and disables
	 * scrolling. Landing exactly on upHeight or 0 sets Close or Open, while offsets in between
	 * leave the state unchanged.
	 */
	@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (flingToClose && getScrollY() < upHeight) {
			smoothScrollTo(0, upHeight);
			LogUtils.info("hello-world", "---> " + upHeight);
			setScrollingEnabled(false);
			flingToClose = false;
		}

		// Close is reported every time the offset equals upHeight, but the analytics event fires
		// only once until the view returns to 0.
		if (getScrollY() == upHeight) {
			if (!closeReported) {
				FlurryAnalytics.logEvent("news_enter");
				closeReported = true;
			}
			setStatus(com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Close);
			notifyListeners(scrollState);
			BusProvider.getInstance().post(new NewsStateChangedEvent(NewsStateChangedEvent.Status.Close));
		} else if (getScrollY() == 0) {
			closeReported = false;
			setStatus(com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Open);
			notifyListeners(scrollState);
		}

		if (scrollListeners != null && scrollListeners.size() > 0) {
			for (int i = 0; i < scrollListeners.size(); i++) {
				ScrollListener listener = scrollListeners.get(i);
				if (null != listener) {
					// Each listener gets the new top offset and upHeight as the total, e.g. 475 of
					// 950 halfway closed.
					listener.onScrolled(t, upHeight);
				}
			}
		}

	}

	/**
	 * While an animation runs, the event is rewritten to ACTION_UP and intercepted so children do
	 * not receive the gesture, and animationTouch makes onTouchEvent ignore the rest of it; with
	 * hideNews on, every event goes to the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		LogUtils.warn(LOG_TAG, "ev=" + ev);
		if (BrowserSettings.getInstance().hideNews) {
			return false;
		}
		boolean shouldIntercept = false;
		if (null != animator && animator.isRunning()) {
			ev.setAction(MotionEvent.ACTION_UP);
			animationTouch = true;
			shouldIntercept = true;
		} else {
			if (scrollingEnabled) {
				shouldIntercept = super.onInterceptTouchEvent(ev);
			}
		}
		return shouldIntercept;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!isScrollingEnabled()) {
			return false;
		}
		if (BrowserSettings.getInstance().hideNews) {
			// News is disabled, we should not handle scrolling events.
			return false;
		}

		// A touch during an animation is turned into an ACTION_UP, and the check below drops its
		// following events until a new ACTION_DOWN.
		if (null != animator && animator.isRunning()) {
			event.setAction(MotionEvent.ACTION_UP);
			animationTouch = true;
		}
		boolean shouldHandle = false;
		if (!animationTouch || event.getAction() == MotionEvent.ACTION_DOWN) {
			if (snapPending && (null == animator || !animator.isRunning())) {
				// keep treating the gesture as a move while snapped to the closed position
				event.setAction(MotionEvent.ACTION_MOVE);
			}
			// One tracker per gesture: it is recycled on a slow release and kept on a fast one.
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Stops a running fling so the finger takes over.
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}
				flingToClose = false;
				animationTouch = false;
				break;
			case MotionEvent.ACTION_MOVE:
				scrollState = com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Scrolling;
				// A drag at or past the closed offset is pulled back to upHeight, so the content
				// cannot be dragged beyond the closed position.
				if (getScrollY() >= upHeight && scrollingEnabled) {
					smoothScrollTo(0, upHeight);
					snapPending = true;
				} else {
					snapPending = false;
				}
				notifyListeners(scrollState);
				break;
			case MotionEvent.ACTION_UP:
				flingToClose = false;
				VelocityTracker vt = velocityTracker;
				// Units of 750 give pixels per 750 ms, and the same number is the threshold.
				// Example: -900 is a fast upward flick, so flingToClose is set and ScrollView
				// flings; 400 falls through to the threshold decision.
				vt.computeCurrentVelocity(flingVelocity);
				int yVelocity = (int) vt.getYVelocity();
				if (Math.abs(yVelocity) > flingVelocity) {
					flingToClose = yVelocity < 0;
					// A fast release skips the open/close animation. ScrollView's fling runs and
					// onScrollChanged snaps an upward one closed.
					break;
				}
				if (null != velocityTracker) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				// The decision is taken now, but the animation is posted so that ScrollView's own
				// ACTION_UP handling below runs first.
				final boolean shouldClose = getScrollY() > scrollThreshold;
				post(new Runnable() {
					@Override
					public void run() {
						if (shouldClose) {
							animateClose();
						} else {
							animateOpen();
						}
					}
				});
				break;
			// Other actions, such as ACTION_CANCEL, go straight to ScrollView and skip the shared
			// call below.
			default:
				return super.onTouchEvent(event);
			}
			// ScrollView still processes DOWN, MOVE and UP so that dragging and flinging work; its
			// result is what this method returns.
			shouldHandle = super.onTouchEvent(event);
		}

		return shouldHandle;
	}

	@Override
	public void fling(int velocityY) {
		// Example: -3000 becomes -1000, and 500 stays 500.
		int max = (int) Math.min(Math.abs(velocityY), MAX_SCROLL_SPEED);
		super.fling((int) (max * Math.signum(velocityY)));
	}

	private void logStatus(String content) {
		LogUtils.info(LOG_TAG, content);
	}



	/**
	 * Re-enables scrolling first, because a closed view has it off; the animation is posted so it
	 * starts after the current event or layout pass.
	 */
	public void animateToggle(final boolean isOpen) {
		if (!isScrollingEnabled()) {
			setScrollingEnabled(true);
		}
		this.post(new Runnable() {
			@Override
			public void run() {
				if (isOpen) {
					animateOpen();
				} else {
					animateClose();
				}
			}
		});
	}


	public void onDestroy() {
		LogUtils.warn(LOG_TAG, "onDestroy");
		if (quickDialDragLayer != null) {
			quickDialDragLayer.onDestroy();
		}
		if (bottomLayout.getMxInfoFlowLayout() != null) {
			bottomLayout.getMxInfoFlowLayout().onDestroy();
		}
		// Undoes the bus registration from initViews, after which open and immersive-mode events
		// are no longer received.
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onResume() {
		Log.d(LOG_TAG, "onResume");
		if (quickDialDragLayer != null) {
			quickDialDragLayer.onResume();
		}
		if (quickHomeMiddle != null) {
			quickHomeMiddle.onResume();
		}
		applyNewsSetting(false);
	}

	/**
	 * On init the setting is always applied. Afterwards it acts only when hideNews differs from
	 * newsDisabled, and enabling news re-adds the news layout as a listener, where a repeat add is
	 * ignored.
	 */
	private void applyNewsSetting(boolean isInit) {
		boolean disableNews = BrowserSettings.getInstance().hideNews;
		if (isInit) {
			newsDisabled = disableNews;
			setScrollingEnabled(!disableNews);
			if (bottomLayout != null) {
				bottomLayout.setVisibility(disableNews ? View.GONE : View.VISIBLE);
			}

		} else {
			// when the news setting changed since the last call, update this ScrollView
			// for the news module being disabled/enabled
			if (disableNews != newsDisabled) {
				setScrollingEnabled(!disableNews);
				if (bottomLayout != null) {
					bottomLayout.setVisibility(disableNews ? View.GONE : View.VISIBLE);
					bottomLayout.setEnableNewsModule(!disableNews);
					if (!disableNews) {
						addScrollListener(bottomLayout.getMxInfoFlowLayout());
					}
				}
				newsDisabled = disableNews;
			}
		}
	}

	/**
	 * When closed, back opens the view and is consumed; otherwise the quick dial layer decides
	 * whether to consume it.
	 */
	public boolean handleBackPress() {
		if (scrollState == com.mx.garralia.homepage.homemainview.ScrollListener.ScrollState.Close) {
			animateOpen();
			return true;
		} else {
			return quickDialDragLayer.consumePendingUpdate();
		}
	}

	@Override
	public void onPause() {
		LogUtils.warn(LOG_TAG, "onPause");
		if (quickDialDragLayer != null) {
			quickDialDragLayer.onPause();
		}
		if (quickHomeMiddle != null) {
			quickHomeMiddle.onPause();
		}
	}

	@Override
	public int getTopHeight() {
		return 0;
	}

	public int getSearchLayoutHeight() {
		return 0;
	}

	@Override
	public ScrollView getScrollView() {
		return this;
	}

	public void hideTopLayout() {
		View topLayout = getTopLayout();
		if (topLayout != null) {
			topLayout.setVisibility(View.INVISIBLE);
		}
	}

	public void showTopLayout() {
		View topLayout = getTopLayout();
		if (topLayout != null) {
			topLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the QuickHomeTop that initQuickHome placed at index 0, or null if a later
	 * setUpContentView put another view in front of it.
	 */
	public View getTopLayout() {
		View firstChild = upLayout.getChildAt(0);
		if (firstChild instanceof QuickHomeTop) {
			return firstChild;
		}

		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& NewsLocale.shouldShowNews()) {
			// hand the volume keys to the news layout
			return bottomLayout.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Immersive mode changes the status bar term in adjustBottomLayoutHeight, so the bottom height
	 * is recomputed.
	 */
	@Subscribe
	public void onImmersiveModeEvent(ImmersiveModeEvent event) {
		adjustBottomLayoutHeight();
	}

}
