/*
 * Describes a URL to open along with flags: active and new default to true, share and outside to
 * false, and the group id to null; each constructor overrides only the fields it takes.
 */
package com.mx.garralia.event;

import com.mx.garralia.config.AppEnvironment;

public class OpenUrlEvent {
	public boolean mActive = true;
	public boolean mNew = true;

	// 是否为共享标签页面
	public boolean mIsShare = false;

	public boolean mIsOutside = false;

	public String mGroupId = null;

	public String mUrl;

	public OpenUrlEvent(String url) {
		mUrl = url;
	}

	public OpenUrlEvent(String url, boolean isNew) {
		mUrl = url;
		mNew = isNew;
	}

	public OpenUrlEvent(String url, String catId) {
		mUrl = url;
		mGroupId = catId;

	}

	public OpenUrlEvent(String url, boolean isNew, boolean isShare, boolean isOutPar) {
		mNew = isNew;
		mUrl = url;
		mIsShare = isShare;
		mIsOutside = isOutPar;
	}

	/**
	 * True only on non-tablet devices, as reported by AppEnvironment.
	 */
	public static boolean isTabletPhoneNew() {
		return AppEnvironment.getInstance().isTablet() == false;
	}

}
