/*
 * Runs the channel editor against the stub BrowsingServer. The home activity syncs the server's
 * channels into NewsRepositoryManager, and its edit button starts ChannelEditActivity. The test
 * builds that activity from the started intent, switches to edit mode, clicks Sports in the user's
 * grid, confirms with Done and leaves with Cancel. It then reads the repository: getChannels(true)
 * has dropped Sports and kept the other three, and getChannels(false) still lists it, so the
 * channel moves between the two lists instead of vanishing.
 */
package com.mx.garralia.homepage.news.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.homepage.news.datamodel.ChannelItemModel;
import com.mx.garralia.homepage.news.repository.NewsRepositoryManager;
import com.mx.garralia.note.SignedInUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.BrowsingServer;

/** The feed's channel editor: a channel removed in edit mode leaves the user's channels, and stays removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelEditTest {

    /**
     * The checks compare names rather than models, so they do not depend on how ChannelItemModel
     * defines equality.
     */
    private static List<String> names(List<ChannelItemModel> channels) {
        List<String> names = new ArrayList<>();
        for (ChannelItemModel channel : channels)
            names.add(channel.name);
        return names;
    }

    @Before
    public void setUp() throws Exception {
        FreshFeed.start();  // the feed reads the locale through ApplicationHolder
    }

    @Test
    public void aChannelRemovedInTheEditorIsKeptOutOfTheUsersChannels() throws Exception {
        // Points the feed's requests at the stub server's channels and stories.
        BrowsingServer.register();
        ActivityController<MxBrowserActivity> home = Robolectric.buildActivity(MxBrowserActivity.class).setup();
        // the server's channels, stored by the sync the feed starts
        SignedInUser.waitFor("the synced channels", () -> names(NewsRepositoryManager.getInstance().getChannels(true)).contains("Sports"));
        // Four tabs mean the feed is showing the synced channels before the editor opens.
        SignedInUser.waitFor("the channel tabs", () -> ((android.view.ViewGroup) home.get().findViewById(R.id.news_channel_tabs)).getChildCount() == 4);
        home.get().findViewById(R.id.news_channel_edit).performClick();
        // The test catches the intent the edit button started and builds the editor from it, as
        // the system would.
        Intent edit = shadowOf(home.get()).getNextStartedActivity();

        ActivityController<ChannelEditActivity> controller = Robolectric.buildActivity(ChannelEditActivity.class, edit).setup();
        ChannelEditActivity editor = controller.get();
        editor.findViewById(R.id.news_channel_action).performClick();  // Edit
        GridView mine = (GridView) editor.findViewById(R.id.userGridView);
        // Idling lets the grid lay out its children, so getChildAt returns the item view for a
        // position.
        shadowOf(Looper.getMainLooper()).idle();
        int sports = 0;
        // The test looks up Sports by its position in the adapter rather than by a fixed index,
        // because the server decides the order.
        while (!"Sports".equals(((NewsChannelAdapter) mine.getAdapter()).getItem(sports).name))
            sports++;
        // In edit mode, a click on a user channel removes it. The view, the position and the id
        // passed here all use the same index.
        mine.performItemClick(mine.getChildAt(sports), sports, sports);
        // Advancing the main looper's clock by 500 ms runs any delayed work the click queued
        // before Done is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        editor.findViewById(R.id.news_channel_action).performClick();  // Done
        // Cancel after Done still keeps the removal, which the check on the stored channels below
        // shows.
        editor.findViewById(R.id.cancel).performClick();
        assertTrue(editor.isFinishing());

        // The removal reaches the repository asynchronously, so the test polls for it.
        SignedInUser.waitFor("the stored channels", () -> !names(NewsRepositoryManager.getInstance().getChannels(true)).contains("Sports"));
        assertTrue(names(NewsRepositoryManager.getInstance().getChannels(true)).containsAll(java.util.Arrays.asList("For You", "Technology", "Business")));
        // The removed channel still appears in the other list, getChannels(false).
        assertTrue(names(NewsRepositoryManager.getInstance().getChannels(false)).contains("Sports"));
        controller.destroy();
        home.pause().stop().destroy();
    }
}
