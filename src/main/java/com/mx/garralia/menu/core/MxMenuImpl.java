/*
 * Runs a full-screen menu in a popup over a root FrameLayout. The constructor builds a
 * MenuContainer inside an MxPopupWindow, installs a touch delegate on the root, and gets menuView
 * from the subclass through createMenuView. show either attaches menuView directly or slides it in
 * with the enter animator, then dims the activity window to 0.9 and notifies the listener. dismiss
 * runs the exit animator when there is one; otherwise it removes menuView and closes the popup at
 * once. The popup's dismiss listener then restores window alpha to 1.0 and notifies the listener,
 * and all these paths and the touch delegate share the showing flag.
 */
package com.mx.garralia.menu.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.mx.garralia.R;
import com.mx.garralia.core.MxPopupWindow;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

import java.util.ArrayList;

/**
 * 这个类是全屏菜单的具体实现
 */
public abstract class MxMenuImpl {
    protected Context context;
    protected FrameLayout rootView;
    private MenuContainer container;
    private MxPopupWindow popupWindow;
    protected ViewGroup menuView;
    protected MxMenuListener listener;
    private boolean showing; // the menu is showing or not
    private boolean animationDone;
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;

    protected ArrayList<MxMenuItem> items = new ArrayList<MxMenuItem>();
    private boolean pendingFlag = false;

    /**
     * Alpha byte of the black overlay drawn over the container; at 0x00 the overlay is fully
     * transparent.
     */
    private static int overlayAlpha = 0x00;

    protected FrameLayout.LayoutParams layoutParams;

