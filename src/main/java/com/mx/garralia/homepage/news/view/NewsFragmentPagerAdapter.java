/*
 * Supplies a ViewPager with one NewsFragment per channel through FragmentStatePagerAdapter,
 * building each fragment in getItem from the channel at that position. After setChannels replaces
 * the list, getItemPosition keeps a fragment only if its channel name is found at the index equal
 * to that channel's order, and otherwise tells the pager to rebuild it. finishUpdate passes
 * through only while the first fragment the manager holds is attached to an activity.
 */
package com.mx.garralia.homepage.news.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.brisarex.log.LogUtils;

import java.util.List;

public class NewsFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private FragmentManager fragmentManager;
    private List<ChannelItemModel> channels;
    private int currentPosition;

    public NewsFragmentPagerAdapter(FragmentManager fm, List<ChannelItemModel> channels) {
        super(fm);
        fragmentManager = fm;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        // The count follows whatever list setChannels last stored.
        return channels.size();
    }

    @Override
    public Fragment getItem(int position) {
        NewsFragment fragment = new NewsFragment();
        fragment.setChannel(channels.get(position));
        return fragment;
    }

    public void setChannels(List<ChannelItemModel> channels) {
        this.channels = channels;
    }

    @Override
    public int getItemPosition(Object object) {
        if(object instanceof NewsFragment) {
            ChannelItemModel channel = ((NewsFragment)object).getChannel();
            // For example, a channel with order 2 found at index 2 stays in place; if it is found
            // at index 3, or not found (-1), the pager drops and recreates its page.
            return indexOfChannel(channel) == channel.order ? POSITION_UNCHANGED : POSITION_NONE;
        }
        return POSITION_NONE;
    }

    private int indexOfChannel(ChannelItemModel channel) {
        for(int i = 0; i < channels.size(); i++) {
            // Names match ignoring case and the first match wins.
            if(channel.name.equalsIgnoreCase(channels.get(i).name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // The update is committed only when the manager's first fragment has an activity.
        Fragment fragment = (Fragment)fragmentManager.getFragments().get(0);
        if(fragment != null && fragment.getActivity() != null) {
            super.finishUpdate(container);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if(object instanceof NewsFragment) {
            LogUtils.info("NewsPager", ((NewsFragment)object).getCategory() + " destroyed ------ ");
        }
    }

    public void setCurrentPosition(int newPosition) {
        currentPosition = newPosition;
    }
}
