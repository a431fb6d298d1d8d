/*
 * Keeps a horizontally scrolling row of tabs in step with a ViewPager. setViewPager registers the
 * shared pageListener and has populateTabs inflate one tab per adapter page. Page scrolling moves
 * the TabStrip indicator by a fraction of a tab, and page selection calls selectTab and then
 * scrollToTab to centre that tab. A tap on a tab only moves the pager, and the pager's
 * onPageSelected callback then updates the strip, so a selection always passes through the pager.
 * updateGradients runs after every scroll and layout and shows each edge view only while tabs
 * extend past that edge.
 */
package com.galvalor.tv.gp.mbl.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvalor.tv.gp.mbl.R;

/**
 * A scrollable strip of tabs for a ViewPager: one tab (R.layout.fragment_tab_item) per page
 * title, an indicator line under the selected tab, a click selects the page. Optional gradient
 * views at the edges are shown only where tabs are scrolled out of sight.
 */
public class MooviSlidingTabLayout extends HorizontalScrollView {

    /**
     * Alpha that selectTab gives every tab except the selected one, which gets full opacity.
     */
    private static final float UNSELECTED_TAB_ALPHA = 0.6f;

    /**
     * Only child of this scroll view, added in the constructor; every tab is its child, so its
     * child count is the tab count that all range checks use.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private View leftGradient;
    private View rightGradient;

    /**
     * One shared instance, so that setViewPager can remove exactly this listener before adding it
     * to another pager.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 to 1 toward tab position + 1: position 2 with offset 0.25
            // draws the indicator a quarter of the way from tab 2 to tab 3.
            tabStrip.setIndicator(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // selectTab resets the offset to 0, so once a page settles the indicator lies exactly
            // under its tab.
            selectTab(position);
            scrollToTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public MooviSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to at least this view's width; with each tab weighted
        // 1, tabs that fit share the width equally.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        // WRAP_CONTENT lets the strip grow wider than this view so it can scroll; updateGradients
        // compares that width with the visible width.
        addView(tabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Either view may be null, and updateGradients skips a null one; it runs at once so the views
     * match the current scroll.
     */
    public void setGradientViews(View left, View right) {
        leftGradient = left;
        rightGradient = right;
        updateGradients();
    }

