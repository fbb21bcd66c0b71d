/*
 * Shows a form for adding one alias under the user's fake mail domain. submitAlias checks the
 * typed alias locally and, when online, asks FakeMailManager to save it. The manager calls back
 * onUpdateAddressResult, which stores a successful address in FakeMailDao and forwards the result
 * through the handler. On success the handler posts a FakeMailEvent and pops the fragment;
 * otherwise it shows the error and re-enables OK. setMailConfig must be called first, and its JSON
 * copy in the arguments restores the config after recreation.
 */
package com.mx.garralia.fakemail;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.fakemail.FakeMailManager.ApiResult;
import com.mx.garralia.fakemail.FakeMailManager.FakeAddress;
import com.mx.garralia.fakemail.FakeMailManager.FakeMailInfo;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.text.UrlUtils;
import com.mx.brisarex.view.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FakeMailAddFragment extends BaseFragment implements FakeMailUpdateListener {
    private final String tag = "FakeMailAddFragment";
    private final int addMode = 0;

    private View rootView = null;
    private TextView domainView = null;
    private TextView aliasEdit = null;
    private LinearLayout containerLayout = null;
    private Button okButton = null;

    private static final String ARG_MAIL_CONFIG = "mail_config";
    private FakeMailInfo mailConfig = null;
    /**
     * Handles results sent by onUpdateAddressResult, where message what 0 carries an ApiResult. It
     * uses the looper of the thread that created the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    ApiResult result = (ApiResult) msg.obj;
                    if (result.code != 0) {
                        if (isAdded()) {
                            // A code with no known message falls back to the server's own message
                            // text.
                            String error = FakeMailConfig.getErrorMessage(getContext(), result.code);
                            if (error.isEmpty()) {
                                error = result.message;
                            }
                            showMessage(error);
                            // Re-enabled only on failure so the user can retry; submitAlias
                            // disabled it while the request ran.
                            okButton.setEnabled(true);
                        }
                    } else {
                        // The event and the log call run even if the fragment is detached;
                        // closeFragment then does nothing.
                        BusProvider.getInstance().post(new FakeMailEvent(0));
                        FlurryAnalytics.logEvent("fakemail_add_click");
                        closeFragment();
                    }
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params of the root element are not applied.
        rootView = inflater.inflate(R.layout.fakemail_add_layout, null);
        // A fragment the system recreated, after a rotation or a restored process, gets its
        // config back from the arguments setMailConfig wrote.
        if (mailConfig == null && getArguments() != null) {
            mailConfig = FakeMailManager.getInstance().new FakeMailInfo();
            try {
                // A parse error is only printed.
                mailConfig.fromJson(new JSONObject(getArguments().getString(ARG_MAIL_CONFIG)));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause unregisters it.
        BusProvider.getInstance().register(this);

        // setMailConfig must have been called before the fragment was first added.
        domainView.setText("@" + mailConfig.name + "." + FakeMailConfig.mailDomain);
        int orientation = getContext().getResources().getConfiguration().orientation;
        // In portrait only, the alias is cleared and, after 100 ms, focused with the soft keyboard
        // shown. The delayed task checks isAdded because the fragment may have left by then.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            aliasEdit.setText("");
            aliasEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    aliasEdit.requestFocus();
                    InputMethodManager im = (InputMethodManager) getContext().getSystemService
                        (Context.INPUT_METHOD_SERVICE);
                    im.showSoftInput(aliasEdit, 0);
                }
            }, 100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    private void initViews() {
        containerLayout = (LinearLayout) rootView.findViewById(R.id.fake_mail_add_container);
        // Makes this fragment the manager's receiver for add results, which arrive in
        // onUpdateAddressResult.
        FakeMailManager.getInstance().setAddListener(this);
        // email地址
        domainView = (TextView) rootView.findViewById(R.id.fake_mail_real_domain);

        aliasEdit = (EditText) rootView.findViewById(R.id.fake_mail_alias);
        aliasEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Returning submitAlias's result consumes the Done action only when the alias passed the
        // local checks; otherwise the editor keeps its default handling.
        aliasEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return submitAlias();
                } else {
                    return false;
                }
            }
        });

        okButton = (Button) rootView.findViewById(R.id.fake_mail_add_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAlias();
            }
        });
        Button cancelBtn = (Button) rootView.findViewById(R.id.fake_mail_add_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideSoftInput(aliasEdit);
                closeFragment();
            }
        });
    }

    /**
     * Keeps the config and also stores it as JSON in the arguments, which the system keeps across
     * recreation.
     */
    public void setMailConfig(FakeMailInfo mailConfig) {
        this.mailConfig = mailConfig;
        Bundle args = new Bundle();
        args.putString(ARG_MAIL_CONFIG, mailConfig.toJson().toString());
        setArguments(args);
    }

    private boolean submitAlias() {
        boolean result = false;
        // A disabled OK button means a request is already pending, so neither the button nor the
        // Done key does anything until the result arrives.
        if (okButton.isEnabled()) {
            // Normalized before the checks; for example, " Foo1 " becomes "foo1".
            String alias = aliasEdit.getText().toString().trim().toLowerCase();
            if (alias.isEmpty()) {
                showMessageRes(R.string.fakemail_add_empty);
            } else if (!UrlUtils.isAlphanumeric(alias)) {
                showMessageRes(R.string.fakemail_err_acc_invalid_alias);
            } else if (FakeMailDao.hasMail(alias)) {
                showMessageRes(R.string.fakemail_err_alias_exists);
            } else {
                FakeAddress address = FakeMailManager.getInstance().new FakeAddress();
                address.aliasName = alias;
                address.enabled = true;
                if (NetworkUtils.isNetworkAvailable()) {
                    okButton.setEnabled(false);
                    FakeMailManager.getInstance().saveAddress(Integer.valueOf(mailConfig.userId), address, true);
                } else {
                    showMessageRes(R.string.error_network);
                }
                // Returns true once the local checks pass, even when offline and nothing was sent.
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onUpdateAddressResult(ApiResult backResult, FakeAddress address) {
        // A null result is treated as failure code -1 and then takes the error path.
        if (backResult == null) {
            backResult = FakeMailManager.getInstance().new ApiResult();
            backResult.code = -1;
        }
        LogUtils.info(tag, "backAddResponseInfo:" + backResult.toString());
        if (backResult.code == 0) {
            // Stored locally here, on the callback's thread, before the UI sees the result.
            FakeMailDao.insertMail(address);
        }

        // Hands the result to the handler so the UI work runs on its looper rather than on the
        // callback's thread.
        Message msg = new Message();
        msg.what = 0;
        msg.obj = backResult;
        handler.sendMessage(msg);
    }

    private void closeFragment() {
        if (isAdded()) {
            ViewUtils.hideSoftInput(aliasEdit);
            // Pops the back stack entry that showed this form; the isAdded check skips calls made
            // after detach.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Shows a red snackbar whose top edge sits just below the form container. For example, a
     * container at screen y 300 and 400 px tall gives an offset of 700.
     */
    private void showMessage(String text) {
        SnackbarManager.SnackbarToast toast = SnackbarManager.getInstance().makeText(text, 0);
        int[] location = new int[2];
        containerLayout.getLocationOnScreen(location);
        toast.setTopOffset(location[1] + containerLayout.getHeight())
            .applyRedStyle()
            .show();
    }

    private void showMessageRes(int textRes) {
        showMessage(getString(textRes));
    }
}
