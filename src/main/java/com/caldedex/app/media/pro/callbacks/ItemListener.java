package com.caldedex.app.media.pro.callbacks;

import com.caldedex.app.media.pro.StatefulPlayer;

/**
 * The overloads differ only in how many positions they carry: none, one, or a from/to range.
 */
public interface ItemListener {

    void onItemAdded(final StatefulPlayer player);

    void onItemAdded(final StatefulPlayer player, final int position);

    void onItemAdded(final StatefulPlayer player, final int fromPosition, final int toPosition);

    void onItemRemoved(final StatefulPlayer player);

    void onItemRemoved(final StatefulPlayer player, final int fromPosition, final int toPosition);
}
