/*
 * Shows a bottom-sheet dialog that saves the current page either as a launcher shortcut or as a
 * quick-dial entry. The title and URL come from the fragment arguments under "title" and "url".
 * The click handlers built in onCreateDialog read those fields only when tapped. The fragment
 * stays registered on the event bus from onCreate to onDestroy, and it posts a QuickDialEvent only
 * after a successful quick-dial add.
 */
package com.mx.garralia.web;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialEvent;
import com.mx.garralia.shortcut.ShortcutManager;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.text.UrlUtils;

public class QuickAddFragment extends BaseDialogFragment {

    private View dialogView;
    private String url;
    private String title;
    private View launcherButton;
    private View quickDialButton;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the bus holds this fragment only for its
        // lifetime.
        BusProvider.getInstance().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The arguments bundle must be set before the fragment is shown; a missing key leaves the
        // field null.
        title = getArguments().getString("title");
        url = getArguments().getString("url");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialogView = View.inflate(getActivity(), R.layout.web_quick_add, null);
        launcherButton = dialogView.findViewById(R.id.web_menu_quick_add_launcher);
        quickDialButton = dialogView.findViewById(R.id.web_menu_quick_add_quickdial);

        launcherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShortcutManager.getInstance().addWebPageShortcut(url, title, getActivity());
                dismiss();
            }
        });

        quickDialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty title falls back to the host part of the URL; the field itself
                // is overwritten, so the stored entry is named by that host.
                if (TextUtils.isEmpty(title)) {
                    title = UrlUtils.getHost(url);
                }
                // The result is read as a code: -2 means the URL is already stored, any positive
                // value means it was added, and anything else, including 0 and -1, is reported as
                // a failure.
                long n = QuickDialDbUtils.addQuickDial(title, url);
                if (n == -2) {
                    Toast.makeText(getContext(), R.string.qd_url_exist, Toast.LENGTH_SHORT).show();
                } else if (n > 0) {
                    Toast.makeText(getContext(), R.string.common_add_success, Toast.LENGTH_SHORT).show();
                    // Posted only on success, so bus listeners refresh only when an entry was
                    // really added.
                    BusProvider.getInstance().post(new QuickDialEvent(4));
                } else {
                    Toast.makeText(getContext(), R.string.common_add_fail, Toast.LENGTH_SHORT).show();
                }
                // Every outcome, including a duplicate or a failure, closes the dialog after its
                // toast.
                dismiss();
            }
        });

        View btn = dialogView.findViewById(R.id.web_menu_quick_add_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Combines the bottom-sheet flag with all three padding-removal flags and sizes the sheet
        // to the activity width; setCancelable(true) lets the back key close it.
        return new MxAlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING | MxAlertDialog.FLAG_NO_HORIZONTAL_PADDING | MxAlertDialog.FLAG_NO_BOTTOM_PADDING)
                .setCancelable(true)
                .setActivityWidth(getActivity())
                .create();
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }
}
