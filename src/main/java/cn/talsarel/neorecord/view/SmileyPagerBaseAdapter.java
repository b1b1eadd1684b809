/*
 * Splits a Seal array into pages of IMG_NUM_ON_ONE_PAGER seals, each shown as a GridView backed by
 * a SmileyGridAdapter over that page's slice. The adapter listens for clicks on every grid it
 * builds and passes them to the abstract onGridItemClick, which subclasses implement.
 */
package cn.talsarel.neorecord.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.talsarel.neorecord.beans.Seal;
import cn.talsarel.neorecord.drag.SimplePagerAdapter;
import cn.talsarel.yiqian.R;

/**
 * PagerAdapter for ViewPaging, every page show some smileys, which are
 * organized by GridView, user can access these smileys which are located in
 * GridView.
 */
public abstract class SmileyPagerBaseAdapter extends SimplePagerAdapter implements
		AdapterView.OnItemClickListener {

	public static final int IMG_NUM_ON_ONE_PAGER = 12;

	private Context mContext;

	private LayoutInflater inflater;

	private Seal[] seals;

	public SmileyPagerBaseAdapter(Context context, Seal[] seals) {
		this.mContext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.seals = seals;

	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((GridView) view);
	}

	@Override
	public int getCount() {
		// Ceiling division: 30 seals give 2 full pages plus 6 left over, so 3 pages, and an empty
		// array gives 0.
		int size = seals.length / IMG_NUM_ON_ONE_PAGER;
		int leftNum = seals.length % IMG_NUM_ON_ONE_PAGER;
		if (leftNum > 0) {
			size++;
		}
		return size;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		ViewPager viewPager = (ViewPager) collection;
		GridView grid = (GridView) inflater.inflate(R.layout.smilly_grid, null);

		// Slice bounds are inclusive. For page 2 of 30 seals, head is 24, and 24 + 12 is not below
		// 30, so tail is 29 and the page holds 6 seals.
		int head = 0;
		if (position > 0)
			head = position * IMG_NUM_ON_ONE_PAGER;
		int tail = seals.length - 1;
		// With 12 or fewer seals, the only page runs to the last seal.
		if (seals.length > IMG_NUM_ON_ONE_PAGER) {
			if ((head + IMG_NUM_ON_ONE_PAGER) < seals.length) {
				tail = head + IMG_NUM_ON_ONE_PAGER - 1;
			} else {
				tail = seals.length - 1;
			}
		}

		Seal[] subSeals = new Seal[tail - head + 1];
		int j = 0;
		for (int i = head; i <= tail; i++) {
			subSeals[j] = seals[i];
			j++;
		}

		grid.setAdapter(new SmileyGridAdapter(mContext, subSeals));
		grid.setOnItemClickListener(this);
	    // The grid is both inserted and returned, so destroyItem later receives this same GridView
	    // to remove.
	    viewPager.addView(grid, 0);
		return grid;
	}

	/**
	 * The position passed on is within the clicked page's grid, not the full seals array; the Seal
	 * itself is the parent adapter's item at that position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		onGridItemClick(parent, view, position, id);

	}

	protected abstract void onGridItemClick(AdapterView<?> parent, View view,
			int position, long id);
}
