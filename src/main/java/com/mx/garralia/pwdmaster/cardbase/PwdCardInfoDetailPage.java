/*
 * Shows one card's saved details, or lets the user add or edit a card, on a single page by
 * swapping a detail container and an edit container and rewiring the toolbar each time. pageType
 * holds the current mode, and it is seeded from the "data" and "type" arguments in onCreate.
 * setupToolbar builds the first layout. The toolbar buttons, back handling and the cancel dialog
 * then move between modes through switchMode or showEditContainer. toolBar, detailContainer and
 * editContainer are dereferenced without null checks, so they must be assigned before setupToolbar
 * runs or any click arrives.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.cardbase.view.PasswordTextCountView;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.bus.BusProvider;
import com.mx.brisarex.view.HomeWatcher;

public class PwdCardInfoDetailPage extends PwdFragment implements PasswordTextCountView.OnTextChangeListener {

    /**
     * Values of pageType: detail is the read-only view, while add and edit show the edit
     * container.
     */
    public static final int TYPE_ADD = 0;
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_DETAIL = 2;

    /**
     * Arguments for switchMode; any other value leaves the page unchanged.
     */
    private static final int DETAIL_TO_EDIT = 2;
    private static final int EDIT_TO_DETAIL = 1;
    public final int addMode= TYPE_ADD;
    public final int editMode= TYPE_EDIT;

    public final int maxLength = 100;

    public PwdMxToolBar toolBar;
    public PwdCardDetailContainer detailContainer;
    public PwdCardEditContainer editContainer;

    public int pageType = TYPE_ADD;
    public CardInfo cardInfo;

    public boolean modified=false;
    public View contentView;

    protected HomeWatcher homeWatcher;
    /**
     * A message with what == 1 asks the detail container to reposition its popup; every other code
     * is ignored.
     */
    public Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                detailContainer.adjustPopup();
            }
        }
    };

    protected void resetState() {
        activity.handleBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy so the bus never keeps a destroyed page.
        BusProvider.getInstance().register(this);
        homeWatcher = new HomeWatcher(getActivity());
        // Without arguments, pageType stays TYPE_ADD and cardInfo stays null; the edit and detail
        // paths read cardInfo.type, so those modes need "data".
        Bundle data = getArguments();
        if (data != null) {
            cardInfo = (CardInfo) data.getSerializable("data");
            pageType = data.getInt("type");
        }

    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        homeWatcher.stopWatch();
        super.onDestroy();
    }

    @Override
    public void onParentTextChange() {

    }

    /**
     * Bottom-sheet confirmation for discarding edits. Confirming in add mode leaves the page, and
     * in edit mode it drops the edits by returning to the detail view. Both buttons share one
     * listener that always dismisses the dialog, so cancel only closes it.
     */
    public void showCancelDialog() {
        final View contentView = View.inflate(getActivity(), R.layout.pwd_edit_cancel, null);
        final Dialog dialog = new MxAlertDialog.Builder(getActivity()).setView2(contentView)
                .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING | MxAlertDialog.FLAG_NO_HORIZONTAL_PADDING
                        | MxAlertDialog.FLAG_NO_BOTTOM_PADDING)
                .setActivityWidth(getActivity()).create();
        dialog.show();
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_confirm:
                        if (pageType == TYPE_ADD) {
                            activity.handleBackPress();
                        } else {
                            switchMode(EDIT_TO_DETAIL);
                        }
                        break;
                }
                dialog.dismiss();
            }
        };
        contentView.findViewById(R.id.btn_confirm).setOnClickListener(listener);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(listener);
    }

    /**
     * Serves the right toolbar button in every mode. In add or edit mode the button reads
     * "finish", and the keyboard is hidden only when canSave(false) returns true. In detail mode
     * the button reads "edit" and opens edit mode.
     */
    protected View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (pageType == TYPE_ADD || pageType == TYPE_EDIT){
                if ( pageType == TYPE_ADD) {
                    FlurryAnalytics.logEvent("pwd_add_save_click");
                }
                if (editContainer.canSave(false)) {
                    editContainer.hideKeyboard();
                }
            }else if (pageType == TYPE_DETAIL){
                switchMode(DETAIL_TO_EDIT);
            }

        }

    };
    /**
     * Routes through handleBackPress so the cancel text, the navigation icon and the system back
     * all use the same discard check.
     */
    protected View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            handleBackPress();
        }

    };

    /**
     * Besides swapping containers, this rewrites the toolbar and pageType together, so later
     * clicks and back presses see a consistent mode.
     */
    private void switchMode(int modify) {
        if (modify == EDIT_TO_DETAIL) {
            toolBar.getNavigationView().setVisibility(View.VISIBLE);
            toolBar.getLeftTextView().setVisibility(View.GONE);
            setToolbarText(toolBar.getRightTextView(), R.string.common_edit);
            toolBar.getRightTextView().setEnabled(true);
            pageType = TYPE_DETAIL;
            detailContainer.setVisibility(View.VISIBLE);
            detailContainer.refresh();
            editContainer.setVisibility(View.GONE);
            // Clearing hasChanged and restoring mode to the card's type makes the next back press
            // from edit mode skip the cancel dialog unless something changes again.
            editContainer.hasChanged = false;
            editContainer.mode = cardInfo.type;
            editContainer.hideKeyboard();
        } else if (modify == DETAIL_TO_EDIT) {
            editContainer.setVisibility(View.VISIBLE);
            editContainer.reset();
            detailContainer.setVisibility(View.GONE);
            toolBar.getRightTextView().setText(R.string.common_finish);
            // "finish" starts disabled; onTextExceed also disables it, so it stays off until other
            // code enables it.
            toolBar.getRightTextView().setEnabled(false);
            setToolbarText(toolBar.getLeftTextView(), R.string.common_cancel);
            toolBar.getLeftTextView().setOnClickListener(cancelClickListener);
            toolBar.getNavigationView().setVisibility(View.GONE);
            pageType = TYPE_EDIT;
            editContainer.hasChanged = false;
        }
    }

    /**
     * Covers only the edit container's flag; edit mode also treats a mode differing from
     * cardInfo.type as a change in handleBackPress.
     */
    public boolean hasChanges() {
        return editContainer.hasChanged;
    }

    /**
     * Makes the view visible and applies the shared label style. The size uses COMPLEX_UNIT_PX
     * because getDimensionPixelSize already returns pixels. The color is a state list, so it can
     * follow the view's enabled state.
     */
    public void setToolbarText(TextView view, int res) {
        view.setVisibility(View.VISIBLE);
        view.setText(getContext().getText(res));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getContext().getResources().getDimensionPixelSize(R.dimen.common_text_size_normal));
        view.setTextColor(getContext().getResources().getColorStateList(R.color.password_toolbar_smalltext));
    }

    /**
     * Remembers the focused field in the edit container so it knows which input is active.
     */
    @Override
    public void onEditFocus(EditText editText) {
        editContainer.editText = editText;
    }

    /**
     * true shows a reset edit container and false shows a refreshed detail container; neither
     * branch touches the toolbar or pageType.
     */
    protected void showEditContainer(boolean switchMode){
        if (switchMode){
            editContainer.setVisibility(View.VISIBLE);
            editContainer.reset();
            detailContainer.setVisibility(View.GONE);
        }else {
            detailContainer.setVisibility(View.VISIBLE);
            detailContainer.refresh();
            editContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Only detail and add get a full layout here; with TYPE_EDIT the toolbar receives just the
     * navigation listener and icon, and no container is chosen.
     */
    public void setupToolbar(){
        toolBar.setNavigationOnClickListener(cancelClickListener);
        toolBar.setmNavigationIcon(R.drawable.max_icon_back);
        if (pageType == TYPE_DETAIL){
            toolBar.getTitleView().setText(getContext().getString(R.string.password_websites_details));
            setToolbarText(toolBar.getRightTextView(), R.string.common_edit);
            toolBar.getRightTextView().setOnClickListener(saveClickListener);
            showEditContainer(false);
        }else if (pageType == TYPE_ADD){
            toolBar.getNavigationView().setVisibility(View.GONE);
            setToolbarText(toolBar.getLeftTextView(), R.string.common_cancel);
            toolBar.getLeftTextView().setOnClickListener(cancelClickListener);
            toolBar.getRightTextView().setOnClickListener(saveClickListener);
            toolBar.getRightTextView().setEnabled(false);
            setToolbarText(toolBar.getRightTextView(), R.string.common_finish);
            showEditContainer(true);
        }
    }

    /**
     * Acts only while isEditable is false. It flips that flag, disables "finish" and clears
     * hasChanged, so repeated calls after the first do nothing.
     */
    @Override
    public void onTextExceed() {
        if (editContainer != null && !editContainer.isEditable) {
            editContainer.isEditable = true;
            toolBar.getRightTextView().setEnabled(false);
            editContainer.hasChanged = false;
        }
    }

    @Override
    public void onTextNotExceed() {

    }

    /**
     * In detail mode this leaves the page. In add mode it asks first if anything changed. In edit
     * mode it asks when the text changed or the mode differs from the card's type, and otherwise
     * returns to the detail view in place rather than leaving.
     */
    @Override
    protected boolean handleBackPress() {
        if (pageType == TYPE_DETAIL){
            activity.handleBackPress();
        }else if (pageType == TYPE_ADD){
            if (hasChanges()) {
                showCancelDialog();
            } else {
                editContainer.hideKeyboard();
                activity.handleBackPress();
            }
        }else if (pageType == TYPE_EDIT){
            if (hasChanges() || editContainer.mode != cardInfo.type){
                showCancelDialog();
            }else {
                toolBar.getNavigationView().setVisibility(View.VISIBLE);
                toolBar.getLeftTextView().setVisibility(View.GONE);
                setToolbarText(toolBar.getRightTextView(), R.string.common_edit);
                toolBar.getRightTextView().setEnabled(true);
                if (editContainer.mode != cardInfo.type){
                    editContainer.mode = cardInfo.type;
                    BusProvider.getInstance().post(new IndexHolder(cardInfo.type));
                }
                pageType = TYPE_DETAIL;
                showEditContainer(false);
                editContainer.hideKeyboard();
            }
        }
        // The back press is always reported as consumed, including when the cancel dialog is
        // merely shown.
        return true;
    }
}
