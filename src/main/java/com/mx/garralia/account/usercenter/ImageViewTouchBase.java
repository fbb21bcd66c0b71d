/*
 * Base view for a bitmap that can be zoomed and panned, built on a matrix-scaled ImageView. The
 * displayed transform is the base matrix, which fits the bitmap inside the view without enlarging
 * it, followed by the supplementary matrix, which holds the user's zoom and pan. Bitmaps arrive
 * through setImageBitmapResetBase, which waits until the view has a width and recycles the bitmaps
 * it replaces. Zooming is clamped to a limit derived from the bitmap and view sizes, and the image
 * is re-centred afterwards; subclasses drive this through zoomTo, zoomToPoint, animateZoom and the
 * pan methods.
 */
package com.mx.garralia.account.usercenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public abstract class ImageViewTouchBase extends ImageView
{
	@SuppressWarnings("unused")
	private static final String TAG = "ImageViewTouchBase";
	// This is the base transformation which is used to show the image
	// initially.  The current computation for this shows the image in
	// it's entirety, letterboxing as needed.  One could choose to
	// show the image as cropped instead.
	//
	// This matrix is recomputed when we go from the thumbnail image to
	// the full size image.
	protected Matrix				mBaseMatrix;

	// This is the supplementary transformation which reflects what
	// the user has done in terms of zooming and panning.
	//
	// This matrix remains the same when we go from the thumbnail image
	// to the full size image.
	protected Matrix				mSuppMatrix;

	// This is the final matrix which is computed as the concatentation
	// of the base matrix and the supplementary matrix.
	private Matrix					mDisplayMatrix;

	// Temporary buffer used for getting the values out of a matrix.
	private float[] 				mMatrixValues;

	private final boolean			mDisabled;
	protected boolean				mZoomed;
	protected Bitmap				mBaseBitmap;
	protected Bitmap				mPerfectFitBitmap;
	private Bitmap					mZoomBitmap;
	protected boolean				mResetBase;
	protected Paint					mPaint;

	/**
	 * View size captured in onLayout; it stays -1 until the first layout, and getMaxZoom and the
	 * perfect-fit path use it.
	 */
	int								mThisWidth	= -1;
	int								mThisHeight = -1;

	float							mMaxZoom;

	// Constants for zooming
	static final float				sScaleRate	= 1.25F;
	// Constants for panning
	static final float				sPanRate	= 7;
	static boolean					sFlag		= false;

	protected Handler				mHandler	= new Handler();
	/**
	 * Holds at most one setImageBitmapResetBase call made before layout; a newer call replaces an
	 * older one.
	 */
	private Runnable				mPendingRunnable = null;
	
	// The current bitmap being displayed.
	protected Bitmap 				mBitmap;


	public ImageViewTouchBase(Context context)
	{
		super(context);
		mDisabled = false;
		mBaseMatrix = new Matrix();
		mSuppMatrix = new Matrix();
		mDisplayMatrix = new Matrix();
		mMatrixValues = new float[9];
		mPaint = new Paint();

		init();
	}

	public ImageViewTouchBase(Context context,
			AttributeSet attrs)
	{
		super(context, attrs);
		mDisabled = false;
		mBaseMatrix = new Matrix();
		mSuppMatrix = new Matrix();
		mDisplayMatrix = new Matrix();
		mMatrixValues = new float[9];
		mPaint = new Paint();

		init();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		mThisWidth = right - left;
		mThisHeight = bottom - top;
		// The pending runnable is cleared before it runs, so if the width is still zero the call
		// can park itself again.
		Runnable r = mPendingRunnable;
		if (r != null)
		{
			mPendingRunnable = null;
			r.run();
		}
		// Every layout refits the base matrix to the new size and leaves the supplementary matrix
		// alone, so the user's zoom and pan survive a resize.
		if (mBitmap != null)
		{
			computeBaseMatrix(mBitmap, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		boolean ret;
	    switch (keyCode) 
	    {
	    	case KeyEvent.KEYCODE_BACK:
	    		// Back first undoes a zoom: above scale 1 it returns to the base fit and consumes
	    		// the key, and only at or below 1 does the press reach ImageView.
	    		if (getScale() > 1.0F) 
	    		{
	    			zoomTo(1.0f); 
	    			ret = true; 
	    		} 
	    		else
	    		{
	    			ret = super.onKeyDown(keyCode, event); 
	    		}
	            break;
	        default:
	        	ret = super.onKeyDown(keyCode, event); 
	            break;
	    }
	    
	    return ret;
	}

	private static void mapMatrixPoints(Matrix matrix, float[] points)
	{
		matrix.mapPoints(points);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		// The one-argument overload always throws, so callers go through setImageBitmap(bitmap,
		// resetBase), which also records mBitmap and mResetBase.
		throw new NullPointerException();
	}

	public void setImageBitmap(Bitmap bitmap, boolean resetBase) {
		super.setImageBitmap(bitmap);
        Drawable d = getDrawable();
        if (d != null) {
            d.setDither(true);
        }
        mBitmap = bitmap;
        mResetBase = resetBase;
	}

	protected boolean isPerfectFitEnabled()
	{
		return false;
	}

	public void clearBitmaps()
	{
		if (mZoomBitmap != null)
		{
			mZoomBitmap.recycle();
			mZoomBitmap = null;
		}
		
		if (mBaseBitmap != null)
		{
			mBaseBitmap.recycle();
			mBaseBitmap = null;
		}
		setImageBitmap(null, true);
	}
	
	public void clear()
	{
		mBitmap = null;
		clearBitmaps();
	}
	
	public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp, final boolean resetBase)
	{
		// mPerfectFitBitmap is the canvas target that the perfect-fit path draws into, so it
		// cannot also be the source.
		if (bitmap != null && bitmap == mPerfectFitBitmap)
			throw new IllegalArgumentException("bitmap must not be mPerfectFitBitmap");

		int width = getWidth();
		int height = getHeight();

        // Before layout the width is zero, so the call is parked and replayed from onLayout.
        if (width <= 0) {
            mPendingRunnable = new Runnable() {
                public void run() {
                    setImageBitmapResetBase(bitmap, resetSupp, resetBase);
                }
            };
            return;
        }

        // A new base bitmap recycles the previous base and any separate zoom bitmap; a new zoom
        // bitmap recycles only the previous zoom bitmap. Passing a bitmap the view already holds
        // skips recycling, but a bitmap that has been replaced is recycled and must not be used
        // again.
        if (resetBase && mBaseBitmap != bitmap)
        {
        	if (mBaseBitmap != null)
        		mBaseBitmap.recycle();
        	mBaseBitmap = bitmap;
        	if (mZoomBitmap != null && mZoomBitmap != bitmap)
        		mZoomBitmap.recycle();
        	mZoomBitmap = null;
        }
        else if (!resetBase && mZoomBitmap != bitmap)
        {
        	if (mZoomBitmap != null)
        		mZoomBitmap.recycle();
        	mZoomBitmap = bitmap;
        }
        
        
        
        mResetBase = resetBase;
        
        if (bitmap != null)
        {
        	// On the default path the base matrix does the fitting; subclasses that enable perfect
        	// fit get a view-sized bitmap drawn in advance instead.
        	if (!isPerfectFitEnabled())
    		{
    			setScaleType(ImageView.ScaleType.MATRIX);
    			computeBaseMatrix(bitmap, mBaseMatrix);
    			setImageBitmap(bitmap,resetBase);
    		}
    		else
    		{
    			Matrix m = new Matrix();
    			computeBaseMatrix(bitmap, m);
    			// The view-sized RGB_565 buffer is reused unless the view size has changed since
    			// it was made.
    			if (mPerfectFitBitmap == null ||
    				mPerfectFitBitmap.getWidth() != mThisWidth ||
    				mPerfectFitBitmap.getHeight() != mThisHeight) {
    				if (mPerfectFitBitmap != null)
    					mPerfectFitBitmap.recycle();
    				mPerfectFitBitmap = Bitmap.createBitmap(mThisWidth, mThisHeight,
    						Bitmap.Config.RGB_565);
    			}
    			
    			Canvas canvas = new Canvas(mPerfectFitBitmap);
    			canvas.drawColor(0xFF000000);
    	
    			@SuppressWarnings("SuspiciousNameCombination") int bitmapWidth = bitmap.getWidth();
    			@SuppressWarnings("SuspiciousNameCombination") int bitmapHeight = bitmap.getHeight();
    			float scaleX = Math.min((float)width / (float)bitmapWidth, 1.0f);
    			float scaleY = Math.min((float)height / (float)bitmapHeight, 1.0f);
    			int leftMargin;
    			int topMargin;
    	
    			// The margins use the smaller scale so the whole bitmap fits. For a 1000x500 view
    			// and a 2000x500 bitmap, scaleX is 0.5 and scaleY is 1, so scaleX is used:
    			// leftMargin is 0, topMargin is (500 - 250) * 0.5 = 125, and the bitmap is drawn
    			// into 0,125 to 1000,375.
    			if (scaleX > scaleY)
    			{
    				leftMargin = (int)((width - bitmapWidth * scaleY) * 0.5f);
    				topMargin = (int)((height - bitmapHeight * scaleY) * 0.5f);
    			}
    			else
    			{
    				leftMargin = (int)((width - bitmapWidth * scaleX) * 0.5f);
    				topMargin = (int)((height - bitmapHeight * scaleX) * 0.5f);
    			}
    				
    			Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
    			Rect dest = new Rect(leftMargin, topMargin,
    					mThisWidth - leftMargin,
    					mThisHeight - topMargin);
    			canvas.drawBitmap(bitmap, src, dest, mPaint);
    			setImageBitmap(mPerfectFitBitmap, resetBase);
    			setScaleType(ImageView.ScaleType.MATRIX);
    			setImageMatrix(null);
    		}
        }
        else
        {
        	mBaseMatrix.reset();
        	setImageBitmap(null, resetBase);
        }


        
        // Passing false for resetSupp keeps the user's zoom and pan; onZoom relies on this to swap
        // bitmaps without a jump.
        if (resetSupp)
            mSuppMatrix.reset();

        setImageMatrix(getImageViewMatrix());
		mMaxZoom = getMaxZoom();
	}

	protected void center(boolean vertical, boolean horizontal, boolean animated) {
		if (mBitmap == null) {
			return;
		}

		Matrix m = getImageViewMatrix();

		// Maps the bitmap's corners through the full matrix to get its on-screen bounds.
		float [] topLeft = { 0, 0 };
		float [] bottomRight = { mBitmap.getWidth(), mBitmap.getHeight() };

		mapMatrixPoints(m, topLeft);
		mapMatrixPoints(m, bottomRight);

		float height = bottomRight[1] - topLeft[1];
		float width = bottomRight[0] - topLeft[0];

		float deltaX = 0;
		float deltaY = 0;

		// An image smaller than the view is centred; a larger one has any gap at an edge closed.
		// For example, a 1000 px tall view showing an 800 px image whose top is at 50 gives deltaY
		// = (1000 - 800) / 2 - 50 = 50.
		if (vertical) {
			int viewHeight = getHeight();
			if (height < viewHeight) {
				deltaY = (viewHeight - height) / 2 - topLeft[1];
			} else if (topLeft[1] > 0) {
				deltaY = -topLeft[1];
			} else if (bottomRight[1] < viewHeight) {
				deltaY = getHeight() - bottomRight[1];
			}
		}

		if (horizontal) {
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - topLeft[0];
			} else if (topLeft[0] > 0) {
				deltaX = -topLeft[0];
			} else if (bottomRight[0] < viewWidth) {
				deltaX = viewWidth - bottomRight[0];
			}
		}

		panBy(deltaX, deltaY);

		// The shift is applied to the matrix at once; the animation starts at the old offset and
		// slides to zero over 250 ms.
		if (animated) {
			Animation animation = new TranslateAnimation(-deltaX, 0, -deltaY, 0);
			animation.setStartTime(SystemClock.uptimeMillis());
			animation.setDuration(250);
			setAnimation(animation);
		}

		setImageMatrix(getImageViewMatrix());
	}
	
	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
	}
	
	private void init()
	{
		setScaleType(ImageView.ScaleType.MATRIX);
		mPaint.setDither(true);
		mPaint.setFilterBitmap(true);
	}

	protected float getMatrixValue(Matrix matrix, int whichValue)
	{
		// Writes into the shared mMatrixValues buffer, so the result must be read before the next
		// call.
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	// Get the scale factor out of the matrix.
	protected float getMatrixScale(Matrix matrix)
	{
		return getMatrixValue(matrix, Matrix.MSCALE_X);
	}

	protected float getScale()
	{
		// Scale of the supplementary matrix alone, so 1.0 means the base fit; only the x entry is
		// read, which relies on the uniform postScale used here.
		return getMatrixScale(mSuppMatrix);
	}

	protected float getTranslateX()
	{
		return getMatrixValue(mSuppMatrix, Matrix.MTRANS_X);
	}
	
	protected float getTranslateY()
	{
		return getMatrixValue(mSuppMatrix, Matrix.MTRANS_Y);
	}

	/**
	 * Setup the base matrix so that the image is centered and scaled properly.
	 */
	private void computeBaseMatrix(Bitmap bitmap, Matrix matrix)
	{
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		
		matrix.reset();

		// Each axis scale is capped at 1, so small images are never enlarged, and the smaller
		// scale keeps the aspect ratio. For a 1080x1920 view and a 2160x1440 bitmap the scales are
		// 0.5 and 1, so the scale is 0.5 and the translate of (0, 600) centres the 1080x720
		// result.
		float widthScale = Math.min(viewWidth / (float)bitmap.getWidth(), 1.0f);
		float heightScale = Math.min(viewHeight / (float)bitmap.getHeight(), 1.0f);
		float scale = Math.min(widthScale, heightScale);
		
		matrix.setScale(scale, scale);
		matrix.postTranslate((viewWidth - ((float)bitmap.getWidth() * scale)) / 2F,
							 (viewHeight - ((float)bitmap.getHeight() * scale)) / 2F);

	}

	// Combine the base matrix and the supp matrix to make the final matrix.
	protected Matrix getImageViewMatrix() {
		// The final matrix is computed as the concatentation of the base matrix
		// and the supplementary matrix.
		mDisplayMatrix.set(mBaseMatrix);
		// postConcat applies the supplementary matrix after the base, so zoom and pan act in view
		// coordinates. The same mDisplayMatrix instance is returned each time and overwritten by
		// the next call.
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	private void onZoom() {
		mZoomed = true;
		// Switches to the zoom bitmap only when one exists and is not already shown, and keeps the
		// current zoom state.
		if (mZoomBitmap != null && mZoomBitmap != mBitmap) {
			setImageBitmapResetBase(mZoomBitmap, false, mResetBase);
		}
	}

	protected float getMaxZoom() {
		if (mBitmap == null) {
			return 1.0F;
		}

		// Allows four times the larger bitmap-to-view ratio. A 2160x1440 bitmap in a 1080x1920
		// view gives ratios 2 and 0.75, so the limit is 8.
		float fw = (float) mBitmap.getWidth() / (float) mThisWidth;
		float fh = (float) mBitmap.getHeight() / (float) mThisHeight;
		float max = Math.max(fw, fh) * 4;
		return max;
	}

	protected void zoomToPoint(float scale, float centerX, float centerY) {
		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		}

		onZoom();

		float oldScale = getScale();
		// The ratio turns the absolute target into a relative step. Going from scale 2 to 3 posts
		// 1.5 around the given point, and center then closes any gaps the zoom opened.
		float f = scale / oldScale;

		mSuppMatrix.postScale(f, f, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true, false);
	}

	protected void animateZoom(float scale, final float centerX, final float centerY, final float time) {
		// Interpolates linearly, re-posting to mHandler until time ms have passed. From scale 1 to
		// 3 over 300 ms the step is 2/300 per ms, so a frame at 150 ms targets 2; the last frame
		// lands on 3 because currentMs is capped at time.
		final float incrementPerMs = (scale - getScale()) / time;
		final float oldScale = getScale();
		final long startTime = System.currentTimeMillis();

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(time, now - startTime);
				float target = oldScale + (incrementPerMs * currentMs);
				zoomToPoint(target, centerX, centerY);

				if (currentMs < time) {
					mHandler.post(this);
				}
			}
		});
	}
	
	protected void zoomTo(float scale) {
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;

		zoomToPoint(scale, cx, cy);
	}

	protected void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}
	
	/**
	 * panBy only edits the supplementary matrix; this variant also pushes the result to the view.
	 */
	protected void panByAndUpdate(float dx, float dy)
	{
		panBy(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}
}
