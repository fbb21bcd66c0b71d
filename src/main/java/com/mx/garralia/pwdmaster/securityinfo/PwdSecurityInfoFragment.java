/*
 * Shows the security-info menu as a SimpleList of two rows, each registered with a numeric id.
 * Clicks go to onItemClick, which logs an analytics event and asks the host activity, as a
 * PwdMasterPageListener, to show the page with the matching page code. Row 197185 opens page code
 * 20, and row 197187 opens page code 52.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.PwdMasterPageListener;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.SimpleList;

public class PwdSecurityInfoFragment extends PwdFragment implements SimpleList.OnItemClickListener
{
    private View rootView = null;
    private PwdMxToolBar toolBar = null;
    private SimpleList listView = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.pwd_security_fragment, null);
        rootView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        toolBar = (PwdMxToolBar) rootView.findViewById(R.id.toolbar);
        listView = (SimpleList) rootView.findViewById(R.id.pwd_main_container);

        setupList();
        return rootView;
    }

    private void setupList()
    {
        setupToolbar();
        // Id 197185 is what onItemClick switches on to open page code 20; the trailing 2 is passed
        // only for this row.
        listView.addItem(R.drawable.pwd_devices_record, getResources().getString(R.string.pwd_devices_record),
                "", 197185, 2);
        listView.addItem(R.drawable.pwd_password_security, getResources().getString(R.string.pwd_password_security),
                "", 197187);
        listView.setOnItemClickListener(this);
    }

    private void setupToolbar()
    {
        toolBar.setTitle(R.string.password_security_info);
        toolBar.setmNavigationIcon(R.drawable.max_icon_back);
        toolBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.handleBackPress();
            }
        });
    }

    @Override
    public void onItemClick(View view, int id)
    {
        // The activity field inherited from PwdFragment serves as the page listener. It is
        // null-checked in each case, so a click without a host activity does nothing.
        PwdMasterPageListener listener = activity;
        switch (id)
        {
        case 197185:
            if (listener != null)
            {
                FlurryAnalytics.logEvent("pwd_device_view_visit");
                // Page code 20 is the value the host activity receives for the device-records row.
                listener.onPageRefresh(20);
            }
            break;
        case 197186:
            if (listener != null)
            {
                listener.onPageRefresh(36);
            }
            break;
        case 197187:
            if (listener != null)
            {
                FlurryAnalytics.logEvent("pwd_is_my_password_safe_visit");
                // Page code 52 is the value sent for the password-security row, after its own
                // analytics event.
                listener.onPageRefresh(52);
            }
            break;
        default:
            break;
        }
    }
}
