/*
 * Follows one favourite through the game centre. The test opens the centre so a sign-in happens,
 * toggles the favourite button on a game's detail page and starts the game, then switches the
 * pager to the fourth tab to read the account list of favourites and recently played games. The
 * rows are read as text, with the Favourites header first and the Recently played header
 * separating the two sections. Deleting the favourite row must remove it from settings and leave
 * the played history in place.
 */
package com.calsano.mge;

import static com.calsano.mge.MgeTestSupport.game;
import static com.calsano.mge.MgeTestSupport.waitFor;
import static com.mx.garralia.Fragments.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.calsano.mge.ui.MgeGameCenterActivity;
import com.calsano.mge.ui.MgeGameDetailActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", application = Application.class)
public class FavouritesTest {

    @Test
    public void detailFavouriteAndPlayShowInAccountTabAndSwipeDeleteRemoves() throws Exception {
        // The server must be running before the centre opens, because its sign-in is awaited next.
        MgeTestSupport.startServer();
        final MgeGameCenterActivity centre = Robolectric.buildActivity(MgeGameCenterActivity.class,
                new Intent("com.calsano.mge.action.open_gamecenter")).setup().get();
        waitFor("sign-in", MgeAccountManager::isLogin);

        // The detail page takes the game item and the source of the click as extras.
        Intent detail = new Intent().putExtra("game_item", game("laya_tank")).putExtra("from", "Main_Page_Icon");
        final MgeGameDetailActivity page = Robolectric.buildActivity(MgeGameDetailActivity.class, detail).setup().get();
        waitFor("the detail", () -> texts(page.getWindow().getDecorView()).contains("Battle city, remade for Laya."));
        Button fav = (Button) page.findViewById(R.id.button);
        fav.performClick();
        // After the first click the button offers removal.
        assertEquals(page.getString(R.string.mge_button_delete_from_fav), fav.getText().toString());
        // unfavourite, then favourite again
        fav.performClick();
        assertEquals(page.getString(R.string.mge_button_add_to_fav), fav.getText().toString());
        assertFalse(GameSettingsManager.getInstance().isFavouriteGame(game("laya_tank")));
        // Leaves the game favourited and starts it, so it appears in both sections.
        fav.performClick();
        page.findViewById(R.id.start_game).performClick();

        ViewPager pager = (ViewPager) centre.findViewById(R.id.view_pager);
        // Index 3 is the fourth tab, which holds the account list.
        pager.setCurrentItem(3);
        waitFor("the account tab", () -> centre.findViewById(R.id.icon_container) != null);
        // The list is found by going through the icon container's parent.
        final RecyclerView list = (RecyclerView) ((android.view.View) centre.findViewById(R.id.icon_container).getParent())
                .findViewById(R.id.recycler_view);
        // Refreshes the adapter so it picks up the favourite and the play saved after the tab was
        // built.
        list.getAdapter().notifyDataSetChanged();
        // At least four rows: two headers and the game under each.
        waitFor("favourites and history", () -> texts(list).size() >= 4);
        List<String> shown = texts(list);
        int played = shown.indexOf("Recently played");
        assertEquals(shown.toString(), "Favourites", shown.get(0));
        // The game's localized title must appear before the Recently played header and again after
        // it.
        assertTrue(shown.toString(), shown.subList(0, played).contains("坦克大战") && shown.subList(played, shown.size()).contains("坦克大战"));

        // swipe-delete the favourite (row 1)
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_delete).performClick();
        waitFor("the removal", () -> !GameSettingsManager.getInstance().isFavouriteGame(game("laya_tank")));
        // Only the favourite goes: one played game remains, and the adapter drops from four rows
        // to three.
        assertEquals(1, GameSettingsManager.getInstance().getPlayedGameList().size());
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
