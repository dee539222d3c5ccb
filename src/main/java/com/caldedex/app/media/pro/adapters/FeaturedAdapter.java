/*
 * Shows a list of RadioStation entries as rows that display only each station's name. RecyclerView
 * asks getItemCount for the size. It then calls onCreateViewHolder, which inflates a row layout
 * and caches its title view in a FeaturedViewHolder, and onBindViewHolder, which writes the name
 * of the station at the given position into that cached view.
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

public class FeaturedAdapter extends RecyclerView.Adapter<FeaturedAdapter.FeaturedViewHolder> {

    private List<RadioStation> items = Collections.emptyList();
    private LayoutInflater inflater;

    public FeaturedAdapter(Context context, List<RadioStation> list) {
        // The caller's list is kept by reference. Later changes to it appear only once the caller
        // notifies the adapter, and the list must hold every position RecyclerView asks for.
        items = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public FeaturedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FeaturedViewHolder viewHolder, int position) {
        bindFeaturedItem(viewHolder, position);
    }

    public void bindFeaturedItem(FeaturedViewHolder holder, int position) {

        RadioStation entry = items.get(position);
        holder.title.setText(entry.getName());
    }

    public FeaturedViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with no parent, so the layout's root layout attributes are not
        // applied to the view.
        View v = inflater.inflate(R.layout.g_media_featured_list_recycler_view, null);
        FeaturedViewHolder viewHolder = new FeaturedViewHolder(v);
        return viewHolder;
    }

    class FeaturedViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        private FeaturedViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.id_menuTitle);
        }
    }
}
