package com.mx.brisarex.codec;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Utilities for I/O.
 */
public final class IoUtils {
    
    public static final int BUFFER = 4096;
    
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
    
    /**
     * Reads the contents of a given stream.
     * @param stream the input stream
     * @return the byte array content.
     */
    public static byte[] readBytes(InputStream stream) {
        byte[] bytes = null;
        if (stream != null) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[BUFFER];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(stream);
                closeQuietly(out);
            }
        }
        return bytes;
    }
    
    /**
     * Reads the contents of a given stream.
     * @param stream the input stream
     * @return the string content.
     */
    public static String readString(InputStream stream) {
        String content = null;
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int len;
            while ((len = stream.read(buff)) != -1) {
                bytes.write(buff, 0, len);
            }
            bytes.flush();
            content = bytes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bytes);
            closeQuietly(stream);
        }
        return content;
    }
    
    /**
     * Inflates the given zlib compressed bytes.
     * @param bytes the byte to inflate.
     * @return Decompressed bytes.
     * @throws IOException
     */
    public static byte[] inflate(byte[] bytes) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        inflateCopy(bais, baos);
        byte[] outBytes = baos.toByteArray();
        baos.flush();
        baos.close();
        bais.close();
        return outBytes;
    }
    
    /**
     * GZIP compress the given byte array.
     * @param bytes the byte to compress.
     * @return Compressed bytes.
     * @throws IOException
     */
    public static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        gzipCopy(bais, baos);
        byte[] outBytes = baos.toByteArray();
        baos.flush();
        baos.close();
        bais.close();
        return outBytes;
    }
    
    /**
     * GZIP compresses bytes from one input stream to an output stream.
     */
    public static void gzipCopy(InputStream in, OutputStream out)
            throws IOException {
        GZIPOutputStream gzipOut = new GZIPOutputStream(out);
        byte[] buffer = new byte[BUFFER];
        int count;
        while ((count = in.read(buffer, 0, buffer.length)) != -1) {
            gzipOut.write(buffer, 0, count);
        }
        gzipOut.flush();
        gzipOut.close();
    }
    
    /**
     * Decompresses the given GZIP compressed bytes.
     * @param bytes the byte to gunzip.
     * @return Decompressed bytes.
     * @throws IOException
     */
    public static byte[] gunzip(byte[] bytes) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        gunzipCopy(bais, baos);
        byte[] outBytes = baos.toByteArray();
        baos.flush();
        baos.close();
        bais.close();
        return outBytes;
    }
    
    /**
     * Decompresses GZIP bytes from one input stream to an output stream.
     */
    public static void gunzipCopy(InputStream in, OutputStream out)
            throws IOException {
        GZIPInputStream gzipIn = new GZIPInputStream(in);
        try {
            byte[] buffer = new byte[BUFFER];
            int count;
            while ((count = gzipIn.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            IoUtils.closeQuietly(gzipIn);
        }
    }
    
    /**
     * Inflate bytes from one input stream to an output stream.
     */
    public static void inflateCopy(InputStream in, OutputStream out)
            throws IOException {
        InflaterInputStream inflIn = new InflaterInputStream(in);
        try {
            byte[] buffer = new byte[BUFFER];
            int count;
            while ((count = inflIn.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            IoUtils.closeQuietly(inflIn);
        }
    }
}
