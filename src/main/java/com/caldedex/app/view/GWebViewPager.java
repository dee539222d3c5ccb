/*
 * A ViewPager that adds no behaviour: both constructors and setAdapter pass straight through to
 * the superclass.
 */
package com.caldedex.app.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class GWebViewPager extends ViewPager
{
    public GWebViewPager(Context context) {
        super(context);
    }

    public GWebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overridden without change, so adapters are set exactly as in ViewPager.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
    }
}
