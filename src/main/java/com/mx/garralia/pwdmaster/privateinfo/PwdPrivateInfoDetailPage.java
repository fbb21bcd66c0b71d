/*
 * A page for one private-info record that holds both the read-only detail container and the edit
 * container in one layout. The two containers reach it through its public fields data, pageType,
 * toolBar and handler. The handler takes message 0 from a background save and message 1 from the
 * detail container's copy popup. Text-change callbacks from the counters and icon events from the
 * Otto bus decide whether the toolbar's right button, which saves, is enabled. Pressing home saves
 * at once when that button is enabled.
 */
package com.mx.garralia.pwdmaster.privateinfo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class PwdPrivateInfoDetailPage extends PwdCardInfoDetailPage {
    private static final String LOGTAG = "PwdPrivateInfoDetailPage";

    /**
     * Runs on the thread that created the page, so background results can update views safely.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                toolBar.getRightTextView().setEnabled(true);
                // msg.obj is the Boolean that saveInBackground put in.
                boolean success = (Boolean) msg.obj;
                if (success) {
                    resetState();
                    // After a successful save, sync for private info is switched on and started
                    // after 30 * 1000L = 30000 ms.
                    SyncManager.getInstance().setSyncEnabled(true, "private_info_syncer");
                    SyncManager.getInstance().startSyncDelayed("private_info_syncer", 30 * 1000L);
                } else {
                    // The failure text matches the mode: pageType 0 for adding, 1 for editing.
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
     * Null while adding a new record; replaced by the saved item after a successful background
     * save.
     */
    public PrivateInfoItem data;
    public PwdPrivateDetailContainer detailContainer3;
    public PwdPrivateEditContainer editContainer3;

    /**
     * The Bundle is sized for its two entries, the card under "data" and the page type under
     * "type".
     */
    public static PwdPrivateInfoDetailPage newInstance(CardInfo info, int type) {
        PwdPrivateInfoDetailPage fragment = new PwdPrivateInfoDetailPage();
        Bundle args = new Bundle(2);
        args.putSerializable("data", info);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (cardInfo != null) {
            // cardInfo must be a PrivateInfoItem here; any other CardInfo subtype makes this cast
            // throw ClassCastException.
            data = (PrivateInfoItem) cardInfo;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.pwd_account_info_detail_layout, null);
        toolBar = (PwdMxToolBar) contentView.findViewById(R.id.toolbar);
        // Each container is also stored in the base fields editContainer and detailContainer, so
        // base code and handler message 1 reach them.
        detailContainer3 = new PwdPrivateDetailContainer(this);
        editContainer3 = new PwdPrivateEditContainer(this);
        editContainer = editContainer3;
        detailContainer = detailContainer3;
        ViewGroup containerLayout = (ViewGroup) contentView.findViewById(R.id.container_id);
        containerLayout.addView(detailContainer3, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        containerLayout.addView(editContainer3, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setupToolbar();
        // A short and a long home press both lead to the same save attempt.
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

    /**
     * Saves only in add or edit mode and only while the save button is enabled. It saves on the
     * spot, so the fragment is popped straight away.
     */
    private void onHomeSaveData() {
        if (pageType == 0
                || 1 == pageType) {
            if (toolBar.getRightTextView().isEnabled()) {
                editContainer3.canSave(true);
            }
        }
    }


    @Subscribe
    public void onIconChanged(IndexHolder holder) {
        // The chosen icon type goes into the edit container's mode and marks the page modified.
        // For an existing record the first change also enables saving, unless both fields are
        // empty.
        if (data == null) {
            editContainer3.mode = holder.value;
            if (!modified) {
                modified = true;
            }
        } else {
            editContainer3.mode = holder.value;
            if (!modified) {
                modified = true;

                if (!editContainer3.isInputEmpty()) {
                    toolBar.getRightTextView().setEnabled(true);
                }
            }
        }

        // The edit icon is set from a drawable and the detail icon from a resource id, so both
        // views show the new type.
        if (editContainer3 != null) {
            editContainer3.iconView.setImageDrawable(
                    CardIconProvider.getInstance().getCardIcon(getContext(), holder.value));
        }

        if (detailContainer3 != null) {
            detailContainer3.iconView.setImageResource(
                    CardIconProvider.getInstance().getCardIconId(getContext(), holder.value));
        }
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();

        // Add mode gets a back icon and the add-private-info title on top of the base toolbar.
        if (pageType == 0) {
            toolBar.getNavigationView().setImageResource(R.drawable.max_icon_back);
            toolBar.getTitleView().setText(getContext().getString(R.string.pwd_add_private_info));
        }
    }

    @Override
    public void setToolbarText(TextView textView, int stringId) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(getContext().getText(stringId));
        // The size is applied in pixels, since getDimensionPixelSize has already converted the
        // dimension.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize
                (R.dimen.common_text_size_normal));
        // A color state list lets the text color follow the view's state, such as enabled.
        textView.setTextColor(getContext().getResources().getColorStateList(R.color.password_toolbar_smalltext));
    }

    @Override
    public void onTextNotExceed() {
        if (editContainer3 == null) {
            return;
        }
        // While either counter is over its limit, saving stays as it was.
        if (editContainer3.titleCountView.exceeded == true || editContainer3.notesCountView
                .exceeded == true) {
            return;
        }
        LogUtils.info(LOGTAG, "完成可用");
        toolBar.getRightTextView().setEnabled(true);
        // Marks the form changed and clears isEditable, which onParentTextChange checks before
        // enabling saving.
        editContainer3.hasChanged = true;
        editContainer3.isEditable = false;
    }

    @Override
    public void onParentTextChange() {
        // In add mode, empty fields disable saving and clear hasChanged; any other text enables
        // saving once isEditable is false.
        if (pageType == 0) {
            if (editContainer3!=null&& editContainer3.isInputEmpty()) {
                toolBar.getRightTextView().setEnabled(false);
                editContainer3.hasChanged = false;
            } else if (editContainer3 != null && editContainer3.isEditable == false) {
                toolBar.getRightTextView().setEnabled(true);
                editContainer3.hasChanged = true;
            }
        } else {
            // When editing, the first text change enables saving. If the user then empties both
            // fields, saving is disabled and hasChanged is cleared, so the next edit enables it
            // again.
            if (editContainer3 != null && !editContainer3.hasChanged && !editContainer3.isEditable) {
                editContainer3.hasChanged = true;
                toolBar.getRightTextView().setEnabled(true);
            }

            if (editContainer3 != null && editContainer3.isInputEmpty()) {
                toolBar.getRightTextView().setEnabled(false);
                editContainer3.hasChanged = false;
            }
        }

    }
}
