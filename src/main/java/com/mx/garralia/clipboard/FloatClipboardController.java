/*
 * Shows the copied text in a floating overlay window for two seconds. Tapping the overlay opens
 * the browser with the text; if it is not tapped, a notification replaces it. show creates and
 * adds the view once and updateText then fills in the text, so callers must call show first.
 * dismiss removes the window and clears floatView, which the delayed timeout checks before acting.
 */
package com.mx.garralia.clipboard;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;

public class FloatClipboardController {

    private static String TAG = "FloatShowCopiedTextController";
    private Context context;
    private WindowManager windowManager;
    private FrameLayout floatView;
    private WindowManager.LayoutParams layoutParams;

    private boolean shown = false;
    private TextView textView;
    private String copiedText;

    FloatClipboardController(Context context) {
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    void show() {
        // While an overlay is up, further calls add nothing and start no new timer, so the first
        // timer still ends the overlay two seconds after it appeared.
        if (floatView == null) {
            createLayoutParams();
            inflateView();
            bindClick();
            windowManager.addView(floatView, layoutParams);
            final View view = floatView;
            floatView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtils.warn(TAG, "remove clipboard 1");
                    // Comparing with the captured view stops an old timer from closing a newer
                    // overlay. A click nulls floatView first, so no notification follows.
                    if (floatView != null && floatView == view) {
                        LogUtils.warn(TAG, "remove clipboard 2");
                        ClipboardNotifier.showNotification(floatView.getContext(), copiedText);
                        dismiss();
                    }
                }
            }, 2000);
        }
    }

    private void bindClick() {
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Context context = v.getContext();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName(context, MxBrowserActivity.class.getName());
                intent.putExtra("url", copiedText);
                intent.putExtra("appid", "com.mx.garralia.clipboard");

                // The view carries the application context, which needs FLAG_ACTIVITY_NEW_TASK to
                // start an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                dismiss();
            }
        });
    }

    void updateText(String text) {
        if (floatView != null) {
            copiedText = text;
            textView.setText(copiedText);
            if (!shown) {
                shown = true;
            }
        }
    }

    private void inflateView() {
        floatView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.float_textcopied_layout, null);
        textView = (TextView) floatView.findViewById(R.id.content);
    }

    private void createLayoutParams() {
    	layoutParams = WindowParamsFactory.createParams(0, 0);
    }

    private void dismiss() {
        if (floatView != null) {
            shown = false;
            try {
                // If removing the window throws, the children are removed instead. Either way
                // floatView is cleared, so the next show inflates afresh.
                windowManager.removeView(floatView);
            }catch (Exception e){
                floatView.removeAllViews();
            }
            floatView = null;
        }
    }

}
