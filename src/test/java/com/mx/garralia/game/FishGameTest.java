package com.mx.garralia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FishGameTest {

    private FishGame lose(FrameLayout container, int score) {
        FishGame game = new FishGame();
        game.init(container);
        game.start(container);
        game.killCount = score;
        game.playersLeft = 1;
        game.onPlayerLost();
        assertTrue(game.resultDialog.isShowing());
        return game;
    }

    @Test
    public void lostGameShowsScoreAndOnlyAHigherScoreIsKept() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);

        FishGame first = lose(container, 7);
        assertEquals("7", ((TextView) first.resultDialog.findViewById(R.id.float_game_result_this_score)).getText().toString());
        first.resultDialog.dismiss();
        first.stop();

        FishGame second = lose(container, 3);
        assertEquals("3", ((TextView) second.resultDialog.findViewById(R.id.float_game_result_this_score)).getText().toString());
        assertEquals("7", ((TextView) second.resultDialog.findViewById(R.id.float_game_result_highest_score)).getText().toString());
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(activity).getInt("fish_game_high_score", 0));
    }
}
