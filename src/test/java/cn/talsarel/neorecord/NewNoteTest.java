/*
 * Robolectric tests that drive NewNoteActivity through its buttons, dialogs and activity results,
 * then read the content provider to check what a save wrote. The static helpers create small JPEGs
 * in the cache dir, start screens, fake the picker's reply and query the record and file tables.
 * PickerGalleryTest imports these helpers statically. Setup for editing existing records or
 * milestones inserts rows straight through the provider. Background work is awaited with until(),
 * which drains the main looper between short sleeps.
 */
package cn.talsarel.neorecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import cn.talsarel.neorecord.beans.Seal;
import cn.talsarel.neorecord.camera.Camera;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.yiqian.R;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class NewNoteTest {
	/**
	 * All inserts and queries use this resolver, so they reach the same provider that the activity
	 * under test writes to.
	 */
	static ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	static String jpeg(String name) throws Exception {
		// The default width of 8 is what galleryShowsPathsOrTheRecordsPictures waits for.
		return jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), 8);
	}

	/** A real JPEG of width x 6 pixels. */
	static String jpeg(File f, int width) throws Exception {
		try (OutputStream out = new FileOutputStream(f)) {
			// The picture is always 6 pixels tall, and only the width varies, so a test can tell
			// which file was decoded (8, 10 and 12 are used).
			Bitmap.createBitmap(width, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getPath();
	}

	public static void idle() {
		// Runs the tasks already queued on the main looper, so callbacks that background threads
		// post take effect before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work finish, for at most 3 s. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		// 300 rounds of 10 ms give the 3 s limit, and each round also drains the main looper so
		// results posted from other threads get delivered.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		// The last check makes a timeout fail the test instead of returning quietly.
		assertTrue(done.getAsBoolean());
	}

	static NewNoteActivity start(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out and clickable.
		return Robolectric.buildActivity(NewNoteActivity.class, intent).setup().get();
	}

	static Intent edit(int type, long id) {
		// The tests use type 4 to edit a plain record and 3 to edit a milestone, with record_id
		// naming the row to load.
		return new Intent().putExtra("type", type).putExtra("record_id", id);
	}

	static TextView v(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	static void save(Activity a) {
		a.findViewById(R.id.btn_right).performClick();
	}

	static void pick(NewNoteActivity a, String... paths) {
		// Tapping the picture button must start ImageListActivity, and that intent is then
		// answered with RESULT_OK and the given paths under "pics", as the picker would reply.
		a.findViewById(R.id.btn_slt_pic).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageListActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("pics", new ArrayList<String>(Arrays.asList(paths))));
	}

	static Cursor query(Uri uri, String sel, Object arg) {
		// String.valueOf lets both ids and text be passed as the single argument, and ordering by
		// _id returns rows in insertion order; on an empty result the cursor is not on a row, so
		// callers use getCount() then.
		Cursor c = cr().query(uri, null, sel, new String[] { String.valueOf(arg) }, "_id");
		c.moveToFirst();
		return c;
	}

	static Cursor record(Object id) {
		return query(DBContentprovider.URI_RECORD, "_id=?", id);
	}

	static Cursor files(Cursor record) {
		// Reads _id from the record cursor's current row, so that cursor must already be
		// positioned.
		return query(DBContentprovider.URI_FILE, "record_id=?", str(record, "_id"));
	}

	static String str(Cursor c, String col) {
		return c.getString(c.getColumnIndexOrThrow(col));
	}

	static Cursor lastRecord() {
		// Descending _id puts the newest row first.
		Cursor c = cr().query(DBContentprovider.URI_RECORD, null, null, null, "_id desc");
		c.moveToFirst();
		return c;
	}

	static long insertRecord(String type, String content, String title, String init) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		v.put("content", content);
		v.put("mark_title", title);
		v.put("init_marker", init);
		// The provider returns a URI ending in the new row id, which parseId reads back.
		return ContentUris.parseId(cr().insert(DBContentprovider.URI_RECORD, v));
	}

	static void insertFile(long recordId, String path, String type) {
		ContentValues v = new ContentValues();
		v.put("record_id", recordId);
		v.put("file_path", path);
		v.put("type", type);
		cr().insert(DBContentprovider.URI_FILE, v);
	}

	@Test
	public void newRecordWithTextDateSealPicturesPhotoAndVoice() throws Exception {
		NewNoteActivity a = start(new Intent());
		v(a, R.id.edt_box).setText("今天会笑了");
		v(a, R.id.title).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 4 is May and the title becomes 2013-5-7.
		dp.updateDate(2013, 4, 7);
		dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2013-5-7", v(a, R.id.title).getText().toString());
		// the first keyboard opens the seal panel; pages are added at index 0
		a.onSoftKeyboardShown(true);
		idle();
		ViewPager pager = (ViewPager) a.findViewById(R.id.vpager_seal);
		// The last child is the pager's first page, and clicking position 1 on it selects the seal
		// that is later stored as cry.
		GridView page = (GridView) pager.getChildAt(pager.getChildCount() - 1);
		page.performItemClick(page.getChildAt(1), 1, 1);
		String pic = jpeg("a.jpg");
		pick(a, pic);
		a.findViewById(R.id.btn_camera_pic).performClick();
		Intent cam = shadowOf(a).getNextStartedActivity();
		// The camera is asked for one photo through the "key" extra.
		assertEquals(1, cam.getIntExtra("key", -1));
		Camera camera = Robolectric.buildActivity(Camera.class, cam).setup().get();
		// The picked JPEG's bytes are handed over as if the camera had captured them, and Camera
		// answers with the stored path in "pics".
		camera.onPictureTaken(Files.readAllBytes(new File(pic).toPath()), null);
		Intent shot = shadowOf(camera).getResultIntent();
		shadowOf(a).receiveResult(cam, shadowOf(camera).getResultCode(), shot);
		a.findViewById(R.id.btn_record_audio).performClick();
		// The first tap starts recording, and the test then polls the first subfolder of the sound
		// directory until it holds one non-empty file.
		File[] users = new File(cn.talsarel.utils.Utils.getSoundDir()).listFiles();
		until(() -> users[0].listFiles().length == 1 && users[0].listFiles()[0].length() > 0);
		// The second tap stops the recording.
		a.findViewById(R.id.btn_record_audio).performClick();
		Thread.sleep(50); // the encoder flushes and closes the file

		save(a);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Cursor r = lastRecord();
		// The four columns are checked in one string: content, type "record", seal "cry" and
		// server_side_id -1 for a record that has not been sent.
		assertEquals("今天会笑了 record cry -1", str(r, "content") + " " + str(r, "type") + " " + str(r, "seal") + " " + str(r, "server_side_id"));
		assertEquals("2013-5-7", new java.text.SimpleDateFormat("yyyy-M-d").format(new Date(r.getLong(r.getColumnIndex("record_time")))));
		Cursor f = files(r);
		// By _id order the rows are the picked picture, then the camera photo, then the sound.
		assertEquals(3, f.getCount());
		assertEquals(pic, str(f, "file_path"));
		f.moveToNext();
		assertEquals(shot.getStringArrayListExtra("pics").get(0), str(f, "file_path"));
		f.moveToNext();
		assertEquals("sound", str(f, "type"));
		assertEquals("-1", str(f, "server_side_id"));
		byte[] mp3 = Files.readAllBytes(new File(str(f, "file_path")).toPath());
		// The top 11 bits of the first two bytes must all be set, for example 0xFF,0xFB gives
		// 0xFFFB, and masking with 0xFFE0 leaves 0xFFE0.
		assertEquals(0xFFE0, ((mp3[0] & 0xFF) << 8 | mp3[1] & 0xFF) & 0xFFE0); // MPEG frame sync
	}

	@Test
	public void sealPagerLastPageEndsWithTheLastSeal() {
		NewNoteActivity a = start(new Intent());
		a.onSoftKeyboardShown(true);
		idle();
		ViewPager pager = (ViewPager) a.findViewById(R.id.vpager_seal);
		// Jumping to the last index makes the pager build the final page, which is inserted at
		// child 0.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		idle();
		ListAdapter last = ((GridView) pager.getChildAt(0)).getAdapter(); // the page added last
		// The final grid's last item must be Seal.height, so no seal is lost when the list is
		// split into pages.
		assertEquals(Seal.height, last.getItem(last.getCount() - 1));
	}

	@Test
	public void entryTypesOpenPickerCameraOrSoundTab() {
		// Type 5 opens the picker at once, 6 opens the camera and 7 shows the audio panel without
		// starting anything.
		assertEquals(ImageListActivity.class.getName(), shadowOf(start(new Intent().putExtra("type", 5)))
				.getNextStartedActivity().getComponent().getClassName());
		assertEquals(Camera.class.getName(), shadowOf(start(new Intent().putExtra("type", 6)))
				.getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.VISIBLE, start(new Intent().putExtra("type", 7)).findViewById(R.id.bottom_audio_panal).getVisibility());
	}

	@Test
	public void newMilestoneNeedsTitleAndPictureAndReplacesItsPlaceholder() throws Exception {
		// Two "init" placeholders are inserted so the test can show that only the one whose title
		// matches is replaced.
		long holder = insertRecord("marker", null, "第一次爬", "init");
		long other = insertRecord("marker", null, "第一次走路", "init");
		// as RecordView opens it for a placeholder
		NewNoteActivity a = start(new Intent().putExtra("type", 1).putExtra("marker_title", "第一次爬"));
		assertEquals("第一次爬", v(a, R.id.edit_title).getText().toString());
		// An empty title must be refused with a toast before anything is saved.
		v(a, R.id.edit_title).setText("");
		save(a);
		assertEquals("亲，里程碑标题不能为空噢！", ShadowToast.getTextOfLatestToast());
		v(a, R.id.edit_title).setText("第一次爬");
		save(a);
		// Without a picture the save is refused, the picture tab is selected and the screen stays
		// open.
		assertEquals("亲，里程碑图片不能为空噢！", ShadowToast.getTextOfLatestToast());
		assertTrue(((RadioButton) a.findViewById(R.id.tb_pic)).isChecked());
		assertFalse(a.isFinishing());
		pick(a, jpeg("m.jpg"));
		save(a);
		assertTrue(a.isFinishing());
		Cursor r = lastRecord();
		assertEquals("marker第一次爬", str(r, "type") + str(r, "mark_title"));
		assertEquals(1, files(r).getCount());
		// The matching placeholder row is deleted and the other one stays.
		assertEquals(0, record(holder).getCount());
		assertEquals(1, record(other).getCount());
		// Saving also sends a broadcast with this action.
		assertEquals("cn.talsarel.neorecord.UpdateMarker.Receiver",
				shadowOf(a.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void editRecordLoadsSavesAndDropsRemovedPictures() throws Exception {
		String p1 = jpeg("e1.jpg");
		long id = insertRecord("record", "旧的", null, null);
		// The record starts with two pictures.
		insertFile(id, p1, "img");
		insertFile(id, jpeg("e2.jpg"), "img");
		NewNoteActivity a = start(edit(4, id));
		assertEquals("旧的", v(a, R.id.edt_box).getText().toString());
		// The picker's reply is the whole new selection, so returning only p1 drops e2, and its
		// file row is deleted on save.
		pick(a, p1);
		v(a, R.id.edt_box).setText("新的");
		save(a);
		assertTrue(a.isFinishing());
		assertEquals("新的", str(record(id), "content"));
		Cursor f = files(record(id));
		assertEquals(1, f.getCount());
		assertEquals(p1, str(f, "file_path"));
	}

	@Test
	public void editKeepingAnUploadedSoundGivesNewPicturesNoServerUri() throws Exception {
		long id = insertRecord("record", "有声", null, null);
		File mp3 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.mp3");
		// Two bytes are enough because the sound file is never decoded here.
		Files.write(mp3.toPath(), new byte[] { 1, 2 });
		ContentValues v = new ContentValues();
		v.put("record_id", id);
		v.put("file_path", mp3.getPath());
		v.put("type", "sound");
		v.put("server_uri", "http://s/v.mp3");
		cr().insert(DBContentprovider.URI_FILE, v);
		NewNoteActivity a = start(edit(4, id));
		String pic = jpeg("n.jpg");
		pick(a, pic);
		save(a);
		assertTrue(a.isFinishing());
		// The newly added picture gets a null server_uri, while the kept sound row keeps its
		// value.
		assertNull(str(query(DBContentprovider.URI_FILE, "file_path=?", pic), "server_uri"));
		assertEquals("http://s/v.mp3", str(query(DBContentprovider.URI_FILE, "type=?", "sound"), "server_uri"));
	}

	@Test
	public void editMilestoneRenamesAndRestoresThePlaceholder() throws Exception {
		// No init_marker is set, so this milestone is not a placeholder itself.
		long id = insertRecord("marker", "爬得快", "第一次爬", null);
		insertFile(id, jpeg("k.jpg"), "img");
		// as DetailSTActivity opens it
		NewNoteActivity a = start(edit(3, id).putExtra("preTitle", "第一次爬"));
		assertEquals("第一次爬", v(a, R.id.edit_title).getText().toString());
		v(a, R.id.edit_title).setText("会翻身");
		save(a);
		assertTrue(a.isFinishing());
		assertEquals("会翻身", str(record(id), "mark_title"));
		// Renaming brings back a placeholder row under the old title, with init_marker set to
		// init.
		assertEquals("init", str(query(DBContentprovider.URI_RECORD, "mark_title=?", "第一次爬"), "init_marker"));
		// Exactly one broadcast is sent for the rename.
		assertEquals(1, shadowOf(a.getApplication()).getBroadcastIntents().size());
	}

	@Test
	public void shareInFillsANewRecord() throws Exception {
		String pic = jpeg("s.jpg");
		// The shared text and file URI fill the new note, and saving stores both.
		save(start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "分享的话")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pic)))));
		Cursor r = lastRecord();
		assertEquals("分享的话", str(r, "content"));
		assertEquals(pic, str(files(r), "file_path"));
		// A shared file that is not an image is refused with a toast naming its path.
		start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.txt")));
		assertEquals("不是图片文件：/sdcard/a.txt", ShadowToast.getTextOfLatestToast());
	}

	/** The save question, or null when the screen closed. */
	static AlertDialog back(Activity a) {
		// A null event is passed, and the screen either finishes at once or shows the save dialog.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		return a.isFinishing() ? null : (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void backAsksToSaveOnlyWhenSomethingChanged() throws Exception {
		// An untouched new note closes without asking.
		assertNull(back(start(new Intent())));
		NewNoteActivity typed = start(new Intent());
		v(typed, R.id.edt_box).setText("没保存");
		AlertDialog ask = back(typed);
		assertEquals("是否保存记录?", shadowOf(ask).getMessage().toString());
		// The positive button saves the typed text as a new record.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("没保存", str(lastRecord(), "content"));

		long id = insertRecord("record", "原样", null, null);
		// Opening a record and leaving it unchanged closes without asking.
		assertNull(back(start(edit(4, id))));
		NewNoteActivity changed = start(edit(4, id));
		v(changed, R.id.edt_box).setText("改了");
		ask = back(changed);
		assertEquals("是否保存修改?", shadowOf(ask).getMessage().toString());
		// The negative button discards the change and finishes, so the stored content stays as
		// before.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(changed.isFinishing());
		assertEquals("原样", str(record(id), "content"));
	}
}
