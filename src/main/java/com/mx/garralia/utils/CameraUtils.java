/*
 * Reports whether the device has a back-facing camera by scanning the Camera API's list of
 * cameras.
 */
package com.mx.garralia.utils;

import android.hardware.Camera;
import android.os.Build;

public class CameraUtils {
    private static final String LOGTAG = CameraUtils.class.getSimpleName();

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
    
    private static boolean hasCameraFacing(final int facing) {
        boolean res = false;
        

        // check with camera property
        if (getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD) {
            int cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int camIdx = 0; camIdx < cameraCount; ++camIdx) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (facing == cameraInfo.facing) {
                    res = true;
                    break;
                }
            }
        } 

        return res;
    }
    
    public static boolean hasBackCamera() {
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

   
}
