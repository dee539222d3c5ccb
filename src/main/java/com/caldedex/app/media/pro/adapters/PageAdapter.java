/*
 * Backs a ViewPager with a set of prebuilt fragments plus parallel lists of titles and integer
 * ids, all indexed by page position. Callers fill it through setFragments, setTitles and setIds.
 * getItem, getPageTitle and getId then look values up by position and return null or 0 when it is
 * out of range. clear drops all three collections, after which every lookup returns its empty
 * result and getCount returns 0.
 */
package com.caldedex.app.media.pro.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import java.util.Collections;
import java.util.List;

public class PageAdapter extends FragmentStatePagerAdapter {
    private List<Integer> ids = Collections.emptyList();
    private List<String> titles = Collections.emptyList();
    private SparseArray<Fragment> fragments = new SparseArray<>();

    public PageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager discard and recreate every page on
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    // Page state is neither saved nor restored
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions are used directly as SparseArray keys. This matches because setFragments
        // stores keys 0 to n-1 with no gaps.
        if ((null != fragments) && ((position >= 0) && (position < fragments.size()))) {
            Fragment fragment = fragments.get(position);
            if (null != fragment) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public void setTitles(List<String> list) {
        titles = list;
    }

    @Override
    public int getCount() {
        return (null != fragments) ? fragments.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (null != titles && (position >= 0 && position < titles.size())) {
            return titles.get(position);
        }
        return null;
    }

    public void setIds(List<Integer> list) {
        ids = list;
    }

    public int getIdCount() {
        return (null != ids) ? ids.size() : 0;
    }

    public void setFragments(List<Fragment> list) {
        if (null == fragments) return;

        if (null == list) return;

        // Entries are put by index without clearing first. A shorter list therefore leaves earlier
        // fragments at higher keys in place, and they still count toward getCount.
        for(int i=0; i < list.size(); i++) {
            fragments.put(i, list.get(i));
        }
    }

    public int getId(int position) {
        if (null != ids && (position >= 0 && position < ids.size())) {
            return ids.get(position);
        }
        return 0;
    }

    public void clear() {
        ids = null;
        titles = null;
        fragments = null;
    }
}
