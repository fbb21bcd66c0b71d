package com.calsano.mge;

import static com.calsano.mge.MgeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsano.mge.ui.MgeGameCenterActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", application = android.app.Application.class)
public class GameCenterTest {

    @Before
    public void setUp() {
        MgeTestSupport.startServer();
    }

    @Test
    public void homeFeedShowsServerGames() throws Exception {
        Intent intent = new Intent("com.calsano.mge.action.open_gamecenter");
        final MgeGameCenterActivity activity = Robolectric.buildActivity(MgeGameCenterActivity.class, intent).setup().get();
        waitFor("the home feed", () -> texts(activity.findViewById(android.R.id.content)).contains("捕鱼达人"));
        List<String> texts = texts(activity.findViewById(android.R.id.content));
        System.out.println(texts);
        assertTrue(texts.contains("英雄传说"));
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
