/*
 * Shows a full-screen, swipeable gallery of images in a dialog fragment. It is opened through
 * showGallery, and each page is a SingleGalleryPage served by GalleryFragmentPageAdapter. The
 * fragment tracks the current page, shows an "n/total" label, and shows a download button for the
 * current image only once that image has loaded. Load state reaches it through EnableDownloadEvent
 * on the bus. On first use for a given guide tag, a cover view locks swiping until the guide
 * button is tapped, and that choice is remembered in shared preferences. Closing the view triggers
 * a trim of the image cache.
 */
package com.mx.garralia.widget.imagegallery;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.view.ScreenUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MxGalleryDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private static final String LOG_TAG = "MxImageGalleryFragment";
    
    private ViewPagerFixed pager;
    private TextView indexText;
    private View cover;
    private ImageView downloadButton;
    private GalleryFragmentPageAdapter pageAdapter;
    private List<ImageGalleryInfo> imageList;
    /**
     * This is read from the arguments only when the adapter is first created in onCreate.
     */
    private boolean needShowDownload;
    
    /**
     * This is a zero-based page position; it drives the label, download button checks and which
     * item downloadCurrent saves.
     */
    private int currentIndex = 0;
    private int totalCount = 0;
    /**
     * The guide tag serves as both the fragment's tag and the prefix of the preference key that
     * remembers the guide.
     */
    private String guideTag = "";
    
    public static final String EXTRA_IMAGE_LIST = "extra_image_list";
    public static final String NEED_SHOW_DOWNLOAD = "need_show_download";
    public static final String GUIDE_SHOW_TAG = "guide_show_tag";
    public static final String PREF_GUIDE_SHOW = "_gallery_guide_show";
    
    public static void showGallery(ArrayList<ImageGalleryInfo> imageList, boolean needShowDownload, String guideTag){
        // A null list is rejected with an exception, but a missing activity is not: the gallery is
        // then simply not shown.
        if (imageList == null) {
            throw new IllegalStateException(LOG_TAG + " image url list is null");
        }
        // The gallery attaches to whatever activity is current, and only a FragmentActivity has
        // the support fragment manager it needs.
        Activity a = AppUtils.getCurrentActivity();
        if (a == null || !(a instanceof FragmentActivity)) {
            return;
        }
        MxGalleryDialogFragment hint = new MxGalleryDialogFragment();
        hint.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MxDialogFragmentTheme);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(EXTRA_IMAGE_LIST, imageList);
        bundle.putBoolean(NEED_SHOW_DOWNLOAD, needShowDownload);
        bundle.putString(GUIDE_SHOW_TAG, guideTag);
        hint.setArguments(bundle);
        hint.show(((FragmentActivity) a).getSupportFragmentManager(), guideTag);
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            List<ImageGalleryInfo> imageList = bundle.getParcelableArrayList(EXTRA_IMAGE_LIST);
            if (imageList != null) {
                this.imageList = imageList;
                // The initial page comes from the first entry flagged isInitial, or 0 when none is
                // flagged.
                this.currentIndex = findInitialIndex(imageList);
                this.totalCount = imageList.size();
            }
            
            // The adapter is built only once, so a second onCreate on the same instance keeps the
            // existing adapter and download setting.
            if (pageAdapter == null) {
                this.needShowDownload = bundle.getBoolean(NEED_SHOW_DOWNLOAD);
                pageAdapter = new GalleryFragmentPageAdapter(this.getChildFragmentManager(), imageList);
            }
            
            this.guideTag = bundle.getString(GUIDE_SHOW_TAG);
        }
        // Registration here is matched by unregister in onDetach. While registered,
        // onEnableDownloadEvent receives page load results.
        BusProvider.getInstance().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_gallery_layout, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        pager = (ViewPagerFixed) view.findViewById(R.id.view_pager);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                LogUtils.info(LOG_TAG, "onPageScrolled pos = " + position + " offset = " + positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // currentIndex must be updated before the label and the download button are
                // refreshed, since both read it.
                currentIndex = position;
                if (indexText != null) {
                    indexText.setText(buildPageLabel());
                }
                if (needShowDownload && imageList != null && downloadButton != null) {
                    // While the guide cover is up, the button is left alone; it is set later when
                    // the guide is dismissed.
                    if (cover.getVisibility() != View.VISIBLE) {
                        ImageGalleryInfo info = imageList.get(position);
                        boolean suit = info.loaded;
                        downloadButton.setVisibility(suit ? View.VISIBLE : View.GONE);
                    }
                }
                LogUtils.info(LOG_TAG, "onPageSelected pos = " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                LogUtils.info(LOG_TAG, "onPageScrollStateChanged " + state);
            }
        });
        // One page is kept on each side of the current one, so neighbors load early. Their
        // download events carry their own index and are filtered out in onEnableDownloadEvent.
        pager.setAdapter(pageAdapter);
        pager.setOffscreenPageLimit(1);
        // The current item is set after the adapter, so the pager opens on the initial image
        // rather than page 0.
        pager.setCurrentItem(this.currentIndex);
        
        View completed = view.findViewById(R.id.tv_completed);
        completed.setOnClickListener(this);
        this.indexText = view.findViewById(R.id.tv_index);
        indexText.setText(buildPageLabel());
        
        View downloadContainer = view.findViewById(R.id.download_bar);
        downloadContainer.setVisibility(this.needShowDownload ? View.VISIBLE : View.GONE);
        downloadButton = view.findViewById(R.id.img_download_btn);
        downloadButton.setOnClickListener(this);
        //蒙层
        this.cover = view.findViewById(R.id.cover);
        View guide = view.findViewById(R.id.guide_btn);
        // The guide is remembered per tag. For example, the tag "news" uses the preference key
        // "news_gallery_guide_show", and a null tag uses "null_gallery_guide_show".
        boolean isGuideShown = isGuideShown(guideTag);
        if (isGuideShown) {
            cover.setVisibility(View.GONE);
            //如果已经显示，则允许滑动
            pager.setLockScroll(false);
        } else {
            cover.setVisibility(View.VISIBLE);
            // Locking the pager keeps the user on the first page shown until the guide is
            // dismissed. The guide button only gets its listener when the cover is shown.
            pager.setLockScroll(true);
            guide.setOnClickListener(this);
        }
    }

    /**
     * 从图片列表中查找当前用来展示的图片。 注意，查找到第一个带有初始化参数的id，就算找完。
     */
    private int findInitialIndex(List<ImageGalleryInfo> imageList2) {
        if (imageList2 != null) {
            for (ImageGalleryInfo info : imageList2) {
                if (info.isInitial) {
                    // This returns the entry's own index field, not its list position, and the
                    // pager uses that value as the page to open.
                    return info.index;
                }
            }
        }
        return 0;
    }

    private String buildPageLabel() {
        // For example, currentIndex 0 with 5 images gives "1/5".
        return "" + (currentIndex + 1) + "/" + this.totalCount;
    }

    private boolean isGuideShown(String guide) {
        SharedPreferences pref = SharedPrefUtils.getPreferences(this.getContext());
        String tag = guide + PREF_GUIDE_SHOW;
        return pref.getBoolean(tag, false);
    }
    
    private void markGuideShown(String guide) {
        String tag = guide + PREF_GUIDE_SHOW;
        SharedPrefUtils.putBoolean(this.getContext(), tag, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The temp cache is trimmed each time the gallery's view goes away.
        ImageCacheManager.clearCache();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_completed:
            this.dismiss();
            break;
        case R.id.img_download_btn:
            downloadCurrent();
            break;
        case R.id.guide_btn:
            //显示确认之后，就显示出来，而且也要允许滑动
            markGuideShown(this.guideTag);
            // Unlocking and hiding the cover come after the preference is saved. From then on,
            // onPageSelected and bus events can change the download button.
            this.pager.setLockScroll(false);
            this.cover.setVisibility(View.GONE);
            // Load events that arrived while the cover was up were ignored, so the button is set
            // here from the current image's loaded flag.
            if (needShowDownload && this.imageList != null && this.downloadButton != null) {
                ImageGalleryInfo info = this.imageList.get(this.currentIndex);
                boolean suit = info.loaded;
                this.downloadButton.setVisibility(suit ? View.VISIBLE : View.GONE);
            }
            break;
        }
    }
    
    /**
     * 下载当前图片
     */
    private void downloadCurrent() {
        // Rapid repeat taps are dropped before anything is saved.
        if (ScreenUtils.isFastClick()) {
            return;
        }
        if (imageList == null) {
            return;
        }
        final ImageGalleryInfo info = imageList.get(currentIndex);
        // The save copies a file, so it runs on the background executor rather than the click
        // handler's thread.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ImageCacheManager.saveToGallery(info);
            }
        });
    }

    @Subscribe
    public void onEnableDownloadEvent(EnableDownloadEvent event){
        if (needShowDownload) {
            // Events are ignored while download is off, while the guide cover is visible, or when
            // they come from any page other than the current one.
            if (event != null && this.cover.getVisibility() != View.VISIBLE) {
                if (event.index == this.currentIndex && this.downloadButton != null) {
                    this.downloadButton.setVisibility(event.enabled ? View.VISIBLE : View.GONE);
                }
            }
        }
    }
}
