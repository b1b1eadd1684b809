/*
 * Drives the app's start in Robolectric. A launcher intent opens the splash screen, and a tap on
 * it leads to the guide while has_guided is unset. The guide's button sets that flag and opens the
 * main tabs, so a later tap goes straight to the tabs. The first test depends on this order. The
 * second test opens a few screens with the extras their callers send, each through the full
 * lifecycle. The shared app, prefs, idle and bindNetService helpers come from AccountTest.
 */
package cn.talsarel.neorecord;

import static cn.talsarel.neorecord.AccountTest.app;
import static cn.talsarel.neorecord.AccountTest.bindNetService;
import static cn.talsarel.neorecord.AccountTest.idle;
import static cn.talsarel.neorecord.AccountTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.talsarel.neorecord.milestone.DetailSTActivity;
import cn.talsarel.yiqian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: launcher, guide, main tabs; and the screens no other test opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Builds SplashActivity from a MAIN/LAUNCHER intent, taps its image and returns the intent it
	 * then started. It also asserts that the splash finishes itself after the tap.
	 */
	static Intent tapSplash() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		splash.findViewById(R.id.img_splash).performClick();
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	/**
	 * Gives the drawable resource id that the n-th indicator dot was created from, so a white dot
	 * can be told from a black one. The child at n must be an ImageView.
	 */
	static int dot(LinearLayout dots, int n) {
		return shadowOf(((ImageView) dots.getChildAt(n)).getDrawable()).getCreatedFromResId();
	}

	/** Checks the radio button; returns the tab's activity and the title bar's text, or "-" when the bar is hidden. */
	static String tab(MainTabActivity main, int radio) {
		((RadioButton) main.findViewById(radio)).performClick();
		// The tab spec's shadow gives back the intent the tab was built with, and its component
		// names the activity hosted in the tab.
		Intent content = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		String title = main.findViewById(R.id.title_bar).getVisibility() != View.VISIBLE ? "-"
				: ((TextView) main.findViewById(R.id.title)).getText().toString();
		// The greedy ".*\." strips everything up to the last dot, so
		// "cn.talsarel.neorecord.RecordActivity" becomes "RecordActivity". A visible bar with an
		// empty title leaves a trailing space, as in "RecordActivity ".
		return content.getComponent().getClassName().replaceAll(".*\\.", "") + " " + title;
	}

	@Test
	public void launcherGoesThroughTheGuideToTheTabsThenStraightToTheTabs() {
		// On the first run has_guided is still unset, so the splash starts the guide.
		Intent toGuide = tapSplash();
		assertEquals(GuideActivity.class.getName(), toGuide.getComponent().getClassName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, toGuide).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.linear_guide);
		Button button = (Button) guide.findViewById(R.id.ibtn_skip);
		// The pager has five pages with one dot each, and on page 0 the first dot is white.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(5, dots.getChildCount());
		assertEquals("跳过", button.getText().toString());
		assertEquals(R.drawable.guide_dot_white, dot(dots, 0));
		// On the last page (index 4) the button's label changes and the highlight moves: dot 0
		// turns black and dot 4 turns white.
		pager.setCurrentItem(4);
		assertEquals("完成", button.getText().toString());
		assertEquals(R.drawable.guide_dot_black, dot(dots, 0));
		assertEquals(R.drawable.guide_dot_white, dot(dots, 4));
		// The flag must be unset before the click and set after it. That is what sends the second
		// splash tap below past the guide.
		assertFalse(prefs().getBoolean("has_guided", false));
		button.performClick();
		assertTrue(prefs().getBoolean("has_guided", false));
		assertTrue(guide.isFinishing());
		Intent toTabs = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), toTabs.getComponent().getClassName());

		// The service binding is prepared before the tabs are built, as AccountTest does.
		bindNetService();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, toTabs).setup().get();
		idle();
		// Home shows the title bar with an empty title, record and box hide the bar ("-"), and
		// more shows its own title. Returning to home last checks that the bar comes back.
		assertEquals("RecordActivity ", tab(main, R.id.rb_home));
		assertEquals("MileStoneActivity -", tab(main, R.id.rb_record));
		assertEquals("StoryListActivity -", tab(main, R.id.rb_box));
		assertEquals("MoreActivity 更多", tab(main, R.id.rb_more));
		assertEquals("RecordActivity ", tab(main, R.id.rb_home));

		// With has_guided now set, the splash goes straight to MainTabActivity.
		Intent again = tapSplash();
		assertEquals(MainTabActivity.class.getName(), again.getComponent().getClassName());
		// Masking with the flag checks that one bit, whatever other flags the intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * Points the intent at the screen, which changes the passed Intent itself, and gives the
	 * activity a parent before setup. It then runs the whole lifecycle down to destroy, so the
	 * pause, stop and destroy paths run too. idle() in between lets posted work run while the
	 * screen is up.
	 */
	static void open(Class<? extends Activity> screen, Intent intent, Activity parent) {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent.setClass(app(), screen));
		shadowOf(c.get()).setParent(parent);
		c.setup();
		idle();
		c.pause().stop().destroy();
	}

	/** Opens, with the intents their callers send, the screens that other tests don't open. */
	@Test
	public void screensNoOtherTestOpensStartFromTheirCallersIntents() {
		// TestBackend starts the backend only on its first call, so calling it here costs nothing
		// if another test already did.
		TestBackend.get();
		bindNetService();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// MileStoneActivity is the only screen opened with the main tabs as its parent; the others
		// get no parent.
		open(MileStoneActivity.class, new Intent(), main);
		open(SettingsActivity.class, new Intent(), null);
		open(BabyinfoActivity.class, new Intent(), null);
		// start_type is put as a byte, and both values 0 and 1 are opened.
		open(BackUpActivity.class, new Intent().putExtra("start_type", (byte) 0), null);
		open(BackUpActivity.class, new Intent().putExtra("start_type", (byte) 1), null);
		// path is passed as an explicit null String under its key.
		open(DetailSTActivity.class, new Intent().putExtra("preId", 1).putExtra("sound_mark", false)
				.putExtra("title", "宝宝百天").putExtra("path", (String) null), null);
	}
}
