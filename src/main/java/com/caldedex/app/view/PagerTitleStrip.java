/*
 * Draws a row of clickable tabs for a ViewPager whose adapter is a PageAdapter, each tab holding
 * an optional icon, a title and a divider bar. setViewPager registers the strip as the pager's
 * page-change listener and builds the tabs; each later page selection rebuilds them, so the
 * current tab gets the active style, white divider and fully opaque icon. Tab clicks move the
 * pager, which in turn fires onPageSelected, and every listener callback is forwarded to an
 * optional outside listener. release detaches from the pager and drops all references.
 */
package com.caldedex.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.adapters.PageAdapter;
import com.caldedex.app.util.DimensionUtils;

public class PagerTitleStrip extends LinearLayout implements ViewPager.OnPageChangeListener
{
    private Context context;
    private ViewPager viewPager;
    /**
     * Optional outside listener; each page-change callback the strip receives is passed on to it
     * after the strip's own handling.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private LinearLayout tabContainer;

    /**
     * Read from a resource in initViews; it chooses the fallback screen width and the divider
     * height.
     */
    private boolean isLargeScreen = false;

    public PagerTitleStrip(Context context)
    {
        super(context);

        this.context = context;

        initViews();
    }

    public PagerTitleStrip(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        this.context = context;

        initViews();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PagerTitleStrip(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);

        this.context = context;

        initViews();
    }

    /**
     * The tabs are added to the strip itself, with or without an id.
     */
    private void initViews() {
        isLargeScreen = getResources().getBoolean(R.bool.is_large_screen);

        tabContainer = this;

    }

    public void populateTabs() {

        // Without a pager there is nothing to draw; this also makes calls after release return
        // early, before the nulled container is touched.
        if(viewPager == null) return;

        // Existing tabs are removed first, so each call rebuilds the whole row rather than adding
        // to it.
        tabContainer.removeAllViews();

        // The adapter must be a PageAdapter; any other adapter type makes this cast throw
        // ClassCastException.
        PageAdapter pageAdapter = (PageAdapter) viewPager.getAdapter();

        if(pageAdapter == null) return;

        int count = pageAdapter.getCount();
        int idCount = pageAdapter.getIdCount();

        // Fallback width when the display metrics are unavailable
        int defScreenWidth = isLargeScreen ? 720 : 320;

        DeviceRegistrar deviceRegistrar = DeviceRegistrar.getInstance(context);

        if(deviceRegistrar != null) {
            DisplayMetrics metrics = deviceRegistrar.getDisplayMetrics();

            if(metrics != null) {
                defScreenWidth = metrics.widthPixels;
            }
        }

        for(int i=0; i < count; i++)
        {
            // Tabs share the width equally: 1080 px across 4 pages gives 270 px each. With zero
            // pages the loop body never runs, so this division is never reached.
            int tabWidth = defScreenWidth / count;
            int height = isLargeScreen ? 5 : 8;

            CharSequence charTitle = pageAdapter.getPageTitle(i);

            String title = null;

            if(charTitle != null) {
                title = charTitle.toString();
            }

            ImageView iconView = null;

            // Icons are built only when the adapter reports ids, and start at half opacity (alpha
            // 127 of 255) as the inactive look.
            if(idCount > 0) {
                int iconRes = pageAdapter.getId(i);

                int iconWidth = (int) DimensionUtils.dipToPx(24, context);

                LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(iconWidth, iconWidth);
                iParams.gravity = Gravity.CENTER;
                iParams.setMargins(0, 0, 0, 20);
                iconView = new ImageView(context);
                iconView.setLayoutParams(iParams);
                iconView.setScaleType(ImageView.ScaleType.FIT_START);
                iconView.setImageResource(iconRes);
                iconView.setTag(i);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    iconView.setImageAlpha(127);
                }
                else
                {
                    iconView.setAlpha(0.5f);
                }

                iconView.setColorFilter(Color.WHITE);
                iconView.setVisibility(VISIBLE);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 5, 0, 5);

            LinearLayout tab = new LinearLayout(context);
            tab.setLayoutParams(params);
            tab.setOrientation(VERTICAL);

            LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            tParams.setMargins(0, 0, 0, 10);

            TextView textView = new TextView(context);
            textView.setLayoutParams(tParams);
            textView.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams dParams = new LinearLayout.LayoutParams(tabWidth, height);

            View divider = new View(context);
            divider.setLayoutParams(dParams);

            int style;

            // The selected page gets the active text style, a white divider and a fully opaque
            // icon; other tabs keep the non-active style, a divider with no background and a
            // half-opaque icon.
            if(i == viewPager.getCurrentItem())
            {
                style = R.style.PagerStripActive;

                // getColor with a theme argument exists from API 23; older versions use the
                // one-argument form.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    divider.setBackgroundColor(getResources().getColor(R.color.colorWhite, null));
                }
                else {
                    divider.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                }

                if(iconView != null)
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        iconView.setImageAlpha(255);
                    }
                    else
                    {
                        iconView.setAlpha(1.0f);
                    }

