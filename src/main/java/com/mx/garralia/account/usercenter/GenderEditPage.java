/*
 * Lets the user pick a gender for the signed-in account and hands the choice to the host activity
 * when the page goes away. The pending choice lives in the gender field. It is seeded from
 * AccountManager in onCreate, changed only by taps on the male and female rows of a bottom-sheet
 * list, and mirrored into valueView. The list opens once in onActivityCreated and again whenever
 * valueView is tapped. onDetach compares the pending code with the stored one and calls
 * onGenderChanged only when they differ.
 */
package com.mx.garralia.account.usercenter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.MxToolBar;

public class GenderEditPage extends BaseFragment implements View.OnClickListener {
    /**
     * Pending gender code, 1 for male and 2 for female as set by onClick; it starts as whatever
     * code AccountManager reports.
     */
    private int gender;
    private TextView maleView;
    private TextView femaleView;
    private TextView valueView;
    private View genderListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gender = AccountManager.getInstance().getGenderCode();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.account_userinfo_gender_edit_layout, null);
        MxToolBar toolBar = (MxToolBar) root.findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.account_userinfo_change_gender_message);
        // Back navigation only asks a PageCallback host to update; the gender itself is reported
        // later, in onDetach.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof PageCallback){
                    ((PageCallback) getActivity()).notifyUpdate();
                }
            }
        });
        final TextView titleView = (TextView) root.findViewById(R.id.title_tv);
        titleView.setText(getString(R.string.account_userinfo_gender));
        valueView = (TextView) root.findViewById(R.id.value_tv);
        valueView.setText(AccountManager.getInstance().getGenderText(getActivity(), gender));
        valueView.setOnClickListener(this);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The int code is turned into a string before it is compared with
        // AccountManager.getGender(). For example, a pending 2 against a stored "1" differs and
        // sends onGenderChanged(2), while a match sends nothing.
        if(!("" + gender).equals(AccountManager.getInstance().getGender())) {
            if (getActivity() instanceof UserInfoListener) {
                ((UserInfoListener) getActivity()).onGenderChanged(gender);
            }
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showGenderDialog();
    }

    private void showGenderDialog() {
        // Each call inflates a fresh list and rebinds maleView and femaleView to it, so clicks and
        // styling act on the most recently opened list.
        genderListView = View.inflate(getActivity(), R.layout.account_userinfo_gender_list_layout, null);
        femaleView = (TextView) genderListView.findViewById(R.id.female_tv);
        femaleView.setOnClickListener(this);
        maleView = (TextView) genderListView.findViewById(R.id.male_tv);
        maleView.setOnClickListener(this);

        // 1 = male, 2 = female
        if(AccountManager.getInstance().getGenderCode() == 1){
            setSelectedStyle(maleView);
        }else if(AccountManager.getInstance().getGenderCode() == 2){
            setSelectedStyle(femaleView);
        }else{
            // Any stored code other than 1 or 2 highlights male. The highlight comes from
            // AccountManager's stored code, not from the pending gender field.
            setSelectedStyle(maleView);
        }

        MxAlertDialog dialog = new MxAlertDialog.Builder(getActivity())
                .setView2(genderListView)
                .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET |
                        MxAlertDialog.FLAG_NO_TOP_PADDING |
                        MxAlertDialog.FLAG_NO_BOTTOM_PADDING |
                        MxAlertDialog.FLAG_NO_HORIZONTAL_PADDING)
                .setActivityWidth(getActivity()).create();


        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // A row tap sets the pending code and swaps the two rows' styles, so only the chosen row
        // is large and dark; a tap on valueView reopens the list.
        switch (v.getId()){
            case R.id.value_tv :
                showGenderDialog();
                break;
            case R.id.female_tv:
                setSelectedStyle(femaleView);
                setGender(2);
                setUnselectedStyle(maleView);
                break;
            case R.id.male_tv :
                setUnselectedStyle(femaleView);
                setGender(1);
                setSelectedStyle(maleView);
                break;
        }
    }



    /**
     * Sizes come from getDimension in pixels and are applied with COMPLEX_UNIT_PX, so they are not
     * scaled a second time.
     */
    private void setSelectedStyle(TextView textView) {
        textView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.common_text_size_normal));
    }

    private void setUnselectedStyle(TextView textView) {
        textView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_light));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.common_text_size_small));
    }

    /**
     * Keeps the field and the visible label in step, so onDetach reports the value the user last
     * saw.
     */
    private void setGender(int genderCode) {
        gender = genderCode;
        valueView.setText(AccountManager.getInstance().getGenderText(getActivity(), gender));
    }
}
