/*
 * Holds the name and full path of one subdirectory; DirectoryBrowser fills it and the file list
 * shows it.
 */
package com.mx.garralia.settings.filechooser;

public class FileItem {
	private String name;
	private String path;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
}
