/*
 * Gives the gallery pager one SingleGalleryPage per image, created from the list entry at each
 * position; a null list gives zero pages.
 */
package com.mx.garralia.widget.imagegallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class GalleryFragmentPageAdapter extends FragmentStatePagerAdapter{
    
    private List<ImageGalleryInfo> images;
    
    public GalleryFragmentPageAdapter(FragmentManager fm, List<ImageGalleryInfo> images) {
        super(fm);
        this.images = images;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new page around the entry at this position each time the pager asks for one.
        return this.images != null ? SingleGalleryPage.newInstance(this.images.get(position)) : null;
    }

    @Override
    public int getCount() {
        // Reports the list's size at the moment the pager asks.
        return this.images != null ? images.size() : 0;
    }
    
}
