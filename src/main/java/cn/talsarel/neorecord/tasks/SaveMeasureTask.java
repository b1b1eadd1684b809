/*
 * Saves one measured value in the background through BaseInfoProcessor, then shows a toast for the
 * result and stamps a row in the system task table. The caller must set the data type, local id
 * and record time before execute(), because doInBackground reads them. If the local id is still
 * -1, nothing is saved and -6 is returned. onPostExecute upserts the row keyed by task type and
 * user id with the current time on every run, whatever the result.
 */
package cn.talsarel.neorecord.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.measure.MeasureRecordEditActivity;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;
import cn.talsarel.utils.Utils;

import java.lang.ref.WeakReference;

public class SaveMeasureTask extends AsyncTask<Integer, Byte, Integer> {

	private BaseInfoProcessor processor;
	private WeakReference<Context> mContext;
	private String recordTime; // 测量时间
	private int mDataType = 0;
	private int localId = -1;

	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}

	public int getmDataType() {
		return mDataType;
	}

	public void setDataType(int mDataType) {
		this.mDataType = mDataType;
	}

	public SaveMeasureTask(Context context) {
		mContext = new WeakReference<Context>(context);
		processor = new BaseInfoProcessor(context);
	}

	@Override
	protected void onPostExecute(Integer result) {
		switch (result) {
		case StatusCode.NET_UNUSABLE:
			Utils.showToast(mContext.get(), "网络不可用，指标值本地保存");
			break;
		case StatusCode.SUCCESS_ACCEPT:
			Utils.showToast(mContext.get(), "上传指标值成功");
			break;
		default:
			Utils.showToast(mContext.get(), "上传指标值失败，指标值本地保存");
			break;
		}

		if (mContext.get() instanceof MeasureRecordEditActivity) {
		}
		updateSystemTask(mDataType);
	}

	@Override
	protected Integer doInBackground(Integer... params) {

		if (params.length < 1) {
			// 无数据
			return -6;
		}
		// params[0] is the value to save. The type, id and time come from the setters, so a task
		// executed without setLocalId always ends with -6.
		if (localId != -1) {// 本地测值id不能为空
			return processor.saveMeasureValue(mDataType, params[0], localId,
					recordTime);
		}
		return -6;
	}

	private void updateSystemTask(int mDataType) {
		// If no user id is stored, -1 is used, and the system task row is then keyed on -1.
		long user_id = mContext.get()
				.getSharedPreferences("NeoBaby", 0)
				.getLong("user-id", -1);
		Uri uri = DBContentprovider.URI_SYSTEM_TASK;

		String[] projections = { "user_id" };
		String selection = "task_type=? AND user_id =? ";
		// 任务类型：体重 -2，其它 -3
		byte taskType = (byte) (mDataType == 0 ? -2 : -3);
		String[] selectionArgs = { String.valueOf(taskType),
				String.valueOf(user_id) };
		Cursor cursor = null;
		cursor = mContext
				.get()
				.getContentResolver()
				.query(uri, projections, selection, selectionArgs, null);

		ContentValues values = new ContentValues();
		values.put("last_time", System.currentTimeMillis());
		// A matching row only has its last_time refreshed. Otherwise a new row carrying user id
		// and task type is inserted, so the next run finds and updates it.
		if (cursor.moveToNext() == true) {
			mContext.get().getContentResolver()
					.update(uri, values, selection, selectionArgs);
		} else {
			values.put("user_id", user_id);
			values.put("task_type", taskType);
			mContext.get().getContentResolver().insert(uri, values);
		}
		cursor.close();
	}
}
