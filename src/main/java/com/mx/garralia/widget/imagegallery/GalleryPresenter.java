/*
 * Decides where one gallery image comes from and puts it on screen. bind picks between the file at
 * localPath, a cached download and a fresh network download. Downloads go through
 * ImageCacheManager, whose main-thread callback re-enters showLocal. showLocal adds either a
 * Glide-driven GIF view or a zoomable PhotoView to the page's container. Loading, failure and
 * download state are reported back only through the GalleryPageView passed to the constructor.
 * After a successful display, info.loaded is set to true and download is re-enabled through
 * postDownloadEnabled(true).
 */
package com.mx.garralia.widget.imagegallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mx.brisarex.codec.FileUtils;
import com.mx.brisarex.image.ImageUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.view.ScreenUtils;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

class GalleryPresenter {
    private static final String LOGTAG = "GalleryPresenter";
    private GalleryPageView view;
    
    GalleryPresenter(GalleryPageView view) {
        this.view = view;
    }

    /**
     * 根据图片信息选择从缓存、本地文件或网络加载图片
     */
    void bind(ImageGalleryInfo info) {
        // Each bind starts from the same state: spinner shown, failure text hidden and download
        // disabled, until one of the branches below settles the outcome. A null info leaves that
        // state in place.
        view.showSpinner();
        view.hideLoadFailure();
        view.postDownloadEnabled(false);
        if (info != null) {
            if (info.preferNetwork) {
                // isCached only checks for a file at the MD5-named cache path for this URL. The
                // display itself still reads info.localPath.
                boolean cached = ImageCacheManager.isCached(info.url);
                if (cached) {
                    //0.从网络加载，且已经缓存，则显示本地的
                    showLocal(info);
                    // hideSpinner hides the spinner outright. The failure branches instead call
                    // stopSpinner, which leaves a still spinner visible; the page treats a tap on
                    // that as a retry.
                    view.hideSpinner();
                } else if (!TextUtils.isEmpty(info.url)) {
                    //1.直接从网络拉取，而且需要缓存，否则提示连接失败
                    loadFromNetwork(info);
                } else {
                    view.showLoadFailure();
                    view.stopSpinner();
                }
            } else {
                // 2.首选本地加载
                boolean localExists = !TextUtils.isEmpty(info.localPath) && FileUtils.exists(info.localPath);
                if (localExists) {
                    //0.本地存在，且文件存在，直接显示本地图片
                    showLocal(info);
                    view.hideSpinner();
                } else if (!TextUtils.isEmpty(info.url)) {
                    //1.直接从网络拉取
                    loadFromNetwork(info);
                } else {
                    view.showLoadFailure();
                    view.stopSpinner();
                }
            }
        }
    }

    private void loadFromNetwork(ImageGalleryInfo info) {
        // With no network, failure is shown at once and no download task is queued.
        if (!NetworkUtils.isNetworkAvailable()) {
            view.showLoadFailure();
            view.stopSpinner();
        } else {
            // Both callbacks run on the main thread, so they can touch views. On success,
            // ImageCacheManager has already pointed info.localPath at the downloaded file, which
            // is what showLocal then opens.
            ImageCacheManager.getInstance().loadImage(info, new ImageCacheManager.LoadCallback() {

                @Override
                public void onLoadSuccess(ImageGalleryInfo info) {
                    LogUtils.warn(LOGTAG, "loadSuccess");
                    showLocal(info);
                    view.hideSpinner();
                }

                @Override
                public void onLoadFailed(ImageGalleryInfo info) {
                    LogUtils.warn(LOGTAG, "loadFailed");
                    view.showLoadFailure();
                    view.stopSpinner();
                }
            });
        }
    }

    private void showLocal(ImageGalleryInfo info) {
        if (info == null || TextUtils.isEmpty(info.localPath)) {
            return;
        }
        if (view == null || view.getContainer() == null) {
            return;
        }
        // The format is taken from the file's contents by path rather than from the URL. It is
        // stored on info because saveToGallery later uses it as the saved file's extension.
        info.format = ImageUtils.getImageType(info.localPath);
        // Only the exact string "gif" takes the animated path; every other format, including null,
        // goes to the PhotoView.
        if ("gif".equals(info.format)) {
            showGif(view.getContainer(), info);
        } else {
            showPhoto(view.getContainer(), info);
        }
    }

    private void showGif(ViewGroup container, final ImageGalleryInfo info) {
        Context ctx = container.getContext();
        // A new view is created and added on every call, filling the container and centered.
        ImageView image = new ImageView(ctx);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        container.addView(image, params);
        LogUtils.warn(LOGTAG, "开始加载GIF");
        // This is Glide's file-loading chain. Both listener methods return false so that Glide
        // still runs its own handling of the result.
        Glide.with(ctx).load(new File(info.localPath)).asGif().listener(new RequestListener<File, GifDrawable>() {

            @Override
            public boolean onException(Exception e, File model, Target<GifDrawable> target,
                    boolean isFirstResource) {
                LogUtils.warn(LOGTAG, "加载本地GIF失败: " + e.getMessage());
                e.printStackTrace();
                // Download is enabled even when the GIF fails to load, as long as the local file
                // was reached.
                info.loaded = true;
                view.postDownloadEnabled(true);
                //返回false，让失败方法执行
                return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, File model,
                    Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                LogUtils.warn(LOGTAG, "加载本地GIF成功。");
                info.loaded = true;
                view.postDownloadEnabled(true);
                //返回false，让成功方法执行
                return false;
            }
        }).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(image);
    }

    private void showPhoto(ViewGroup container, final ImageGalleryInfo info) {
        PhotoView image = new PhotoView(container.getContext());
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        image.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
            }
        });
        // Allows zooming up to 20 times the fitted size; FIT_CENTER sets the starting scale.
        image.setMaximumScale(20);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(image, params);
        
        Bitmap bmp = null;
        try{
            //减小图片的尺寸，不让会OOM
            int limitWidth = ScreenUtils.getScreenWidth(ApplicationHolder.getApplicationContext());
            // The decode is limited to the screen's size. For example, on a 1080x1920 screen a
            // much larger photo is sampled down to about that size, which keeps the bitmap small
            // enough to hold in memory.
            int limitHeight = ScreenUtils.getScreenHeight(ApplicationHolder.getApplicationContext());
            bmp = ImageUtils.decodeSampledFile(info.localPath, limitWidth, limitHeight);
            if(bmp == null){
                // A null bitmap or a decode error shows the failure message, with download disabled.
                view.showLoadFailure();
                return;
            }
        }catch (Throwable ex){
            // Any Throwable, including an out-of-memory error during decoding, is caught here and
            // shown as a load failure.
            ex.printStackTrace();
            view.showLoadFailure();
        }finally {
            // The finally block is the single place where a decoded bitmap is shown, loaded is set
            // and download is enabled. It also runs after the early return, but then bmp is null,
            // so it does nothing.
            if(bmp != null){
                image.setImageBitmap(bmp);
                info.loaded = true;
                view.postDownloadEnabled(true);
            }
        }
    }
}
