/*
 * Uploads a record and its attached files on a background thread through RecordProcessor, in one
 * of three modes chosen with setType before execution. Each file must exist and be non-empty.
 * Images of 20 KB or more may have their path swapped for a MediaStore thumbnail, depending on the
 * upload_quality setting. In onPostExecute the result code picks a toast. Only 202 (HTTP_ACCEPTED)
 * broadcasts the record id and makes FailRecordActivity refresh with false. New records also stamp
 * the system task row for task type -4.
 */
package cn.talsarel.neorecord.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import cn.talsarel.neorecord.FailRecordActivity;
import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.beans.Record;
import cn.talsarel.neorecord.beans.RecordFile;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.RecordProcessor;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class SaveRecordTask extends AsyncTask<Object, Boolean, Integer> {

	/**
	 * Values for setType; each mode expects a different params layout in doInBackground.
	 */
	public final static byte SAVE_NEW_RECORD = 0;
	public final static byte SAVE_LOCAL_RECORD = 1;
	public final static byte SAVE_LOCAL_File = 2;

	private RecordProcessor processor;
	private SharedPreferences sharedPreferences;
	/**
	 * Default preferences, seeded from R.xml.settings without overwriting existing values, and
	 * read for upload_quality in setImgUri.
	 */
	private SharedPreferences sharedPref;
	private WeakReference<Context> mContext;
	private int type = 0;
	/**
	 * Set in doInBackground and read later in onPostExecute to put into the success broadcast.
	 */
	private int recordId;

	public void setType(int type) {
		this.type = type;
	}

	public SaveRecordTask(Context context) {
		mContext = new WeakReference<Context>(context);
		processor = new RecordProcessor(context);
		sharedPreferences = mContext.get().getSharedPreferences(
				"NeoBaby", 0);

		PreferenceManager.setDefaultValues(context, R.xml.settings, true);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected Integer doInBackground(Object... params) {
		// Stays -3 if an IOException or URISyntaxException is caught, which leads to the generic
		// send-fail toast.
		int backType = -3;
		// params[0] is a Record and params[1] its RecordFile list. The system task row is stamped
		// before any file check, so it updates even when the upload later fails.
		if (type == SAVE_NEW_RECORD) {
			updateSystemTask();
			Record record = (Record) params[0];
			recordId = record.getId();
			ArrayList<RecordFile> callbackLinks = (ArrayList<RecordFile>) params[1];
			try {
				for (RecordFile recordFile : callbackLinks) {
					File file = new File(recordFile.getFilePath());// 保存路径
					if (file.exists() && file.length() > 0) {
						String realPath = setImgUri(recordFile.getFilePath());
						recordFile.setFilePath(realPath);
					} else {
						// One missing or empty file stops the loop and returns -4 without calling
						// saveRecord. Paths of files checked before it have already been rewritten
						// in place.
						return -4;
					}

				}

				backType = processor.saveRecord(record, callbackLinks);

			} catch (IOException e) {
				Log.i("NeoBaby", e.getMessage());
				e.printStackTrace();
			}
		} else if (type == SAVE_LOCAL_RECORD) {
			// 本地的记录
			Record record = (Record) params[0];
			ArrayList<RecordFile> recordFiles = (ArrayList<RecordFile>) params[1];
			try {
				recordId = record.getId();
				for (RecordFile recordFile : recordFiles) {
					File file = new File(recordFile.getFilePath());// 保存路径
					if (file.exists() && file.length() > 0) {
						String realPath = setImgUri(recordFile.getFilePath());
						recordFile.setFilePath(realPath);
					} else {
						return -4;
					}
				}
				backType = processor.saveRecord(record, recordFiles);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (type == SAVE_LOCAL_File) {

			// 本地文件
			ArrayList<RecordFile> recordFiles = (ArrayList<RecordFile>) params[2];
			// In this mode params[0] is the record id as an Integer, params[1] a Long passed to
			// uploadFiles, and params[2] the file list.
			recordId = (Integer) params[0];
			try {
				for (RecordFile recordFile : recordFiles) {
					File file = new File(recordFile.getFilePath());// 保存路径
					if (file.exists() && file.length() > 0) {
						String realPath = setImgUri(recordFile.getFilePath());
						recordFile.setFilePath(realPath);
					} else {
						return -4;
					}
				}
				backType = processor.uploadFiles(recordFiles,
						(Long) params[1]);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			// On -4, -8, or -1 for files that were there but found no network, this returns type,
			// which is 2 here, so the default failure toast is shown and FailRecordActivity
			// refreshes with true.
			if (backType == StatusCode.UPDATE_ERRROR||backType==StatusCode.FILE_NOT_EXIT
					||backType==StatusCode.NET_UNUSABLE&&!recordFiles.isEmpty()) {// 说明不存在
				// 发生异常，图片不存在或上传失败
				return type;
			}
			// Any other upload result, or an empty list, is reported as 202, the only code treated
			// as success below.
			backType = HttpURLConnection.HTTP_ACCEPTED;
		}

		return backType;
	}

	/**
	 * Returns the path to upload. It stays the given path unless the file is at least 20 KB and
	 * MediaStore has both an image row whose _data starts with the path and a thumbnail row for
	 * that image id. Quality "2" uses a MINI_KIND thumbnail and "3" a MICRO_KIND one. Any other
	 * quality, or a null from saveBitmap, keeps the original path.
	 */
	private String setImgUri(String filePath) {
		File file = new File(filePath);

		// Integer division: 20,479 bytes gives 19 and is kept as is, while 20,480 bytes gives 20
		// and is considered for a thumbnail.
		if (file.length() / 1024 >= 20) {// 如果图片大于20kb则上传压缩版本的文件
			String quality = sharedPref.getString("upload_quality", "2");
			String[] imgProj = { MediaStore.Images.Media._ID };
			Cursor cs = mContext
					.get()
					.getContentResolver()
					.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							imgProj, " _data like ?",
							new String[] { filePath + "%" },
							null);
			if (cs.moveToNext()) {
				Cursor cursor = mContext
						.get()
						.getContentResolver()
						.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Thumbnails.DATA },
								MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
								new String[] { String.valueOf(cs.getInt(0)) },
								null);
				if (cursor.moveToNext()) {
					String path = cursor.getString(0);
					if (quality.equals("2")) {
						Bitmap bitmap = MediaStore.Images.Thumbnails
								.getThumbnail(mContext.get()
										.getContentResolver(), cs.getInt(0),
										MediaStore.Images.Thumbnails.MINI_KIND,
										null);
						// The thumbnail bitmap is handed to Utils.saveBitmap with the thumbnail
						// path from MediaStore. A non-null File it returns becomes the upload
						// path.
						File newFile = Utils.saveBitmap(bitmap, path);
						if (newFile != null) {
							filePath = newFile.getPath();
						}
					} else if (quality.equals("3")) {
						Bitmap bitmap = MediaStore.Images.Thumbnails
								.getThumbnail(mContext.get()
										.getContentResolver(), cs.getInt(0),
										MediaStore.Images.Thumbnails.MICRO_KIND,
										null);
						File newFile = Utils.saveBitmap(bitmap, path);
						if (newFile != null) {
							filePath = newFile.getPath();
						}
					}
				}
				cursor.close();
			}
			cs.close();
		}
		return filePath;
	}

	@Override
	protected void onPostExecute(Integer result) {
		switch (result) {
		case StatusCode.CONNECT_TIMEOUT:
			Utils.showToast(mContext.get(),
					mContext.get().getString(R.string.s_link_timeout));

			break;
		case StatusCode.NET_UNUSABLE:
			Utils.showToast(mContext.get(), mContext.get().getString(R.string.s_net_disable));

			break;
		case StatusCode.SERVER_NOT_OPEN:
			Utils.showToast(mContext.get(), "服务器维护中");
			break;
		case StatusCode.NET_SERVER_UNUSABLE:
			Utils.showToast(mContext.get(), mContext.get().getString(R.string.s_unkown_fix_server));
			break;
		case -8:
			Utils.showToast(mContext.get(), "请确认照片存在");
			break;
		case HttpURLConnection.HTTP_ACCEPTED:
			Utils.showToast(mContext.get(), mContext.get().getString(R.string.send_record_success));
			break;
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			// A 401 shows no toast; instead the app logs the user out with a re-login message.
			Log.e("NeoBaby", "401 error" + " in" + this);
			ApplicationManager.get().logoutApp(
					mContext.get(),
					mContext.get().getResources()
							.getString(R.string.s_info_different_relogin));
			break;
		case -3:
		default:
			Utils.showToast(mContext.get(), mContext.get().getString(R.string.s_send_fail));
			break;
		}
		// Receivers registered for this action get the id of the record that was accepted.
		if (result == HttpURLConnection.HTTP_ACCEPTED) {
			// 发送广播
			Intent intent = new Intent();
			intent.putExtra("recordId", recordId);
			intent.setAction("cn.talsarel.neorecord.SuccessRecord.Receiver");
			mContext.get().sendBroadcast(intent);
		}

		// FailRecordActivity is refreshed with false after a 202 and with true for any other
		// result.
		if (mContext.get() instanceof FailRecordActivity) {
			if (result == HttpURLConnection.HTTP_ACCEPTED) {
				((FailRecordActivity) mContext.get()).refresh(false);
			} else {
				((FailRecordActivity) mContext.get()).refresh(true);
			}
		}
	}

	/**
	 * Upserts the row for task type -4 and the stored user id with the current time. It uses the
	 * same query-then-update-or-insert steps as SaveMeasureTask, but reads the user id from the
	 * preferences loaded in the constructor.
	 */
	private void updateSystemTask() {
		long user_id = sharedPreferences.getLong("user-id", -1);
		Uri uri = DBContentprovider.URI_SYSTEM_TASK;

		String[] projections = { "user_id" };
		String selection = "task_type=? AND user_id =? ";
		String[] selectionArgs = { String.valueOf(-4),
				String.valueOf(user_id) };
		Cursor cursor = null;
		cursor = mContext
				.get()
				.getContentResolver()
				.query(uri, projections, selection, selectionArgs, null);

		ContentValues values = new ContentValues();
		values.put("last_time", System.currentTimeMillis());
		if (cursor.moveToNext() == true) {
			mContext.get().getContentResolver()
					.update(uri, values, selection, selectionArgs);
		} else {
			values.put("user_id", user_id);
			values.put("task_type", (byte) -4);
			mContext.get().getContentResolver().insert(uri, values);
		}
		cursor.close();
	}

}
