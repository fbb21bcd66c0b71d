package com.calsano.mge.json;

import java.util.List;

/**
 * Server reply for the banner list: {"gamelists":[...]}, each item a banner.
 */
public class BannerList {
    private List<BannerItem> gamelists;

    public BannerList() {
    }

    public List<BannerItem> getGamelists() {
        return gamelists;
    }

    public void setGamelists(List<BannerItem> gamelists) {
        this.gamelists = gamelists;
    }
}
