/*
 * A themed alert dialog assembled by a fluent Builder, which collects a title, a message, custom
 * content, up to three buttons, listeners, layout flags and window parameters. buildInto inflates
 * dialog_layout and fills each section in a fixed order. It then attaches the root to the dialog
 * as its content and applies the flag bitmask, the window size and animation, and the cancel
 * settings. DialogParams supplies the tablet window size, gravity and animation, with defaults for
 * unset values. ListParams supplies an adapter-backed list that replaces the custom content. The
 * Builder keeps references to the views it inflates, so the setup helpers share that state and
 * need initLayout to run first.
 */
package com.mx.garralia.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.reflect.Reflect;

public class MxAlertDialog extends MxDialog {

    private static String TAG = "MxAlertDialog";

    /**
     * Flags are bits combined with OR and passed to setFlags; FLAG_DEFAULT on its own skips the
     * padding, bottom-sheet, shadow and background steps in buildInto.
     */
    public static int FLAG_DEFAULT = 0x0001;
    public static int FLAG_NO_TOP_PADDING = 0x0002;
    public static int FLAG_NO_HORIZONTAL_PADDING = 0x0004;
    public static int FLAG_NO_BOTTOM_PADDING = 0x0008;
    public static int FLAG_BOTTOM_SHEET = 0x0010;
    public static int FLAG_TRANSPARENT_SHADOW = 0x0020;
    public static int FLAG_TRANSPARENT_BACKGROUND = 0x0040;
    /**
     * This bit is tested only in setupButtons, not in the flag block of buildInto.
     */
    public static int FLAG_VERTICAL_BUTTONS = 0x0080;


    public MxAlertDialog(Context context) {
        this(context, R.style.MxDialogStyle);
    }

    public MxAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Window overrides that applyWindow uses only on tablets; any field left at 0 makes its getter
     * return the default instead.
     */
    public static class DialogParams{
        private int width;
        private int height;
        private int gravity;
        private int windowAnimations;

        public int getWidth() {
            // MATCH_PARENT is -1, so an unset width reads as negative, and applyWindow then
            // substitutes the tablet dialog width.
            return width > 0 ? width : WindowManager.LayoutParams.MATCH_PARENT;
        }

        public void setWidth(int width) {
            // Non-positive widths are ignored, such as MATCH_PARENT (-1) from an activity window
            // that fills the screen. Otherwise four horizontal margins are subtracted. The cast
            // applies to the margin before the multiply, so width 1080 with a 16.5px margin gives
            // 1080 - 16*4 = 1016.
            if (width > 0) {
                this.width = width - (int)ApplicationHolder.getApplicationContext().getResources().getDimension(R.dimen.common_horizontal_margin) * 4;
            }
        }

        public int getHeight() {
            return height > 0 ? height : WindowManager.LayoutParams.WRAP_CONTENT;
        }

        public int getGravity() {
            return gravity != 0 ? gravity : Gravity.CENTER;
        }

        public int getWindowAnimations() {
            return windowAnimations == 0 ? R.style.MxDialogAnimate : windowAnimations;
        }
    }

    /**
     * Describes the list shown in place of custom content: selection is the adapter position
     * selected at start, and the item listener receives the dialog and the tapped position.
     */
    public static class ListParams {
        private ListAdapter adapter;
        private int selection = 0;
        private DialogInterface.OnClickListener itemClickListener;

        public ListAdapter getAdapter() {
            return adapter;
        }

        public int getSelection() {
            return selection;
        }

        public DialogInterface.OnClickListener getItemClickListener() {
            return itemClickListener;
        }
    }

    public static class Builder {

        private Context context;
        private String title;
        /**
         * Text sizes are in pixels and apply only when positive; colors apply only when non-zero,
         * otherwise the layout's own text style stays.
         */
        private int titleSize;
        private int titleColor;
        private String message;
        private int messageSize;
        private int messageColor;
        private String positiveText;
        private String negativeText;
        private String neutralText;
        /**
         * The bitmask read by buildInto and setupButtons, starting at FLAG_DEFAULT.
         */
        private int flags = FLAG_DEFAULT;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        /**
         * The custom body of the dialog; setupList may replace it with a ListView before
         * setupContent adds it.
         */
        private View contentView;
        private FrameLayout contentLayout;

        /**
         * initLayout inflates these views again on every build, and the setup and padding helpers
         * all read them.
         */
        private FrameLayout rootLayout;
        private LinearLayout layerLayout;
        private LinearLayout toolbarLayout;

