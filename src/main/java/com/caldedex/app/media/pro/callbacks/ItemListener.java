package com.caldedex.app.media.pro.callbacks;

import com.caldedex.app.media.pro.StatefulPlayer;

/**
 * The player's own events, as StatefulPlayer passes them on from MediaPlayer's listeners.
 */
public interface ItemListener {

    void onCompletion(final StatefulPlayer player);

    void onBufferingUpdate(final StatefulPlayer player, final int percent);

    void onError(final StatefulPlayer player, final int what, final int extra);

    void onPrepared(final StatefulPlayer player);

    void onInfo(final StatefulPlayer player, final int what, final int extra);
}
