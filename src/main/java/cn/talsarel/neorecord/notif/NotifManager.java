/*
 * Static holder for the day's notification content and the application Context. init must run
 * before setSystemNotifs, which passes the stored Context to SystemNotif.show once per type. The
 * two lists are replaced whole under the class lock.
 */
package cn.talsarel.neorecord.notif;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * 保存当天的通知内容（百宝箱任务、推送信息），并显示、清除提醒记录的系统通知
 */
public class NotifManager {
	private static Context sContext;
	private static List<Intent> sBoxIntents;
	private static List<String> sPushInfos;

	private NotifManager() {
	}

	/**
	 * 保存应用的Context，供不带Context的setSystemNotifs使用
	 */
	public static void init(Context context) {
		// The application Context outlives any activity that passes itself in.
		sContext = context.getApplicationContext();
	}

	public static synchronized void setBoxIntents(List<Intent> boxIntents) {
		sBoxIntents = boxIntents;
	}

	public static synchronized void setPushInfos(List<String> pushInfos) {
		sPushInfos = pushInfos;
	}

	/**
	 * 为每个类型显示一条提醒记录的系统通知
	 */
	public static void setSystemNotifs(List<SystemNotif.Type> types) {
		for (SystemNotif.Type type : types) {
			SystemNotif.show(sContext, type);
		}
	}

	/**
	 * 该类型已经记录过，去掉它的提醒
	 */
	public static void clearSystemNotifs(Context context, SystemNotif.Type type) {
		SystemNotif.cancel(context, type);
	}
}
