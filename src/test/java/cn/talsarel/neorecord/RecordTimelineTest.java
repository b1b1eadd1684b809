package cn.talsarel.neorecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.yiqian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordTimelineTest {

	static void idle(int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	static long insert(String type, long time, String content, Integer value) {
		ContentValues v = new ContentValues();
		v.put("user_id", 1);
		v.put("type", type);
		v.put("record_time", time);
		if (content != null) v.put("content", content);
		if (value != null) v.put("value", value);
		Uri u = RuntimeEnvironment.getApplication().getContentResolver().insert(DBContentprovider.URI_RECORD, v);
		return Long.parseLong(u.getLastPathSegment());
	}

	static void dump(ListView l) {
		System.out.println("count " + l.getCount() + " children " + l.getChildCount() + " first " + l.getFirstVisiblePosition());
		for (int i = 0; i < l.getChildCount(); i++) {
			View v = l.getChildAt(i);
			TextView t = (TextView) v.findViewById(R.id.text_content);
			if (t == null) { System.out.println(i + " " + v); continue; }
			TextView s = (TextView) v.findViewById(R.id.text_section);
			TextView h = (TextView) v.findViewById(R.id.txt_height);
			TextView w = (TextView) v.findViewById(R.id.txt_weight);
			System.out.println(i + " sec=" + s.getText() + "/" + s.getVisibility() + " c=" + t.getText() + "/" + t.getVisibility()
				+ " h=" + h.getText() + "/" + v.findViewById(R.id.txt_height_num).getVisibility()
				+ " w=" + w.getText() + "/" + v.findViewById(R.id.txt_weight_num).getVisibility()
				+ " wh=" + v.findViewById(R.id.ly_weight_height).getVisibility() + " tag=" + v.findViewById(R.id.ly_weight_height).getTag(R.id.ly_weight_height));
		}
	}

	@Test
	public void probe() throws Exception {
		long day = 86400000L;
		long t0 = 1700000000000L;
		insert("height", t0, null, 1234);
		insert("weight", t0, null, 125);
		insert("weight", t0 - 1000, null, 130);
		for (int i = 0; i < 12; i++) insert("record", t0 - day - i * 60000, "r" + i, null);
		ContentValues c = new ContentValues();
		c.put("neck_name", "豆豆"); c.put("sex", 1);
		RuntimeEnvironment.getApplication().getContentResolver().update(DBContentprovider.URI_CHILDREN, c, null, null);
		RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup().get();
		idle(500);
		ListView l = (ListView) a.findViewById(android.R.id.list);
		dump(l);
		System.out.println("name " + ((TextView) a.findViewById(R.id.text_name)).getText());
		for (int k = 0; k < 40; k++) { l.scrollListBy(40); idle(60); System.out.println("scroll " + l.getFirstVisiblePosition() + "+" + l.getChildCount() + "/" + l.getCount()); }
		idle(300);
		dump(l);
		l.setSelection(l.getCount() - 2);
		idle(300);
		dump(l);
		l.setSelection(0);
		idle(300);
		dump(l);
		insert("record", t0 + day, "new", null);
		a.sendBroadcast(new Intent("cn.talsarel.neorecord.UpdateRecords.Receiver"));
		idle(300);
		l.setSelection(0);
		idle(300);
		dump(l);
	}

	static View row(ListView l, long id) {
		for (int i = 0; i < l.getChildCount(); i++) {
			View v = l.getChildAt(i).findViewById(R.id.fl_seal_note);
			if (v != null && Long.valueOf(id).equals(v.getTag())) return l.getChildAt(i);
		}
		return null;
	}

	@Test
	public void probeMenu() throws Exception {
		long t0 = 1700000000000L;
		long h = insert("height", t0, null, 1234);
		long w = insert("weight", t0, null, 125);
		long r = insert("record", t0 + 5000, "hello", null);
		org.robolectric.android.controller.ActivityController<RecordActivity> ac = Robolectric.buildActivity(RecordActivity.class).setup();
		RecordActivity a = ac.get();
		idle(400);
		ListView l = (ListView) a.findViewById(android.R.id.list);
		dump(l);
		View row = row(l, r);
		row.findViewById(R.id.fl_seal_note).performClick();
		View menu = row.findViewById(R.id.ly_menu_btns);
		System.out.println("menu vis " + menu.getVisibility());
		menu.findViewById(R.id.ib_alert).performClick();
		Intent n = shadowOf(a).getNextStartedActivity();
		System.out.println("alert -> " + n + " " + n.getExtras());
		menu.findViewById(R.id.ib_seal).performClick();
		n = shadowOf(a).getNextStartedActivity();
		System.out.println("seal -> " + n + " " + n.getExtras());
		try { menu.findViewById(R.id.ib_sina_weibo).performClick(); idle(100);
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		System.out.println("sina dlg " + shadowOf(d).getMessage());
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle(100);
		System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		} catch (Throwable e) { e.printStackTrace(); }
		try { menu.findViewById(R.id.ib_tx_weibo).performClick(); idle(100);
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		System.out.println("qq dlg " + shadowOf(d).getMessage());
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle(100);
		System.out.println("qq next " + shadowOf(a).getNextStartedActivity());
		} catch (Throwable e) { e.printStackTrace(); }
		View pr = row(l, h) != null ? row(l, h) : row(l, w);
		pr.findViewById(R.id.ly_weight_height).performClick();
		View pm = pr.findViewById(R.id.ly_menu_btns);
		System.out.println("pmenu vis " + pm.getVisibility() + " row vis " + menu.getVisibility());
		pm.findViewById(R.id.ib_alert).performClick();
		n = shadowOf(a).getNextStartedActivity();
		System.out.println("palert -> " + n + " " + n.getExtras());
		pm.findViewById(R.id.ib_delete).performClick(); idle(50);
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		System.out.println("del dlg " + shadowOf(d).getMessage());
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle(300);
		android.database.Cursor c = a.getContentResolver().query(DBContentprovider.URI_RECORD, new String[]{"_id","type"}, null, null, null);
		while (c.moveToNext()) System.out.println("left " + c.getLong(0) + " " + c.getString(1));
		System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		dump(l);
		ac.pause().stop().destroy();
	}
}
