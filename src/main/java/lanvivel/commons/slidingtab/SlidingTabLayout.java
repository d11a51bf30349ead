/*
 * Lays out one tab per page of the pager's adapter in a horizontally scrolling strip and draws a
 * sliding underline beneath the current page. setViewPager rebuilds the tabs and attaches a
 * page-change listener. As the pager scrolls, that listener passes the position and offset to the
 * inner strip, which redraws the indicator, and scrolls the outer view so the tab's left edge sits
 * at the scroll start. Call the layout setters before setViewPager: only the colorizer and the
 * indicator colours reach tabs that already exist.
 */
package lanvivel.commons.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, one per page with the page's title, in the manner of the
 * SlidingTabLayout of Google's Android samples. Tapping a tab selects its page; the selected tab
 * is underlined with the indicator colour and scrolled into view as the pages move.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colour of each tab's title.
     */
    public interface TabColorizer {
        /**
         * Called with each tab index from 0 upward; returns a colour int.
         */
        int getTabColor(int position);
    }

    private static final int TAB_PADDING_DIPS = 16;
    private static final int INDICATOR_HEIGHT_DIPS = 3;

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private boolean mDistributeEvenly;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private TabColorizer mTabColorizer;
    /**
     * Only scrolling is followed: position is the page at the left of the view, and positionOffset
     * in [0, 1) is how far the next page has moved in.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport makes the strip at least as wide as the view, so weighted tabs can
        // share that width when setDistributeEvenly is on.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Each tab gets the same width instead of the width of its title. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /** Tabs are inflated from layoutResId, and the title goes into its TextView textViewId. */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        applyTabColors();
    }

    /** The indicator of a tab takes colors[position % colors.length]. */
    public void setSelectedIndicatorColors(int... colors) {
        // colors must hold at least one value, since onDraw takes the position modulo its length.
        mTabStrip.indicatorColors = colors;
        mTabStrip.invalidate();
    }

    /** Builds the tabs from the pager's adapter and follows the pager from now on. */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs and titles are dropped and the listener comes off the previous pager, so a
        // second call never doubles tabs or callbacks; passing null leaves an empty strip.
        mTabStrip.removeAllViews();
        mTabStrip.titles.clear();
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageChangeListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        // The pager needs its adapter set before this call, since the count comes from it.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;
            // A layout id of 0 means none was set, so a padded, centred TextView is built instead;
            // a custom layout must contain the TextView id.
            if (mTabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            } else {
                tabTitleView = new TextView(getContext());
                tabTitleView.setGravity(Gravity.CENTER);
                int padding = dips(TAB_PADDING_DIPS);
                tabTitleView.setPadding(padding, padding, padding, padding);
                tabView = tabTitleView;
            }
            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                }
                // Width 0 with weight 1 gives every tab an equal share; for example, three tabs in
                // a 900-pixel strip get 300 each.
                lp.width = 0;
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }
            tabTitleView.setText(adapter.getPageTitle(i));
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
            mTabStrip.titles.add(tabTitleView);
        }
        // Places the indicator under the pager's current page at once, before any scroll event
        // arrives.
        mTabStrip.onPageScrolled(mViewPager.getCurrentItem(), 0f);
        applyTabColors();
    }

    private void applyTabColors() {
        if (mTabColorizer == null) {
            return;
        }
        for (int i = 0; i < mTabStrip.titles.size(); i++) {
            mTabStrip.titles.get(i).setTextColor(mTabColorizer.getTabColor(i));
        }
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example: a tab at left 200 with width 100 at offset 0.5 scrolls to 250, so the view
            // follows the page halfway through the swipe.
            int targetScrollX = selectedChild.getLeft() + (int) (positionOffset * selectedChild.getWidth());
            scrollTo(targetScrollX, 0);
        }
    }

    private int dips(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * The tabs in a row, with the indicator drawn under the selected one (moving with the pages).
     */
    private class TabStrip extends LinearLayout {
        final java.util.List<TextView> titles = new java.util.ArrayList<>();
        final Paint paint = new Paint();
        int[] indicatorColors = {0xFF33B5E5};
        int selectedPosition;
        float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this flag lets the indicator be drawn.
            setWillNotDraw(false);
        }

        void onPageScrolled(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(selectedPosition);
            // Nothing is drawn before tabs exist or when the position has no tab.
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // The underline blends between the current and next tab by the offset: with the
            // current tab at 0 to 100, the next at 100 to 250 and offset 0.4, left is 40 and right
            // is 160.
            if (selectionOffset > 0f && next != null) {
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            paint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            // A bar INDICATOR_HEIGHT_DIPS high along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - dips(INDICATOR_HEIGHT_DIPS), right, getHeight(), paint);
        }
    }
}
