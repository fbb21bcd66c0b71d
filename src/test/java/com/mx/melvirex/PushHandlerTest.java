/*
 * Checks where PushHandler.showPopup places a bottom pop-up in a plain FrameLayout, and that its
 * ignore button hides it. The same event is shown twice, and the child count of 1 shows that the
 * second call adds no view. The height and bottom margin both equal the tb_bg_height dimension.
 */
package com.mx.melvirex;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {

    @Test
    public void bottomPopupSitsAboveTheToolbarAndIgnoreHidesIt() throws Exception {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Of the message's fields, only the first string is checked, as the pop-up's message text.
        PushMessage message = new PushMessage(1, "Hello", "News", null, "http://news.example/a");

        PushHandler.showPopup(parent, new PopupEvent(PopupEvent.POP_LOC_BOTTOM, message));
        PushHandler.showPopup(parent, new PopupEvent(PopupEvent.POP_LOC_BOTTOM, message));

        assertEquals(1, parent.getChildCount());
        View popup = parent.getChildAt(0);
        int toolbar = parent.getResources().getDimensionPixelSize(R.dimen.tb_bg_height);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popup.getLayoutParams();
        // Height and bottom margin both equal the toolbar height, so the pop-up has the toolbar's
        // size and sits right above it.
        assertEquals(toolbar, params.height);
        assertEquals(toolbar, params.bottomMargin);
        assertEquals("Hello", ((TextView) popup.findViewById(R.id.popup_message_tv)).getText().toString());
        assertEquals(View.VISIBLE, popup.getVisibility());

        popup.findViewById(R.id.popup_message_ignore_btn).performClick();
        // The ignore button sets the view GONE; the view stays in the parent.
        assertEquals(View.GONE, popup.getVisibility());
    }
}
