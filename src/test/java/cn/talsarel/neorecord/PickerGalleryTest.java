package cn.talsarel.neorecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.neorecord.camera.Camera;
import cn.talsarel.neorecord.photowall.PhotoThumbView;
import cn.talsarel.neorecord.powerpoint.SampleView;
import cn.talsarel.neorecord.powerpoint.ShowViews;
import cn.talsarel.neorecord.powerpoint.SlideshowSettingActivity;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.util.List;
import java.util.Timer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickerGalleryTest {

	/** MediaStore.Images: a table queried as the platform's provider does (selection in parentheses). */
	public static class FakeMedia extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images(_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT)");
			String[][] rows = { { "/sdcard/DCIM/Camera/a.jpg", "11" }, { "/sdcard/DCIM/Camera/b.jpg", "11" },
					{ "/sdcard/Pictures/Baby/c.jpg", "22" } };
			for (String[] r : rows) {
				ContentValues v = new ContentValues();
				v.put("_data", r[0]);
				v.put("bucket_id", r[1]);
				db.insert("images", null, v);
			}
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("images");
			return qb.query(db, proj, sel, args, null, null, order);
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void media() {
		Robolectric.setupContentProvider(FakeMedia.class, "media");
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ArrayList<String> list(String... s) {
		return new ArrayList<String>(Arrays.asList(s));
	}

	@Test
	public void foldersThenGridThenStripGivePicsBack() {
		// as NewNoteActivity asks, with one picture already chosen
		Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*")
				.putStringArrayListExtra("pics", list("/sdcard/Pictures/Baby/c.jpg"));
		ImageListActivity folders = Robolectric.buildActivity(ImageListActivity.class, pick).setup().get();
		idle();
		ListView lv = (ListView) folders.findViewById(R.id.list_pic);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(1, ((LinearLayout) folders.findViewById(R.id.attachments)).getChildCount());
		assertEquals("Camera", ((TextView) lv.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
		assertEquals("(2)", ((TextView) lv.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertEquals("22", shadowOf(folders).getNextStartedActivity().getStringExtra("bucket_id"));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent next = shadowOf(folders).getNextStartedActivity();
		assertEquals("11", next.getStringExtra("bucket_id"));

		Intent gi = new Intent(folders, ImageGridActivity.class).putExtra("bucket_id", "11")
				.putStringArrayListExtra("pics", list(next.getStringArrayListExtra("pics").get(0)));
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, gi).setup().get();
		idle();
		assertEquals("Camera", ((TextView) grid.findViewById(R.id.title)).getText().toString());
		GridView gv = (GridView) grid.findViewById(R.id.list_grid);
		assertEquals(2, gv.getAdapter().getCount());
		LinearLayout strip = (LinearLayout) grid.findViewById(R.id.attachments);
		assertEquals(1, strip.getChildCount());
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		assertEquals("这张图已选", ShadowToast.getTextOfLatestToast());
		assertEquals(2, strip.getChildCount());
		// deleting the chosen tile of c.jpg
		strip.findViewWithTag("/sdcard/Pictures/Baby/c.jpg").findViewById(R.id.btn_delete).performClick();
		assertEquals(1, strip.getChildCount());
		grid.findViewById(R.id.btn_right).performClick();
		Intent back = shadowOf(grid).getResultIntent();
		assertEquals(list("/sdcard/DCIM/Camera/b.jpg"), back.getStringArrayListExtra("pics"));
		assertEquals(ImageGridActivity.SAVE, back.getByteExtra("type", (byte) -1));

		shadowOf(folders).receiveResult(next, Activity.RESULT_OK, back);
		assertTrue(folders.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
		assertEquals(list("/sdcard/DCIM/Camera/b.jpg"), shadowOf(folders).getResultIntent().getStringArrayListExtra("pics"));
	}

	@Test
	public void galleryShowsPathsOrTheRecordsPictures() throws Exception {
		String p1 = NewNoteTest.jpeg("g1.jpg");
		Intent byPath = new Intent().putExtra("start_type", (byte) 1).putExtra("image_paths", list(p1));
		GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, byPath).setup().get();
		Gallery gal = (Gallery) g.findViewById(R.id.full_image);
		assertEquals(1, gal.getAdapter().getCount());
		ImageView shown = (ImageView) gal.getAdapter().getView(0, null, gal);
		// fades in from transparent to the 8x6 picture
		for (int i = 0; i < 200 && !(shown.getDrawable() instanceof TransitionDrawable); i++) {
			idle();
			Thread.sleep(5);
		}
		Drawable pic = ((TransitionDrawable) shown.getDrawable()).getDrawable(1);
		assertEquals(8, ((BitmapDrawable) pic).getBitmap().getWidth());
		gal.performItemClick(shown, 0, 0);
		assertTrue(g.isFinishing());

		long id = NewNoteTest.insertRecord("record", "有图", null, null);
		NewNoteTest.insertFile(id, p1, "img");
		NewNoteTest.insertFile(id, "/x/voice.mp3", "sound");
		NewNoteTest.insertFile(id, NewNoteTest.jpeg("g2.jpg"), "img");
		GalleryActivity byId = Robolectric.buildActivity(GalleryActivity.class,
				new Intent().putExtra("start_type", (byte) 2).putExtra("record_id", id)).setup().get();
		Gallery gal2 = (Gallery) byId.findViewById(R.id.full_image);
		for (int i = 0; i < 100 && gal2.getAdapter() == null; i++) {
			idle();
			Thread.sleep(10);
		}
		assertEquals(2, gal2.getAdapter().getCount());
	}

	@Test
	public void slideshowSettingsAddAndDeleteThenTheSlideshowPlaysThem() throws Exception {
		Utils.ensureMediaDirs(); // as MainTabActivity does
		File dir = new File(Utils.getPowerpointPhotosImageDir());
		String first = NewNoteTest.jpeg(new File(dir, "first.jpg"), 10);
		ActivityController<SlideshowSettingActivity> c = Robolectric.buildActivity(SlideshowSettingActivity.class).setup();
		SlideshowSettingActivity s = c.get();
		GridView grid = (GridView) s.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// the add tile offers the picker ...
		grid.getChildAt(1).findViewById(R.id.pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		Intent pick = shadowOf(s).getNextStartedActivity();
		assertEquals(ImageListActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("pics", list(NewNoteTest.jpeg("picked.jpg"))));
		assertTrue(new File(dir, "picked.jpg").exists());
		assertEquals(3, grid.getAdapter().getCount());
		// ... and the camera, whose photo goes into the slideshow folder
		idle();
		grid.getChildAt(2).findViewById(R.id.pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(0).performClick();
		Intent cam = shadowOf(s).getNextStartedActivity();
		Camera camera = Robolectric.buildActivity(Camera.class, cam).setup().get();
		camera.onPictureTaken(java.nio.file.Files.readAllBytes(new File(first).toPath()), null);
		String shot = shadowOf(camera).getResultIntent().getStringArrayListExtra("pics").get(0);
		assertEquals(dir.getPath(), new File(shot).getParent());
		c.pause().resume();
		idle();
		assertEquals(4, grid.getAdapter().getCount());
		// delete the first picture
		PhotoThumbView tile = (PhotoThumbView) grid.getChildAt(0);
		String gone = tile.getPicPath();
		tile.findViewById(R.id.btn_delete).performClick();
		assertFalse(new File(gone).exists());
		assertEquals(3, grid.getAdapter().getCount());

		// the slideshow of the record list plays the folder
		List<String> photos = Utils.getAllPhotosForPowerpointPhotos();
		ShowViews show = new ShowViews(s);
		show.setList_Path(photos);
		show.setTimer(new Timer(true));
		SampleView top = (SampleView) show.getChildAt(1), under = (SampleView) show.getChildAt(0);
		for (int i = 0; i < 200 && (top.getCuBitmap() == null || under.getCuBitmap() == null); i++) {
			idle();
			Thread.sleep(5);
		}
		show.cancelTask();
		assertEquals(new File(photos.get(1)).getName().equals("first.jpg") ? 10 : 8, top.getCuBitmap().getWidth());
		assertEquals(new File(photos.get(0)).getName().equals("first.jpg") ? 10 : 8, under.getCuBitmap().getWidth());
	}
}
