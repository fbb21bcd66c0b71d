/*
 * Shows a bottom-sheet confirmation whose single button closes it, sizing the window for tablets.
 * Dismissing it by the button, cancel or Back finishes the host activity, except during a
 * configuration change, when the activity is recreated and the fragment manager restores the
 * dialog.
 */
package com.mx.garralia.note.share;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.tablet.DialogWindowUtils;
import com.mx.garralia.widget.MxAlertDialog;

public class ShareConfirmFragment extends BaseDialogFragment implements View.OnClickListener {
  private final String logTag = "ShareConfirmFragment";

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ViewGroup container = (ViewGroup) View.inflate(getActivity(), R.layout.share_confirm_dialog, null);
    container.findViewById(R.id.share_confirm_button).setOnClickListener(this);
    MxAlertDialog.Builder builder = new MxAlertDialog.Builder(getActivity()).setView2(container)
        .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING | MxAlertDialog.FLAG_NO_HORIZONTAL_PADDING | MxAlertDialog.FLAG_NO_BOTTOM_PADDING)
        .setCancelable(true);
    MxAlertDialog dialog = builder.create();
    if (AppEnvironment.getInstance().isTablet()) {
      DialogWindowUtils.sizeDialogWindow(dialog.getWindow());
    }
    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Skipping finish during a configuration change lets the recreated activity show the restored
    // dialog instead of closing.
    if (!getActivity().isChangingConfigurations()) {
      getActivity().finish();
    }
  }

  @Override
  public void onClick(View v) {
    if (R.id.share_confirm_button == v.getId()) {
      dismiss();
    }
  }
}
