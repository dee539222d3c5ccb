package com.norlerio.library.tracking.sdk.util;

import android.view.View;

public final class ViewStateUtils
{
    private ViewStateUtils()
    {
    }

    /**
     * Whether the view itself is shown, whatever its ancestors: visible and not fully transparent.
     */
    public static boolean isVisible(final View view)
    {
        return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0f;
    }
}
