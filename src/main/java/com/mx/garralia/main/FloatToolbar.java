/*
 * Overlays the content with a press-and-drag gesture layer. Pressing the target view snapshots it
 * into a draggable bubble, and dragging it up raises a bottom toolbar whose close, multi-page and
 * menu buttons act as drop zones. onInterceptTouchEvent records the press and starts the drag once
 * the finger passes the touch slop or holds past 200 ms; from then on onTouchEvent moves the
 * bubble through updateDrag and ends it through stopDrag. stopDrag picks the drop zone the
 * bubble's circle touches, animates the bubble back to the target and fires the matching
 * ToolbarListener callback, while a release before any drag collapses the bubble and calls
 * onHome2. The fields dragView, background, dragTarget and dragging carry state between touch
 * handlers, animator callbacks and onDraw, and dragging high enough starts FishGame, which draws
 * first in every onDraw.
 */
package com.mx.garralia.main;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.game.FishGame;
import com.mx.garralia.multiwindow.MultiWindowPage;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.MxMultiWindowButton;
import com.mx.garralia.widget.pulltorefresh.AnimatorEndListener;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.squareup.otto.Subscribe;

public class FloatToolbar extends FrameLayout {
	private static final String LOGTAG = "FloatToolbar2";
	/**
	 * Upper bound for every bubble radius; it is static but reloaded from resources in each init,
	 * so all instances share the last value read.
	 */
	static private float maxCircleRadius;
	private Button translucentButton;
	private View targetView;
	/**
	 * Copy of the latest ACTION_MOVE, kept so growRadius can replay it into onInterceptTouchEvent
	 * and start a long-press drag without further movement; reset to null on each press.
	 */
	private MotionEvent lastEvent;
	//handler animator
	private static final int mAnimatorInterval = 10;
	private static final int mMaxAnimatorValue = 100;
	private static final int mMinAnimatorValue = 1;
	private static final float mMinDragCircleRadius = 0.0f;
	/**
	 * Milliseconds a press must last before it counts as a long press and starts the drag even
	 * without movement.
	 */
	private static final int mStartAnimatorTime = 2 * 100;
	
	
	//start drag
	private long downTime;
	private int backgroundColor;
	// toolbars
	private View toolbarView;
	/**
	 * Pixel height of the toolbar; it also caps the raised background and is the distance above
	 * the bottom edge past which dragging starts FishGame.
	 */
	private int toolbarHeight;
	// background
	private DragBackground background;

	/**
	 * Paging touch slop in pixels; movement beyond it on either axis starts the drag.
	 */
	private float touchSlop;
	/**
	 * True from startDrag until release; onInterceptTouchEvent returns it, so once true the rest
	 * of the gesture goes to onTouchEvent.
	 */
	private boolean dragging = false;
	//节点
	private View closeView;
	private MxMultiWindowButton multiPageButton;
	private View menuView;
	
	/**
	 * Hash code of the button currently enlarged by scaleUpView, or COMMAND_TAG_UNKNOWN when none
	 * is.
	 */
	private int scaleTag = 4;
	/**
	 * Drop-zone codes held in dragTarget; onDraw draws the circle reveal only for CLOSE, PAGE and
	 * OPEN_MENU and a plain strip otherwise.
	 */
	static public final int COMMAND_TAG_HOME = 0;
	static public final int COMMAND_TAG_CLOSE = 1;
	static public final int COMMAND_TAG_PAGE = 2;
	static public final int COMMAND_TAG_OPEN_MENU = 3;
	static public final int COMMAND_TAG_UNKNOWN = 4;
	public int downX;
	public int downY;
	public int downRawX;
	public int downRawY;
	/**
	 * Set when the latest press landed inside targetRect; a drag can start only when it is set,
	 * and a confirmed single tap schedules the home guide only when it is set.
	 */
	private boolean downOnTarget = false;
	private int dragTarget = COMMAND_TAG_UNKNOWN;
	/**
	 * Screen-coordinate bounds of the drop-zone buttons and the target, filled by
	 * getGlobalVisibleRect.
	 */
	private Rect multiPageRect;
	private Rect closeRect;
	private Rect menuRect;
	private Rect targetRect;

