/*
 * Shows a confirm dialog for a pending download and, on the positive button, hands the possibly
 * renamed DownloadInfo to DownloadDataProvider to queue. setDownloadInfo keeps the info in a field
 * and also serializes it into the arguments. onCreateDialog falls back to those arguments when the
 * field is empty. startDownload then reads the edited name from the view that onCreateDialog
 * built. The cancel button only closes the dialog.
 */
package com.mx.garralia.downloads;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.R;

/**
 * Asks before a download starts: the file name can be edited, the size is shown when known.
 * Confirming adds the download to the downloads list and starts it.
 */
public class DownloadConfirmFragment extends DialogFragment {
    /**
     * Bundle key for the serialized DownloadInfo.
     */
    private static final String ARG_DOWNLOAD_INFO = "download_info";
    private DownloadInfo downloadInfo;
    private EditText fileNameView;

    /**
     * Call before showDialog, since onCreateDialog reads the info when the dialog is built.
     */
    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        Bundle args = new Bundle();
        args.putSerializable(ARG_DOWNLOAD_INFO, downloadInfo);
        setArguments(args);
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public void showDialog(FragmentManager fragmentManager, String tag) {
        show(fragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog the system recreated, after a rotation or a restored process, gets its info
        // back from the arguments setDownloadInfo wrote.
        if (downloadInfo == null && getArguments() != null) {
            downloadInfo = (DownloadInfo) getArguments().getSerializable(ARG_DOWNLOAD_INFO);
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.download_confirm_dialog, null);
        fileNameView = (EditText) view.findViewById(R.id.download_confirm_file_name);
        TextView sizeView = (TextView) view.findViewById(R.id.download_confirm_file_size);
        if (downloadInfo != null) {
            fileNameView.setText(downloadInfo.fileName);
            // A size of 0 or below shows the unknown-size text; otherwise formatFileSize gives a
            // localized string with units.
            sizeView.setText(downloadInfo.fileSize > 0
                    ? Formatter.formatFileSize(getActivity(), downloadInfo.fileSize)
                    : getString(R.string.download_confirm_size_unknown));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.download_confirm_title)
                .setView(view)
                .setPositiveButton(R.string.download_confirm_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    void startDownload() {
        if (downloadInfo == null) {
            return;
        }
        // A blank or missing input leaves the name already in the info.
        String name = fileNameView != null ? fileNameView.getText().toString().trim() : null;
        if (!TextUtils.isEmpty(name)) {
            // one path segment only
            downloadInfo.fileName = name.replace("/", "");
        }
        // enqueue returning -1 selects the failure toast, and any other id shows the started
        // message.
        long id = DownloadDataProvider.getInstance().enqueue(downloadInfo);
        // Once the fragment is detached, getActivity is null and no toast is shown, but the
        // download has already been queued.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), id != -1 ? R.string.download_confirm_started : R.string.download_item_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
