/*
 * Content provider that only serves files: openFile opens the file at the URI's path read-only,
 * while query, insert, update, delete and getType do nothing and return null or zero.
 */
package com.mx.garralia.note.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;

import com.mx.brisarex.log.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

public class MediaProvider extends ContentProvider {

    private final String tag = "MediaProvider";

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {

        // Only the URI's path is used as a file path. Converting it to a java.net.URI and back
        // yields an absolute File, and the scheme, authority and query of the content URI are
        // ignored.
        final URI noteMediaUri = new File(uri.getPath()).toURI();

        final File f = new File(noteMediaUri);
        ParcelFileDescriptor pfd = null;

        try {
            // The requested mode is ignored and the file is always opened read-only; a missing
            // file is logged and null is returned.
            pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            LogUtils.error(tag, "Error finding: " + noteMediaUri + "\n" + e.toString());
        }

        return pfd;

    }
}
