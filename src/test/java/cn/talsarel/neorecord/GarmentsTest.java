/*
 * Checks the garment list and detail screens against data from the test backend. A list row shows
 * its name, count and age range, and its image becomes a BitmapDrawable once downloaded. Tapping
 * the image starts the detail screen with the picture URLs, where the name, the category, an
 * n/total counter and one dot per picture are checked. A tap on a page swaps the details for the
 * dots, and the back buttons finish both screens. Waits use NewNoteTest.until.
 */
package cn.talsarel.neorecord;

import static cn.talsarel.neorecord.NewNoteTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import cn.talsarel.neorecord.story.*;
import cn.talsarel.yiqian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class GarmentsTest {

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listFromTheServerThenDetailWithPagerCountAndDots() throws Exception {
		TestBackend.get();
		TongzhuangListActivity list = Robolectric.buildActivity(TongzhuangListActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// The wait needs the adapter and two child views; the second child is the row under test.
		until(() -> lv.getAdapter() != null && lv.getChildCount() == 2);
		View row = lv.getChildAt(1);
		assertEquals("碎花连衣裙", text(row, R.id.tv_name));
		assertEquals("2", text(row, R.id.tv_num));
		assertEquals("年龄:2-4岁", text(row, R.id.tv_ages));
		ImageView pic = (ImageView) row.findViewById(R.id.img);
		// The image loads asynchronously; checking the exact class waits until a downloaded
		// BitmapDrawable replaces whatever was shown before.
		until(() -> pic.getDrawable() != null && pic.getDrawable().getClass() == BitmapDrawable.class);

		pic.performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(TongzhuangDetailActivity.class.getName(), open.getComponent().getClassName());
		// Two URLs give the "/2" counter and two dots on the detail screen.
		assertEquals(2, open.getStringArrayListExtra("pic_urls").size());
		TongzhuangDetailActivity d = Robolectric.buildActivity(TongzhuangDetailActivity.class, open).setup().get();
		View root = d.getWindow().getDecorView();
		assertEquals("碎花连衣裙", text(root, R.id.tv_name));
		assertEquals("品类:裙装", text(root, R.id.tv_category));
		assertEquals("1/2", text(root, R.id.tv_num));
		LinearLayout dots = (LinearLayout) d.findViewById(R.id.linear_guide);
		assertEquals(2, dots.getChildCount());
		ViewPager pager = (ViewPager) d.findViewById(R.id.pager);
		// the first picture, fetched from the server
		ImageView page0 = (ImageView) pager.getChildAt(pager.getChildCount() - 1);
		until(() -> page0.getDrawable() != null && page0.getDrawable().getClass() == BitmapDrawable.class);
		// Changing the page updates the counter at once, with no waiting.
		pager.setCurrentItem(1);
		assertEquals("2/2", text(root, R.id.tv_num));
		// a tap on a picture swaps the details for the dots
		page0.performClick();
		assertEquals(View.GONE, d.findViewById(R.id.detail).getVisibility());
		assertEquals(View.VISIBLE, dots.getVisibility());
		d.findViewById(R.id.btn_left).performClick();
		// The left title button finishes the screen on each level.
		assertTrue(d.isFinishing());
		list.findViewById(R.id.btn_left).performClick();
		assertTrue(list.isFinishing());
	}
}
