/*
 * Shows one private-info record read-only: a list with a title row and a content row, and a footer
 * with the created and last-modified times. Tapping either row shows a copy popup for that row's
 * content, and 100 ms later the page's handler adjusts the popup. The constructor must set
 * privatePage and activity before init runs, because init inflates every layout with the activity.
 * refresh reads privatePage.data again on each call, so it should follow any change to the page's
 * data.
 */
package com.mx.garralia.pwdmaster.privateinfo;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.pwdmaster.cardbase.CardIconProvider;
import com.mx.garralia.pwdmaster.cardbase.PwdCardDetailContainer;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SimpleList;
import com.mx.brisarex.log.LogUtils;

import java.util.Date;

public class PwdPrivateDetailContainer extends PwdCardDetailContainer {
    private static final String LOGTAG = "PwdPrivateDetailContainer";
    /**
     * Holds the record's title, not an account; refresh fills it from data.title.
     */
    private EditText accountEdit;
    private TextView accountLabel;
    /**
     * Holds the record's content; refresh fills it from data.content.
     */
    private EditText passwordEdit;
    private TextView passwordLabel;
    private SimpleList listView;
    private PwdPrivateInfoDetailPage privatePage;

    public PwdPrivateDetailContainer(PwdPrivateInfoDetailPage detailPage) {
        super(detailPage.getContext());

        privatePage = detailPage;
        // Must be assigned before init(), which passes activity to View.inflate.
        activity = (PasswordMasterActivity) privatePage.getActivity();
        init();
    }

    @Override
    protected void init() {
        super.init();

        contentView = View.inflate(activity, R.layout.pwd_account_info_details_container, null);
        listView = (SimpleList) contentView.findViewById(R.id.pwd_account_info_simplelist);
        // The list background comes from the skin loader rather than straight from resources.
        listView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        addView(contentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // iconView is an inherited field, found inside the container layout just inflated.
        iconView = (ImageView) contentView.findViewById(R.id.pwd_account_info_icon);

        RippleView rvTitle = (RippleView) View.inflate(activity,
                R.layout.pwd_account_info_detail_item_layout, null);
        accountLabel = (TextView) rvTitle.findViewById(R.id.pwd_ripple_detail_item_title);
        accountLabel.setText(getContext().getString(R.string.common_title));
        accountEdit = (EditText) rvTitle.findViewById(R.id.pwd_ripple_detail_item_content);
        rvTitle.setOnRippleCompleteListener(itemCompleteListener);
        // Each row keeps its own label and field references so refresh can write into them later.
        listView.addItem(rvTitle, 197154, 3);


        RippleView rvUserName = (RippleView) View.inflate(activity,
                R.layout.pwd_account_info_detail_item_layout, null);
        passwordLabel = (TextView) rvUserName.findViewById(R.id.pwd_ripple_detail_item_title);
        passwordLabel.setText(getContext().getString(R.string.pwd_content));
        passwordEdit = (EditText) rvUserName.findViewById(R.id.pwd_ripple_detail_item_content);
        rvUserName.setOnRippleCompleteListener(itemCompleteListener);
        listView.addItem(rvUserName, 197155, 3);

        LinearLayout bottomLayout = (LinearLayout) View.inflate(getContext(), R.layout.password_bottom_ll,
                null);
        // The inherited titleView shows the last-modified line and valueView the creation line,
        // whatever the names suggest.
        titleView = (TextView) bottomLayout.findViewById(R.id.password_detail_update_time);
        valueView = (TextView) bottomLayout.findViewById(R.id.password_detail_create_time);

        // The footer is added as a plain child after the two rows, so it sits below them.
        listView.addView(bottomLayout);
    }

    private RippleView.OnRippleCompleteListener itemCompleteListener = new RippleView.OnRippleCompleteListener() {
        @Override
        public void onRippleComplete(RippleView rippleView) {
            // Ask the page to adjust the popup after a short delay
            privatePage.handler.sendEmptyMessageDelayed(1, 100);
            // The tapped row's content view is kept in the inherited copyTarget field and then
            // used as the popup's anchor.
            copyTarget = rippleView.findViewById(R.id.pwd_ripple_detail_ll_content);
            showCopyPopup(copyTarget);
        }
    };

    @Override
    public void refresh() {
        if (privatePage.data != null) {
            LogUtils.info(LOGTAG, privatePage.data.toString());

            accountEdit.setText(privatePage.data.title);
            passwordEdit.setText(privatePage.data.content);
            iconView.setImageResource(CardIconProvider.getInstance().getCardIconId(getContext(),
                    privatePage.data.type));

            // Equal timestamps mean the record was never changed after creation, so the
            // last-modified line is hidden; with createTime 1000 and updateTime 1000 it is GONE,
            // with updateTime 2000 it is shown.
            if (privatePage.data.updateTime == privatePage.data.createTime) {
                titleView.setVisibility(View.GONE);
            } else {
                // Times are stored in seconds; multiplying by 1000L turns them into the
                // milliseconds Date expects and does the math in long.
                titleView.setText(getContext().getString(R.string.pwd_last_modified,
                        dateFormat.format(new Date(privatePage.data.updateTime * 1000L))));
                titleView.setVisibility(View.VISIBLE);
            }
            valueView.setText(getContext().getString(R.string.pwd_created, dateFormat.format(new Date(
                    privatePage.data.createTime * 1000L))));
        } else {
            // With no record, every field is cleared and the icon for type 0 is shown.
            accountEdit.setText("");
            passwordEdit.setText("");
            titleView.setText("");
            valueView.setText("");
            iconView.setImageResource(CardIconProvider.getInstance().getCardIconId(getContext(), 0));
        }
    }
}
