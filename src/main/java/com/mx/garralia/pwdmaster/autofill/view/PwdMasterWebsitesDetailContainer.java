/*
 * Builds the detail screen for one saved website login. It puts title, account, password and URL
 * rows into one list, then parses the stored form JSON for extra fields and shows them in a
 * collapsible second list. Every row, when its ripple completes, posts a delayed message to the
 * fragment's handler and shows a copy popup; the handler then calls adjustPopup to place the popup
 * once it has a measured size. The main password's visibility lives in the fragment's
 * passwordVisible flag, while each extra password row keeps its own flag. parseFormElements runs
 * inside init and may replace formData.password, which the later refresh decrypts into the
 * password row.
 */
package com.mx.garralia.pwdmaster.autofill.view;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.pwdmaster.autofill.AutoFillItem;
import com.mx.garralia.pwdmaster.cardbase.PwdCardDetailContainer;
import com.mx.garralia.pwdmaster.cardbase.view.PasswordRippleView;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.sync.SyncCrypto;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.SimpleList;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PwdMasterWebsitesDetailContainer extends PwdCardDetailContainer {
    /**
     * Public because the fragment's updatePasswordView sets this input's transformation and this
     * toggle's icon directly.
     */
    public EditText passwordInput;
    public ImageView passwordToggle;
    private final static String LOGTAG = "PwdMasterWebsitesDetailContainer";
    private EditText titleInput;
    private TextView titleView2;
    private TextView itemTitleView;
    private EditText accountInput;
    private SimpleList accountList;
    private EditText urlInput;
    /**
     * Extra form fields parsed from the stored JSON, without radio/checkbox/select fields and
     * without the fields that match the stored user name or password locators.
     */
    private List<FormElement> formElements;
    private LinearLayout extValueContainer;
    private LinearLayout expandLayout;
    private SimpleList expandList;
    private ImageView triangleView;
    /**
     * Tracks whether expandList is shown, so each tap on expandLayout switches it and turns the
     * triangle the other way.
     */
    private boolean expanded = false;

    /**
     * Source of formData, the handler with its mode and timeout, and the shared passwordVisible
     * flag.
     */
    private PwdMasterWebsitesDetailsFragment fragment;

    /**
     * The fragment's activity must be a PasswordMasterActivity or the cast throws, and
     * fragment.formData must already be set because init reaches parseFormElements, which reads
     * formData.totalData.
     */
    public PwdMasterWebsitesDetailContainer(PwdMasterWebsitesDetailsFragment fragment) {
        super(fragment.getContext());
        this.fragment = fragment;
        // Assigned before init because init inflates every row with this activity.
        this.activity = (PasswordMasterActivity) fragment.getActivity();
        init();
    }

    @Override
    protected void init() {
        super.init();
        contentView = View.inflate(activity, R.layout.pwd_auto_fill_details_container, null);
        accountList = (SimpleList) contentView.findViewById(R.id.pwd_account_info_simplelist);
        accountList.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        // contentView fills the container; the extra-field views below are looked up inside it.
        this.addView(contentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        //标题
        RippleView rippleView1 = (RippleView) View.inflate(activity, R.layout.pwd_auto_fill_detail_item_layout, null);
        titleView2 = (TextView) rippleView1.findViewById(R.id.pwd_ripple_detail_item_title);
        titleView2.setText(getContext().getString(R.string.common_title));
        titleInput = (EditText) rippleView1.findViewById(R.id.pwd_ripple_detail_item_content);
        // Posting message fragment.mode (1) after fragment.timeout (100 ms) makes the fragment's
        // handler call adjustPopup once the popup just shown has had time to lay out. The copy
        // popup is anchored on the row's content area.
        rippleView1.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                fragment.handler.sendEmptyMessageDelayed(fragment.mode, fragment.timeout);
                copyTarget = rippleView.findViewById(R.id.pwd_ripple_detail_ll_content);
                showCopyPopup(copyTarget);
            }
        });
        accountList.addItem(rippleView1, 197170, 3);

        //帐户
        RippleView accountView = (RippleView) View.inflate(activity, R.layout.pwd_account_info_detail_item_layout, null);
        itemTitleView = (TextView) accountView.findViewById(R.id.pwd_ripple_detail_item_title);
        itemTitleView.setText(getContext().getString(R.string.pwd_account));
        accountInput = (EditText) accountView.findViewById(R.id.pwd_ripple_detail_item_content);
        accountView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                fragment.handler.sendEmptyMessageDelayed(fragment.mode, fragment.timeout);
                copyTarget = rippleView.findViewById(R.id.pwd_ripple_detail_ll_content);
                showCopyPopup(copyTarget);
            }
        });
        accountList.addItem(accountView, 197171, 3);

        PasswordRippleView pwdRippleView = (PasswordRippleView) View.inflate(getContext(), R.layout.pwd_password_info_detail_item_layout, null);
        itemTitleView = (TextView) pwdRippleView.findViewById(R.id.pwd_ripple_detail_item_title);
        itemTitleView.setText(getContext().getString(R.string.pwd_password));
        passwordInput = (EditText) pwdRippleView.findViewById(R.id.pwd_ripple_detail_item_content);
        // The initial mask follows the fragment flag, which starts false, so the password first
        // appears hidden.
        if (!fragment.passwordVisible) {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        pwdRippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                fragment.handler.sendEmptyMessageDelayed(fragment.mode, fragment.timeout);
                copyTarget = rippleView.findViewById(R.id.pwd_ripple_detail_ll_content);
                showCopyPopup(copyTarget);
            }
        });
        // The show/hide icon belongs to the PasswordRippleView, and tapping it switches only the
        // main password row.
        passwordToggle = pwdRippleView.getmSwitchPasswordView();
        passwordToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == passwordToggle) {
                    togglePasswordVisibility();
                }
            }
        });

        accountList.addItem(pwdRippleView, 197172, 3);

        //URL
        PwdUrlRippleView urlRippleView = (PwdUrlRippleView) View.inflate(getContext(), R.layout.pwd_password_auto_fill_info_detail_item_layout, null);
        itemTitleView = (TextView) urlRippleView.findViewById(R.id.pwd_ripple_detail_item_title);
        itemTitleView.setText(getContext().getString(R.string.pwd_url));
        urlInput = (EditText) urlRippleView.findViewById(R.id.pwd_ripple_detail_item_content);
        urlRippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                fragment.handler.sendEmptyMessageDelayed(fragment.mode, fragment.timeout);
                copyTarget = rippleView.findViewById(R.id.pwd_ripple_detail_ll_content);
                showCopyPopup(copyTarget);
            }
        });

        // Tapping the URL text opens the stored URL in the browser instead of acting on the row's
        // ripple; PwdUrlRippleView lets touches below its title reach this input.
        urlInput.setClickable(true);
        urlInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == urlInput) {
                    openUrl(fragment.formData);
                }
            }
        });
        accountList.addItem(urlRippleView, 197172, 3);

        //add other items
        formElements = new ArrayList<FormElement>();
        // Must run before the size check below, which decides whether the extra-field section is
        // shown.
        parseFormElements();

        extValueContainer = (LinearLayout) contentView.findViewById(R.id.ext_value_container_ll);
        expandLayout = (LinearLayout) contentView.findViewById(R.id.exp_ll);
        expandList = (SimpleList) contentView.findViewById(R.id.exp_list);
        triangleView = (ImageView) contentView.findViewById(R.id.iv_triangle);

        // With no extra fields the section is left as the layout declares it, and no rows or
        // expand listener are added.
        if (formElements.size() > 0) {
            extValueContainer.setVisibility(VISIBLE);
            expandLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expanding turns the triangle from 0 to 180 degrees and collapsing from 180
                    // to 360, so the arrow keeps turning one way; 360 looks the same as 0, where
                    // the next expand starts.
                    if (!expanded) {
                        expandList.setVisibility(VISIBLE);
                        ObjectAnimator.ofFloat(triangleView, "rotation", 0, 180).setDuration(300).start();
                        expanded = true;
                    } else {
                        expandList.setVisibility(GONE);
                        ObjectAnimator.ofFloat(triangleView, "rotation", 180, 360).setDuration(300).start();
                        expanded = false;
                    }

                }
            });
            // Clears any rows already in the list before the parsed fields are added.
            expandList.removeAllItems();
            //dynamic generated ext fields
            for (int i = 0; i < formElements.size(); i++) {

                // type comes from optString, so a missing type is an empty string and falls to the
                // plain-text branch.
                if (formElements.get(i).type.equals("password")) {
                    final PasswordRippleView extPasswordRipple = (PasswordRippleView) View.inflate(getContext(), R.layout.pwd_password_info_detail_item_layout, null);
                    TextView title = (TextView) extPasswordRipple.findViewById(R.id.pwd_ripple_detail_item_title);
                    title.setText(formElements.get(i).name);
                    final EditText extInput = (EditText) extPasswordRipple.findViewById(R.id.pwd_ripple_detail_item_content);
                    extInput.setText(formElements.get(i).value);
                    // The row's own enabled flag records whether its value is shown; it is checked
                    // here, before any toggle, to set the first mask.
                    if (!extPasswordRipple.enabled) {
                        extInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    extPasswordRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                        @Override
                        public void onRippleComplete(RippleView rippleView) {
                            fragment.handler.sendEmptyMessageDelayed(fragment.mode, fragment.timeout);
                            copyTarget = rippleView.findViewById(R.id.pwd_ripple_detail_ll_content);
                            showCopyPopup(copyTarget);
                        }
                    });
                    final ImageView toggleImage = extPasswordRipple.getmSwitchPasswordView();
                    toggleImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v == toggleImage) {
                                // Switches only this row's input. The icon shows the action the
                                // next tap will take: show after hiding, hide after showing.
                                if (extPasswordRipple.enabled) {
                                    extInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                    extPasswordRipple.enabled = false;
                                    toggleImage.setImageResource(R.drawable.password_show_pwd_selector);

                                } else {
                                    extInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                                    extPasswordRipple.enabled = true;
                                    toggleImage.setImageResource(R.drawable.password_hide_pwd_selector);
                                }
                            }
                        }
                    });

                    expandList.addItem(extPasswordRipple, 197172, 3);

                } else {
                    // Fields that are not passwords are shown as plain text with no toggle.
                    RippleView rippleView = (RippleView) View.inflate(activity, R.layout.pwd_auto_fill_detail_item_layout, null);
                    TextView title = (TextView) rippleView.findViewById(R.id.pwd_ripple_detail_item_title);
                    title.setText(formElements.get(i).name);
                    ((EditText) rippleView.findViewById(R.id.pwd_ripple_detail_item_content)).setText(formElements.get(i).value);
                    rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                        @Override
                        public void onRippleComplete(RippleView rippleView) {
                            fragment.handler.sendEmptyMessageDelayed(fragment.mode, fragment.timeout);
                            copyTarget = rippleView.findViewById(R.id.pwd_ripple_detail_ll_content);
                            showCopyPopup(copyTarget);
                        }
                    });
                    expandList.addItem(rippleView, 197170, 3);
                }
            }
        }


    }

    /**
     * One form field from the stored JSON; for password fields value holds the decrypted text
     * after parsing.
     */
    public class FormElement {
        String name;
        String value;
        String type;
    }

    /**
     * Reads formData.totalData as an object whose form entry holds an elements array and the
     * password/user_name locators. Each kept field goes into formElements in array order. A
     * JSONException stops parsing and prints the stack trace, but fields added before it stay in
     * the list.
     */
    private void parseFormElements() {
        try {
            JSONObject jsonObject = new JSONObject(fragment.formData.totalData);

            JSONObject formObject = jsonObject.getJSONObject("form");
            JSONArray elements = formObject.getJSONArray("elements");
            int length = elements.length();
            boolean firstPassword = true;
            // password_value holds the stored password as ciphertext; it is checked by trying to
            // decrypt it.
            String password = formObject.optString("password_value");

            // when the stored password is missing or cannot be decrypted, the first password field is taken instead
            boolean needDecode = false;
            // needDecode is true when password_value is empty or decrypts to an empty string, and
            // it lets a password field from the elements stand in for it.
            if (TextUtils.isEmpty(password)
                    || TextUtils.isEmpty(SyncCrypto.decryptWithPassword(password))) {
                needDecode = true;
            }
            for (int i = 0; i < length; i++) {
                FormElement fe = new FormElement();
                JSONObject json = elements.getJSONObject(i);
                fe.type = json.optString("type");
                fe.value = json.optString("value");
                // Fields of these types are left out of the list entirely.
                if (fe.type != null && isIgnoredType(fe.type)) { // ignore radio, checkbox and select
                    continue;
                }
                // Fields that match the form's stored password or user-name locator are skipped,
                // since the main rows already show them.
                if (isSameField(formObject, json, "password")
                        || isSameField(formObject, json, "user_name")) {
                    continue;
                }

                fe.name = json.optString("name");
                if (!TextUtils.isEmpty(fe.type) && fe.type.equals("password") && !TextUtils.isEmpty(fe.value)) {
                    // only the first password field is kept
                    if (needDecode && firstPassword && fe.value != null) {
                        firstPassword = false;
                        fragment.formData.password = fe.value;
                    }

                    // The stored value is ciphertext; it is replaced with the decrypted text shown
                    // in the row.
                    fe.value = SyncCrypto.decryptWithPassword(fe.value);
                }

                // A field with neither a name nor a value is dropped.
                if (!TextUtils.isEmpty(fe.name) || !TextUtils.isEmpty(fe.value)) {
                    formElements.add(fe);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * Matching is exact and case-sensitive, so "Radio" is not ignored.
     */
    private boolean isIgnoredType(String type) {
        return (type.equals("radio") || type.equals("checkbox") || type.equals("select"));
    }

    /**
     * The form stores prefix_attr, which names the attribute that locates a field (id, name or
     * index), and prefix_id, the value to look for. An element matches when its entry for that
     * attribute, read as a string, equals that value. Example: password_attr "name", password_id
     * "pwd" and element {"name":"pwd"} give true. Any other attr, or an empty attr or id, gives
     * false.
     */
    private boolean isSameField(JSONObject formObject, JSONObject itemObject, String prefix) {
        String attr = formObject.optString(prefix + "_attr");
        String id = formObject.optString(prefix + "_id");
        return !TextUtils.isEmpty(attr) &&
                (attr.equals("id") || attr.equals("name") || attr.equals("index"))
                && !TextUtils.isEmpty(id) && id.equals(itemObject.optString(attr));
    }

    /**
     * Builds an explicit ACTION_VIEW intent for the browser activity with rawUrl in the "url"
     * extra and starts it from the hosting activity.
     */
    private void openUrl(AutoFillItem autoFillItem) {
        Intent intent = new Intent();
        intent.setClass(ApplicationHolder.getApplicationContext(), MxBrowserActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("url", autoFillItem.rawUrl);
        activity.startActivity(intent);
    }

    /**
     * Called from the fragment's handler. Once the popup content has a size, it is shown again
     * centred horizontally on the touch point and kept at least minLeft from the left edge;
     * otherwise the same message is posted again, retrying every 100 ms until a size appears.
     * Example: touchX 300 and width 200 give copyX 200; touchX 50 gives -50, which is raised to
     * minLeft.
     */
    @Override
    public void adjustPopup() {
            if (copyPopup != null) {
                int width = copyPopup.getContentView().getWidth();
                int height = copyPopup.getContentView().getHeight();
                LogUtils.info(LOGTAG, "Width:" + width + " height:" + height);

                if (width > 0 && height > 0) {
                    int copyY = touchY;
                    int copyX = touchX - width / 2;
                    if (copyX <= minLeft) {
                        copyX = minLeft;
                    }
                    // PopupWindow.showAtLocation does nothing while the popup is already showing,
                    // so it is dismissed first to take the new position.
                    copyPopup.dismiss();
                    copyPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, copyX, copyY);
                    copyPopup.getContentView().setVisibility(View.VISIBLE);
                } else {
                    fragment.handler.sendEmptyMessageDelayed(fragment.mode, fragment.timeout);
                }
            }

    }

    /**
     * Branches on the fragment's current flag, applies the opposite mask, flips the flag through
     * the fragment and sets the icon to the next action.
     */
    private void togglePasswordVisibility() {
        if (fragment.passwordVisible) {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            fragment.toggleShowPassword();
            passwordToggle.setImageResource(R.drawable.password_show_pwd_selector);
        } else {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            fragment.toggleShowPassword();
            passwordToggle.setImageResource(R.drawable.password_hide_pwd_selector);
        }
    }

    /**
     * Fills the four main rows from formData; the password is decrypted only for display here.
     */
    @Override
    public void refresh() {
        if (fragment.formData != null) {
            LogUtils.info(LOGTAG, fragment.formData.toString());
            titleInput.setText(fragment.formData.title);
            accountInput.setText(fragment.formData.username);
            passwordInput.setText(SyncCrypto.decryptWithPassword(fragment.formData.password));
            // An empty decrypted password leaves the toggle with nothing to reveal, so it is
            // hidden while keeping its space in the row.
            if (TextUtils.isEmpty(passwordInput.getText())) {
                passwordToggle.setVisibility(INVISIBLE);
            }
            urlInput.setText(fragment.formData.rawUrl);

        } else {
            titleInput.setText("");
            accountInput.setText("");
            passwordInput.setText("");
            urlInput.setText("");

        }
    }
}
