package com.mx.garralia.multiwindow.core;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * An view recycle which maintain an view cache queue.
 */
public class ViewRecycler<V, T> {
	/**
	 * Interface used by view recycle to create / bind / recycle views.
	 */
	public interface Callback<V, T> {
		/**
		 * create the view.
		 */
		V create(Context context);

		/**
		 * bind view.
		 */
		void bind(V view, T model, boolean firstBind);

		/**
		 * called before view is recycle.
		 */
		void onRecycle(V view, boolean clearBkg);

		/**
		 * check if t matches v.
		 */
		boolean matches(V v, T t);
	}

	Context context;
	Callback<V, T> callback;
	LinkedList<V> recycledViews = new LinkedList<>();

	public ViewRecycler(Context c, Callback<V, T> cb) {
		context = c;
		callback = cb;
	}

	/**
	 * Recycled views go to the front, so the fallback in obtain reuses the most recently recycled
	 * one.
	 */
	void recycle(V v, boolean clearBkg) {
		callback.onRecycle(v, clearBkg);
		recycledViews.addFirst(v);
	}

	/**
	 * Prefers a recycled view that matches name, then any recycled view, then a new one. The view
	 * is always bound to target, and firstBind is true only for a newly created view.
	 */
	V obtain(T name, T target) {
		boolean first = false;
		V view = null;

		if (!recycledViews.isEmpty()) {
			Iterator<V> it = recycledViews.iterator();
			while (it.hasNext()) {
				V v = it.next();
				if (callback.matches(v, name)) {
					it.remove();
					view = v;
					break;
				}
			}
		}

		if (view == null && !recycledViews.isEmpty()) {
			view = recycledViews.removeFirst();
		}

		if (view == null) {
			view = callback.create(context);
			first = true;
		}

		callback.bind(view, target, first);
		return view;
	}

	Iterator<V> viewIterator() {
		return recycledViews != null ? recycledViews.iterator() : null;
	}

	void clear() {
		if (recycledViews != null) {
			recycledViews.clear();
		}
	}
}
