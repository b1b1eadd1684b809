/*
 * Builds and migrates the app's local SQLite schema. onCreate lays down the version-1 tables and
 * then replays every numbered migration step, while onUpgrade runs only the steps between the
 * stored version and the requested one. The private alertAtVsN methods are those steps. Later
 * steps alter tables made or reshaped by earlier ones, so the steps must run in ascending order.
 * Step 8 (through initDate) and step 10 also seed rows and copy bundled asset files to external
 * storage, using the stored Context for resources, assets and the configured user id.
 * tabbleIsExist is a standalone lookup of a table name in sqlite_master.
 */
package cn.talsarel.neorecord.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;

/**
 * Subclass of SQLiteOpenHelper. The framework calls onCreate for a new database file and onUpgrade
 * when the constructor's version is higher than the one stored in the file, both inside a
 * transaction it opens itself.
 */
public class DBSQLOpenHelper extends SQLiteOpenHelper {
	/**
	 * Needed only by the steps that read string resources, assets or the configured user id: step
	 * 9, step 10 and initDate. Schema-only steps do not use it.
	 */
	private Context mContext;

	/**
	 * The version argument becomes newVersion in onUpgrade, which only acts for targets 2 through
	 * 16.
	 */
	public DBSQLOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	/**
	 * Builds the version-1 layout, then calls steps 2 through 16 in order, so a fresh database
	 * ends with the same schema and seed rows as one upgraded step by step from version 1. For
	 * example, t_weight and t_height are created here only for step 9 to merge into t_record and
	 * drop, and t_user gets score and uri columns that step 6 removes. Editing these statements
	 * changes the input of every later step.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dropping first lets the CREATE statements below succeed even if a table of the same name
		// is already in the file.
		db.execSQL("DROP TABLE IF EXISTS t_user");
		db.execSQL("DROP TABLE IF EXISTS t_child");
		db.execSQL("DROP TABLE IF EXISTS t_record");
		db.execSQL("DROP TABLE IF EXISTS t_file");
		db.execSQL("DROP TABLE IF EXISTS t_task");
		db.execSQL("DROP TABLE IF EXISTS t_task_user");
		db.execSQL("DROP TABLE IF EXISTS t_weight");
		db.execSQL("DROP TABLE IF EXISTS t_height");
		db.execSQL("DROP TABLE IF EXISTS pwall_photo_config");

		// pwall_photo_config is keyed by the pair (frame_id, sn), and no step below touches it.
		db.execSQL("create table pwall_photo_config (frame_id   INTEGER not null,sn         INTEGER not null,photo_path TEXT,x_offset   REAL,y_offset   REAL,scale      REAL,angle      REAL,primary key (frame_id, sn));");

		// Version-1 user table; user_name and password are NOT NULL here, a constraint the step-6
		// rebuild drops.
		db.execSQL("CREATE TABLE   t_user( _id INTEGER PRIMARY KEY AUTOINCREMENT ,user_name TEXT NOT NULL,password TEXT NOT NULL ,score INTEGER ,  uri TEXT );");
		db.execSQL("CREATE TABLE t_child (_id INTEGER PRIMARY KEY AUTOINCREMENT ,child_name TEXT,neck_name TEXT,birthday INTEGER,user_id INTEGER, icon_path TEXT, icon_synced INTEGER ,address TEXT, sex INTEGER,info_synced INTEGER ,foreign key (user_id) references t_user(_id));");
		// Steps 8 and 9 widen t_record into the shared table for text records, weights and
		// heights, so its column set grows well beyond this statement.
		db.execSQL("CREATE TABLE t_record(_id INTEGER PRIMARY KEY AUTOINCREMENT ,content TEXT,record_time INTEGER ,server_side_id INTEGER ,  user_id INTEGER, foreign key (user_id) references t_user(_id));");
		// Files hang off records through record_id; initDate and step 10 tag them 'img' or 'sound'
		// in the type column that step 8 adds.
		db.execSQL("CREATE TABLE t_file(_id INTEGER PRIMARY KEY AUTOINCREMENT ,file_path TEXT,record_id INTEGER,  server_side_id INTEGER ,foreign key (record_id) references t_record(_id) );");
		db.execSQL("CREATE  TABLE t_task(_id INTEGER PRIMARY KEY AUTOINCREMENT  ,task_name TEXT NOT NULL ,content TEXT, task_type INTEGER NOT NULL, begin_day  INTEGER,end_day INTEGER , tags TEXT );");
		// The primary key (task_id, user_id) lets a user hold each task only once.
		db.execSQL("CREATE TABLE t_task_user(task_id INTEGER ,user_id INTEGER, status INTEGER , last_time INTEGER ,task_type INTEGER ,collect_time INTEGER,read_time INTEGER,primary key(task_id , user_id),foreign key (user_id) references t_user(_id),foreign key (task_id) references t_task(_id) );");

		// t_height and t_weight share one layout, which lets step 9 copy both into t_record with
		// the same column list.
		db.execSQL("CREATE TABLE t_height(_id INTEGER PRIMARY KEY AUTOINCREMENT ,value INTEGER, record_time INTEGER,child_id INTEGER , server_side_id INTEGER ,foreign key (child_id) references t_child(_id) );");
		db.execSQL("CREATE TABLE t_weight(_id INTEGER PRIMARY KEY AUTOINCREMENT ,value INTEGER, record_time INTEGER,child_id INTEGER , server_side_id INTEGER ,foreign key (child_id) references t_child(_id) );");
		// Ascending order matters here. Step 9 writes the type and seal columns added by step 8,
		// and step 16 alters the t_story table created by step 15.
		alertAtVs2(db);
		alertAtVs3(db);
		alertAtVs4(db);
		alertAtVs5(db);
		alertAtVs6(db);
		alertAtVs7(db);
		alertAtVs8(db);
		alertAtVs9(db);
		alertAtVs10(db);
		alertAtVs11(db);
		alertAtVs12(db);
		alertAtVs13(db);
		alertAtVs14(db);
		alertAtVs15(db);
		alertAtVs16(db);
	}
	
	/**
	 * Step 16 recreates download_info empty, discarding any old rows, and adds load_state (default
	 * 0) to t_story. The ALTER fails with no such table unless step 15 has already created
	 * t_story.
	 */
	private void alertAtVs16(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS download_info");
		db.execSQL("CREATE TABLE download_info(_id INTEGER PRIMARY KEY AUTOINCREMENT , thread_id INTEGER, start_pos INTEGER, end_pos INTEGER, compelete_size INTEGER,load_state INTEGER DEFAULT 0,url TEXT)");
		db.execSQL(" ALTER TABLE t_story ADD load_state INTEGER DEFAULT 0");
	}

