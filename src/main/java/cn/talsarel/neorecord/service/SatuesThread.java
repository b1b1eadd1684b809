/*
 * Runs one shared background thread that wakes every minute. Once at least thirty minutes have
 * passed since its last check, it reads a flag from the "NeoBaby" shared preferences and calls
 * getTodayTasks only if today's tasks are not marked as fetched. setContext must be called before
 * start, and the Context must still be alive, because each check reads it through the weak
 * reference.
 */
package cn.talsarel.neorecord.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

/**
 * 每半小时执行 1次更新今日任务
 *
 */
public class SatuesThread extends Thread {

	private static final SatuesThread mService = new SatuesThread();
	
	private WeakReference<Context> mContext;
	
	private boolean mRunning = true;
	
	private SatuesThread() {

	}
	
	public void setContext(Context context) {
		this.mContext = new WeakReference<Context>(context);
	}

	public static SatuesThread get() {
		return mService;
	}

	@Override
	public void run() {
		long AlreadyTime = System.currentTimeMillis();
		while (mRunning) {
			long now = System.currentTimeMillis();
			// The first check happens about thirty minutes after start, for example at the 30th
			// one-minute wake. AlreadyTime is reset whether or not a fetch follows.
			long delay = now - AlreadyTime;
			if (delay >= 30 * 60 * 1000) {
				AlreadyTime = now;
				if (isNdGetTdTasks()) {
					getTodayTasks(mContext.get());
				}
			}
			try {
				sleep(60 * 1000);
			} catch (InterruptedException e) {
				break;
			}
		}

	}
	
	/**
	 * 今日任务更新，每半小时调用一次
	 * 
	 * @param mCon
	 */
	private void getTodayTasks(Context mCon){
	}
	
	/**
	 * 判断是否需要再次更新今日任务列表
	 */
	private boolean isNdGetTdTasks() {
		// Dereferences the weak reference directly, so the Context must not have been collected
		// yet.
		SharedPreferences sharePre = mContext.get()
				.getSharedPreferences("NeoBaby", 0);
		boolean gotTodayTasks = sharePre.getBoolean("get_today_task_success",
				false);
		return !gotTodayTasks;
	}

	@Override
	public void interrupt() {
		super.interrupt();
		// Wakes the loop from its pause and ends it. A Thread starts only once, so this single
		// instance cannot be restarted afterwards.
		mRunning = false;
	}

}
