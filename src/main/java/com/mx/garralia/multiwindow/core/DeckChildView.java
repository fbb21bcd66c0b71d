/*
 * Builds a card in code: a white vertical column holding a header row of icon, one-line title and
 * close button, with the thumbnail filling the height below. The card keeps the item key it shows,
 * whether it is selected (drawn as a bold title), whether it may be dismissed, and the last
 * ItemState applied to it. The close button reaches the dismiss listener only while canDismiss is
 * true, and passes the card itself as the clicked view.
 */
package com.mx.garralia.multiwindow.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One card of the deck: a title row with a close button above the page thumbnail.
 */
public class DeckChildView<T> extends FrameLayout {
	private final TextView titleView;
	private final ImageView iconView;
	private final ImageView closeView;
	private final ImageView thumbnailView;
	/**
	 * Receives a copy of each state passed to applyTransform. The object itself is reused, and
	 * getDeckChildViewTransform hands it out.
	 */
	private final ItemState transform = new ItemState();

	/**
	 * The item this card shows; DeckView compares it with equals to find cards.
	 */
	private T key;
	private boolean selected;
	/**
	 * Starts true. bindData does not change it and only uses it to show or hide the close button.
	 */
	private boolean canDismiss = true;
	private OnClickListener dismissListener;

	public DeckChildView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setBackgroundColor(Color.WHITE);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) (8 * density);
		header.setPadding(pad, pad, pad, pad);
		iconView = new ImageView(context);
		// The icon is a 16dp square, for example 32px at density 2.
		header.addView(iconView, new LinearLayout.LayoutParams((int) (16 * density), (int) (16 * density)));
		titleView = new TextView(context);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		titleView.setPadding(pad, 0, pad, 0);
		// Width 0 with weight 1 gives the title all the space between the icon and the close
		// button, and long titles end in an ellipsis.
		header.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		closeView = new ImageView(context);
		header.addView(closeView, new LinearLayout.LayoutParams((int) (24 * density), (int) (24 * density)));
		column.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		thumbnailView = new ImageView(context);
		thumbnailView.setScaleType(ImageView.ScaleType.FIT_START);
		// Height 0 with weight 1 gives the thumbnail whatever space is left below the header, and
		// FIT_START keeps the image at the top.
		column.addView(thumbnailView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		closeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked when the click happens, because canDismiss can change after this
				// listener is set.
				if (canDismiss && dismissListener != null) {
					dismissListener.onClick(DeckChildView.this);
				}
			}
		});
	}

	/**
	 * Shows item's thumbnail, icon and title; the close button shows only while the card can be
	 * dismissed.
	 */
	public void bindData(T key, Bitmap thumbnail, Bitmap icon, String title, Drawable deleteIcon, boolean selected) {
		this.key = key;
		thumbnailView.setImageBitmap(thumbnail);
		iconView.setImageBitmap(icon);
		iconView.setVisibility(icon != null ? VISIBLE : GONE);
		titleView.setText(title);
		closeView.setImageDrawable(deleteIcon);
		// INVISIBLE keeps the button's space, so the title's width does not change when the button
		// is hidden.
		closeView.setVisibility(canDismiss ? VISIBLE : INVISIBLE);
		setSelectedState(selected);
	}

	/**
	 * Sets only the key and leaves the views alone; DeckView's recycler binding calls this.
	 */
	void setKey(T key) {
		this.key = key;
	}

	public T getAttachedKey() {
		return key;
	}

	public void setCanDismiss(boolean canDismiss) {
		this.canDismiss = canDismiss;
		closeView.setVisibility(canDismiss ? VISIBLE : INVISIBLE);
	}

	public boolean canDismiss() {
		return canDismiss;
	}

	void setOnDismissListener(OnClickListener listener) {
		this.dismissListener = listener;
	}

	public void setSelectedState(boolean selected) {
		this.selected = selected;
		titleView.setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
	}

	public boolean getSelectedState() {
		return selected;
	}

	public ItemState getDeckChildViewTransform() {
		return transform;
	}

	/**
	 * Copies the fields rather than keeping the given object. Only scale and translation reach the
	 * view; rect, alpha and visible are just stored.
	 */
	void applyTransform(ItemState state) {
		transform.rect.set(state.rect);
		transform.scale = state.scale;
		transform.translationX = state.translationX;
		transform.translationY = state.translationY;
		transform.alpha = state.alpha;
		transform.visible = state.visible;
		setScaleX(state.scale);
		setScaleY(state.scale);
		setTranslationX(state.translationX);
		setTranslationY(state.translationY);
	}
}
