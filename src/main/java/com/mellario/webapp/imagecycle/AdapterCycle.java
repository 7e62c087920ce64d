/*
 * Adapts a list of ready-made views to a ViewPager. Each page's key object is the view itself,
 * which is why isViewFromObject can compare by identity.
 */
package com.mellario.webapp.imagecycle;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * Pager adapter over the banner views.
 */
public class AdapterCycle extends PagerAdapter {

	/**
	 * The caller's list itself, not a copy; if it changes, notifyDataSetChanged must follow,
	 * because getCount reads its size on every call.
	 */
	private List<View> mViews;

	public AdapterCycle(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// The view is added to the pager and also returned as the page key, which isViewFromObject
		// relies on.
		View v = mViews.get(position);
		((ViewPager) container).addView(v);
		return v;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}
