/*
 * Pairs an id with a weakly held view and a RefRegistry for that view's children. The active flag
 * starts true and only setActive changes it.
 */
package com.norlerio.library.tracking.sdk.registry.entry;

import android.view.View;

import com.norlerio.library.tracking.sdk.ref.ViewRef;
import com.norlerio.library.tracking.sdk.registry.RefRegistry;

/**
 * A tracked view under its id, with the child views registered for it. Active until deactivated.
 */
public class ViewEntry
{
    private final String id;
    private final ViewRef view;
    private final RefRegistry refRegistry = new RefRegistry();
    private boolean active = true;

    public ViewEntry(final String id, final View view)
    {
        this.id = id;
        this.view = new ViewRef(view);
    }

    public String getId()
    {
        return this.id;
    }

    public View getView()
    {
        // Returns null once the view has been garbage-collected, because only the ViewRef refers
        // to it.
        return this.view.get();
    }

    public boolean isActive()
    {
        return this.active;
    }

    public void setActive(final boolean active)
    {
        this.active = active;
    }

    public RefRegistry getRefRegistry()
    {
        return this.refRegistry;
    }
}
