package com.caldedex.app.media.pro.callbacks;

import com.caldedex.app.media.pro.StatefulPlayer;
import com.google.android.gms.cast.MediaInfo;

/**
 * What the audio service reports of its player: its events, its state as it changes, call states
 * and the description of what it plays.
 */
public interface CastListener {

    void onCompletion(final StatefulPlayer player);

    /**
     * This is the only callback here that has no player argument. It passes the Cast MediaInfo
     * directly.
     */
    void onMediaInfoChanged(final MediaInfo info);

    void onBufferingUpdate(final StatefulPlayer player, final int percent);

    void onError(final StatefulPlayer player, final int what, final int extra);

    void onCallStateChanged(final StatefulPlayer player, final int state, final String incomingNumber);

    void onPlaying(final StatefulPlayer player);

    void onStateChanged(final StatefulPlayer player, final int state);

    void onInfo(final StatefulPlayer player, final int what, final int extra);

    void onPrepared(final StatefulPlayer player);

    void onPaused(final StatefulPlayer player);

    void onStopped(final StatefulPlayer player);
}
