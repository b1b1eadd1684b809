/*
 * Sends the baby's basic-info JSON to the server on a background thread through BaseInfoProcessor,
 * then mirrors the result into the local children row of the stored user id. Before writing, it
 * reads the old birthday so that onPostExecute can compare it with the new birthday parsed from
 * the JSON, and it broadcasts a status-update action only on a 202 result where the two differ. A
 * BabyinfoActivity context gets every JSON field written locally, with info_synced set from the
 * result; other contexts only get info_synced set on success. After the result toast, the activity
 * is finished with RESULT_OK and a NeckName broadcast is sent.
 */
package cn.talsarel.neorecord.tasks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import cn.talsarel.neorecord.BabyinfoActivity;
import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;
import cn.talsarel.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdataAsyTask extends AsyncTask<String, Integer, Integer>{


		/**
		 * Held weakly so the task does not keep the activity alive, and each use dereferences it
		 * again.
		 */
		private WeakReference<Context> mContext;
		private BaseInfoProcessor processor;
		private String json;
		/**
		 * Filled in the background by getBirthday and read on the UI thread by updateSatus; stays
		 * 0 when no row matches.
		 */
		private long oldBirthday;
		/**
		 * Set only in the BabyinfoActivity branch, otherwise left at 0 for the comparison in
		 * updateSatus.
		 */
		private long newBirthday;


		public UpdataAsyTask(Context context) {
			this.mContext = new WeakReference<Context>(context);
			processor = new BaseInfoProcessor(context);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// With no parameter the result 0 reaches the default branch of onPostExecute.
			if(params.length < 1)
				return 0;
			json = params[0];
			
			// The server call runs before any local write, because its status decides the
			// info_synced value below.
			int reuslt = processor.updateBasicMsg(params[0]);
			
			// Falls back to user id 1 when the preference is absent.
			long userId = mContext.get().getSharedPreferences("NeoBaby",
					Context.MODE_PRIVATE).getLong("user-id", 1);
			// Must run before the update below overwrites birthday, otherwise old and new would
			// always match.
			getBirthday(userId);
			
			if(mContext.get() instanceof BabyinfoActivity){
				try {
					JSONObject jbject = new JSONObject(json);
					ContentValues values = new ContentValues();
					String newValue = null;
					// address and childName are optional and copied only when present; local
					// column names are snake_case versions of the JSON keys.
					if(jbject.has("address")) {
						newValue = jbject.getString("address");
						values.put("address", newValue);
					}
					if(jbject.has("childName")) {
						newValue = jbject.getString("childName");	
						values.put("child_name", newValue);
					}
						// sex, birthday and neckName are read without a has() check, so a missing
						// key throws JSONException and skips the whole local update.
						values.put("sex", jbject.getInt("sex"));
					newBirthday = jbject.getLong("birthday");
						values.put("birthday", newBirthday);
					newValue = jbject.getString("neckName");
						values.put("neck_name", newValue);
						// 202 marks the row as synced; any other code, including network errors,
						// stores 0.
						if(reuslt == 202){
							values.put("info_synced", 1);
						}else {
							values.put("info_synced", 0);
						}
						
					mContext.get().getContentResolver().update(DBContentprovider.URI_CHILDREN,
								values, "user_id=?", new String[]{String.valueOf(userId)});
				} catch (JSONException e) {
					// Parse failures are only logged; the server result is still returned.
					e.printStackTrace();
				}
			}else {
				// Here no profile fields are written, only the synced flag on success.
				if (reuslt == 202) {
					ContentValues values = new ContentValues();
					values.put("info_synced", 1);
					mContext.get().getContentResolver().update(DBContentprovider.URI_CHILDREN,
							values, "user_id=?", new String[]{String.valueOf(userId)});
				}
			}
			
			return reuslt;
		}

		/**
		 * Reads birthday from the first matching row.
		 */
		private void getBirthday(long userId) {
			String columns[] = new String[] { "birthday" };
			Cursor cursor = mContext.get()
					.getContentResolver().query(DBContentprovider.URI_CHILDREN, columns,
							"user_id=?",
							new String[] { String.valueOf(userId) }, null);
			if (cursor != null && cursor.moveToNext()) {
				oldBirthday = cursor.getLong(0);
			}
			
			if (cursor != null){
				cursor.close();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			// 401 logs the user out instead of showing a toast; unlisted codes show the local-save
			// failure message.
			switch (result) {
			case 202:
				Utils.showToast(mContext.get(), "保存信息成功");
				updateSatus();
				break;
			case StatusCode.NET_UNUSABLE:
				Utils.showToast(mContext.get(), "网络不可用");
				break;
			case StatusCode.SERVER_NOT_OPEN:
				Utils.showToast(mContext.get(), "服务器维护中");
				break;
			case StatusCode.NET_SERVER_UNUSABLE:
				Utils.showToast(mContext.get(), "未知的网络服务器或服务器正在维修");
				break;
			case StatusCode.CONNECT_TIMEOUT:
				Utils.showToast(mContext.get(), "连接超时");
				break;
			case 401:
				Log.e("NeoBaby", "401 error in" + this);
				ApplicationManager.get().logoutApp(mContext.get(), "用户信息不同步，请重新登录");
				break;
			default:
				Utils.showToast(mContext.get(), "更新信息失败,进行本地保存");
				break;
			}
			// Runs for every result, failures included.
			Utils.setInitInfo(true);
			if(mContext.get() instanceof BabyinfoActivity){
				((BabyinfoActivity) mContext.get()).setResult(Activity.RESULT_OK);
				((BabyinfoActivity) mContext.get()).finish();
			}
			sendBraodCast("cn.talsarel.neorecord.NeckName.Receiver");
		}
		
		private void updateSatus() {
			// For example, old 1000 and new 2000 send the broadcast; equal values send nothing.
			if (newBirthday != oldBirthday) {
				sendBraodCast("cn.talsarel.neorecord.UpdaterStatues.Receiver");
				
			}
		}
		
		private void sendBraodCast(String action){
			// Null, empty or whitespace-only actions are ignored.
			if (action == null || action.trim().equals("")) {
				return;
			}
			Intent intent = new Intent();
			intent.setAction(action);
			mContext.get().sendBroadcast(intent);
		}

	}
