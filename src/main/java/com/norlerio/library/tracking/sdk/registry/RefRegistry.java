/*
 * Wraps each added view in a ViewRef, so the list holds its views weakly, in the order added.
 * Duplicates are kept.
 */
package com.norlerio.library.tracking.sdk.registry;

import android.view.View;

import com.norlerio.library.tracking.sdk.ref.ViewRef;

import java.util.ArrayList;
import java.util.List;

/**
 * The child views registered with an entry.
 */
public class RefRegistry
{
    private final List<ViewRef> refs = new ArrayList<>();

    public void add(final View view)
    {
        this.refs.add(new ViewRef(view));
    }

    public List<ViewRef> getRefs()
    {
        // Returns the live list, not a copy.
        return this.refs;
    }
}
