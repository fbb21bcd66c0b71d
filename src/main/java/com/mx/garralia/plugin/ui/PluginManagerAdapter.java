/*
 * Feeds a RecyclerView a two-section list: a header and the uninstalled plugins, then a header and
 * the installed plugins, with an empty-message row standing in for a section that has no plugins.
 * Every row position is derived from the two list sizes alone, so getItemCount, getItemViewType
 * and getPluginAt must agree on one layout, and bindItem depends on all three. The lists come in
 * through the setters, and a registered OnPluginClickListener receives the plugin whose button was
 * tapped.
 */
package com.mx.garralia.plugin.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.plugin.PluginConstants;
import com.mx.garralia.plugin.PluginInfo;
import com.mx.garralia.plugin.display.PluginDisplayHelper;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.LogUtils;

import java.util.List;

public class PluginManagerAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Static, so both lists are shared by every adapter instance, and setting them on one adapter
     * changes what any other shows. Either list may be null, which is read as empty.
     */
    private static List<PluginInfo> installedPlugins;
    private static List<PluginInfo> uninstalledPlugins;
    public static final String LOG_TAG = "PluginManagerAdapter";

    public interface OnPluginClickListener {
        void onPluginClick(PluginInfo info);
    }

    private OnPluginClickListener clickListener;

    public static int TYPE_HEADER = 0;
    public static int TYPE_ITEM = 1;
    public static int TYPE_FOOTER = 2;

    public PluginManagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    public ItemViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new ItemViewHolder(createInstallView(), viewType);
        }

        if (viewType == TYPE_FOOTER) {
            return new ItemViewHolder(createEmptyView(), viewType);
        }

        // Only plugin rows use the XML layout; header and footer rows are plain TextViews built in
        // code.
        View item = View.inflate(context, R.layout.plugin_item, null);
        return new ItemViewHolder(item, viewType);
    }

    public void bindItem(final ItemViewHolder holder, int position) {
        int type = getItemViewType(position);
        LogUtils.info(LOG_TAG, position + " " + type);
        if(type == TYPE_FOOTER) {
            return;
        }

        if (type == TYPE_HEADER) {
            // Position 0 is always the first section's header, and every other header belongs to
            // the second section, so the text set at creation is replaced here.
            if (position == 0) {
                ((TextView) holder.itemView).setText(R.string.plugin_uninstalled);
            } else {
                ((TextView) holder.itemView).setText(R.string.plugin_installed);
            }
        } else if (type == TYPE_ITEM) {
            // Not null here, since getItemViewType yields TYPE_ITEM only at positions that map
            // into one of the two lists.
            final PluginInfo info = getPluginAt(position);

            holder.titleView.setText(PluginDisplayHelper.getTitle(info, context));
            holder.iconView.setImageDrawable(PluginDisplayHelper.getIcon(info));
            // Button text and colours follow the current status: an active plugin offers uninstall
            // in red, and an inactive one offers install in white.
            if (info.status == PluginConstants.STATUS_ACTIVE) {
                holder.enableButton.setText(R.string.plugin_uninstall);
                holder.enableButton.setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.plugin_uninstall_btn_bg));
                holder.enableButton.setTextColor(
                        context.getResources().getColor(R.color.common_text_red));
            } else if (info.status == PluginConstants.STATUS_INACTIVE) {
                holder.enableButton.setText(R.string.plugin_install);
                holder.enableButton.setBackgroundResource(R.drawable.plugin_install_btn_bg);
                holder.enableButton.setTextColor(
                        context.getResources().getColor(R.color.common_text_white));
            }
            if (info.isNew()) {
                holder.newIconView.setVisibility(View.VISIBLE);
            } else {
                holder.newIconView.setVisibility(View.GONE);
            }
            // position is at least 1 for an item row, so position - 1 is valid; the spacer is
            // hidden on the row right after a header, e.g. position 1, and shown between later
            // rows.
            int prevType = getItemViewType(position - 1);
            if (prevType == TYPE_HEADER) {
                holder.spaceView.setVisibility(View.GONE);
            } else {
                holder.spaceView.setVisibility(View.VISIBLE);
            }

            // Re-set on every bind so that a recycled holder reports the plugin now at its
            // position; clickListener is read at click time.
            holder.enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onPluginClick(info);
                    }
                }
            });
        }
    }

    /**
     * Used for both section headers; the plugin_install text is a placeholder that bindItem
     * replaces. getDimension returns pixels, hence the COMPLEX_UNIT_PX text size.
     */
    public View createInstallView() {
        TextView view = new TextView(context);
        view.setPadding((int) context.getResources().getDimension(R.dimen.common_horizontal_margin),
                view.getPaddingTop(), 0, view.getPaddingBottom());
        int height = context.getResources().getDimensionPixelSize(R.dimen.common_s_plus);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.common_title_normal));
        view.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_space));
        view.setText(context.getString(R.string.plugin_install));
        return view;
    }

    public View createEmptyView() {
        TextView view = new TextView(context);
        int horizontal_margin = (int) context.getResources().getDimension(R.dimen.common_horizontal_margin);
        int vertical_margin = (int) context.getResources().getDimension(R.dimen.common_vertical_margin);
        int internal_margin = (int) context.getResources().getDimension(R.dimen.common_internal_margin);
        view.setPadding(horizontal_margin,
                view.getPaddingTop(), 0, view.getPaddingBottom());
        int height = context.getResources().getDimensionPixelSize(R.dimen.common_s_plus_plus);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.common_title_normal));
        view.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
        view.setText(context.getString(R.string.plugin_empty));
        return view;
    }

    // Rows: header, uninstalled plugins (or empty view), header, installed plugins (or empty view).
    @Override
    public int getItemCount() {
        // For 2 uninstalled and 3 installed plugins: 2 + 2 = 4, plus 3 gives 7 rows; with both
        // lists empty: 3 + 1 gives 4 rows (header, empty view, header, empty view).
        int count;
        if (uninstalledCount() > 0) {
            count = 2 + uninstalledPlugins.size();
        } else {
            count = 3;
        }
        if (installedCount() > 0) {
            count += installedPlugins.size();
        } else {
            count++;
        }
        return count;
    }

    public PluginInfo getPluginAt(int position) {
        // The offsets skip the rows above each list: one header before the uninstalled list, and
        // before the installed list either header, empty view, header (3 rows) or header, the
        // uninstalled rows, header (2 + uninstalledCount).
        if (uninstalledCount() > 0 && position <= uninstalledCount()) {
            return uninstalledPlugins.get(position - 1);
        } else {
            if (installedCount() > 0) {
                if (uninstalledCount() == 0) {
                    return installedPlugins.get(position - 3);
                } else {
                    // E.g. with 2 uninstalled plugins, position 4 is the first installed row: 4 -
                    // 2 - 2 = 0.
                    return installedPlugins.get(position - 2 - uninstalledCount());
                }
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = TYPE_ITEM;
        if (position == 0) {
            viewType = TYPE_HEADER;
        } else {
            // With no uninstalled plugins the first section is fixed at three rows: header, empty
            // view, header.
            if (uninstalledCount() == 0) {
                if (position == 1) {
                    viewType = TYPE_FOOTER;
                } else if (position == 2) {
                    viewType = TYPE_HEADER;
                }
            } else {
                // Otherwise the second header sits right after the last uninstalled row, e.g.
                // position 3 when there are 2 uninstalled plugins.
                if (position == uninstalledCount() + 1) {
                    viewType = TYPE_HEADER;
                }
            }
            // An empty installed list puts its empty view on the last row, overriding the
            // TYPE_ITEM default; getItemCount reserves that row.
            if (installedCount() == 0 && position == getItemCount() - 1) {
                viewType = TYPE_FOOTER;
            }
        }
        return viewType;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        Button enableButton;
        ImageView iconView;
        ImageView newIconView;
        View spaceView;

        public ItemViewHolder(View itemView, int type) {
            super(itemView);

            // Child views are looked up only for plugin rows; header and footer holders leave
            // these fields null and are used through itemView alone.
            if (type == TYPE_ITEM) {
                enableButton = (Button) itemView.findViewById(R.id.plugin_enable_btn);
                iconView = (ImageView) itemView.findViewById(R.id.plugin_icon);
                newIconView = (ImageView) itemView.findViewById(R.id.plugin_icon_new);
                titleView = (TextView) itemView.findViewById(R.id.plugin_title);
                spaceView = itemView.findViewById(R.id.space_view);
            } else if (type == TYPE_HEADER) {
            }
        }
    }

    /**
     * Replaces the list reference without notifying, so the caller must call notifyDataSetChanged
     * afterwards for the rows to refresh.
     */
    public void setInstalledPlugins(List<PluginInfo> list) {
        installedPlugins = list;
    }

    public void setUninstalledPlugins(List<PluginInfo> list) {
        uninstalledPlugins = list;
    }

    private int installedCount() {
        return installedPlugins == null ? 0 : installedPlugins.size();
    }

    public int uninstalledCount() {
        return uninstalledPlugins == null ? 0 : uninstalledPlugins.size();
    }

    public void setOnPluginClickListener(OnPluginClickListener l) {
        clickListener = l;
    }
}
