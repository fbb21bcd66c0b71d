/*
 * Builds and shows the account dialogs (register, register success, bind phone, bind success,
 * login, change password) plus two plain alert dialogs for an APK download prompt and a missing
 * network. Each account dialog checks its input locally, puts the values on an MgeAccount, and
 * runs an MgeAccountTask through the MgeAccountManager singleton with the shared request queue. An
 * MgeAccountListener then reacts to the server's answer. Server refusals are mapped to on-screen
 * warnings by comparing the JSON "info" string with string resources. Dialogs chain into one
 * another: login and register link to each other, and successful register and bind steps open
 * their success dialogs.
 */
package com.calsano.mge.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.MgeAccount;
import com.calsano.mge.MgeAccountListener;
import com.calsano.mge.MgeAccountManager;
import com.calsano.mge.MgeAccountTask;
import com.calsano.mge.MgeApkManager;
import com.calsano.mge.R;
import com.calsano.mge.json.GameItem;
import com.calsano.mge.utils.MDUtils;

import java.util.List;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MgeDialogManager {
	/**
	 * Minimum number of characters in the register dialog's account field; the check runs before
	 * any request is made.
	 */
	private static final int ACCOUNT_MIN_LEN = 8;
	/**
	 * Minimum password length, checked on the raw typed text (before hashing) in both the register
	 * and change-password dialogs.
	 */
	private static final int PASSWORD_MIN_LEN = 6;
	
	/**
	 * Placeholder text put into the login password field when a saved account is picked from the
	 * drop-down.
	 */
	private static final String FAKE_PASSWORD = "********";
	
	
	/**
	 * Context used to build every dialog and resolve strings; the account dialogs return without
	 * doing anything when it is null.
	 */
	private Context mContext;
	/**
	 * Obtained once in the constructor and passed to every runTask call this class makes.
	 */
	private RequestQueue mRequestQueue;
	
	public MgeDialogManager(Context context) {
		mContext = context;
		mRequestQueue = GameSettingsManager.getRequestQueue(mContext);
	}
	
	/**
	 * Accepts exactly 11 digits whose first three are 13x, 15x, 17x or 18x, where the 15 range
	 * leaves out 154 (the class [^4,\D] allows only digits other than 4). For example
	 * "13812345678" matches, while "15412345678" and "1381234567" (10 digits) do not. The pattern
	 * is compiled again on every call.
	 */
	public static boolean isPhoneNumber(String mobiles) {   
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0-9]))\\d{8}$");   
		Matcher m = p.matcher(mobiles);   
		return m.matches();   
	}   
	
	/**
	 * Shows the warning only when the server's info text equals the resource string at info_res,
	 * ignoring case. It returns whether it matched, so a caller can make several calls in a row
	 * and at most the matching one changes the text.
	 */
	public boolean showWarningIfNeeded(TextView waring_text, String info, int info_res, int waring_res) {
		if (mContext.getString(info_res).equalsIgnoreCase(info)) {
			showWaring(waring_text, waring_res);
			return true;
		}
		return false;
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the warning's space in the layout, so the dialog does not
	 * change size when a warning comes and goes.
	 */
	private void hideWarning(TextView waring_text) {
		if (waring_text.isShown()) {
			waring_text.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Makes the view visible if it is not already, then always replaces its text, so a later
	 * warning overwrites an earlier one.
	 */
	private void showWaring(TextView waring_text, int waring_res) {
		if (!waring_text.isShown()) {
			waring_text.setVisibility(View.VISIBLE);
		}
		waring_text.setText(mContext.getString(waring_res));
		
	}
	
	/**
	 * On open it asks the server for a temporary id to pre-fill the account field. On a valid
	 * click it writes the typed account and the hashed password onto the current account and runs
	 * the REGISTER task. Success notifies the listener and opens the success dialog.
	 */
	public void showRegisterDialog(final OnAccountChangeListener accountChangeListener) {
		if (mContext == null) return;
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		// The dialog is shown before setContentView so that the custom layout replaces the
		// AlertDialog's own content once its window exists.
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		// Clearing these window flags lets the dialog take focus and bring up the soft keyboard
		// for its EditText fields; the same step appears in every custom-layout dialog here.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.setContentView(R.layout.dialog_mge_register);

		final TextView backToLogin = (TextView)dialog.findViewById(R.id.back_to_login);
		final EditText account_text = (EditText)dialog.findViewById(R.id.mge_edit_text_account);
		final EditText pass_text = (EditText)dialog.findViewById(R.id.mge_edit_text_password);
		final TextView waring = (TextView)dialog.findViewById(R.id.mge_dialog_warning);
		backToLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showLoginDialog(accountChangeListener);
			}
		});
		// Only success does anything visible, by filling the account field with the "temp_id"
		// value. A failure leaves the field as the user left it.
		MgeAccountListener tempIdListener = new MgeAccountListener() {
			
			@Override
			public void onSuccess(JSONObject res) {
				try {
					account_text.setText(res.getString("temp_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(JSONObject error) {
				
			}
			
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
			}
		};
		// Sent as soon as the dialog opens, so the id may arrive while the user is already typing
		// and will then replace the field text.
		MgeAccountManager.getInstance().runTask(mContext, new MgeAccountTask(MgeAccountTask.TEMP_ID), tempIdListener, mRequestQueue);
		final Button register_button = (Button)dialog.findViewById(R.id.register);
		register_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideWarning(waring);
				// The warning is cleared first so only the current problem shows. For example, a
				// 7-character account such as "abc1234" stops here with the too-short warning, and
				// the password is not checked until the account passes.
				if (account_text.length() < ACCOUNT_MIN_LEN) {
					showWaring(waring, R.string.mge_dialog_waring_account_too_short);
					return;
				}
				if (pass_text.length() < PASSWORD_MIN_LEN) {
					showWaring(waring, R.string.mge_dialog_waring_password_too_short);
					return;
				}
				MgeAccountListener registerListener = new MgeAccountListener() {
					@Override
					public void onSuccess(JSONObject res) {
						if (accountChangeListener != null) {
							accountChangeListener.onAccountChanged();
						}
						dialog.dismiss();
						showRegisterSuccessDialog();
					}
					
					@Override
					public void onFailure(JSONObject error) {
						if (error != null) {
							try {
								String info = error.getString("info");
								showWarningIfNeeded(waring, info, R.string.mge_dialog_info_account_exist, 
										R.string.mge_dialog_waring_account_exist);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					@Override
					public void onError(Exception e) {
						e.printStackTrace();
					}
				};
				// The register request is built from the manager's current account, which is
				// changed in place. With no current account the click does nothing and shows no
				// warning.
				MgeAccount acc = MgeAccountManager.getCurrentAccount();
				if (acc != null) {
					acc.setAccount(account_text.getText().toString());
					acc.setPassword(MDUtils.shaString(pass_text.getText().toString()));
					MgeAccountManager.getInstance().runTask(mContext, new MgeAccountTask(MgeAccountTask.REGISTER), 
							registerListener, mRequestQueue);
				}
			}
		});
	}
	
	/**
	 * Reads the current account and shows its account name through the mge_dialog_account_id
	 * format string. Its bind button moves straight on to the bind-phone dialog.
	 */
	private void showRegisterSuccessDialog() {
		if (mContext == null) return;
		MgeAccount acc = MgeAccountManager.getCurrentAccount();
		if (acc == null) {
			return;
		}
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.setContentView(R.layout.dialog_mge_register_success);
		TextView account_id = (TextView)dialog.findViewById(R.id.account_id);
		// The format string is filled with the account name that the register click stored on the
		// current account.
		account_id.setText(String.format(mContext.getString(R.string.mge_dialog_account_id), acc.getAccount()));
		final Button bind_button = (Button)dialog.findViewById(R.id.bind);
		bind_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showBindPhoneDialog();
			}
		});
	}
	
	/**
	 * An account that already has a mobile goes straight to the success dialog. Otherwise the user
	 * requests an SMS code, which starts a 60-second countdown on the button, and then submits the
	 * number with the code via the BIND_PHONE task.
	 */
	public void showBindPhoneDialog() {
		if (mContext == null) return;
		MgeAccount acc = MgeAccountManager.getCurrentAccount();
		if (acc == null) {
			Toast.makeText(mContext, R.string.mge_error_no_account, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!TextUtils.isEmpty(acc.getMobile())) {//已绑定手机
			showBindPhoneSuccessDialog();
			return;
		}
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.setContentView(R.layout.dialog_mge_bind_phone);
		final EditText edit_text_phone_number = (EditText)dialog.findViewById(R.id.mge_edit_text_phone_number);
		final EditText edit_text_verify_code = (EditText)dialog.findViewById(R.id.mge_edit_text_verify_code);
		final TextView waring = (TextView)dialog.findViewById(R.id.mge_dialog_warning);
		final Button get_verify_code_button = (Button)dialog.findViewById(R.id.get_verify_code);
		// One timer per dialog: 60000 ms in total with a tick every 1000 ms, driving the text of
		// the get-code button.
		final OneMinCountDownTimer timer = new OneMinCountDownTimer(60000, 1000, get_verify_code_button);
		get_verify_code_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideWarning(waring);
				final String phone_number_text = edit_text_phone_number.getText().toString();
				if (!isPhoneNumber(phone_number_text)) {
					showWaring(waring, R.string.mge_dialog_waring_wrong_phone_number);
					return;
				}
				final MgeAccount acc = MgeAccountManager.getCurrentAccount();
				// The number is put on the current account only while the SMS request is in
				// flight. Every callback below resets it to "", so the already-bound check (a
				// non-empty mobile) is not triggered by an unconfirmed number.
				acc.setMobile(phone_number_text);
				MgeAccountListener codeListener = new MgeAccountListener() {
					@Override
					public void onSuccess(JSONObject res) {
						acc.setMobile("");
						showWaring(waring, R.string.mge_dialog_waring_sms_sent);
					}
					
					@Override
					public void onFailure(JSONObject error) {
						acc.setMobile("");
						// Cancelling stops further ticks, and calling onFinish directly makes the
						// button clickable again with the retry label at once instead of after the
						// full minute.
						timer.cancel();
						timer.onFinish();
						if (error != null) {
							try {
								String info = error.getString("info");
								if (showWarningIfNeeded(waring, info, R.string.mge_dialog_info_mobile_exist, 
										R.string.mge_dialog_waring_mobile_exist)) {
									// When the number is already taken, the retry label that
									// onFinish just set is replaced by the plain get-code label.
									get_verify_code_button.setText(R.string.mge_dialog_button_get_verify_code);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}
					
					@Override
					public void onError(Exception e) {
						acc.setMobile("");
						e.printStackTrace();
					}
				};
				MgeAccountManager.getInstance().runTask(mContext, new MgeAccountTask(MgeAccountTask.SEND_SMS_CODE), 
						codeListener, mRequestQueue);
				// The button stays unclickable until OneMinCountDownTimer.onFinish runs, either
				// after the minute or early on a failed send.
				get_verify_code_button.setClickable(false);
				timer.start();
			}
		});
		final Button bind_button = (Button)dialog.findViewById(R.id.bind);
		bind_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideWarning(waring);
				final String phone_number_text = edit_text_phone_number.getText().toString();
				if (!isPhoneNumber(phone_number_text)) {
					showWaring(waring, R.string.mge_dialog_waring_wrong_phone_number);
					return;
				}
				String verify_text = edit_text_verify_code.getText().toString();
				if (TextUtils.isEmpty(verify_text)) {
					showWaring(waring, R.string.mge_dialog_waring_empty_verify_code);
					return;
				}
				final MgeAccount acc = MgeAccountManager.getCurrentAccount();
				// The verify code and the number travel on the current account. Both are validated
				// above only for format and non-emptiness.
				acc.setVerify_code(verify_text);
				acc.setMobile(phone_number_text);
				MgeAccountListener bindListener = new MgeAccountListener() {
					@Override
					public void onSuccess(JSONObject res) {
						// On success the mobile stays set on the account, and
						// showBindPhoneSuccessDialog reads it from there.
						dialog.dismiss();
						showBindPhoneSuccessDialog();
					}
					
					@Override
					public void onFailure(JSONObject error) {
						acc.setMobile("");
						if (error != null) {
							try {
								String info = error.getString("info");
								// Two independent checks against the same info text. If it matches
								// neither resource, the warning stays hidden because it was
								// cleared at the start of the click.
								showWarningIfNeeded(waring, info, R.string.mge_dialog_info_mobile_exist, 
										R.string.mge_dialog_waring_mobile_exist);
								showWarningIfNeeded(waring, info, R.string.mge_dialog_info_verify_code_error, 
										R.string.mge_dialog_waring_wrong_verify_number);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					@Override
					public void onError(Exception e) {
						acc.setMobile("");
						e.printStackTrace();
					}
				};
				MgeAccountManager.getInstance().runTask(mContext, new MgeAccountTask(MgeAccountTask.BIND_PHONE), 
						bindListener, mRequestQueue);
			}
		});
	}
	
	
	
	/**
	 * Shows the current account's name and mobile, which are read straight from
	 * MgeAccountManager.getCurrentAccount().
	 */
	public void showBindPhoneSuccessDialog() {
		if (mContext == null) return;
		MgeAccount acc = MgeAccountManager.getCurrentAccount();
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.setContentView(R.layout.dialog_mge_bind_phone_success);
		TextView account_id = (TextView)dialog.findViewById(R.id.account_id);
		TextView phone_number = (TextView)dialog.findViewById(R.id.phone_number);
		TextView status = (TextView)dialog.findViewById(R.id.account_status);
		// Each line is built as HTML, with the label in black and the value in a colored font, and
		// rendered through Html.fromHtml.
		String account = "<font color='black'>您的帐号：</font><font color='#0db143'>" + acc.getAccount() + "</font>";
		String phone = "<font color='black'>手机号码：</font><font color='#0db143'>" + acc.getMobile() + "</font>";
		account_id.setText(Html.fromHtml(account));
		phone_number.setText(Html.fromHtml(phone));
		status.setText(Html.fromHtml("<font color='black'>使用状态：</font><font color='#0db143'>已绑定成功</font>"));
	}

	/**
	 * Login works on a fresh MgeAccount instead of the current one, so typing does not touch the
	 * logged-in account until the click. Saved account names fill an auto-complete field. Register
	 * is one tap away, and success notifies the listener and closes the dialog.
	 */
	public void showLoginDialog(final OnAccountChangeListener accountChangeListener) {
		if (mContext == null) return;
		// Holds the account name and the hashed password for this dialog across repeated login
		// clicks.
		final MgeAccount track_account = new MgeAccount(mContext);
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.setContentView(R.layout.dialog_mge_login);
		final List<String> account_list = GameSettingsManager.getInstance().getAccountList();
		// The guest entry is dropped so it cannot be picked or offered as a login name.
		account_list.remove(GameSettingsManager.ACCOUNT_GUEST);
		final EditText edit_text_password = (EditText)dialog.findViewById(R.id.mge_edit_text_password);
		final AutoCompleteTextView edit_text_account = (AutoCompleteTextView)dialog.findViewById(R.id.mge_edit_text_account);
		ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<String>(mContext, 
				android.R.layout.simple_dropdown_item_1line,
				account_list);
		ImageButton drop_down_button = (ImageButton)dialog.findViewById(R.id.drop_down);
		edit_text_account.setAdapter(adapter);
		edit_text_account.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position refers to the filtered drop-down, not to account_list
				String name = (String) parent.getItemAtPosition(position);
				MgeAccount account = GameSettingsManager.getInstance().getAccountByName(name);
				if (account != null && !TextUtils.isEmpty(account.getPassword())) {
					// The stored password is copied as it is and the field shows placeholder
					// stars. Because track_account now has a password, the login click does not
					// read or hash the field text. Editing the field after picking an entry has no
					// effect until a login is refused.
					track_account.setPassword(account.getPassword());
					edit_text_password.setText(FAKE_PASSWORD);
				}
			}
		});
		// The drop-down button stays in its layout-defined visibility unless there is at least one
		// saved account to offer.
		if (!account_list.isEmpty()) {
			drop_down_button.setVisibility(View.VISIBLE);
			drop_down_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					edit_text_account.showDropDown();
				}
			});
		}
		final TextView waring = (TextView)dialog.findViewById(R.id.mge_dialog_warning);
		final TextView auto_register = (TextView)dialog.findViewById(R.id.auto_register);
		auto_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showRegisterDialog(accountChangeListener);
			}
		});
		//登录按钮
		final Button login_button = (Button)dialog.findViewById(R.id.login);
		login_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideWarning(waring);
				// The account text is read from the field on every click, so it always wins over
				// anything picked earlier. Only the password can come from the saved entry.
				String text = edit_text_account.getText().toString();
				if (TextUtils.isEmpty(text)) {
					showWaring(waring, R.string.mge_dialog_waring_empty_account);
					return;
				}
				track_account.setAccount(text);
				// A typed password is hashed here only when no password is held yet, meaning on
				// the first try or after a refusal cleared it.
				if (TextUtils.isEmpty(track_account.getPassword())) {
					String pass_text = edit_text_password.getText().toString();
					if (TextUtils.isEmpty(pass_text)) {
						showWaring(waring, R.string.mge_dialog_waring_empty_password);
						return;
					} else {
						track_account.setPassword(MDUtils.shaString(pass_text));
					}
				}
				final MgeAccountManager mgr = MgeAccountManager.getInstance();
				// Captured before the swap so that onFailure can put it back.
				final MgeAccount previous_account = MgeAccountManager.getCurrentAccount();
				// The manager's account is replaced before the task runs. A failed login
				// restores the previous account.
				mgr.setAccount(track_account);
				MgeAccountListener loginListener = new MgeAccountListener() {
					@Override
					public void onSuccess(JSONObject res) {
						if (accountChangeListener != null) {
							accountChangeListener.onAccountChanged();
						}
						dialog.dismiss();
					}
					
					@Override
					public void onFailure(JSONObject error) {
						// refused: the next click hashes the password field again
						if (previous_account != null) {
							mgr.setAccount(previous_account);
						}
						// Clearing the held password makes the next click read the password field
						// instead of reusing the refused hash.
						track_account.setPassword(null);
						if (error != null) {
							try {
								String info = error.getString("info");
								showWarningIfNeeded(waring, info, R.string.mge_dialog_info_wrong_account, 
										R.string.mge_dialog_waring_wrong_account);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					@Override
					public void onError(Exception e) {
						e.printStackTrace();
					}
				};
				mgr.runTask(mContext, new MgeAccountTask(MgeAccountTask.LOGIN), 
						loginListener, mRequestQueue);
			}
		});
	}
	
	/**
	 * Checks run in order: all three fields non-empty, new differs from old, new equals the
	 * confirmation, then the minimum length. Only the first failing rule is shown. On success the
	 * CHANGE_PASSWORD task runs on the current account.
	 */
	public void showChangePasswordDialog() {
		if (mContext == null) return;
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.setContentView(R.layout.dialog_mge_change_password);
		
		final EditText old_password = (EditText)dialog.findViewById(R.id.mge_edit_text_old_password);
		final EditText new_password = (EditText)dialog.findViewById(R.id.mge_edit_text_new_password);
		final EditText new_password_comfirm = (EditText)dialog.findViewById(R.id.mge_edit_text_new_password_comfirm);
		final TextView waring = (TextView)dialog.findViewById(R.id.mge_dialog_warning);
		Button change_button = (Button)dialog.findViewById(R.id.change_password);
		change_button.setOnClickListener(new View.OnClickListener(){
			  @Override
			public void onClick(View v) {
				  hideWarning(waring);
				  final MgeAccount acc = MgeAccountManager.getCurrentAccount();
				  if (acc == null) {
					  return;
				  }
				  String old_pass = old_password.getText().toString();
				  String new_pass = new_password.getText().toString();
				  String new_pass_compfirm = new_password_comfirm.getText().toString();
				  // Example: old "abc123" with new and confirm both "abc123" passes the empty
				  // checks and stops at the equals-old warning. New "abcde" with a matching
				  // confirm stops at the too-short warning, because 5 < 6.
				  if (TextUtils.isEmpty(old_pass)) {
					  showWaring(waring, R.string.mge_dialog_waring_empty_password);
				  } else if (TextUtils.isEmpty(new_pass)) {
					  showWaring(waring, R.string.mge_dialog_waring_empty_password);
				  } else if (TextUtils.isEmpty(new_pass_compfirm)) {
					  showWaring(waring, R.string.mge_dialog_waring_empty_password);
				  } else if (new_pass.equals(old_pass)) {
					  showWaring(waring, R.string.mge_dialog_waring_new_password_eqauls_old);
				  } else if (!new_pass.equals(new_pass_compfirm)) {
					  showWaring(waring, R.string.mge_dialog_waring_new_password_not_match);
				  } else if (new_password.length() < PASSWORD_MIN_LEN) {
					  showWaring(waring, R.string.mge_dialog_waring_password_too_short);
				  } else {
					  // The account's stored password is overwritten with the hash of the typed
					  // old password before the server answers. It is restored on failure.
					  final String saved_password = acc.getPassword();
					  acc.setPassword(MDUtils.shaString(old_pass));
					  // The new password is also sent hashed, through the account's new-password
					  // property.
					  acc.setNew_password(MDUtils.shaString(new_pass));
					  MgeAccountListener changeListener = new MgeAccountListener() {
						@Override
						public void onSuccess(JSONObject res) {
							// The warning view also carries the success message, so the dialog
							// stays open after a successful change.
							showWaring(waring, R.string.mge_dialog_waring_change_password_succeed);
						}
						
						@Override
						public void onFailure(JSONObject error) {
							acc.setPassword(saved_password);
							if (error != null) {
								try {
									String info = error.getString("info");
									// The wrong-account info maps to a generic change-failed
									// warning, while the update-error info maps to the
									// wrong-old-password warning.
									showWarningIfNeeded(waring, info, R.string.mge_dialog_info_wrong_account, 
											R.string.mge_dialog_waring_change_password_failed);
									showWarningIfNeeded(waring, info, R.string.mge_dialog_info_update_error, 
											R.string.mge_dialog_waring_wrong_old_password);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						
						@Override
						public void onError(Exception e) {
							e.printStackTrace();
						}
					};
					MgeAccountManager.getInstance().runTask(mContext, new MgeAccountTask(MgeAccountTask.CHANGE_PASSWORD), 
							changeListener, mRequestQueue);
				  }
				  
			 }
		});
	}
	
	/**
	 * A standard two-button alert built from the given resource ids. Confirming runs the optional
	 * callback first and then starts the APK task for the item with the given observer. Cancelling
	 * only dismisses.
	 */
	public void showDownloadApkDialog(final GameItem item, final Observer observer, 
			int title_res, int message_res, int positive_res, final Runnable callBack) {
		AlertDialog alert_dialog = new AlertDialog.Builder(mContext).create();
		alert_dialog.setCanceledOnTouchOutside(true);
		alert_dialog.setTitle(title_res);
		alert_dialog.setMessage(mContext.getResources()
				.getString(message_res));
		alert_dialog.setButton(AlertDialog.BUTTON_POSITIVE, 
				mContext.getResources().getString(positive_res),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The callback runs before the download task starts, so any state it changes is
				// already in place when MgeApkManager receives the item.
				if (callBack != null) {
					callBack.run();
				}
				MgeApkManager.getInstance().startTask(mContext,
						observer, item);
			}
		});
		alert_dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				mContext.getResources().getString(
						R.string.mge_dialog_apk_cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert_dialog.show();
	}
	
	/**
	 * An informational alert with a single OK button that only dismisses it.
	 */
	public void showNoNetworkDialog() {
		AlertDialog alert_dialog = new AlertDialog.Builder(mContext).create();
		alert_dialog.setCanceledOnTouchOutside(true);
			alert_dialog
					.setTitle(mContext.getResources().getString(
							R.string.mge_dialog_apk_no_network_title));
			alert_dialog.setMessage(mContext.getResources().getString(
					R.string.mge_error_network_not_connected));
			alert_dialog.setButton(AlertDialog.BUTTON_POSITIVE, 
					mContext.getResources().getString(
							R.string.mge_dialog_apk_ok),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		alert_dialog.show();
	}
	
	/**
	 * Inner class so it can reach mContext for its strings. It drives the get-code button's label
	 * and re-enables the button when time runs out.
	 */
	private class OneMinCountDownTimer extends CountDownTimer {
		private Button mButton;

		public OneMinCountDownTimer(long millisInFuture, long countDownInterval, Button mButton) {
			super(millisInFuture, countDownInterval);
			this.mButton = mButton;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds are shown with integer division. For example, 45300 ms left gives 45
			// in the mge_dialog_button_sending format.
			String left_text = String.format(mContext.getString(R.string.mge_dialog_button_sending), millisUntilFinished / 1000);
			mButton.setText(left_text);
		}

		@Override
		public void onFinish() {
			// Also called directly by the SMS failure handler to reset the button early.
			mButton.setClickable(true);
			mButton.setText(R.string.mge_dialog_button_retry);
		}
	}

}
