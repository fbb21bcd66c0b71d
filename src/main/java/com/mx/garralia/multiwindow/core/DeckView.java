/*
 * Keeps one DeckChildView per callback item, drawn from a ViewRecycler and returned to it, and
 * positions the cards with DeckLayout from a single horizontal scroll value. Each layout rebinds
 * children to callback.getItems() when needsRebind is set, then places every card at the stack
 * rect and applies its translation and scale. A touch becomes either a horizontal drag that
 * scrolls and snaps to a card, or an upward drag on a dismissable card. OverScroller drives
 * snapping through computeScroll.
 */
package com.mx.garralia.multiwindow.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The multi-window deck: one card per item of {@link Callback#getItems()}, in an overlapping
 * horizontal row that scrolls sideways. Tapping a card selects it; swiping it up or tapping its
 * close button dismisses it.
 */
public class DeckView<T> extends ViewGroup {
	public interface Callback<T> {
		void onItemClick(T item);

		/** The card now shows item; load its thumbnail into the referenced view. */
		void attachItem(WeakReference<DeckChildView<T>> reference, T item);

		void onItemDismissed(T item);

		void detachItem(T item);

		ArrayList<T> getItems();

		void onNoViewsToDeck();

		void onLayoutCompleted();

		void onDragStarted();

		void onDragEnded();
	}

	private Callback<T> callback;
	private final DeckLayout<T> algorithm;
	private final ViewRecycler<DeckChildView<T>, T> recycler;
	private final OverScroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;

	/**
	 * Horizontal scroll in pixels. setScroll clamps it to 0 through getMaxScroll(), and bindItems
	 * lowers it when the list shrinks.
	 */
	private float scrollX = 0;
	/**
	 * -1 means no jump is pending; onLayout consumes any other value.
	 */
	private int pendingScrollIndex = -1;
	/**
	 * When true, the next onLayout calls bindItems.
	 */
	private boolean needsRebind = true;
	/**
	 * Makes onLayoutCompleted fire once after construction and once after each reset.
	 */
	private boolean layoutReported = false;

	private VelocityTracker velocityTracker;
	private float downX, downY, lastX;
	/**
	 * At most one of these is set per gesture, once the movement passes the touch slop.
	 */
	private boolean draggingX, draggingY;
	private DeckChildView<T> touchedChild;

	public DeckView(Context context) {
		super(context);
		LayoutHost host = LayoutHost.getInstance();
		// If nothing has initialised LayoutHost yet, it is initialised here from this context.
		if (host == null) {
			LayoutHost.init(context);
			host = LayoutHost.getInstance();
		}
		algorithm = new DeckLayout<>(host);
		scroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		recycler = new ViewRecycler<>(context, new ViewRecycler.Callback<DeckChildView<T>, T>() {
			@Override
			public DeckChildView<T> create(Context context) {
				return new DeckChildView<>(context);
			}

			@Override
			public void bind(DeckChildView<T> view, T model, boolean firstBind) {
				// Only the key is set here; the card's content is loaded by callback.attachItem
				// once the card has been added.
				view.setKey(model);
			}

			@Override
			public void onRecycle(DeckChildView<T> view, boolean clearBkg) {
				// Clears the card and undoes what a dismissal leaves behind (fade, upward offset),
				// so a reused card starts clean.
				view.bindData(null, null, null, null, null, false);
				view.animate().cancel();
				view.setAlpha(1f);
				view.setTranslationY(0);
			}

			@Override
			public boolean matches(DeckChildView<T> view, T model) {
				// A card matches an item when its key equals it; a card without a key matches
				// nothing.
				return view.getAttachedKey() != null && view.getAttachedKey().equals(model);
			}
		});
	}

	public void setCallback(Callback<T> callback) {
		this.callback = callback;
		needsRebind = true;
		requestLayout();
	}

	public DeckLayout<T> getStackAlgorithm() {
		return algorithm;
	}

	@SuppressWarnings("unchecked")
	public DeckChildView<T> findChildView(T item) {
		for (int i = 0; i < getChildCount(); i++) {
			DeckChildView<T> child = (DeckChildView<T>) getChildAt(i);
			if (child.getAttachedKey() != null && child.getAttachedKey().equals(item)) {
				return child;
			}
		}
		return null;
	}

	/** Scrolls there on the next layout. */
	public void setScrollToChildIndex(int index) {
		pendingScrollIndex = index;
		requestLayout();
	}

	/** Scrolls smoothly to the card at index. */
	public void scrollToChild(int index) {
		// The target is clamped to the valid scroll range, and the move lasts 250ms from the
		// current scroll.
		int target = algorithm.getScrollForIndex(index);
		scroller.forceFinished(true);
		scroller.startScroll((int) scrollX, 0, target - (int) scrollX, 0, 250);
		// computeScroll then advances the scroll on each frame.
		postInvalidateOnAnimation();
	}

	public int getCurrentChildIndex() {
		return algorithm.getIndexForScroll(scrollX);
	}

	/** Drops every card; they are rebuilt from the callback's items on the next layout. */
	@SuppressWarnings("unchecked")
	public void reset() {
		// Walks backwards so removing a child does not shift the children still to be visited.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			DeckChildView<T> child = (DeckChildView<T>) getChildAt(i);
			if (callback != null && child.getAttachedKey() != null) {
				callback.detachItem(child.getAttachedKey());
			}
			removeViewAt(i);
			recycler.recycle(child, true);
		}
		scroller.forceFinished(true);
		scrollX = 0;
		needsRebind = true;
		layoutReported = false;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// The stack rect is recomputed here so every card can be measured to exactly its size.
		algorithm.computeRects(width, height);
		int cw = MeasureSpec.makeMeasureSpec(algorithm.getStackRect().width(), MeasureSpec.EXACTLY);
		int ch = MeasureSpec.makeMeasureSpec(algorithm.getStackRect().height(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cw, ch);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		algorithm.computeRects(r - l, b - t);
		if (needsRebind) {
			// Binding may add children that have not been measured yet.
			bindItems();
			// children added during layout need measuring before they are placed
			measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
		}
		if (pendingScrollIndex >= 0) {
			// Applied after binding, so the scroll range reflects the new number of items.
			scrollX = algorithm.getScrollForIndex(pendingScrollIndex);
			pendingScrollIndex = -1;
		}
		int left = algorithm.getStackRect().left;
		int top = algorithm.getStackRect().top;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every card is laid out at the same stack-rect position; only the translation set by
			// applyLayout spreads them apart.
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		applyLayout();
		// Reported on the first layout with at least one card.
		if (!layoutReported && callback != null && getChildCount() > 0) {
			layoutReported = true;
			callback.onLayoutCompleted();
		}
	}

	/** Brings the children in line with the callback's items. */
	@SuppressWarnings("unchecked")
	private void bindItems() {
		needsRebind = false;
		if (callback == null) {
			return;
		}
		ArrayList<T> items = callback.getItems();
		if (items == null) {
			items = new ArrayList<>();
		}
		algorithm.updateItems(items);
		// First, cards whose item is gone are removed, detached from the callback and recycled,
		// going backwards so indices stay valid.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			DeckChildView<T> child = (DeckChildView<T>) getChildAt(i);
			if (!items.contains(child.getAttachedKey())) {
				// The InLayout variants avoid asking for another layout while this one is running.
				removeViewInLayout(child);
				callback.detachItem(child.getAttachedKey());
				recycler.recycle(child, true);
			}
		}
		// Then each item gets its card at the child index equal to its list index, so later cards
		// are drawn on top.
		for (int i = 0; i < items.size(); i++) {
			final T item = items.get(i);
			DeckChildView<T> child = findChildView(item);
			if (child == null) {
				child = recycler.obtain(item, item);
				final DeckChildView<T> card = child;
				// The listeners read the card's key when clicked, so they follow whatever item the
				// card holds at that moment.
				card.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.onItemClick(card.getAttachedKey());
						}
					}
				});
				card.setOnDismissListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissChild(card);
					}
				});
				addViewInLayout(child, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
				callback.attachItem(new WeakReference<>(child), item);
			} else if (indexOfChild(child) != i) {
				removeViewInLayout(child);
				addViewInLayout(child, i, child.getLayoutParams(), true);
			}
		}
		// Removing items can shrink the range; for example, going from three cards to two with
		// step 480 lowers the maximum from 960 to 480.
		if (scrollX > algorithm.getMaxScroll()) {
			scrollX = algorithm.getMaxScroll();
		}
		// Called after the rebind, when there is nothing left to show.
		if (items.isEmpty()) {
			callback.onNoViewsToDeck();
		}
	}

	@SuppressWarnings("unchecked")
	private void applyLayout() {
		for (int i = 0; i < getChildCount(); i++) {
			DeckChildView<T> child = (DeckChildView<T>) getChildAt(i);
			ItemState state = algorithm.computeLayoutFor(child.getAttachedKey(), scrollX, null, null);
			// The card's current vertical offset from a drag or animation replaces the layout's Y
			// value.
			state.translationY = child.getTranslationY();
			child.applyTransform(state);
		}
	}

	private void setScroll(float x) {
		// Clamps to the valid range; for example, dragging past the first card stops at 0.
		scrollX = Math.max(0, Math.min(algorithm.getMaxScroll(), x));
		applyLayout();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			setScroll(scroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	/** Slides the card up and out, then tells the callback and closes the gap. */
	void dismissChild(final DeckChildView<T> child) {
		if (!child.canDismiss()) {
			return;
		}
		// Slides the card up by the deck's height while fading it out over 200ms.
		child.animate().translationY(-getHeight()).alpha(0).setDuration(200)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The listener is cleared so later animations on this card, such as a snap
						// back, do not run it again.
						child.animate().setListener(null);
						T item = child.getAttachedKey();
						if (callback != null) {
							callback.onItemDismissed(item);
						}
						// The rebind removes the card only if the callback has dropped the item
						// from getItems.
						needsRebind = true;
						requestLayout();
					}
				}).start();
	}

	@SuppressWarnings("unchecked")
	private DeckChildView<T> childAt(float x, float y) {
		// the later card lies on top
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			// The visible edge of a scaled card: with width 400, pivot 200 and scale 0.8, it lies
			// 40 pixels right of its left plus translation.
			float left = child.getLeft() + child.getTranslationX() + child.getPivotX() * (1 - child.getScaleX());
			float top = child.getTop() + child.getTranslationY() + child.getPivotY() * (1 - child.getScaleY());
			if (x >= left && x < left + child.getWidth() * child.getScaleX()
					&& y >= top && y < top + child.getHeight() * child.getScaleY()) {
				return (DeckChildView<T>) child;
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = ev.getY();
				draggingX = draggingY = false;
				touchedChild = childAt(ev.getX(), ev.getY());
				if (!scroller.isFinished()) {
					scroller.forceFinished(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				// Horizontal wins when the move is past the slop and larger than the vertical
				// move. An upward move past the slop that is mostly vertical, starting on a
				// dismissable card, begins a dismiss drag.
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					draggingX = true;
				} else if (-dy > touchSlop && Math.abs(dy) > Math.abs(dx) && touchedChild != null
						&& touchedChild.canDismiss()) {
					draggingY = true;
				}
				if (draggingX || draggingY) {
					lastX = ev.getX();
					if (callback != null) {
						callback.onDragStarted();
					}
					// Returning true takes the gesture away from the cards.
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = ev.getY();
				touchedChild = childAt(ev.getX(), ev.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				// When a gesture reaches here without having been intercepted, the same slop test
				// is run here.
				if (!draggingX && !draggingY) {
					onInterceptTouchEvent(ev);
				}
				if (draggingX) {
					// Moving the finger right lowers the scroll, which brings earlier cards into
					// view.
					setScroll(scrollX - (ev.getX() - lastX));
					lastX = ev.getX();
				} else if (draggingY && touchedChild != null) {
					// Only upward offsets are applied; downward movement stays at 0.
					touchedChild.setTranslationY(Math.min(0, ev.getY() - downY));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.computeCurrentVelocity(1000);
				if (draggingX) {
					int vx = (int) velocityTracker.getXVelocity();
					if (Math.abs(vx) > minFlingVelocity) {
						// Projects a quarter second of fling: vx of -2000 px/s adds 500 to the
						// scroll, and the deck then snaps to the card nearest that point.
						int index = algorithm.getIndexForScroll(scrollX - vx / 4f);
						scrollToChild(index);
					} else {
						// A slow release snaps to the nearest card.
						scrollToChild(getCurrentChildIndex());
					}
				} else if (draggingY && touchedChild != null) {
					float vy = velocityTracker.getYVelocity();
					// Dismisses when the card has been dragged up more than a third of its height,
					// or flung upward faster than four times the minimum fling velocity.
					if (-touchedChild.getTranslationY() > touchedChild.getHeight() / 3f || -vy > minFlingVelocity * 4) {
						dismissChild(touchedChild);
					} else {
						touchedChild.animate().translationY(0).setDuration(150).start();
					}
				}
				if ((draggingX || draggingY) && callback != null) {
					callback.onDragEnded();
				}
				draggingX = draggingY = false;
				touchedChild = null;
				// The tracker is released at the end of each gesture and obtained again on the
				// next event.
				velocityTracker.recycle();
				velocityTracker = null;
				return true;
			default:
				return true;
		}
	}
}
