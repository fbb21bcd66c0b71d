/*
 * RecyclerView adapter that shows app entries as icon and title tiles, each icon loaded by Glide
 * into a square whose side is the configured page height. The showType given at construction
 * decides whether the subscribe count and status icon appear. Clicks on either icon go to the
 * LoadDataView listener with the entry, the showType and a ClickType. The list can be swapped with
 * setApps, and clearHighlights resets the enabled flag on entries.
 */
package com.mx.garralia.quickdial.applications.presentation.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mx.garralia.R;
import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.presentation.view.LoadDataView;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.image.transform.CornerTransformation;
import com.mx.brisarex.log.ApplicationHolder;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppViewHolder>{

    /**
     * May be null; counting and binding then treat the adapter as empty.
     */
    private List<AppEntry> apps;
    private LoadDataView listener;

    @LoadDataView.SHOW_TYPE
    private int showType;

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
       bindAppItem(holder, position);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    public AppListAdapter(List<AppEntry> apps, @LoadDataView.SHOW_TYPE int showType){
        this.apps = apps;
        this.showType = showType;
    }

    /**
     * Replaces the list without notifying RecyclerView; the caller must trigger a refresh.
     */
    public void setApps(List<AppEntry> apps){
        this.apps = apps;
    }

    public void setListener(LoadDataView listener) {
        this.listener = listener;
    }

    /**
     * Requests a rebind of every entry whose enabled flag is set and clears that flag; the rebind
     * itself runs on a later layout pass.
     */
    public void clearHighlights(){
        List<Integer> indexes = getHighlightedPositions();
        for(int i : indexes){
            notifyItemChanged(i);
            apps.get(i).enabled = false;
        }
    }

    private List<Integer> getHighlightedPositions(){

        List<Integer> indexes = new ArrayList<>();
        if(apps != null){
            int index = 0;

            for(AppEntry value : apps){
                if(value.enabled)  indexes.add(index);
                index++;
            }
        }
        return indexes;
    }

    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item, parent, false));
    }

    public void bindAppItem(final AppViewHolder holder, int position) {
        if(apps == null) return;
        final AppEntry app = apps.get(position);
        holder.title.setText(app.appName);
        // The default icon goes in first so that a recycled holder does not show the previous
        // app's icon while Glide loads.
        holder.icon.setImageDrawable(
                ApplicationHolder.getApplicationContext().getResources().getDrawable(R.drawable.app_default));
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still receives
                // clicks.
                if(listener != null){
                    listener.onItemClick(holder.icon, app, showType, LoadDataView.ClickType.CLICK_APP_ICON);
                }
            }
        });


        // Page height is used for both width and height, giving a square icon.
        int size = QuickDialConfig.getInstance().getPageHeight();

        Glide.with(holder.icon.getContext())
                .load(app.iconUrl)
                .transform(new CornerTransformation(holder.icon.getContext(),
                        QuickDialConfig.getInstance().getMaxItemsPerPage())).override(size,size).into(holder.icon);

        if(showType == LoadDataView.APPS_BROWSER){
            holder.subscribeDesc.setVisibility(View.VISIBLE);
            holder.subscribeStatus.setVisibility(View.VISIBLE);
            holder.subscribeDesc.setText(formatCount(app.addTimes));

            int iconID = app.subscribed ? R.drawable.quick_dial_app_status_added
                    : R.drawable.quick_dial_app_status_to_add;
            holder.subscribeStatus.setImageDrawable(SkinLoader.getInstance().getDrawable(iconID));

            holder.subscribeStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onItemClick(holder.subscribeStatus, app, showType, LoadDataView.ClickType.CLICK_SUBSCRIBE_ICON);
                    }
                }
            });
        }
        else if(showType == LoadDataView.APPS_SHORTCUT){
            // Shortcut mode hides both subscribe views; any other showType leaves them as the
            // recycled holder had them.
            holder.subscribeDesc.setVisibility(View.GONE);
            holder.subscribeStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Buckets the add count: 50 gives "<100", 2345 gives 23 hundreds as "2300+", 56789 gives
     * "56k+", and 10,000,000 or more gives "10000k+". Negative counts also give "<100".
     */
    private static final String formatCount(int count){
        String result = "<100";
        if(count < 100){
            result = "<100";
        }
        else if(count < 10000){
            result = count / 100 + "00+";
        }
        else if(count < 10000 * 1000){
            result = count / 1000 + "k+";
        }
        else {
            result = "10000k+";
        }

        return result;
    }

    @Override
    public int getItemCount() {
        return apps != null ? apps.size() : 0;
    }
}
