package com.mx.brisarex.image.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.mx.brisarex.image.ImageUtils;

/**
 * Crops the image to a centred circle.
 */
public class CircleTransformation extends BitmapTransformation {

	public CircleTransformation(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		return ImageUtils.toCircle(toTransform);
	}

	@Override
	public String getId() {
		return "com.mx.brisarex.image.transform.CircleTransformation";
	}
}
