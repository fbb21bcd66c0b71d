/*
 * Backs a city suggestion list: it holds WeatherCity items in a public list that callers fill
 * directly and renders each as a row showing the city name. Its Filter never narrows the list; it
 * only reports the current size so the attached widget either refreshes or invalidates.
 */
package com.mx.garralia.weather;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mx.garralia.R;

import java.util.ArrayList;
import java.util.List;

public class MxWeatherAdapter extends BaseAdapter implements Filterable {
    
    Context context;

    public List<WeatherCity> items;

    private CityFilter filter;

    private class CityFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Android runs this off the UI thread. The constraint is never consulted, so the
            // result is always the whole current list, and a null list is replaced by an empty one
            // first.
            FilterResults performedFiltering = new FilterResults();
            if (null == items) {
                items = new ArrayList<WeatherCity>();
            }
            performedFiltering.values = items;
            performedFiltering.count = items.size();
            return performedFiltering;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty result invalidates the data set instead of only signalling a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    public MxWeatherAdapter(Context context) {
        this.context = context;
        items = new ArrayList<WeatherCity>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater from = LayoutInflater.from(context);
            convertView = from.inflate(R.layout.weather_complete_city_search, null);
        }
        TextView cityName = (TextView) convertView.findViewById(R.id.city_name);

        // Guards against a position past the end if items shrank after the count was read; the row
        // then keeps whatever text the recycled view already had.
        if (position < items.size()) {
            WeatherCity city = items.get(position);
            cityName.setText(city.cityName);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null){
            filter = new CityFilter();
        }
        return filter;
    }
}
