/*
 * Tests the picture picker chain (folder list, then grid with a strip of chosen pictures, then the
 * result sent back), GalleryActivity in its path mode and record mode, and the slideshow settings
 * screen together with ShowViews. FakeMedia serves an in-memory images table under the "media"
 * authority that MediaStore URIs use, so the picker's queries return three known rows. JPEG files
 * and the looper helpers come from NewNoteTest. Each test checks results through started intents,
 * result intents, adapter counts and files on disk.
 */
package cn.talsarel.neorecord;

import static cn.talsarel.neorecord.NewNoteTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.*;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.*;
import android.net.Uri;
import android.widget.*;

import cn.talsarel.neorecord.camera.Camera;
import cn.talsarel.neorecord.photowall.PhotoThumbView;
import cn.talsarel.neorecord.powerpoint.*;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PickerGalleryTest {

	/** MediaStore.Images: wraps the selection in parentheses as the platform's provider does. */
	public static class FakeMedia extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) makes an in-memory database that lives only as long as this
		 * provider object.
		 */
		SQLiteDatabase db = SQLiteDatabase.create(null);

		public boolean onCreate() {
			db.execSQL("CREATE TABLE images(_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT)");
			// Two pictures go in bucket 11 under DCIM/Camera and one in bucket 22 under
			// Pictures/Baby, which gives the picker two folders.
			db.execSQL("INSERT INTO images(_data, bucket_id) VALUES ('/sdcard/DCIM/Camera/a.jpg', '11'),"
					+ " ('/sdcard/DCIM/Camera/b.jpg', '11'), ('/sdcard/Pictures/Baby/c.jpg', '22')");
			return true;
		}

		/**
		 * The URI is ignored, so every MediaStore images query reads the same table.
		 */
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("images");
			return qb.query(db, proj, sel, args, null, null, order);
		}

		/**
		 * Writes and type lookups are not needed by the picker, so they do nothing.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static ArrayList<String> list(String... s) {
		return new ArrayList<String>(Arrays.asList(s));
	}

	static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void foldersThenGridThenStripGivePicsBack() {
		// Registering under "media" routes MediaStore queries to FakeMedia.
		Robolectric.setupContentProvider(FakeMedia.class, "media");
		// A 4x4 bitmap is served for thumbnail requests so that folder and grid cells can render.
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		// as NewNoteActivity asks, with one picture already chosen
		Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*").putStringArrayListExtra("pics",
				list("/sdcard/Pictures/Baby/c.jpg"));
		ImageListActivity folders = Robolectric.buildActivity(ImageListActivity.class, pick).setup().get();
		idle();
		ListView lv = (ListView) folders.findViewById(R.id.list_pic);
		assertEquals(2, lv.getAdapter().getCount());
		// The first folder row shows the bucket name and its count of 2 in two text views.
		assertEquals("Camera(2)", text(lv.getChildAt(0), R.id.textView1) + text(lv.getChildAt(0), R.id.textView2));
		// Tapping the second folder starts the grid with bucket 22, and tapping the first then
		// starts it with bucket 11.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertEquals("22", shadowOf(folders).getNextStartedActivity().getStringExtra("bucket_id"));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent next = shadowOf(folders).getNextStartedActivity();
		assertEquals("11", next.getStringExtra("bucket_id"));

		// The grid is started from the folder intent, keeping only the first path that was passed
		// on, which is the already chosen c.jpg.
		Intent gi = new Intent(next).putStringArrayListExtra("pics", list(next.getStringArrayListExtra("pics").get(0)));
		ActivityController<ImageGridActivity> gc = Robolectric.buildActivity(ImageGridActivity.class, gi).setup();
		ImageGridActivity grid = gc.get();
		idle();
		assertEquals("Camera", text(grid.getWindow().getDecorView(), R.id.title));
		GridView gv = (GridView) grid.findViewById(R.id.list_grid);
		LinearLayout strip = (LinearLayout) grid.findViewById(R.id.attachments);
		// Tapping the same cell twice adds it once and shows the already-picked toast, so the
		// strip holds c.jpg plus that picture.
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		assertEquals("这张图已选", ShadowToast.getTextOfLatestToast());
		assertEquals(2, strip.getChildCount());
		// leaving the screen and coming back keeps the picks
		gc.pause().stop().restart().start().resume();
		assertEquals(2, strip.getChildCount());
		// Strip items are tagged with their path, and their delete button removes that picture
		// from the selection.
		strip.findViewWithTag("/sdcard/Pictures/Baby/c.jpg").findViewById(R.id.btn_delete).performClick();
		assertEquals(1, strip.getChildCount());
		grid.findViewById(R.id.btn_right).performClick();
		Intent back = shadowOf(grid).getResultIntent();
		assertEquals(ImageGridActivity.SAVE, back.getByteExtra("type", (byte) -1));

		// Feeding the grid's SAVE result back makes the folder list finish with the remaining
		// selection, which is b.jpg, the grid cell that was tapped.
		shadowOf(folders).receiveResult(next, Activity.RESULT_OK, back);
		assertTrue(folders.isFinishing());
		assertEquals(list("/sdcard/DCIM/Camera/b.jpg"), shadowOf(folders).getResultIntent().getStringArrayListExtra("pics"));
	}

	static int width(Drawable d) {
		// A TransitionDrawable's layer 1 is the image being faded to, and anything other than
		// exactly BitmapDrawable, including null, counts as width 0.
		d = d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d;
		return d != null && d.getClass() == BitmapDrawable.class ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	@Test
	public void galleryShowsPathsOrTheRecordsPictures() throws Exception {
		String p1 = jpeg("g1.jpg");
		// as NewNoteActivity opens it for a tapped picture
		GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class,
				new Intent().putExtra("start_type", (byte) 1).putExtra("image_paths", list(p1))).setup().get();
		Gallery gal = (Gallery) g.findViewById(R.id.full_image);
		assertEquals(1, gal.getAdapter().getCount());
		ImageView shown = (ImageView) gal.getChildAt(0);
		until(() -> width(shown.getDrawable()) == 8); // the 8x6 picture, faded in or from the cache
		// Tapping the shown picture closes the gallery.
		gal.performItemClick(shown, 0, 0);
		assertTrue(g.isFinishing());

		// The record holds two images and one sound, and start type 2 must list only the two
		// images.
		long id = insertRecord("record", "有图", null, null);
		insertFile(id, p1, "img");
		insertFile(id, "/x/voice.mp3", "sound");
		insertFile(id, jpeg("g2.jpg"), "img");
		// as MainTabActivity.openGalery does
		Gallery byId = (Gallery) Robolectric.buildActivity(GalleryActivity.class,
				new Intent().putExtra("start_type", (byte) 2).putExtra("record_id", id)).setup().get()
				.findViewById(R.id.full_image);
		// In record mode the adapter is set only after the files have been loaded.
		until(() -> byId.getAdapter() != null);
		assertEquals(2, byId.getAdapter().getCount());
	}

	@Test
	public void slideshowSettingsAddAndDeleteThenTheSlideshowPlaysThem() throws Exception {
		// With storage reported as mounted, ensureMediaDirs can create the slideshow folder.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Utils.ensureMediaDirs(); // as MainTabActivity does
		File dir = new File(Utils.getPowerpointPhotosImageDir());
		jpeg(new File(dir, "first.jpg"), 10);
		ActivityController<SlideshowSettingActivity> c = Robolectric.buildActivity(SlideshowSettingActivity.class).setup();
		SlideshowSettingActivity s = c.get();
		GridView grid = (GridView) s.findViewById(R.id.gridview);
		// One photo plus the add tile give 2 items.
		assertEquals(2, grid.getAdapter().getCount());
		// the add tile offers the picker ...
		grid.getChildAt(1).findViewById(R.id.pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		Intent pick = shadowOf(s).getNextStartedActivity();
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pics", list(jpeg("picked.jpg"))));
		// The picked file is copied into the slideshow folder under the same name.
		assertTrue(new File(dir, "picked.jpg").exists());
		assertEquals(3, grid.getAdapter().getCount());
		// ... and the camera, whose photo goes into the slideshow folder
		idle();
		// Here the dialog view with id 0 starts the camera.
		grid.getChildAt(2).findViewById(R.id.pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(0).performClick();
		Camera camera = Robolectric.buildActivity(Camera.class, shadowOf(s).getNextStartedActivity()).setup().get();
		// A 12-wide JPEG outside the folder supplies the bytes, and the camera must save its photo
		// inside the slideshow folder.
		camera.onPictureTaken(Files.readAllBytes(new File(jpeg(new File(dir.getParent(), "c.jpg"), 12)).toPath()), null);
		String shot = shadowOf(camera).getResultIntent().getStringArrayListExtra("pics").get(0);
		assertEquals(dir.getPath(), new File(shot).getParent());
		// Pausing and resuming reloads the grid, which then shows three photos and the add tile.
		c.pause().resume();
		idle();
		assertEquals(4, grid.getAdapter().getCount());
		PhotoThumbView tile = (PhotoThumbView) grid.getChildAt(0);
		String gone = tile.getPicPath();
		// Deleting a tile removes the file on disk as well as the grid item.
		tile.findViewById(R.id.btn_delete).performClick();
		assertFalse(new File(gone).exists());
		assertEquals(3, grid.getAdapter().getCount());

		// the slideshow of the record list plays the folder: the top view shows the next picture
		List<String> photos = Utils.getAllPhotosForPowerpointPhotos();
		ShowViews show = new ShowViews(s);
		show.setList_Path(photos);
		// A daemon Timer does not keep the JVM alive, and cancelTask stops it before the
		// comparison.
		show.setTimer(new Timer(true));
		// Child 1 is on top and shows the next picture, photos[1], while child 0 shows photos[0].
		SampleView top = (SampleView) show.getChildAt(1), under = (SampleView) show.getChildAt(0);
		until(() -> top.getCuBitmap() != null && under.getCuBitmap() != null);
		show.cancelTask();
		// Widths are compared because the photos were written 8, 10 and 12 pixels wide.
		assertEquals(BitmapFactory.decodeFile(photos.get(1)).getWidth(), top.getCuBitmap().getWidth());
		assertEquals(BitmapFactory.decodeFile(photos.get(0)).getWidth(), under.getCuBitmap().getWidth());
	}
}
