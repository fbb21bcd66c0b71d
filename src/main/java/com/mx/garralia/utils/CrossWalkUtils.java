/*
 * Helpers for the Crosswalk web runtime. They build the expected location of its native core
 * library under the app's data directory and decide from the ABI, the SDK level and that file
 * whether the core can be used. They also point XWalkCoreWrapper at that directory.
 * findTextureView and findSurfaceView search a view tree breadth-first for the first view of the
 * wanted type.
 */
package com.mx.garralia.utils;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;

import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DebugUtils;

import java.util.LinkedList;
import java.util.List;

import org.xwalk.core.XWalkCoreWrapper;
import org.xwalk.core.XWalkPreferences;

public class CrossWalkUtils {

	public static final String LOG_TAG = "CrossWalkUtils";

	public static String getLibraryDir(Context context) {
		// For a package "a.b" this gives "/data/data/a.b/app_xwalkcore/".
		return "/data/data/" + context.getPackageName() + "/app_xwalkcore/";
	}

	public static String getLibraryPath(Context context) {
		return getLibraryDir(context) + "libxwalkcore.so";
	}

	public static boolean isCoreAvailable(Context context) {
		// An x86 ABI always reports unavailable, whatever files exist; on other ABIs the library
		// file decides.
		if (Build.CPU_ABI.equals("x86")) {
			return false;
		}
		return FileUtils.exists(getLibraryPath(context));
	}

	public static boolean isSdkSupported() {
		// With debug enabled this returns true on any SDK. Otherwise only SDK levels above
		// ICE_CREAM_SANDWICH_MR1 and up to KITKAT_WATCH, that is 16 to 20, pass.
		if (DebugUtils.isEnabled()) {
			return true;
		} else {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean initCore(Context context) {
		// The library directory is set first; the method then returns true whatever the preference
		// holds.
		XWalkCoreWrapper.setLibraryDir(getLibraryDir(context));
		boolean enabled = XWalkPreferences.getBooleanValue("animatable-xwalk-view");
		if (!enabled) {
		}
		return true;
	}

	public static TextureView findTextureView(ViewGroup group) {
		final int count = group.getChildCount();
		TextureView textureView = null;
		// The LinkedList is used as a FIFO queue, so the first TextureView in level order wins.
		// Child ViewGroups that are not TextureViews are queued for later levels, and count only
		// feeds the log.
		List<ViewGroup> groupList = new LinkedList<ViewGroup>();
		groupList.add(group);
		while (groupList.size() > 0){
			ViewGroup itemGroup = groupList.remove(0);
			for ( int i = 0 ; i < itemGroup.getChildCount(); i++) {
				String className = itemGroup.getChildAt(i).getClass().getName();
				LogUtils.info(LOG_TAG, "getTextureView:" + className);
				if (itemGroup.getChildAt(i) instanceof TextureView) {
					LogUtils.info(LOG_TAG, count + " " + className);
					textureView = (TextureView) itemGroup.getChildAt(i);
					break;
				} else if (itemGroup.getChildAt(i) instanceof ViewGroup) {
					groupList.add((ViewGroup)itemGroup.getChildAt(i));
				}
			}

			// The inner break only leaves the for loop; this check also ends the outer walk.
			if (textureView != null) {
				break;
			}
		}

		return textureView;
	}

	/**
	 * Same breadth-first walk as findTextureView, matching SurfaceView instead.
	 */
	public static SurfaceView findSurfaceView(ViewGroup group) {
		final int count = group.getChildCount();
		SurfaceView surfaceView = null;
		List<ViewGroup> groupList = new LinkedList<ViewGroup>();
		groupList.add(group);
		while (groupList.size() > 0){
			ViewGroup itemGroup = groupList.remove(0);
			for ( int i = 0 ; i < itemGroup.getChildCount(); i++) {
				String className = itemGroup.getChildAt(i).getClass().getName();
				LogUtils.info(LOG_TAG, "getSurfaceView:" + className);
				if (itemGroup.getChildAt(i) instanceof SurfaceView) {
					LogUtils.info(LOG_TAG, count + " " + className);
					surfaceView = (SurfaceView)itemGroup.getChildAt(i);
					break;
				} else if (itemGroup.getChildAt(i) instanceof ViewGroup) {
					groupList.add((ViewGroup)itemGroup.getChildAt(i));
				}
			}

			if (surfaceView != null) {
				break;
			}
		}

		return surfaceView;
	}
}
