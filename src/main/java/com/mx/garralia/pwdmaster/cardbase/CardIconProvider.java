/*
 * Maps an integer icon index to a drawable resource looked up by name at runtime ("pwd_" plus a
 * three-digit zero-padded number) and can wrap that icon in a layered drawable with a selector
 * drawn on top. getCardIcon gets its id from getCardIconId and uses pwd_001 alone when no resource
 * matches. The shared instance holds no state, so it is created once and reused.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.mx.garralia.R;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.view.ScreenUtils;

public class CardIconProvider {
    private static CardIconProvider instance = null;

    /**
     * The instance is built on the first call; the second null check inside the lock stops a
     * thread that waited on the lock from building another one after the first thread finished.
     */
    public static CardIconProvider getInstance() {
        if (instance == null) {
            synchronized (CardIconProvider.class) {
                if (instance == null) {
                    CardIconProvider temp = new CardIconProvider();
                    instance = temp;
                }
            }
        }
        return instance;
    }

    public int getCardIconId(Context context, int iconIndex) {
        // -1, 0, every other negative index and anything from 999 up all become 1, so the name
        // branches below only see 1 to 998.
        if (iconIndex == -1 || iconIndex == 0)
            iconIndex = 1;

        if (iconIndex < 0 || iconIndex >= 999) {
            iconIndex = 1;
        }

        int iconId = 0;
        // The index is zero-padded to three digits, so 7 gives "pwd_007", 42 gives "pwd_042" and
        // 123 gives "pwd_123".
        if (iconIndex < 10) {
            iconId = context.getResources().getIdentifier("pwd_00" + iconIndex, "drawable",
                    context.getPackageName());
        } else if (iconIndex < 100) {
            iconId = context.getResources().getIdentifier("pwd_0" + iconIndex, "drawable",
                    context.getPackageName());
        } else if (iconIndex < 1000) {
            iconId = context.getResources().getIdentifier("pwd_" + iconIndex, "drawable",
                    context.getPackageName());
        }
        // getIdentifier yields 0 when no drawable has that name, and that 0 is passed back to the
        // caller.
        return iconId;
    }

    public Drawable getCardIcon(Context context, int iconIndex) {
        Drawable drawable = null;
        Drawable[] array = null;
        LayerDrawable lay = null;
        int iconId = getCardIconId(context, iconIndex);
        // A zero id means no matching resource, so the default icon is returned without the
        // selector layer or inset.
        if (iconId == 0) {
            drawable = context.getResources().getDrawable(R.drawable.pwd_001);
        } else {
            // Layer 0 is the card icon and layer 1 the selector drawn above it.
            array = new Drawable[]{context.getResources().getDrawable(iconId),
                    context.getResources().getDrawable(R.drawable.pwd_icon_layer_selector)};
            lay = new LayerDrawable(array);
            drawable = lay;
            // Only layer 0 is inset by 2dp (converted to pixels through the application context),
            // so the selector still covers the full bounds around the icon.
            int padding = (int) ScreenUtils.dpToPx(ApplicationHolder.getApplicationContext(), 2.0F);
            lay.setLayerInset(0, padding, padding, padding, padding);
        }

        return drawable;
    }
}