	private DragView dragView;
	protected Paint paint;
	GestureDetector gestureDetector;

	public FloatToolbar(Context context) {
		super(context);
		init();
	}

	public FloatToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FloatToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Order matters: toolbarView must be inflated before the button lookups, and multiPageButton
	 * must exist before onSkinEvent styles it.
	 */
	private void init() {
		setWillNotDraw(false);
		BusProvider.getInstance().register(this);
		this.touchSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
		// toolbars
		toolbarView = View.inflate(getContext(), R.layout.float_tb_main, null);
		toolbarHeight = getResources().getDimensionPixelSize(R.dimen.float_toolbar_height);
		maxCircleRadius=getResources().getDimension(R.dimen.float_circle_max_radius);
		LogUtils.warn(LOGTAG, "MaxHeight=" + toolbarHeight);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, toolbarHeight);
		params.gravity = Gravity.BOTTOM;
		addView(toolbarView, params);
		// The toolbar stays hidden until startDrag's animation reaches 90 of 100.
		toolbarView.setVisibility(View.GONE);

		gestureDetector = new GestureDetector(getContext(), new TapListener());

		closeView = toolbarView.findViewById(R.id.tb_float_close);
		multiPageButton = (MxMultiWindowButton) toolbarView
				.findViewById(R.id.tb_float_multi_page);
		multiPageButton.getTextView().setTextColor(Color.WHITE);
		
