/*
 * Draws a scrolling row of tab titles for a ViewPager and keeps it in step with the pager.
 * setViewPager builds one TextView per page title inside the inner TabStrip and registers a
 * PageListener. As the pager scrolls, the listener hands the page and fraction to TabStrip, which
 * redraws a bar under the tabs, and scrolls the row so the current tab stays in view.
 * mScrollState, kept by the listener, decides whether a page selection moves the bar itself.
 * setViewPager reads the count and titles from the pager's adapter, so the adapter must be set
 * first.
 */
package com.calvetra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs for a ViewPager: one tab per page title, a tap selects that page, and an indicator
 * under the selected tab follows the pager's scrolling.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Sizes in dips, turned into pixels by dp(): at density 2.0, TITLE_OFFSET_DIPS gives 48 px of
     * the previous tab left showing.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    private final TabStrip mTabStrip;
    private final int mTitleOffset;
    /**
     * Null until setViewPager is called; onAttachedToWindow checks for that before using it.
     */
    private ViewPager mViewPager;
    private int mScrollState;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // The tabs share out the width when they fit and scroll when they do not.
        setFillViewport(true);
        mTitleOffset = dp(TITLE_OFFSET_DIPS);
        mTabStrip = new TabStrip(context);
        // The strip is the scroll view's single child, which HorizontalScrollView requires.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * @param colorId color resource of the selected tab's indicator
     */
    public void setSelectedIndicatorColors(@ColorRes int colorId) {
        // TabStrip is nested, so its private paint can be reached here; invalidate redraws the bar
        // in the new colour.
        mTabStrip.mPaint.setColor(ContextCompat.getColor(getContext(), colorId));
        mTabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared so a second call does not append a new set after the first.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new PageListener());

        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy per iteration gives each tab's click lambda its own page index.
            final int position = i;
            TextView tab = createTabView(adapter.getPageTitle(i));
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            // Wrapped width with weight 1: when the tabs fit, fillViewport stretches the strip and
            // the spare width is split evenly among them; when they do not, each keeps its text
            // width and the row scrolls.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT, 1f));
        }
        // Puts the bar under the current page at once, before any scroll callback arrives.
        mTabStrip.onPageScrolled(viewPager.getCurrentItem(), 0);
    }

    private TextView createTabView(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        int padding = dp(TAB_PADDING_DIPS);
        tab.setPadding(padding, padding, padding, padding);
        TypedValue outValue = new TypedValue();
        // With resolveRefs true the theme attribute resolves to a drawable resource id, giving
        // each tab the theme's touch feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        tab.setBackgroundResource(outValue.resourceId);
        return tab;
    }

    private int dp(int dips) {
        // The cast truncates: 16 dips at density 1.5 give 24 px, 3 dips at 1.5 give 4 px (4.5 cut
        // down).
        return (int) (dips * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // A pager set before the view was attached gets its current tab scrolled into view
            // here.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the tab at index (moved on by offset of a tab's width) is in view, leaving part of
     * the previous tab showing.
     */
    private void scrollToTab(int index, float offset) {
        View tab = mTabStrip.getChildAt(index);
        if (tab == null) {
            return;
        }
        // Example: tab left 300, width 200, offset 0.5 gives 300 + 100 = 400; with a 48 px title
        // offset the row scrolls to 352.
        int target = tab.getLeft() + Math.round(offset * tab.getWidth());
        // Only the first tab at rest stays flush with the left edge; any later position leaves
        // mTitleOffset of the previous tab visible.
        if (index > 0 || offset > 0) {
            target -= mTitleOffset;
        }
        scrollTo(target, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Bar and scroll position both follow the drag fraction, so they move together frame
            // by frame.
            mTabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Set by code while idle, there is no scrolling to follow, so jump straight there.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onPageScrolled(position, 0);
                scrollToTab(position, 0);
            }
            // Whichever way the page changed, only its tab is marked selected and every other tab
            // is cleared.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored for onPageSelected: a selection that arrives while the pager is not idle is
            // left for onPageScrolled to follow.
            mScrollState = state;
        }
    }

    /**
     * The tabs themselves, drawing the indicator under the selected one.
     */
    private static class TabStrip extends LinearLayout {

        private static final int INDICATOR_THICKNESS_DIPS = 3;

        private final Paint mPaint = new Paint();
        private final int mIndicatorThickness;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this the bar would never be drawn.
            setWillNotDraw(false);
            // 3 dips at density 2.0 give 6 px.
            mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float positionOffset) {
            mSelectedPosition = position;
            // Only the page and fraction are stored; the bar's edges are worked out in onDraw from
            // the tabs' current bounds.
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(mSelectedPosition);
            // No tab at this position, as before any tabs exist, draws nothing.
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            // Between two pages the indicator slides from one tab towards the next.
            if (mSelectionOffset > 0f && next != null) {
                // Example: offset 0.25, current tab 0 to 100, next tab 100 to 260: left = 0.25 ×
                // 100 + 0.75 × 0 = 25, right = 0.25 × 260 + 0.75 × 100 = 140.
                left = Math.round(mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                right = Math.round(mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
            }
            int height = getHeight();
            // The bar sits along the strip's bottom edge, mIndicatorThickness pixels tall.
            canvas.drawRect(left, height - mIndicatorThickness, right, height, mPaint);
        }
    }
}
