/*
 * Drives the game-centre screens under Robolectric against the local stub server and checks what
 * they render. Each test opens an activity, pumps the main looper with waitFor until a known game
 * name shows up among the view texts, and then asserts on the texts that Fragments.texts collects.
 * The home-feed test also reads the server's ueip.log from the length it had before the screen
 * opened, so only the report written by this opening counts. The tab tests move the ViewPager to a
 * page before they wait for that page's views.
 */
package com.calsano.mge;

import static com.calsano.mge.MgeTestSupport.waitFor;
import static com.mx.garralia.Fragments.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.calsano.mge.ui.MgeCategoriesFragment;
import com.calsano.mge.ui.MgeGameCenterActivity;
import com.calsano.mge.ui.MgeSingleCategoryActivity;
import com.mx.garralia.Fragments;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.GameCentreServer;

/**
 * The zh-rCN qualifier selects the Chinese resources, and the plain framework Application class is
 * used as the application for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", application = Application.class)
public class GameCenterTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with a fresh server registration and cleared
        // game-centre statics, not the game list or request queue an earlier test loaded.
        MgeTestSupport.startServer();
    }

    /** mx://game_center sends this implicit intent; the manifest gives it to the game centre. */
    private MgeGameCenterActivity open() {
        Intent intent = new Intent("com.calsano.mge.action.open_gamecenter");
        // setup() drives the activity through its creation and resume steps, so its views exist
        // once this returns.
        return Robolectric.buildActivity(MgeGameCenterActivity.class, intent).setup().get();
    }

    @Test
    public void homeFeedShowsServerGames() throws Exception {
        final File reports = new File(GameCentreServer.storeDir(), "ueip.log");
        // The log's length before opening marks where this test's report begins, and the later
        // check reads only the text after that offset.
        final long reported = reports.length();
        final MgeGameCenterActivity activity = open();
        final View content = activity.findViewById(android.R.id.content);
        waitFor("the home feed", () -> texts(content).contains("英雄传说"));
        List<String> shown = texts(content);
        // the "new" row lists the games of nav=new, the editor's row those of nav=commend
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("New games", "捕鱼达人", "坦克大战", "塔防王国",
                "Editor's choice", "二零四八", "星际大战")));
        // The pager holds four pages, and the other tests reach the categories page at index 1 and
        // the charts at index 2.
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
        // the opening is reported to UEIP
        waitFor("the usage report", () -> reports.length() > reported
                && new String(Files.readAllBytes(reports.toPath())).substring((int) reported).contains("\"category\":\"gamecenter\""));
    }

    @Test
    public void categoriesShowEachCategorysGames() throws Exception {
        final MgeGameCenterActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The fragment's view exists only after the pager has built that page, so the test waits
        // before calling getView.
        waitFor("the categories", () -> Fragments.find(activity, MgeCategoriesFragment.class).getView() != null);
        final View categories = Fragments.find(activity, MgeCategoriesFragment.class).getView();
        waitFor("the category rows", () -> texts(categories).contains("极速赛车"));
        List<String> shown = texts(categories);
        // nav=casual, then nav=hardcore
        int hardcore = shown.indexOf("Hardcore games");
        // The order check needs the casual heading and one of its games to come before the
        // hardcore heading.
        assertTrue(shown.toString(), shown.indexOf("Casual games") < hardcore && shown.indexOf("开心农场") < hardcore);
        // 极速赛车 must appear somewhere after the hardcore heading, which places it in that row.
        assertTrue(shown.toString(), shown.subList(hardcore, shown.size()).contains("极速赛车"));
    }

    @Test
    public void topChartsShowRankedGames() throws Exception {
        final MgeGameCenterActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        waitFor("the charts", () -> activity.findViewById(R.id.pager) != null);
        final View charts = activity.findViewById(R.id.pager);
        // newtop: 捕鱼达人, 极速赛车, 二零四八 in this order
        waitFor("the new chart", () -> texts(charts).contains("极速赛车"));
        List<String> shown = texts(charts);
        // Each rank is a text of its own, just before its game's name, so the entry after the
        // first "1" is the top game.
        int first = shown.indexOf("1");
        assertEquals(shown.toString(), "捕鱼达人", shown.get(first + 1));
        // The text just before 极速赛车 must be its rank, "2", which matches the newtop order noted
        // above.
        assertEquals("2", shown.get(shown.indexOf("极速赛车") - 1));
    }

    @Test
    public void wholeCategoryShowsAllItsGames() throws Exception {
        // The intent carries a full list URL for nav=console plus a title and a colour passed as
        // resource ids.
        Intent intent = new Intent()
                .putExtra("url", GameSettingsManager.getInstance().getBaseGameListUrl(null)
                        + "pn=test&nav=console&page=1&offset=50&sdk=1.0.8")
                .putExtra("title", R.string.mge_banner_title_console_game)
                .putExtra("color", R.color.color_mge_banner_block_green);
        final MgeSingleCategoryActivity activity = Robolectric.buildActivity(MgeSingleCategoryActivity.class, intent).setup().get();
        final View content = activity.findViewById(android.R.id.content);
        waitFor("the console games", () -> texts(content).contains("开心农场"));
        assertTrue(texts(content).containsAll(java.util.Arrays.asList("Console games", "塔防王国", "开心农场")));
        // 捕鱼达人 is a game from other rows, so its absence shows that only the console list was
        // loaded.
        assertTrue(!texts(content).contains("捕鱼达人"));
    }
}
