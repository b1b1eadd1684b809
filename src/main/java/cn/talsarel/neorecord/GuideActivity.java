/*
 * Shows a swipeable series of five introduction images with a row of indicator dots beneath.
 * onCreate must build the image views first, because the pager adapter and the dot row both size
 * themselves from images. Each page change repaints the dots and switches the skip button's label
 * on the last page. The skip button records has_guided in the "NeoBaby" preferences and opens the
 * main tab screen.
 */
package cn.talsarel.neorecord;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.talsarel.neorecord.guide.GuideViewPager;
import cn.talsarel.yiqian.R;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private LinearLayout mGuideLy;
	private GuideViewPager viewPager;
	private ArrayList<View> images;
	private GuidePagerAdapter guidePagerAdapter;
	/**
	 * Page order follows this array, and one page and one dot are made per entry.
	 */
	private int[] drawables = { R.drawable.guide_1, R.drawable.guide_2,
								R.drawable.guide_3, R.drawable.guide_4, 
								R.drawable.guide_5};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        initImages();
        initViewPager();
        initBottomView();
	}

	private void initViewPager(){
		viewPager = (GuideViewPager) findViewById(R.id.guide_pager);
		guidePagerAdapter = new GuidePagerAdapter();
		viewPager.setAdapter(guidePagerAdapter);
		viewPager.setOnPageChangeListener(this);
	}
	
	private void initImages(){
		
		images = new ArrayList<View>();
		for (int i=0;i<drawables.length;i++) {
			ImageView img = new ImageView(this);
			// The drawable is set as the view's background.
			img.setBackgroundResource(drawables[i]);
			img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			images.add(img);
		}
		
	}
	
	private void initBottomView() {
		mGuideLy = (LinearLayout) findViewById(R.id.linear_guide);
		for (int i = 0; i < images.size(); i++) {
			ImageView img = new ImageView(this);
			// The first dot starts highlighted to match page 0, which the pager shows first.
			if (i == 0 || images.size() == 1) {
				img.setImageResource(R.drawable.guide_dot_white);
			} else {
				img.setImageResource(R.drawable.guide_dot_black);
			}
			img.setClickable(false);
			// Padding is 10 px on the left and right, which spaces the dots apart.
			img.setPadding(10, 0, 10, 0);
			mGuideLy.addView(img);
		}
	}
	
	/**
	 * Whatever result a child activity returns is passed straight back to this screen's caller,
	 * and the guide closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(resultCode);
		finish();
	}

	@Override
	public void onPageScrolled(int position, float offset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < mGuideLy.getChildCount(); i++) {
			// Dot index matches page index because both were built from the same images list.
			if (i == position) {
				((ImageView) mGuideLy.getChildAt(position))
						.setImageResource(R.drawable.guide_dot_white);
			} else {
				((ImageView) mGuideLy.getChildAt(i))
						.setImageResource(R.drawable.guide_dot_black);
			}
		}
		Button btn = (Button) findViewById(R.id.ibtn_skip);
		// The last page is childCount - 1; with five dots that is page 4, where the label changes.
		if (position == mGuideLy.getChildCount()-1){
			btn.setText("完成");
		}else{
			btn.setText("跳过");
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	/**
	 * Serves the prebuilt views in images, adding and removing them from the pager rather than
	 * creating new ones.
	 */
	private class GuidePagerAdapter extends PagerAdapter{
		
		@Override
		public void destroyItem(View container, int position,	Object object) {
			ViewPager viewPager = ((ViewPager) container);
			viewPager.removeView(images.get(position));
		}
		
		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return images.size();
		}
		
		@Override
		public Object instantiateItem(View container,	int position) {
			ViewPager viewPager = ((ViewPager) container);
			// The view itself is returned as the page key, which is why isViewFromObject compares
			// by identity.
			viewPager.addView(images.get(position), 0);
			return images.get(position);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			return view == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
		
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ibtn_skip){
			savePreference();
			startMainActivity();
		}
	}
	
	private void savePreference(){
		// Mode 0 is MODE_PRIVATE; commit writes synchronously before the main screen starts.
		SharedPreferences sharedPreferences = getSharedPreferences("NeoBaby", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("has_guided", true);
		editor.commit();
	}
	
	private void startMainActivity(){
		Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
		// Finishing keeps the guide out of the back stack once the main screen opens.
		finish();
	}
}
