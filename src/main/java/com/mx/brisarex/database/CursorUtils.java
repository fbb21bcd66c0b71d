package com.mx.brisarex.database;

import android.database.Cursor;
import android.support.annotation.NonNull;

/**
 * 数据库工具类
 */
public final class CursorUtils {

    private static final String TAG = "DbUtils";

    /**
     * 根据cursor,列名获取String值
     * 
     * @param pCursor
     *            数据库操作游标
     * @param pColumnName
     *            字段名
     * @return 字段对应的值
     */
    public static final String getString(@NonNull Cursor pCursor, @NonNull String pColumnName) {
        // Throws IllegalArgumentException when the column is not in the result set, rather than
        // reading index -1.
        return pCursor.getString(pCursor.getColumnIndexOrThrow(pColumnName));
    }

    /**
     * 根据cursor,列名获取Int值
     * 
     * @param pCursor
     *            数据库操作游标
     * @param pColumnName
     *            字段名
     * @return 字段对应的值
     */
    public static final int getInt(@NonNull Cursor pCursor, @NonNull String pColumnName) {
        return pCursor.getInt(pCursor.getColumnIndexOrThrow(pColumnName));
    }

    /**
     * 根据cursor,列名获取Long值
     * 
     * @param pCursor
     *            数据库操作游标
     * @param pColumnName
     *            字段名
     * @return 字段对应的值
     */
    public static final long getLong(@NonNull Cursor pCursor, @NonNull String pColumnName) {
        return pCursor.getLong(pCursor.getColumnIndexOrThrow(pColumnName));
    }

    /**
     * 根据cursor,列名获取Blob值
     * 
     * @param pCursor
     *            数据库操作游标
     * @param pColumnName
     *            字段名
     * @return 字段对应的值
     */
    public static final byte[] getBlob(@NonNull Cursor pCursor, @NonNull String pColumnName) {
        return pCursor.getBlob(pCursor.getColumnIndexOrThrow(pColumnName));
    }

    /**
     * 根据cursor,列名获取boolean值
     * 
     * @param pCursor
     *            数据库操作游标
     * @param pColumnName
     *            字段名
     * @return 字段对应的值
     */
    public static final boolean getBoolean(@NonNull Cursor pCursor, @NonNull String pColumnName) {
        // Only a stored 1 is true; 0, 2 or -1 all read as false.
        return getInt(pCursor, pColumnName) == 1;
    }

}
