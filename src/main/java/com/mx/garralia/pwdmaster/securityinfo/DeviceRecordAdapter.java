/*
 * Shows a list of device login records with one extra footer row after them. getItemCount reports
 * the record count plus one, and getItemViewType marks the position equal to the record count as
 * the footer. createItemViewHolder inflates a different layout for each type, and ItemViewHolder
 * looks up child views only for record rows, so onBindViewHolder fills only those. setRecords
 * swaps in a new list and redraws.
 */
package com.mx.garralia.pwdmaster.securityinfo;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;

import java.util.ArrayList;
import java.util.List;

public class DeviceRecordAdapter extends RecyclerView.Adapter
{
    /**
     * Starts empty, so before any data arrives the list shows only the footer row.
     */
    private List<DeviceRecord> records = new ArrayList<DeviceRecord>();
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_BOTTOM_TEXT = 2;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        return createItemViewHolder(viewGroup, viewType);
    }

    // The extra last row is the bottom text
    @Override
    public int getItemViewType(int position)
    {
        if (position == records.size())
        {
            return TYPE_BOTTOM_TEXT;
        }
        return TYPE_ITEM;
    }

    public void setRecords(List<DeviceRecord> records)
    {
        // A null or empty list leaves the previous records in place, but the redraw still happens.
        if (records != null && records.size() != 0)
        {
            this.records = records;
        }
        notifyDataSetChanged();
    }

    public ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = null;
        // Any type other than TYPE_ITEM, in practice TYPE_BOTTOM_TEXT, gets the footer layout.
        if (viewType == TYPE_ITEM)
        {
            view = inflater.inflate(R.layout.pwd_device_record_item, viewGroup, false);
        }
        else
        {
            view = inflater.inflate(R.layout.pwd_device_record_bottom_item, viewGroup, false);
        }
        return new ItemViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // Footer holders have no child views looked up, so nothing is bound for them.
        if (itemHolder.viewType == TYPE_ITEM)
        {
            DeviceRecord record = getRecord(position);
            // The device type string picks the icon and the name label. The three Mac type strings
            // share one branch, and any unrecognised type falls through to the generic computer
            // icon and PC label.
            if (record.deviceType.equals("web"))
            {
                itemHolder.typeIcon.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.pwd_web));
                itemHolder.nameText.setText("Web");
            }
            else if (record.deviceType.equals("mxa"))
            {
                itemHolder.typeIcon.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.pwd_android));
                itemHolder.nameText.setText("Skyline for Android " + record.deviceName);
            }
            else if (record.deviceType.equals("mxiphone"))
            {
                itemHolder.typeIcon.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.pwd_iphone));
                itemHolder.nameText.setText("Skyline for iPhone " + record.deviceName);
            }
            else if (record.deviceType.equals("mxmac") || record.deviceType.equals("mxmac_a") || record.deviceType.equals("mxmac_b"))
            {
                itemHolder.typeIcon.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.pwd_mac));
                itemHolder.nameText.setText("Skyline for Mac " + record.deviceName);
            }
            else
            {
                itemHolder.typeIcon.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.pwd_computer));
                itemHolder.nameText.setText("Skyline for PC " + record.deviceName);
            }
            itemHolder.timeText.setText(record.localTime);
            // The address line is visible only when both the IP and the address are non-empty.
            // Every other case clears and hides it, which matters because holders are reused
            // between rows.
            if (!TextUtils.isEmpty(record.ipAddress) && TextUtils.isEmpty(record.address))
            {
                itemHolder.addressText.setText("");
                itemHolder.addressText.setVisibility(View.GONE);
            }
            else if (TextUtils.isEmpty(record.ipAddress))
            {
                itemHolder.addressText.setText("");
                itemHolder.addressText.setVisibility(View.GONE);
            }
            else
            {
                itemHolder.addressText.setText(record.address);
                itemHolder.addressText.setVisibility(View.VISIBLE);
            }
        }
    }

    public DeviceRecord getRecord(int position)
    {
        // Out-of-range positions return null, including the footer position, which equals
        // records.size().
        if (position < 0 || position >= records.size())
        {
            return null;
        }
        return records.get(position);
    }

    @Override
    public int getItemCount()
    {
        // The +1 is the footer row: zero records still gives a count of 1.
        return records.size() + 1;
    }

    public static final class ItemViewHolder extends RecyclerView.ViewHolder
    {
        private int viewType;
        public TextView timeText;
        public TextView addressText;
        public TextView nameText;
        public ImageView typeIcon;

        public ItemViewHolder(View itemView, int viewType)
        {
            super(itemView);
            this.viewType = viewType;
            // Footer holders leave all four view fields null.
            if (this.viewType == TYPE_ITEM)
            {
                timeText = (TextView) itemView.findViewById(R.id.pwd_device_time_tv);
                addressText = (TextView) itemView.findViewById(R.id.pwd_device_address_tv);
                nameText = (TextView) itemView.findViewById(R.id.pwd_device_name_tv);
                typeIcon = (ImageView) itemView.findViewById(R.id.pwd_device_type_iv);
            }
        }
    }
}
