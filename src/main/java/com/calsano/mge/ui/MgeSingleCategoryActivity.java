/*
 * Shows a single category's game list: the intent extras give the header's color and title
 * resource ids, with defaults, and the list URL, which is passed to a GameListLinearAdapter with
 * its third argument set to false; the header's show-all link is hidden.
 */
package com.calsano.mge.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsano.mge.R;
import com.calsano.mge.adapter.GameListLinearAdapter;

public class MgeSingleCategoryActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mge_single_category);
        Intent intent = getIntent();
        // Both extras are resource ids, not values; the color id is resolved through
        // getResources().getColor and the title id through setText.
        int color = intent.getIntExtra("color", R.color.color_mge_banner_block_blue);
        int title = intent.getIntExtra("title", R.string.mge_banner_title_casual_game);
        // This extra has no default, so the URL is null when the caller omits it.
        String url = intent.getStringExtra("url");
        ((ImageView) findViewById(R.id.color_block)).setBackgroundColor(getResources().getColor(color));
        ((TextView) findViewById(R.id.title)).setText(title);
        TextView showAll = (TextView) findViewById(R.id.show_all);
        showAll.setClickable(false);
        // GONE removes the show-all link from the layout, not just from view.
        showAll.setVisibility(View.GONE);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        GameListLinearAdapter adapter = new GameListLinearAdapter(this, url, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }
}
