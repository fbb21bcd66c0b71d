/*
 * Edits the account birthdate. The page shows the stored date as yyyy.MM.dd, opens a bottom-sheet
 * date picker once the activity is created and again on each tap of the value, and keeps the
 * picked date in a field. Nothing is saved here. On detach, the picked day is compared with the
 * one in AccountManager and, if it differs, handed to the activity through UserInfoListener. The
 * toolbar's navigation button only calls notifyUpdate on a host that implements PageCallback.
 */
package com.mx.garralia.account.usercenter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxDatePicker;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DateUtils;

import java.util.Date;

public class BirthdateEditPage extends Fragment implements View.OnClickListener, MxDatePicker.DatePickCallback {

    private static final String TAG = "BirthdateEditPage";

    private TextView valueView;
    /**
     * Holds the working date: it starts as the stored birthdate, which may be null, and each
     * non-null pick replaces it.
     */
    private Date birthdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root_view = inflater.inflate(R.layout.account_userinfo_gender_edit_layout, null);
        final MxToolBar toolbar = (MxToolBar) root_view.findViewById(R.id.toolbar);

        MxToolBar toolbarRef = (MxToolBar) root_view.findViewById(R.id.toolbar);
        toolbarRef.setTitle(R.string.account_userinfo_birthdate);
        toolbarRef.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host that does not implement PageCallback ignores the navigation tap.
                if (getActivity() instanceof PageCallback) {
                    ((PageCallback) getActivity()).notifyUpdate();
                }
            }
        });

        TextView titleView = (TextView) root_view.findViewById(R.id.title_tv);
        titleView.setText(getString(R.string.account_userinfo_birthdate));
        valueView = (TextView) root_view.findViewById(R.id.value_tv);
        valueView.setText(formatDate(AccountManager.getInstance().getBirthdayDate()));
        valueView.setOnClickListener(this);
        // Seeds the field during onCreateView, which runs before onActivityCreated, so the first
        // picker opens on the stored date.
        setBirthdate(AccountManager.getInstance().getBirthdayDate());

        return root_view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Compares the days, so a different Date object on the same day (a pick keeps the time of
        // day) is not a change. The listener is told only if the activity implements UserInfoListener.
        if (!formatDate(AccountManager.getInstance().getBirthdayDate()).equals(formatDate(birthdate))) {
            if (getActivity() instanceof UserInfoListener) {
                ((UserInfoListener) getActivity()).onBirthdateChanged(birthdate);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The picker opens as soon as the page is ready, without waiting for a tap on the value.
        showDatePicker();
    }

    private void showDatePicker() {
        MxDatePicker datePicker = new MxDatePicker(getActivity());
        // The picker fills the width, and its height comes from a dimension resource, so the
        // bottom sheet has a fixed size.
        datePicker.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.account_userinfo_bitrhdate_dialog_height)));
        // Each pick comes back through onDatePicked, which updates both the field and the shown
        // text.
        datePicker.setDatePickCallback(this);
        datePicker.setDate(birthdate);
        new MxAlertDialog.Builder(getActivity())
                .setView2(datePicker)
                .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING
                        | MxAlertDialog.FLAG_NO_BOTTOM_PADDING | MxAlertDialog.FLAG_NO_HORIZONTAL_PADDING)
                .setActivityWidth(getActivity())
                .create()
                .show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.value_tv:
                showDatePicker();
                break;
            default:
                break;
        }
    }

    private void setBirthdate(Date date) {
        birthdate = date;
        valueView.setText(formatDate(birthdate));
    }

    /**
     * A null date formats as "", so two unset dates compare equal in onDetach. A stored null with
     * a later pick compares unequal.
     */
    private String formatDate(Date date) {
        if (date != null) {
            return DateUtils.format("yyyy.MM.dd", date);
        }
        return "";
    }

    @Override
    public void onDatePicked(Date dateTime) {
        // A null pick is ignored, so the previous date and its text stay.
        if (dateTime != null) {
            LogUtils.warn(TAG, "dateTime:" + DateUtils.formatDateTime(dateTime));
            setBirthdate(dateTime);
        }
    }
}
