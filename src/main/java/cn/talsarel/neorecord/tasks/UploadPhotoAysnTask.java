/*
 * Uploads either a child's avatar or the photo wall in the background, the choice coming from
 * setType before execute. For the avatar, the local children row first gets the image path with
 * icon_synced 0, then the file is uploaded; the photo-wall upload takes no parameter.
 * onPostExecute maps the returned status code to a toast, or logs the user out on 401.
 */
package cn.talsarel.neorecord.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;

import java.lang.ref.WeakReference;

public class UploadPhotoAysnTask extends AsyncTask<String, Boolean, Integer>{

	
	/**
	 * The type field defaults to 0, which matches neither constant, so doInBackground returns -4
	 * unless setType is called.
	 */
	public static final byte UPLOAD_AVATAR_OF_CHILD = 0x01;
	public static final byte UPLOAD_PHOTO_WALL = 0x02;
	
	private WeakReference<Context> mContext;
	private BaseInfoProcessor processor;
	
	private String path;
	private byte type;
	
	
	/**
	 * Must be called before execute, since doInBackground branches on it.
	 */
	public void setType(byte type) {
		this.type = type;
	}

	public UploadPhotoAysnTask(Context context) {
		this.mContext = new WeakReference<Context>(context);
		processor = new BaseInfoProcessor(context);
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		
		if (type == UPLOAD_AVATAR_OF_CHILD) {
			path = params[0];
			// The local save happens before the upload, so the path is recorded with icon_synced 0
			// even if the upload fails.
			saveAvatar(path);
			return processor.uploadPhoto(params[0]);
		}else if (type == UPLOAD_PHOTO_WALL) {
			return processor.uploadPhotoWall();
		}
		// -4 reaches the default branch and shows the generic failure toast.
		return -4;
	}
	
	@Override
	protected void onPostExecute(Integer result) {

		switch (result) {
		case 202:
			
			// The success text depends on which upload ran.
			switch (type) {
			case UPLOAD_AVATAR_OF_CHILD:
				Toast.makeText(mContext.get(), "更新小孩像成功", Toast.LENGTH_SHORT).show();
				break;
			case UPLOAD_PHOTO_WALL:
				Toast.makeText(mContext.get(), "上传照片墙成功", Toast.LENGTH_SHORT).show();
			default:
				break;
			}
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
		case 401:

			Log.e("NeoBaby", "401 error in" + this);
			ApplicationManager.get().logoutApp(mContext.get(), "用户信息不同步，请重新登录");
			break;
		default:
			Utils.showToast(mContext.get(), "操作失败");
			break;
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * 保存图片信息到本地数据库
	 * @param path
	 */
	private void saveAvatar(String path) {
		ContentValues values = new ContentValues();
		values.put("icon_path", path);
		values.put("icon_synced", 0);

		// The id is put directly into the where clause instead of a selection argument.
		long userId = Config.getLong(mContext.get(), "user-id");

		mContext.get().getContentResolver()
				.update(DBContentprovider.URI_CHILDREN, values,
						"user_id=" + userId, null);
	}

}
