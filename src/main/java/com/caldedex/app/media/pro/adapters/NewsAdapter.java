/*
 * Shows news items as rows with a title and an optional thumbnail image fetched through the shared
 * ImageLoader. The item list is held only through a WeakReference, so once the caller drops its
 * own reference and the list is collected, the adapter reports zero rows and binds nothing.
 * onCreateViewHolder inflates a row and caches its two views in a NewsViewHolder, and
 * onBindViewHolder fills them from the item at that position.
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
import com.caldedex.app.media.pro.MediaItem;
import com.caldedex.app.media.pro.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    /**
     * The reference is weak, so the adapter does not keep the list alive. The caller must hold a
     * strong reference for the rows to remain.
     */
    private WeakReference<List<MediaItem>> items;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    public NewsAdapter(Context context, List<MediaItem> list) {
        items = new WeakReference<List<MediaItem>>(list);
        imageLoader = ImageLoader.getOrCreate();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // Both the reference and its target are checked because the list may already have been
        // garbage collected.
        if (null != items) {
            List<MediaItem> list = items.get();
            if (null != list) {
                return list.size();
            }
        }
        return 0;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        bindNewsItem(holder, position);
    }

    public void bindNewsItem(NewsViewHolder holder, int position) {
        if (null != items) {
            List<MediaItem> list = items.get();
            if (null != list) {
                MediaItem item = list.get(position);
                if (null != item) {
                    holder.title.setText(item.getTitle());
                    String url = item.getImg();
                    // A null or empty URL skips loading. The thumbnail is then left showing
                    // whatever image the recycled holder last displayed.
                    if (null != url && !url.isEmpty()) {
                        if (null != imageLoader) {
                            imageLoader.displayImage(holder.thumbnail, url);
                        }
                    }
                }
            }
        }
    }

    public NewsViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater != null ?
                inflater.inflate(R.layout.g_media_news_recycler_view, null) : null;

        NewsViewHolder viewHolder = new NewsViewHolder(v);
        return viewHolder;
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;

        private NewsViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.id_gWebNewsImageView);
            title = v.findViewById(R.id.id_gWebNewsTitleView);
        }
    }
}