	/**
	 * Step 15 drops and recreates t_story, t_cgarment and t_cgarment_imgs, so any rows they held
	 * are lost each time it runs. t_story rows without a partner get 1001, and t_cgarment_imgs
	 * links to a garment only through cgarment_id, with no foreign key declared.
	 */
	private void alertAtVs15(SQLiteDatabase db) {
		db
				.execSQL("DROP TABLE IF EXISTS t_story");
		db
				.execSQL("CREATE TABLE t_story(_id INTEGER PRIMARY KEY AUTOINCREMENT ,story_title TEXT , story_location TEXT ,story_imgUrl TEXT ,story_mp3Url TEXT , story_lyricUrl TEXT ,story_tags TEXT ,story_desc TEXT ,partner TEXT DEFAULT 1001 ,version_code INTEGER  );");
		db
				.execSQL("DROP TABLE IF EXISTS t_cgarment");
		db
				.execSQL("CREATE TABLE t_cgarment(_id INTEGER PRIMARY KEY AUTOINCREMENT ,name TEXT , category TEXT ,fit_age TEXT ,description TEXT ,version_code INTEGER  );");
		db
				.execSQL("DROP TABLE IF EXISTS t_cgarment_imgs");
		db
				.execSQL("CREATE TABLE t_cgarment_imgs(_id INTEGER PRIMARY KEY AUTOINCREMENT ,file_path TEXT , cgarment_id INTEGER ,type TEXT  );");
		
	}

