/*
 * Hosts an address bar whose text field, search icon, clear button and copy/cancel button come
 * from a layout inflated in the constructor. Typing goes through onTextChanged, which swaps the
 * search icon for the clear button and forwards every TextWatcher callback to one optional extra
 * watcher. Submitting, clearing and cancelling reach the caller through AddressOperateListener.
 * The mode given to setMode and the flag set by setTextGo decide whether the right-hand button
 * copies the text, submits it or cancels.
 */
package com.mx.garralia.address.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.address.contoller.MxSearchPageDialog;
import com.mx.garralia.config.AppEnvironment;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ViewUtils;

public class AddressPanel extends FrameLayout implements TextWatcher, View.OnClickListener {
	private static final String TAG = "AddressPanel";

	/**
	 * onSubmit comes from the keyboard GO action or the button in go mode, onClear when the field
	 * becomes empty outside RECOMMEND mode, and onCancel from the button outside EDIT mode when go
	 * mode is off.
	 */
	public interface AddressOperateListener {
		void onSubmit(String keyword);
		void onClear();
		void onCancel();
	}

	private ImageView searchIcon;
	private EditText editText;
	private ImageButton clearButton;
	private TextView urlCopyButton;
	private AddressOperateListener operateListener;
	/**
	 * Holds only one watcher: a second call to addTextWatcher replaces the first. It is called
	 * after the panel's own handling of each change.
	 */
	private TextWatcher extraTextWatcher;
	/**
	 * Set by setTextGo; outside EDIT mode it makes the right-hand button submit the text instead
	 * of cancelling.
	 */
	private boolean goMode = false;
	/**
	 * Stays null until setMode is called, which counts as neither EDIT nor RECOMMEND in
	 * copyOrCancel and onClear.
	 */
	private MxSearchPageDialog.SearchState mode;

	public AddressPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public void setContext(Context context) {
	}

	public AddressPanel(Context context) {
		super(context);
		initViews();
	}

	public AddressPanel setText(CharSequence ctext) {
		if (editText != null) {
			editText.setText(ctext);
		}
		return this;
	}

	public CharSequence getText() {
		return editText != null ? editText.getText() : null;
	}

	public EditText getEditText() {
		return editText;
	}

	public ImageView getClearBtn() {
		return clearButton;
	}

