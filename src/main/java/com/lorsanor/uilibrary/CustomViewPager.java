/*
 * A ViewPager whose swipe paging can be turned off at runtime; while the flag is false, it neither
 * intercepts nor handles touches.
 */
package com.lorsanor.uilibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private boolean enablePaging = true;

    public CustomViewPager(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so when paging is off ViewPager never sees the event and child
        // views keep the gesture.
        return enablePaging && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return enablePaging && super.onTouchEvent(event);
    }

    /**
     * Takes effect from the next touch event.
     */
    public void setEnablePaging(boolean enablePaging) {
        this.enablePaging = enablePaging;
    }
}
