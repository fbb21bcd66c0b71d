/*
 * Builds the import dialogs and an in-page loading bar for ImportAlertController. Both public
 * dialog helpers go through showDialog. When a record map is given, showDialog swaps the message
 * for one line per record; it shows a non-cancelable dialog on the current activity and does
 * nothing if there is none. A dialog has either positive and negative buttons or a single neutral
 * button, chosen by whether the middle label is empty. showLoadingBar adds or toggles a BrowserTip
 * inside the browser activity's MainFragment on the UI thread. showImportHintDialog uses the
 * activity passed in only to decide what happens after confirm.
 */
package com.mx.garralia.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.event.SwitchHomePageEvent;
import com.mx.garralia.main.BrowserTip;
import com.mx.garralia.main.MainFragment;
import com.mx.garralia.note.note.NoteActivity;
import com.mx.garralia.sync.ImportAlertController.ImportRecord;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.AppUtils;

import java.util.List;
import java.util.Map;

public class ImportDialogs {

    private static void showDialog(Map<String, ImportRecord> importRecords,
                                   String title,
                                   boolean showAll,
                                   String msg,
                                   String positive,
                                   String negative,
                                   String middle,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnClickListener negativeListener,
                                   DialogInterface.OnClickListener middleListener,
                                   boolean is_mx5) {
        // Whenever records are given, the msg argument is thrown away.
        if (importRecords != null) {
            msg = buildMessage(importRecords, is_mx5, showAll);
        }
        Activity activity = AppUtils.getCurrentActivity();
        if (activity != null) {
            MxAlertDialog.Builder builder = new MxAlertDialog.Builder(activity);
            builder.setActivityWidth(activity);
            builder.setTitle(title);
            TextView msgTxt = new TextView(activity);
            msgTxt.setTextColor(ApplicationHolder.getColorRes(R.color.common_text_black_caption));
            msgTxt.setText(msg);
            msgTxt.setGravity(Gravity.CENTER_HORIZONTAL);
            builder.setView(msgTxt);
            // The dialog can be closed only through one of its buttons.
            builder.setCancelable(false);
            builder.setCanceledOnTouchOutside(false);

            // Example: showImportDialog passes a null middle label, giving positive and negative
            // buttons. showMessageDialog passes a label, giving only the neutral button; the
            // positive and negative listeners are then unused.
            if (TextUtils.isEmpty(middle)) {
                builder.setPositiveButton(positive, positiveListener);
                builder.setNegativeButton(negative, negativeListener);
            } else {
                builder.setNeutralButton(middle, middleListener);

            }
            builder.create().show();
        }
    }

    public static void showImportDialog(Map<String, ImportRecord> importRecords, int titleRes,
                                        boolean showAll,
                                        int positiveRes,
                                        int negativeRes, DialogInterface.OnClickListener positiveListener,
                                        DialogInterface.OnClickListener negativeListener,
                                        boolean is_mx5) {
        showDialog(importRecords, ApplicationHolder.getString(titleRes), showAll,
                null, ApplicationHolder.getString(positiveRes), ApplicationHolder.getString(negativeRes),
                null, positiveListener, negativeListener, null, is_mx5);
    }

    public static void showMessageDialog(Map<String, ImportRecord> importRecords, int titleRes,
                                         String msg, int centerRes, DialogInterface.OnClickListener centerListener,
                                         boolean is_mx5) {


        // Always passes showAll as true, so any records shown carry a status suffix, and that
        // suffix can change zero-count records.
        showDialog(importRecords, ApplicationHolder.getString(titleRes), true,
                msg, null, null, ApplicationHolder.getString(centerRes), null, null,
                centerListener, is_mx5);

    }

    /**
     * Lines follow the map's iteration order; a null map gives an empty string.
     */
    private static String buildMessage(Map<String, ImportRecord> importRecords, boolean is_mx5, boolean showAll) {
        StringBuilder info = new StringBuilder();
        if (importRecords != null) {
            for (ImportRecord record : importRecords.values()) {
                info.append(buildRecordLine(record, is_mx5, showAll));
            }
        }
        return info.toString();
    }

    private static String buildRecordLine(ImportRecord record, boolean is_mx5, boolean showAll) {
        StringBuilder sb = new StringBuilder();
        if (record != null) {
            // Any type other than "pwd_master" or "quickdial" is formatted as a note line. The
            // count is the single format argument.
            if ("pwd_master".equals(record.dataType)) {
                sb.append(is_mx5 ? String.format(ApplicationHolder.getString(R.string.import_pwd_keeper_details), record.count)
                        : String.format(ApplicationHolder.getString(R.string.import_pwd_keeper_details_mx4), record.count));
            } else if ("quickdial".equals(record.dataType)) {
                sb.append(String.format(ApplicationHolder.getString(R.string.import_quick_dial_details), record.count));
            } else {
                sb.append(is_mx5 ? String.format(ApplicationHolder.getString(R.string.import_note_details), record.count)
                        : String.format(ApplicationHolder.getString(R.string.import_note_details_mx4), record.count));
            }
            if (showAll) {
                sb.append(" (" + getStatusText(record) + ")");
            }
            // Each line ends in a newline, so the message ends with one too.
            sb.append("\n");
        }
        return sb.toString();
    }

