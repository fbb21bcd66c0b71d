/*
 * Holds the four child views of one inflated app item, so binding reuses them instead of searching
 * the layout each time.
 */
package com.mx.garralia.quickdial.applications.presentation.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;

public final class AppViewHolder extends RecyclerView.ViewHolder{

    public ImageView icon;


    public TextView title;



    public TextView subscribeDesc;


    public ImageView subscribeStatus;



    public AppViewHolder(View itemView) {
        super(itemView);
        // The casts assume the layout's views are these widget types; a mismatch throws
        // ClassCastException when the holder is created.
        icon = (ImageView)itemView.findViewById(R.id.app_item_icon);
        title = (TextView)itemView.findViewById(R.id.app_item_title);
        subscribeDesc = (TextView)itemView.findViewById(R.id.app_item_subscribe_desc);
        subscribeStatus = (ImageView)itemView.findViewById(R.id.app_item_subscribe_status);
    }

}
