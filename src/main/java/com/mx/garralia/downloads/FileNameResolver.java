/*
 * Derives a download's file name from a predefined name, a Content-Disposition header, the URL and
 * the MIME type. resolveFileName takes the predefined name or generateFileName's result,
 * re-decodes it as UTF-8 unless detectCharset reports a GB charset, URL-decodes it and keeps only
 * the last path segment. generateFileName tries the disposition filename (decoding a MIME encoded
 * word), then the URL path, then a hash of the URL, and adds an extension from the MIME type when
 * none is found. getInstance lazily creates one shared instance.
 */
package com.mx.garralia.downloads;

import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.mx.brisarex.log.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNameResolver {
    private static FileNameResolver instance;
    /**
     * The quoted form is tried first. The unquoted form stops at the next ';', so "attachment;
     * filename=a.zip; size=3" yields "a.zip". Both require the literal lowercase
     * "attachment;".
     */
    private static final Pattern quotedFilenamePattern = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern unquotedFilenamePattern = Pattern.compile("attachment;\\s*filename\\s*=\\s*([^\";]*)");
    /**
     * Matches an encoded word of the form =?charset?type?data?= and captures those three parts.
     */
    private static final Pattern encodedWordPattern = Pattern.compile("=\\?(.*)\\?(.*)\\?(.*)\\?=");
    private static final String LOGTAG = FileNameResolver.class.getSimpleName();

    private FileNameResolver() {

    }

    /**
     * A non-null predefined name replaces generation entirely but still goes through the charset,
     * decoding and path steps; for example, predefined "dir/a%20b.zip" comes back as "a b.zip".
     */
    public String resolveFileName(String url, String contentDisposition, String mimeType, String predefined) {

        String filename = predefined == null ? generateFileName(url, contentDisposition, mimeType) : predefined;
        String charset = detectCharset(filename);
        try {
            LogUtils.error(LOGTAG, "encoding=" + charset + ",filename1=" + filename + ",filename2=" + new String(filename.getBytes(charset), "utf-8") + new String(filename.getBytes(charset), "gbk"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Names that round-trip through GB2312 or GBK keep their text; otherwise the name's bytes
        // in the detected charset are read again as UTF-8, so a name detected as ISO-8859-1 has
        // its Latin-1 bytes reinterpreted as UTF-8.
        try {
            if (!charset.equalsIgnoreCase("gb2312") && !charset.equalsIgnoreCase("gbk")) {
                filename = new String(filename.getBytes(charset), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return lastPathSegment(Uri.decode(filename));
    }

    /**
     * Keeps the text after the last '/': "a/b.zip" gives "b.zip", while a trailing slash, "." or
     * ".." gives "downloadfile".
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        String segment = name.substring(name.lastIndexOf('/') + 1);
        if (segment.length() == 0 || segment.equals(".") || segment.equals("..")) {
            return "downloadfile";
        }
        return segment;
    }

    /**
     * Creates the shared instance on first use, checking again under the class lock.
     */
    public static FileNameResolver getInstance() {
        if (instance == null) {
            synchronized (FileNameResolver.class) {
                if (instance == null) {
                    instance = new FileNameResolver();
                }
            }
        }

        return instance;
    }

    /**
     * Returns early only when the disposition yields a name that contains a dot; a disposition
     * name without one skips the URL step and goes on to extension handling.
     */
    private final String generateFileName(String url, String contentDisposition, String mimetype) {
        String filename = null;
        String extension = null;
        int dotIndex;
        if (filename == null && contentDisposition != null) {
            filename = parseDispositionFileName(contentDisposition);
            if (filename != null) {
                filename = decodeMimeEncodedWord(filename);
            }

            if (filename != null) {
                dotIndex = filename.lastIndexOf(47) + 1;
                if (dotIndex > 0) {
                    filename = filename.substring(dotIndex);
                }

                if (filename.contains(".")) {
                    return filename;
                }
            }
        }

        // Reached only when the disposition gave no name. The decoded URL is cut before the first
        // occurrence of one character code, and the text after the last occurrence of another
        // becomes the name; a URL ending in "/" yields no name here.
        if (filename == null) {
            String decodedURL = Uri.decode(url);
            if (decodedURL != null) {
                dotIndex = decodedURL.indexOf(63);
                if (dotIndex > 0) {
                    decodedURL = decodedURL.substring(0, dotIndex);
                }

                if (!decodedURL.endsWith("/")) {
                    dotIndex = decodedURL.lastIndexOf(47) + 1;
                    if (dotIndex > 0) {
                        filename = decodedURL.substring(dotIndex);
                    }
                }
            }
        }

        // Last resort: the URL's hashCode as a decimal string, which may start with a minus sign,
        // or "downloadfile" when url is null.
        if (filename == null) {
            if (url != null) {
                filename = url.hashCode() + "";
            } else {
                filename = "downloadfile";
            }
        }

        // With no match, the extension comes from the MIME type: MimeTypeMap's extension when it
        // knows the type, otherwise ".html" for text/html, ".txt" for other text/ types, and
        // nothing for anything else. For example, name "report" with a text/html type the map does
        // not know becomes "report.html".
        dotIndex = filename.indexOf(46);
        if (dotIndex < 0) {
            if (mimetype != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                if (extension != null) {
                    extension = "." + extension;
                }
            }

            if (extension == null) {
                if (mimetype != null && mimetype.toLowerCase(Locale.getDefault()).startsWith("text/")) {
                    if (mimetype.equalsIgnoreCase("text/html")) {
                        extension = ".html";
                    } else {
                        extension = ".txt";
                    }
                } else {
                    extension = "";
                }
            }
        } else {
            // Splitting at the match and joining the two parts again at the end leaves the name
            // exactly as it was.
            if (0 == 0) {
                extension = filename.substring(dotIndex);
            }

            filename = filename.substring(0, dotIndex);
        }

        filename = filename + extension;
        return filename;
    }


    /**
     * The quoted pattern is tried first. The method returns null when neither pattern matches,
     * which includes any disposition without the literal lowercase "attachment;".
     */
    private static String parseDispositionFileName(String disposition) {
        String filename = null;

        try {
            Matcher quotedMatcher = quotedFilenamePattern.matcher(disposition);
            if (quotedMatcher.find()) {
                filename = quotedMatcher.group(1);
            } else {
                Matcher unquotedMatcher = unquotedFilenamePattern.matcher(disposition);
                if (unquotedMatcher.find()) {
                    filename = unquotedMatcher.group(1);
                }
            }
        } catch (IllegalStateException e) {
        }

        return filename;
    }

    /**
     * Only the B (Base64) type is decoded; any other type, or text with no encoded word, is
     * returned unchanged. If the named charset is unsupported, the bytes are decoded with the
     * platform default charset instead.
     */
    private static String decodeMimeEncodedWord(String encodedFileName) {
        Matcher matcher = encodedWordPattern.matcher(encodedFileName);
        if (matcher.find()) {
            String charset = matcher.group(1);
            String type = matcher.group(2);
            String data = matcher.group(3);
            if (type.equalsIgnoreCase("B")) {
                byte[] decoded = Base64.decode(data, Base64.NO_WRAP);
                try {
                    encodedFileName = new String(decoded, charset);
                } catch (UnsupportedEncodingException e) {
                    encodedFileName = new String(decoded);
                }
            }
        }

        return encodedFileName;
    }

    /**
     * Returns the first of GB2312, ISO-8859-1, UTF-8 and GBK in which encoding text and decoding
     * it again gives the same text. Plain ASCII names round-trip in GB2312, so they are reported
     * as GB2312 and resolveFileName leaves their text unchanged.
     */
    public static String detectCharset(String text) {
        String encoding = "GB2312";

        try {
            if (text.equals(new String(text.getBytes(encoding), encoding))) {
                return encoding;
            }
        } catch (Exception e) {
        }

        encoding = "ISO-8859-1";

        try {
            if (text.equals(new String(text.getBytes(encoding), encoding))) {
                return encoding;
            }
        } catch (Exception e) {
        }

        encoding = "UTF-8";

        try {
            if (text.equals(new String(text.getBytes(encoding), encoding))) {
                return encoding;
            }
        } catch (Exception e) {
        }

        encoding = "GBK";

        try {
            if (text.equals(new String(text.getBytes(encoding), encoding))) {
                return encoding;
            }
        } catch (Exception e) {
        }

        return "";
    }
}
