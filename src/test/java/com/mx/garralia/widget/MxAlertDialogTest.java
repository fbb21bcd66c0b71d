/*
 * Builds an MxAlertDialog whose positive and negative buttons share one listener, shows it in a
 * plain Activity and clicks both buttons by id. The listener records the code passed with each
 * click. The order of the list shows that each button reports its own DialogInterface constant
 * rather than a shared one.
 */
package com.mx.garralia.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.mx.garralia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MxAlertDialogTest {

    @Test
    public void eachButtonReportsItsOwnCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Declared final so the anonymous listener can add to it.
        final List<Integer> which = new ArrayList<>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int w) {
                which.add(w);
            }
        };
        Dialog dialog = new MxAlertDialog.Builder(activity).setMessage("Share your location?")
                .setPositiveButton(R.string.common_allow, listener)
                .setNegativeButton(R.string.common_deny, listener)
                .setActivityWidth(activity).create();
        dialog.show();
        // Idles the main looper so the dialog finishes showing before its buttons are looked up
        // and clicked.
        shadowOf(Looper.getMainLooper()).idle();

        dialog.findViewById(R.id.dialog_positive_btn).performClick();
        dialog.findViewById(R.id.dialog_negative_btn).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) which.get(0));
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) which.get(1));
    }
}
