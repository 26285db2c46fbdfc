package pager;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Page change callbacks of a tab strip: onPageScrolled, onPageSelected and
 * onPageScrollStateChanged, as ViewPager2 reports them.
 */
public abstract class PageChangeListener extends ViewPager2.OnPageChangeCallback {
}
