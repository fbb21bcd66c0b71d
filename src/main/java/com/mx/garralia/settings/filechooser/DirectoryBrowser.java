/*
 * Lists the visible subdirectories of a path, sorted by lowercased name, and caches each listing
 * under that path so currentList can return the most recently opened one. openPath must succeed
 * before currentList returns a list; until then it returns null.
 */
package com.mx.garralia.settings.filechooser;

import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectoryBrowser implements Comparator {
	private String currentPath;
	/**
	 * Keyed by the exact string passed to openPath; reopening a path replaces its entry and
	 * entries are never removed.
	 */
	private Map<String, List<FileItem>> cache;
	private static final String TAG = "FileChooser";

	public DirectoryBrowser() {
		initCache();
	}

	public void openPath(String path) throws PathException {
		// An empty or null path skips listing but still becomes the current path, so currentList
		// then returns null.
		if(!TextUtils.isEmpty(path)) {
			cache.put(path,listDirectories(path));
		}
		// Reached only if listing did not throw, so a failed open keeps the previous current path
		// and its list.
		currentPath = path;
	}

	public List<FileItem> listDirectories(String path) throws PathException {
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			throw buildError(null, ApplicationHolder.getString(R.string.choose_path_unexist));
		}
		// listFiles returns null for an unreadable directory; the loop then throws
		// NullPointerException, which is caught and logged, so an empty list comes back.
		File[] files = dir.listFiles();
		List<FileItem> list = new ArrayList<FileItem>();
		try {
			for(int i = 0; i < files.length; i++) {
				if(!files[i].isDirectory() || files[i].isHidden()) {
					continue ;
				}
				LogUtils.warn(TAG, "isDirectory");
				FileItem item = new FileItem();
				item.setName(files[i].getName());
				item.setPath(files[i].getPath());
				list.add(item);
			}
		} catch (NullPointerException e) {
			LogUtils.error(TAG, e.toString());
		}
		// Names are lowercased before comparing, so "apps" sorts before "Bin".
		Collections.sort(list, this);
		return list;
	}

	public List<FileItem> currentList() {
		return cache.get(currentPath);
	}

	private void initCache() {
		cache = new HashMap<String, List<FileItem>>();
	}

	private PathException buildError(Exception e, String message) {
		PathException error = e != null ? new PathException(e) : new PathException();
		if (!TextUtils.isEmpty(message)) {
			error.setMessage(message);
		}
		return error;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareItems((FileItem) o1, (FileItem) o2);
	}

	public int compareItems(FileItem item1, FileItem item2) {
		String n1 = item1.getName().toLowerCase();
		String n2 = item2.getName().toLowerCase();
		return n1.compareTo(n2);
	}

}
