/*
 * Provides the editable form for adding or modifying an account entry and writes the result to
 * AccountInfoStore. Four length-counted fields report edits to the owning page, which turns the
 * toolbar's right action on or off. reset() fills the fields from the page's accountData, or
 * clears them for a new entry and can pre-fill a password handed to the page. canSave() builds an
 * AccountInfoItem and chooses insert or update by the page's pageType. It then either saves inline
 * and pops the fragment, or saves on a background executor and reports the result to the page
 * handler as message what 0.
 */
package com.mx.garralia.pwdmaster.accountinfo;

import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppsFlyerManager;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.pwdmaster.PwdMasterHelper;
import com.mx.garralia.pwdmaster.cardbase.CardIconProvider;
import com.mx.garralia.pwdmaster.cardbase.PwdCardEditContainer;
import com.mx.garralia.pwdmaster.cardbase.view.PasswordTextCountView;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.text.DateUtils;
import com.mx.brisarex.text.IdGenerator;

public class PwdAccountEditContainer extends PwdCardEditContainer {
	/**
	 * Icon type a new entry starts with, until the user picks another icon or reset() loads an
	 * existing entry's type.
	 */
	public static final int DEFAULT_ICON = 2;
	private PwdAccountInfoDetailPage detailPage;
	/**
	 * Save time in seconds, written to createTime and/or updateTime.
	 */
	private long timestamp;
	public ImageView passwordSwitchView;
	public EditText titleEdit, accountEdit, passwordEdit, notesEdit;
	public PasswordTextCountView titleCountView, accountCountView,
			passwordCountView, notesCountView;
	
	public PwdAccountEditContainer(PwdAccountInfoDetailPage fragment) {
		super(fragment.getContext());
		this.detailPage = fragment;
		this.activity = (PasswordMasterActivity) fragment.getActivity();
		
		initViews();
	}

