package cn.talsarel.neorecord.drag;

import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * A pager adapter whose pages are their own views: instantiateItem returns the view it adds.
 */
public abstract class SimplePagerAdapter extends PagerAdapter {

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
