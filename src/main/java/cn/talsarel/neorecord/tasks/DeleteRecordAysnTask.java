/*
 * Deletes a record on the server, then removes its local files and database row, and updates the
 * calling screen. params[0] is the server id, and "-1" means there is no server copy, so the call
 * is skipped and 202 is assumed. params[1] is the local id, kept in listItemId for the later
 * cleanup. onPostExecute dismisses the detail dialog and, for most results including network
 * failures, still deletes locally; 401 logs out without a local delete. A 202 also closes a
 * RecordDetailActivity with RESULT_OK or refreshes a FailRecordActivity.
 */
package cn.talsarel.neorecord.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import cn.talsarel.neorecord.FailRecordActivity;
import cn.talsarel.neorecord.RecordActivity;
import cn.talsarel.neorecord.RecordDetailActivity;
import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.RecordProcessor;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class DeleteRecordAysnTask extends AsyncTask <String, Byte, Integer>{
	private WeakReference<Context> mContext;
	private int listItemId;
	private RecordProcessor processor;
	
	public DeleteRecordAysnTask(Context context){
		mContext = new WeakReference<Context>(context);
		processor = new RecordProcessor(context);
	}
	 
	@Override
	protected Integer doInBackground(String... params) {
		int status = -1;
		// Parsed before the server call so that deleteRecord has the local id whatever the
		// outcome.
		listItemId = Integer.valueOf(params[1]);
		if(!params[0].equals("-1")){
			status = processor.deleteRecordById(params[0]);
		}else{
			status = 202;
		}
		return status;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mContext.get() instanceof RecordDetailActivity) {
			((RecordDetailActivity) mContext.get()).dialog.dismiss();
		}

		switch (result) {
		case 202:
			doWithDelete();
			break;
		// A 403 is reported with the success message and deletes locally, but unlike 202 it
		// neither closes nor refreshes the screen.
		case 403:
			Utils.showToast(mContext.get(), mContext.get().getResources()
					.getString(R.string.delete_record_success));
			deleteRecord();
			break;
		case StatusCode.NET_UNUSABLE:
			Utils.showToast(mContext.get(), mContext.get().getResources()
					.getString(R.string.s_net_disable));
			deleteRecord();
			break;
		case StatusCode.SERVER_NOT_OPEN:
			Utils.showToast(mContext.get(), "服务器维护中");
			deleteRecord();
			break;
		case StatusCode.NET_SERVER_UNUSABLE:
			Utils.showToast(mContext.get(), mContext.get().getResources()
					.getString(R.string.s_unkown_fix_server));
			deleteRecord();
			break;
		case StatusCode.CONNECT_TIMEOUT:
			Utils.showToast(mContext.get(), mContext.get().getResources()
					.getString(R.string.s_link_timeout));
			deleteRecord();
			break;
		case 401:
			ApplicationManager.get().logoutApp(mContext.get(), mContext.get().getResources()
					.getString(R.string.s_unkown_fix_server)); //用户退出
			break;
		default:
			Utils.showToast(mContext.get(), mContext.get().getResources()
					.getString(R.string.delete_record_failure));
			deleteRecord();
			break;
		}
	}

	private void doWithDelete() {
		Utils.showToast(mContext.get(), mContext.get().getResources()
				.getString(R.string.delete_record_success));
		deleteRecord();
		if (mContext.get() instanceof RecordDetailActivity) {
			((RecordDetailActivity) mContext.get()).setResult(Activity.RESULT_OK);
			((RecordDetailActivity) mContext.get()).finish();
		} else if (mContext.get() instanceof FailRecordActivity) {
			((FailRecordActivity) mContext.get()).refresh(false);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	private void deleteRecord(){
		// Only files whose path contains Utils.getImageDir() are deleted; attached files stored
		// elsewhere stay on disk.
		Cursor cursor = mContext.get().getContentResolver().query(DBContentprovider.URI_FILE, new String[]{"file_path"}, "record_id=?", new String[]{String.valueOf(listItemId)}, null);
		while(cursor.moveToNext()){
			File file = new File(cursor.getString(0));
			if(file != null && file.exists() && file.getPath().contains(Utils.getImageDir())){
				file.delete();
			}
		}
		cursor.close();
		// Files are looked up and removed first, before the record is deleted through the
		// processor.
		processor.deleteRecordInDB(listItemId);
		if(mContext.get() instanceof RecordActivity){
			
		}
	}
}
