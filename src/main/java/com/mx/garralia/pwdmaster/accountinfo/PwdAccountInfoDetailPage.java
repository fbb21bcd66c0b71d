/*
 * Fragment hosting one account entry. It stacks a detail container and an edit container and holds
 * the state both read: accountData, passwordVisible and an optional password from its arguments.
 * newInstance stores the card data, page type and password in arguments; in this code 0 means add
 * and 1 means modify. Edit-field callbacks and icon-change events decide when the toolbar's right
 * action is enabled. handler receives background save results and popup-adjust requests from
 * detail rows, and the Home key saves synchronously while the action is enabled.
 */
package com.mx.garralia.pwdmaster.accountinfo;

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
import com.mx.garralia.pwdmaster.cardbase.CardIconProvider;
import com.mx.garralia.pwdmaster.cardbase.CardInfo;
import com.mx.garralia.pwdmaster.cardbase.IndexHolder;
import com.mx.garralia.pwdmaster.cardbase.PwdCardInfoDetailPage;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.sync.SyncManager;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.HomeWatcher;
import com.squareup.otto.Subscribe;

public class PwdAccountInfoDetailPage extends PwdCardInfoDetailPage {
	private static final String LOGTAG = "PwdAccountInfoDetailPage";
	
	/**
	 * Null unless the three-argument newInstance was used; reset() and canSave() treat a non-null
	 * value as a pre-filled new password.
	 */
	protected String password = null;
	public AccountInfoItem accountData;
	/**
	 * Shared by both containers, and it starts masked.
	 */
	public boolean passwordVisible = false;
	
	/**
	 * Typed references to the same objects the base fields detailContainer and editContainer hold,
	 * so account-specific members can be reached.
	 */
	public PwdAccountDetailContainer detailContainer2;
	public PwdAccountEditContainer editContainer2;
	
	public static PwdAccountInfoDetailPage newInstance(CardInfo data, int pageType) {
		PwdAccountInfoDetailPage f = new PwdAccountInfoDetailPage();
		Bundle args = new Bundle(2);
		args.putSerializable("data", data);
		args.putInt("type", pageType);
		f.setArguments(args);
		return f;
	}
	
	public static PwdAccountInfoDetailPage newInstance(CardInfo data, int pageType, String password) {
		PwdAccountInfoDetailPage f = new PwdAccountInfoDetailPage();
		Bundle args = new Bundle(4);
		args.putSerializable("data", data);
		args.putInt("type", pageType);
		args.putString("password", password);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			password = bundle.getString("password");
		}
		