	/**
	 * Step 14 adds nullable curheight and curweight columns to t_child; existing children read
	 * NULL for both.
	 */
	private void  alertAtVs14(SQLiteDatabase db){
		db.execSQL(" ALTER TABLE t_child ADD curheight INTEGER ");
		db.execSQL(" ALTER TABLE t_child ADD curweight INTEGER ");
	}

	/**
	 * Step 13 recreates t_box_comment empty; comment and time are required, and task_id points at
	 * t_task.
	 */
	private void alertAtVs13(SQLiteDatabase db) {
		db
				.execSQL("DROP TABLE IF EXISTS t_box_comment");
		db
				.execSQL("CREATE TABLE t_box_comment(_id INTEGER PRIMARY KEY AUTOINCREMENT ,icon_path TEXT,neck_name TEXT,comment TEXT NOT NULL,time INTEGER NOT NULL,task_id INTEGER, server_side_id INTEGER ,foreign key (task_id) references t_task(_id) );");
	}

	
	/**
	 * Step 12 adds server_uri to t_file, then rebuilds t_user with an explicit AUTOINCREMENT
	 * primary key. Last, it adds server_side_id, which reads -1 for every existing user.
	 */
	private void alertAtVs12(SQLiteDatabase db) {
		db.execSQL(" ALTER TABLE t_file ADD server_uri TEXT ");
		db.execSQL("CREATE TABLE   t_user_tmp( _id INTEGER PRIMARY KEY AUTOINCREMENT ,user_name TEXT ,password TEXT,tocken TEXT );");
		// SELECT * copies by position, so it depends on t_user having exactly _id, user_name,
		// password and tocken in that order, the layout left by step 6. A row (1, 'a', 'p', 't')
		// lands in the same four columns of t_user_tmp.
		db.execSQL("INSERT INTO t_user_tmp SELECT * FROM t_user");
		db.execSQL("DROP TABLE IF EXISTS t_user");
		// Renaming after the drop gives the rebuilt table the old name, so SQL elsewhere that
		// names t_user keeps working.
		db.execSQL(" ALTER TABLE t_user_tmp RENAME TO t_user ");
		db.execSQL(" ALTER TABLE t_user ADD server_side_id INTEGER DEFAULT -1");
	}
	
	/**
	 * Step 11 adds init_marker to t_record; existing rows read NULL.
	 */
	private void alertAtVs11(SQLiteDatabase db) {
		db.execSQL(" ALTER TABLE t_record ADD init_marker TEXT ");
	}
	
