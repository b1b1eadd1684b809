/*
 * Runs an SQL script from the assets against the app database while a horizontal progress dialog
 * is shown. The constructor opens a writable database, and onPreExecute shows a cancelable dialog
 * whose cancel sets mCanceled. doInBackground empties t_task and then executes each line as one
 * statement, counting successes and failures and publishing their sum as progress. onPostExecute
 * closes the database and toasts both counts.
 */
package cn.talsarel.neorecord.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import cn.talsarel.neorecord.db.DBSQLOpenHelper;
import cn.talsarel.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * 执行初始化百宝箱sql语句文件的异步任务
 */
public class ImportTaskTask extends AsyncTask<String, Integer, Integer>
{
	/**
	 * This is only the dialog's maximum: a longer script leaves the bar full, and a shorter one
	 * never fills it.
	 */
	public static final int MAX_LINES = 1310;
	private Activity mActivity;
	private SQLiteDatabase mDatabase;
	private boolean mCanceled = false;
	private int mCountSuccess = 0;
	private int mCountError = 0;
	private ProgressDialog mDialog;
	
	public ImportTaskTask(Activity activity)
	{
		mActivity = activity;
		DBSQLOpenHelper helper = new DBSQLOpenHelper(mActivity, "talsarel.db", null, 16);
		mDatabase = helper.getWritableDatabase();
	}
	
	@Override
	protected void onPreExecute()
	{
		ProgressDialog dlg = new ProgressDialog(mActivity);
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				mCanceled = true;
			}
		});
		dlg.setMessage("正在初始化百宝箱内容...");
		dlg.setMax(MAX_LINES);
		dlg.show();
		mDialog = dlg;
	}

	@Override
	protected Integer doInBackground(String... params)
	{
		if (null != params && params.length > 0)
		{
			String sqlfile = params[0];
			
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(mActivity.getAssets().open(sqlfile), "utf-8"));
				
				String line = reader.readLine();
				// The table is emptied only when the script has at least one line, so an empty
				// file leaves the existing rows.
				if (null != line)
				{
					try
					{
						mDatabase.execSQL("delete from t_task;");
					} catch(SQLException e)
					{
						Log.e("NeoBaby", "删除百宝箱内容出错：" + e.getLocalizedMessage());
						e.printStackTrace();
					}
				}
				
				// mCanceled is checked before each line, so statements that already ran stay
				// applied after a cancel.
				while (null != line && !mCanceled)
				{
					try
					{
						mDatabase.execSQL(line);
						mCountSuccess++;
					} catch (SQLException e)
					{
						// A failing line is counted and skipped, and the rest of the script still
						// runs.
						mCountError++;
						Log.e("NeoBaby", "初始化百宝箱内容出错：" + e.getLocalizedMessage());
						e.printStackTrace();
					}
					// Progress is the number of lines processed: 10 successes and 2 failures show
					// 12.
					this.publishProgress(mCountError + mCountSuccess);
					line = reader.readLine();
				}
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// The result is unused; onPostExecute reports from the counters.
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		mDialog.setProgress(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// The database is closed only after the background loop is done with it.
		mDatabase.close();
		String info = String.format("成功初始化 %d 条百宝箱记录，失败 %d 条。", mCountSuccess, mCountError);
		// On cancel the user has already dismissed the dialog, so only the message prefix is
		// added.
		if (mCanceled)
		{
			info = "您取消了初始化百宝箱内容。" + info;
		}
		else
		{
			mDialog.dismiss();
		}
		Utils.showToast(mActivity, info);
	}

}
