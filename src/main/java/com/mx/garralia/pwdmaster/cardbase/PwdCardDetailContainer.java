/*
 * Base view for one field on a card detail page, offering a copy-to-clipboard popup near where the
 * user last touched. init registers a touch listener with the activity that records each
 * ACTION_DOWN position, so activity must be assigned before init runs. showCopyPopup first shows
 * the popup invisibly so that it gets measured. adjustPopup then shows it again centred on the
 * recorded touch point, and retries through the detail page's refresh handler until a size is
 * known. Tapping the popup copies trimmed text to the clipboard, taken from copyTarget or from the
 * first EditText directly inside it.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ScreenUtils;

import java.text.SimpleDateFormat;

public class PwdCardDetailContainer extends FrameLayout {

    protected TextView titleView;
    protected TextView valueView;
    public ImageView iconView;

    protected int touchX = 0;
    protected int touchY = 0;

    protected int minLeft;
    protected PasswordMasterActivity activity;
    private final static String LOGTAG = "PwdCardDetailContainer";
    protected PopupWindow copyPopup = null;
    protected View copyTarget = null;

    protected int toolbarHeight = 0;
    public PwdCardInfoDetailPage detailPage;

    /**
     * Formats dates as year-month-day hour:minute for subclasses to use.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    protected View contentView;

    public PwdCardDetailContainer(Context context) {
        super(context);
    }

    protected void showCopyPopup(View copyTarget) {
        ViewGroup contentView = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.mx_toast, null);
        TextView textView = (TextView)contentView.findViewById(android.R.id.message);
        textView.setText(R.string.common_copy);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the copyTarget field at tap time, not the view passed to showCopyPopup.
                ClipboardManager cmb = (ClipboardManager)getContext().
                    getSystemService(Context.CLIPBOARD_SERVICE);
                LogUtils.warn("copyFromView", "copy");
                cmb.setText(getCurrentCopyText());
                SnackbarManager.getInstance().showTextResource(R.string.common_copy_success);
                copyPopup.dismiss();
            }
        });
        // The PopupWindow is created once and then reused. The background drawable lets touches
        // outside the popup dismiss it.
        if(copyPopup == null) {
            copyPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            copyPopup.setBackgroundDrawable(new BitmapDrawable());
        }
        copyPopup.showAsDropDown(copyTarget);
        // shown invisibly first so the content gets measured before it is positioned
        copyPopup.getContentView().setVisibility(View.INVISIBLE);

    }

    public void adjustPopup(){
        if(copyPopup != null) {

            int contentViewWidth = copyPopup.getContentView().getWidth();
            int contentViewHeight = copyPopup.getContentView().getHeight();
            LogUtils.info(LOGTAG, "Width:" + contentViewWidth + " height:" + contentViewHeight);
            // A zero size means the content has not been measured yet. The else branch asks the
            // detail page to call back after 100ms.
            if(contentViewWidth > 0 && contentViewHeight > 0) {
                // Centres the popup on the touch X, with minLeft as the lower limit. touchX 300
                // with width 120 gives 240, while touchX 100 gives 40, which is raised to minLeft.
                int offsetX = touchX - contentViewWidth / 2;
                if (offsetX <= minLeft) {
                    offsetX = minLeft;
                }
                // The popup is dismissed and shown again because showAtLocation places it at
                // absolute window coordinates, unlike the earlier dropdown.
                copyPopup.dismiss();
                copyPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, offsetX, touchY);
                copyPopup.getContentView().setVisibility(View.VISIBLE);

            } else {
                detailPage.refreshHandler.sendEmptyMessageDelayed(1, 100L);
            }
        }
    }

    private EditText findEditText(LinearLayout parent){
        EditText editText = null;
        // Checks only direct children and returns the first EditText, or null if there is none.
        for(int i = 0; i < parent.getChildCount(); i++){
            if(parent.getChildAt(i) instanceof EditText){
                editText = (EditText) parent.getChildAt(i);
                break;
            }
        }
        return editText;
    }

    /**
     * Returns null when there is no target or no EditText to read. Otherwise it returns the text
     * with leading and trailing whitespace removed.
     */
    private String getCurrentCopyText(){
        if(copyTarget != null){
            EditText editText = null;
            if(copyTarget instanceof EditText){
                editText = (EditText) copyTarget;
            } else if (copyTarget instanceof LinearLayout) {
                editText = findEditText((LinearLayout)copyTarget);
            }

            if(editText != null) {
                return editText.getText().toString().trim();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    protected void init(){

        activity.setTouchListener(touchListener);

        // Left edge limit for the popup, 64dp converted to pixels.
        minLeft = (int)ScreenUtils.dpToPx(getContext(), 64.0f);
        toolbarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    }


    /**
     * Empty hook for subclasses to fill in.
     */
    public void refresh(){

    }

    PasswordMasterActivity.TouchListener touchListener = new PasswordMasterActivity.TouchListener() {
        @Override
        public boolean handleTouch(MotionEvent event) {
            if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = (int)event.getX();
                touchY = (int)event.getY();
                LogUtils.info(LOGTAG, "event:x" + touchX + "mTouchY:" + touchY);
            }
            // Returns false so that recording the touch never consumes the event.
            return false;
        }
    };
}
