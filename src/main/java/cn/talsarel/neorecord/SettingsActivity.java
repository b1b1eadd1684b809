/*
 * Settings screen built from R.xml.settings, with two clickable entries: one clears the cache and
 * one reopens the user guide. Clearing runs in stages. A confirmation dialog comes first. Its
 * positive button replaces it with a progress dialog and starts ClearFileAsyncTask. The task
 * deletes the current user's image files, then their file rows, then their record rows. Finally it
 * dismisses the progress dialog, shows a toast and sends a broadcast. The dialog field is shared
 * across these stages, and each stage relies on it holding the dialog that is currently showing.
 */
package cn.talsarel.neorecord;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener {

    /**
     * These keys must match the keys in the settings XML. If they don't, findPreference returns
     * null and setting the click listener in onCreate throws.
     */
    private static final String KEY_CLEAR_CACHE = "clear_cache";
    private static final String KEY_USER_GUIDE = "show_user_guide";
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        final Preference prefClearCache = findPreference(KEY_CLEAR_CACHE);
        final Preference prefUserGuide = findPreference(KEY_USER_GUIDE);
        prefClearCache.setOnPreferenceClickListener(this);
        prefUserGuide.setOnPreferenceClickListener(this);
    }

    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        if (key.equals(KEY_CLEAR_CACHE)) {
            clearCache();

        } else if (key.equals(KEY_USER_GUIDE)) {
            final Intent intent = new Intent(SettingsActivity.this,
                    GuideActivity.class);
            startActivity(intent);
        }
        // Returning false reports the click as not consumed, so the preference's own default
        // handling still runs after this one.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!Config.isDebuging()) {
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!Config.isDebuging()) {
            MobclickAgent.onPause(this);
        }
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您需要清除缓存吗？").setTitle("提示").setCancelable(true)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is overwritten here so that onPostExecute dismisses this
                        // progress dialog and not the confirmation dialog that opened it.
                        SettingsActivity.this.dialog = ProgressDialog.show(
                                SettingsActivity.this, "", "正在清理缓存，请稍等...", true);
                        new ClearFileAsyncTask().execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // The field holds the confirmation dialog until its positive button swaps in the progress
        // dialog.
        this.dialog = builder.create();
        dialog.show();
    }

    /**
     * This is a non-static inner class, so it can call the activity's query, content-resolver and
     * broadcast methods and reach its dialog field.
     */
    class ClearFileAsyncTask extends AsyncTask<Object, Object, Object> {
        protected void onPostExecute(Object result) {
            SettingsActivity.this.dialog.dismiss();
            Toast.makeText(getApplicationContext(), "清除缓存成功", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            // Receivers listening for this action learn that the records were removed.
            intent.setAction("cn.talsarel.neorecord.FailRecord.Receiver");
            sendBroadcast(intent);
        }

        protected Object doInBackground(Object... params) {
            SharedPreferences sp = getSharedPreferences("NeoBaby", MODE_PRIVATE);
            Cursor cursor;
            Cursor fileCursor;
            // If no user is stored, the default is -1, so the queries and deletes below match rows
            // with user_id -1.
            long userId = sp.getLong("user-id", -1);
            cursor = managedQuery(DBContentprovider.URI_RECORD, new String[]{"_id"}, "user_id"
                    + " =?", new String[]{String.valueOf(userId)}, null);
            startManagingCursor(cursor);
            while (cursor.moveToNext()) {
                fileCursor = managedQuery(DBContentprovider.URI_FILE, new String[]{"file_path"}, "record_id=?",
                        new String[]{String.valueOf(cursor.getInt(0))}, "_id");
                startManagingCursor(fileCursor);
                while (fileCursor.moveToNext()) {
                    // Rows with a NULL file_path are skipped, not passed to File.
                    File file = fileCursor.isNull(0) ? null : new File(fileCursor.getString(0));
                    // Only files whose path contains the image directory are removed from disk.
                    // Any other file stays on disk, but its row is still deleted below.
                    if (file != null && file.exists() && file.getPath().contains(Utils.getImageDir())) {
                        file.delete();
                    }
                }
                fileCursor.close();
                // File rows are deleted only after their paths have been read and the files
                // removed; doing it the other way round would leave the files unreachable.
                getContentResolver().delete(DBContentprovider.URI_FILE, "record_id=" + cursor.getInt(0), null);

            }
            cursor.close();
            // Record rows go last, after every file row that points at them has been removed.
            getContentResolver().delete(DBContentprovider.URI_RECORD, "user_id" + "=" + userId, null);

            return null;
        }
    }
}
