/*
 * Adapts a ViewPager to plain views. instantiateItem asks the subclass for a position's view, adds
 * it to the pager and returns the view itself as the page key, so isViewFromObject can compare by
 * identity and destroyItem can cast the key back to remove it.
 */
package com.bradavo.yaapmoney.utils;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter whose pages are plain views: subclasses build each page in getView, this class adds
 * it to the pager and removes it again when the pager drops it.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {

    public abstract View getView(int position, ViewPager pager);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast throws unless the adapter is attached to a ViewPager.
        View view = getView(position, (ViewPager) container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
