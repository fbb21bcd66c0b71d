/*
 * RecyclerView adapter that shows one AppShortcutCategoryView per category, from a map of category
 * title to its app entries. setCategories stores the map and snapshots its keys into an array.
 * Each position indexes that array, in the map's key iteration order.
 */
package com.mx.garralia.quickdial.applications.presentation.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.quickdial.applications.AppEntry;
import com.mx.garralia.quickdial.applications.presentation.view.AppShortcutCategoryView;

import java.util.List;
import java.util.Map;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private Map<String, List<AppEntry>> categories;
    /**
     * Must be refreshed through setCategories whenever the map changes, since getItemCount reads
     * the map size but binding reads this array.
     */
    private Object[] categoryKeys;

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        bindCategory(holder, position);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryViewHolder(parent, viewType);
    }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        AppShortcutCategoryView view = new AppShortcutCategoryView(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        return new CategoryViewHolder(view);
    }

    public void bindCategory(CategoryViewHolder holder, int position) {
        Object category = categoryKeys[position];
        holder.categoryView.setCategoryTitle((String)category);
        List<AppEntry> previewList = categories.get(category);
        holder.categoryView.setCategoryPreviewList(previewList);
        // Each list must be non-empty, because the first entry's category is passed to the view.
        holder.categoryView.setCategory(previewList.get(0).category);
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    public void setCategories(Map categories){
        // Null is ignored, keeping the previous data.
        if(categories != null){
            this.categories = categories;
            categoryKeys = this.categories.keySet().toArray();
            notifyDataSetChanged();
        }
    }

    public static final class CategoryViewHolder extends RecyclerView.ViewHolder {

        public AppShortcutCategoryView categoryView;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            // categoryView stays null for other view types; createCategoryViewHolder always
            // supplies the expected one.
            if(itemView instanceof AppShortcutCategoryView){
                categoryView = (AppShortcutCategoryView)itemView;
            }
        }
    }

}
