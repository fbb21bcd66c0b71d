/*
 * Reads crop settings from the launching intent, decodes the image named by the intent data at a
 * reduced size and shows it in a CropView. The save button runs saveCrop, which scales and crops
 * the decoded bitmap to outputX by outputY and compresses it to outputUri. onCreate fills source,
 * outputUri, outputX, outputY and outputFormat before any button is wired, and saveCrop only reads
 * them. Either button finishes the activity, and save reports RESULT_OK only when the write
 * succeeded.
 */
package com.mx.garralia.account.usercenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image given as the intent data (ImagePicker's crop intent: aspectX/aspectY,
 * outputX/outputY, outputFormat, MediaStore.EXTRA_OUTPUT). The image is shown fitted to the
 * screen; "save" cuts the centre at the requested aspect, scales it to the output size and writes
 * it to the output uri, then finishes with RESULT_OK. "cancel" finishes with RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";
    /**
     * Longest side, in pixels, that loadBitmap decodes to by doubling the sample size, which keeps
     * large photos from being decoded at full resolution.
     */
    private static final int MAX_SOURCE_SIDE = 2048;

    private Bitmap source;
    private Uri outputUri;
    private int outputX;
    private int outputY;
    /**
     * Stays PNG unless the intent carries a Bitmap.CompressFormat under "outputFormat".
     */
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.PNG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_crop_image_layout);
        Intent intent = getIntent();
        outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Aspect defaults to 1:1; an outputX or outputY of 0 means it was not given, and both are
        // then derived below once the source size is known.
        int aspectX = intent.getIntExtra("aspectX", 1);
        int aspectY = intent.getIntExtra("aspectY", 1);
        outputX = intent.getIntExtra("outputX", 0);
        outputY = intent.getIntExtra("outputY", 0);
        Object format = intent.getSerializableExtra("outputFormat");
        if (format instanceof Bitmap.CompressFormat) {
            outputFormat = (Bitmap.CompressFormat) format;
        }
        source = loadBitmap(intent.getData());
        // Without a decoded image or a place to write, the screen closes at once as cancelled, so
        // source and outputUri are non-null on every later path.
        if (source == null || outputUri == null) {
            LogUtils.warn(TAG, "nothing to crop: " + intent.getData());
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Derives the output size from the shorter source side and the aspect; for example, a
        // 3000x2000 source at 4:3 gives side 2000, outputX 2000 and outputY 2000*3/4 = 1500, while
        // 3:4 gives 1500 by 2000. Math.max keeps a zero aspect value out of the divisor.
        if (outputX <= 0 || outputY <= 0) {
            int side = Math.min(source.getWidth(), source.getHeight());
            outputX = aspectX >= aspectY ? side : side * aspectX / Math.max(1, aspectY);
            outputY = aspectX >= aspectY ? side * aspectY / Math.max(1, aspectX) : side;
        }
        CropView imageView = (CropView) findViewById(R.id.crop_image);
        imageView.setImageBitmap(source, true);
        findViewById(R.id.crop_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveCrop runs here on the UI thread; the result intent carries outputUri even
                // when the write failed and the result is RESULT_CANCELED.
                setResult(saveCrop() ? RESULT_OK : RESULT_CANCELED, new Intent().setData(outputUri));
                finish();
            }
        });
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private Bitmap loadBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            // The first pass reads only the dimensions, without decoding pixels, so the sample
            // size can be chosen before the real decode.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample until the longest side divided by it is at most MAX_SOURCE_SIDE;
            // for example, 5000 px gives 5000, then 2500, then 1250, so inSampleSize ends at 4.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SOURCE_SIDE) {
                options.inSampleSize *= 2;
            }
            in = getContentResolver().openInputStream(uri);
            // Decodes from a fresh stream because the first one was consumed; decodeStream returns
            // null for data it cannot decode, which onCreate treats as nothing to crop.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            LogUtils.warn(TAG, "cannot read " + uri + ": " + e.getMessage());
            return null;
        } catch (SecurityException e) {
            LogUtils.warn(TAG, "cannot read " + uri + ": " + e.getMessage());
            return null;
        }
    }

    /** Writes the centre crop; false when it could not be written. */
    boolean saveCrop() {
        // When the returned bitmap is not source itself, it is recycled in the finally block after
        // compress has finished with it.
        Bitmap cropped = BitmapUtils.scaleAndCrop(new Matrix(), source, outputX, outputY, true);
        OutputStream out = null;
        try {
            // ImagePicker hands a file uri (its save folder); others go through the resolver
            out = "file".equals(outputUri.getScheme()) ? new FileOutputStream(outputUri.getPath())
                    : getContentResolver().openOutputStream(outputUri);
            if (out == null) {
                return false;
            }
            // Quality 100 is passed; PNG ignores the quality value. compress returns false when it
            // cannot encode, and that becomes the result.
            return cropped.compress(outputFormat, 100, out);
        } catch (IOException e) {
            LogUtils.warn(TAG, "cannot write " + outputUri + ": " + e.getMessage());
            return false;
        } finally {
            // Closing also flushes the written bytes; a close failure is dropped, so the result
            // already chosen stands.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
            if (cropped != source) {
                cropped.recycle();
            }
        }
    }

    /** The zoomable image view of the crop screen. */
    public static class CropView extends ImageViewTouchBase {
        public CropView(Context context) {
            super(context);
        }

        public CropView(Context context, android.util.AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
