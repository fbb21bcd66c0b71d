/*
 * Keeps one shared registry that maps URL patterns to client view class names, and builds views
 * for a URL by reflection. Call initialize or registerDefaultViews before registerClientView or
 * createNewClientView, because entries stays null until then, and release sets it back to null.
 * createNewClientView resolves a URL through findEntry and creates the class with the fragment as
 * both constructor arguments. A view that reports single-instance is cached on every entry that
 * shares its class.
 */
package com.mx.garralia.web.core;

import android.text.TextUtils;
import android.view.View;

import com.mx.garralia.core.MxFragment;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.reflect.Reflect;

import hugo.weaving.DebugLog;

import java.util.ArrayList;

public class ClientViewControl {
	/**
	 * Created on the first call to getInstance and kept for the life of the process; release
	 * clears its contents but not the instance.
	 */
	private static ClientViewControl instance = null;
	private MxFragment fragment;
	/**
	 * Order of registration matters, because findEntry returns the first entry that matches.
	 */
	ArrayList<ClientViewEntry> entries = null;
	private String defaultViewName = null;
	private static final String LOGTAG = "BrowserClientViewControl";

	public static ClientViewControl getInstance() {
		if (instance == null) {
			instance = new ClientViewControl();
		}
		return instance;
	}

	public void initialize(MxFragment fragment) {
		this.fragment = fragment;
		entries = new ArrayList<ClientViewEntry>();
	}

	public void setDefaultViewName(String name) {
		this.defaultViewName = name;
	}

	public void registerClientView(String className, String urlPattern) {
		ClientViewEntry entry = new ClientViewEntry();
		entry.className = className;
		entry.urlPattern = urlPattern;
		entries.add(entry);
	}

	private View createClientViewByName(String className) {
		LogUtils.warn(LOGTAG,
		        "loadClientViewByName className=" + className);
		// The constructor gets the fragment twice, the second time cast to ClientViewListener, so
		// a fragment that does not implement it throws ClassCastException here.
		Reflect cls = Reflect.forName(className,
		        fragment.getContext().getClassLoader());
		View view = (View) cls.newInstance(new Object[] { fragment,
		        (ClientViewListener) fragment }).get();
		return view;
	}

	class ClientViewEntry {
		String className = null;
		String urlPattern = null;
		MxBrowserClientView cachedView = null;
	}

	private ClientViewEntry findEntry(String url) {
		ClientViewEntry result = null;
		if (url != null && url.equals("mx://blank")) {
			url = "mx://home";
		}
		for (int i = 0; i < entries.size(); i++) {
			ClientViewEntry entry = entries.get(i);
			if (url.startsWith(entry.urlPattern)
			        || url.matches(entry.urlPattern)) {
				result = entry;
				LogUtils.warn(LOGTAG, "url=" + url + ",data=" + entry);
				break;
			}
		}
		return result;
	}

	public MxBrowserClientView createNewClientView(String url) {
		LogUtils.info(LOGTAG, " createNewClientVIew:" + url);
		MxBrowserClientView clientView = null;
		try {
			// An empty URL goes straight to the default view, and setUrl is not called.
			if (TextUtils.isEmpty(url)) {
				clientView = (MxBrowserClientView) createClientViewByName(defaultViewName);
			} else {
				ClientViewEntry entry = findEntry(url);
				// When no entry matches, the result is null with no default fallback, because no
				// exception is thrown.
				if (entry != null) {
					// A cached single-instance view is returned unchanged, without setUrl for the
					// new URL.
					if (entry.cachedView != null) {
						clientView = entry.cachedView;
					} else {
						clientView = (MxBrowserClientView) createClientViewByName(entry.className);
						// The view is cached on every entry with the same class name, so a later
						// URL matching any of those entries reuses this one view.
						if (clientView.mSingleInstance) {
							entry.cachedView = clientView;
							syncSingleInstance(entry);
						}
						clientView.setUrl(url);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (defaultViewName != null && clientView == null) {
				try {
					clientView = (MxBrowserClientView) createClientViewByName(defaultViewName);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return clientView;
	}

	private void syncSingleInstance(ClientViewEntry entry) {
		for (int i = 0; i < entries.size(); i++) {
			ClientViewEntry tempEntry = entries.get(i);
			if (tempEntry.className.equals(entry.className)) {
				tempEntry.cachedView = entry.cachedView;
			}
		}
	}

	@DebugLog
    public void registerDefaultViews(MxFragment browserFragment) {
        ClientViewControl.getInstance().initialize(browserFragment);
        ClientViewControl.getInstance().registerClientView(
                "com.mx.garralia.clientview.MxWebClientView",
                "^https?://.*");
        ClientViewControl.getInstance().registerClientView(
                "com.mx.garralia.tablet.TabletHomeView", "mx://home");
        ClientViewControl.getInstance().registerClientView(
                "com.mx.garralia.clientview.MxLocalWebClientView",
                "^((content)|(file))://.*");
        ClientViewControl.getInstance().registerClientView(
                "com.mx.garralia.clientview.MxLibraryClientView", "mx://library");
        ClientViewControl.getInstance().setDefaultViewName("com.mx.garralia.clientview.MxWebClientView");
    }
	
	public void release() {
		if (fragment != null)
			fragment = null;
		if (entries != null) {
			entries.clear();
			entries = null;
		}
	}
}
