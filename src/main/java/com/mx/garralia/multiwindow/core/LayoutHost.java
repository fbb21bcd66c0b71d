package com.mx.garralia.multiwindow.core;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.mx.garralia.R;

/**
 * Screen measures the multi-window cards are laid out with; {@link #init} rereads them, e.g.
 * after an orientation change.
 */
public class LayoutHost {
	private static LayoutHost instance;
	private static boolean tabletLayout = false;

	/** Height of the bottom toolbar the cards keep clear of. */
	public int bottomOffset;
	/** Share of the width kept free on each side of a card. */
	public float horizontalRatio;
	/** Space above and below the cards. */
	public int verticalInset;
	public int columns = 1;
	public int screenWidth;
	public int screenHeight;
	public boolean landscape;

	private LayoutHost() {
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new LayoutHost();
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Configuration config = context.getResources().getConfiguration();
		tabletLayout = config.smallestScreenWidthDp >= 600;
		instance.screenWidth = dm.widthPixels;
		instance.screenHeight = dm.heightPixels;
		instance.landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		instance.bottomOffset = context.getResources().getDimensionPixelSize(R.dimen.tb_bg_height);
		instance.horizontalRatio = instance.landscape ? 0.25f : 0.15f;
		instance.verticalInset = (int) (instance.bottomOffset + 16 * dm.density);
	}

	public static LayoutHost getInstance() {
		return instance;
	}

	public static boolean isTabletLayout() {
		return tabletLayout;
	}

	public void setColumns(int columns) {
		this.columns = Math.max(1, columns);
	}
}
