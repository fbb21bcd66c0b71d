/*
 * Shows a full-screen guide overlay that cannot be cancelled by touch. It is built from a
 * parcelable GuideData holding a style, the icon, text and bottom image resources, and an optional
 * listener. showGuide puts the data in the fragment's arguments and adds the fragment to the
 * current activity. onCreateView reads the data back, binds the views and installs the back-key
 * handler. Each way out reports to the listener: the button passes true, while the back key and a
 * rotation to landscape pass false. The upper layout's bottom margin is set after the first global
 * layout, once the bottom image has a measured height.
 */
package com.mx.garralia.main;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.utils.WindowUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;

public class HomeGuideDialog extends BaseDialogFragment {

    private static final String DATA_KEY = "data_key";

    private GuideData guideData;

    /**
     * Sentinel for GuideData.iconRes meaning no icon; bindViews hides the icon view instead of
     * setting a resource.
     */
    public static final int NONE_IMAGE = -1;

    /**
     * Create the fragment
     *
     * @param data the GuideData
     * @return HomeGuideDialog
     */
    public static HomeGuideDialog newInstance(GuideData data) {
        Bundle args = new Bundle();
        // The data travels in the arguments bundle rather than in a field, so the fragment manager
        // can hand it back when it recreates the fragment.
        args.putParcelable(DATA_KEY, data);
        HomeGuideDialog homeGuideDialog = new HomeGuideDialog();
        homeGuideDialog.setArguments(args);
        return homeGuideDialog;
    }

    public static void showGuide(GuideData data) {
        // Does nothing when there is no current activity; the cast requires that activity to be a
        // FragmentActivity.
        FragmentActivity activity = (FragmentActivity) AppUtils.getCurrentActivity();
        if (activity != null) {
            HomeGuideDialog dialog = newInstance(data);
            dialog.setStyle(STYLE_NO_FRAME, R.style.MxFullScreenStyle);
            commitFragment(activity.getSupportFragmentManager(), dialog, "guide");
        }
    }

