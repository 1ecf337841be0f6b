/*
 * A tab strip for a ViewPager: one tab per page showing the adapter's page title, spread over
 * the width. Tapping a tab selects its page; the underline and the selected tab follow the pager
 * as it is swiped or changed.
 */
package com.seldetor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Holds one TabStrip child for its whole life. The pager given to setViewPager must already have
 * its adapter, since populateTabStrip reads the page count and titles from it at once.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int SELECTED_COLOR = Color.WHITE;
    /**
     * White at alpha 0xB3 (179 of 255, about 70% opacity), so unselected titles are dimmer than
     * the selected one.
     */
    private static final int NORMAL_COLOR = 0xB3FFFFFF;

    private final TabStrip tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, so the weight-1 tabs split that width
        // evenly instead of wrapping their text.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Shows a tab for each page of the pager's adapter and follows the pager from now on. */
    public void setViewPager(ViewPager viewPager) {
        // Drops the tabs of an earlier pager so a second call does not append a second set.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
            // Runs after the listener is attached, and only for a non-null pager, because it calls
            // viewPager.getAdapter().
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // An adapter with no pages adds no tabs; TabStrip.onDraw then finds no child at the
        // selected position and draws no underline.
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = dp(16);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(padding, 0, padding, 0);
            tab.setText(adapter.getPageTitle(i));
            // A final copy of the loop index for the click listener, so each tab selects its own
            // page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share: 360dp at xhdpi is 720px, so
            // three tabs get 240px each.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Brings the title colours and the underline in line with the pager's current page before
        // any page event arrives.
        selectTab(viewPager.getCurrentItem());
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            // The selected state is set alongside the explicit colour, so state-based backgrounds
            // also follow the selection.
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Keeps 24dp of the tab to the left in view. Example at xhdpi: tab left 240px, width
            // 240px, offset 0.5 gives 240 + 120 - 48 = 312. HorizontalScrollView.scrollTo clamps
            // that to the scrollable range.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - dp(24), 0);
        }
    }

    private int dp(float value) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values; at density
        // 2, dp(16) is 32.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * The last state seen in onPageScrollStateChanged. It starts at 0, which is
         * SCROLL_STATE_IDLE.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the underline
            // and the scroll. Only when idle does the underline jump straight to the new page
            // here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0f);
            }
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }

    /** The row of tabs; draws the underline below the selected tab. */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private int selectedPosition;
        /**
         * The fraction, from 0 to 1, of the way toward the next tab; onDraw blends the underline
         * by it.
         */
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // Without this a LinearLayout with no background skips onDraw, and the underline would
            // never be painted.
            setWillNotDraw(false);
            indicatorPaint.setColor(SELECTED_COLOR);
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Moves each edge toward the next tab's edge. Example: left 0, next left 240,
                // offset 0.25 gives a left edge of 60.
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            int height = getHeight();
            // A 2dp bar along the strip's bottom edge, between the blended edges.
            canvas.drawRect(left, height - dp(2), right, height, indicatorPaint);
        }
    }
}