    /**
     * Binds the strip to the pager (again): tabs are rebuilt from its adapter and the pager is
     * followed with one listener, however often this is called.
     */
    public void setViewPager(ViewPager pager) {
        // Removing the listener first means repeated calls, even with the same pager, never
        // register it twice.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
        }
        // A null pager, or a pager without an adapter, leaves the strip empty.
        populateTabs();
    }

    /**
     * Selects a tab and moves the pager to that page (which reports onPageSelected to the
     * pager's listeners when the page changes).
     */
    public void setCurrentTab(int position) {
        // The range is the current tab count, not the adapter's, so after an adapter change
        // notifyDataSetChanged must run before new positions are accepted.
        if (viewPager == null || position < 0 || position >= tabStrip.getChildCount()) {
            return;
        }
        viewPager.setCurrentItem(position);
        // The strip is updated here as well; when setCurrentItem changes the page, pageListener
        // repeats these two calls with the same result.
        selectTab(position);
        scrollToTab(position);
    }

    /**
     * Re-reads the titles and the number of pages; the pager's current page stays selected.
     */
    public void notifyDataSetChanged() {
        populateTabs();
    }

    /**
     * Scrolls the strip to the next tab; false when the current tab is the last one.
     */
    public boolean scrollToNextTab() {
        if (viewPager == null) {
            return false;
        }
        // Counts from the pager's current page, not from the scroll position, so repeated calls
        // without a page change keep going to the same tab: with page 3 current, every call
        // scrolls to tab 4.
        int next = viewPager.getCurrentItem() + 1;
        if (next >= tabStrip.getChildCount()) {
            return false;
        }
        scrollToTab(next);
        return true;
    }

    /**
     * Scrolls the strip to the previous tab; false when the current tab is the first one.
     */
    public boolean scrollToPreviousTab() {
        if (viewPager == null) {
            return false;
        }
        int previous = viewPager.getCurrentItem() - 1;
        // The upper check also rejects a pager page beyond a tab list that has not been rebuilt
        // yet.
        if (previous < 0 || previous >= tabStrip.getChildCount()) {
            return false;
        }
        scrollToTab(previous);
        return true;
    }

    private void populateTabs() {
        // Clearing first means repopulating never doubles the tabs.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            // Refreshes the edge views for the empty strip; onLayout refreshes them again once the
            // new width is measured.
            updateGradients();
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = inflater.inflate(R.layout.fragment_tab_item, tabStrip, false);
            TextView title = (TextView) tab.findViewById(R.id.tv_tab_title);
            CharSequence pageTitle = adapter.getPageTitle(i);
            // A null page title shows as empty text.
            title.setText(pageTitle == null ? "" : pageTitle);
            // Captured by the click listener, which only moves the pager; pageListener then does
            // the selecting and scrolling.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            // Weight 1 only matters when fill-viewport makes the strip wider than its tabs; the
            // extra width is then split evenly between them.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        // With an empty adapter the current page has no tab: selectTab marks nothing selected,
        // onDraw skips the indicator and scrollToTab returns at once.
        int current = viewPager.getCurrentItem();
        selectTab(current);
        scrollToTab(current);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            // The selected state lets state-dependent resources in the tab layout react, and the
            // alpha dims the others.
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : UNSELECTED_TAB_ALPHA);
        }
        tabStrip.setIndicator(position, 0);
    }

    /**
     * Scrolls so that the tab is centred (as far as the strip allows); waits for the first
     * layout if the strip has not been measured yet.
     */
    private void scrollToTab(final int position) {
        if (position < 0 || position >= tabStrip.getChildCount()) {
            return;
        }
        // Before the first layout the widths are 0 and the centring sum would be wrong, so the
        // scroll is retried once after a post.
        if (getWidth() == 0 || tabStrip.getChildAt(position).getWidth() == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the tabs may have been rebuilt meanwhile; if the tab
                    // is still unmeasured, the retry is dropped rather than posted again.
                    if (getWidth() > 0 && position < tabStrip.getChildCount()
                            && tabStrip.getChildAt(position).getWidth() > 0) {
                        scrollToTab(position);
                    }
                }
            });
            return;
        }
        View tab = tabStrip.getChildAt(position);
        // Puts the tab's centre at the view's centre: with a view 400 wide and a tab at left 500,
        // width 100, it scrolls to 500 − 150 = 350, which shows the tab at 150..250.
        // smoothScrollTo keeps the target within the scroll range.
        smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateGradients();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateGradients();
    }

    private void updateGradients() {
        int scrollX = getScrollX();
        if (leftGradient != null) {
            leftGradient.setVisibility(scrollX > 0 ? VISIBLE : INVISIBLE);
        }
        if (rightGradient != null) {
            // Visible while the strip goes past the right edge: scrollX 100, width 400 and strip
            // 600 give 500 < 600, so it shows.
            rightGradient.setVisibility(scrollX + getWidth() < tabStrip.getWidth() ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * The row of tabs; draws the indicator line under the selected tab, sliding along while the
     * pager is dragged.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        /**
         * Tab index and fraction toward the next tab, written only through setIndicator.
         */
        private int indicatorPosition = 0;
        private float indicatorOffset = 0;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout does not call onDraw unless this is cleared, and the indicator would
            // never be drawn.
            setWillNotDraw(false);
            // Indicator thickness in pixels, drawn along the strip's bottom edge.
            indicatorHeight = context.getResources().getDimensionPixelSize(R.dimen.indicator_height);
            indicatorPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        void setIndicator(int position, float offset) {
            indicatorPosition = position;
            indicatorOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (indicatorPosition < 0 || indicatorPosition >= getChildCount()) {
                return;
            }
            View tab = getChildAt(indicatorPosition);
            float left = tab.getLeft();
            float right = tab.getRight();
            // Blends both edges toward the next tab: a tab at 0..100, the next at 100..250 and
            // offset 0.5 give an indicator from 50 to 175. The last tab never blends.
            if (indicatorOffset > 0 && indicatorPosition + 1 < getChildCount()) {
                View next = getChildAt(indicatorPosition + 1);
                left += (next.getLeft() - left) * indicatorOffset;
                right += (next.getRight() - right) * indicatorOffset;
            }
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