    private static String getStatusText(ImportRecord record) {

        // Changes the record: a zero-count record becomes COMPLETE, and ImportAlertController
        // later reads that status.
        if (record.count == 0) {
            record.status = ImportAlertController.ImportStatus.IMPORT_COMPLETE;
        }

        // Any status other than COMPLETE or IMPORTING, including IMPORT_NONE, shows the fail text.
        // Example: count 0 and NONE becomes COMPLETE and shows the complete text; count 4 and NONE
        // shows fail.
        int stringID = R.string.import_status_import_fail;
        if (ImportAlertController.ImportStatus.IMPORT_COMPLETE == record.status) {
            stringID = R.string.import_status_import_complete;
        } else if (ImportAlertController.ImportStatus.IMPORT_IMPORTING == record.status) {
            stringID = R.string.import_status_importing;
        }

        return ApplicationHolder.getString(stringID);
    }

    public static void showLoadingBar(final int visibility) {
        ActivityUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Activity activity = AppUtils.getCurrentActivity();
                // Acts only when the current activity is MxBrowserActivity, and uses the first
                // MainFragment that has a view.
                if (activity instanceof MxBrowserActivity) {
                    MxBrowserActivity browserActivity = (MxBrowserActivity) activity;
                    FragmentManager fragmentManager = browserActivity.getSupportFragmentManager();
                    List<Fragment> fragments = fragmentManager.getFragments();
                    if (fragments == null) {
                        return;
                    }
                    MainFragment matchedFragment = null;
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof MainFragment) {
                            matchedFragment = (MainFragment) fragment;
                            break;
                        }
                    }

                    if (matchedFragment != null && matchedFragment.getView() != null) {
                        ViewGroup fragmentLayout = (ViewGroup) matchedFragment.getView();
                        BrowserTip bar = (BrowserTip) fragmentLayout.findViewById(R.id.import_loading_bar);
                        // The bar is created only when it is missing and the fragment root has a
                        // first child; that child is cast to ViewGroup and the bar is placed in
                        // it.
                        if (bar == null && fragmentLayout.getChildAt(0) != null) {
                            bar = addLoadingBar((ViewGroup) fragmentLayout.getChildAt(0));
                        }

                        if (bar == null) {
                            return;
                        }

                        // Skips the update when the bar already has the requested visibility.
                        if (bar.getVisibility() == visibility) {
                            return;
                        }
                        bar.setVisibility(visibility);
                    }
                }
            }
        });

    }

    private static BrowserTip addLoadingBar(ViewGroup parent) {
        BrowserTip loadingBar = new BrowserTip(parent.getContext());
        loadingBar.setId(R.id.import_loading_bar);
        loadingBar.infoText.setText(R.string.import_title_importing);
        // The layout params are FrameLayout ones: the bar sits at the bottom, raised by the
        // toolbar height.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = parent.getResources().getDimensionPixelSize(R.dimen.main_toolbar_height);
        // An index of -1 appends the bar at the end. With two or more children it goes before the
        // last one, so that child stays on top; for example, three children give index 2.
        int index = -1;
        if (parent.getChildCount() > 1) {
            index = parent.getChildCount() - 1;
        }
        parent.addView(loadingBar, index, lp);
        return loadingBar;
    }

    public static void showImportHintDialog(boolean is_mx5, final Activity activity) {
        // The dialog uses the current activity, not the parameter.
        Activity ativity = AppUtils.getCurrentActivity();
        if (ativity != null) {
            MxAlertDialog.Builder builder = new MxAlertDialog.Builder(ativity);
            builder.setActivityWidth(ativity);
            builder.setTitle(ApplicationHolder.getString(R.string.import_title_tip));

            View v = LayoutInflater.from(ativity).inflate(R.layout.import_alert_note_layout, null);
            TextView alertMsg = (TextView) v.findViewById(R.id.alert_msg);
            // is_mx5 chooses both the hint text placed into the import_note_hint format and the
            // icon.
            int is_mx5_int = is_mx5 ? R.string.import_info_hint_mx5 : R.string.import_info_hint_mx4;
            alertMsg.setText(String.format(ApplicationHolder.getString(R.string.import_note_hint),
                    ApplicationHolder.getString(is_mx5_int)));

            ImageView alertIcon = (ImageView) v.findViewById(R.id.alert_icon);
            int iconRes = is_mx5 ? R.drawable.alert_note_icon : R.drawable.alert_collect_icon;
            alertIcon.setImageResource(iconRes);

            builder.setView(v);
            builder.setNegativeButton(ApplicationHolder.getString(R.string.common_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // With a null activity, confirming posts SwitchHomePageEvent("home"). A
                    // NoteActivity is finished, and any other activity only sees the dialog
                    // dismissed.
                    if (activity == null) {
                        BusProvider.getInstance().post(new SwitchHomePageEvent("home"));
                    } else if (activity instanceof NoteActivity) {
                        activity.finish();
                    }
                }
            });

            builder.create().show();
        }
    }
}
