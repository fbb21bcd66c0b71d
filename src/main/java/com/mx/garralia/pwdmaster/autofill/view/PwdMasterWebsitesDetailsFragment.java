/*
 * Hosts the website detail screen. newInstance puts an AutoFillItem into the arguments, onCreate
 * reads it back into formData, and onCreateView builds the toolbar and a
 * PwdMasterWebsitesDetailContainer, which reads formData, handler, mode, timeout and
 * passwordVisible from this fragment. The handler sends message 1 back to container.adjustPopup,
 * so the container can post delayed messages that reposition its copy popup. passwordVisible is
 * the only flag for the main password row; toggleShowPassword flips it, and updatePasswordView
 * applies it after the container refreshes.
 */
package com.mx.garralia.pwdmaster.autofill.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.autofill.AutoFillItem;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;

public class PwdMasterWebsitesDetailsFragment extends PwdFragment {
    public PwdMxToolBar toolbar;
    public AutoFillItem formData;
    public View rootView;
    /**
     * The message code the container posts; it must match the case the handler handles.
     */
    public final int mode = 1;
    /**
     * Delay in milliseconds before the handler repositions the copy popup.
     */
    public final int timeout = 100;
    public boolean passwordVisible = false;

    private final static String LOGTAG = "PwdMasterWebsitesDetailsFragment";
    public static final int TYPE_DETAIL = 0x02;
    public PwdMasterWebsitesDetailContainer container;
    /**
     * Built with no Looper, so it runs on the thread that creates the fragment; only message 1
     * does anything.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    container.adjustPopup();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The item is stored in the arguments bundle so onCreate can read it back, including when the
     * fragment is recreated.
     */
    public static PwdMasterWebsitesDetailsFragment newInstance(AutoFillItem formData) {
        PwdMasterWebsitesDetailsFragment fragment = new PwdMasterWebsitesDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", formData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            formData = (AutoFillItem) args.getSerializable("data");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pwd_account_info_detail_layout, null);
        toolbar = (PwdMxToolBar) rootView.findViewById(R.id.toolbar);
        // The container must exist before setupToolbar, because updatePasswordView uses it and its
        // password views.
        this.container = new PwdMasterWebsitesDetailContainer(this);
        ViewGroup containerView = (ViewGroup) rootView.findViewById(R.id.container_id);
        containerView.addView(this.container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setupToolbar();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupToolbar() {
        toolbar.setNavigationOnClickListener(navigationClickListener);
        toolbar.setmNavigationIcon(R.drawable.max_icon_back);
        toolbar.getTitleView().setText(getContext().getString(R.string.password_websites_details));
        // Refreshes the rows first, then applies the mask and icon that match passwordVisible.
        updatePasswordView();
    }

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back navigation is handed to the hosting activity.
            activity.handleBackPress();
        }

    };

    private void updatePasswordView() {
        container.refresh();
        if (passwordVisible) {
            container.passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            container.passwordToggle.setImageResource(R.drawable.password_hide_pwd_selector);
        } else {
            container.passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            container.passwordToggle.setImageResource(R.drawable.password_show_pwd_selector);
        }
    }

    public void toggleShowPassword() {
        if (passwordVisible) {
            passwordVisible = false;
        } else {
            passwordVisible = true;
        }
    }

}
