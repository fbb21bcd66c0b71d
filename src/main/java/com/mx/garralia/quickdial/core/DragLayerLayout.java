/*
 * Runs the drag of quick-dial item views inside a FrameLayout: startDrag notes where the finger
 * grabbed the view and scales it up, and when that animation ends a 1.35x bitmap of the view
 * replaces it and dispatchDraw paints the bitmap under the finger. While dragging, each move looks
 * for the deepest visible DragEventListener under the finger, tells the current and previous
 * targets about it, and may post VerticalScrollRunnable to scroll the current ScrollView near the
 * top or bottom. On release, dropAt hands the drop to the target under the finger, and endDrag
 * restores the view and posts the end DragEvent. folderController must be set before the first
 * touch, and setCurrentCellScrollView before moves that auto-scroll.
 */
package com.mx.garralia.quickdial.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.homepage.homemainview.HomeScrollView;
import com.mx.garralia.quickdial.IPullScrollView;
import com.mx.garralia.quickdial.MxQuickItemView;
import com.mx.garralia.quickdial.core.DragContracts.DragEventListener;
import com.mx.garralia.quickdial.core.DragContracts.DragSource;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: DragLayerLayout
 * @Description: 快速拨号页面拖拽功能的Layout容器基类
 */
@SuppressLint("NewApi")
public abstract class DragLayerLayout extends FrameLayout implements
        View.OnLongClickListener {
    public static final String TAG = "DragLayerLayout";
    public static final String TAG_DRAG = "DragLayerLayoutDrag";

    private static final float DRAG_SCALE = 12.0f;

    private static final int SCROLL_INVALID = -1;
    /**
     * VerticalScrollRunnable tests the literals 2 and 3, which match these two values.
     */
    private static final int SCROLL_TOP = 2;
    private static final int SCROLL_BOTTOM = 3;

    /**
     * Set by startDrag and cleared as soon as a drop is made, so dropAt runs at most once per drag
     * whether the release arrives through onInterceptTouchEvent or endDrop.
     */
    private boolean dragStarted;
    private View dragView;
    private DragSource dragSource;
    private Object dragData;
    /**
     * Compared by identity on each move to tell a target the finger stays on from a new one; reset
     * on every ACTION_DOWN.
     */
    private DragEventListener lastDropTarget; //最后一个触摸到的目标对象

    protected DragCellLayout dragCellLayer;

    /**
     * Last finger position in this layout's coordinates, taken from ACTION_DOWN and updated on
     * each move.
     */
    private float touchX;
    private float touchY;
    /**
     * Half of the growth from scaling the bitmap by 1.35, subtracted when drawing so the bigger
     * bitmap spreads evenly around the original view.
     */
    private int   dragOffsetX;
    private int   dragOffsetY;

    /**
     * Finger position relative to the dragged view's top-left corner at startDrag.
     */
    private float grabOffsetX;
    private float grabOffsetY;

    //自动滚屏相关属性
    private final int initialScrollSpeed = 20;
    /**
     * initialScrollSpeed is both the delay in milliseconds between scroll ticks and the pixel
     * step, since scrollSpeed is only assigned here: 20 px every 20 ms.
     */
    private final int scrollIdleState    = 0;
    private final int scrollActiveState  = 1;
    private int       scrollSpeed        = initialScrollSpeed;
    /**
     * Active while a chain of scroll ticks is posted, so repeated moves do not post a second
     * chain.
     */
    private int       scrollState        = scrollIdleState;
    private int       scrollDirection    = SCROLL_INVALID;
    /**
     * Thresholds in pixels from setCurrentCellScrollView; in folder mode they are measured from
     * scrollViewTop, otherwise compared with the raw touch y.
     */
    private float     scrollTopZone      = 0;
    private float     scrollBottomZone   = 0;
    /**
     * Lowest scrollY reached when scrolling up outside a folder; upward scrolling also starts only
     * when scrollY is at least this.
     */
    private float     scrollViewMinTop   = 0;
    private float     scrollViewTop      = 0;

    private VerticalScrollRunnable scrollRunnable = new VerticalScrollRunnable();

    private boolean autoScrollEnabled = true;

    protected float parentTop         = 0;
    protected float bottomHeight      = 0;

    /**
     * The view that auto-scroll moves; updateVerticalScroll reads it, so it must be set before
     * moves.
     */
    private ScrollView       cellScrollView  = null;
    /**
     * dragBounds and dropLocation are reused on every move to avoid allocation; hitRect is shared
     * scratch space for startDrag, findDropTargetInGroup and findViewAt.
     */
    private final Rect       dragBounds      = new Rect();
    private final int[]      dropLocation    = new int[2];
    private Rect             hitRect         = new Rect();
    private Bitmap           dragBitmap      = null;

    /**
     * Children skipped by findDropTargetInGroup; findViewAt does not consult this list.
     */
    protected List<View> ignoredViews = new ArrayList<View>();

    /**
     * True from animateDragStart until endDrag; gates key events, the bitmap drawing and
     * onTouchEvent.
     */
    protected boolean dragging = false;
    private boolean folderScrolling = false;

    /**
     * Dereferenced on every ACTION_DOWN, so it must be non-null before the first touch.
     */
    protected DragCallback folderController = null;

    /**
     * Copied into each posted DragEvent, and on phones page 0 gets a taller top scroll zone.
     */
    protected int workspaceIndex = 0;

    public DragLayerLayout(Context context) {
        super(context);
    }

    public DragLayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLayerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addIgnoredView(View v) {
        // Keeps the list free of duplicates.
        if (!ignoredViews.contains(v)) {
            ignoredViews.add(v);
        }
    }

    public void clearIgnoredViews() {
        ignoredViews.clear();
    }

    public boolean isIgnoredView(View v) {
        return ignoredViews.contains(v);
    }

    /**
     *
     * @Title: setDragSource
     * @Description: 设置拖拽源
     * @param source 设置的源
     */
    public void setDragSource(DragSource source) {        
        // Carries the current drag info over from the previous source, so a drag must already have
        // set dragSource.
        source.setDragInfo(dragSource.getDragInfo());
        dragSource = source;
    }

    /**
     * 开始拖拽函数，开始拖拽后，就让Cell View消失，并将Cell View的Bitmap Cache给DrawLayerLayout进行绘制
     * @Title: startDrag
     * @Description: 开始拖拽处理流程
     * @param dragView 拖拽的view对象
     * @param source 拖拽的源指
     * @param data 拖拽中携带的数据
     * @param dragAction 拖拽的行为
     * @return boolean
     */
    public boolean startDrag(View dragView, DragSource source, Object data, int dragAction) {
        LogUtils.warn(TAG, "===========================startDrag=============================");
        // The rect starts at the view's scroll offset with zero size;
        // offsetDescendantRectToMyCoords moves it into this layout, so left/top is the view's
        // corner here. With the view at (100, 300) and the last down at (130, 340), the grab
        // offset is (30, 40).
        Rect r = hitRect;
        r.set(dragView.getScrollX(), dragView.getScrollY(), 0, 0);
        offsetDescendantRectToMyCoords(dragView, r);
        grabOffsetX = touchX - r.left;
        grabOffsetY = touchY - r.top;

        // Clear the pressed state if necessary
        dragView.clearFocus();
        dragView.setPressed(false);
        // dragging is set synchronously inside this call, while the bitmap and hiding come later
        // from the animation listener.
        animateDragStart(dragView, dragAction);        
        this.dragStarted = true;
        this.dragView = dragView;
        this.dragSource = source;
        this.dragData = data;

        LogUtils.warn(TAG, "X=" + this.dragView.getX() + "; Y=" + this.dragView.getY());
        LogUtils.warn(TAG, "ALPHA =" + this.dragView.getAlpha());
        // Lets other components on the bus react to the start of a drag on this workspace.
        DragEvent dragEvent = new DragEvent(DragEvent.EVENT_DRAG_START, workspaceIndex);
        BusProvider.getInstance().post(dragEvent);
        invalidate();
        return true;
    }

    /**
     * Scales the view from 1.0 to 1.35 over 320 ms; the scaled-up look then continues as a bitmap
     * while the view itself is reset to scale 1.
     */
    private void animateDragStart(final View view, final int dragAction) {
        dragging = true;       

        AnimatorSet animDrag = new AnimatorSet();
        final ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.35f);
        final ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.35f);
        animDrag.play(anim1).with(anim2);
        animDrag.setDuration(320);
        animDrag.setInterpolator(new FastOutSlowInInterpolator());
        animDrag.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                LogUtils.warn(TAG, "onAnimationStart");
                // The cast requires the dragged view to be an MxQuickItemView.
                final MxQuickItemView itemView = MxQuickItemView.class.cast(view);                
                itemView.hideDeleteButton(false);
            }


            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtils.warn(TAG, "onAnimationEnd");

                // Captured only once the scale-up ends, so until then onTouchEvent ignores moves
                // because dragBitmap is still null.
                captureDragBitmap(view);

                LogUtils.warn(TAG, "onAnimationEnd: dragAction=" + dragAction);
                // For action 0 the original is hidden so only the bitmap shows; if the drag
                // already ended during the animation, the fresh bitmap is recycled instead. Other
                // actions leave the view visible.
                if (dragAction == 0) {                    
                    if (dragging) {
                        view.setVisibility(View.GONE);
                    } else {
                        if (dragBitmap != null)
                            dragBitmap.recycle();
                    }
                }                

                // 回收删除按钮
                if (view instanceof MxQuickItemView) {
                    MxQuickItemView itemView = MxQuickItemView.class.cast(view);
                    if (itemView.isDeletable()) { 
                        itemView.showDeleteButton(false);
                    }
                }

                // restore view's status
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
            }

        });

        animDrag.start();
    }

    /**
     * Depth-first search for the DragCellScrollView whose id equals cellView's; the match returns
     * cellView's top, and each enclosing group adds its own top while the recursion unwinds,
     * giving the top relative to dragView. A result of 0 counts as not found.
     */
    public float getScrollViewTop(ScrollView cellView, ViewGroup dragView) {

        LogUtils.info(TAG, "getScrollViewTop");
        float top = 0;
        if (cellView == null || dragView == null) {
            return top;
        }
        for (int i = 0; i < dragView.getChildCount(); i++) {
            View child = dragView.getChildAt(i);
            if (child instanceof DragCellScrollView) {
                if (child.getId() == cellView.getId()) {
                    return cellView.getTop();
                }
            } else if (child instanceof ViewGroup) {
                top = getScrollViewTop(cellView, (ViewGroup)child);
                if (top > 0) {
                    return top + child.getTop();
                }
            }
        }

        return top;
    }

    public void setCurrentCellScrollView(ScrollView scroll, boolean isFolderView) {
        folderScrolling = isFolderView;
        cellScrollView = scroll;        
        // The scroll view's top within this layout plus this layout's own top; updateFolderScroll
        // measures the finger from here.
        scrollViewTop = getScrollViewTop(scroll, this) + getTop();
        int pw = QuickDialConfig.getInstance().getPageWidth();
        // Example with the QuickDialConfig value pw = 100: a folder gets a top zone of 50 and a
        // bottom zone of 200 below scrollViewTop; a phone page 1 with no pull header on a
        // 1920-pixel screen gets 100 and 1820.
        if (folderScrolling) {
            scrollBottomZone = pw*2;
            scrollTopZone = pw/2;
        } else {
            int[] scrollLocation = new int[2];
            scroll.getLocationOnScreen(scrollLocation);
            LogUtils.info(TAG, "scrollView:ScreenX:" + scrollLocation[0] + " y:" + scrollLocation[1]);
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            int pullTopHeight = 0;
            if (scroll instanceof IPullScrollView) {
                pullTopHeight = ((IPullScrollView) scroll).getTopHeight();
            }
            // On tablets the bottom zone also subtracts the scroll view's on-screen y.
            if (AppEnvironment.getInstance().isTablet()) {
                scrollTopZone = pullTopHeight;
                scrollBottomZone = screenHeight - scrollLocation[1] - pw;
            } else {
                if (workspaceIndex == 0) {
                    scrollTopZone = pullTopHeight + 2*pw;
                } else {
                    scrollTopZone = pullTopHeight + pw;
                }
                scrollBottomZone = screenHeight - pw;
            }

        }
        LogUtils.info(TAG, "cellScrollView height:" + scroll.getHeight() + "bottomHeight:" + bottomHeight 
                + " parentTop:" + parentTop);
        LogUtils.info(TAG, "scrollVerBottomZone:" + scrollBottomZone);
        LogUtils.info(TAG, "scrollVerTopZOne:" + scrollTopZone);
        LogUtils.info(TAG, "scrollViewTop:" + scrollViewTop);
        // Idle again, so the next move that reaches a zone posts a fresh scroll chain.
        scrollState = scrollIdleState;  
    }

    public void setScrollViewTop(int top) {
        scrollViewMinTop = top;
    }

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Swallows every key event while dragging so none reaches the children.
		return dragging || super.dispatchKeyEvent(event);
	}

    @Override
    protected void dispatchDraw(Canvas canvas) {        
        // Children draw first, so the drag bitmap is painted on top of them at alpha 200 of 255.
        super.dispatchDraw(canvas);
        
            LogUtils.warn(TAG_DRAG, "------dispatch start" + "--------");
            if (dragging && dragBitmap != null) {
                if (!dragBitmap.isRecycled()) {                    
                    final Paint paint = new Paint();
                    paint.setAlpha(200);
                    //maybe the workspace pageIndex has changed, so must consider it when calculate x
                    float x = getScrollX() + touchX - grabOffsetX - dragOffsetX;
                    // With touch (130, 340), grab offset (30, 40), drag offsets (17, 14) and no
                    // scroll, the bitmap is drawn at (83, 286).
                    float y = getScrollY() + touchY - grabOffsetY - dragOffsetY;
                    canvas.drawBitmap(dragBitmap, x, y, paint);
                 }
            }
            LogUtils.warn(TAG_DRAG, "------dispatch end" + "--------\n");
    }

    /**
     * Does nothing unless dragging, so the several release paths can all call it. It recycles the
     * bitmap, shows the original view again, posts the end event and stops auto-scroll; dragView
     * itself is kept until clearDragView.
     */
    public void endDrag() {
        LogUtils.info(TAG, "begin end drag :" + dragging);
        if (dragging) {
            dragging = false;            
            if (dragBitmap != null)
                dragBitmap.recycle();
            if (dragView != null) {
                LogUtils.info(TAG, "origin view is visible:" + (dragView.getVisibility() == View.VISIBLE));
                dragView.setVisibility(View.VISIBLE);                
            }
            LogUtils.warn(TAG, "===========================endDrag=============================");
            DragEvent dragEvent = new DragEvent(DragEvent.EVENT_DRAG_END, workspaceIndex);
            BusProvider.getInstance().post(dragEvent);
            removeCallbacks(scrollRunnable);
        }        
    }

    public void clearDragView() {
        dragView = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        final float x = ev.getX();
        final float y = ev.getY();
        boolean ret;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            touchX = x;
            touchY = y;            
            lastDropTarget = null;
            LogUtils.info(TAG, "onInterceptTouchEvent:down x:" + touchX + " y:" + touchY);
            // must in down, can intercept this sequence's event;
            ret = folderController.handleTouchEvent(ev);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // dragStarted is cleared once the drop is made, whether or not a target is found.
            if (dragStarted) {
                dropAt(x, y);
                dragStarted = false;
            }
            // No break follows, so these actions fall into default and return dragging, which
            // endDrag has just cleared.
            endDrag();
        default:
            // While dragging, moves are intercepted so they reach onTouchEvent instead of the
            // children.
            ret = dragging;
            break;
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false outside a drag lets the event go elsewhere.
        if (!dragging) {
            return false;
        }      
        LogUtils.info(TAG, "onTouchEvent" + event.getAction() + " x:" + event.getX() + " y:" + event.getY());
        final int action = event.getActionMasked();     
        final float x = event.getX();
        final float y = event.getY();

        switch (action) {
        case MotionEvent.ACTION_DOWN:            

            touchX = x;
            touchY = y;
            break;
        case MotionEvent.ACTION_UP:
            touchX = x;
            touchY = y;
            // The final position is stored before endDrop so the drop uses the release point.
            endDrop();
            break;
        case MotionEvent.ACTION_MOVE:

            // Until the scale-up animation has produced the bitmap, or after it is recycled, moves
            // are ignored.
            if (dragBitmap == null || dragBitmap.isRecycled())
                return false;
            if (autoScrollEnabled) {
                if (!folderScrolling) {
                    updateVerticalScroll((int) y);
                } else {
                    updateFolderScroll((int) y);
                }
            }
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            final float gx = grabOffsetX;
            final float gy = grabOffsetY;            
            final int oX = dragOffsetX;
            final int oY = dragOffsetY;
            // Rect of the bitmap at the previous finger position, padded by one pixel.
            int dropLeft = (int) (touchX + scrollX - gx - oX);
            int dropTop = (int) (touchY + scrollY - gy - oY);
            final Bitmap b = dragBitmap;
            final int bmpWidth = b.getWidth();            
            final int bmpHeight = b.getHeight();            
            final Rect dragRect = dragBounds;
            dragRect.set(dropLeft - 1, dropTop - 1, dropLeft + bmpWidth + 1, dropTop + bmpHeight + 1);
            touchX = x;
            touchY = y;

            // The rect is widened to the new position, so invalidate(dragRect) repaints both the
            // spot the bitmap leaves and the spot it moves to.
            dropLeft = (int) (scrollX + x - gx - oX);
            dropTop = (int) (scrollY + y - gy - oY);
            dragRect.union(dropLeft - 1, dropTop - 1, dropLeft + bmpWidth + 1, dropTop + bmpHeight + 1);
            final int[] dropCoordinates = dropLocation;
            final DragEventListener dropTarget = findDropTarget((int) x, (int) y, dropCoordinates);
            if (dropTarget != null) {
                LogUtils.info(TAG, "touchevent drop isDropTarget:" + dropTarget.getClass().getSimpleName());
                // A target that was also hit on the previous move gets onDragEnter; a new target
                // makes the previous one get onDragDrop first and then itself gets onDragMove.
                if (lastDropTarget == dropTarget) {
                    dropTarget.onDragEnter(dragSource, dragView, dropCoordinates[0], dropCoordinates[1], (int) grabOffsetX,
                            (int) grabOffsetY, dragData);
                } else {
                    if (lastDropTarget != null) {
                        lastDropTarget.onDragDrop(dragSource, dragView, dropCoordinates[0], dropCoordinates[1],
                                (int) grabOffsetX, (int) grabOffsetY, dragData);
                    }                  
                    // Over an IPullScrollView the source becomes the cell layer, taking the drag
                    // info from the dragged view's own source, and the move goes to the dragged
                    // view, which must be a DragItemView, not to the target.
                    if (dropTarget instanceof IPullScrollView) {
                        DragItemView theDragView = (DragItemView) dragView;
                        dragSource = dragCellLayer;                       
                        dragSource.setDragInfo(theDragView.getDragSource().getDragInfo());
                        theDragView.onDragMove(dragSource, dragView, dropCoordinates[0], dropCoordinates[1],
                                (int) grabOffsetX, (int) grabOffsetY, dragData);
                    } else {                      

                        dropTarget.onDragMove(dragSource, dragView, dropCoordinates[0], dropCoordinates[1],
                                (int) grabOffsetX, (int) grabOffsetY, dragData);
                    }
                }
            } else {
                LogUtils.info(TAG, " touchevent drop isDropTarget is null");
                // Leaving every target still sends onDragDrop to the one just left.
                if (lastDropTarget != null) {
                    lastDropTarget.onDragDrop(dragSource, dragView, dropCoordinates[0], dropCoordinates[1], (int) grabOffsetX,
                            (int) grabOffsetY, dragData);                    
                }
                // With a folder on display and no target under the finger, the folder is switched
                // into drag mode and told to update its data after the drop.
                if (folderController.getIsFolderLayoutDisplay()) {
                    if (!folderController.isInDragMode()) {
                        folderController.setDragEnabled(true);
                    }
                    folderController.setUpdateDataAfterDrop(true);                    
                }                
            }          
            invalidate(dragRect);
            // May store null, so coming back onto the same target later counts as new and gets
            // onDragMove.
            lastDropTarget = dropTarget;
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancel ends the drag without a drop.
            endDrag();
            break;
        }
        return true;
    }    

    private void updateVerticalScroll(int y) {
        
        LogUtils.warn(TAG, "scrollActionLayer:y" + y + " bottom:" + scrollBottomZone);
        // Example with zones 100 and 1820: y = 1850 scrolls down, y = 60 scrolls up when scrollY
        // is at least scrollViewMinTop, and y = 900 stops.
        if (y > scrollBottomZone) {
            setScrollDirection(SCROLL_BOTTOM);
        } else if (cellScrollView.getScrollY() >= scrollViewMinTop && y < scrollTopZone) {            
            setScrollDirection(SCROLL_TOP);
        } else {            
            setScrollDirection(SCROLL_INVALID);
        }
    }

    private void updateFolderScroll(int y) {
        // Example with scrollViewTop 400 and zones 50 and 200: y = 420 gives 20 and scrolls up, y
        // = 650 gives 250 and scrolls down.
        float moveY = (float) y - scrollViewTop;
        if (moveY > scrollBottomZone) {
            setScrollDirection(SCROLL_BOTTOM);
        } else if (moveY < scrollTopZone) {
            setScrollDirection(SCROLL_TOP);            
        } else {
            setScrollDirection(SCROLL_INVALID);
        }
    }

    private void setScrollDirection(int direction) {
        scrollDirection = direction;
        // Only the idle-to-active change posts the runnable; later moves just change the direction
        // it reads on its next tick.
        if (scrollDirection != SCROLL_INVALID) {
            if (scrollState != scrollActiveState) {
                scrollState = scrollActiveState;
                postDelayed(scrollRunnable, initialScrollSpeed);
            }
        } else {
            scrollState = scrollIdleState;
            removeCallbacks(scrollRunnable);
        }
    }

    public class VerticalScrollRunnable implements Runnable {

        @Override
        public void run() {

            // Returns without re-posting, which ends the chain, once the drag is over, when no
            // scroll view is set, or for a HomeScrollView.
            if (!dragging || cellScrollView == null || cellScrollView instanceof HomeScrollView)
                return;
            LogUtils.info(TAG, "verticalScrollRunnable:" + scrollDirection);
            if (scrollDirection == 2) {
                int top = cellScrollView.getScrollY() - scrollSpeed;
                if (folderScrolling) {
                     // Upward scrolling stops at 0 inside a folder and at scrollViewMinTop
                     // elsewhere.
                     if (top <= 0) top = 0;
                } else {
                    if (top <= scrollViewMinTop) {
                        LogUtils.info("tlrk", "mScrollVerTopMini=" + scrollViewMinTop + " mScrollVerTopZone = " + scrollTopZone);
                        top = (int) scrollViewMinTop;
                    }
                }                    
                cellScrollView.scrollTo(0, top);
            } else if (scrollDirection == 3) {
                int bottom = cellScrollView.getScrollY() + scrollSpeed;
                cellScrollView.scrollTo(0, bottom);
                LogUtils.info(TAG, "VerticalScrollRunnable : bottom :" + bottom);
            }
            // Re-posts itself every 20 ms until setScrollDirection or endDrag removes it.
            if (scrollState == scrollActiveState) {
                postDelayed(this, initialScrollSpeed);
            }
        }
    }

    /**
     * Release path from onTouchEvent: stops scrolling, drops once if a drop is still pending, and
     * ends the drag.
     */
    protected void endDrop() {
        LogUtils.warn(TAG, "endDrop");
        if (dragging) {
            removeCallbacks(scrollRunnable);
            if (dragStarted) {
                dropAt(touchX, touchY);
                dragStarted = false;
            }
            endDrag();
        }
    }

    public boolean isPointOnView(View view, int x, int y) {

        boolean isPointOnView = false;
        if (view == null)
            return isPointOnView;

        // Shifts the view's hit rect by its parent's hit rect, i.e. one level up into the
        // grandparent's coordinates. A parent at (10, 20) turns (5, 5, 55, 45) into (15, 25, 65,
        // 65). The parent must be a View.
        View parent = (View) view.getParent();
        Rect parentRect = new Rect();
        parent.getHitRect(parentRect);
        Rect rect = new Rect();
        view.getHitRect(rect);
        rect.left += parentRect.left;
        rect.top += parentRect.top;
        rect.bottom += parentRect.top;
        rect.right += parentRect.left;
        isPointOnView = rect.contains(x, y);
        return isPointOnView;
    }
    //拖拽放下动作的处理

    private boolean dropAt(float x, float y) {
        invalidate();
        boolean isDropTarget = false;
        LogUtils.info(TAG, "begin: drop");
        final int[] dropCoordinates = dropLocation;
        // findDropTarget only returns a target whose onDragEnd already accepted with target-local
        // coordinates and zero grab offsets; below, onDragEnd is asked again with the real grab
        // offsets before onDragStart follows.
        final DragEventListener dropTarget = findDropTarget((int) x, (int) y, dropCoordinates);//找到接收
                                                                                                //target

        if (dropTarget != null) {
            if (dropTarget instanceof DragItemView) {
                LogUtils.info(TAG, "drop:dragItemView");
            } else {
                LogUtils.info(TAG, "drop:cellLayout");
            }
            if (dropTarget.onDragEnd(dragSource, dragView, dropCoordinates[0],
                    dropCoordinates[1], (int) grabOffsetX, (int) grabOffsetY, dragData)) {
                dropTarget.onDragStart(dragSource, dragView, dropCoordinates[0],
                        dropCoordinates[1], (int) grabOffsetX, (int) grabOffsetY, dragData);
                notifyDropTarget(dropTarget, true);
            } else {                
                notifyDropTarget(dropTarget, false);                
            }

            isDropTarget = true;
        } else {  
            LogUtils.info(TAG, " drop the isDropTarget is null:x" + x + " y:" + y);
            // With no folder on display, or one in drag mode, a drop on nothing falls back to the
            // cell layer as source, carrying the current drag info over.
            if (!folderController.getIsFolderLayoutDisplay()
                    || folderController.isInDragMode()) {                                
                LogUtils.info(TAG, " drop  the folder is closed");                                
                if (dragSource != dragCellLayer) {   
                    dragCellLayer.setDragInfo(dragSource.getDragInfo());
                    dragSource = dragCellLayer;
                }
            }
            // Tells the source that no view is under the drop.
            dragSource.setViewDragging(null, false);
        }
        return isDropTarget;
    }

    public void notifyDropTarget(DragEventListener dropTarget, boolean isDropTarget) {
        LogUtils.info(TAG, "begin isDropTarget:" + isDropTarget);
        // For a DragItemView the flag comes from the item's getIsDrop, not from the caller's
        // argument. The target must be a View.
        if (dropTarget instanceof DragItemView) {
            dragSource.setViewDragging((View)dropTarget, ((DragItemView)dropTarget).getIsDrop());
        } else {
            dragSource.setViewDragging((View)dropTarget, isDropTarget);
        }        
    }

    protected DragEventListener findDropTarget(int x, int y, int[] dropCoordinates) {        
        return findDropTargetInGroup(this, x, y, dropCoordinates);
    }

    /**
     * Walks children front to back in reverse order, skipping invisible and ignored ones, and
     * converts the point through this group's scroll into each child's coordinates. Groups are
     * searched first, so the deepest listener wins. A listener under the point that refuses
     * onDragEnd ends the search with null rather than letting views behind it be tried. Example:
     * point y 500, group scrollY 300, child top 700 gives inner y 100.
     */
    private DragEventListener findDropTargetInGroup(ViewGroup group, int x, int y,
            int[] dropCoordinates) {
        final Rect r = hitRect;
        final int count = group.getChildCount();
        final int scrolledX = x + group.getScrollX();
        final int scrolledY = y + group.getScrollY();
        // Iterate in reverse order as views are ordered with the last views
        // being at the front
        for (int i = count - 1; i >= 0; i--) {
            View view = group.getChildAt(i);
            if (view.getVisibility() == VISIBLE && !ignoredViews.contains(view)) {
                view.getHitRect(r);
                if (r.contains(scrolledX, scrolledY)) {
                    LogUtils.info(TAG, "IDropTarget:" + view.getClass().getSimpleName());
                    DragEventListener isDropTarget = null;
                    if (view instanceof ViewGroup) {
                        x = scrolledX - view.getLeft();
                        y = scrolledY - view.getTop();
                        isDropTarget = findDropTargetInGroup((ViewGroup)view, x, y,
                                dropCoordinates);
                    }

                    if (isDropTarget != null) {
                        return isDropTarget;
                    } else {
                        // Only child groups shift the coordinates handed to the target
                        if (view instanceof DragEventListener) {
                            if (((DragEventListener) view).onDragEnd(dragSource, dragView, x, y, 0, 0, dragData)) {
                                // dropCoordinates is written only when a target accepts; on null
                                // the caller's array keeps its earlier values.
                                if (dropCoordinates != null) {
                                    dropCoordinates[0] = x;
                                    dropCoordinates[1] = y;
                                }
                                return (DragEventListener) view;
                            } else {
                                return null;
                            }                            
                        }
                    }
                }
            }
        }
        return null;
    }

    
    
    /**
     * Same front-to-back, deepest-first walk as findDropTargetInGroup, but it ignores ignoredViews
     * and asks no listener, so it returns the deepest DragEventListener under the point.
     */
    public DragEventListener findViewAt(ViewGroup group,int x, int y) {
        final Rect r = hitRect;
        final int count = group.getChildCount();
        x += group.getScrollX();
        y += group.getScrollY();
        // Iterate in reverse order as views are ordered with the last views
        // being at the front
        for (int i = count - 1; i >= 0; i--) {
            View view = group.getChildAt(i);
            if (view.getVisibility() == VISIBLE) {
                view.getHitRect(r);
                if (r.contains(x, y)) {
                    DragEventListener isDropTarget = null;
                    if (view instanceof ViewGroup) {
                        isDropTarget = findViewAt((ViewGroup) view, x - view.getLeft(),
                                y - view.getTop());
                    }

                    if (isDropTarget != null) {
                        return isDropTarget;
                    } else {
                        if (view instanceof DragEventListener) {
                            return (DragEventListener) view;
                        }
                    }
                }
            }
        }
        return null;
    }

    public int getQuickItemCount() {
        // Child count of the cell layer, or 0 when none is set.
        return dragCellLayer != null ? dragCellLayer.getChildCount() : 0;
    }

    public void setDragCellLayer(DragCellLayout cellLayer) {
        dragCellLayer = cellLayer;
    }

    public DragCellLayout getDragCellLayer() {
        return dragCellLayer;
    }

    public boolean isFolderScrolling() {
        return folderScrolling;
    }

    public void setWorkspaceNum(int index) {
        workspaceIndex = index;
    }

    /**
     * Draws the view through its drawing cache with a transparent background, copies it scaled by
     * 1.35 with filtering into dragBitmap, then destroys the cache and restores the view's cache
     * settings.
     */
    private void captureDragBitmap(View v) {

        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);

        // A cache built with a coloured background is discarded so the transparent one is rebuilt.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cache = v.getDrawingCache();

        int originWidth = cache.getWidth();
        int originHeight = cache.getHeight();

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(1.35f, 1.35f);
        dragBitmap = Bitmap.createBitmap(cache, 0, 0, originWidth, originHeight, scaleMatrix, true);

        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);


        // A 100 x 80 view gives a 135 x 108 bitmap and offsets (17, 14) after integer division.
        dragOffsetX = (dragBitmap.getWidth() - originWidth) / 2;
        dragOffsetY = (dragBitmap.getHeight() - originHeight) / 2;

    }

}
