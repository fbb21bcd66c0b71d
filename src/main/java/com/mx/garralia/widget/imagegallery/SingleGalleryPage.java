/*
 * Shows one gallery image inside the pager. This page acts as the GalleryPageView for its own
 * GalleryPresenter. The image info arrives through the fragment arguments set by newInstance.
 * onResume asks the presenter to bind it, but only after onActivityCreated has marked the view as
 * ready. The presenter's calls toggle the spinner and failure text, expose the image container,
 * and post EnableDownloadEvent with this image's index for MxGalleryDialogFragment to act on.
 */
package com.mx.garralia.widget.imagegallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.homepage.news.view.RotateImageView;
import com.mx.brisarex.bus.BusProvider;

public class SingleGalleryPage extends Fragment implements GalleryPageView{
    private RotateImageView spinnerView;
    private TextView failureText;
    private GalleryPresenter presenter;
    private ViewGroup container;
    //参数
    private ImageGalleryInfo info;
    /**
     * This is set in onActivityCreated, so loading never starts before the views from onCreateView
     * exist.
     */
    private boolean isViewCreated = false;
    /**
     * This only matters for non-forced loads; onResume always forces a load.
     */
    private boolean hasLoaded = false;
    
    
    private static final String IMAGE_INFO_KEY = "image_info_key";
    
    public static SingleGalleryPage newInstance(ImageGalleryInfo info) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(IMAGE_INFO_KEY, info);
        SingleGalleryPage page = new SingleGalleryPage();
        page.setArguments(bundle);
        return page;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.isViewCreated = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        this.info = bundle.getParcelable(IMAGE_INFO_KEY);
        // The presenter holds this page as its view, so the presenter's calls land on this page's
        // widgets.
        presenter = new GalleryPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_detail_page_layout, null);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        this.container = view.findViewById(R.id.image_container);
        this.failureText = view.findViewById(R.id.news_image_detail_loading_failure_tv);
        this.spinnerView = view.findViewById(R.id.news_image_detail_loading_iv);
        this.spinnerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击加载图标时，若未在加载，则重新加载
                if(!spinnerView.isRotating()){
                    startLoad();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load runs on every resume, for example when the page comes back on screen.
        loadIfNeeded(true);
    }

    /**
     * 第一次加载，或者强制加载的时候，需要处理
     */
    private boolean loadIfNeeded(boolean force) {
        // A load runs only after the views are ready, and then either on first use or whenever
        // force is true.
        if (isViewCreated && (!hasLoaded || force)) {
            startLoad();
            hasLoaded = true;
        }
        return false;
    }

    private void startLoad() {
        if (presenter != null) {
            presenter.bind(this.info);
        }
    }

    @Override
    public void showSpinner() {
        if (spinnerView != null) {
            spinnerView.setVisibility(View.VISIBLE);
            spinnerView.setRotating(true);
        }
    }

    @Override
    public void showLoadFailure() {
        if(failureText != null){
            failureText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoadFailure() {
        if(failureText != null){
            // INVISIBLE keeps the text's layout space, so the page does not shift when a failure
            // is shown or hidden.
            failureText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideSpinner() {
        if(spinnerView != null){
            // This only hides the spinner; rotation is stopped separately by stopSpinner.
            spinnerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void stopSpinner() {
        if(spinnerView != null){
            spinnerView.setRotating(false);
        }
    }

    @Override
    public void postDownloadEnabled(boolean enable) {
        if (info != null) {
            // The event carries the image's index field, which the dialog compares with its
            // current page.
            BusProvider.getInstance().post(new EnableDownloadEvent(enable, info.index));
        }
    }

    @Override
    public ViewGroup getContainer() {
        return this.container;
    }
    
}
