/*
 * Classifies the views of a session's entries on each refresh pass. refresh checks every active
 * entry whose view is non-null and puts its id into either the visible set or the hidden set. For
 * a visible entry it also records the view-to-id link, files the entry's id under each non-empty
 * ref view, and marks the view and all its ancestors as root views. The take methods hand out
 * those links once each, and getViewState reads the root set and the obstruction flag. Results
 * from successive refresh calls accumulate until reset clears them.
 */
package com.norlerio.library.tracking.sdk.walker;

import android.view.View;
import android.view.ViewParent;

import com.norlerio.library.tracking.sdk.ref.ViewRef;
import com.norlerio.library.tracking.sdk.registry.entry.ViewEntry;
import com.norlerio.library.tracking.sdk.session.ViewSession;
import com.norlerio.library.tracking.sdk.util.ViewStateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class ViewabilityTracker
{
    private final HashMap<View, String> idsByView = new HashMap<>();
    /**
     * A view referenced by several visible entries collects one id from each of them in its list.
     */
    private final HashMap<View, ArrayList<String>> listsByView = new HashMap<>();
    private final HashSet<View> rootViews = new HashSet<>();
    private final HashSet<String> visibleIds = new HashSet<>();
    private final HashSet<String> hiddenIds = new HashSet<>();
    private final ViewSession session;
    private boolean obstructed;

    public ViewabilityTracker(final ViewSession session)
    {
        this.session = session;
    }

    private void addIdForView(final View view, final ViewEntry viewEntry)
    {
        ArrayList<String> list = this.listsByView.get(view);

        if (list == null)
        {
            list = new ArrayList<>();
            this.listsByView.put(view, list);
        }

        // No duplicate check is made here, so refreshing the same visible entry twice without a
        // reset adds its id to the list twice.
        list.add(viewEntry.getId());
    }

    private void addChildViews(final ViewEntry viewEntry)
    {
        for (final ViewRef ref : viewEntry.getRefRegistry().getRefs())
        {
            if (!ref.isEmpty())
            {
                this.addIdForView(ref.get(), viewEntry);
            }
        }
    }

    // Walks up the parent chain; every ancestor must be visible for the view to count.
    private boolean isAttachedVisible(final View view)
    {
        // A view whose window lacks focus is treated as hidden before any ancestor is checked.
        if (!view.hasWindowFocus())
        {
            return false;
        }

        View currentView = view;
        final HashSet<View> visitedViews = new HashSet<>();

        while (currentView != null)
        {
            if (!ViewStateUtils.isVisible(currentView))
            {
                return false;
            }

            visitedViews.add(currentView);
            final ViewParent parent = currentView.getParent();

            if (parent instanceof View)
            {
                currentView = (View)parent;
            }
            else
            {
                currentView = null;
            }
        }

        // Ancestors are added only after the whole chain has passed, so a chain that fails partway
        // leaves rootViews unchanged.
        this.rootViews.addAll(visitedViews);
        return true;
    }

    public String takeId(final View view)
    {
        if (this.idsByView.size() == 0)
        {
            return null;
        }

        final String id = this.idsByView.get(view);

        if (id != null)
        {
            // Removing the link makes each id consumable once: a second call for the same view
            // returns null until a later refresh records it again.
            this.idsByView.remove(view);
        }

        return id;
    }

    public HashSet<String> getVisibleIds()
    {
        return this.visibleIds;
    }

    public ArrayList<String> takeIdsForView(final View view)
    {
        if (this.listsByView.size() == 0)
        {
            return null;
        }

        final ArrayList<String> list = this.listsByView.get(view);

        if (list != null)
        {
            this.listsByView.remove(view);
            // The list is sorted in place in natural String order, so ["b", "a"] is returned as
            // ["a", "b"].
            Collections.sort(list);
        }

        return list;
    }

    public HashSet<String> getHiddenIds()
    {
        return this.hiddenIds;
    }

    public ViewState getViewState(final View view)
    {
        // The root check comes before the obstruction flag, so a view on a visible chain stays
        // ROOT_VIEW even after setObstructed.
        if (this.rootViews.contains(view))
        {
            return ViewState.ROOT_VIEW;
        }

        if (this.obstructed)
        {
            return ViewState.OBSTRUCTION_VIEW;
        }

        return ViewState.UNDERLYING_VIEW;
    }

    public void refresh()
    {
        for (final ViewEntry viewEntry : this.session.getEntries())
        {
            final View view = viewEntry.getView();

            // An entry that is inactive, or that has no view, goes into neither the visible set
            // nor the hidden set.
            if (!viewEntry.isActive() || view == null)
            {
                continue;
            }

            if (this.isAttachedVisible(view))
            {
                // If two visible entries share one view, the later put replaces the earlier id. An
                // entry that is visible on one refresh and hidden on the next sits in both sets
                // until reset.
                this.visibleIds.add(viewEntry.getId());
                this.idsByView.put(view, viewEntry.getId());
                this.addChildViews(viewEntry);
            }
            else
            {
                this.hiddenIds.add(viewEntry.getId());
            }
        }
    }

    public void reset()
    {
        this.idsByView.clear();
        this.listsByView.clear();
        this.rootViews.clear();
        this.visibleIds.clear();
        this.hiddenIds.clear();
        this.obstructed = false;
    }

    public void setObstructed()
    {
        this.obstructed = true;
    }
}
