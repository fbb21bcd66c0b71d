/*
 * One-time guide dialog shown over an activity. show raises GuideManager.firstInnerPageShowing,
 * builds the content, shows the dialog and tints the status bar; dismiss lowers the flag again.
 * The confirm button stores the seen flag, asks ImportAlertController2 to resume its import, then
 * closes the dialog.
 */
package com.mx.garralia.guide;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.mx.garralia.R;
import com.mx.garralia.core.MxDialog;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.utils.WindowUtils;

public class MxNoteFirstInnerPage extends MxDialog {
    private View contentView;
    private Button confirmButton;
    private Activity activity;
    private boolean showing = false;

    public MxNoteFirstInnerPage(Context context, int theme) {
        super(context, theme);
    }

    public MxNoteFirstInnerPage(Context context) {
        this(context, R.style.TabletGuideStyle);
        // Only this constructor stores the activity that initView needs to inflate the content,
        // and a context that is not an Activity throws ClassCastException here.
        activity = (Activity)context;
    }


    @Override
    public void show() {
        // Set before anything is shown, so shouldShowFirstInnerPage already returns false while
        // the dialog opens.
        GuideManager.getInstance().firstInnerPageShowing = true;
        initView();
        super.show();
        WindowUtils.setStatusBarColor(getWindow(), getContext().getResources().getColor(R.color.common_translucent_shadow_mork));
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.mx_note_guide_first, null);
        setContentView(contentView);
        confirmButton = (Button)contentView.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The seen flag is stored before the import resumes, so any check made during the
                // resume already sees the guide as shown.
                GuideManager.getInstance().markFirstInnerPageShown();
                ImportAlertController2.getInstance().resumeImport();
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        GuideManager.getInstance().firstInnerPageShowing = false;
        super.dismiss();
    }

    @Override
    public boolean isShowing() {
        // Reports the showing field rather than the base dialog's window state.
        return showing;
    }
}
