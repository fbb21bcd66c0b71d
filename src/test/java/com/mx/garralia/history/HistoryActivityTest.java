package com.mx.garralia.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.widget.RippleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Test
    public void tappingARowOpensItsPageInTheBrowser() throws Exception {
        // the database stays open across tests in this JVM; start from an empty table
        BrowserDatabase.getInstance().getCurrentDatabase().delete("history", null, null);
        HistoryDb.recordVisit("http://news.example/a", "News");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.history_listview);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        RippleView row = (RippleView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.history_info_container);
        row.startRipple(1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MxBrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://news.example/a", opened.getStringExtra("url"));
    }
}
