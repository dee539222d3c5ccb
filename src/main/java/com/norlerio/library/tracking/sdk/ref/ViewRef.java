package com.norlerio.library.tracking.sdk.ref;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A weak reference to a view, so tracking never keeps a view alive.
 */
public class ViewRef extends WeakReference<View>
{
    public ViewRef(final View view)
    {
        super(view);
    }

    public boolean isEmpty()
    {
        return get() == null;
    }
}
