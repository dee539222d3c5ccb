/*
 * Shows a list of RadioStation entries as rows with each station's name and slogan.
 * onCreateViewHolder inflates a row and caches its two text views in a StationViewHolder.
 * onBindViewHolder then only has to look up the station at the position and set both texts.
 */
package com.caldedex.app.media.pro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.RadioStation;

import java.util.Collections;
import java.util.List;

public class StationsAdapter extends RecyclerView.Adapter<StationsAdapter.StationViewHolder> {

    private List<RadioStation> items = Collections.emptyList();
    private LayoutInflater inflater;

    public StationsAdapter(Context context, List<RadioStation> list) {
        // The list is kept by a strong reference, unlike the weak references in the news and TV
        // adapters, so it stays alive as long as the adapter does. Changes made to it appear only
        // after the adapter is notified.
        items = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(StationViewHolder viewHolder, int position) {
        bindStation(viewHolder, position);
    }

    public void bindStation(StationViewHolder holder, int position) {
        RadioStation entry = items.get(position);
        holder.name.setText(entry.getName());
        holder.slogan.setText(entry.getSlogan());
    }

    public StationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with no parent, so the layout's root layout attributes are not
        // applied to the view.
        View v = inflater.inflate(R.layout.g_media_stations_list_recycler_view, null);
        StationViewHolder viewHolder = new StationViewHolder(v);
        return viewHolder;
    }

    class StationViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView slogan;

        private StationViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.radioStationNameView);
            slogan = v.findViewById(R.id.radioStationSloganView);
        }
    }
}