                    iconView.setColorFilter(Color.WHITE);
                }
            }
            else
            {
                style = R.style.PagerStripNonActive;
            }

            textView.setTag(i);
            textView.setText(title);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                textView.setTextAppearance(style);
            }
            else
            {
                textView.setTextAppearance(context, style);
            }


            // Typeface and size are set after setTextAppearance so they override whatever the
            // style defines, giving every tab bold 18 sp text.
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setTextSize(18f);

            if(iconView != null) tab.addView(iconView);
            tab.addView(textView);
            tab.addView(divider);

            // The click listener reads the position from the tab's own tag, set alongside its
            // children's tags.
            tab.setOnClickListener(tabClickListener);
            tab.setTag(i);

            tabContainer.addView(tab);
        }
    }

    @Override
    public void onPageSelected(int i) {
        // The strip rebuilds before passing the selection on, so the outside listener sees tabs
        // that already mark page i as active.
        setCurrentItem(i);

        populateTabs();

        if(pageChangeListener != null)
            pageChangeListener.onPageSelected(i);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if(pageChangeListener != null)
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    /**
     * Removing itself from the pager stops further callbacks; with viewPager null, later
     * populateTabs calls and tab clicks do nothing.
     */
    public void release() {
        if(viewPager != null) viewPager.removeOnPageChangeListener(this);
        context = null;
        viewPager = null;
        pageChangeListener = null;
        tabContainer = null;
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        if(pageChangeListener != null)
            pageChangeListener.onPageScrollStateChanged(i);
    }

    public ViewPager.OnPageChangeListener getPageChangeListener() {
        return pageChangeListener;
    }

    public void setCurrentItem(int i) {

        if(viewPager != null && viewPager.getAdapter() != null)
        {
            int count = viewPager.getAdapter().getCount();

            for(int j=0; j < count; j++)
            {
                CharSequence sequence = viewPager.getAdapter().getPageTitle(j);

                String title = null;

                if(sequence != null)
                {
                    title = sequence.toString();
                    TextView view = new TextView(context);
                    view.setTextSize(20f);
                    view.setTypeface(Typeface.DEFAULT_BOLD);
                    view.setText(title);
                }
            }
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    /**
     * Registering as listener before populateTabs means later page changes rebuild the strip;
     * passing null clears the pager, and populateTabs then returns at once, leaving any existing
     * tabs in place.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;

        if(this.viewPager != null)
        {
            this.viewPager.addOnPageChangeListener(this);

            setCurrentItem(this.viewPager.getCurrentItem());
        }

        populateTabs();
    }

    /**
     * Each tab's tag holds its position; setting the pager item fires onPageSelected, which
     * rebuilds the tabs with the new active one.
     */
    private View.OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view != null)
            {
                Object object = view.getTag();

                if(object != null)
                {
                    // The tag was stored as an autoboxed int, so this cast unboxes it back.
                    int position = (int) object;

                    if(viewPager != null)
                        viewPager.setCurrentItem(position);

                }
            }
        }
    };
}
