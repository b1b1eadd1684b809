/*
 * Fetches the child's head photo through the processor in the background and, on status 200, shows
 * it and notifies listeners. showIcon reads the current user id from the "NeoBaby" preferences and
 * takes the first child row for that user. It decodes the file at its icon_path and passes the
 * bitmap to MoreActivity. It then broadcasts the "cn.talsarel.neorecord.Avatar.Receiver" action;
 * any other status does nothing.
 */
package cn.talsarel.neorecord.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import cn.talsarel.neorecord.MoreActivity;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;
import cn.talsarel.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

public class GetHeadPhotoAsynTask extends AsyncTask<String, String, Integer>{
	private BaseInfoProcessor processor;
	private WeakReference<Context> mContext;
	
	public GetHeadPhotoAsynTask(Context context){
		mContext = new WeakReference<Context>(context);
		processor = new BaseInfoProcessor(context);
	}

	@Override
	protected Integer doInBackground(String... params) {
		int status = processor.getHeadphoto();
		return status;
	}

	@Override
	protected void onPostExecute(Integer result) {
		switch (result) {
		case 200:
			showIcon();
			break;
		default:
			break;
		}
	}
	
	private void showIcon(){
		SharedPreferences sharedPreferences = mContext.get().getSharedPreferences("NeoBaby", Context.MODE_PRIVATE);
		Cursor cursor = mContext.get().getContentResolver().query(DBContentprovider.URI_CHILDREN, new String[]{"icon_path"}, " user_id=?", new String[]{sharedPreferences.getLong("user-id", -1) + ""}, null);
		// Only the first matching child row is used; no rows, or a path that is null, missing or
		// not decodable, leaves the icon unchanged.
		if(cursor.moveToNext()){
			String path = cursor.getString(0);
			if(path != null){
				File file = new File(path);
				if(file != null && file.exists() && file.isFile()){
					Bitmap bp = Utils.decodeFile(file);
					if (bp != null) {
						((MoreActivity)mContext.get()).setBabyIcon(bp);
					}
				}
			}
		}
		cursor.close();
		// The broadcast goes out after any 200, even when no bitmap was set.
		Intent intent = new Intent();
		intent.setAction("cn.talsarel.neorecord.Avatar.Receiver");
		mContext.get().sendBroadcast(intent);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
}