		if (cardInfo != null) {
			// cardInfo is cast here, so when present it must be an AccountInfoItem.
			accountData = (AccountInfoItem) cardInfo;
		}
	}

	@Subscribe
	public void onIconChanged(IndexHolder holder) {
		// For a new entry, an icon change only marks the page modified. For an existing entry, the
		// first change also enables the right action unless all four fields are empty.
		if (cardInfo == null) {
			editContainer.mode = holder.value;
			if (!modified) {
				modified = true;
			}
		} else {
			editContainer.mode = holder.value;
			if (!modified) {
				modified = true;
				if (!editContainer2.isAllFieldsEmpty()) {
					toolBar.getRightTextView().setEnabled(true);
				}
			}
		}
		
		// Both containers show the chosen icon, so switching views keeps it in sync.
		if (editContainer != null) {
			editContainer.iconView.setImageDrawable(CardIconProvider.getInstance().getCardIcon(getContext(), holder.value));
		}
		if (detailContainer != null) {
			detailContainer.iconView.setImageResource(CardIconProvider.getInstance().getCardIconId(getContext(), holder.value));
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.pwd_account_info_detail_layout, null);
		
		toolBar = (PwdMxToolBar) contentView.findViewById(R.id.toolbar);
		toolBar.getNavigationView().setImageResource(R.drawable.max_icon_back);
		// Both constructors read this page's passwordVisible and getActivity(), so they must run
		// after onCreate while the fragment is attached.
		detailContainer2 = new PwdAccountDetailContainer(this);
		editContainer2 = new PwdAccountEditContainer(this);
		detailContainer = detailContainer2;
		editContainer = editContainer2;
		
		ViewGroup containerLayout = (ViewGroup) contentView.findViewById(R.id.container_id);
		containerLayout.addView(detailContainer2, new ViewGroup.LayoutParams(-1, -1));
		containerLayout.addView(editContainer2, new ViewGroup.LayoutParams(-1, -1));

		setupToolbar();
		homeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
			
			@Override
			public void onHomePressed() {
				onHomeSaveData();
				
			}
			
			@Override
			public void onHomeLongPressed() {
				onHomeSaveData();
			}
		});
		homeWatcher.startWatch();
		
		return contentView;
	}

	@Override
	public void setupToolbar() {
		super.setupToolbar();
		if (pageType == 0) {
			toolBar.getTitleView().setText(getContext().getString(R.string.pwd_add_account_info));
		}
	}

	private void onHomeSaveData() {
		// Saves only while the right action is enabled; canSave(true) writes on this thread and
		// pops the fragment.
		if ((pageType == 0 || pageType == 1) 
				&& toolBar.getRightTextView().isEnabled()) {
			editContainer2.canSave(true);
		}
	}
	
	@Override
	protected void showEditContainer(boolean init) {
		super.showEditContainer(init);
		
		// init true applies the shared masking to the edit form, including its count view's
		// encrypt setting. init false applies it to the detail row instead.
		if (init) {
			if (passwordVisible) {
				editContainer2.passwordEdit
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				editContainer2.passwordSwitchView
						.setImageResource(R.drawable.password_hide_pwd_selector);
				editContainer2.passwordCountView.setIsEncrypt(false);
			} else {
				editContainer2.passwordEdit
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				editContainer2.passwordSwitchView
						.setImageResource(R.drawable.password_show_pwd_selector);
				editContainer2.passwordCountView.setIsEncrypt(true);
			}
		} else {
			if (passwordVisible) {
				detailContainer2.passwordEdit
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				detailContainer2.passwordSwitchView
						.setImageResource(R.drawable.password_hide_pwd_selector);

			} else {
				detailContainer2.passwordEdit
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				detailContainer2.passwordSwitchView
						.setImageResource(R.drawable.password_show_pwd_selector);

			}
		}
	}
	
	@Override
	public void onTextNotExceed() {
		if (editContainer != null) {
			// The right action is enabled only when none of the four fields is over its length
			// limit. Clearing isEditable lets onParentTextChange enable it again on later edits.
			if (!editContainer2.titleCountView.exceeded && !editContainer2.accountCountView.exceeded 
				   	&& !editContainer2.passwordCountView.exceeded && !editContainer2.notesCountView.exceeded) {
				LogUtils.warn(LOGTAG, "完成可用");
				toolBar.getRightTextView().setEnabled(true);
				editContainer2.isEditable = false;
				editContainer2.hasChanged = true;
			}
		}
	}

	@Override
	public void onParentTextChange() {
		// Add page: an all-empty form disables saving; otherwise saving is enabled while
		// isEditable is false. Modify page: the first edit enables saving, but the all-empty check
		// runs after it and can turn it back off.
		if (pageType == 0) {
			if (editContainer2 != null && editContainer2.isAllFieldsEmpty()) {
				toolBar.getRightTextView().setEnabled(false);
				editContainer2.hasChanged = false;
			} else if (editContainer2 != null && !editContainer2.isEditable) {
				toolBar.getRightTextView().setEnabled(true);
				editContainer2.hasChanged = true;
			}
		} else {
			if (editContainer2 != null && !editContainer2.hasChanged && !editContainer2.isEditable) {
				editContainer2.hasChanged = true;
				toolBar.getRightTextView().setEnabled(true);
			} 
			
			if (editContainer2 != null && editContainer2.isAllFieldsEmpty()) {
				toolBar.getRightTextView().setEnabled(false);
				editContainer2.hasChanged = false;
			}
		}
	}

	/** what 0 carries the result of saving the account item; what 1 is posted after a detail item ripple completes. */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Re-enabled whatever the outcome, undoing the disable done in canSave before the
				// background save.
				toolBar.getRightTextView().setEnabled(true);
				boolean val = (boolean) msg.obj;
				if (val) {
					resetState();
					// After a successful save, account sync is switched on and scheduled 30,000 ms
					// later.
					SyncManager.getInstance().setSyncEnabled(true, "account_info_syncer");
					SyncManager.getInstance().startSyncDelayed("account_info_syncer", 30000);
				} else {
					if (pageType == 0) {
						SnackbarManager.getInstance().showTextResource(R.string.card_add_finish_faild);
					} else if (1 == pageType) {
						SnackbarManager.getInstance().showTextResource(R.string.card_edit_finish_faild);
					}
				}
			} else if (msg.what == 1) {
				detailContainer.adjustPopup();
			}
		}
	};
	
	/**
	 * Besides flipping the flag, it mirrors the new state into the edit form's password count
	 * view, so the detail toggle keeps both containers consistent.
	 */
	public void togglePasswordVisible() {
		if (passwordVisible) {
			passwordVisible = false;
			editContainer2.passwordCountView.setIsEncrypt(true);
		} else {
			passwordVisible = true;
			editContainer2.passwordCountView.setIsEncrypt(false);
		}
	}
}
