/*
 * Pulls measurement values from the server for a child and then reloads the height and weight
 * lists in MeasureActivity. doInBackground passes params[0] as lastTime and params[1] as the data
 * type to the processor, so both must be supplied. On 200, onPostExecute queries record rows of
 * type "height" and of type "weight" for the current child, newest first, and hands both cursors
 * to refreshAdapter. Failure codes produce a toast, and 501 is silent. showProgress(false) runs
 * for every result, and the context is cast to MeasureActivity throughout.
 */
package cn.talsarel.neorecord.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.measure.MeasureActivity;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;

import java.lang.ref.WeakReference;

public class GetMeasureTask  extends AsyncTask<Integer, Byte, Integer>{

	private WeakReference<Context> mContext;
	private BaseInfoProcessor processor;
	
	public GetMeasureTask(Context context){
		mContext = new WeakReference<Context>(context);
		processor = new BaseInfoProcessor(context);
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		int result = -1;
			int lastTime = params[0];
			int mDataType = params[1];
			result	= processor.getMeasureValue(lastTime, mDataType);
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		switch (result) {
		case 200:
			String where = "type =?  AND child_id=?";  
			// Both queries share one where clause and differ only in the type argument; the child
			// id is read from Config when the callback runs.
			String[] args = new String[] { "height", "" + Config.getChildId(mContext.get())};  
			Cursor mCursorHeight = mContext.get().getContentResolver()  
					.query(Database.Record.CONTENT_URI,  
					((MeasureActivity)mContext.get()).PROJECTION, where, args,  
							"record_time DESC");  
			
			String[] args2 = new String[] { "weight", "" + Config.getChildId(mContext.get())};  
			Cursor mCursorWeight = mContext.get().getContentResolver()  
					.query(Database.Record.CONTENT_URI,  
					((MeasureActivity)mContext.get()).PROJECTION, where, args2,  
							"record_time DESC");  
			((MeasureActivity)mContext.get()).refreshAdapter(mCursorHeight, mCursorWeight) ;
			break;
		case 501:
			break;
		case StatusCode.NET_UNUSABLE:
			Utils.showToast(mContext.get(), "网络不可用");
			break;
		case StatusCode.SERVER_NOT_OPEN:
			Utils.showToast(mContext.get(), "服务器维护中");
			break;
		case StatusCode.NET_SERVER_UNUSABLE:
			Utils.showToast(mContext.get(), "未知的网络服务器");
			break;
		case StatusCode.CONNECT_TIMEOUT:
			Utils.showToast(mContext.get(), "连接超时");
			break;
		default:
			Utils.showToast(mContext.get(), "获取任务失败");
			break;
		}
		((MeasureActivity)mContext.get()).showProgress(false);
		
	}
}
