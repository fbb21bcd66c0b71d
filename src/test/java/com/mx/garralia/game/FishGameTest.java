/*
 * Checks how the fish game ends and how it starts. A helper builds a game in a given container,
 * forces the score, leaves one player and calls onPlayerLost so the result dialog opens. The tests
 * read the dialog's scores and the stored high score, check that a second loss keeps the player
 * count at zero, and send touch events to the browser's home button to start the game and to end
 * it on release.
 */
package com.mx.garralia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.Fragments;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.main.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FishGameTest {

    /**
     * Setting playersLeft to 1 makes this onPlayerLost the final loss, so the result dialog must
     * be showing; the helper returns the game with that dialog still open.
     */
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

        // The first game ends with 7, which becomes the high score. Its dialog is dismissed and
        // the game stopped before the second game uses the same container.
        FishGame first = lose(container, 7);
        assertEquals("7", ((TextView) first.resultDialog.findViewById(R.id.float_game_result_this_score)).getText().toString());
        first.resultDialog.dismiss();
        first.stop();

        // The lower score 3 shows as this score while the highest stays 7, and the stored
        // fish_game_high_score is still 7, so only a higher score replaces it.
        FishGame second = lose(container, 3);
        assertEquals("3", ((TextView) second.resultDialog.findViewById(R.id.float_game_result_this_score)).getText().toString());
        assertEquals("7", ((TextView) second.resultDialog.findViewById(R.id.float_game_result_highest_score)).getText().toString());
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(activity).getInt("fish_game_high_score", 0));
    }

    @Test
    public void aSecondLossWhileTheResultShowsKeepsThePlayerCountAtZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);

        FishGame game = lose(container, 4);
        // A second loss while the result dialog is open must not take the count below zero,
        // neither in the field nor in its text.
        game.onPlayerLost();
        assertEquals(0, game.playersLeft);
        assertEquals("0", game.playerNumText.getText().toString());
        game.resultDialog.dismiss();
        game.stop();
    }

    /** From the browser's home: the floating toolbar's target is the home button. */
    @Test
    public void draggingTheHomeButtonUpPastTheToolbarHeightStartsTheGameAndReleasingEndsIt() throws Exception {
        run.ProcessStart.useThisTestsApplication();
        MxBrowserActivity activity = Robolectric.buildActivity(MxBrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View home = Fragments.find(activity, MainFragment.class).getView().findViewById(R.id.max_home);

        int[] at = new int[2];
        home.getLocationInWindow(at);
        // The touch point is the centre of the home button in window coordinates.
        float x = at[0] + home.getWidth() / 2f, y = at[1] + home.getHeight() / 2f;
        int height = activity.getResources().getDimensionPixelSize(R.dimen.float_toolbar_height);
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each 0.3 toolbar heights further up. With a height of 100 px the
        // finger reaches 30, 60, ... 300 px above the button, so it passes one toolbar height on
        // the fourth move.
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * height * 0.3f, 0));
        assertTrue(FishGame.getInstance().isRunning());
        // A freshly started game shows 3 players.
        assertEquals("3", ((TextView) activity.findViewById(R.id.ft_game_player_num)).getText().toString());

        // Lifting the finger ends the game and removes the player count view from the window.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 3 * height, 0));
        assertFalse(FishGame.getInstance().isRunning());
        assertNull(activity.findViewById(R.id.ft_game_player_num));
    }
}
