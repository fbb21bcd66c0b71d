/*
 * One-time web guide dialog shown over an activity. show raises GuideManager.webInnerPageShowing,
 * sends a tracking event, builds the content, shows the dialog and tints the status bar; dismiss
 * lowers the flag. The confirm button stores the seen flag, then asks GuideManager to close every
 * web guide it opened. That includes this one when it was opened through showWebInnerPage.
 */
package com.mx.garralia.guide;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.mx.garralia.R;
import com.mx.garralia.config.AppsFlyerManager;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.utils.WindowUtils;

public class MxNoteWebInnerPage extends MxDialog {
    private View contentView;
    private Button confirmButton;
    private Activity activity;
    private boolean showing = false;

    public MxNoteWebInnerPage(Context context, int theme) {
        super(context, theme);
    }

    public MxNoteWebInnerPage(Context context) {
        this(context, R.style.TabletGuideStyle);
        // initView inflates through this activity, so show needs a dialog built with this
        // constructor and an Activity context.
        activity = (Activity)context;
    }

    @Override
    public void show() {
        GuideManager.getInstance().webInnerPageShowing = true;
        // The event is sent on every call to show, not only the first.
        AppsFlyerManager.getInstance().trackFirstClickEvent("appsflyer_tag_first_open_new_website_success");
        initView();
        super.show();
        WindowUtils.setStatusBarColor(getWindow(), getContext().getResources().getColor(R.color.common_translucent_shadow_mork));
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.mx_note_guide_web, null);
        setContentView(contentView);
        confirmButton = (Button)contentView.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GuideManager.getInstance().markWebInnerPageShown();
                // Closing through the manager also closes any stacked copies; each copy's dismiss
                // clears the showing flag.
                GuideManager.getInstance().dismissWebInnerPages();
            }
        });
    }

    @Override
    public boolean isShowing() {
        // Reports the showing field rather than the base dialog's window state.
        return showing;
    }

    @Override
    public void dismiss() {
        GuideManager.getInstance().webInnerPageShowing = false;
        super.dismiss();
    }
}