        private Button positiveButton;
        private Button negativeButton;
        private Button neutralButton;

        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnCancelListener cancelListener;
        /**
         * The window animation that applyWindow sets; setupBottomSheet and tablet DialogParams can
         * replace it before it is applied.
         */
        private int animation = R.style.MxDialogAnimate;

        private DialogParams params;
        private ListParams listParams;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置message信息
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 设置message信息
         */
        public Builder setMessage(String message, int messageSize, int messageColor) {
            this.message = message;
            this.messageSize = messageSize;
            this.messageColor = messageColor;
            return this;
        }

        /**
         * 设置message信息
         */
        public Builder setMessage(int messageId) {
            this.message = (String) context.getText(messageId);
            return this;
        }

        /**
         * 设置自定义的View内容，同setView2
         */
        public Builder setView(View view){
            return setView2(view);
        }

        /**
         * 设置自定义的View内容
         */
        public Builder setView2(View view){
            this.contentView = view;
            return this;
        }

        /**
         * 设置自定义的View内容
         */
        public Builder setViewResource(int layoutResId){
            inflateView(layoutResId);
            return this;
        }

        /**
         * 根据Activity窗口的宽度设置对话框的宽度
         */
        public Builder setActivityWidth(Activity activity){
            if(params == null){
                params = new DialogParams();
            }
            // This is the width stored in the activity window's layout params; a window that fills
            // its parent yields MATCH_PARENT, which setWidth ignores.
            params.setWidth(activity.getWindow().getAttributes().width);
            return this;
        }

        public Builder inflateView(int layoutResId) {
            // Replaces any view set through setView or setView2; the last call wins.
            contentView = View.inflate(context, layoutResId, null);
            return this;
        }

        /**
         * 对内容View中指定id的子View执行反射调用
         */
        public Builder setViewText(int viewId, String text, Object... args){
            if (viewId > 0) {
                // When viewId is positive, a content view must already be set through setView or
                // inflateView. A child that is not found is skipped without error, and the text
                // and args go to Reflect.wrap(view).invoke as given.
                View view = contentView.findViewById(viewId);
                if (view != null) {
                    Reflect.wrap(view).invoke(text, args);
                }
            }
            return this;
        }

        /**
         * 设置positive按钮文字与点击事件
         */
        public Builder setPositiveButton(int positiveResId, DialogInterface.OnClickListener positiveListener) {
            // An empty text hides this button in setupButtons, even when a listener is given; the
            // same holds for the neutral and negative buttons.
            positiveText = context.getString(positiveResId);
            this.positiveListener = positiveListener;
            return this;
        }

        /**
         * 设置positive按钮文字与点击事件
         */
        public Builder setPositiveButton(String positiveResId, DialogInterface.OnClickListener positiveListener) {
            positiveText = positiveResId;
            this.positiveListener = positiveListener;
            return this;
        }

        /**
         * 设置Neutral按钮文字与点击事件
         */
        public Builder setNeutralButton(int neutralResId, DialogInterface.OnClickListener neutralListener) {
            neutralText = context.getString(neutralResId);
            this.neutralListener = neutralListener;
            return this;
        }

        /**
         * 设置Neutral按钮文字与点击事件
         */
        public Builder setNeutralButton(String neutralResId, DialogInterface.OnClickListener neutralListener) {
            neutralText = neutralResId;
            this.neutralListener = neutralListener;
            return this;
        }

        /**
         * 设置取消按钮
         */
        public Builder setNegativeButton(int negativeResId, DialogInterface.OnClickListener negativeListener) {
            negativeText = context.getString(negativeResId);
            this.negativeListener = negativeListener;
            return this;
        }

        /**
         * 设置取消按钮
         */
        public Builder setNegativeButton(String negativeResId, DialogInterface.OnClickListener negativeListener) {
            negativeText = negativeResId;
            this.negativeListener = negativeListener;
            return this;
        }

        /**
         * 设置dismiss事件
         */
        public Builder setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
            // The dismiss wrapper installed by setupListeners reads this field when the dialog
            // closes.
            this.dismissListener = dismissListener;
            return this;
        }

        /**
         * 设置cancel事件
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        /**
         * 标题内容
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 标题内容
         */
        public Builder setTitle(int titleResId) {
            this.title = context.getString(titleResId);
            return this;
        }

