/*
 * Resizes a bitmap to an exact target size: it either scales the bitmap to cover the target and
 * crops the center, or draws it centered on a blank canvas when it is smaller and enlarging is not
 * allowed.
 */
package com.mx.garralia.account.usercenter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.mx.brisarex.log.LogUtils;

public class BitmapUtils {

	private static final String TAG = "Utils";

	/**
	 * Scales and center-crops b to the target size. Without scaleUp, a bitmap smaller
	 * than the target is drawn centered on a new bitmap of the target size instead.
	 */
	public static Bitmap scaleAndCrop(Matrix m, Bitmap b, int targetWidth, int targetHeight, final boolean scaleUp) {
		Bitmap dstBitmap = null;
		int deltaX = b.getWidth() - targetWidth;
		int deltaY = b.getHeight() - targetHeight;

		if (scaleUp || deltaX >= 0 && deltaY >= 0) {
			float bitmapWidth = b.getWidth();
			float bitmapHeight = b.getHeight();

			// cut height or width
			Matrix matrix = null;
			// Scales so the side that would otherwise fall short matches the target. For example,
			// 400x200 into 100x100 gives a scale of 0.5 and a 200x100 bitmap, which is then
			// cropped starting at x = 50.
			if (bitmapWidth / bitmapHeight > (float) targetWidth / targetHeight) {
				float scale = (float) targetHeight / bitmapHeight;
				// Scales from 0.9 to 1 are skipped, and the unscaled bitmap is cropped directly.
				if ((scale < 0.9F) || (scale > 1F)) {
					// The caller's matrix is overwritten.
					m.setScale(scale, scale);
					matrix = m;
				}
			} else {
				float scale = (float) targetWidth / bitmapWidth;
				if ((scale < 0.9F) || (scale > 1F)) {
					m.setScale(scale, scale);
					matrix = m;
				}
			}
			Bitmap scaled = b;
			if (matrix != null) {
				scaled = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			}
			dstBitmap = Bitmap.createBitmap(scaled, Math.max(0, scaled.getWidth() - targetWidth) / 2, Math.max(0, scaled.getHeight() - targetHeight) / 2, targetWidth, targetHeight);
			// Frees only the intermediate bitmap, because createBitmap can return its source
			// unchanged.
			if (scaled != b && scaled != dstBitmap) {
				scaled.recycle();
			}
		} else {
			dstBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dstBitmap);
			int left = Math.max(0, deltaX / 2);
			int top = Math.max(0, deltaY / 2);
			int right = left + Math.min(targetWidth, b.getWidth());
			int bot = top + Math.min(targetHeight, b.getHeight());
			Rect clip = new Rect(left, top, right, bot);
			// For 50x200 into 100x100, the source clip is (0,50,50,150) and it lands at
			// (25,0,75,100), centered horizontally.
			int dstX = (targetWidth - clip.width()) / 2;
			int dstY = (targetHeight - clip.height()) / 2;
			Rect clipDst = new Rect(dstX, dstY, targetWidth - dstX, targetHeight - dstY);
			LogUtils.verbose(TAG, "draw " + clip.toString() + " ==> " + clipDst.toString());
			canvas.drawBitmap(b, clip, clipDst, null);
		}
		return dstBitmap;
	}
}
