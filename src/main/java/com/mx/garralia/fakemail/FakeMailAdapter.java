/*
 * Binds a RecyclerView whose first row is a header and whose other rows each show one fake address
 * with an enable switch. The header shows the real email with add and modify controls. The host
 * supplies state through setMailConfig, setMailData and setOnRecyclerClickListener. Row positions
 * are offset by one from indices in the address list. Toggling a switch flips the address locally,
 * saves a copy through FakeMailManager and updates FakeMailDao on a background thread, or reverts
 * the switch when offline.
 */
package com.mx.garralia.fakemail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.fakemail.FakeMailManager.AddressList;
import com.mx.garralia.fakemail.FakeMailManager.FakeAddress;
import com.mx.garralia.fakemail.FakeMailManager.FakeMailInfo;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.NetworkUtils;

public class FakeMailAdapter extends RecyclerView.Adapter<FakeMailAdapter.FakeMailViewHolder> {
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_HEADER = 3;

    private final String tag = "FakeMailAdapter";
    private LayoutInflater inflater;
    private Context context;
    /**
     * Null until setMailData is called; getItemCount then reports only the header row.
     */
    private AddressList mailData = null;
    /**
     * Must be set before any row is bound, since both row kinds read its fields.
     */
    private FakeMailInfo mailConfig = null;
    private OnRecyclerClickListener listener = null;

    public void setMailConfig(FakeMailInfo config) {
        this.mailConfig = config;
    }

    public void setMailData(AddressList data) {
        this.mailData = data;
    }

    public void setOnRecyclerClickListener(OnRecyclerClickListener listener) {
        this.listener = listener;
    }

    public FakeMailAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Holds either the header views or the address row views, depending on type; the fields of the
     * other type stay null.
     */
    class FakeMailViewHolder extends RecyclerView.ViewHolder {

        SwitchCompat enableSwitch;
        EditText nameEdit;
        Button addButton;
        TextView realEmailView;
        ImageView modifyIcon;

        public FakeMailViewHolder(View itemView, int type) {
            super(itemView);
            switch (type) {
                case TYPE_HEADER:
                    addButton = (Button) itemView.findViewById(R.id.fake_mail_add_btn_id);
                    realEmailView = (TextView) itemView.findViewById(R.id.fakemail_real_email);
                    modifyIcon = (ImageView) itemView.findViewById(R.id.fakemail_modify_real_id);
                    break;
                case TYPE_NORMAL:
                    enableSwitch = (SwitchCompat) itemView.findViewById(R.id.fake_mail_enable_icon);
                    enableSwitch.setThumbResource(R.drawable.switch_thumb_icon);
                    enableSwitch.setTrackResource(R.drawable.switch_track_icon);
                    nameEdit = (EditText) itemView.findViewById(R.id.fake_mail_name);
                    break;
            }
        }
    }

    public interface OnRecyclerClickListener {
        void onAddClick();
        void onOpenModifyRealPage();
    }

    /**
     * Max width for the real email text: the screen width minus, on each side, the modify icon's
     * width, its left offset and the common margin. For example, a 1080 px screen with icon 72,
     * left 24 and margin 48 gives 1080 − 2×144 = 792.
     */
    private int calculateItemWidth() {
        int margin = context.getResources().getDimensionPixelSize(R.dimen.common_horizontal_margin);
        int iconWidth = context.getResources().getDimensionPixelSize(R.dimen.fakemail_real_modify_icon_height);
        int iconLeft = context.getResources().getDimensionPixelSize(R.dimen.fakemail_real_modify_icon_left);
        int temar = iconWidth + margin + iconLeft;
        int temWidth = context.getResources().getDisplayMetrics().widthPixels - temar * 2;
        return temWidth;
    }

    /**
     * Position 0 is the header, and every other position below getItemCount is an address row.
     * With 3 addresses the count is 4, so positions 1 to 3 are rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }

        if (position < getItemCount()) {
            return TYPE_NORMAL;
        }

        return TYPE_HEADER;
    }

    @Override
    public FakeMailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FakeMailViewHolder holder = null;
        if (viewType == TYPE_NORMAL) {
            View item = inflater.inflate(R.layout.fakemail_item_view, parent, false);
            holder = new FakeMailViewHolder(item, TYPE_NORMAL);
        } else if (viewType == TYPE_HEADER) {
            View item = inflater.inflate(R.layout.fakemail_item_headview,
                parent, false);
            holder = new FakeMailViewHolder(item, TYPE_HEADER);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(FakeMailViewHolder holder, final int position) {
        if (holder.getItemViewType() == TYPE_NORMAL) {
            // Row position 1 maps to address index 0 because the header comes first.
            int index = position - 1;
            final FakeAddress address = mailData.addresses.get(index);
            holder.nameEdit.setText(address.aliasName + "@" + mailConfig.name + "." + FakeMailConfig.mailDomain);
            // Stores the address index on the switch so onEnableChanged can find which address was
            // toggled.
            holder.enableSwitch.setTag(R.id.fake_mail_enable_icon, index);

            if (address.enabled) {
                holder.nameEdit.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
            } else {
                holder.nameEdit.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_light));
            }
            // setChecked runs before the new listener is attached, so on a recycled view the
            // previous listener may fire. It reads the tag set above and returns early, because
            // the state already matches.
            holder.enableSwitch.setChecked(address.enabled);
            holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onEnableChanged(buttonView, isChecked);
                }
            });
        } else if (holder.getItemViewType() == TYPE_HEADER) {
            // Left unchanged when the real email is empty, so a recycled header keeps whatever
            // text it showed before.
            if (!TextUtils.isEmpty(mailConfig.realEmail)) {
                holder.realEmailView.setText(mailConfig.realEmail);
                holder.realEmailView.setMaxWidth(calculateItemWidth());
            }
            // The click listener must have been set before these views are clicked.
            holder.modifyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenModifyRealPage();
                }
            });
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddClick();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Without data, only the header row exists.
        if (mailData == null) {
            return 1;
        } else {
            return mailData.addresses.size() + 1;
        }
    }

    /**
     * Reads the index from the switch tag. A callback whose state equals the stored flag is
     * ignored; this covers setChecked calls made during binding and after a revert.
     */
    public void onEnableChanged(CompoundButton buttonView, boolean isChecked) {
        int position = (int)buttonView.getTag(R.id.fake_mail_enable_icon);
        LogUtils.info(tag, "onCheckedChanged:" + isChecked + "index:" + position);
        final FakeAddress address = mailData.addresses.get(position);

        if (address.enabled == isChecked) {
            return;
        }

        // When online, flips the flag first and redraws row index + 1. It then sends a detached
        // copy holding only alias and enabled to the manager, with false as the third argument
        // where adding passes true. The same copy is written through FakeMailDao off the UI
        // thread.
        if (NetworkUtils.isNetworkAvailable()) {
            address.enabled = !address.enabled;
            notifyItemChanged(position + 1);
            final FakeAddress copy = FakeMailManager.getInstance().new FakeAddress();
            copy.aliasName = address.aliasName;
            copy.enabled = address.enabled;
            FakeMailManager.getInstance().saveAddress(Integer.valueOf(mailConfig.userId), copy, false);

            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    FakeMailDao.updateEnable(copy);
                }
            });
        } else {
            SnackbarManager.getInstance().showTextResource(R.string.error_network);
            // When offline, reverts the switch; the callback this triggers matches address.enabled
            // and returns early.
            buttonView.setChecked(!isChecked);
        }
    }
}
