package com.mx.brisarex.image.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.mx.brisarex.image.ImageUtils;

/**
 * Rounds the image's corners with the given radius in pixels.
 */
public class CornerTransformation extends BitmapTransformation {
	private final int radius;

	public CornerTransformation(Context context, int radius) {
		super(context);
		this.radius = radius;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		return ImageUtils.roundedFromBitmapOrDrawable(toTransform, null, radius,
				toTransform.getWidth(), toTransform.getHeight());
	}

	@Override
	public String getId() {
		// The radius is part of the id so Glide caches each radius separately.
		return "com.mx.brisarex.image.transform.CornerTransformation." + radius;
	}
}
