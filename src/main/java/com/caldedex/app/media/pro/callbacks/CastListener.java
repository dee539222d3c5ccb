package com.caldedex.app.media.pro.callbacks;

import com.caldedex.app.media.pro.StatefulPlayer;
import com.google.android.gms.cast.MediaInfo;

/**
 * Many overloads share a name, so the parameter list alone selects the variant.
 */
public interface CastListener {

    void onItemChanged(final StatefulPlayer player);

    /**
     * This is the only callback here that has no player argument. It passes the Cast MediaInfo
     * directly.
     */
    void onMediaInfoChanged(final MediaInfo info);

    void onItemChanged(final StatefulPlayer player, final int position);

    void onItemChanged(final StatefulPlayer player, final int fromPosition, final int toPosition);

    void onItemChanged(final StatefulPlayer player, final int position, final String url);

    void onItemRemoved(final StatefulPlayer player);

    void onItemRemoved(final StatefulPlayer player, final int position);

    void onItemRemoved(final StatefulPlayer player, final int fromPosition, final int toPosition);

    void onItemStarted(final StatefulPlayer player);

    void onItemEnded(final StatefulPlayer player);

    void onItemPaused(final StatefulPlayer player);
}
