/*
 * Shows one account entry read-only, filled from the owning page's accountData. init() inflates a
 * list with four tappable rows (title, account, password, notes) and a footer holding the update
 * and creation times. When a row's ripple completes, the page handler is asked to adjust the
 * popup, and a copy popup opens on that row. The password row's eye icon flips masking through the
 * page's shared passwordVisible flag, which the edit container also reads. refresh() copies the
 * current accountData into the rows, or blanks them when it is null.
 */
package com.mx.garralia.pwdmaster.accountinfo;

import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.mx.garralia.pwdmaster.cardbase.view.PasswordRippleView;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SimpleList;
import com.mx.brisarex.log.LogUtils;

import java.util.Date;

/**
 * Account info detail page container
 *
 */
public class PwdAccountDetailContainer extends PwdCardDetailContainer {
	private static final String LOGTAG = "PwdAccountDetailContainer";
	/**
	 * Public so the page's showEditContainer can restore this row's masking and icon when it
	 * leaves edit mode.
	 */
	public ImageView passwordSwitchView;
	public EditText passwordEdit;
	private SimpleList infoList;
	private TextView titleLabel;
	private EditText titleEdit;
	private TextView fieldLabel;
	private EditText accountEdit;
	private EditText notesEdit;
	private PwdAccountInfoDetailPage accountPage;

	public PwdAccountDetailContainer(PwdAccountInfoDetailPage fragment) {
		super(fragment.getContext());
		this.accountPage = fragment;
		// The base class reads detailPage. accountPage is set before init() because init() reads
		// passwordVisible from it.
		detailPage = this.accountPage;
		// The cast requires the fragment to be attached to a PasswordMasterActivity, so this
		// constructor only works once getActivity() returns one.
		this.activity = (PasswordMasterActivity) fragment.getActivity();
		
		// Runs once per instance, after detailPage, accountPage and activity are set, because
		// init() reads all three.
		init();
	}

