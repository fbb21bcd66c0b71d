package com.mx.garralia.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.quickdial.core.DragItemView;
import com.mx.brisarex.async.AsyncExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The home quick dial: a tile held and dropped beside another takes its place; dropped on another, makes a folder of the two. */
@RunWith(RobolectricTestRunner.class)
public class QuickDialDragTest {

    private static DragItemView tile(View view, String title) {
        if (view instanceof TextView && view.getId() == R.id.qd_item_title && view.isShown()
                && title.equals(String.valueOf(((TextView) view).getText()))) {
            for (View v = view; v != null; v = (View) v.getParent())
                if (v instanceof DragItemView)
                    return (DragItemView) v;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DragItemView found = tile(((ViewGroup) view).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ActivityController<MxBrowserActivity> home() throws Exception {
        run.ProcessStart.useThisTestsApplication();  // not the pages an earlier test left open
        run.ProcessStart.freshDatabases();  // nor its quick dial
        com.mx.garralia.HomeJobsTest.bundledQuickDialDownloaded();
        ActivityController<MxBrowserActivity> controller = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        for (int i = 0; i < 100 && tile(controller.get().getWindow().getDecorView(), "Video") == null; i++) {
            Thread.sleep(50);
            idle(50);
        }
        settle();
        return controller;
    }

    /** Runs the main looper until the shared background pool has nothing running or due (a drop's writes, the grid's reload). */
    private static void settle() throws Exception {
        ScheduledThreadPoolExecutor pool = (ScheduledThreadPoolExecutor) AsyncExecutor.getExecutor();
        for (int quiet = 0, i = 0; quiet < 3 && i < 400; i++) {
            Thread.sleep(50);
            idle(50);
            boolean busy = pool.getActiveCount() > 0
                    || pool.getQueue().stream().anyMatch(task -> ((Delayed) task).getDelay(TimeUnit.MILLISECONDS) < 1000);
            quiet = busy ? 0 : quiet + 1;
        }
        idle(1000);  // and what that work started on the looper's clock (a scroll's animation)
    }

    /** Holds the tile until it lifts, moves it onto the other tile (dx from its middle), waits there, lets go. */
    private static void drag(View root, View tile, View onto, float dx) throws Exception {
        float[] from = centre(tile), to = centre(onto);
        to[0] += dx;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        idle(ViewConfiguration.getLongPressTimeout() + 500);  // held: the tile lifts
        // across to the drop's x first, then along: on the way no point crosses a tile's centre (a slow
        // machine may hold a point there for the 100 ms a tile takes to answer)
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from[0] + (to[0] - from[0]) * Math.min(i, 5) / 5, from[1] + (to[1] - from[1]) * Math.max(i - 5, 0) / 5, 0));
            idle(30);
        }
        Thread.sleep(150);  // held over the other tile (its wait runs on the wall clock)
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        idle(300);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to[0], to[1], 0));
        settle();
    }

    @Test
    public void aTileDroppedBesideAnotherTakesItsPlaceAndDroppedOnOneMakesAFolder() throws Exception {
        ActivityController<MxBrowserActivity> controller = home();
        View root = controller.get().getWindow().getDecorView();
        DragItemView news = tile(root, "News");
        int newsPosition = QuickDialDbUtils.getQuickDialByUrl("http://news.example/").position;
        drag(root, tile(root, "Mail"), news, -news.getWidth() * 3 / 8f);

        assertEquals(newsPosition, QuickDialDbUtils.getQuickDialByUrl("http://mail.example/").position);
        assertEquals(newsPosition + 1, QuickDialDbUtils.getQuickDialByUrl("http://news.example/").position);

        drag(root, tile(root, "News"), tile(root, "Video"), 0);

        QuickDialInfo newsRow = QuickDialDbUtils.getQuickDialByUrl("http://news.example/");
        QuickDialInfo videoRow = QuickDialDbUtils.getQuickDialByUrl("http://video.example/");
        assertTrue("News went into a folder: " + newsRow, newsRow.folderId > 0);
        assertEquals(newsRow.folderId, videoRow.folderId);
        assertTrue(QuickDialDbUtils.getQuickDialById(newsRow.folderId).locked);
        controller.destroy();
    }
}
