/*
 * Gives every RecyclerView item the same fixed offsets, copied once from the margins passed to the
 * constructor.
 */
package com.caldedex.app.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FixedPaddingDecoration extends RecyclerView.ItemDecoration
{
    private Rect bounds = new Rect();

    /**
     * The four sides are copied into a private Rect, so later edits to the caller's margins do not
     * change the spacing.
     */
    public FixedPaddingDecoration(Context context, Rect margins)
    {
        bounds.bottom = margins.bottom;
        bounds.right = margins.right;
        bounds.left = margins.left;
        bounds.top = margins.top;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        outRect.left = bounds.left;
        outRect.top = bounds.top;
        outRect.right = bounds.right;
        outRect.bottom = bounds.bottom;
    }
}
