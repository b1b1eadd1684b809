package cn.talsarel.neorecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.talsarel.neorecord.camera.Camera;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewNoteTest {

	static String jpeg(String name) throws Exception {
		return jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), 8);
	}

	/** A real JPEG, width x 6 pixels. */
	static String jpeg(File f, int width) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(width, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f.getPath();
	}

	static NewNoteActivity start(Intent intent) {
		return Robolectric.buildActivity(NewNoteActivity.class, intent).setup().get();
	}

	static Intent withType(int type, long id) {
		return new Intent().putExtra("type", type).putExtra("record_id", id);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void pick(NewNoteActivity a, String... paths) {
		a.findViewById(R.id.btn_slt_pic).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageListActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("pics", new ArrayList<String>(Arrays.asList(paths))));
	}

	static Cursor query(Uri uri, String sel, String... args) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, sel, args, "_id");
	}

	static String str(Cursor c, String col) {
		return c.getString(c.getColumnIndexOrThrow(col));
	}

	/** The newest record row. */
	static Cursor lastRecord() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DBContentprovider.URI_RECORD,
				null, null, null, "_id desc");
		assertTrue(c.moveToFirst());
		return c;
	}

	static long insertRecord(String type, String content, String title, String init) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		v.put("content", content);
		v.put("mark_title", title);
		v.put("init_marker", init);
		v.put("record_time", 1000L);
		v.put("server_side_id", -1);
		return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(DBContentprovider.URI_RECORD, v).getLastPathSegment());
	}

	static void insertFile(long recordId, String path, String type) {
		ContentValues v = new ContentValues();
		v.put("record_id", recordId);
		v.put("file_path", path);
		v.put("type", type);
		v.put("server_side_id", -1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(DBContentprovider.URI_FILE, v);
	}

	@Test
	public void newRecordWithTextDateSealPicturesPhotoAndVoice() throws Exception {
		NewNoteActivity a = start(new Intent());
		text(a, R.id.edt_box, "今天会笑了");
		// date from the title's picker
		a.findViewById(R.id.title).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(2013, 4, 7);
		dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2013-5-7", ((TextView) a.findViewById(R.id.title)).getText().toString());
		// seal: the first keyboard opens the seal panel
		a.onSoftKeyboardShown(true);
		idle();
		ViewPager pager = (ViewPager) a.findViewById(R.id.vpager_seal);
		// pages are added at index 0: the first page is the last child
		GridView page = (GridView) pager.getChildAt(pager.getChildCount() - 1);
		page.performItemClick(page.getChildAt(1), 1, 1);
		// a picture from the picker
		String pic = jpeg("a.jpg");
		pick(a, pic);
		// a camera photo
		a.findViewById(R.id.btn_camera_pic).performClick();
		Intent cam = shadowOf(a).getNextStartedActivity();
		assertEquals(1, cam.getIntExtra("key", -1));
		Camera camera = Robolectric.buildActivity(Camera.class, cam).setup().get();
		camera.onPictureTaken(java.nio.file.Files.readAllBytes(new File(pic).toPath()), null);
		Intent shot = shadowOf(camera).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, shot);
		// a voice clip
		a.findViewById(R.id.btn_record_audio).performClick();
		Thread.sleep(150);
		a.findViewById(R.id.btn_record_audio).performClick();
		idle();
		File[] clips = new File(cn.talsarel.utils.Utils.getSoundDir()).listFiles()[0].listFiles();
		for (int i = 0; i < 50 && (clips.length == 0 || clips[0].length() == 0); i++) Thread.sleep(20);
		Thread.sleep(100);

		a.findViewById(R.id.btn_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		Cursor r = lastRecord();
		assertEquals("今天会笑了", str(r, "content"));
		assertEquals("record", str(r, "type"));
		assertEquals("cry", str(r, "seal"));
		assertEquals(-1, r.getLong(r.getColumnIndex("server_side_id")));
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(r.getLong(r.getColumnIndex("record_time")));
		assertEquals(2013, cal.get(Calendar.YEAR));
		assertEquals(4, cal.get(Calendar.MONTH));
		assertEquals(7, cal.get(Calendar.DAY_OF_MONTH));
		Cursor f = query(DBContentprovider.URI_FILE, "record_id=?", str(r, "_id"));
		assertEquals(3, f.getCount());
		f.moveToFirst();
		assertEquals(pic, str(f, "file_path"));
		f.moveToNext();
		assertEquals(shot.getStringArrayListExtra("pics").get(0), str(f, "file_path"));
		assertTrue(new File(str(f, "file_path")).length() > 0);
		f.moveToNext();
		assertEquals("sound", str(f, "type"));
		assertTrue(str(f, "file_path").endsWith(".mp3"));
		assertEquals(-1, f.getLong(f.getColumnIndex("server_side_id")));
	}

	@Test
	public void entryTypesOpenPickerCameraOrSoundTab() {
		NewNoteActivity album = start(new Intent().putExtra("type", 5));
		assertEquals(ImageListActivity.class.getName(),
				shadowOf(album).getNextStartedActivity().getComponent().getClassName());
		NewNoteActivity cam = start(new Intent().putExtra("type", 6));
		assertEquals(Camera.class.getName(), shadowOf(cam).getNextStartedActivity().getComponent().getClassName());
		NewNoteActivity audio = start(new Intent().putExtra("type", 7));
		assertTrue(((RadioButton) audio.findViewById(R.id.tb_audio)).isChecked());
		assertEquals(View.VISIBLE, audio.findViewById(R.id.bottom_audio_panal).getVisibility());
	}

	@Test
	public void newMilestoneNeedsTitleAndPictureAndReplacesItsPlaceholder() throws Exception {
		long holder = insertRecord("marker", null, "第一次爬", "init");
		long other = insertRecord("marker", null, "第一次走路", "init");
		NewNoteActivity a = start(new Intent().putExtra("type", 1).putExtra("marker_title", "第一次爬"));
		assertEquals("第一次爬", ((EditText) a.findViewById(R.id.edit_title)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ly_title).getVisibility());
		text(a, R.id.edit_title, "");
		a.findViewById(R.id.btn_right).performClick();
		assertEquals("亲，里程碑标题不能为空噢！", ShadowToast.getTextOfLatestToast());
		text(a, R.id.edit_title, "第一次爬");
		a.findViewById(R.id.btn_right).performClick();
		assertEquals("亲，里程碑图片不能为空噢！", ShadowToast.getTextOfLatestToast());
		assertTrue(((RadioButton) a.findViewById(R.id.tb_pic)).isChecked());
		assertFalse(a.isFinishing());
		pick(a, jpeg("m.jpg"));
		a.findViewById(R.id.btn_right).performClick();
		assertTrue(a.isFinishing());
		Cursor r = lastRecord();
		assertEquals("marker", str(r, "type"));
		assertEquals("第一次爬", str(r, "mark_title"));
		assertEquals(1, query(DBContentprovider.URI_FILE, "record_id=?", str(r, "_id")).getCount());
		assertEquals(0, query(DBContentprovider.URI_RECORD, "_id=?", "" + holder).getCount());
		assertEquals(1, query(DBContentprovider.URI_RECORD, "_id=?", "" + other).getCount());
		assertEquals("cn.talsarel.neorecord.UpdateMarker.Receiver",
				shadowOf(a.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void editRecordLoadsSavesAndDropsRemovedPictures() throws Exception {
		String p1 = jpeg("e1.jpg"), p2 = jpeg("e2.jpg");
		long id = insertRecord("record", "旧的", null, null);
		insertFile(id, p1, "img");
		insertFile(id, p2, "img");
		NewNoteActivity a = start(withType(4, id));
		assertEquals("旧的", ((EditText) a.findViewById(R.id.edt_box)).getText().toString());
		pick(a, p1);
		text(a, R.id.edt_box, "新的");
		a.findViewById(R.id.btn_right).performClick();
		assertTrue(a.isFinishing());
		Cursor r = query(DBContentprovider.URI_RECORD, "_id=?", "" + id);
		r.moveToFirst();
		assertEquals("新的", str(r, "content"));
		Cursor f = query(DBContentprovider.URI_FILE, "record_id=?", "" + id);
		assertEquals(1, f.getCount());
		f.moveToFirst();
		assertEquals(p1, str(f, "file_path"));
	}

	@Test
	public void editMilestoneRenamesAndRestoresThePlaceholder() throws Exception {
		long id = insertRecord("marker", "爬得快", "第一次爬", null);
		insertFile(id, jpeg("k.jpg"), "img");
		NewNoteActivity a = start(withType(3, id).putExtra("preTitle", "第一次爬"));
		assertEquals("第一次爬", ((EditText) a.findViewById(R.id.edit_title)).getText().toString());
		text(a, R.id.edit_title, "会翻身");
		a.findViewById(R.id.btn_right).performClick();
		assertTrue(a.isFinishing());
		Cursor r = query(DBContentprovider.URI_RECORD, "_id=?", "" + id);
		r.moveToFirst();
		assertEquals("会翻身", str(r, "mark_title"));
		assertEquals("marker", str(r, "type"));
		assertEquals(1, query(DBContentprovider.URI_FILE, "record_id=?", "" + id).getCount());
		assertEquals(1, query(DBContentprovider.URI_RECORD, "init_marker=? AND mark_title=?", "init", "第一次爬").getCount());
		assertEquals(1, shadowOf(a.getApplication()).getBroadcastIntents().size());
	}

	@Test
	public void shareInFillsANewRecord() throws Exception {
		String pic = jpeg("s.jpg");
		NewNoteActivity a = start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "分享的话")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pic))));
		a.findViewById(R.id.btn_right).performClick();
		Cursor r = lastRecord();
		assertEquals("分享的话", str(r, "content"));
		Cursor f = query(DBContentprovider.URI_FILE, "record_id=?", str(r, "_id"));
		assertTrue(f.moveToFirst());
		assertEquals(pic, str(f, "file_path"));
		// a stream that is no picture is refused
		start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.txt")));
		assertEquals("不是图片文件：/sdcard/a.txt", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksToSaveOnlyWhenSomethingChanged() throws Exception {
		NewNoteActivity empty = start(new Intent());
		empty.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(empty.isFinishing());

		NewNoteActivity typed = start(new Intent());
		text(typed, R.id.edt_box, "没保存");
		typed.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否保存记录?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(typed.isFinishing());
		assertEquals("没保存", str(lastRecord(), "content"));

		long id = insertRecord("record", "原样", null, null);
		NewNoteActivity same = start(withType(4, id));
		same.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(same.isFinishing());

		NewNoteActivity changed = start(withType(4, id));
		text(changed, R.id.edt_box, "改了");
		changed.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否保存修改?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(changed.isFinishing());
		Cursor r = query(DBContentprovider.URI_RECORD, "_id=?", "" + id);
		r.moveToFirst();
		assertEquals("原样", str(r, "content"));
	}
}
