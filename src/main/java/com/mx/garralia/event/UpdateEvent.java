/*
 * Groups three nested holders: remote file download details, a downloaded resource name, and an
 * empty favicon marker.
 */
package com.mx.garralia.event;

/**
 * app更新相关消息
 */
public class UpdateEvent {

	public static class DownloadRemoteFile {
		public String filename;
		public String version;
		public String dest_dir;
	}

	/**
	 * 资源文件下载成功
	 */
	public static class ResDownloadComplete {
		public String resName;
	}

	public static class FaviconUpdateEvent {
	}
}
