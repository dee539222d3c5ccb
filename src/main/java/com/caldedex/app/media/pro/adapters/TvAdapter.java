/*
 * Shows TV channels as rows with a logo, name, slogan and a pay-per-view indicator. The channel
 * list is held through a WeakReference, so the row count falls to zero once the list is collected.
 * Each bind fills the cached views of a TvViewHolder from the channel at that position and loads
 * the logo through the shared ImageLoader. It also sets the indicator's visibility from the
 * channel's service and the ppvEnabled flag set by setPpvEnabled.
 */
package com.caldedex.app.media.pro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldedex.app.images.ImageLoader;
import com.caldedex.app.media.pro.ChannelInfo;
import com.caldedex.app.media.pro.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class TvAdapter extends RecyclerView.Adapter<TvAdapter.TvViewHolder> {

    private Context context;
    private WeakReference<List<ChannelInfo>> items;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * The flag is false by default, so pay-per-view channels show their indicator until
     * setPpvEnabled(true) is called.
     */
    private boolean ppvEnabled;

    public TvAdapter(Context context, List<ChannelInfo> list) {
        items = new WeakReference<List<ChannelInfo>>(list);
        this.context = context;
        this.imageLoader = ImageLoader.getOrCreate();
        this.inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        if (null != items) {
            List<ChannelInfo> list = items.get();
            if (null != list) {
                return list.size();
            }
        }
        return 0;
    }

    @Override
    public TvViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(TvViewHolder viewHolder, int position) {
        bindChannel(viewHolder, position);
    }

    public void bindChannel(TvViewHolder holder, int position) {
        if (null != items) {
            List<ChannelInfo> list = items.get();
            if (null != list) {

                ChannelInfo entry = list.get(position);

                holder.name.setText(entry.getName());
                holder.slogan.setText(entry.getSlogan());

                String service = entry.getService();
                // Every branch sets the indicator's visibility, so a recycled row never keeps the
                // state from a previous channel. For example, service "PPV" with ppvEnabled false
                // makes it VISIBLE. The same channel with ppvEnabled true, or a channel with
                // service "free", makes it GONE.
                if (service.equalsIgnoreCase("ppv")) {
                    if (!ppvEnabled) {
                        holder.ppvIndicator.setVisibility(View.VISIBLE);
                    } else {
                        holder.ppvIndicator.setVisibility(View.GONE);
                    }
                } else {
                    holder.ppvIndicator.setVisibility(View.GONE);
                }

                if (null != imageLoader) {
                    imageLoader.displayImage(holder.logo, entry.getLogoUrl());
                }
            }
        }
    }

    /**
     * Rows that are already bound keep their indicator state. The new value takes effect as rows
     * are bound again, for example after notifyDataSetChanged.
     */
    public void setPpvEnabled(boolean enabled) {
        ppvEnabled = enabled;
    }

    public TvViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = (null != inflater) ?
                inflater.inflate(R.layout.g_media_tv_recycler_view, null) : null;

        TvViewHolder viewHolder = new TvViewHolder(v);
        return viewHolder;
    }

    class TvViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView slogan;
        TextView ppvIndicator;
        ImageView logo;

        private TvViewHolder(View v) {
            super(v);
            logo = v.findViewById(R.id.id_gWebTvChannelLogo);
            name = v.findViewById(R.id.id_gWebTvChannelName);
            slogan = v.findViewById(R.id.id_gWebTvChannelSlogan);
            ppvIndicator = v.findViewById(R.id.id_ppv_indicator);
        }
    }
}
