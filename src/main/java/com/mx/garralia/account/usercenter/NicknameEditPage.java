/*
 * Shows the account nickname in an editable field with the keyboard raised, and on detach hands a
 * changed, non-empty value to a UserInfoListener host. The field is filled from AccountManager in
 * onCreateView, focused in onActivityCreated and read back in onDetach. The toolbar's back action
 * only asks a PageCallback host to update.
 */
package com.mx.garralia.account.usercenter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ViewUtils;

public class NicknameEditPage extends BaseFragment {
    private static final String TAG = "NicknameEditPage";
    private EditText nicknameEdit;
    private MxToolBar toolBar = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.account_userinfo_nickname_edit_layout, null);
        toolBar = (MxToolBar) root.findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.account_userinfo_edit_nickname);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof PageCallback){
                    ((PageCallback) getActivity()).notifyUpdate();
                }
            }
        });

        final TextView titleView = (TextView) root.findViewById(R.id.title_tv);
        titleView.setText(R.string.account_userinfo_nickname);

        nicknameEdit = (EditText) root.findViewById(R.id.edit_et);

        nicknameEdit.setText("" + AccountManager.getInstance().getOnlineUser().nickname);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has bound nicknameEdit; focus is forced so the soft keyboard has
        // a target.
        nicknameEdit.setFocusable(true);
        nicknameEdit.setFocusableInTouchMode(true);
        nicknameEdit.requestFocus();
        ViewUtils.showSoftInput(nicknameEdit);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.warn(TAG, "mNicknameEt  onStart");
    }

    @Override
    public void onDetach() {

        super.onDetach();
        LogUtils.warn(TAG,"onDetach!");
        ViewUtils.hideSoftInput(nicknameEdit);
        // An empty field, or one equal to AccountManager's current nickname, sends nothing, so
        // clearing the text never clears the nickname.
        if(getActivity() instanceof UserInfoListener) {
            String nickname = nicknameEdit.getText().toString();
            if(!TextUtils.isEmpty(nickname)
                    && !AccountManager.getInstance().getNickname().equals(nickname)){
                ((UserInfoListener) getActivity()).onNicknameChanged(nickname);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The toolbar's width check is cancelled before teardown; toolBar is still null if
        // onCreateView never ran.
        if(toolBar != null){
            toolBar.cancelWidthCheck();
        }
        super.onDestroy();
    }
}
