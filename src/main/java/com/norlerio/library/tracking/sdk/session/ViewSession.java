/*
 * Holds the entries a tracker reads, in a plain list. register keeps duplicates, and getEntries
 * returns the live list.
 */
package com.norlerio.library.tracking.sdk.session;

import com.norlerio.library.tracking.sdk.registry.entry.ViewEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries registered for tracking, in registration order.
 */
public class ViewSession
{
    private final List<ViewEntry> entries = new ArrayList<>();

    public void register(final ViewEntry entry)
    {
        this.entries.add(entry);
    }

    public List<ViewEntry> getEntries()
    {
        return this.entries;
    }
}
