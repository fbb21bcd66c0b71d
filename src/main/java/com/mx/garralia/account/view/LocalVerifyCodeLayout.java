/*
 * Shows a locally generated verification code as an image above a text field and checks what the
 * user typed against it. The first code and its bitmap are made on the first global layout pass
 * while the layout is visible, because only then does the image have a real size. Tapping the
 * image, or calling refreshCode or reset, replaces the code using that stored size.
 * isVerifyCodeValid compares the typed text with the current code, ignoring case.
 */
package com.mx.garralia.account.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mx.garralia.R;
import com.mx.garralia.account.VerifyCodeManager;
import com.mx.brisarex.view.ViewUtils;

public class LocalVerifyCodeLayout extends RelativeLayout {

	private ImageView verifyImage;
	private EditText verifyEdit;

	private String verifyCode;
	private int imageWidth, imageHeight;
	private boolean codeReady = false;

	public LocalVerifyCodeLayout(Context context) {
		super(context);
		initView(getContext());
	}

	public LocalVerifyCodeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(getContext());
	}

	private void initView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.account_verify_layout,
				null);
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener stays registered, so a layout hidden at first still gets
						// its code on the first pass after it becomes visible.
						if (getVisibility() != View.VISIBLE)
							return;

						// codeReady limits generation to a single pass; later layout passes would
						// otherwise swap the code while the user is typing it.
						if (!codeReady) {
							imageWidth = verifyImage.getWidth();
							imageHeight = verifyImage.getHeight();
							verifyCode = VerifyCodeManager.getInstance().generateCode(true);
							verifyImage.setImageBitmap(VerifyCodeManager.getInstance()
									.createCodeBitmap(imageWidth, imageHeight));
							codeReady = true;
						}
					}
				});

		verifyImage = (ImageView) view.findViewById(R.id.local_verify_img);
		verifyEdit = (EditText) view.findViewById(R.id.local_verify_edit);
		bindFocusOnTouch(view, verifyEdit);
		verifyImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCode();
			}
		});
		addView(view);
	}
	
	/**
	 * Uses the size captured on the first visible layout; if called before that pass, width and
	 * height are still 0.
	 */
	public void refreshCode() {
		verifyImage.setImageBitmap(null);
		verifyCode = VerifyCodeManager.getInstance().generateCode(true);
		verifyImage.setImageBitmap(VerifyCodeManager.getInstance().createCodeBitmap(
				imageWidth, imageHeight));
	}

	/**
	 * Set the editText request focus when touch the container.
	 */
	protected void bindFocusOnTouch(View owner, final EditText editText) {
		if (owner != null && editText != null) {
			owner.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					editText.requestFocus();
					ViewUtils.showSoftInput(editText);
					// Returning true consumes the touch on the container after moving focus and
					// showing the keyboard.
					return true;
				}
			});
		}
	}

	private String getLocalVerifyInputText() {
		return verifyEdit.getText().toString();
	}

	public boolean isVerifyCodeValid() {
		String input = getLocalVerifyInputText();
		// While no code has been generated, verifyCode is empty and any input counts as valid.
		return TextUtils.isEmpty(verifyCode) ? true : verifyCode.equalsIgnoreCase(input);
	}

	public EditText getVerifyEdit() {
		return verifyEdit;
	}

	/**
	 * Same as refreshCode, and also clears the typed text.
	 */
	public void reset() {
		verifyImage.setImageBitmap(null);
		verifyCode = VerifyCodeManager.getInstance().generateCode(true);
		verifyImage.setImageBitmap(VerifyCodeManager.getInstance().createCodeBitmap(
				imageWidth, imageHeight));
		verifyEdit.setText("");
	}
}
