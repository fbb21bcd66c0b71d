/*
 * Shows a progress dialog that has a bar and a message, built on MxDialog with its own layout. The
 * static show helpers build it, set title, message, indeterminate mode, cancelability and cancel
 * listener, then show it and return it to the caller to dismiss.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.MxDialog;

public class MxProgressDialog extends MxDialog {

    private TextView messageView = null;

    private ProgressBar progressBar = null;

    private Context context = null;

    private CharSequence message;

    public MxProgressDialog(Context context) {
        this(context, R.style.MxProgressDialogStyle);
    }

    public MxProgressDialog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    /**
     * messageView is found in the constructor, so this works at any point before or after show.
     */
    public void setMessage(CharSequence message) {
        this.message = message;
        messageView.setText(this.message);
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    public static MxProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return showWithListener(context, title, message, indeterminate, cancelable, null);
    }

    /**
     * Every setting is applied before show, so the dialog appears fully configured. A null
     * cancelListener means no cancel callback.
     */
    public static MxProgressDialog showWithListener(Context context, CharSequence title, CharSequence message,
                                                    boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        MxProgressDialog dialog = new MxProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();

        return dialog;
    }

    private void initView(Context context) {
        this.context = context;
        setContentView(R.layout.dialog_progress_layout);
        progressBar = (ProgressBar) findViewById(R.id.dialog_progressbar);
        messageView = (TextView) findViewById(R.id.dialog_pmessage);
    }
}
