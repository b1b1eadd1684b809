/*
 * Parses a JSON payload of three task arrays and records them. System tasks become a list of
 * notification types, ad entries are upserted into the notification table by id, and each box-task
 * object goes to a per-task hook. The resulting lists reach NotifManager only when non-empty. The
 * saveBoxTask overloads write task rows through the content resolver, checking existence with
 * isSavedTask first so a task id is inserted once. User link rows are keyed by the stored
 * "user-id" preference, which defaults to -1.
 */
package cn.talsarel.neorecord.processors;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.notif.NotifManager;
import cn.talsarel.neorecord.notif.SystemNotif;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTaskProcessor extends BaseProcessor {

	public UserTaskProcessor(Context context) {
		super(context);
	}

	/**
	 * All three arrays are fetched before anything is saved, so a missing key throws JSONException
	 * before any row is written.
	 */
	protected void isNeedSaveTask(JSONObject json) throws JSONException,
			ParseException {
		List<Intent> boxIntents = new ArrayList<Intent>();
		JSONArray sysTasks = json.getJSONArray("sys_tasks");
		JSONArray boxTasks = json.getJSONArray("box_tasks");
		JSONArray adTasks = json.getJSONArray("ad_tasks");

		saveSysTasks(sysTasks);
		saveBoxTasks(boxTasks, boxIntents);
		saveAds(adTasks);

		if (boxIntents.size() > 0) {
			NotifManager.setBoxIntents(boxIntents);
		}
	}

	/**
	 * An ad whose _id already has a row only gets push_time refreshed, keeping the stored content.
	 * A new ad is inserted with id, content and time. Every ad's content is still queued for
	 * notification, new or not.
	 */
	private void saveAds(JSONArray adTasks) throws JSONException {
		Uri uri = DBContentprovider.URI_NOTIF;
		String[] projection = new String[] { "content" };
		String selection = "_id=?";
		String[] selectionArgs = new String[1];
		List<String> pushInfos = new ArrayList<String>();
		for (int i = 0; i < adTasks.length(); i++) {
			JSONObject adTask = adTasks.getJSONObject(i);
			long id = adTask.getLong("id");
			String content = adTask.getString("content");

			// The one-element args array is reused on each pass, so the query and the update both
			// bind the current id.
			selectionArgs[0] = String.valueOf(id);
			Cursor cursor = getResolver().query(uri, projection, selection,
					selectionArgs, null);
			ContentValues values = new ContentValues();
			// On a fresh cursor moveToNext is true only if at least one row matched the id.
			if (cursor.moveToNext()) {
				values.put("push_time", System.currentTimeMillis());
				getResolver().update(uri, values, selection, selectionArgs);
			} else {
				values.put("_id", id);
				values.put("content", content);
				values.put("push_time", System.currentTimeMillis());
				getResolver().insert(uri, values);

			}
			cursor.close();
			pushInfos.add(content);
		}
		if (pushInfos.size() > 0) {
			NotifManager.setPushInfos(pushInfos);
		}
	}

	private void saveBoxTasks(JSONArray boxTasks, List<Intent> boxIntents)
			throws JSONException {
		long now = System.currentTimeMillis();
		for (int i = 0; i < boxTasks.length(); i++) {
			JSONObject task = boxTasks.getJSONObject(i);
			addBoxIntent(task, boxIntents);
		}
	}

	/**
	 * Maps topType codes -2 to HEIGHT, -3 to WEIGHT and -4 to RECORD, and skips any other code.
	 * Duplicates are kept; for example [-3, 5, -3] yields [WEIGHT, WEIGHT].
	 */
	private void saveSysTasks(JSONArray sysTasks) throws JSONException,
			ParseException {
		List<SystemNotif.Type> systemNotifs = new ArrayList<SystemNotif.Type>();
		for (int i = 0; i < sysTasks.length(); i++) {
			JSONObject sysTask = sysTasks.getJSONObject(i);
			int topType = sysTask.getInt("topType");
			switch (topType) {
			case -2:
				systemNotifs.add(SystemNotif.Type.HEIGHT);
				break;
			case -3:
				systemNotifs.add(SystemNotif.Type.WEIGHT);
				break;
			case -4:
				systemNotifs.add(SystemNotif.Type.RECORD);
				break;
			default:
				break;
			}
		}
		if (systemNotifs.size() > 0) {
			NotifManager.setSystemNotifs(systemNotifs);
		}
	}

	private void addBoxIntent(JSONObject task, List<Intent> boxIntents)
			throws JSONException {
	}

	/**
	 * A missing task row gets both the task row and this user's link row. An existing task gets
	 * only the link row, and only if this user lacks one. Otherwise nothing is written.
	 */
	protected void saveBoxTask(JSONObject taskStr, byte command)
			throws JSONException {
		if (!isSavedTask(taskStr.getLong("taskId"))) {

			saveTaskInDB(taskStr, command);
			saveUsrTask(taskStr, command);
		} else if (!savedUsrTask(taskStr.getLong("taskId"))) {
			saveUsrTask(taskStr, command);
		}
	}

	/**
	 * A new task is inserted, and an existing one only has its push_time set to now. This overload
	 * writes no user link row and adds push_time to the caller's JSON object.
	 */
	protected void saveBoxTask(JSONObject taskStr, byte command, long now)
			throws JSONException {
		if (!isSavedTask(taskStr.getLong("taskId"))) {
			taskStr.put("push_time", now);
			saveTaskInDB(taskStr, command);
		} else {
			updateBoxTask(taskStr.getLong("taskId"), now);
		}
	}

	private void updateBoxTask(long taskId, long now) {
		ContentValues values = new ContentValues();
		values.put("push_time", now);
		// The id is a long, so concatenating it puts only digits and an optional minus sign into
		// the selection.
		String selection = "_id=" + taskId;
		getResolver().update(DBContentprovider.URI_TASK, values, selection,
				null);
	}

	private boolean savedUsrTask(long taskId) {
		boolean saved = false;
		// With no stored user id the default -1 is used, so the query then matches link rows saved
		// under user_id -1.
		long userId = getSharedPreferences().getLong("user-id", -1);
		String selection = "task_id=" + taskId
				+ " AND " + "user_id=" + userId;
		Cursor cursor = getResolver().query(DBContentprovider.URI_TASK_USER,
				new String[] { "task_id" }, selection,
				null, null);
		if (cursor.getCount() > 0) {
			saved = true;
		}
		cursor.close();
		return saved;
	}

	private void saveTaskInDB(JSONObject taskStr, byte command)
			throws JSONException {
		ContentValues values = new ContentValues();
		values.put("task_type", taskStr.getInt("topType"));
		values.put("task_name", taskStr.getString("taskName"));
		// The task id becomes the row's _id, which isSavedTask and updateBoxTask look up.
		values.put("_id", taskStr.getLong("taskId"));
		values.put("begin_day", taskStr.getInt("beginDay"));
		values.put("end_day", taskStr.getInt("endDay"));
		values.put("tags", taskStr.getString("tags"));
		// The key's presence alone sets has_img to 1, whatever its value. When the key is absent
		// the column is left unset.
		if (taskStr.has("has_img")) {
			values.put("has_img", 1);
		}
		getResolver().insert(DBContentprovider.URI_TASK, values);
	}

	private void saveUsrTask(JSONObject taskStr, byte command)
			throws JSONException {
		ContentValues values = new ContentValues();
		values.put("user_id", getSharedPreferences()
				.getLong("user-id", -1));
		values.put("task_id", taskStr.getLong("taskId"));
		values.put("task_type", taskStr.getInt("topType"));

		getResolver().insert(DBContentprovider.URI_TASK_USER, values);
	}

	/**
	 * Returns true when at least one row has this _id. The cursor is closed on both branches
	 * before returning.
	 */
	private boolean isSavedTask(long id) {
		boolean saved;
		Cursor cursor = getResolver().query(DBContentprovider.URI_TASK,
				new String[] { "_id" },
				"_id=" + id, null, null);
		if (cursor.moveToNext()) {
			cursor.close();
			saved = true;
		} else {
			cursor.close();
			saved = false;
		}
		return saved;
	}

}
