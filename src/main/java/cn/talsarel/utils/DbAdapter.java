/*
 * Opens the app's SQLite database through an inner SQLiteOpenHelper after making sure a prebuilt
 * file exists. The constructor first tries to open DB_PATH plus DB_NAME read-only. When that
 * fails, it copies the bundled asset to that path, then opens the helper's writable database and
 * runs onCreate by hand. The helper itself manages a database named neobaby, separate from the
 * neorecord.db file that the probe and the copy handle. opendb and closedb reopen and close the
 * helper's databases afterwards.
 */
package cn.talsarel.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * open Asset's db file to manage DB Class
 * 
 */

public class DbAdapter {

	private static final String TAG = "DBAdapter";
	/**
	 * An absolute path fixed to this package's data directory; checkDataBase, copyDataBase and
	 * onCreate all build the file path from it.
	 */
	private static String DB_PATH = "/data/data/cn.talsarel.neorecord/databases/";
	private static String DB_NAME = "neorecord.db";
	private static String ASSETS_NAME = "neorecord.db";
	private SQLiteDatabase db;
	private DatabaseHelper DBHelper;
	private final Context context;

	public DbAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);

		if (DBHelper == null) {
			Log.w(TAG, "DbAdapter DBHelper == null");
		}

		// The probe runs first so that an existing file is never overwritten by the asset copy
		// below.
		boolean dbExist = checkDataBase();

		if (dbExist) {
			db = DBHelper.getWritableDatabase();
		} else {
			try {
				copyDataBase();

			} catch (IOException e) {
				// A failed copy is only printed, and the constructor still opens the helper
				// database and runs onCreate.
				e.printStackTrace();
			}
			db = DBHelper.getWritableDatabase();
			// onCreate is called explicitly here. It checks the file again and creates the tables
			// only when that file still cannot be opened.
			DBHelper.onCreate(db);
		}
		if (db == null) {
			Log.w(TAG, "DbAdapter db == null ");
		}

		Log.w(TAG, "DbAdapter db != null ");
	}

	public void opendb() throws SQLException {

		db = DBHelper.getWritableDatabase();
	}

	public void closedb() {
		DBHelper.close();
	}

	/**
	 * Returns true only when the file opens read-only. Any SQLiteException, such as one from a
	 * missing file, is swallowed and counts as absent. A handle that did open is closed before
	 * returning.
	 */
	public static boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		String myPath = DB_PATH + DB_NAME;
		try {
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {

		}

		if (checkDB != null) {
			Log.w(TAG, "checkDataBase() database exist ");
			checkDB.close();

		} else {

			Log.w(TAG, "checkDataBase() database not exist ");
		}

		return checkDB != null ? true : false;
	}

	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open(ASSETS_NAME);

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1024-byte chunks until read reports the end of the stream.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Uses the database name neobaby and version 1. SQLiteOpenHelper calls onUpgrade only
			// when this version number is raised above the stored one.
			super(context, "neobaby", null, 1);
			Log.w(TAG, "DatabaseHelper(Context context)");
		}

		/**
		 * Tables are created in the db passed in, which is the helper's database, while the file
		 * check and openOrCreateDatabase act on the file at DB_PATH.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			Log.w(TAG, "onCreate DatabaseHelper  ");

			boolean dbExist = checkDataBase();
			if (!dbExist) {

				File filedir = new File(DB_PATH);
				if (!filedir.exists()) {
					filedir.mkdirs();
				}

				File dbfile = new File(DB_PATH + DB_NAME);
				if (dbfile.exists()) {
					dbfile.delete();

				}
				SQLiteDatabase.openOrCreateDatabase(dbfile, null);
				db.execSQL("CREATE TABLE IF NOT EXISTS record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "type TEXT ,"
						+ "time LONG,"
						+ "username TEXT ,"
						+ "replys LONG ,"
						+ "replyids TEXT ,"
						+ "content TEXT,"
						+ "pic TEXT,"
						+ "audio TEXT,"
						+ "video TEXT"
						+ ");");
				db.execSQL(DbInfo.DB.DATABASE_CREATE_WEIGHT_RECORD);
				db.execSQL(DbInfo.DB.DATABASE_CREATE_HEIGHT_RECORD);
			}
		}

		/**
		 * Drops the record, weightrecord and heightrecord tables, losing their rows, and then
		 * recreates record with the same columns as onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS record");
			db.execSQL("DROP TABLE IF EXISTS weightrecord");
			db.execSQL("DROP TABLE IF EXISTS heightrecord");

			db.execSQL("CREATE TABLE IF NOT EXISTS record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "type TEXT ,"
					+ "time LONG,"
					+ "username TEXT ,"
					+ "replys LONG ,"
					+ "replyids TEXT ,"
					+ "content TEXT,"
					+ "pic TEXT,"
					+ "audio TEXT,"
					+ "video TEXT"
					+ ");");
			db.execSQL("weightrecord");
			db.execSQL("heightrecord");
		}
	}
}