	@Override
	protected void init() {
		// Base setup runs first, and this override then adds the account-specific layout on top of
		// it.
		super.init();
		
		contentView = View.inflate(activity, R.layout.pwd_account_info_details_container, null);
		infoList = (SimpleList) contentView.findViewById(R.id.pwd_account_info_simplelist);
		infoList.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
		// -1 is MATCH_PARENT, so the content fills the container in both directions.
		addView(contentView, new FrameLayout.LayoutParams(-1, -1));

		// iconView is the base-class field that refresh() and the page's onIconChanged both draw
		// into.
		iconView = (ImageView) contentView.findViewById(R.id.pwd_account_info_icon);
		
		RippleView titleItem = (RippleView) View.inflate(activity,
				R.layout.pwd_account_info_detail_item_layout, null);
		titleLabel = (TextView) titleItem.findViewById(R.id.pwd_ripple_detail_item_title);
		titleLabel.setText(getContext().getString(R.string.common_title));
		titleEdit = (EditText) titleItem
				.findViewById(R.id.pwd_ripple_detail_item_content);
		titleItem.setOnRippleCompleteListener(itemCompleteListener);
		// Rows are appended in display order: title, account, password, notes.
		infoList.addItem(titleItem, 197138, 3);
		
		RippleView accountItem = (RippleView) View.inflate(activity,
				R.layout.pwd_account_info_detail_item_layout, null);
		fieldLabel = (TextView) accountItem.findViewById(R.id.pwd_ripple_detail_item_title);
		fieldLabel.setText(getContext().getString(R.string.pwd_account));
		accountEdit = (EditText) accountItem.findViewById(R.id.pwd_ripple_detail_item_content);
		accountItem.setOnRippleCompleteListener(itemCompleteListener);
		infoList.addItem(accountItem, 197139, 3);
		
		PasswordRippleView passwordItem = (PasswordRippleView) View
				.inflate(getContext(), R.layout.pwd_password_info_detail_item_layout, null);
		// fieldLabel is reassigned for each row, so after init() it points at the notes label.
		fieldLabel = (TextView) passwordItem.findViewById(R.id.pwd_ripple_detail_item_title);
		fieldLabel.setText(getContext().getString(R.string.pwd_password));
		passwordEdit = (EditText) passwordItem.findViewById(R.id.pwd_ripple_detail_item_content);
		// Masking is applied only when the page says the password is hidden; otherwise the field
		// keeps its plain-text default.
		if (!accountPage.passwordVisible) {
			passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		passwordItem.setOnRippleCompleteListener(itemCompleteListener);
		passwordSwitchView = passwordItem.getmSwitchPasswordView();
		passwordSwitchView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == passwordSwitchView) {
					togglePasswordVisibility();
				}
			}
		});
		infoList.addItem(passwordItem, 197140, 3);
		
		RippleView notesItem = (RippleView) View.inflate(getContext(),
				R.layout.pwd_account_info_detail_item_layout, null);
		fieldLabel = (TextView) notesItem.findViewById(R.id.pwd_ripple_detail_item_title);
		fieldLabel.setText(getContext().getString(R.string.pwd_notes));
		notesEdit = (EditText) notesItem.findViewById(R.id.pwd_ripple_detail_item_content);
		notesItem.setOnRippleCompleteListener(itemCompleteListener);
		infoList.addItem(notesItem, 197141, 3);
		
		LinearLayout timeLayout = (LinearLayout) View.inflate(getContext(), R.layout.password_bottom_ll, null);
		// titleView carries the last-modified line and valueView the creation line, both
		// base-class fields.
		titleView = (TextView) timeLayout.findViewById(R.id.password_detail_update_time);
		valueView = (TextView) timeLayout.findViewById(R.id.password_detail_create_time);
		infoList.addView(timeLayout);

	}

	/**
	 * The current flag is read before togglePasswordVisible() flips it, so each branch applies the
	 * new state. The icon then shows the opposite action: a masked field gets the "show" icon and
	 * a visible field gets the "hide" icon.
	 */
	private void togglePasswordVisibility() {
		if (accountPage.passwordVisible) {
			passwordEdit.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			accountPage.togglePasswordVisible();
			passwordSwitchView
					.setImageResource(R.drawable.password_show_pwd_selector);

		} else {
			passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			accountPage.togglePasswordVisible();
			passwordSwitchView
					.setImageResource(R.drawable.password_hide_pwd_selector);

		}
	}

	private RippleView.OnRippleCompleteListener itemCompleteListener = new RippleView.OnRippleCompleteListener() {

		@Override
		public void onRippleComplete(RippleView card) {
			// The page handler receives what 1 after 100 ms and calls adjustPopup() on
			// the detail container. The copy popup is anchored to the content row of the item that
			// was tapped.
			accountPage.handler.sendEmptyMessageDelayed(1, 100);
			// Stored in the base field copyTarget, so later popup handling can locate the tapped
			// row's content.
			copyTarget = card.findViewById(R.id.pwd_ripple_detail_ll_content);
			showCopyPopup(copyTarget);
		}
	};

	@Override
	public void refresh() {
		if (accountPage.accountData != null) {
			LogUtils.info(LOGTAG, accountPage.accountData.toString());
			titleEdit.setText(accountPage.accountData.title);
			accountEdit.setText(accountPage.accountData.account);
			passwordEdit.setText(accountPage.accountData.password);
			// The eye icon is hidden for an empty password. INVISIBLE keeps its layout space, so
			// the row does not shift.
			if (TextUtils.isEmpty(passwordEdit.getText())) {
				passwordSwitchView.setVisibility(View.INVISIBLE);
			} else {
				passwordSwitchView.setVisibility(View.VISIBLE);
			}
			notesEdit.setText(accountPage.accountData.note);
			iconView.setImageResource(CardIconProvider.getInstance().getCardIconId(getContext(), accountPage.accountData.type));
			
			// The edit container gives a new item equal create and update times, so an entry never
			// edited since it was added shows only the creation line.
			if (accountPage.accountData.updateTime == accountPage.accountData.createTime) {
				titleView.setVisibility(View.GONE);
			} else {
				// Times are stored in seconds and Date wants milliseconds, so a stored 1,000
				// becomes 1,000,000.
				titleView.setText(getContext().getString(R.string.pwd_last_modified, dateFormat.format(new Date(accountPage.accountData.updateTime * 1000))));
				titleView.setVisibility(View.VISIBLE);
			}
			valueView.setText(getContext().getString(R.string.pwd_created, dateFormat.format(new Date(accountPage.accountData.createTime * 1000))));
		} else {
			titleEdit.setText("");
			accountEdit.setText("");
			passwordEdit.setText("");
			notesEdit.setText("");
			titleView.setText("");
			valueView.setText("");
			// With no data, the icon falls back to the one for type 0.
			iconView.setImageResource(CardIconProvider.getInstance().getCardIconId(getContext(), 0));
		}
	}

}
