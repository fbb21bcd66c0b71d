/*
 * Shows one client view at a time in a full-size FrameLayout. It swaps the child when a different
 * view is shown and reruns the activation callbacks when the same one is shown again. Its inner
 * layout watches touches without consuming them: it remembers the last touch-down point to place
 * context menus and, when auto-fullscreen is on, reports vertical drags to a Callback. A
 * TouchInterceptor can take whole touch events before the layout sees them.
 */
package com.mx.garralia.web.core;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.menu.MxContextMenu;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.reflect.Reflect;

import hugo.weaving.DebugLog;

public class MxClientViewContainer implements ClientViewHost {
    private final static String LOGTAG = "MxClientViewContainer";
    /**
     * One shared params object that makes the shown view fill the container.
     */
    private final static FrameLayout.LayoutParams matchParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);


    private ContainerLayout container = null;
    private TouchInterceptor touchInterceptor = null;

    public interface TouchInterceptor {
        public boolean onInterceptTouch(MotionEvent ev);
    }

    public interface Callback {
        public void onBeginDrag();

        public void onDrag(float ty);

        public void onEndDrag();
    }

    public void setTouchInterceptor(MxClientViewContainer.TouchInterceptor interceptor) {
        touchInterceptor = interceptor;
    }

    public void setDragCallback(MxClientViewContainer.Callback callback) {
        container.setDragCallback(callback);
    }

    public MxClientViewContainer(Activity activity) {
        container = new ContainerLayout(activity);
    }

    @Override
    @DebugLog
    public void showClientView(ClientView clientView) {
        // Child 0 is compared by its getView result, so showing the view that is already shown
        // keeps it attached.
        View old = container.getChildAt(0);
        if (old == null || !(old instanceof ClientView)
                || clientView.getView() != ((ClientView)old).getView()) {
            container.removeAllViews();
            View newView = clientView.getView();
            ViewParent oldParent = newView.getParent();
            // The view is detached from any previous parent first, because adding a child that
            // still has a parent throws. removeViewInLayout does so without requesting a layout
            // pass on that old parent.
            if (oldParent != null) {
                ((ViewGroup)oldParent).removeViewInLayout(newView);
            }
            container.addView(newView, matchParams);
        } else {
            ClientView oldView = (ClientView)old;
            // No attach happens in this branch, so onAttachedToWindow will not trigger onActive,
            // and both callbacks are called directly.
            oldView.onActive();
            oldView.afterActive();
        }
        // Focus moves to the shown view so that key events reach it.
        clientView.getView().requestFocus();
    }

    @Override
    public View getView() {
        return container;
    }

    /**
     * Inner class so that its touch handling can reach the outer touchInterceptor.
     */
    class ContainerLayout extends FrameLayout {
        /**
         * Created on first use and cleared for each later request.
         */
        MxContextMenu contextMenu;
        ContextMenu.ContextMenuInfo contextMenuInfo = null;
        /**
         * Default menu source for children that do not build their own menu; when null, the
         * platform menu is used.
         */
        MxContextMenu.MxContextMenuListener menuCreator;

        /**
         * Raw screen position of the last touch-down, where the custom menu is placed.
         */
        private int lastTouchX ;
        private int lastTouchY ;

        @Override
        public boolean showContextMenuForChild(View originalView) {
            LogUtils.verbose("showContext", "call mxMainFrame showContextMenuForChild; originalView=" + originalView);
            // Cleared so that info from an earlier menu is not passed on with this one.
            contextMenuInfo = null;

            if (contextMenu == null) {
                int px = (int)getResources().getDimension(R.dimen.context_menu_width);
                contextMenu = new MxContextMenu(this, menuCreator, px, ViewGroup.LayoutParams.WRAP_CONTENT) {
                    @Override
                    protected void onItemSelected(MxMenuItem item) {
                        listener.onMxMenuItemClick(item, ContainerLayout.this.contextMenuInfo);
                    }
                };
            } else
                contextMenu.clear();

            boolean show = false;

            // EditText children get the standard platform context menu.
            if (originalView instanceof EditText) {
                show = super.showContextMenuForChild(originalView);
            } else {
                if (originalView instanceof MxContextMenu.MxContextMenuListener) {
                    MxContextMenu.MxContextMenuListener listener = (MxContextMenu.MxContextMenuListener)originalView;
                    contextMenu.setListener(listener);

                    // getContextMenuInfo is a protected View method, so it is called through
                    // reflection.
                    contextMenuInfo = (ContextMenu.ContextMenuInfo)Reflect
                            .wrap(originalView).invoke("getContextMenuInfo").get();
                    show = listener.onCreateMxContextMenu(contextMenu, originalView, contextMenuInfo);

                } else if (menuCreator != null) {
                    contextMenu.setListener(menuCreator);

                    show = menuCreator.onCreateMxContextMenu(contextMenu, originalView, null);
                }
                // The menu opens at the last touch-down point. When no menu was built, the
                // platform handling runs instead.
                if (show) {
                    contextMenu.show(Gravity.LEFT | Gravity.TOP, lastTouchX, lastTouchY);
                } else
                    show = super.showContextMenuForChild(originalView);
            }

            return show;
        }

        public ContainerLayout(Context context) {
            super(context);
            initTouchSlop();
        }

        private float pagingTouchSlop;
        private float touchSlop;

        Callback dragCallback;

        private void initTouchSlop() {
            ViewConfiguration vc = ViewConfiguration.get(getContext());
            // Scaled for screen density; a vertical move must exceed this before it counts as a
            // drag.
            pagingTouchSlop = vc.getScaledPagingTouchSlop();
            touchSlop = vc.getScaledTouchSlop();
        }

        public void setDragCallback(Callback cb) {
            dragCallback = cb;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // An interceptor that returns true consumes the event whole, so neither the children
            // nor onInterceptTouchEvent see it.
            if (touchInterceptor == null || !touchInterceptor.onInterceptTouch(ev))
                return super.dispatchTouchEvent(ev);
            return true;
        }

        private boolean dragging;
        private float lastDragY;

        private float getRawTouchY(MotionEvent ev) {
            // Screen coordinates rather than view-relative ones, so the value does not change when
            // this layout moves.
            return ev.getRawY();
        }

        /**
         * Always returns false, so children still get every event and this method only observes.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            float rawy;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = false;
                    lastDragY = getRawTouchY(ev);
                    if (dragCallback != null)
                        dragCallback.onBeginDrag();

                    lastTouchX = (int)ev.getRawX();
                    lastTouchY = (int)ev.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragCallback != null)
                        dragCallback.onEndDrag();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (BrowserSettings.getInstance().autoFullscreen) {
                        rawy = getRawTouchY(ev);
                        // lastDragY moves only after a reported drag, so small moves add up. With
                        // a slop of 16 and lastDragY 500, a move to 510 gives dy 10 and nothing
                        // happens, while a move to 520 gives dy 20, reports onDrag(20) and sets
                        // lastDragY to 520. Upward moves give negative dy.
                        float dy = rawy - lastDragY;
                        if (Math.abs(dy) > pagingTouchSlop) {
                            dragging = true;
                            if (dragCallback != null)
                                dragCallback.onDrag(dy);
                            lastDragY = rawy;
                        }
                    }
                    break;
                default:
            }
            return false;

        }
    }
}
