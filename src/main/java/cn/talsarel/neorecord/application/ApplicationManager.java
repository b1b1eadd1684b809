/*
 * Single shared instance that handles logout and app exit. Each path ends in System.exit(0).
 * logoutApp first starts LoginActivity, optionally passing a toast message. It then wipes the
 * stored login state, unbinds Weibo and QQ, and interrupts the status thread. exitApp interrupts
 * the same thread, prunes notifications to the newest, and resets the today-task flag before
 * exiting. It also holds a replaceable list of Integer task ids that anyone using the instance can
 * read or swap.
 */
package cn.talsarel.neorecord.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import cn.talsarel.neorecord.LoginActivity;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.QQWrapper;
import cn.talsarel.neorecord.net.WeiboWrapper;
import cn.talsarel.neorecord.service.SatuesThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 退出应用和登出操作的工具类
 */
public class ApplicationManager {

	/**
	 * Created eagerly when the class loads. Together with the private constructor, get() always
	 * returns this one instance.
	 */
	private static ApplicationManager mAppManager = new ApplicationManager();
	private List<Integer> mNewBoxTasks = new ArrayList<Integer>();

	public List<Integer> getmNewBoxTasks() {
		return mNewBoxTasks;
	}

	public void setmNewBoxTasks(List<Integer> mNewBoxTasks) {
		this.mNewBoxTasks = mNewBoxTasks;
	}

	private ApplicationManager() {
	}

	public static ApplicationManager get() {
		return mAppManager;
	}

	/**
	 * 登出操作 1.回到登入界面 2.清空偏好设置 3.停止状态更新线程并退出程序
	 */
	public void logoutApp(Context context, String info) {
		final Intent intent = new Intent(context, LoginActivity.class);
		// NEW_TASK is needed because the context may not be an Activity. CLEAR_TOP removes any
		// activities above an existing LoginActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (info != null) {
			intent.putExtra("toast", info);
		}
		context.startActivity(intent);
		// If clearing or stopping throws a RuntimeException, it is printed and System.exit is
		// skipped, so the process keeps running with the login screen already started.
		try {
			/** 清空偏好设置 */
			clearSate(context);
			/** 停止状态更新线程 */
			stopStatusService(context);
			System.exit(0);
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 清空状态偏好设置
	 * 
	 * @param context
	 */
	private void clearSate(Context context) {
		SharedPreferences sp = context.getSharedPreferences("NeoBaby",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// The credentials are blanked and user-id reset to -1, the same "no user" value
		// SettingsActivity reads as its default.
		editor.putString("userName", "");
		editor.putString("password", "");
		editor.putLong("user-id", -1);
		editor.putBoolean("has_guided", false);
		// commit writes synchronously, so the cleared values are saved before the process exits.
		editor.commit();
		WeiboWrapper.getInstance(context).unbindWeibo(context);
		QQWrapper.getInstance(context).unbindQQ(context);
	}

	/**
	 * 退出应用程序执行操作 1.停止状态更新线程 2.清除通知 3.清除获取今日任务成功状态 4.退出程序
	 */
	public void exitApp(Context context) {
		stopStatusService(context);
		clearNotif(context);
		clearTaskStatus(context);
		System.exit(0);
	}

	/**
	 * 清除获取今日任务成功与否状态
	 * 
	 * @param context
	 */
	private void clearTaskStatus(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"NeoBaby", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("get_today_task_success", false);
		editor.commit();
	}

	/**
	 * 清除通知，只保留最新的一条
	 * 
	 * @param context
	 */
	private void clearNotif(Context context) {
		// Deletes every notification row whose push_time is not the maximum. Rows tied at the
		// maximum all stay: push_times 1, 2, 3, 3 leave the two rows with 3. An empty table is
		// left unchanged.
		context.getContentResolver().delete(
				DBContentprovider.URI_NOTIF,
				" push_time NOT IN (SELECT MAX(push_time) FROM "
						+ "t_notif" + ")", null);
	}

	/**
	 * Sends an action-only broadcast with no extras, through the given context.
	 */
	public void sentBroadCast(String action, Context context) {
		final Intent intent = new Intent();
		intent.setAction(action);
		context.sendBroadcast(intent);
	}

	/**
	 * 停止状态更新线程
	 * 
	 * @param context
	 */
	private void stopStatusService(Context context) {
		// Only an interrupt is sent; this call does not wait for the thread to end before
		// returning.
		final SatuesThread controller = SatuesThread.get();
		controller.interrupt();
	}

}
