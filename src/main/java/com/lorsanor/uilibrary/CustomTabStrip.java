/*
 * Draws a horizontal row of equal-width text tabs bound to a ViewPager2, colours the selected tab,
 * and paints dividers and an underline in onDraw. setViewPager builds one tab per adapter item,
 * reads titles when the adapter provides them, and registers a callback that keeps the selection
 * in step with page swipes. A tab click changes the page unless the click listener returns false.
 * setViewPager must run before setOnPageChangeListener, which registers on the stored pager.
 */
package com.lorsanor.uilibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import pager.PageChangeListener;

/**
 * Tab strip for a ViewPager2: one title per page, taken from an adapter that is a TitleProvider,
 * with an indicator under the selected tab. A click listener may veto a tab change.
 */
public class CustomTabStrip extends LinearLayout {

    public interface TitleProvider {
        CharSequence getPageTitle(int position);
    }

    public interface OnTabClickListener {
        // false keeps the current page
        boolean onTabClick(int tabIndex);
    }

    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    private ViewPager2 pager;
    private OnTabClickListener tabClickListener;
    /**
     * Default colours are ARGB ints; select applies them, and each setter reapplies them to the
     * current tabs.
     */
    private int textColor = 0xFFCCCCCC;
    private int selectedTextColor = 0xFFFFFFFF;
    /**
     * Index of the highlighted tab; onDraw underlines this child and draws no indicator when the
     * index has no child.
     */
    private int selected;

    public CustomTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default, and clearing this flag lets the dividers and
        // indicator be painted.
        setWillNotDraw(false);
    }

    public void setViewPager(ViewPager2 pager) {
        this.pager = pager;
        removeAllViews();
        // A pager without an adapter gets no tabs. The count is read once here, so the tabs do not
        // follow later adapter changes.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            // Copied into a final local so that each click lambda keeps its own tab index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setSingleLine(true);
            // 4dp converted to pixels; with density 2 this gives 8px at the sides and 24px at the
            // top and bottom.
            int padding = (int) (4 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 3 * padding, padding, 3 * padding);
            if (pager.getAdapter() instanceof TitleProvider) {
                tab.setText(((TitleProvider) pager.getAdapter()).getPageTitle(i));
            }
            tab.setOnClickListener(v -> {
                // With no listener set, every click switches the page.
                if (tabClickListener == null || tabClickListener.onTabClick(position)) {
                    pager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Each call to setViewPager registers one more callback on the pager.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Highlights whichever page the pager already shows at bind time.
        select(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        pager.registerOnPageChangeCallback(listener);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        select(selected);
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        select(selected);
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == position ? selectedTextColor : textColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // Starts at 1, so every tab except the first gets a divider on its left edge, 1dp wide and
        // inset 12dp from top and bottom.
        for (int i = 1; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            canvas.drawRect(tab.getLeft(), tab.getTop() + 12 * density, tab.getLeft() + density,
                    tab.getBottom() - 12 * density, dividerPaint);
        }
        View tab = getChildAt(selected);
        if (tab != null) {
            // The indicator spans the selected tab's width along the bottom 3dp of the strip.
            canvas.drawRect(tab.getLeft(), getHeight() - 3 * density, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
