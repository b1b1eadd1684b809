/*
 * Holds the SQLite names used by the app: a database name and version, table names, per-table
 * column keys, and three CREATE TABLE statements. The three statements are built only from the
 * column keys in Record and differ only in their table name, so the record, weight-record and
 * height-record tables all get the same columns. The weight and height key classes repeat one
 * column set and are not used by any statement here.
 */
package cn.talsarel.utils;

import android.provider.BaseColumns;

public class DbInfo {
	/**
	 * The private constructor blocks instantiation, since the class only groups constants.
	 */
	private DbInfo() {
	}

	/**
	 * Implementing BaseColumns brings in the Android _ID and _COUNT names alongside the database
	 * constants.
	 */
	public static final class DB implements BaseColumns {
		private DB() {
		}

		public static final String DATABASE = "db";
		public static final String DATABASE_TABLE_RECORD = "record";
		public static final String DATABASE_TABLE_WEIGHT_RECORD = "weightrecord";
		public static final String DATABASE_TABLE_HEIGHT_RECORD = "heightrecord";
		public static final String DATABASE_NAME = "neobaby";
		/**
		 * Schema version number, kept apart from the CREATE strings below.
		 */
		public static final int DATABASE_VERSION = 1;
		/**
		 * With IF NOT EXISTS, running this against a database that already has the table does
		 * nothing, so column edits here never change a table that already exists. In SQLite,
		 * columns declared LONG get NUMERIC affinity because the type name has no INT, and the
		 * INTEGER PRIMARY KEY AUTOINCREMENT id aliases the rowid and is never reused.
		 */
		public static final String DATABASE_CREATE_RECORD = "CREATE TABLE IF NOT EXISTS "
				+ DATABASE_TABLE_RECORD
				+ " ("
				+ Record.KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Record.KEY_TYPE
				+ " TEXT ,"
				+ Record.KEY_TIME
				+ " LONG,"
				+ Record.KEY_USERNAME
				+ " TEXT ,"
				+ Record.KEY_REPLYS
				+ " LONG ,"
				+ Record.KEY_REPLYIDS
				+ " TEXT ,"
				+ Record.KEY_RECORD_CONTENT
				+ " TEXT,"
				+ Record.KEY_GROWN_RECORD_PIC
				+ " TEXT,"
				+ Record.KEY_GROWN_RECORD_AUDIO
				+ " TEXT,"
				+ Record.KEY_GROWN_RECORD_VIDEO + " TEXT" + ");";
		/**
		 * Same column list as the record table, only under the weight table name, so any column
		 * change has to be repeated in all three strings to keep them alike.
		 */
		public static final String DATABASE_CREATE_WEIGHT_RECORD = "CREATE TABLE IF NOT EXISTS "
				+ DATABASE_TABLE_WEIGHT_RECORD
				+ " ("
				+ Record.KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Record.KEY_TYPE
				+ " TEXT ,"
				+ Record.KEY_TIME
				+ " LONG,"
				+ Record.KEY_USERNAME
				+ " TEXT ,"
				+ Record.KEY_REPLYS
				+ " LONG ,"
				+ Record.KEY_REPLYIDS
				+ " TEXT ,"
				+ Record.KEY_RECORD_CONTENT
				+ " TEXT,"
				+ Record.KEY_GROWN_RECORD_PIC
				+ " TEXT,"
				+ Record.KEY_GROWN_RECORD_AUDIO
				+ " TEXT,"
				+ Record.KEY_GROWN_RECORD_VIDEO + " TEXT" + ");";
		/**
		 * The third copy of the column list, under the height table name.
		 */
		public static final String DATABASE_CREATE_HEIGHT_RECORD = "CREATE TABLE IF NOT EXISTS "
				+ DATABASE_TABLE_HEIGHT_RECORD
				+ " ("
				+ Record.KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Record.KEY_TYPE
				+ " TEXT ,"
				+ Record.KEY_TIME
				+ " LONG,"
				+ Record.KEY_USERNAME
				+ " TEXT ,"
				+ Record.KEY_REPLYS
				+ " LONG ,"
				+ Record.KEY_REPLYIDS
				+ " TEXT ,"
				+ Record.KEY_RECORD_CONTENT
				+ " TEXT,"
				+ Record.KEY_GROWN_RECORD_PIC
				+ " TEXT,"
				+ Record.KEY_GROWN_RECORD_AUDIO
				+ " TEXT,"
				+ Record.KEY_GROWN_RECORD_VIDEO + " TEXT" + ");";
	}

	/**
	 * 体重记录表
	 */
	public static final class WeightRecord implements BaseColumns {
		/**
		 * The private constructor keeps this a pure constant holder, as in the other key classes.
		 */
		private WeightRecord() {
		}

		public static final String WeightRecord = "WeightRecord";
		/**
		 * "_id" is the same value as BaseColumns._ID, which Android cursor adapters look up.
		 */
		public static final String KEY_ID = "_id";
		public static final String KEY_USERNAME = "username";
		public static final String KEY_TIME = "time";
		public static final String KEY_SEX = "sex";
		public static final String KEY_VALUE = "value";
		public static final String KEY_UNIT = "unit";
	}

	/**
	 * 体重参考表
	 */
	public static final class WeightReference implements BaseColumns {
		private WeightReference() {
		}

		public static final String WeightReference = "WeightReference";
		public static final String KEY_ID = "_id";
		public static final String KEY_USERNAME = "username";
		public static final String KEY_TIME = "time";
		public static final String KEY_SEX = "sex";
		public static final String KEY_VALUE = "value";
		public static final String KEY_UNIT = "unit";
	}

	/**
	 * 身高记录表
	 */
	public static final class HeightRecord implements BaseColumns {
		private HeightRecord() {
		}

		public static final String HeightRecord = "HeightRecord";
		public static final String KEY_ID = "_id";
		public static final String KEY_USERNAME = "username";
		public static final String KEY_TIME = "time";
		public static final String KEY_SEX = "sex";
		public static final String KEY_VALUE = "value";
		public static final String KEY_UNIT = "unit";
	}

	/**
	 * 身高参考表
	 */
	public static final class HeightReference implements BaseColumns {
		private HeightReference() {
		}

		public static final String HeightReference = "HeightReference";
		public static final String KEY_ID = "_id";
		public static final String KEY_USERNAME = "username";
		public static final String KEY_TIME = "time";
		public static final String KEY_SEX = "sex";
		public static final String KEY_VALUE = "value";
		public static final String KEY_UNIT = "unit";
	}

	/**
	 * 记录表
	 */
	public static final class Record implements BaseColumns {
		/**
		 * Every key here is a column in all three tables, so renaming one renames that column in
		 * each table created afterwards.
		 */
		private Record() {
		}

		public static final String RECORD = "Record";
		/**
		 * The shared id column that each CREATE statement declares as the autoincrement primary
		 * key.
		 */
		public static final String KEY_ID = "_id";
		public static final String KEY_USERNAME = "username";
		public static final String KEY_TYPE = "type";
		public static final String KEY_RECORD_CONTENT = "content";
		public static final String KEY_REPLYS = "replys";
		public static final String KEY_REPLYIDS = "replyids";
		public static final String KEY_TIME = "time";
		public static final String KEY_GROWN_RECORD_PIC = "pic";
		public static final String KEY_GROWN_RECORD_AUDIO = "audio";
		public static final String KEY_GROWN_RECORD_VIDEO = "video";
	}
}
