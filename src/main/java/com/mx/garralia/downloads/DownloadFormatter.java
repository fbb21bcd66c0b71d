/*
 * Turns a download's file name, status and byte counts into what its row shows: a mime type and
 * icon from the extension, a size or speed line, and a percentage. The text and numbers follow
 * DownloadStatus: running rows show speed, finished rows their size.
 */
package com.mx.garralia.downloads;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.mx.garralia.R;

import java.util.Locale;

/**
 * Texts, icons and numbers shown for a download row.
 */
public final class DownloadFormatter {
    private DownloadFormatter() {
    }

    static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // Lowercases the part after the last dot: photo.JPG gives jpg, and a trailing dot, as in
        // name., gives an empty string.
        return dot >= 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    /** The mime type for the file name's extension, or application/octet-stream. */
    public static String getMimeTypeFromFileName(String fileName) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(fileName));
        return TextUtils.isEmpty(type) ? "application/octet-stream" : type;
    }

    /**
     * While downloading: the speed (bytes since the last second) and "current/total"; otherwise
     * the size reached, or "current/total" while unfinished.
     */
    public static String formatSpeedText(Context context, int status, long currentBytes, long totalBytes, long lastSecondBytes) {
        String current = Formatter.formatFileSize(context, Math.max(0, currentBytes));
        // A total of zero or less means the size is unknown and is shown as ?.
        String total = totalBytes > 0 ? Formatter.formatFileSize(context, totalBytes) : "?";
        if (DownloadStatus.isDownloading(status)) {
            // The bytes since the last one-second snapshot are read as the speed; a negative
            // difference is shown as 0.
            long speed = Math.max(0, currentBytes - lastSecondBytes);
            return Formatter.formatFileSize(context, speed) + "/s  " + current + "/" + total;
        }
        if (DownloadStatus.isComplete(status)) {
            // A finished row shows only its size, falling back to the bytes received when no total
            // is known.
            return totalBytes > 0 ? total : current;
        }
        return current + "/" + total;
    }

    public static int getIconResId(String fileName) {
        String ext = getExtension(fileName);
        // The apk case is decided by extension before the mime lookup.
        if (ext.equals("apk")) {
            return R.drawable.download_icon_apk;
        }
        String mime = getMimeTypeFromFileName(fileName);
        if (mime.startsWith("image/")) {
            return R.drawable.download_icon_image;
        }
        if (mime.startsWith("video/")) {
            return R.drawable.download_icon_video;
        }
        if (mime.startsWith("audio/")) {
            return R.drawable.download_icon_audio;
        }
        if (mime.startsWith("text/") || ext.equals("pdf") || ext.equals("doc") || ext.equals("docx")) {
            return R.drawable.download_icon_doc;
        }
        if (ext.equals("zip") || ext.equals("rar") || ext.equals("7z") || ext.equals("gz") || ext.equals("tar")) {
            return R.drawable.download_icon_zip;
        }
        return R.drawable.download_icon_other;
    }

    /** Percent done, 0..100; 0 while the size is unknown. */
    public static int calculateProgress(long currentBytes, long totalBytes) {
        if (totalBytes <= 0) {
            return 0;
        }
        // 250 of 1000 bytes gives 25; the result is clamped to 0..100, so a current count above
        // the total still shows 100.
        return (int) Math.min(100, Math.max(0, currentBytes * 100 / totalBytes));
    }
}
