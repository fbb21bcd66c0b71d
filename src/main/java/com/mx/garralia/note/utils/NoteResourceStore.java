/*
 * Builds and parses the image URLs embedded in note HTML and manages local image and thumbnail
 * files. Local images use "file//" URLs that encode the file name after an MXRES tag, followed by
 * M, S (byte size), W and H values. extractTagValue and extractIntTagValue read those values back.
 * getFirstThumbnail scans a note's img tags and picks a thumbnail: http images use a server
 * thumbnail URL when flagged T_1, and local images get a 100x100 JPEG in the thumb_image
 * directory, created on demand. The image and thumbnail directories are also created on first use.
 */
package com.mx.garralia.note.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.database.ResourceDbHelper;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteResourceStore {
    private static NoteResourceStore instance = null;

    private NoteResourceStore() {

    }

    private static final String LOG_TAG = "NoteImageManager";

    public static NoteResourceStore getInstance() {
        if (instance == null) {
            instance = new NoteResourceStore();
        }
        return instance;
    }

    public String getNoteImageDir() {
        String dir = AppEnvironment.getInstance().getFilesDirPath() + File.separator
                + "note_image";
        if (!FileUtils.exists(dir)) {
            FileUtils.makeDirs(dir);
        }
        return dir;
    }

    public String getThumbImageDir() {
        String dir = AppEnvironment.getInstance().getFilesDirPath() + File.separator
                + "thumb_image";
        if (!FileUtils.exists(dir)) {
            FileUtils.makeDirs(dir);
        }
        return dir;
    }

    public String getImagePath(String aFileName) {
        return getNoteImageDir() + File.separator + aFileName;
    }

    public String getThumbPath(String aFileName) {
        return getThumbImageDir() + File.separator + aFileName;
    }

    public String getImageMimeType(String aFileName) {
        String path = getImagePath(aFileName);
        return ImageUtils.getBitmapOptions(path).outMimeType;
    }

    /**
     * For example, file "abc" under "/files/note_image" with 2048 bytes at 640x480 gives
     * "file///files/note_image/MXRES_abc-M_10-S_2048-W_640-H_480". A missing file gives "".
     */
    public String buildLocalImageUrl(String aFileName) {
        if (TextUtils.isEmpty(aFileName)) {
            return "";
        }
        String imagePath = getImagePath(aFileName);
        BitmapFactory.Options options = ImageUtils.getBitmapOptions(imagePath);
        int width = options.outWidth;
        int height = options.outHeight;
        File file = new File(imagePath);
        if (!file.exists()) {
            return "";
        }
        long size = file.length();
        LogUtils.info(LOG_TAG, "saveImagePage:" + imagePath);
        String urlPre = imagePath.replace(aFileName, "");
        String noteImgSrc = String.format(Locale.ENGLISH,
                "file//%s%s_%s-%s_%d-%s_%d-%s_%d-%s_%d",
                urlPre,
                "MXRES",
                aFileName,
                "M",
                10,
                "S",
                size,
                "W",
                width,
                "H",
                height);
        return noteImgSrc;
    }

    /**
     * Returns null for an empty url and "" when nothing matches. Otherwise it returns the last
     * path segment before "_SMALL", so ".../a/xyz_SMALL.jpg" gives "xyz".
     */
    public String getSmallImageName(String url) {
        LogUtils.info(LOG_TAG, "thumbUrl:" + url);
        String entryImage = null;
        if (!TextUtils.isEmpty(url)) {
            String regEx_html = String.format("/([^/]*)_%s", "SMALL");//find thumb nail url
            Pattern p_html = Pattern.compile(regEx_html);
            Matcher m_html = p_html.matcher(url);
            entryImage = "";
            //only get the last one
            while (m_html.find()) {
                entryImage = m_html.group(1);
            }
        }
        return entryImage;
    }

    public String getResourceId(String aImgSrc) {
        return extractTagValue(aImgSrc, "MXRES");
    }

    /**
     * The url's file name is replaced by "<resource id>_SMALL", followed by "." and the extension
     * when there is one.
     */
    public String buildThumbUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String fileName = FileUtils.getFileName(url);
        String extension = FileUtils.getExtension(fileName);
        // The resource id comes from the MXRES tag, so a URL without that tag yields a name of
        // just "_SMALL".
        String imgSmallName = getResourceId(url) + "_SMALL";
        if (!TextUtils.isEmpty(extension)) {
            imgSmallName += "." + extension;
        }
        return url.replace(fileName, imgSmallName);
    }

    /**
     * Matches the tag, an underscore, upper-case letters or digits, then a dash, and the last
     * match wins. For example, "MXRES_AB12-M_10" with tag "MXRES" gives "AB12". It returns "" when
     * nothing matches.
     */
    public String extractTagValue(String aSrcStr, String aTag) {
        String regEx_img = String.format("%s_([0-9A-Z]+)-", aTag);//find image file name
        String tagValue = "";
        Pattern p_img = Pattern.compile(regEx_img);
        Matcher m_img = p_img.matcher(aSrcStr);
        while (m_img.find()) {
            tagValue = m_img.group(1);
        }
        return tagValue;
    }

    /**
     * Matches "-TAG_" followed by digits, and the last match wins. For example, "-S_2048-W_640"
     * with "S" gives 2048. It returns -1 when absent, and digits beyond int range throw
     * NumberFormatException.
     */
    public int extractIntTagValue(String aSrcStr, String aTag) {
        String regEx_img = String.format("-%s_([0-9]+)-?", aTag);//find numeric tag value
        int tarValue = -1;
        Pattern p_img = Pattern.compile(regEx_img);
        Matcher m_img = p_img.matcher(aSrcStr);
        while (m_img.find()) {
            tarValue = Integer.valueOf(m_img.group(1));
        }
        return tarValue;
    }

    /**
     * The thumbnail is saved at the path without a suffix, but the returned string has "_SMALL"
     * appended. It returns "" when the MXRES tag is missing.
     */
    private String ensureThumbnail(String imgSrc) {
        String imgName = extractTagValue(imgSrc, "MXRES");
        if (TextUtils.isEmpty(imgName)) {
            return "";
        }
        String thumnailPath = getThumbPath(imgName);
        File file = new File(thumnailPath);
        if (file.exists()) {
            return thumnailPath + "_SMALL";
        } else {
            int width = extractIntTagValue(imgSrc, "W");
            int height = extractIntTagValue(imgSrc, "H");
            // A missing W or H tag reads as -1, so it is also rejected here.
            if (width < 100 || height < 100) {
                //only deal with image large than 100x100
                return "";
            }
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(getImagePath(imgName));
                if (bitmap == null) {
                    return "";
                }
                if (saveThumbnail(bitmap, thumnailPath)) {
                    imgSrc = thumnailPath + "_SMALL";
                    return imgSrc;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Center-crops to a square, then scales to fit 100x100 and saves a JPEG at quality 60. For
     * example, 640x480 crops a 480 square starting at x 80, y 0. It returns true once scaling
     * yields a bitmap, whatever saveBitmap does.
     */
    public boolean saveThumbnail(Bitmap aBitmap, String aFilePath) {
        try {
            boolean result = false;
            int w = aBitmap.getWidth();
            int h = aBitmap.getHeight();
            //crop source bitmap to square bitmap
            int cropWidth = Math.min(w, h);
            int targeX = (w - cropWidth) / 2;
            int targeY = (h - cropWidth) / 2;
            Bitmap bmp = Bitmap.createBitmap(aBitmap, targeX, targeY, cropWidth, cropWidth);
            bmp = ImageUtils.scaleToFit(bmp, 100, 100);
            if (bmp != null) {
                result = true;
                ImageUtils.saveBitmap(bmp, aFilePath, Bitmap.CompressFormat.JPEG, 60);
            }
            return result;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * http URLs get a thumbnail only when their T tag equals 1. Any other URL is treated as local.
     */
    public String getThumbnailUrl(String imgUrl) {
        if (imgUrl.indexOf("http") == 0) {
            //server supported thumbnail
            int supportSmallImage = extractIntTagValue(imgUrl, "T");
            if (supportSmallImage == 1) {
                return buildThumbUrl(imgUrl);
            }
        } else {
            //create thumbnail
            return ensureThumbnail(imgUrl);
        }
        return "";
    }

    /**
     * Returns the first non-empty thumbnail among images that contain MXRES, or "" if there is
     * none.
     */
    public String getFirstThumbnail(String content) {
        String firstImage = "";
        List<String> images = extractImageUrls(content);
        for (String image : images) {
            if (!image.contains("MXRES")) {
                continue;
            }
            firstImage = getThumbnailUrl(image);
            if (!TextUtils.isEmpty(firstImage)) {
                break;
            }
        }
        return firstImage;
    }

    public List<String> getImageUrlsInNote(String aUserId, String aNoteId) {
        String content = NoteCacheManager.getInstance().getContentText(aUserId, aNoteId);
        return extractImageUrls(content);
    }

    public List<String> extractImageUrls(String content) {
        List<String> photos = new ArrayList<String>();
        String regEx_img = "<img[^>]+src\\s*=\\s*(['\"])([^'\"]*)\\1[^>]*>";
        Pattern p_img = Pattern.compile(regEx_img);
        Matcher m_img = p_img.matcher(content);
        while (m_img.find()) {
            String img = m_img.group(2);
            LogUtils.info(LOG_TAG, "img:" + img);
            if (TextUtils.isEmpty(img)) {
                continue;
            }
            if (img.indexOf("MXRES") > 0) {
                photos.add(img);
                continue;
            }
            if (img.indexOf("file://") == 0) {
                //local image
                continue;
            }
            if (img.indexOf("http") == 0) {
                photos.add(img);
                continue;
            }
        }
        return photos;
    }

    public boolean hasLocalImage(String aFileName) {
        if (!TextUtils.isEmpty(aFileName)) {
            String path = getImagePath(aFileName);
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    public boolean deleteImage(String aFileName) {
        String path = getImagePath(aFileName);
        return FileUtils.delete(path);
    }

    /**
     * Records a resource row for each image that has an MXRES id, and always returns true.
     */
    public boolean copyImagesInContent(String aNoteId, String aContent, String aUserId) {
        if (!TextUtils.isEmpty(aContent)) {
            List<String> imageUrls = extractImageUrls(aContent);
            for (String imgUrl : imageUrls) {
                String imgName = getResourceId(imgUrl);
                if (!TextUtils.isEmpty(imgName)) {
                    ResourceDbHelper.saveNote(imgName, aNoteId, aUserId);
                }
            }
        }
        return true;

    }

    /**
     * The width and height arguments are not used. An empty url gives "".
     */
    public String buildImageHtml(String url, int w, int h) {
        return TextUtils.isEmpty(url) ? "" : String
                .format(Locale.ENGLISH, "<p><img src=\"%s\"/></br></p>",
                        url);
    }
}
