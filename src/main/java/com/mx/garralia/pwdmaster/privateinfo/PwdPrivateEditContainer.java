/*
 * Edits a private-info record: a title field and a notes field, each wrapped in a character
 * counter, and an icon whose chosen type is held in the inherited mode field. reset fills the form
 * from the page's data or clears it for a new record. canSave builds a PrivateInfoItem from the
 * fields. It either writes the item at once and pops the fragment, or writes it on a background
 * executor and reports the result to the page handler as message 0. pageType 0 inserts with a new
 * key and timestamps; pageType 1 updates and keeps key, createTime and source.
 */
package com.mx.garralia.pwdmaster.privateinfo;

import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mx.garralia.R;
import com.mx.garralia.config.AppsFlyerManager;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.pwdmaster.cardbase.CardIconProvider;
import com.mx.garralia.pwdmaster.cardbase.PwdCardEditContainer;
import com.mx.garralia.pwdmaster.cardbase.view.PasswordTextCountView;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.text.DateUtils;
import com.mx.brisarex.text.IdGenerator;

public class PwdPrivateEditContainer extends PwdCardEditContainer {
    private PwdPrivateInfoDetailPage detailPage;
    public PasswordTextCountView titleCountView;
    public PasswordTextCountView notesCountView;
    public EditText titleEdit;
    public EditText notesEdit;
    /**
     * Icon type given to mode before any record or icon choice; reset without data draws this
     * icon.
     */
    public static final int DEFAULT_ICON = 4;
    /**
     * Seconds since the epoch, taken fresh on each canSave and used for the item's timestamps.
     */
    private long currentTime;

