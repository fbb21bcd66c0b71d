/*
 * Process-wide holder of news channel lists, created on the first getInstance call. On
 * construction and on reset, it seeds allChannels with a single default channel, chosen by whether
 * the app runs in simplified Chinese, and empties selectedChannels. Its helpers work on any list
 * passed in: they find the selected channel, mark the channel that matches a name, and count fixed
 * channels.
 */
package com.mx.garralia.homepage.news.channel;

import android.text.TextUtils;

import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.brisarex.log.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelManager {

    public static final String INLAND_DEFAULT_CHANNEL = "推荐";
    public static final String OVERSEAS_DEFAULT_CHANNEL = "For You";
    private static final int INLAND_DEFAULT_CHANNEL_ID = 1;
    private static final int OVERSEAS_DEFAULT_CHANNEL_ID = 0;
    public static ChannelManager instance;
    public List<ChannelItemModel> allChannels;
    public List<ChannelItemModel> selectedChannels;

    private ChannelManager()
    {
        initDefaultChannels();
    }

    /**
     * Both lists are replaced with new instances, so lists returned earlier by the getters keep
     * their old contents after reset.
     */
    private void initDefaultChannels() {
        allChannels = new ArrayList<ChannelItemModel>();
        if (AppUtils.isSimplifiedChinese()) {
            // The inland default uses id 1 with the inland flag set to true; the overseas default
            // below uses id 0 with that flag set to false.
            allChannels.add(new ChannelItemModel(INLAND_DEFAULT_CHANNEL_ID,
                    INLAND_DEFAULT_CHANNEL, 0, true, true, true,
                    "all", 1, true));
        } else {
            allChannels.add(new ChannelItemModel(OVERSEAS_DEFAULT_CHANNEL_ID,
                    ChannelManager.OVERSEAS_DEFAULT_CHANNEL, 0, true, true,
                    true, "all", 1, false));
        }

        selectedChannels = new ArrayList<ChannelItemModel>();
    }

    public List<ChannelItemModel> getSelectedChannels() {
        return selectedChannels;
    }

    public static ChannelManager getInstance()
    {
        if (instance == null) {
            instance = new ChannelManager();
        }
        return instance;
    }

    public void reset() {
        initDefaultChannels();
    }

    public List<ChannelItemModel> getAllChannels() {
        return allChannels;
    }

    /**
     * Returns the first channel flagged as selected, or null for a null or empty list or when no
     * channel is selected.
     */
    public ChannelItemModel getDefaultChannel(List<ChannelItemModel> itemModels) {
        if (itemModels != null && itemModels.size() > 0) {
            for (int i = 0; i < itemModels.size(); i++) {
                ChannelItemModel channelItemModel = itemModels.get(i);
                if (channelItemModel.isSelected) {
                    return channelItemModel;
                }
            }
        }
        return null;
    }

    /**
     * Sets isSelected on every item, true only where the name matches key ignoring case, and
     * returns the last match. An empty key falls back to the default channel name, chosen from the
     * first item's isChinese flag; for example, a Chinese list with a null key selects
     * INLAND_DEFAULT_CHANNEL if it is present. The method returns null when nothing matches, and
     * in that case every item ends up unselected.
     */
    public ChannelItemModel selectChannel(List<ChannelItemModel> itemModels, String key) {
        ChannelItemModel channelItemModel = null;
        if (itemModels != null && itemModels.size() > 0) {
            String defaultChannelName = itemModels.get(0).isChinese ? INLAND_DEFAULT_CHANNEL : OVERSEAS_DEFAULT_CHANNEL;
            if (TextUtils.isEmpty(key)) {
                key = defaultChannelName;
            }
            for (int i = 0; i < itemModels.size(); i++) {
                ChannelItemModel Item = itemModels.get(i);
                if (key.equalsIgnoreCase(Item.name)) {
                    Item.isSelected = true;
                    channelItemModel = Item;
                } else {
                    Item.isSelected = false;
                }
            }
        }

        return channelItemModel;
    }

    /**
     * A null list counts as zero fixed channels.
     */
    public int countFixedChannels(List<ChannelItemModel> items) {
        int fixedCount = 0;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ChannelItemModel item = items.get(i);
                if (item.isFixed) {
                    fixedCount++;
                }
            }
        }
        return fixedCount;
    }
}
