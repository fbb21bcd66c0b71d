/*
 * Tests the card deck used for the tab overview in isolation. The cards are backed by strings, and
 * Recorder serves as the deck's data source and callback. deck() builds the view in a plain
 * Activity and measures and lays it out at a fixed 1080 by 1920, so the cards have sizes and
 * positions before a test touches them. The tests click, dismiss, scroll and swipe cards, then
 * check what Recorder heard, the deck's child views and its current index.
 */
package com.mx.garralia.multiwindow.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeckViewTest {
    /**
     * items is the list the deck reads through getItems. clicked, dismissed and attached record
     * callback arguments in the order they arrive.
     */
    static class Recorder implements DeckView.Callback<String> {
        final ArrayList<String> items;
        final List<String> clicked = new ArrayList<>();
        final List<String> dismissed = new ArrayList<>();
        final List<String> attached = new ArrayList<>();

        Recorder(String... items) {
            this.items = new ArrayList<>(Arrays.asList(items));
        }

        public void onItemClick(String item) { clicked.add(item); }
        public void attachItem(WeakReference<DeckChildView<String>> ref, String item) {
            attached.add(item);
            // Only the "home" card is made undismissable; every other item can be closed.
            ref.get().setCanDismiss(!"home".equals(item));
        }
        /**
         * Removing the item means any later getItems call returns the list without the closed
         * card.
         */
        public void onItemDismissed(String item) { dismissed.add(item); items.remove(item); }
        public void detachItem(String item) { }
        public ArrayList<String> getItems() { return items; }
        public void onNoViewsToDeck() { }
        public void onLayoutCompleted() { }
        public void onDragStarted() { }
        public void onDragEnded() { }
    }

    private static DeckView<String> deck(Recorder recorder) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DeckView<String> deck = new DeckView<>(activity);
        deck.setCallback(recorder);
        root.addView(deck, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Measured and laid out by hand at exact sizes, so the card geometry does not depend on a
        // window layout pass.
        deck.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        deck.layout(0, 0, 1080, 1920);
        return deck;
    }

    @Test
    public void eachWindowGetsACardThatSelectsItOrClosesIt() {
        Recorder recorder = new Recorder("a.example", "b.example", "home");
        DeckView<String> deck = deck(recorder);
        assertEquals(3, deck.getChildCount());
        // Cards are attached in the same order as the items.
        assertEquals(recorder.items, recorder.attached);

        deck.findChildView("b.example").performClick();
        assertEquals(Arrays.asList("b.example"), recorder.clicked);

        deck.dismissChild(deck.findChildView("a.example"));
        // Lets the dismissal run for a second of looper time. The measure and layout that follow
        // make the deck drop the closed card's view.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        deck.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        deck.layout(0, 0, 1080, 1920);
        assertEquals(Arrays.asList("a.example"), recorder.dismissed);
        assertEquals(2, deck.getChildCount());
        // findChildView returns null once an item's card is gone.
        assertNull(deck.findChildView("a.example"));
    }

    @Test
    public void theHomeCardCannotBeClosedAndScrollingPicksTheCardAtThatPlace() {
        Recorder recorder = new Recorder("a.example", "b.example", "home");
        DeckView<String> deck = deck(recorder);
        // Dismissing the home card changes nothing: the card stays and no dismissal is reported.
        deck.dismissChild(deck.findChildView("home"));
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotNull(deck.findChildView("home"));
        assertEquals(0, recorder.dismissed.size());

        // After a requested scroll, the next layout makes index 2 the current card.
        deck.setScrollToChildIndex(2);
        deck.layout(0, 0, 1080, 1920);
        assertEquals(2, deck.getCurrentChildIndex());
    }

    @Test
    public void swipingUpTheCardShownNearItsRightEdgeClosesThatCard() {
        Recorder recorder = new Recorder("a.example", "b.example", "home");
        DeckView<String> deck = deck(recorder);
        // a device scales a card about its centre when no pivot is set; Robolectric keeps 0
        for (int i = 0; i < deck.getChildCount(); i++) {
            deck.getChildAt(i).setPivotX(deck.getChildAt(i).getWidth() / 2f);
            deck.getChildAt(i).setPivotY(deck.getChildAt(i).getHeight() / 2f);
        }
        View a = deck.findChildView("a.example");
        View b = deck.findChildView("b.example");
        // b, shrunk, lies on top of a; its drawn left edge lies right of its unscaled one
        float bLeft = b.getLeft() + b.getTranslationX();
        float bDrawnLeft = bLeft + b.getPivotX() * (1 - b.getScaleX());
        float x = (bLeft + bDrawnLeft) / 2;
        // y is the vertical middle of a.
        float y = a.getTop() + a.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two upward moves, 100 pixels and then half a card's height, followed by the up. Together
        // they make the swipe that closes a card.
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - a.getHeight() / 2f, 0));
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y - a.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The card that closes is a, the one drawn at the touch point, not b, whose box covers
        // that point.
        assertEquals(Arrays.asList("a.example"), recorder.dismissed);
    }
}
