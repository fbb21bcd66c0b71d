/*
 * Full-screen dialog fragment showing a four-page onboarding guide. onCreateDialog calls
 * createView, which inflates the layout and loads four GuidePageItems into the shared
 * GuidePageController. createView then binds the pager and tab bar and records in preferences that
 * the guide was shown. The back key is swallowed. The start button dismisses the dialog and sends
 * a leave analytics event carrying the 1-based page index; an enter event is sent when the dialog
 * is created. onDismiss resets the controller, and onResume tints the status bar for day or night
 * mode.
 */
package com.mx.garralia.guide;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics.event.EventBuilder;
import com.mx.garralia.statistics.event.UeipAnalytics;
import com.mx.garralia.utils.WindowUtils;
import com.mx.brisarex.log.SharedPrefUtils;

public class GuidePageFragment extends BaseDialogFragment {
	/**
	 * Preference key written as true by markGuideShown.
	 */
	public static final String GUIDE_PAGE_STATE = "guide_page_state";


	public View createView() {
		View root = View.inflate(getContext(), R.layout.max_guide, null);
		ViewPager container = (ViewPager) root.findViewById(R.id.main_container);
		TabbarImpl tabbar = (TabbarImpl) root.findViewById(R.id.main_toolbar);
		Button startBuyButton = (Button) root.findViewById(R.id.max_guide_start);
		startBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is read before dismiss, since onDismiss resets the controller and a
				// fresh instance would report 0.
				int index = GuidePageController.getInstance().getCurrentIndex();
				dismiss();
				UeipAnalytics.getInstance().sendEvent(EventBuilder.create()
						.setAction(3)
						.withPageType("swipepage")
						.withModule("leave")
						.setEnableFlag("" + (index + 1))
						.withDataType("users"));
			}
		});

		// Pages must be in the controller before bind, because bind creates one tab per item
		// already present.
		addGuidePages();

		GuidePageController.getInstance().bind(container, tabbar);
		GuidePageController.getInstance().selectPage(0);
		// Recorded as soon as the view is built, not when the user presses the start button.
		markGuideShown();
		return root;
	}


	private void markGuideShown() {
		Context ctx = getContext();
		SharedPreferences pref = SharedPrefUtils.getPreferences(ctx);
		// apply writes asynchronously, so the dialog is not blocked on disk.
		pref.edit().putBoolean(GUIDE_PAGE_STATE, true).apply();
	}


	private void addGuidePages() {
		// Cleared first so that building the view again does not stack a second set of four pages.
		GuidePageController.getInstance().clearItems();
		GuidePageController.getInstance().addItem(new GuidePageItem(getContext(), R.drawable.max_guide_show_1, R.string.guide_title_show_1, R.string.guide_desc_show_1));
		GuidePageController.getInstance().addItem(new GuidePageItem(getContext(), R.drawable.max_guide_show_2, R.string.guide_title_show_2, R.string.guide_desc_show_2));
		GuidePageController.getInstance().addItem(new GuidePageItem(getContext(), R.drawable.max_guide_show_3, R.string.guide_title_show_3, R.string.guide_desc_show_3));
		GuidePageController.getInstance().addItem(new GuidePageItem(getContext(), R.drawable.max_guide_show_4, R.string.guide_title_show_4, R.string.guide_desc_show_4));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Releases the pager, tab bar, items and singleton held by the controller, so the next
		// guide starts from an empty controller.
		GuidePageController.getInstance().reset();
	}

	@SuppressLint("ValidFragment")
	private class GuidePageItem extends FrameLayout implements GuideItem {
		private int imageRes = -1;
		private int titleRes = -1;
		private int descRes = -1;

		public GuidePageItem(Context context, int image, int title, int desc) {
			super(context);
			imageRes = image;
			titleRes = title;
			descRes = desc;
		}

		@Override
		public FrameLayout createView() {
			// This getContext is the FrameLayout's own, the context passed to the constructor.
			View root = View.inflate(getContext(), R.layout.max_guide_item, null);
			bindViews(root);
			addView(root);
			return this;
		}

		private void bindViews(View root) {
			TextView title = (TextView) root.findViewById(R.id.guide_text_title);
			TextView desc = (TextView) root.findViewById(R.id.guide_text_desc);
			title.setText(titleRes);
			desc.setText(descRes);

			ImageView image = (ImageView) root.findViewById(R.id.guide_image_info);
			image.setImageResource(imageRes);
		}

		@Override
		public TabIndicator createTab(Context context) {
			// The indicator has no image until selectTab calls select or deselect on it; the
			// padding is 10 pixels on each side.
			final ImageView indictor = new ImageView(context);
			indictor.setPadding(10, 10, 10, 10);
			TabIndicator t = new TabIndicator() {
				@Override
				public View getView() {
					return indictor;
				}

				@Override
				public void select() {
					indictor.setImageResource(R.drawable.guide_mark_selected);
				}

				@Override
				public void deselect() {
					indictor.setImageResource(R.drawable.guide_mark_unselected);
				}
			};
			return t;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return false;
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The style must be set before super.onCreateDialog so the created dialog uses this theme.
		setStyle(STYLE_NORMAL, R.style.MxDialogFragmentTheme);
		View contentView = createView();
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.setContentView(contentView);
		// Swallow the back key so the guide can only be left via the start button
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Returning true consumes both the key-down and key-up back events, so the
					// dialog is never cancelled this way.
					return true;
				}
				return false;
			}
		});
		UeipAnalytics.getInstance().sendEvent(EventBuilder.create()
				.setAction(3)
				.withPageType("swipepage")
				.withModule("enter")
				.withDataType("users"));
		return d;
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean isNightMode = SkinLoader.getInstance().isNightMode();
		// Night mode uses the hint color; otherwise the status bar matches the app background.
		int color = getResources().getColor(isNightMode ? R.color.common_text_hint_color : R.color.common_app_bg);
		WindowUtils.setStatusBarColor(getDialog().getWindow(), color, true);
	}
}
