/*
 * Builds and cancels the status-bar reminders, one for each Type. Each type maps to a fixed
 * notification id, so showing a type again replaces its earlier reminder, and cancel removes just
 * that one.
 */
package cn.talsarel.neorecord.notif;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cn.talsarel.neorecord.NewNoteActivity;
import cn.talsarel.neorecord.measure.MeasureActivity;
import cn.talsarel.yiqian.R;

/**
 * 提醒家长记录的系统通知：量身高、称体重、写记录各一条
 */
public class SystemNotif {

	public enum Type {
		HEIGHT, WEIGHT, RECORD
	}

	private SystemNotif() {
	}

	/**
	 * 在状态栏显示该类型的提醒，点击打开对应的记录界面；同类型已有的提醒被替换
	 */
	static void show(Context context, Type type) {
		int title;
		int desc;
		Intent intent;
		switch (type) {
		case HEIGHT:
			title = R.string.notif_height_title;
			desc = R.string.notif_height_desc;
			intent = new Intent(context, MeasureActivity.class);
			intent.putExtra(MeasureActivity.DATA_TYPE, MeasureActivity.DATA_TYPE_HEIGHT);
			break;
		case WEIGHT:
			title = R.string.notif_weight_title;
			desc = R.string.notif_weight_desc;
			intent = new Intent(context, MeasureActivity.class);
			intent.putExtra(MeasureActivity.DATA_TYPE, MeasureActivity.DATA_TYPE_WEIGHT);
			break;
		// RECORD lands here and opens NewNoteActivity with no extras.
		default:
			title = R.string.notif_record_title;
			desc = R.string.notif_record_desc;
			intent = new Intent(context, NewNoteActivity.class);
			break;
		}
		// Needed because the activity may be started from a non-activity Context, such as the
		// application Context that NotifManager passes.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The ordinal as request code keeps the two MeasureActivity intents apart. They differ
		// only in extras, which do not make PendingIntents distinct. FLAG_UPDATE_CURRENT refreshes
		// the extras of an existing one.
		PendingIntent pi = PendingIntent.getActivity(context, type.ordinal(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notif_general)
				.setTicker(context.getString(title))
				.setContentTitle(context.getString(title))
				.setContentText(context.getString(desc))
				.setContentIntent(pi)
				.setAutoCancel(true);
		getManager(context).notify(id(type), builder.getNotification());
	}

	/**
	 * 去掉该类型的提醒
	 */
	static void cancel(Context context, Type type) {
		getManager(context).cancel(id(type));
	}

	private static int id(Type type) {
		// Ids run HEIGHT 1, WEIGHT 2, RECORD 3. Reordering the enum changes them, and a reminder
		// already shown would then not be cancelled by its type.
		return type.ordinal() + 1;
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