    public static void commitFragment(final FragmentManager fragmentManager, final DialogFragment dialogFragment, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(dialogFragment, tag);
        // commitAllowingStateLoss does not throw when the activity has already saved its state, at
        // the price that this add may be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotating to landscape closes the guide as if it were declined, reporting false to the
        // listener; guideData is still null before onCreateView, so nothing happens then.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (guideData != null) {
                dismiss();
                if (guideData.listener != null) guideData.listener.onGuideAction(guideData.style, false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowUtils.setWindowColor(getDialog().getWindow(), getContext().getResources().getColor(R.color.common_translucent_shadow_home_guide));
    }

    private RelativeLayout upLayout;
    private ImageView bottomImage;

    /**
     * Sets the bottom margin of the upper layout from the bottom image's height,
     * using a factor that depends on the window style.
     *
     * @param style the window style
     */
    private void adjustBottomMargin(final int style) {
        if (getDialog().getWindow() == null) {
            return;
        }
        // Captured once here and changed inside the callback; setLayoutParams is called again
        // afterwards so the new margin triggers a layout.
        final FrameLayout.LayoutParams upLayoutParams = (FrameLayout.LayoutParams) this.upLayout.getLayoutParams();
        ViewTreeObserver vtObv = getDialog().getWindow().getDecorView().getViewTreeObserver();
        // Heights are zero until the first layout pass, so the margin is computed in a global
        // layout callback. The callback unregisters itself after its first run, so its own
        // setLayoutParams does not run it again.
        vtObv.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int imageHeight = bottomImage.getHeight();
                // Style 2 uses the full image height and any other style uses 30 percent: a 200 px
                // image gives a margin of 200, or (int) 60.0 = 60.
                float factor = style == 2 ? 1f : 0.3f;
                int bottomMargin = (int) (imageHeight * factor);
                upLayoutParams.setMargins(upLayoutParams.leftMargin, upLayoutParams.topMargin, upLayoutParams.rightMargin, bottomMargin);
                upLayout.setLayoutParams(upLayoutParams);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    upLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    upLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not cancelable, so touches outside do not close it; the back key is handled by
        // setupBackKey instead.
        this.setCancelable(false);
        View view = inflater.inflate(R.layout.home_menu_guide_layout, null);
        if (getArguments() != null) {
            guideData = getArguments().getParcelable(DATA_KEY);
        }
        setupBackKey();
        bindViews(view);
        return view;
    }

    private void setupBackKey() {
        // Only the back key is consumed, and only when guideData is present; other keys return
        // false and keep their default handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean canceled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && guideData != null) {
                    if (guideData.listener != null) guideData.listener.onGuideAction(guideData.style, false);
                    dismiss();
                    canceled = true;
                }
                return canceled;
            }
        });

    }

    private void bindViews(View view) {
        ImageView guideImg = (ImageView) view.findViewById(R.id.menu_guide_img);
        if (guideData != null) {
            // When guideData is null the icon and text keep their layout defaults.
            if (guideData.iconRes != NONE_IMAGE) {
                guideImg.setImageResource(guideData.iconRes);
            } else {
                guideImg.setVisibility(View.GONE);
            }
        }
        TextView guideDesc = (TextView) view.findViewById(R.id.menu_guide_desc);
        if (guideData != null) {
            guideDesc.setText(ApplicationHolder.getString(guideData.textRes));
        }
        // The button reports true to the listener, then dismisses even when there is no data.
        view.findViewById(R.id.menu_guide_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guideData != null) {
                    if (guideData.listener != null) guideData.listener.onGuideAction(guideData.style, true);
                }
                dismiss();
            }
        });
        //bottom image and the bottom margin of the upper layout
        this.upLayout = (RelativeLayout) view.findViewById(R.id.guide_up_layout);
        this.bottomImage = (ImageView) view.findViewById(R.id.guide_bottom_img);
        if (guideData != null) {
            bottomImage.setImageResource(guideData.bottomImageRes);
            // Needs upLayout and bottomImage to be assigned just above, since the layout callback
            // reads both fields.
            adjustBottomMargin(guideData.style);

        }
    }

    /**
     * guide is true when the user pressed the guide button, and false when the guide was closed by
     * the back key or a landscape rotation.
     */
    interface GuideActionListener {
        void onGuideAction(int style, boolean guide);
    }

    public static class GuideData implements Parcelable {
        int iconRes = NONE_IMAGE;
        int style;
        int textRes;
        int bottomImageRes;
        /**
         * Not written to the parcel, so a GuideData rebuilt from a parcel has a null listener and
         * no callback runs; every call site checks for null.
         */
        GuideActionListener listener;

        /**
         * @param style               screen style
         * @param iconRes             image res, or NONE_IMAGE to hide the image
         * @param textRes             contents desc res id
         * @param bottomImageRes      bottom image res
         * @param guideActionListener called when the guide is closed
         */
        public GuideData(int style, int iconRes, int textRes, int bottomImageRes, GuideActionListener guideActionListener) {
            this.style = style;
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.bottomImageRes = bottomImageRes;
            this.listener = guideActionListener;
        }


        /**
         * Reads the fields in the same order that writeToParcel writes them, so the two methods
         * must change together.
         */
        protected GuideData(Parcel in) {
            style = in.readInt();
            iconRes = in.readInt();
            textRes = in.readInt();
            bottomImageRes = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(style);
            dest.writeInt(iconRes);
            dest.writeInt(textRes);
            dest.writeInt(bottomImageRes);
        }

        public static final Parcelable.Creator<GuideData> CREATOR = new Parcelable.Creator<GuideData>() {
            @Override
            public GuideData createFromParcel(Parcel in) {
                return new GuideData(in);
            }

            @Override
            public GuideData[] newArray(int size) {
                return new GuideData[size];
            }
        };
    }
}