		menuView = toolbarView.findViewById(R.id.tb_float_menu);
		closeRect = new Rect();
		menuRect = new Rect();
		multiPageRect = new Rect();
		targetRect = new Rect();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Called directly so backgroundColor is set before the first onDraw, without waiting for a
		// bus post.
		onSkinEvent(new SkinEvent("skin_default"));
		FishGame.getInstance().init(this);
	}

	@Subscribe
	public void onSkinEvent(SkinEvent event) {
		// Any non-null event reloads backgroundColor from the float_background resource and
		// restyles the multi-page label; the event's contents are not read.
		if (event != null) {
			backgroundColor= getResources().getColor(R.color.float_background);
			multiPageButton.getTextView().setBackgroundResource(R.color.float_background);
		}
	}
	

	/**
	 * Must be called before a drag can start, since onInterceptTouchEvent reads both targetView
	 * and translucentButton; each call adds another translucent button at the bottom centre.
	 */
	public void setTargetView(View target) {
		targetView=target;
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
		translucentButton = new Button(getContext());
		translucentButton.setBackgroundResource(R.drawable.translucent);
		addView(translucentButton, params);
	}

	public void setFloatListener(ToolbarListener listener) {
		this.listener = listener;
	}

	public void setupView(ViewGroup contentView) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.BOTTOM;
		contentView.addView(this, params);
	}

	protected void drawCircle(Canvas canvas, float x, float y, float radius) {
		canvas.drawCircle(x, y, radius, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// draw fish
		FishGame.getInstance().draw(canvas,paint);

		// With a drop zone chosen, the background shows as a circle of radius background.alpha
		// around that button, clipped to the toolbar strip; otherwise the strip itself is filled.
		if (background != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(backgroundColor);
			if (dragTarget == COMMAND_TAG_PAGE || dragTarget == COMMAND_TAG_CLOSE || dragTarget == COMMAND_TAG_OPEN_MENU) {
				canvas.save();
				canvas.clipRect(background.rect);
				drawCircle(canvas,background.centerX, background.centerY, background.alpha);
				canvas.restore();
			} else {
				canvas.drawRect(background.rect, paint);
			}
		}

		// The bubble is the target snapshot centred on the drag point, with a filled circle of the
		// current radius painted over it; a radius of 0 hides both.
		if (dragView != null && dragView.radius != 0) {
			canvas.drawBitmap(dragView.bitmap, dragView.bitmapLeft(),dragView.bitmapTop(), paint);
			paint.setColor(getResources().getColor(R.color.float_cicle_background));
			drawCircle(canvas, dragView.dragX, dragView.dragY, dragView.radius);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// FishGame receives this view's size on every layout pass.
		FishGame.getInstance().onSizeChanged(getMeasuredWidth(),
				getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The detector is fed here and again in onTouchEvent, so taps are reported whichever
		// method receives the event.
		gestureDetector.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// A press arriving while a drag is still marked active ends that drag first, using the
			// new press as its final position.
			if (dragging) {
				stopDrag(ev);
			}
			dragging = false;
			
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			downRawX = (int) ev.getRawX();
			downRawY = (int) ev.getRawY();
			downTime = System.currentTimeMillis();
			lastEvent = null;
			if (toolbarView != null) {
				toolbarView.setVisibility(View.GONE);
			}

			// 保存起始点
			if (targetView != null) {
				targetView.getGlobalVisibleRect(targetRect);
				// A fresh press discards any bubble and background from the earlier gesture; the
				// older animators then find dragView changed and leave the new state alone.
				dragView=null;
				background=null;
				// A bubble starts only when the press, in screen coordinates, falls inside the
				// target's visible rectangle.
				if (targetRect.contains(downRawX, downRawY) && translucentButton.getBottom()>targetRect.top) {
					downOnTarget = true;
					//生成视图
					targetView.destroyDrawingCache();
					targetView.setDrawingCacheEnabled(true);
					Bitmap cacheBitmap = Bitmap.createBitmap(targetView.getDrawingCache());
					int statusBarHeight = ScreenUtils.getStatusBarHeight(getContext());
					int status=0;
					// In immersive mode the bubble's starting y is pushed down by the status-bar
					// height.
					if (BrowserSettings.getInstance().immersiveMode) {
						status=statusBarHeight;
					}
					// The bubble starts at the target's top-centre and grows its radius, and the
					// growth animation also runs the long-press check.
					dragView = new DragView(cacheBitmap, targetRect.left+ targetRect.width() / 2, targetRect.top+status);
					dragView.growRadius();
				} else {
					downOnTarget = false;
				}
				
				LogUtils.warn(LOGTAG, "target.top="+translucentButton.getTop()+",bottom="+translucentButton.getBottom()+
						"down:rect=" + targetRect + ",dragging="+ dragging +",mDownX="
                        + downX + ",mDownY=" + downY + "mWindowY=" + downRawY + ",flag="+downOnTarget +",flag2="+targetRect.contains(downRawX, downRawY));

			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float deltaY = distance(downY,ev.getY());
			float deltaX = distance(downX,ev.getX());
			float deltaTime = System.currentTimeMillis() - downTime;
			// obtain copies the event, because the framework recycles ev after dispatch.
			lastEvent = MotionEvent.obtain(ev);
			LogUtils.warn(LOGTAG,"deltaY=" + deltaY + ",deltaX=" + deltaX
						+ ",deltaTime=" + deltaTime + ",touchSlop="+ touchSlop + ",dragging=" + dragging+ ",mTarget=" +(targetView != null )+ ",downflag="+downOnTarget);
			// Example: with a slop of 24 px, a 30 px move at 80 ms starts the drag by distance,
			// and a near-still finger at 250 ms starts it by time; it starts only once, and only
			// for a press on the target.
			if ((deltaY > touchSlop||deltaX>touchSlop || deltaTime > mStartAnimatorTime)
					&& !dragging&& targetView != null && downOnTarget) {
				background = new DragBackground();	
				startDrag();
				// The elapsed time tells analytics whether movement or holding started the drag.
				if (deltaTime<mStartAnimatorTime) {
					FlurryAnalytics.logEvent("home_toolbar_move_enter");
				} else {
					FlurryAnalytics.logEvent("home_toolbar_long_click");
				}
			} 

		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Release before any drag started: the bubble shrinks away, and its end handler calls
			// onHome2.
			if (dragView!=null) {
				dragView.collapseRadius();
			} 
			dragging=false;
		}
		// Returning true takes the rest of the gesture from the children and routes it to
		// onTouchEvent.
		return dragging;
	}

	private float distance(float y1, float y2) {
		return Math.abs(y2-y1) ;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Acts only while a bubble exists; otherwise events fall through to FrameLayout.
		if (dragView != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) event.getX();
				downRawX = (int) event.getRawX();
				downY = (int) event.getY();
				downRawY = (int) event.getRawY();
				break;

			case MotionEvent.ACTION_MOVE:
				FishGame.getInstance().onTouchMove(event.getX(), event.getY());
				// While the game runs, the background shrinks to the game's bottom strip height
				// and the three drop-zone buttons are hidden.
				if (FishGame.getInstance().isRunning()) {
					int bottom_toolbar_height=getResources().getDimensionPixelSize(R.dimen.float_game_bottom_toolbar_height);
					background.updateHeight(bottom_toolbar_height);
					closeView.setVisibility(View.GONE);
					multiPageButton.setVisibility(View.GONE);
					menuView.setVisibility(View.GONE);
				}
				updateDrag(event);
				break;

			case MotionEvent.ACTION_UP:
				LogUtils.warn(LOGTAG, "dragging:" + dragging);
				// stopDrag runs before FishGame.stop, so a release during the game still sees it
				// running and picks no drop zone.
				stopDrag(event);
				FishGame.getInstance().stop();
				break;
			default:
				break;
			}

		}
		return super.onTouchEvent(event);
	}

	private void updateDrag(MotionEvent event) {
		if (dragView != null) {
			dragView.onMove(event);		
			cacheRects();
			// Only the first matching zone is enlarged, checked in the order close, multi-page,
			// menu; leaving every zone shrinks whichever button scaleTag marks.
			if (dragView.isInsideArea(closeRect)) {
				scaleUpView(closeView,false);
			} else if (dragView.isInsideArea(multiPageRect)) {
				scaleUpView(multiPageButton,false);
			} else if (dragView.isInsideArea(menuRect)) {
				scaleUpView(menuView,false);
			} else {
				if (scaleTag == closeView.hashCode()) {
					scaleDownView(closeView);
				} else if (scaleTag == multiPageButton.hashCode()) {
					scaleDownView(multiPageButton);
				} else if (scaleTag == menuView.hashCode()) {
					scaleDownView(menuView);
				}
				scaleTag = COMMAND_TAG_UNKNOWN;
			}
			postInvalidate();
		}
		//浮空
		float i=getMeasuredHeight()-event.getY();
		LogUtils.warn(LOGTAG, "delta="+i+"y="+ event.getY() + ",maxHeight="+getMeasuredHeight()+",height="+toolbarHeight);
		// Distance of the pointer above this view's bottom edge; for example, height 1000,
		// toolbarHeight 150 and y 800 give 200, which exceeds 150 and starts the game.
		if ((int)i >toolbarHeight && !FishGame.getInstance().isRunning()) {
			FishGame.getInstance().start(this);
		}
	}

	private void cacheRects() {
		// Rects are captured only while closeRect is empty, so the first drag fixes all four and
		// later drags reuse them; nothing in this class clears closeRect.
		if (closeRect.isEmpty()) {
			multiPageButton.getGlobalVisibleRect(multiPageRect);
			closeView.getGlobalVisibleRect(closeRect);
			menuView.getGlobalVisibleRect(menuRect);
			targetView.getGlobalVisibleRect(targetRect);
		}
	}

	//toolbar 自动启动
	public void startDrag() {
		LogUtils.warn(LOGTAG, "startDrag");
		// Setting this makes the enclosing onInterceptTouchEvent return true from this event on.
		dragging = true;
		// start animator
		ValueAnimator animator = ValueAnimator.ofInt(mMinAnimatorValue,mMaxAnimatorValue);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int i = (Integer) animation.getAnimatedValue();
				
				LogUtils.warn(LOGTAG, "startDrag.startAnimator.i=" + i);
				// Null once a new press has cleared the state; the remaining frames then do
				// nothing.
				if (background != null) {
					//慢慢升高
					background.updateHeight(i * 10);
					//工具条出现
					if (i >= mMaxAnimatorValue-10 && toolbarView.getVisibility() == View.GONE) {
						multiPageButton.setCount(MultiWindowPage.getInstance().getItemCount());
						multiPageButton.getWindowBackground().setImageResource(R.drawable.mx_tb_float_multi_page);
						toolbarView.setVisibility(View.VISIBLE);
						multiPageButton.setVisibility(View.VISIBLE);
						closeView.setVisibility(View.VISIBLE);
						menuView.setVisibility(View.VISIBLE);
					}
					invalidate();
				}
			}
		});
		animator.setDuration(100);
		animator.start();
	}

	private void scaleUpView(final View view,final boolean restore) {
		LogUtils.warn(LOGTAG, "scaleMaxView.view="+view+",restore="+restore+",scaleTag="+scaleTag+",hashCode="+view.hashCode());
		// Skips the animation when this view is already the enlarged one, so repeated moves over a
		// zone do not restart it; restore bypasses that check, shrinks back on end and leaves
		// scaleTag untouched.
		if (scaleTag != view.hashCode()||restore) {
			if (!restore) {
				scaleTag = view.hashCode();
			}
			LogUtils.warn(LOGTAG, "scaleMaxView.anim.start" + view);
			view.animate().scaleX(1.2f).scaleY(1.2f).setListener(new AnimatorEndListener(){
				public void onAnimationEnd(Animator animation) {
					LogUtils.warn(LOGTAG, "scaleMaxView.anim.end");
					if (restore){
						scaleDownView(view);
					}
				}
			}).setDuration(200).start();
		}
	}

	private void scaleDownView(final View view) {
		LogUtils.warn(LOGTAG, "scaleMinView.start" + view + ",scaleTag="+scaleTag+",hashCode="+view.hashCode());
		// The listener is set to null so a restore listener from scaleUpView is not carried into
		// this shrink.
		view.animate().scaleX(1.0f).scaleY(1.0f)
				.setDuration(50)
				.setStartDelay(50)
				.setListener(null).start();
		LogUtils.warn(LOGTAG, "scaleMinView.end" + view);
	}

	class TapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			LogUtils.warn("onDoubleTap :", e.getAction() + "");
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			LogUtils.warn("onSingleTap :", e.getAction() + "");
			// only a tap on the home button counts for the home guide
			if (downOnTarget) {
				HomeGuideHelper.getInstance().scheduleHomeGuide();
			}
			return true;
		}
	}

	ToolbarListener listener;

	/**
	 * Gesture-end callbacks: onHome2 after a release without a drag, and the others when the
	 * bubble is dropped on the matching button.
	 */
	public interface ToolbarListener {
		public void onClose2();
		public void onHome2();
		public void onMenu2();
		public void onMultiPage();
	}

	/**
	 * Bubble state for one press: the target snapshot, where it is drawn, where it returns to, and
	 * its circle radius.
	 */
	class DragView {
		Bitmap bitmap;
		/**
		 * Current circle centre in this view's local coordinates.
		 */
		float dragX;
		float dragY;
		float startX;
		float startY;
		/**
		 * Position the return animation heads for; it is set to the start point at construction
		 * and to targetRect's top-centre by saveStartPoint.
		 */
		float targetX;
		float targetY;
		/**
		 * Gap between the event's local and raw y, added in isInsideArea so the local centre can
		 * be compared with screen-coordinate rects.
		 */
		float touchOffsetY;
		float radius;
		float lastY;

		public DragView(Bitmap bitmap, float x, float y) {
			super();
			this.bitmap = bitmap;
			this.dragX = x;
			this.dragY = y;
			this.lastY = y;
			this.targetX = x;
			this.targetY = y;
			// The radius starts at the bitmap width; the first growRadius frame clamps it to
			// maxCircleRadius if it is larger.
			radius = bitmap.getWidth();
		}

		public void onMove(MotionEvent event) {
			float currentX=event.getX();
			float y=event.getY();			
			float direction = y - lastY;
			LogUtils
					.warn(LOGTAG, "direction1=" + direction + ",y=" + dragY
							+ ",lastY=" + lastY + "ev=" + event);
			this.dragX = currentX;
			this.dragY = y;
			touchOffsetY = Math.abs(event.getY() - event.getRawY());
			// Moving up (y shrinking) only ever enlarges the circle; moving down recomputes it,
			// letting it shrink toward the target.
			if (direction <= 0) {
				float currentRadius = computeRadius();
				if (currentRadius > radius) {
					radius = currentRadius;
				}
			} else {
				radius = computeRadius();
			}
			
			LogUtils.warn(LOGTAG, "direction2=" + direction +",y=" + dragY 
					+ ",lastY=" + lastY+",dragRadius="+radius+ "ev=" + event);
			lastY = dragY;
		}

		private float computeRadius() {
			// Twice the height above targetY, clamped to 0..maxCircleRadius; for example, targetY
			// 900 and dragY 850 give 100, and with a maximum of 80 it returns 80.
			float r2 = (targetY - dragY) * 2;
			float r=0;
			if (r2<0){
				r=mMinDragCircleRadius;
			} else if (r2 > maxCircleRadius) {
				r = maxCircleRadius;
			} else {
				r = r2;
			}
			return r;
		}

		public void shrinkRadius(int i) {
			// Subtracts i% of maxCircleRadius and floors at 0; for example, a maximum of 80 and i
			// of 25 take 20 off.
			float v = maxCircleRadius 
					* (i / 100.0f);
			float r2 = radius - v;
			if (r2 < 0) {
				r2 = 0;
			}
			radius = r2;
		}

		// 圆是否触及目标区域
		private boolean isInsideArea(Rect rect) {
			// Treats the rect as a circle of half its diagonal and reports contact when the
			// centres are no farther apart than both radii; for example, a 60×80 rect has
			// half-diagonal 50, so with radius 30 any centre within 80 px counts.
			Point c = new Point(rect.left + rect.width() / 2, rect.top
					+ rect.height() / 2);
			int reach = (int) (Math.sqrt(Math.pow(rect.width(), 2)
					+ Math.pow(rect.height(), 2)) / 2.0 + radius);
			int distance = (int) Math.sqrt(Math.pow(c.x - dragX, 2)
					+ Math.pow(c.y - dragY - touchOffsetY, 2));
			return distance <= reach;
		}

		public void saveStartPoint() {
			startX = dragX;
			startY = dragY;
			// The return point is targetRect's top-centre, without the status-bar shift the
			// constructor applied.
			targetX = targetRect.left + targetRect.width() / 2;
			targetY = targetRect.top ;
		}

		public void moveStep(int interval) {
			// interval is the animator's running value, not a delta, so each step adds interval%
			// of the whole distance and the steps grow; for example, with disX 200, a value of 10
			// moves 20 px and 50 moves 100 px. The clamps below stop the centre at the target once
			// it passes it.
			float disX = targetX - startX;
			float disY = targetY - startY;
			float interalValue = (interval / 100.0f) * disX;
			LogUtils.warn(LOGTAG, "radius=" + radius + ",disX=" + disX
					+ ",disY=" + disY + ",interval=" + interval+",interalValue="+interalValue +",mX="+ dragX+ ",mY="+ dragY
					+ ",startX=" +targetX+ ",startY="+targetY
					+ ",endX="+startX+ ",endY="+startY);
			dragX += interalValue;
			dragY +=(interval / 100.0f) * disY;
			if (((dragX > targetX) && (disX > 0))
					|| ((dragX < targetX) && (disX < 0))) {
				dragX = targetX;
			}
			if (((dragY > targetY) && (disY > 0))
					|| ((dragY < targetY) && (disY < 0))) {
				dragY = targetY;
			}
			shrinkRadius(interval);
		}

		public void growRadius() {
			// Over 300 ms with acceleration, each frame adds value% of maxCircleRadius, so the
			// radius reaches the cap within a few frames.
			ValueAnimator animator = ValueAnimator.ofInt(mMinAnimatorValue,mMaxAnimatorValue);
			animator.setInterpolator(new AccelerateInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int i = (Integer) animation.getAnimatedValue();										
					radius += i * (maxCircleRadius / 100.0f);
					if (radius > maxCircleRadius) {
						radius = maxCircleRadius;
					}
					LogUtils.warn(LOGTAG, "startAnim.i=" + i + ",mDrag="+ dragging + ",backgroundView="+(background==null));
					// 长按超时后开始拖动
					if (background==null && lastEvent!=null){
						long currentTime=System.currentTimeMillis();
						long deltaTime=currentTime-downTime;
						LogUtils.warn(LOGTAG, "i="+i+ ",current="+currentTime+",downTime="+downTime+",delta="+deltaTime);												
						if (deltaTime>mStartAnimatorTime){
							FloatToolbar.this.onInterceptTouchEvent(lastEvent);
						}
					}
					invalidate();
				}
			});
			animator.setDuration(300);
			animator.start();
		}

		public void collapseRadius() {
			// startRadius is captured so each frame removes value% of the radius at release; since
			// the values accumulate, the radius reaches 0 well before the 150 ms end.
			final float startRadius=radius;
			ValueAnimator animator = ValueAnimator.ofInt(mMinAnimatorValue,mMaxAnimatorValue);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.addListener(new AnimatorEndListener(){
				public void onAnimationEnd(android.animation.Animator animation) {
					super.onAnimationEnd(animation);
					LogUtils.warn(LOGTAG, "stopAnim.end");
					// onAnimationEnd also runs after cancel, so onHome2 fires even when a new
					// press cuts the collapse short.
					if (listener != null) {
						//home
						listener.onHome2();
					}
					if (toolbarView != null) {
						toolbarView.setVisibility(View.GONE);
					}
					// State is cleared only if no newer press has replaced this bubble.
					if (dragView == DragView.this) {
						background=null;
						dragView=null;
					}
				};				
			});
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int i = (Integer) animation.getAnimatedValue();
					LogUtils.warn(LOGTAG, "stopAnim.i=" + i);
					if (dragView==null){
						animation.cancel();
					} else {
						radius -= i * (startRadius / 100.0f);
						if (radius > maxCircleRadius) {
							radius = maxCircleRadius;
						} else if (radius < mMinDragCircleRadius) {
							radius = mMinDragCircleRadius;
						}
						postInvalidate();
					}	
				}
			});
			animator.setDuration(150);
			animator.start();
		}

		public float bitmapLeft() {
			// Centres the snapshot on the drag point using the target's current size.
			return dragX - targetView.getWidth() / 2;
		}

		public float bitmapTop() {
			return dragY - targetView.getHeight() / 2;
		}

		@Override
		public String toString() {
			return "DragView: x=" + dragX + ",y=" + dragY + ",radius="
					+ radius + ",drag=" + (bitmap != null);
		}
	}

	/**
	 * Toolbar-coloured strip anchored to this view's bottom whose top edge animates; it is created
	 * when a drag starts.
	 */
	class DragBackground {
		int centerX;
		int centerY;
		/**
		 * Height cap copied from toolbarHeight at creation; the rect below starts with zero height
		 * at the bottom edge and spans the full width.
		 */
		int maxHeight=toolbarHeight;
		//起点在下方，终点在上方
		Rect rect = new Rect(0, getMeasuredHeight(), getMeasuredWidth(),getMeasuredHeight());
		/**
		 * onDraw uses this as the radius of the circle drawn around the chosen drop-zone button.
		 */
		int alpha;

		public void updateHeight(int height) {
			LogUtils.warn(LOGTAG, "height=" + height + ",background="+ rect);
			//不能超过某个范围
			if (height > (maxHeight)) {
				height = maxHeight;
			}
			// For example, a view height of 1000 and a value of 120 give top 880, a strip 120 px
			// tall.
			rect.top = getMeasuredHeight() - height;
		}

		public void updateHeightFromBottom(int height) {
			if (height > (maxHeight)) {
				height = maxHeight;
			}
			// The inverse of updateHeight: the strip starts full and shrinks as height grows; with
			// maxHeight 150 and height 50 the top sits 100 px above the bottom, and at 150 or more
			// the strip is empty.
			rect.top = getMeasuredHeight() - maxHeight + height;
		}

		public void animateToRect(Rect buttonRect, int interval) {
			rect.top = getMeasuredHeight() - maxHeight;
			centerX = buttonRect.left + buttonRect.width() / 2;
			centerY = buttonRect.top + buttonRect.height() / 2;
			// The strip is held at full height while the circle radius falls from 890 at value 1
			// to 0 at value 90 and above; for example, value 40 gives 500.
			alpha = (100 - interval - 10) * 10;
			if (alpha < 0) {
				alpha = 0;
			}
		}
	}

	/**
	 * Pairs with the registration in init; until it is called, the bus keeps a reference to this
	 * view.
	 */
	public void unregisterBus() {
		BusProvider.getInstance().unregister(this);
	}

	private void stopDrag(MotionEvent event) {
		if (dragView!=null) {
			// A final move with the release event updates the bubble position and touchOffsetY
			// before the drop zone is chosen.
			dragView.onMove(event);				
			// Unlike cacheRects, this leaves targetRect as it was.
			if (closeRect.isEmpty()){
				multiPageButton.getGlobalVisibleRect(multiPageRect);
				closeView.getGlobalVisibleRect(closeRect);
				menuView.getGlobalVisibleRect(menuRect);
			}			
			// No drop zone is chosen while FishGame runs.
			if (dragView.isInsideArea(closeRect) && !FishGame.getInstance().isRunning()) {
				dragTarget = COMMAND_TAG_CLOSE;
			} else if (dragView.isInsideArea(multiPageRect) && !FishGame.getInstance().isRunning()) {
				dragTarget = COMMAND_TAG_PAGE;
			} else if (dragView.isInsideArea(menuRect)&& !FishGame.getInstance().isRunning()) {
				dragTarget = COMMAND_TAG_OPEN_MENU;
			} else {
				dragTarget = COMMAND_TAG_UNKNOWN;
			}
			postInvalidate();
			final DragView current = dragView;
			// The return path runs over 100 ms, from where the finger let go to targetRect's
			// top-centre.
			dragView.saveStartPoint();	
			//start animator
			ValueAnimator animator = ValueAnimator.ofInt(mMinAnimatorValue,mMaxAnimatorValue);
			animator.addListener(new AnimatorEndListener() {
				@Override
				public void onAnimationEnd(android.animation.Animator animation) {
					LogUtils.warn(LOGTAG, "stopDrog.end");
					// A newer press owns the state now, so this finished animation must not clear
					// it.
					if (dragView != current) {
						return;
					}
						dragView = null;
						background = null;
						dragTarget = COMMAND_TAG_UNKNOWN;
						dragging = false;
						toolbarView.setVisibility(View.GONE);
						postInvalidate();	
				}
			});
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int i = (Integer) animation.getAnimatedValue();
					LogUtils.warn(LOGTAG, "stopDrog.pos=" + i);
					// A new press replaces dragView or clears background, and this stops the stale
					// return animation.
					if (dragView != current || background ==null) {
						animation.cancel();
					} else {					
						dragView.moveStep(i);
						// The toolbar is hidden once the return passes value 10.
						if (i > 10 && toolbarView.getVisibility() == View.VISIBLE) {
							toolbarView.setVisibility(View.GONE);
						}
						// With no listener set, the background is not animated either; only the
						// bubble moves.
						if (listener != null) {
							if (dragTarget == COMMAND_TAG_CLOSE) {
								// Close, menu and multi-page fire once, on the last value 100.
								if (i == 100) {
									listener.onClose2();//删除						
									FlurryAnalytics.logEvent("home_toolbar_close_tab");
								}
								background.animateToRect(closeRect, i);
							} else if (dragTarget == COMMAND_TAG_OPEN_MENU) {
								if (i == 100) {
									listener.onMenu2();
								}
								background.animateToRect(menuRect, i);
							} else if (dragTarget == COMMAND_TAG_PAGE) {
								if (i == 100) {
									listener.onMultiPage();
									FlurryAnalytics.logEvent("home_toolbar_multi_pages");
								}
								background.animateToRect(multiPageRect, i);
							} else if (dragTarget == COMMAND_TAG_HOME) {
								// In this branch onHome2 fires on every frame, unlike the
								// once-only callbacks above.
								listener.onHome2();
								background.updateHeightFromBottom(i * 10);
							} else {
								background.updateHeightFromBottom(i * 10);
							}
						}
						invalidate();
					}
				}

			});
			animator.setDuration(100);
			animator.start();
		}
	}

}