        /**
         * 标题内容
         */
        public Builder setTitle(String title, int titleSize, int titleColor) {
            this.title = title;
            this.titleSize = titleSize;
            this.titleColor = titleColor;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setFlags(int flags) {
            // Replaces the whole mask, including FLAG_DEFAULT, so combine all wanted flags with OR
            // in one call.
            this.flags = flags;
            return this;
        }

        public Builder setCancelable(boolean cancelable){
            this.cancelable = cancelable;
            return this;
        }

        /**
         * 创建并返回Dialog
         */
        public MxAlertDialog buildInto(MxAlertDialog dialog) {
            // A null dialog gets a new MxAlertDialog with the default theme; passing a dialog lets
            // the caller supply its own theme or subclass.
            if(dialog == null){
                dialog = new MxAlertDialog(context);
            }
            // The order matters: initLayout must come first because every later step reads its
            // views, and setupList must come before setupContent so the list replaces the custom
            // view before that view is added.
            initLayout();
            setupTitle();
            setupMessage();
            setupList(dialog);
            setupContent();
            setupButtons(dialog);
            setupListeners(dialog);

            // The root must be attached before the flag helpers run, because setupShadow and
            // setupTransparentBackground look up dialog_shadow through the dialog.
            dialog.addContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Each bit is tested on its own: flags 0x0011 (FLAG_DEFAULT | FLAG_BOTTOM_SHEET)
            // differ from FLAG_DEFAULT, so the block runs and only the bottom-sheet step applies.
            if (flags != FLAG_DEFAULT) {
                if ((flags & FLAG_NO_TOP_PADDING) == FLAG_NO_TOP_PADDING) {
                    removeTopPadding();
                }
                if ((flags & FLAG_NO_HORIZONTAL_PADDING) == FLAG_NO_HORIZONTAL_PADDING) {
                    removeHorizontalPadding();
                }
                if ((flags & FLAG_NO_BOTTOM_PADDING) == FLAG_NO_BOTTOM_PADDING) {
                    removeBottomPadding();
                }
                if ((flags & FLAG_BOTTOM_SHEET) == FLAG_BOTTOM_SHEET) {
                    setupBottomSheet(dialog);
                }
                if ((flags & FLAG_TRANSPARENT_SHADOW) == FLAG_TRANSPARENT_SHADOW) {
                    setupShadow(dialog);
                }
                // When the shadow bit is also set, this step runs after it and hides the shadow
                // again.
                if ((flags & FLAG_TRANSPARENT_BACKGROUND) == FLAG_TRANSPARENT_BACKGROUND) {
                    setupTransparentBackground(dialog);
                }
            }
            // applyWindow runs after the flags, so on a tablet with DialogParams the animation
            // from the params replaces the bottom-sheet animation.
            applyWindow(dialog);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }

        public MxAlertDialog create(){
            return buildInto(new MxAlertDialog(context));
        }

        private void initLayout() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new root is inflated on each build, but the custom content view can have only one
            // parent, so it can join only one built dialog.
            rootLayout = (FrameLayout) inflater.inflate(R.layout.dialog_layout, null);
            layerLayout = (LinearLayout) rootLayout.findViewById(R.id.dialog_layerlayout);
            toolbarLayout = (LinearLayout) layerLayout.findViewById(R.id.dialog_toobar_layout);
        }

        private void applyWindow(Dialog dialog){
            Window window = dialog.getWindow();
            // Non-tablet devices keep the theme's window size and get only the animation.
            if(AppEnvironment.getInstance().isTablet()){
                WindowManager.LayoutParams lp = window.getAttributes();
                if(params != null){
                    // A negative width means DialogParams held no usable width, so the width
                    // becomes activity_dialog_width minus tablet_dialog_margin.
                    if(params.getWidth() < 0){
                        lp.width = ApplicationHolder.getDimensionPixel(R.dimen.activity_dialog_width)
                                - ApplicationHolder.getDimensionPixel(R.dimen.tablet_dialog_margin);
                    } else {
                        lp.width = params.getWidth();
                    }
                    lp.height = params.getHeight();
                    animation = params.getWindowAnimations();
                    lp.gravity = params.getGravity();
                }
            }
            window.setWindowAnimations(animation);
        }