	private void initViews() {
		View editView = View.inflate(getContext(),
				R.layout.pwd_account_info_details_edit_container, null);
		addView(editView);
		// Looked up on this container, so it resolves only after editView has been added.
		iconView = (ImageView) findViewById(R.id.pwd_account_info_icon);
		mode = DEFAULT_ICON;
		iconView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Before handing off to the activity, the keyboard is hidden and the field tracked
				// in editText loses focus; the analytics event fires only while adding.
				hideKeyboard();
				// make sure edit text is not focused 
				if (editText != null) {
					editText.clearFocus();
				}
				if (detailPage.accountData == null) {
					FlurryAnalytics.logEvent("pwd_add_icon_selector");
				}
				activity.applyWindowFlags();
			}
		});
		
		titleCountView = (PasswordTextCountView) this.findViewById(R.id.pwd_title);
		accountCountView = (PasswordTextCountView) this.findViewById(R.id.pwd_account);
		passwordCountView = (PasswordTextCountView) this.findViewById(R.id.pwd_password);
		notesCountView = (PasswordTextCountView) this.findViewById(R.id.pwd_notes);
		
		// The page is registered on all four fields, so it hears every edit and can enable or
		// disable the right action.
		titleCountView.setOnTextChangeListener(detailPage);
		accountCountView.setOnTextChangeListener(detailPage);
		passwordCountView.setOnTextChangeListener(detailPage);
		notesCountView.setOnTextChangeListener(detailPage);
		
		titleEdit = titleCountView.getmPassword();
		accountEdit = accountCountView.getmPassword();
		passwordEdit = passwordCountView.getmPassword();
		notesEdit = notesCountView.getmPassword();
		passwordSwitchView = passwordCountView.getmPasswordSwitch();
		// Unlike the detail view, the eye icon here stays visible even for an empty password.
		passwordSwitchView.setVisibility(View.VISIBLE);
		if (!detailPage.passwordVisible) {
			passwordEdit
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
		}
		passwordSwitchView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes the page-wide flag directly, so the detail view and a later
				// showEditContainer pick up the same masking.
				if (detailPage.passwordVisible) {
					passwordEdit
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					detailPage.passwordVisible = false;
					passwordSwitchView
							.setImageResource(R.drawable.password_show_pwd_selector);
				} else {
					passwordEdit
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					detailPage.passwordVisible = true;
					passwordSwitchView
							.setImageResource(R.drawable.password_hide_pwd_selector);

				}
			}
		});
	}
	
	@Override
	public void reset() {
		// The modify path loads the entry's type into mode, so saving without picking a new icon
		// keeps the old one.
		if (detailPage.accountData != null) { // modify account data
			iconView.setImageDrawable(CardIconProvider.getInstance().getCardIcon(getContext(), detailPage.accountData.type));
			mode = detailPage.accountData.type;
			titleCountView.setPreText(detailPage.accountData.title);
			titleEdit.setText(detailPage.accountData.title);
			accountCountView.setPreText(detailPage.accountData.account);
			accountEdit.setText(detailPage.accountData.account);
			passwordCountView.setPreText(detailPage.accountData.password);
			passwordEdit.setText(detailPage.accountData.password);
			notesCountView.setPreText(detailPage.accountData.note);
			notesEdit.setText(detailPage.accountData.note);
			titleEdit.requestFocus();
			showKeyboard(titleEdit);
		} else { // add account data
			titleEdit.setText("");
			accountEdit.setText("");
			passwordEdit.setText("");
			notesEdit.setText("");
			iconView.setImageDrawable(CardIconProvider.getInstance().getCardIcon(getContext(), mode));
			// For a new entry the right action stays off until an edit reaches onParentTextChange.
			detailPage.toolBar.getRightTextView().setEnabled(false);
			titleEdit.requestFocus();
			// The keyboard is shown 200 ms later as a posted Runnable, so it does not go through
			// the handler's handleMessage.
			detailPage.handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showKeyboard(titleEdit);
				}
			}, 200);
			// A password handed to the page is shown unmasked and focused. An empty one keeps
			// saving disabled, like a blank form.
			if (detailPage.password != null) {
				passwordEdit.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				detailPage.passwordVisible = true;
				passwordSwitchView
						.setImageResource(R.drawable.password_hide_pwd_selector);
				passwordEdit.setText(detailPage.password);
				passwordEdit.requestFocus();
				if (detailPage.password.equals("")) {
					detailPage.toolBar.getRightTextView().setEnabled(false);
				}
			}
		}
	}

	@Override
	public boolean canSave(boolean syncCall) {
		// The limit is checked only when the page received a non-empty password. For example, with
		// a limit of 100 and 100 stored items, a toast is shown and nothing is saved.
		if (!TextUtils.isEmpty(detailPage.password) && isOverLimit()) {
			PwdMasterHelper.showExceedToast();
		} else {
			String title = titleEdit.getText().toString();
			
			//如果用户添加的数据全为空的时候直接返回，不保存到数据库中
			if (TextUtils.isEmpty(titleEdit.getText())) {
				if (TextUtils.isEmpty(accountEdit.getText())
						&& TextUtils.isEmpty(passwordEdit.getText())
						&& TextUtils.isEmpty(notesEdit.getText())) {
					return true;
				}
				
				// At least one other field has content, so the empty title is replaced by a
				// placeholder string.
				title = getContext().getString(R.string.pwd_no_title);
			}
			
			String account = accountEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			String notes = notesEdit.getText().toString();
			
			final AccountInfoItem item = new AccountInfoItem();
			item.title = title;
			item.account = account;
			item.password = password;
			item.note = notes;
			item.version = "1.0";
			
			// Seconds since the epoch, matching the * 1000 conversion in the detail view.
			timestamp = DateUtils.currentTimeMillis() / 1000;
			// pageType 0 means add. The new item gets a generated id in recordKey, and createTime
			// equals updateTime, so the detail view hides the "last modified" row. item.extraData
			// holds a marker string; the actual password is in password.
			if (detailPage.pageType == 0) {
				item.recordKey = IdGenerator.generateId();
				item.createTime = timestamp;
				item.updateTime = timestamp;
				item.source = "android";
				item.modifyFrom = "android";
				item.type = mode;
				item.extraData = "extra_data_for_add_flag";
			} else {
				// Modify keeps the record key, creation time and source, and refreshes only
				// updateTime and modifyFrom.
				item.recordKey = detailPage.accountData.recordKey;
				item.updateTime = timestamp;
				item.modifyFrom = "android";
				item.createTime = detailPage.accountData.createTime;
				item.source = detailPage.accountData.source;
				item.type = mode;
				// An item that still carries the add marker keeps it; any other value, including
				// null, gets the modify marker.
				if (detailPage.accountData.extraData != null
						&& detailPage.accountData.extraData.equals("extra_data_for_add_flag")) {
					item.extraData = detailPage.accountData.extraData;
				} else {
					item.extraData = "extra_data_for_modify_flag";
				}
			}
			// Disabled to block repeat taps. Only the background path re-enables it, when the
			// handler receives what 0; the inline path pops the fragment instead.
			detailPage.toolBar.getRightTextView().setEnabled(false);
			// syncCall is true from the page's Home-key handler, where the save must finish before
			// the method returns.
			if (syncCall) {
				saveAccount(item);
			} else {
				AsyncExecutor.getInstance().execute(new Runnable() {
					
					@Override
					public void run() {
						persistAccount(item);
						
					}
				});
			}
		}
		// Returns true on every path, including the over-limit toast and the all-empty skip.
		return true;
	}

	private boolean isOverLimit() {
		// Reaching the limit counts as over, because the comparison uses >=.
		return AccountInfoStore.getInstance().countItems(null) >= PwdMasterHelper
				.getPwdLimit();
	}
	
	/**
	 * Store results are ignored here. A pageType other than 0 or 1 writes nothing, but the
	 * fragment is still popped.
	 */
	private void saveAccount(AccountInfoItem item) {
		if (detailPage.pageType == 0) {
			AccountInfoStore.getInstance().insertItem(item, true);
		} else if (detailPage.pageType == 1) {
			AccountInfoStore.getInstance().updateItem(item, true);
		}
		activity.popFragment();
	}
	
	/**
	 * Runs on the executor thread. Insert succeeds on a positive return and update on true; any
	 * other pageType leaves result true.
	 */
	private void persistAccount(AccountInfoItem item) {
		boolean result = true;
		if (detailPage.pageType == 0) {
			if (AccountInfoStore.getInstance().insertItem(item, true) > 0) {
				result = true;
			} else {
				result = false;
			}
		} else if (detailPage.pageType == 1) {
			result = AccountInfoStore.getInstance().updateItem(item, true);
		}
		if (result) {
			// On success the page's accountData becomes the saved item, so the detail view's next
			// refresh shows it.
			detailPage.accountData = item;
			
			AppsFlyerManager.getInstance().trackFirstClickEvent("appsflyer_tag_first_passkeeper_create_account_info_success");
		}
		
		// The result goes through the page handler so that toolbar and snackbar updates run on the
		// handler's thread, not the executor's.
		Message msg = detailPage.handler.obtainMessage();
		msg.what = 0;
		msg.obj = result;
		detailPage.handler.sendMessage(msg);
	}

	public boolean isAllFieldsEmpty() {
		// Returns false while any of the fields is still null, so a form not yet built never
		// counts as empty.
		if (titleEdit != null && accountEdit != null && passwordEdit != null 
				&& notesEdit != null && TextUtils.isEmpty(titleEdit.getText()) 
				&& TextUtils.isEmpty(accountEdit.getText()) 
				&& TextUtils.isEmpty(passwordEdit.getText()) 
				&& TextUtils.isEmpty(notesEdit.getText())) {
			return true;
		}
		return false;
	}
}