	/**
	 * Step 10 replaces the text of the record seeded by initDate with the localized
	 * R.string.init_record_info and attaches a bundled sound file to it. The record is found by
	 * its exact original content, so the literal below must match the one initDate inserts. If no
	 * row matches, for example because the text was edited, a new record for user 1 is inserted
	 * instead.
	 */
	private void alertAtVs10(SQLiteDatabase db) {
		// This transaction nests inside the one SQLiteOpenHelper holds during onCreate and
		// onUpgrade. setTransactionSuccessful is reached only if nothing threw; otherwise
		// endTransaction in the finally block rolls the work back.
		try {
			db.beginTransaction();
			String selection = " content=?";
			String[] selectionArgs = { "让牛贝贝协助您做个用心的麻麻吧！" };
			String[] columns = {"_id"};
			// Only the first matching row is used; if several records carry the text, the others
			// keep it.
			Cursor cursor = db.query("t_record", columns,
					selection, selectionArgs, null, null, null,null);
			// -1 serves as the not-found marker and, after insert, as the failure value
			// SQLiteDatabase.insert returns.
			long idInVs9 = -1;
			if (cursor.moveToNext()) {
				idInVs9 = cursor.getLong(0);
			}
			cursor.close();
			ContentValues values = new ContentValues();
			String info = mContext.getString(R.string.init_record_info);
			if (idInVs9 != -1) {
				values.put("content", info);
				// Only content changes; record_time, user_id and type keep the values initDate
				// stored.
				db.update("t_record", values, "_id=" + idInVs9, null);
			} else {
				long time = System.currentTimeMillis();
				values.put("user_id", 1);
				values.put("content", info);
				values.put("record_time", time);
				values.put("type",
						"record");
				idInVs9 = db.insert("t_record", null, values);
			}
			// The sound is attached only when a record id exists and Utils.sdMounted() reports
			// external storage; otherwise the step ends with the record alone. If copyAssertFile
			// reports failure, no t_file row is written, and a file already copied to disk stays
			// there even if the transaction later rolls back.
			if (idInVs9 != -1 && Utils.sdMounted()) {
				File file = new File(Utils.getSoundDir());
				file.mkdirs();
				String path = file.getPath() + "/init.mp3";
				String assertPath = "audio/audio.mp3";
				boolean success = Utils.copyAssertFile(mContext, path,
						assertPath);
				if (success) {
					values = new ContentValues();
					values.put("record_id", idInVs9);
					values.put("file_path", path);
					values
							.put("type",
									"sound");
					values.put("server_side_id", -1);
					db.insert("t_file", null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Step 9 merges t_weight and t_height into t_record. It first adds type, user_id and seal to
	 * both source tables with defaults, so every existing row gets type 'weight' or 'height' and a
	 * user id without an UPDATE. It then adds child_id and value to t_record so all seven copied
	 * columns exist there.
	 */
	private void alertAtVs9(SQLiteDatabase db) {
		db
				.execSQL(" ALTER TABLE t_weight ADD type TEXT DEFAULT 'weight' ");
		db
				.execSQL(" ALTER TABLE t_height ADD type TEXT DEFAULT 'height' ");
		// Config.getUserId is read once and concatenated into the DDL, so the default is fixed at
		// the id current when the step runs; with id 7, existing weight rows read user_id 7.
		db.execSQL(" ALTER TABLE t_weight ADD user_id INTEGER DEFAULT  "
				+ Config.getUserId(mContext));
		db.execSQL(" ALTER TABLE t_height ADD user_id INTEGER DEFAULT "
				+ Config.getUserId(mContext));
		db.execSQL(" ALTER TABLE t_weight ADD seal TEXT DEFAULT 'height'");
		db.execSQL(" ALTER TABLE t_height ADD seal TEXT DEFAULT 'height'");
		db
				.execSQL(" ALTER TABLE t_record ADD child_id INTEGER REFERENCES t_child(_id) DEFERRABLE INITIALLY DEFERRED");
		db.execSQL(" ALTER TABLE t_record ADD value INTEGER ");
		// Copied rows get fresh t_record _id values and leave content NULL. A weight row with
		// value 12 becomes a t_record row with type 'weight' and value 12. The insert needs type
		// and seal on t_record, which step 8 added.
		db
				.execSQL(" INSERT INTO t_record(value,record_time,child_id,server_side_id,type,user_id,seal) SELECT value,record_time,child_id,server_side_id,type ,user_id ,seal FROM t_weight");
		db
				.execSQL(" INSERT INTO t_record(value,record_time,child_id,server_side_id,type,user_id,seal) SELECT value,record_time,child_id,server_side_id,type ,user_id ,seal FROM t_height");
		// Dropping the sources only after both copies leaves the weight and height data living
		// solely in t_record.
		db.execSQL("DROP TABLE IF EXISTS t_weight");
		db.execSQL("DROP TABLE IF EXISTS t_height");
	}

	/**
	 * Step 8 adds type (existing rows read 'record'), mark_title and seal to t_record, and type
	 * (existing rows read 'img') to t_file, then seeds data. The columns must exist before
	 * initDate, which writes type into both tables.
	 */
	private void alertAtVs8(SQLiteDatabase db) {
		db.execSQL(" ALTER TABLE t_record ADD type TEXT DEFAULT 'record'");
		db.execSQL(" ALTER TABLE t_record ADD mark_title TEXT ");
		db.execSQL(" ALTER TABLE t_record ADD seal TEXT ");
		db.execSQL(" ALTER TABLE t_file ADD type  TEXT DEFAULT 'img'");
		initDate(db);

	}

	/**
	 * Seeds, in one transaction, user 1, a child for user 1, a record with fixed text plus an
	 * optional bundled image, and a second record one minute later. The user insert is skipped
	 * when _id 1 already exists, but the child and both records are inserted on every call.
	 */
	private void initDate(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			// Only _id is given. This works because step 6 rebuilt t_user with CREATE TABLE ...
			// AS, which in SQLite carries over no NOT NULL constraint, so user_name and password
			// may be NULL.
			db.execSQL("INSERT INTO t_user(_id) SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM t_user WHERE _id=1);");
			db.execSQL("INSERT INTO t_child(user_id) VALUES(1);");
			long time = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put("user_id", 1);
			// Step 10 looks this record up by this exact text, so the two literals must stay
			// identical.
			values.put("content", "让牛贝贝协助您做个用心的麻麻吧！");
			values.put("record_time", time);
			values.put("type",
					"record");
			long id = db.insert("t_record", null, values);
			// The image is attached only if the insert returned a real id and external storage is
			// mounted; a failed copy leaves the record without a file row.
			if (id != -1 && Utils.sdMounted()) {
				File file = new File(Utils.getImageDir());
				file.mkdirs();
				String path = file.getPath() + "/init.jpg";
				String assertPath = "pics/powerpoint01.jpg";
				boolean success = Utils.copyAssertFile(mContext, path,
						assertPath);
				if (success) {
					values = new ContentValues();
					values.put("record_id", id);
					values.put("file_path", path);
					values
							.put("type",
									"img");
					values.put("server_side_id", -1);
					db.insert("t_file", null, values);
				}
			}
			db
					.execSQL("INSERT INTO t_record(user_id,content,record_time,type) VALUES(1,'粑粑麻麻们，赶紧为宝宝开启新的篇章吧！',"
							+ (time + 60000l) + ",'record');");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Step 7 replaces step 2's t_box_status with one keyed by (user_id, task_type) that adds a
	 * required user_id; the drop discards any existing status rows.
	 */
	private void alertAtVs7(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS t_box_status");
		db
				.execSQL("CREATE TABLE t_box_status(task_type INTEGER NOT NULL, day INTEGER NOT NULL,user_id INTEGER NOT NULL,status INTEGER DEFAULT  -1,primary key(user_id , task_type),foreign key (user_id) references t_user(_id) );");

	}

	/**
	 * Step 6 rebuilds t_user keeping only _id, user_name and password, which removes score and
	 * uri, then adds tocken. CREATE TABLE ... AS gives the copy no primary key or NOT NULL
	 * constraints; initDate relies on the missing NOT NULL, and step 12 later restores an
	 * AUTOINCREMENT key.
	 */
	private void alertAtVs6(SQLiteDatabase db) {
		db
				.execSQL("CREATE TABLE t_user_tmp AS SELECT  _id,user_name,password  FROM t_user");
		db.execSQL("DROP TABLE IF EXISTS t_user");
		db.execSQL(" ALTER TABLE t_user_tmp RENAME TO t_user ");
		// This leaves t_user's columns in the order _id, user_name, password, tocken, which step
		// 12's positional copy expects.
		db.execSQL(" ALTER TABLE t_user ADD COLUMN tocken TEXT ");
	}

	/**
	 * Step 5 replaces step 3's t_system_task, which allowed one row per user, with one keyed by
	 * (user_id, task_type), so a user can have a row per task type; old rows are discarded.
	 */
	private void alertAtVs5(SQLiteDatabase db) {
		db
				.execSQL("DROP TABLE IF EXISTS t_system_task");
		db
				.execSQL("CREATE TABLE   t_system_task(user_id INTEGER  NOT NULL,task_type INTEGER NOT NULL, last_time INTEGER ,primary key(user_id , task_type),foreign key (user_id) references t_user(_id)  );");
	}

	/**
	 * Step 4 adds has_img to t_task; existing tasks read NULL.
	 */
	private void alertAtVs4(SQLiteDatabase db) {
		db.execSQL(" ALTER TABLE t_task ADD has_img INTEGER ");
	}

	/**
	 * Step 3 adds push_time and abstract to t_task and creates t_notif and a first t_system_task
	 * keyed by user_id alone. Neither CREATE has IF NOT EXISTS, so the step requires that both
	 * tables are absent.
	 */
	private void alertAtVs3(SQLiteDatabase db) {
		db.execSQL(" ALTER TABLE t_task ADD push_time INTEGER ");
		db.execSQL(" ALTER TABLE t_task ADD abstract TEXT ");
		db
				.execSQL("CREATE TABLE   t_notif( _id INTEGER PRIMARY KEY AUTOINCREMENT ,content TEXT NOT NULL,push_time INTEGER  );");
		db
				.execSQL("CREATE TABLE   t_system_task(user_id INTEGER PRIMARY KEY ,task_type INTEGER , last_time INTEGER ,foreign key (user_id) references t_user(_id)  );");
	}

	/**
	 * Picks the step list by newVersion, then by oldVersion. Each inner case runs steps
	 * oldVersion+1 through newVersion in ascending order, so upgrading from 9 to 12 runs steps 10,
	 * 11 and 12. A pair with no case, such as oldVersion not below newVersion, falls to a default
	 * and changes nothing. The outer cases are not in numeric order, which does not matter to the
	 * switch.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		switch (newVersion) {
		// Target 16, the highest this helper handles; from version 1 it runs the same sequence as
		// the end of onCreate.
		case 16:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 4:
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 5:
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 6:
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 7:
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 8:
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 9:
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 10:
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 11:
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 12:
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 13:
				alertAtVs14(db);
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 14:
				alertAtVs15(db);
				alertAtVs16(db);
				break;
			case 15:
				// From 15, only step 16 remains: download_info and the t_story.load_state column.
				alertAtVs16(db);
				break;
			default:
				break;
			}
			break;
		// Target 15 has the same paths as target 16, each stopping one step earlier.
		case 15:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 4:
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 5:
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 6:
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 7:
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 8:
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 9:
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 10:
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 11:
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 12:
				alertAtVs13(db);
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 13:
				alertAtVs14(db);
				alertAtVs15(db);
				break;
			case 14:
			    alertAtVs15(db);
			    break;
			default:
				break;
			}
			break;
		// Target 13 is listed before 14; each branch is still selected only by its own value.
		case 13:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				break;
			case 4:
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				break;
			case 5:
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				break;
			case 6:
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				break;
			case 7:
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				break;
			case 8:
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				break;
			case 9:
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				break;
			case 10:
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				break;
			case 11:
				alertAtVs12(db);
				alertAtVs13(db);
				break;
			case 12:
				alertAtVs13(db);
				break;
			default:
				break;
			}
			break;
		case 14:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 4:
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 5:
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 6:
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 7:
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 8:
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 9:
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 10:
				alertAtVs11(db);
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 11:
				alertAtVs12(db);
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 12:
				alertAtVs13(db);
				alertAtVs14(db);
				break;
			case 13:
				alertAtVs14(db);
				break;
			default:
				break;
			}
			break;
		case 12:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				break;
			case 4:
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				break;
			case 5:
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				break;
			case 6:
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				break;
			case 7:
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				break;
			case 8:
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				break;
			case 9:
				alertAtVs10(db);
				alertAtVs11(db);
				alertAtVs12(db);
				break;
			case 10:
				alertAtVs11(db);
				alertAtVs12(db);
				break;
			case 11:
				alertAtVs12(db);
				break;
			default:
				break;
			}
			break;
		case 11:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				break;
			case 4:
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				break;
			case 5:
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				break;
			case 6:
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				break;
			case 7:
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				break;
			case 8:
				alertAtVs9(db);
				alertAtVs10(db);
				alertAtVs11(db);
				break;
			case 9:
				alertAtVs10(db);
				alertAtVs11(db);
				break;
			case 10:
				alertAtVs11(db);
				break;
			default:
				break;
			}
			break;
		case 10:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				break;
			case 4:
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				break;
			case 5:
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				break;
			case 6:
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				break;
			case 7:
				alertAtVs8(db);
				alertAtVs9(db);
				alertAtVs10(db);
				break;
			case 8:
				alertAtVs9(db);
				alertAtVs10(db);
				break;
			case 9:
				alertAtVs10(db);
				break;
			default:
				break;
			}
			break;
		case 9:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				break;
			case 4:
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				break;
			case 5:
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				break;
			case 6:
				alertAtVs7(db);
				alertAtVs8(db);
				alertAtVs9(db);
				break;
			case 7:
				alertAtVs8(db);
				alertAtVs9(db);
				break;
			case 8:
				alertAtVs9(db);
				break;
			default:
				break;
			}
			break;
		case 8:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				break;
			case 4:
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				break;
			case 5:
				alertAtVs6(db);
				alertAtVs7(db);
				alertAtVs8(db);
				break;
			case 6:
				alertAtVs7(db);
				alertAtVs8(db);
				break;
			case 7:
				alertAtVs8(db);
				break;
			default:
				break;
			}
			break;
		case 7:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				break;
			case 4:
				alertAtVs5(db);
				alertAtVs6(db);
				alertAtVs7(db);
				break;
			case 5:
				alertAtVs6(db);
				alertAtVs7(db);
				break;
			case 6:
				alertAtVs7(db);
				break;
			default:
				break;
			}
			break;
		case 6:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				alertAtVs6(db);
				break;
			case 4:
				alertAtVs5(db);
				alertAtVs6(db);
				break;
			case 5:
				alertAtVs6(db);
				break;
			default:
				break;
			}
			break;
		case 5:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				alertAtVs5(db);
				break;
			case 3:
				alertAtVs4(db);
				alertAtVs5(db);
				break;
			case 4:
				alertAtVs5(db);
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				alertAtVs4(db);
				break;
			case 2:
				alertAtVs3(db);
				alertAtVs4(db);
				break;
			case 3:
				alertAtVs4(db);
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				alertAtVs3(db);
				break;
			case 2:
				alertAtVs3(db);
				break;
			default:
				break;
			}
			break;
		// From 1 to 2 the only work is step 2, which creates the first t_box_status.
		case 2:
			switch (oldVersion) {
			case 1:
				alertAtVs2(db);
				break;
			default:
				break;
			}
			break;
		// Targets with no case, including 1 and anything above 16, leave the database as it is.
		default:
			break;
		}

	}

	
	/**
	 * Counts sqlite_master entries of type 'table' with the given name, trimmed first, so '
	 * t_story ' is looked up as 't_story'. A null name returns false before any query. Any
	 * exception is printed and yields false, so false covers query errors as well as a missing
	 * table.
	 */
	public boolean tabbleIsExist(String tableName,SQLiteDatabase db){
		boolean result = false;
		try {
			if(tableName == null){
				return false;
			}
			
			// Filtering on type 'table' excludes indexes, views and triggers of the same name; the
			// name is bound as a parameter rather than spliced into the SQL.
			String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
			Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim() });
			if(cursor.moveToNext()){
				int count = cursor.getInt(0);
				if(count>0){
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}
	/**
	 * Step 2 creates the first t_box_status, keyed by _id with no user column; step 7 drops it and
	 * creates a different layout. Plain CREATE TABLE requires that t_box_status does not exist
	 * yet.
	 */
	private void alertAtVs2(SQLiteDatabase db) {
		db
				.execSQL("CREATE TABLE t_box_status(_id INTEGER PRIMARY KEY  ,task_type INTEGER NOT NULL, day INTEGER NOT NULL,status INTEGER DEFAULT  -1 );");
		
	}
}