    /**
     * rootView's context must be an Activity, because show and the dismiss listener pass through
     * setWindowAlpha, which casts it.
     */
    public MxMenuImpl(FrameLayout rootView, int width, int maxheight) {
        this.rootView = rootView;
        Rect rect = new Rect();
        rootView.getDrawingRect(rect);
        // MenuTouchDelegate's override doesn't call super, so the drawing rect captured here
        // doesn't decide which touches close the menu.
        this.rootView.setTouchDelegate(new MenuTouchDelegate(rect, rootView));

        context = rootView.getContext();
        container = new MenuContainer(context);
        // The popup height is the screen height minus the tb_height dimension; for example, a 1920
        // px screen and a 144 px dimension give 1776 px.
        int maxHeight = ScreenUtils.getScreenHeight(context)
                - (int) (context.getResources()
                        .getDimension(R.dimen.tb_height));
        popupWindow = new MxPopupWindow(container, width, maxHeight, true);

        // Runs whatever closes the popup. It resets showing, detaches menuView and restores full
        // window opacity, and removeView on a view that is no longer a child leaves the container
        // unchanged.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                container.removeView(menuView);
                showing = false;
                setWindowAlpha(1.0f);
                if (listener != null) {
                    listener.onMenuDismiss();
                }
            }
        });
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // createMenuView runs inside this constructor, so fields that a subclass constructor
        // assigns are not yet set when it is called.
        menuView = createMenuView();
    }

    private void setWindowAlpha(float alpha) {
        // The cast throws ClassCastException if the context is not an Activity; the null check
        // only covers a null context.
        Activity activity = (Activity)context;
        if (activity != null) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.alpha = alpha;
            activity.getWindow().setAttributes(params);
        }
    }
    /**
     * Slides menuView on translationY from the modesetting_move_height dimension down to 0 over
     * 500 ms. x and y are not used, and the logs only report the current heights.
     */
    protected AnimatorSet createEnterAnimator(int x, int y) {
        AnimatorSet animatorSet = null;

        LogUtils.info(
                "sun",
                "mMenuViewsHeight:"
                        + menuView.getLayoutParams().height);
        LogUtils.info("sun", "mMenuPopWinHeight:"
                + popupWindow.getHeight());
        LogUtils
                .info("sun", "mMenuContainerHeight:" + container.getHeight());
        LogUtils.info("sun", "mRootViewHeight:" + rootView.getHeight());

        ObjectAnimator translationY = ObjectAnimator
                .ofFloat(menuView,
                        "translationY",
                        new float[] {
                                context.getResources().getDimension(
                                        R.dimen.modesetting_move_height),
                                0 });
        animatorSet = new AnimatorSet();
        animatorSet.play(translationY);
        animatorSet.setDuration(500);
        return animatorSet;
    }

    protected AnimatorSet createExitAnimator() {
        // Returning null makes dismiss tear the menu down immediately, unless a subclass supplies
        // an animator.
        return null;
    }

    /**
     * The window is dimmed and onMenuShow fires on every call, even when showAnimated returns
     * early because the menu is already showing.
     */
    public void show(boolean isAnimate) {
        if (isAnimate)
            showAnimated(0, 0);
        else
            attachView();
        setWindowAlpha(0.9f);
        if (listener != null)
            listener.onMenuShow();
    }

    private void attachView() {
        refreshItemStates();
        // menuView is detached from any current parent first, because addView throws
        // IllegalStateException for a child that already has one.
        ViewGroup parentView = (ViewGroup) menuView.getParent();
        if (parentView != null) {
            parentView.removeView(menuView);
        }
        container.addView(menuView, layoutParams);
        showing = true;
        showAtLocation(0, 0, 0);
    }

    public void showAnimated(int x, int y) {
        // Does nothing while showing is true, so repeated calls don't add menuView twice.
        if (!showing) {
            refreshItemStates();
            container.addView(menuView, layoutParams);
            if (showAnimator == null)
                showAnimator = createEnterAnimator(x, y);
            if (showAnimator != null) {
                animationDone = false;
                menuView.clearAnimation();
                showAnimator.addListener(new Animator.AnimatorListener() {
                    public void onAnimationStart(Animator animator) {
                    }

                    public void onAnimationEnd(Animator animator) {
                        // The listener removes itself at the end, so replaying the cached animator
                        // doesn't stack listeners. On end, menuView's background is also set to
                        // transparent.
                        animator.removeListener(this);
                        animationDone = true;
                        menuView.setBackgroundResource(R.color.transparent_background);
                    }

                    public void onAnimationCancel(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                showAnimator.start();
            } else
                animationDone = true;

            showAtLocation(0, 0, 0);
            showing = true;
        }
    }

    public void showAtLocation(int gravity, int x, int y) {
        LogUtils.warn("menu", "x: " + x + " y: " + y + " gravity: " + gravity);
        popupWindow.showAtLocation(rootView, gravity, x, y);
    }

    public void dismiss() {
        // With an exit animator, showing stays true and the popup stays open until the animation
        // ends. Without one, the view is removed and the popup closed at once, and the popup's
        // dismiss listener then repeats the cleanup and restores window alpha.
        if (showing) {
            if (hideAnimator == null)
                hideAnimator = createExitAnimator();
            if (hideAnimator != null) {
                animationDone = false;
                menuView.clearAnimation();
                hideAnimator.addListener(new Animator.AnimatorListener() {
                    public void onAnimationStart(Animator animator) {
                        menuView.setBackgroundResource(R.color.transparent_background);
                    }

                    public void onAnimationEnd(Animator animator) {
                        showing = false;
                        animationDone = true;
                        container.removeView(menuView);
                        popupWindow.dismiss();
                    }

                    public void onAnimationCancel(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                hideAnimator.start();
            } else {
                showing = false;
                animationDone = true;
                container.removeView(menuView);
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Reports the flag rather than the popup's own state. It turns true as soon as a show path
     * runs and false when dismissal completes or the dismiss listener fires.
     */
    public boolean isShowing() {
        return showing;
    }

    protected abstract ViewGroup createMenuView();


    public class MenuContainer extends FrameLayout {

        public MenuContainer(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // BACK dismisses on down and up and is consumed. MENU dismisses only on release and
            // returns false, and other keys use the normal dispatch.
            boolean rc = true;

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            	dismiss();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
    				&& event.getAction() == KeyEvent.ACTION_UP) {
    			dismiss();
    			rc = false;
    		} else {
                rc = super.dispatchKeyEvent(event);
            }

            return rc;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            canvas.drawColor(overlayAlpha << 24);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean rc = true;

            int x = (int) ev.getX();
            int y = (int) ev.getY();

            // A down event outside the container's bounds, or an ACTION_OUTSIDE event from the
            // window, dismisses the menu and is consumed.
            if (ev.getAction() == MotionEvent.ACTION_DOWN
                    && (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())) {
            	dismiss();

            }else if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            	dismiss();
            } else {
                rc = super.onTouchEvent(ev);
            }

            return rc;
        }

    }

    class MenuTouchDelegate extends TouchDelegate {

        public MenuTouchDelegate(Rect bounds, View delegateView) {
            super(bounds, delegateView);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Receives the root's touches of every action, not only down. While the menu is
            // showing, a point outside menuView's hit rect dismisses it and consumes the event;
            // otherwise it returns false so the root handles the event normally.
            float x = event.getX();
            float y = event.getY();
            if (showing && !isPointInMenu((int) x, (int) y)) {
                // click the empty area of the view
                dismiss();
                return true;
            }

            return false;
        }

    }

    public boolean isPointInMenu(int x, int y) {
        Rect rect = new Rect();
        // The hit rect is in the coordinates of menuView's parent, the container, and the point is
        // tested against it unconverted.
        menuView.getHitRect(rect);
        return rect.contains(x, y);
    }


    public void addItem(MxMenuItem item) {
        // Duplicates are detected through equals; for MxMenuItemImpl this means the same command
        // id.
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    private void refreshItemStates() {
        // Before each show, every item's views are brought in line with its select state by
        // replaying its selected or unselected resource map.
        for (MxMenuItem item : items) {
            if (item.getSelectState()) {
                item.applySelectedResources();
            } else {
                item.applyUnselectedResources();
            }
        }
    }

    /**
     * onMenuShow follows every call to show, and onMenuDismiss follows every popup dismissal,
     * through the dismiss listener.
     */
    public interface MxMenuListener {
        public void onMenuItemClick(int action, MxMenuItem item);

        public void onMenuDismiss();

        public void onMenuShow();
    }
}
