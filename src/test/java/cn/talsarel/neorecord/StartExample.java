package cn.talsarel.neorecord;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start example (README: {@code mvn -B test -Dtest=StartExample}): runs the app under
 * Robolectric, its host here, from the launcher as a user would: the splash is tapped, the guide
 * is paged through and finished, the main tabs open and each slot of the tab bar is tapped. It
 * prints what each screen shows and saves a PNG of it under {@code target/start-example/}.
 * It holds no app logic. Its name matches none of surefire's test patterns, so {@code mvn test}
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample {

	private final File out = new File(buildDir(), "start-example");
	private int shots;

	@Test
	public void run() throws Exception {
		out.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		// What the system does here: the SD card is there, and binding NetService hands over its binder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NetService service = Robolectric.buildService(NetService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetService.class),
				service.onBind(null));

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, SplashActivity.class);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		show("splash", splash);
		tap(splash, splash.findViewById(R.id.img_splash));

		Activity guide = next(splash);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page); // a swipe to the page
			idle();
			show("guide page " + (page + 1), guide);
		}
		tap(guide, guide.findViewById(R.id.ibtn_skip));

		MainTabActivity main = (MainTabActivity) next(guide);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			show("dialog " + d.getClass().getSimpleName(), d.getWindow().getDecorView());
		}
		waitForDialogs(); // the first run copies pictures and seeds milestones behind a progress dialog
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog) {
				tap(null, ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE)); // 稍后再说
			}
		}

		int[] slots = { R.id.rb_home, R.id.rb_record, R.id.btn_new_record, R.id.rb_box, R.id.rb_more };
		for (int slot : slots) {
			tap(main, main.findViewById(slot));
			if (slot == R.id.btn_new_record) {
				show("main: new-record chooser", main);
				tap(main, main.findViewById(R.id.txt_blank));
				continue;
			}
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getCurrentTabSpec();
			Intent content = shadowOf(spec).getContentAsIntent();
			// Robolectric's TabHost starts no tab activities: the tab's activity is built from its
			// intent, with the main screen as its parent, and drawn into the tab content area.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content);
			shadowOf(c.get()).setParent(main);
			Activity tab = c.setup().get();
			idle();
			showTab("tab " + spec.getTag() + " " + tab.getClass().getSimpleName(), main, tab);
		}
		System.out.println("PNGs in " + out);
	}

	/** The build dir (target/ unless moved): where the build wrote Robolectric's test_config.properties. */
	private static File buildDir() {
		String config = StartExample.class.getResource("/com/android/tools/test_config.properties").getPath();
		return new File(config).getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForDialogs() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			boolean busy = false;
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				busy |= d.isShowing() && d instanceof android.app.ProgressDialog;
			}
			if (!busy) {
				return;
			}
			Thread.sleep(20);
		}
	}

	/** A finger down and up on the middle of the view. */
	private static void tap(Activity activity, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = activity != null ? activity.getWindow().getDecorView() : view.getRootView();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(down);
		root.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		idle();
	}

	private static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return a;
	}

	private void show(String name, Activity a) throws Exception {
		show(name + " (" + a.getClass().getSimpleName() + ")", a.getWindow().getDecorView());
	}

	private void show(String name, View root) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		root.draw(new Canvas(bitmap));
		save(name, root, bitmap);
	}

	/** The main screen with the tab's content laid into its tab content area, as the TabHost would show it. */
	private void showTab(String name, MainTabActivity main, Activity tab) throws Exception {
		View root = main.getWindow().getDecorView();
		View area = main.findViewById(android.R.id.tabcontent);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		View content = tab.findViewById(android.R.id.content);
		content.measure(View.MeasureSpec.makeMeasureSpec(area.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(area.getHeight(), View.MeasureSpec.EXACTLY));
		content.layout(0, 0, area.getWidth(), area.getHeight());
		int[] at = new int[2];
		area.getLocationInWindow(at);
		canvas.translate(at[0], at[1]);
		canvas.clipRect(0, 0, area.getWidth(), area.getHeight());
		canvas.drawColor(Color.WHITE);
		content.draw(canvas);
		List<String> texts = texts(root, new ArrayList<String>());
		texts.add("|");
		save(name, null, bitmap, texts(content, texts));
	}

	private void save(String name, View root, Bitmap bitmap) throws Exception {
		save(name, root, bitmap, texts(root, new ArrayList<String>()));
	}

	private void save(String name, View root, Bitmap bitmap, List<String> texts) throws Exception {
		File png = new File(out, String.format("%02d-%s.png", ++shots, name.replaceAll("[^A-Za-z0-9]+", "-")));
		try (FileOutputStream o = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("== " + name + " -> " + png.getName());
		System.out.println("   " + String.join(" · ", texts));
	}

	/** The texts a user can see: shown text views with some text, in drawing order. */
	private static List<String> texts(View v, List<String> into) {
		if (v.getVisibility() != View.VISIBLE) {
			return into;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0) {
				t = ((TextView) v).getHint();
			}
			if (t != null && t.toString().trim().length() > 0) {
				into.add(t.toString().trim().replace('\n', ' '));
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), into);
			}
		}
		return into;
	}
}
