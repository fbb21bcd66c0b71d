/*
 * Runs a two-step image flow for an Activity: it gets a photo from the camera or the gallery, then
 * sends it to CropImageActivity, which writes the output to a file in saveDir. Each step starts an
 * activity for result, and the host must forward its results to onActivityResult here so the
 * request code picks the next step. captureUri is the shared state: it is set before a launch, and
 * once a crop result arrives its path goes to the PathCallback if the file exists with a .png
 * extension.
 */
package com.mx.garralia.account.usercenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.log.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImagePicker {
	
	private Activity activity ;
	/**
	 * Holds the file the camera writes to and the crop writes its output to. It is read back when
	 * the crop result arrives.
	 */
	private Uri captureUri ;
	
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 300;
	private static final int GET_IMG_FROM_GALLERY_QEQUEST_CODE = 400;
	
	private String saveDir ;
	private int aspectX ;
	private int aspectY ;
	private int outputX ;
	private int outputY ;
	
	private PathCallback callback ;
	
	public interface PathCallback {
		void onPathReady(String path);
	}
	
	public ImagePicker(Activity ac) {
		this.activity = ac ;
	}
	
	public void setCallback(PathCallback cb) {
		this.callback = cb ;
	}
	
	/**
	 * Must run before startCamera or startGallery, because capture files are created under
	 * saveDir. The other four values go to the cropper unchanged as extras.
	 */
	public void configure(String saveDir, int aspectX, int aspectY, //
			int outputX, int outputY) {
		if (null == saveDir) {
			throw new RuntimeException("save dir can not be null");
		}
		this.saveDir = saveDir ;
		this.aspectX = aspectX ;
		this.aspectY = aspectY ;
		this.outputX = outputX ;
		this.outputY = outputY ;
	}
	
    public void startCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Creates a fresh file Uri for each capture so the later crop step knows where the
            // photo is. It is null if saveDir cannot be created.
            captureUri = createCaptureUri();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            activity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.can_not_find_camera), Toast.LENGTH_LONG).show();
            return;
        }
    }
	
    public void startGallery() {
        try {
        	Intent intent ;
        	
        	// From API 19 on, this picks from the media store's external images; older versions
        	// use a generic content chooser.
        	if (AppEnvironment.SDK_VER >= 19) {
        		intent = new Intent(Intent.ACTION_PICK);
        		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        	} else {
	            intent = new Intent(Intent.ACTION_GET_CONTENT, null);
	            intent.setType("image/*");
        	}
            activity.startActivityForResult(intent, GET_IMG_FROM_GALLERY_QEQUEST_CODE);            
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.can_not_find_gallery, Toast.LENGTH_LONG).show();
            return;
        }
    }
    
    /**Create an uri used by camera to store photo
     * 
     * @return a uri pointing to a new file 
     */
    private Uri createCaptureUri() {
    	File file = createImageFile() ;
    	return file == null ? null : Uri.fromFile(file);
    }
    
    private File createImageFile(){
    	File retFile = null;
    	File destDir = new File(saveDir);
        if (destDir.exists() || destDir.mkdirs()) { 
            // Names look like IMG_<yyyyMMdd_HHmmss>.png, so they differ only from one second to
            // the next.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            retFile = new File(destDir.getPath()+ File.separator + "IMG_"+timeStamp+".png"); 
        }
        return retFile;
    }

    
    /**
     * The arguments are ordered intent, resultCode, requestCode, unlike Activity.onActivityResult,
     * so the host must reorder them when forwarding. Any non-OK result ends the flow silently.
     */
    public void onActivityResult(Intent retIntent, int resultCode, int requestCode) {
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
        case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
        	// The camera photo is cropped in place, with the same file as source and destination.
        	startCrop(captureUri, captureUri);
            break;
        case CROP_IMAGE_ACTIVITY_REQUEST_CODE:
        	handlePickedPhoto(resultCode, retIntent);
            break;
        case GET_IMG_FROM_GALLERY_QEQUEST_CODE:
            if (retIntent != null) {
                Uri imageUri = retIntent.getData();
                if (imageUri != null) {
                    // The picked gallery image is left untouched; the crop writes into a newly
                    // created file in saveDir.
                    captureUri = createCaptureUri();
                    LogUtils.warn("filename", "onClientViewResult: " + imageUri);
                    startCrop(imageUri, captureUri);
                }
            }
            break ;
        }
    }
    
    private void handlePickedPhoto(int resultCode, Intent intent) {
    	LogUtils.warn("filename", "doAfterPickPhotoAction: " + intent);
    	if (resultCode != Activity.RESULT_OK) {
    		return ;
    	}
    	// The path is delivered only for a non-null result intent and a target file that exists as
    	// a regular .png file.
    	if (null != intent && null != captureUri) {
    		if (isValidPngUri(captureUri) && null != callback) {
    			callback.onPathReady(captureUri.getPath()) ;
    		}
    	}
    }
    
    /**Start cropping the image at srcUri, writing the result to dstUri
     * 
     * @param srcUri the image to crop
     * @param dstUri where the cropped image is written
     */
    public void startCrop(Uri srcUri, Uri dstUri) {
    	// Aspect and output size come from configure, so all four are zero if configure was never
    	// called.
    	Intent intent = new Intent();
    	intent.setClass(activity, CropImageActivity.class);
    	intent.setDataAndType(srcUri, "image/*");
    	// crop photo
    	intent.putExtra("crop", "true");
    	intent.putExtra("aspectX", aspectX);
    	intent.putExtra("aspectY", aspectY);
    	intent.putExtra("outputX", outputX);
    	intent.putExtra("outputY", outputY);
    	intent.putExtra("scale", true);
    	intent.putExtra("noFaceDetection", true);
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, dstUri);
    	intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG);
    	// A launch failure is only printed; no callback fires.
    	try {
    		activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);        		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**Check if uri is a valid png uri. 
     * Path in the uri must be a valid png path.
     * 
     * @param uri the uri to check
     * @return true if uri is a valid png uri, false otherwise
     */
    private boolean isValidPngUri(Uri uri) {
    	boolean isValid = false ;
    	if (null != uri) {
    		// The Uri's path is treated as a local file path.
    		String path = uri.getPath() ;
    		if (hasPngExtension(path)) {
    			File imgFile = new File(path);
    			LogUtils.warn("filename", "exist: " + imgFile.exists() + " isFile: " + imgFile.isFile() + " path: " + path);
    			if (imgFile.exists() && imgFile.isFile()) {
    				isValid = true ;
    			}
    		}
    	}
    	return isValid ;
    }

    /**Check if path has a png extension 
     * 
     * @param path to check
     * @return true if path has a png extension
     */
    private boolean hasPngExtension(String path) {
    	boolean hasExt = false ;
    	if (null != path && !"".equals(path)) {
    		int index = path.lastIndexOf('.') ;
    		if (index > -1) {
    			// At least one character must follow the last dot: "a/b.png" passes, while "a/b."
    			// and "a/b" fail. The match ignores case, so ".PNG" also passes.
    			if (index < path.length() - 1) {
    				String ext = path.substring(index + 1) ;
    				if ("PNG".equalsIgnoreCase(ext)) {
    					hasExt = true ;
    				}
    			}
    		}
    	}
    	return hasExt ;
    }
}
