/*
 * Checks two steps of the news pipeline. The first is NewsItemConverter turning overseas NewsItems
 * into NewsItemModels, with the natural order of those models. The second is
 * NewsCommonUtils.moveCommonItems carrying read state from cached models to freshly fetched ones.
 * overseas builds every field of an item from its id, so each assertion traces one model field
 * back to its source field.
 */
package com.mx.garralia.homepage.news.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.homepage.news.datamodel.ChannelMeta;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.overseas.NewsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsItemConverterTest {

    /**
     * read is the raw readStatus; 1 marks the item as read and 0 as unread in the assertions
     * below.
     */
    private static NewsItem overseas(String id, long seq, long published, int read) {
        NewsItem item = new NewsItem();
        item.itemId = id;
        item.impressionId = "impr-" + id;
        item.title = "title " + id;
        item.source = "Daily";
        item.seq = seq;
        item.publishTime = published;
        item.webUrl = "http://news.example/article/" + id;
        item.readStatus = read;
        ChannelMeta image = new ChannelMeta();
        image.url = "http://img.news.example/" + id + ".jpg";
        item.images = new ArrayList<>(Collections.singletonList(image));
        return item;
    }

    @Test
    public void anOverseasItemKeepsItsIdsReadStateAndPageAndNewestComesFirst() {
        long now = System.currentTimeMillis();
        List<NewsItemModel> models = NewsItemConverter.toNewsItemModels(
                Arrays.asList(overseas("a", 1, now - 60000, 1), overseas("b", 2, now, 0)), false);

        NewsItemModel a = models.get(0);
        assertTrue(a.isOverseas);
        assertEquals("a", a.itemId);
        assertEquals("impr-a", a.impressionData);
        assertTrue(a.hasRead);
        assertEquals("http://news.example/article/a", a.sourceUrl);
        assertEquals("http://img.news.example/a.jpg", a.imageUrl);
        // fetchOffset is a Long taken from publishTime, not from seq, so the offset for the next
        // fetch follows publication time.
        assertEquals(Long.valueOf(now - 60000), a.fetchOffset);

        // The natural order of NewsItemModel puts b, published last, ahead of a, which comes first
        // in the input.
        Collections.sort(models);
        assertEquals("b", models.get(0).itemId);
    }

    @Test
    public void itemsFetchedAgainKeepTheReadStateOfTheCachedCopy() {
        NewsItemModel fresh = new NewsItemModel();
        fresh.itemId = "x";
        NewsItemModel other = new NewsItemModel();
        other.itemId = "y";
        NewsItemModel cached = new NewsItemModel();
        cached.itemId = "x";
        cached.hasRead = true;
        List<NewsItemModel> source = new ArrayList<>(Arrays.asList(fresh, other));

        // Models in source whose itemId matches a cached one are taken out of source and returned,
        // carrying the cached hasRead.
        List<NewsItemModel> moved = NewsCommonUtils.moveCommonItems(source, Collections.singletonList(cached));
        assertEquals(1, moved.size());
        // Fresh x had hasRead false and now has true, taken from cached x.
        assertTrue(moved.get(0).hasRead);
        // Only y is left in source, and it keeps its own unread state because no cached copy
        // matches it.
        assertEquals(Collections.singletonList(other), source);
        assertFalse(other.hasRead);
    }
}