    public PwdPrivateEditContainer(PwdPrivateInfoDetailPage page) {
        super(page.getContext());

        detailPage = page;
        activity = (PasswordMasterActivity) page.getActivity();
        initViews();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    private void initViews() {
        addView(View.inflate(getContext(), R.layout.pwd_private_info_details_edit_container, null));
        iconView = (ImageView) findViewById(R.id.pwd_account_info_icon);
        mode = DEFAULT_ICON;
        // Tapping the icon hides the keyboard and drops focus from the inherited editText before
        // activity.applyWindowFlags(); the analytics event is logged only when adding a new
        // record.
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                if (editText != null) {
                    editText.clearFocus();
                }
                if (detailPage.data == null) {
                    FlurryAnalytics.logEvent("pwd_add_icon_selector");
                }
                activity.applyWindowFlags();
            }
        });
        titleCountView = (PasswordTextCountView) findViewById(R.id.pwd_title);
        notesCountView = (PasswordTextCountView) findViewById(R.id.pwd_notes);
        // The page is the listener for both counters, so its onTextNotExceed and
        // onParentTextChange decide whether saving is enabled.
        titleCountView.setOnTextChangeListener(detailPage);
        notesCountView.setOnTextChangeListener(detailPage);
        // The counters wrap the actual EditTexts; these references are used for reading, clearing
        // and focusing the text.
        titleEdit = titleCountView.getmPassword();
        notesEdit = notesCountView.getmPassword();
    }

    @Override
    public void reset() {
        if (detailPage.data != null) {
            iconView.setImageDrawable(CardIconProvider.getInstance().getCardIcon(getContext(),
                    detailPage.data.type));
            mode = detailPage.data.type;
            titleCountView.setPreText(detailPage.data.title);
            titleEdit.setText(detailPage.data.title);
            notesCountView.setPreText(detailPage.data.content);
            notesEdit.setText(detailPage.data.content);

            // For an existing record the keyboard is shown at once; for a new one it is posted 200
            // ms later through the page handler.
            titleEdit.requestFocus();
            showKeyboard(titleEdit);

        } else {
            titleEdit.setText("");
            notesEdit.setText("");
            iconView.setImageDrawable(CardIconProvider.getInstance().getCardIcon(getContext(), mode));
            // A new record starts with the save button disabled; the text-change callbacks enable
            // it once something is typed.
            detailPage.toolBar.getRightTextView().setEnabled(false);

            titleEdit.requestFocus();
            detailPage.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(titleEdit);
                }
            }, 200);
        }
    }

    @Override
    public boolean canSave(boolean onSpot) {
        String title = titleEdit.getText().toString();
        if (TextUtils.isEmpty(titleEdit.getText())) {
            if (TextUtils.isEmpty(notesEdit.getText())) {
                return true;
            } else {
                // Notes without a title are saved under a placeholder title, so the stored title
                // is never empty.
                title = getContext().getString(R.string.pwd_no_title);
            }
        }
        String content = notesEdit.getText().toString();

        final PrivateInfoItem item = new PrivateInfoItem();
        item.title = title;
        item.content = content;
        item.version = "1.0";

        currentTime = DateUtils.currentTimeMillis() / 1000;

        if (detailPage.pageType == 0) {
            item.recordKey = IdGenerator.generateId();
            item.createTime = currentTime;
            item.updateTime = currentTime;
            item.source = "android";
            item.modifyFrom = "android";
            item.type = mode;
            // A new record is tagged with the add flag in extraData.
            item.extraData = "extra_data_for_add_flag";
        } else {
            item.recordKey = detailPage.data.recordKey;
            item.updateTime = currentTime;
            item.modifyFrom = "android";
            item.createTime = detailPage.data.createTime;
            item.source = detailPage.data.source;
            item.type = mode;

            // A record still carrying the add flag keeps it through later edits; any other record
            // gets the modify flag.
            if (detailPage.data.extraData != null && detailPage.data.extraData.equals("extra_data_for_add_flag")) {
                item.extraData = detailPage.data.extraData;
            } else {
                item.extraData = "extra_data_for_modify_flag";
            }

        }
        // Disabled before writing so a second tap cannot start another save; on the background
        // path the handler's message 0 enables it again.
        detailPage.toolBar.getRightTextView().setEnabled(false);
        if (onSpot) {
            saveDirect(item);
        } else {
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    saveInBackground(item);
                }
            });
        }

        return true;
    }

    /**
     * Runs on the caller's thread and ignores the DAO results; the fragment is popped even if the
     * write fails or pageType is neither 0 nor 1.
     */
    private void saveDirect(PrivateInfoItem item) {
        if (detailPage.pageType == 0) {
            PrivateInfoDao.getInstance().insertItem(item, true);
        } else if (1 == detailPage.pageType) {
            PrivateInfoDao.getInstance().updateItem(item, true);
        }

        activity.popFragment();
    }

    /**
     * Runs on an executor thread, so it changes no views itself and passes the outcome through the
     * handler. An insert counts as successful only if it returns an id above 0; an update uses the
     * DAO's boolean. For any other pageType success stays true. On success the saved item becomes
     * the page's data.
     */
    private void saveInBackground(PrivateInfoItem item) {
        boolean success = true;
        if (detailPage.pageType == 0) {
            long result = PrivateInfoDao.getInstance().insertItem(item, true);
            if (result <= 0) {
                success = false;
            }
        } else if (1 == detailPage.pageType) {
            success = PrivateInfoDao.getInstance().updateItem(item, true);
        }
        if (success) {
            detailPage.data = item;
            AppsFlyerManager.getInstance().trackFirstClickEvent("appsflyer_tag_first_passkeeper_create_private_info_success");
        }
        Message msg = detailPage.handler.obtainMessage();
        msg.what = 0;
        msg.obj = success;
        detailPage.handler.sendMessage(msg);
    }

    /**
     * Returns false when the fields do not exist yet, and true only when both title and notes are
     * empty.
     */
    public boolean isInputEmpty() {
        if (titleEdit == null || notesEdit == null) {
            return false;
        }

        if (TextUtils.isEmpty(titleEdit.getText()) && TextUtils.isEmpty(notesEdit.getText())) {
            return true;
        }
        return false;
    }
}