        /**
         * 设置title区域
         */
        private void setupTitle() {
            TextView mTV_Title= (TextView) layerLayout.findViewById(R.id.dialog_title);

            // A null or empty title hides the title view entirely; setupMessage treats the message
            // the same way.
            if (!TextUtils.isEmpty(title)) {
                LogUtils.warn(TAG, "color:" + titleColor + "; textSize:" + titleSize);
                if(titleColor != 0) {
                    mTV_Title.setTextColor(titleColor);
                }
                if(titleSize > 0) {
                    mTV_Title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
                }
                mTV_Title.setText(title);
            } else {
                mTV_Title.setVisibility(View.GONE);
            }
        }

        /**
         * 设置message区域
         */
        private void setupMessage() {
            TextView mTV_Message= (TextView) layerLayout.findViewById(R.id.dialog_message);
            if (!TextUtils.isEmpty(message)) {
                if(messageColor != 0) {
                    mTV_Message.setTextColor(messageColor);
                }
                if(messageSize > 0) {
                    mTV_Message.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageSize);
                }
                mTV_Message.setText(message);
            } else {
                mTV_Message.setVisibility(View.GONE);
            }
        }

        /**
         * 若设置了列表参数，则以ListView作为自定义的View内容
         */
        private void setupList(final Dialog dialog) {
            // Without ListParams this step does nothing and any custom content stays.
            if(listParams != null) {
                ListView listView = new ListView(context);

                if(listParams.getAdapter() != null) {
                    listView.setAdapter(listParams.getAdapter());
                    listView.setSelection(listParams.getSelection());
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            LogUtils.warn("test_check", "onItemClick\u2014\u2014\u2014\u2014position:" + position);
                            // The row's text_check_tv is toggled only when it is a
                            // CheckedTextView; the item listener is then called with the dialog
                            // and the position.
                            View child = parent.getChildAt(position).findViewById(R.id.text_check_tv);
                            if(child instanceof CheckedTextView) {
                                CheckedTextView checkTV = (CheckedTextView)child;
                                if(checkTV != null) {
                                    if(checkTV.isChecked()) {
                                        checkTV.setChecked(false);
                                    } else {
                                        checkTV.setChecked(true);
                                    }
                                }
                            }
                            listParams.getItemClickListener().onClick(dialog, position);
                        }
                    });
                    listView.setCacheColorHint(SkinLoader.getInstance().getColor(R.color.common_app_bg));
                    listView.setDivider(SkinLoader.getInstance().getDrawable(R.color.common_divider_bg));
                    listView.setDividerHeight(1);
                }
                // Replaces any custom view set earlier, even when the adapter is null and the list
                // stays empty.
                setView2(listView);
            }
        }

        /**
         * 设置contentview,可自定义其他contentview覆盖掉dialogmessage的信息
         */
        private void setupContent() {
            contentLayout = (FrameLayout) layerLayout.findViewById(R.id.dialog_content_layout);

            // Without content the frame is hidden, so it takes no space.
            if (contentView != null) {
                contentLayout.addView(contentView);
            } else {
                contentLayout.setVisibility(View.GONE);
            }
        }

        /**
         * 设置按钮区域,总共三个按钮区域，根据设置的值，显示出来
         */
        private void setupButtons(final Dialog dialog) {
            // Buttons are handled in the order negative, neutral, positive. showingCount counts
            // the visible buttons before the current one, and the spacer in front of neutral or
            // positive is hidden when nothing comes before it. With only negative and positive,
            // the neutral button and its spacer are hidden and the positive spacer stays; with
            // only positive, its spacer is hidden too.
            View positiveBtnSpace;
            View negativeButtonSpace;
            // Ends as the last visible button in that order, which is the one restyled for the
            // vertical layout.
            Button buttonOfLastShowingControl = null;

            int showingCount = 0;
            negativeButton = (Button) layerLayout.findViewById(R.id.dialog_negative_btn);
            if (!TextUtils.isEmpty(negativeText)) {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(negativeText);
                if (negativeListener != null) {
                    // The click only forwards the dialog and BUTTON_NEGATIVE to the listener;
                    // nothing here dismisses the dialog, and the other two buttons behave the same
                    // way.
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
                buttonOfLastShowingControl = negativeButton;
                showingCount++;
            } else {
                negativeButton.setVisibility(View.GONE);
            }

            neutralButton = (Button) layerLayout.findViewById(R.id.dialog_neutral_btn);
            // Holds the spacer in front of the neutral button, as its id shows.
            negativeButtonSpace = layerLayout.findViewById(R.id.dialog_neutral_btn_space);
            if (!TextUtils.isEmpty(neutralText)) {
                neutralButton.setVisibility(View.VISIBLE);
                neutralButton.setText(neutralText);

                if (neutralListener != null) {
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                    });
                }
                buttonOfLastShowingControl = neutralButton;
                if (showingCount == 0) {
                    negativeButtonSpace.setVisibility(View.GONE);
                }
                showingCount++;
            } else {
                neutralButton.setVisibility(View.GONE);
                negativeButtonSpace.setVisibility(View.GONE);
            }

            positiveButton = (Button) layerLayout.findViewById(R.id.dialog_positive_btn);
            positiveBtnSpace = layerLayout.findViewById(R.id.dialog_positive_btn_space);
            if (!TextUtils.isEmpty(positiveText)) {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(positiveText);

                if (positiveListener != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }

                buttonOfLastShowingControl = positiveButton;
                // Positive is the last button handled, so showingCount is not increased after it.
                if (showingCount == 0) {
                    positiveBtnSpace.setVisibility(View.GONE);
                }
            } else {
                positiveButton.setVisibility(View.GONE);
                positiveBtnSpace.setVisibility(View.GONE);
            }

            // In vertical mode the last visible button is centred at its own width with extra
            // horizontal padding, and the toolbar stacks the buttons top to bottom.
            if (buttonOfLastShowingControl != null && (flags & FLAG_VERTICAL_BUTTONS) == FLAG_VERTICAL_BUTTONS) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buttonOfLastShowingControl.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                lp.weight = 0.0f;
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                buttonOfLastShowingControl.setLayoutParams(lp);
                int horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.common_s_plus_plus);
                buttonOfLastShowingControl.setPadding(horizontalPadding, buttonOfLastShowingControl.getPaddingTop(),
                        horizontalPadding, buttonOfLastShowingControl.getPaddingBottom());
                toolbarLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }

        private void setupListeners(final MxAlertDialog dialog) {
            // A null cancel listener leaves any listener already on a reused dialog in place.
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            // The dismiss wrapper is installed on every build and replaces any earlier dismiss
            // listener on the dialog; a null dismissListener is tolerated when the dialog closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialogInterface);
                    }
                }
            });
        }

        private void removeTopPadding() {
            layerLayout.setPadding(layerLayout.getPaddingLeft(), 0, layerLayout.getPaddingRight(),
                    layerLayout.getPaddingBottom());

            // The casts require the content and toolbar frames to sit in a LinearLayout;
            // contentLayout is set by setupContent, which buildInto runs before this step.
            LinearLayout.LayoutParams lp = LinearLayout.LayoutParams.class.cast(contentLayout.getLayoutParams());
            lp.setMargins(0, 0, 0, 0);

            lp = LinearLayout.LayoutParams.class.cast(toolbarLayout.getLayoutParams());
            lp.setMargins(0, 0, 0, 0);
        }

        private void removeHorizontalPadding() {
            layerLayout.setPadding(0, layerLayout.getPaddingTop(), 0, layerLayout.getPaddingBottom());
        }

        private void removeBottomPadding() {
            layerLayout.setPadding(layerLayout.getPaddingLeft(), 0, layerLayout.getPaddingRight(), 0);
        }

        private void setupBottomSheet(Dialog dialog) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();

            // Dims the screen behind the dialog by a quarter and pins a full-width window to the
            // bottom; the animation field takes effect only later, in applyWindow.
            lp.dimAmount = 0.25f;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.BOTTOM;

            animation = R.style.AnimationBottomInBottomOut;

            // The changed attributes take effect only once they are written back here.
            window.setAttributes(lp);
            window.setBackgroundDrawableResource(R.color.transparent_background);
        }

        private void setupShadow(Dialog dialog) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // No dimming, a transparent window background, and the dialog_shadow view is shown
            // when the layout has one.
            lp.dimAmount = 0f;

            window.setAttributes(lp);
            window.setBackgroundDrawableResource(R.color.transparent_background);

            if (dialog.findViewById(R.id.dialog_shadow) != null) {
                dialog.findViewById(R.id.dialog_shadow).setVisibility(View.VISIBLE);
            }
        }

        private void setupTransparentBackground(Dialog dialog) {
            layerLayout.setBackgroundResource(R.color.transparent_background);
            rootLayout.setBackgroundResource(R.color.transparent_background);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_background);
            if (dialog.findViewById(R.id.dialog_shadow) != null) {
                // INVISIBLE hides the shadow but keeps its space in the layout.
                dialog.findViewById(R.id.dialog_shadow).setVisibility(View.INVISIBLE);
            }
        }

    }
}
