package cn.talsarel.neorecord.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.talsarel.neorecord.notif.NotifManager;

/**
 * Serves the tables of talsarel.db, one URI per table. Selections, sort orders and projections are
 * handed to SQLite as written, so callers may put GROUP BY or sub-selects in the selection, LIMIT in
 * the sort order and distinct in the projection.
 */
public class DBContentprovider extends ContentProvider {
	public static final String AUTHORITY = Database.AUTHORITY;

	public static final Uri URI_USER = Uri.parse("content://" + AUTHORITY + "/t_user");
	public static final Uri URI_CHILDREN = Uri.parse("content://" + AUTHORITY + "/t_child");
	public static final Uri URI_RECORD = Uri.parse("content://" + AUTHORITY + "/t_record");
	public static final Uri URI_FILE = Uri.parse("content://" + AUTHORITY + "/t_file");
	public static final Uri URI_TASK = Uri.parse("content://" + AUTHORITY + "/t_task");
	public static final Uri URI_TASK_USER = Uri.parse("content://" + AUTHORITY + "/t_task_user");
	public static final Uri URI_NOTIF = Uri.parse("content://" + AUTHORITY + "/t_notif");
	public static final Uri URI_SYSTEM_TASK = Uri.parse("content://" + AUTHORITY + "/t_system_task");
	public static final Uri URI_BOX_STATUS = Uri.parse("content://" + AUTHORITY + "/t_box_status");
	public static final Uri URI_STORY = Uri.parse("content://" + AUTHORITY + "/t_story");
	public static final Uri URI_CGARMENT = Uri.parse("content://" + AUTHORITY + "/t_cgarment");
	public static final Uri URI_CGARMENT_IMGS = Uri.parse("content://" + AUTHORITY + "/t_cgarment_imgs");
	public static final Uri URI_DOWNLOAD_INFO = Uri.parse("content://" + AUTHORITY + "/download_info");
	/**
	 * Since database version 9 heights and weights are t_record rows of type height or weight;
	 * these two URIs reach only those rows.
	 */
	public static final Uri URI_HEIGHT = Uri.parse("content://" + AUTHORITY + "/t_height");
	public static final Uri URI_WEIGHT = Uri.parse("content://" + AUTHORITY + "/t_weight");

	/** Path of each URI above, which is also its table name (except t_height and t_weight). */
	private static final String[] PATHS = { "t_user", "t_child", "t_record", "t_file", "t_task",
			"t_task_user", "t_notif", "t_system_task", "t_box_status", "t_story", "t_cgarment",
			"t_cgarment_imgs", "download_info", "t_height", "t_weight" };
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < PATHS.length; i++) {
			sMatcher.addURI(AUTHORITY, PATHS[i], i);
		}
	}

	private DBSQLOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DBSQLOpenHelper(getContext(), "talsarel.db", null, 16);
		// The provider is created when the process starts, before any service or activity.
		// NotifManager's setters are called without a context, so it gets the application's here.
		NotifManager.init(getContext());
		return true;
	}

	private static String path(Uri uri) {
		int code = sMatcher.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return PATHS[code];
	}

	/** The t_record type behind t_height and t_weight, null for the real tables. */
	private static String measureType(String path) {
		if ("t_height".equals(path)) {
			return Database.Record.DataType.HEIGHT;
		}
		if ("t_weight".equals(path)) {
			return Database.Record.DataType.WEIGHT;
		}
		return null;
	}

	/** The type as first argument, ahead of the caller's. */
	private static String[] withType(String type, String[] args) {
		String[] all = new String[args == null ? 1 : args.length + 1];
		all[0] = type;
		if (args != null) {
			System.arraycopy(args, 0, all, 1, args.length);
		}
		return all;
	}

	/** Where clause limited to rows of the type; the caller's selection stays in parentheses. */
	private static String typeWhere(String selection) {
		return "type=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private void notifyChange(Uri uri, String type) {
		getContext().getContentResolver().notifyChange(uri, null);
		if (type != null) {
			getContext().getContentResolver().notifyChange(URI_RECORD, null);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = path(uri);
		String type = measureType(table);
		if (type != null) {
			// The typed rows as a sub-select, so the caller's selection (which may end in GROUP BY)
			// is still the whole WHERE clause.
			table = "(SELECT * FROM t_record WHERE type=?)";
			selectionArgs = withType(type, selectionArgs);
		}
		Cursor cursor = mHelper.getReadableDatabase().query(table, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Height and weight rows are t_record rows, so their cursors watch the record URI.
		cursor.setNotificationUri(getContext().getContentResolver(), type != null ? URI_RECORD : uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = path(uri);
		String type = measureType(table);
		if (type != null) {
			table = "t_record";
			values = new ContentValues(values);
			values.put("type", type);
		}
		long id = mHelper.getWritableDatabase().insert(table, null, values);
		notifyChange(uri, type);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = path(uri);
		String type = measureType(table);
		if (type != null) {
			table = "t_record";
			selection = typeWhere(selection);
			selectionArgs = withType(type, selectionArgs);
		}
		int count = mHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		notifyChange(uri, type);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = path(uri);
		String type = measureType(table);
		if (type != null) {
			table = "t_record";
			selection = typeWhere(selection);
			selectionArgs = withType(type, selectionArgs);
		}
		int count = mHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		notifyChange(uri, type);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
