/*
 * Builds a list-style context menu on MxMenuBase, whose inherited menuAdapter backs a ListView
 * inflated in the constructor. buildItems refills that adapter with the visible entries of items.
 * createItemView turns the entry at a position into a new row whose background depends on where it
 * sits in the list. A tap on a row dismisses and clears the menu, then passes the tapped item to
 * onItemSelected, which subclasses override to act on the choice.
 */
package com.mx.garralia.menu;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mx.garralia.R;
import com.mx.garralia.menu.core.MxMenuBase;
import com.mx.garralia.menu.core.MxMenuItem;
import com.mx.garralia.menu.core.MxMenuItemImpl;

public class MxContextMenu extends MxMenuBase {
	
	private Context context2;
	boolean showing = false;
	
	public MxContextMenu(ViewGroup aParent, MxMenuItem.OnMenuItemClickListener listener, int width, int height) {
		super(aParent,listener,width,height);
		context2 = aParent.getContext();
		
		View menuview = View.inflate(context2, R.layout.context_menu_view, null);
		ListView menulist = (ListView) menuview.findViewById(R.id.context_menu_grid_view);
		menulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The item is read first, while the position still indexes the adapter's current
				// contents; dismiss and clear run only afterwards.
				MxMenuItem item = menuAdapter.getItem(position);
				
				dismiss();
				clear();
				onItemSelected(item);
			}
		});
		this.setContentView(menuview);
		menulist.setAdapter(menuAdapter);
	}

	@Override
	public View createItemView(int pos) {
		MxMenuItemImpl sourceItem = (MxMenuItemImpl) menuAdapter.getItem(pos);
		MxMenuItemImpl itemView = (MxMenuItemImpl) createItem();
		
		// The row is a fresh item view that copies the title, icon and command id from the adapter
		// entry, rather than reusing the entry as a view.
		itemView.bindContent(context2, sourceItem.getTitle(), sourceItem.getIcon(),
				sourceItem.getCommandId());
		itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context2.getResources().getDimension(R.dimen.context_menu_item_height)));
		itemView.setTitleColor(android.graphics.Color.WHITE);
		
		int count = this.menuAdapter.getCount();
		
		// A lone item gets the single background. Otherwise, with a count of 3, position 0 gets
		// the first-item background, position 2 gets the last, and position 1 gets the middle one.
		if (count == 1) {
		    itemView.findViewById(R.id.context_menu_item_layout).setBackgroundResource(R.drawable.context_menu_single_item_bg);
		} else if (pos == 0) {
		    itemView.findViewById(R.id.context_menu_item_layout).setBackgroundResource(R.drawable.context_menu_frist_item_bg);
		} else if (pos == count - 1) {
		    itemView.findViewById(R.id.context_menu_item_layout).setBackgroundResource(R.drawable.context_menu_last_item_bg);
		} else {
		    itemView.findViewById(R.id.context_menu_item_layout).setBackgroundResource(R.drawable.context_menu_bg);
		}
		
		return itemView;
	}

	@Override
	public MxMenuItem createItem() {
		return new MxMenuItemImpl(context2,R.layout.context_menu_item,R.id.context_menu_item_title,R.id.context_menu_item_icon);
	}

	@Override
	public void buildItems() {
		// Change notifications are paused while clearing and adding, so the list is told of the
		// change once, at the end.
		this.menuAdapter.setNotifyOnChange(false);
		this.menuAdapter.clear();
		for (MxMenuItem item : items) {
			// Hidden items are skipped, so adapter positions count only visible items, and
			// createItemView's first and last checks follow that count.
			if (item.isVisible()) {
				menuAdapter.add(item);
			}
		}
		this.menuAdapter.notifyDataSetChanged();
	}

	/**
	 * Empty hook, called after the menu is dismissed and cleared.
	 */
	protected void onItemSelected(MxMenuItem item) {
		
	}

	/**
	 * Click listener that also fills a context menu for the view it was opened on.
	 */
	public static interface MxContextMenuListener extends MxMenuItem.OnMenuItemClickListener {
		boolean onCreateMxContextMenu(MxContextMenu contextMenu, View sourceView, ContextMenu.ContextMenuInfo menuInfo); 
	}
}