	private void initViews() {
		inflate(getContext(), R.layout.addresspanel_layout, this);
		this.searchIcon = (ImageView)findViewById(R.id.address_search_iv);
		this.editText = (EditText)findViewById(R.id.address_input_et);
		// On devices that are not phones the text size comes from a dimension resource, applied in
		// raw pixels.
		if (!AppEnvironment.getInstance().isPhone())
			this.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_title_big));
		this.clearButton = (ImageButton)findViewById(R.id.address_clear_btn);
		this.urlCopyButton = (TextView)findViewById(R.id.address_url_copy_btn);

		this.editText.addTextChangedListener(this);
		this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The analytics event is logged for every GO action, even when the field is empty.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					Editable editable = editText.getText();
					FlurryAnalytics.logEvent("web_address_panel_search_keyword");
					if (!TextUtils.isEmpty(editable)) {
						if (operateListener != null)
							operateListener.onSubmit(editable.toString());
						// Returning true consumes the action even when no listener is set; empty
						// text falls through to false so the default editor handling runs.
						return true;
					}
				}
				return false;
			}
		});

		// With select-all-on-focus, focusing the field selects any existing text, so typing
		// replaces it.
		this.editText.setSelectAllOnFocus(true);
		// Focus is requested after a 500 ms delay rather than at once.
		this.editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();
			}
		}, 500);

		this.clearButton.setOnClickListener(this);
		this.urlCopyButton.setOnClickListener(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void addTextWatcher(TextWatcher textWatcher) {
		this.extraTextWatcher = textWatcher;
	}

	public void setOperateListener(AddressOperateListener listener) {
		this.operateListener = listener;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (extraTextWatcher != null)
			extraTextWatcher.beforeTextChanged(s, start, count, after);
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty field, for example after the user deletes the last character, restores the
		// search icon and tells the listener the input was cleared.
		if (TextUtils.isEmpty(s)) {
			showSearchMode();
			onClear();
		} else {
			showClearMode();
		}
		if (extraTextWatcher != null)
			extraTextWatcher.onTextChanged(s, start, before, count);
	}

	public void afterTextChanged(Editable s) {
		if (extraTextWatcher != null)
			extraTextWatcher.afterTextChanged(s);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.address_clear_btn:
				clearInput();
				break;
			case R.id.address_url_copy_btn:
				copyOrCancel();
				break;
		}
	}

	private void clearInput() {
		// setText("") goes through onTextChanged, which switches back to search mode; onClear then
		// notifies the listener unless the mode is RECOMMEND.
		this.editText.setText("");
		onClear();
	}

	private void copyOrCancel() {
		String content = this.editText.getText().toString();
		// In EDIT mode the button copies the text, and the copy event is logged even when nothing
		// was copied.
		if (this.mode == MxSearchPageDialog.SearchState.EDIT) {
			if (!TextUtils.isEmpty(content)) {
				copyToClipboard(content, getContext());
				SnackbarManager.getInstance().showTextResource(R.string.common_copy_success);
			}
			FlurryAnalytics.logEvent("web_address_copy");
		} else {
			// With no listener set, this branch does nothing.
			if (this.operateListener != null && !goMode)
				this.operateListener.onCancel();
			else if (this.operateListener != null && goMode)
				this.operateListener.onSubmit(content);
		}
	}

	private void showClearMode() {
		setSearchIconVisibility(GONE);
		setClearButtonVisibility(VISIBLE);
	}

	private void showSearchMode() {
		setSearchIconVisibility(VISIBLE);
		setClearButtonVisibility(GONE);
	}

	public void slideIn(int animStartX) {
		LogUtils.warn(TAG, "animStartX = " + animStartX);
		// The integer division happens before the float conversion, so a width of 301 gives 150.
		float halfWidthOfAddress = getWidth() / 2;
		// A start position of zero or less falls back to half the panel's width, so the panel
		// slides in from its middle.
		float fromXDelta = animStartX > 0 ? animStartX : halfWidthOfAddress;
		TranslateAnimation slideIn = new TranslateAnimation(Animation.ABSOLUTE, fromXDelta, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		// fillAfter keeps the panel at its end position after the 200 ms decelerating slide.
		slideIn.setFillAfter(true);
		slideIn.setDuration(200);
		slideIn.setInterpolator(new DecelerateInterpolator());
		slideIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			// Focus and the soft keyboard are requested only once the slide has finished.
			public void onAnimationEnd(Animation animation) {
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
				ViewUtils.showSoftInput(editText);
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		setAnimation(slideIn);
	}

	private void copyToClipboard(String content, Context context) {
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Leading and trailing whitespace is dropped from the copied text.
		cmb.setText(content.trim());
	}

	private void setClearButtonVisibility(int visible) {
		this.clearButton.setVisibility(visible);
	}

	private void setSearchIconVisibility(int visible) {
		this.searchIcon.setVisibility(visible);
	}

	public void setMode(MxSearchPageDialog.SearchState mode) {
		// Must run before the field is assigned, because it reads the old mode to decide whether
		// the button text needs changing.
		updateCopyButtonText(mode);
		this.mode = mode;
	}

	private void updateCopyButtonText(MxSearchPageDialog.SearchState mode) {
		// With no earlier mode the value -1 never equals an ordinal, so the first setMode call
		// always sets the button text.
		int previousMode = this.mode != null ? this.mode.ordinal() : -1;
		int nowMode = mode.ordinal();
		if (previousMode != nowMode) {
			if (nowMode == MxSearchPageDialog.SearchState.EDIT.ordinal()) {
				urlCopyButton.setText(R.string.copy);
			} else {
				urlCopyButton.setText(R.string.cancel);
			}
		}
	}

	private void onClear() {
		// RECOMMEND mode suppresses onClear, so emptying the field there does not reach the
		// listener.
		if (this.operateListener != null && this.mode != MxSearchPageDialog.SearchState.RECOMMEND)
			this.operateListener.onClear();
	}

	/**
	 * Switches the button between the go label with submit behaviour and the cancel label with
	 * cancel behaviour; setMode can later overwrite the label without changing goMode.
	 */
	public void setTextGo(boolean goOrNot) {
		if (goOrNot) {
			urlCopyButton.setText(getResources().getString(R.string.search_panel_go));
			goMode = true;
		} else {
			urlCopyButton.setText(getResources().getString(R.string.cancel));
			goMode = false;
		}
	}
}
