package com.calsano.mge;

import static com.calsano.mge.MgeTestSupport.texts;
import static com.calsano.mge.MgeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.calsano.mge.ui.MgeGameCenterActivity;
import com.calsano.mge.ui.MgeSearchActivity;

import java.util.List;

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

        edit.setText("bydr");
        waitFor("pinyin initials", () -> texts(content).contains("1 games found"));
        List<String> shown = texts(content);
        assertTrue(shown.toString(), shown.contains("捕鱼达人"));
        assertFalse(shown.contains("坦克大战"));

        edit.setText("tankeda");
        waitFor("full pinyin", () -> texts(content).contains("坦克大战"));
        edit.setText("坦克");
        waitFor("the name", () -> texts(content).contains("坦克大战") && texts(content).contains("1 games found"));

        edit.setText("zzz");
        waitFor("no result", () -> texts(content).contains(activity.getString(R.string.mge_search_result_empty)));
    }
}
