package com.calsano.mge;

import static com.calsano.mge.MgeTestSupport.waitFor;
import static com.mx.garralia.Fragments.texts;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.calsano.mge.ui.MgeGameCenterActivity;
import com.calsano.mge.ui.MgeSearchActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", application = Application.class)
public class SearchTest {

    @Test
    public void searchFindsGamesByNameAndByPinyin() throws Exception {
        MgeTestSupport.startServer();
        // a new process has no game list yet: the one an earlier test loaded is not this one's
        GameSettingsManager.setGameList(null);
        final MgeGameCenterActivity centre = Robolectric.buildActivity(MgeGameCenterActivity.class,
                new Intent("com.calsano.mge.action.open_gamecenter")).setup().get();
        waitFor("the game list", () -> GameSettingsManager.getGameList() != null);
        // the search row at the top of the home feed
        RecyclerView home = (RecyclerView) centre.findViewById(R.id.recycler_view);
        home.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent search = shadowOf(centre).getNextStartedActivity();
        final MgeSearchActivity activity = Robolectric.buildActivity(MgeSearchActivity.class, search).setup().get();
        EditText edit = (EditText) activity.findViewById(R.id.edit_search);
        final View content = activity.findViewById(android.R.id.content);
        // the page's own list (nav=newtop) comes from Volley's thread; a reply that arrives after typing
        // replaces the results shown, so the user sees the list before typing
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitFor("the search page's list", () -> list.getAdapter().getItemCount() > 0);

        edit.setText("bydr");
        // the rows follow at the next layout
        waitFor("pinyin initials", () -> texts(content).containsAll(Arrays.asList("1 games found", "捕鱼达人"))
                && !texts(content).contains("极速赛车"));
        assertFalse(texts(content).contains("坦克大战"));

        edit.setText("tankeda");
        waitFor("full pinyin", () -> texts(content).contains("坦克大战"));
        edit.setText("zzz");
        waitFor("no result", () -> texts(content).contains(activity.getString(R.string.mge_search_result_empty)));
        edit.setText("坦克");
        waitFor("the name", () -> texts(content).containsAll(Arrays.asList("1 games found", "坦克大战")));
    }
}
