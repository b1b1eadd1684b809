/*
 * Names a content provider's tables in one place: the authority, and per table a content URI,
 * column names and, for most tables, MIME types and a default sort order. Each nested class covers
 * one table and only holds constants, so callers build queries, projections and ContentValues from
 * these strings rather than retyping them. Every nested class implements BaseColumns, so each
 * table also has the _ID ("_id") and _COUNT columns. PhotoWallConfig alone also carries its table
 * name and the SQL that creates it.
 */
package cn.talsarel.neorecord.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Database {
  /**
   * Shared prefix of every CONTENT_URI below, so changing it moves all tables to a different
   * provider authority at once.
   */
  public static final String AUTHORITY = "cn.talsarel.yiqian.provider";

  /**
   * Private so the outer holder can't be instantiated; it is only a namespace for the table
   * classes.
   */
  private Database() {
  }

  /**
   * Contract for the t_file table: the inherited _id and _count plus type, file path, server-side
   * id, server URI and record id columns.
   */
  public static final class File implements BaseColumns {
    /**
     * Used as an SQL ORDER BY clause on the BaseColumns _id column, giving rows in ascending id
     * order.
     */
    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    // This class cannot be instantiated
    private File() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_file");


    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of files.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talsarel.neobaby.file";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single file.
     */
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.talsarel.neobaby.file";

    /**
     * The file type
     */
    public static final String TYPE = "type";

    /**
     * The file path
     */
    public static final String FILE_PATH = "file_path";

    public static final String SERVER_SIDE_ID = "server_side_id";

    public static final String SERVER_URI = "server_uri";

    /**
     * The record id
     */
    public static final String RECORD_ID = "record_id";

    /**
     * String constants "img" and "sound" grouped under File; nothing in this class ties them to a
     * column.
     */
    public static class DataType {
      public static final String IMG = "img";
      public static final String SOUND = "sound";
    }
  }

  /**
   * Contract for t_record; its default order, record_time DESC, puts the row with the largest
   * record time first.
   */
  public static final class Record implements BaseColumns {
    // This class cannot be instantiated
    private Record() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_record");

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of records.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talsarel.neobaby.record";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single record.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talsarel.neobaby.record";

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "record_time DESC";

    /**
     * The record type
     */
    public static final String TYPE = "type";

    /**
     * The data
     */
    public static final String VALUE = "value";

    /**
     * The mark title
     */
    public static final String MARK_TITLE = "mark_title";
    /**
     * The mark
     */
    public static final String INIT_MARKER = "init_marker";

    /**
     * The record time
     */
    public static final String RECORD_TIME = "record_time";

    /**
     * The child id
     */
    public static final String CHILD_ID = "child_id";

    /**
     * The record content
     */
    public static final String CONTENT = "content";

    /**
     * The user_id column; the same string is used by Child, TaskUser, BoxStatus and SystemTask.
     */
    public static final String USER_ID = "user_id";

    public static final String SEAL = "seal";

    /**
     * Same column string, server_side_id, as in File, User and BoxComment, so a shared helper can
     * use any of them.
     */
    public static final String SERVER_SIDE_ID = "server_side_id";

    /**
     * String constants "record", "height", "weight" and "marker" grouped under Record; nothing
     * here ties them to a column.
     */
    public static class DataType {
      public static final String RECORD = "record";
      public static final String HEIGHT = "height";
      public static final String WEIGHT = "weight";
      public static final String MARKER = "marker";
    }
  }

  /**
   * Contract for download_info, the only table path here without a t_ prefix. It declares no MIME
   * types and no default sort order, only columns for url, thread id, start and end position and
   * completed size.
   */
  public static final class Download_info implements BaseColumns {
    // This class cannot be instantiated
    private Download_info() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/download_info");

    /**
     * The url
     */
    public static final String URL = "url";

    /**
     * The thread id
     */
    public static final String THREAD_ID = "thread_id";
    /**
     * The start pos
     */
    public static final String START_POS = "start_pos";

    /**
     * The end pos
     */
    public static final String END_POS = "end_pos";

    /**
     * The compelete size
     */
    public static final String COMPELETE_SIZE = "compelete_size";
  }

  /**
   * Contract for t_story. It has no MIME types or default sort order, so callers pass their own
   * sort order.
   */
  public static final class Story implements BaseColumns {
    // This class cannot be instantiated
    private Story() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_story");
    /**
     * Holds "version_code", the same column string as Cgarments.VERSION.
     */
    public static final String VERSION_CODE = "version_code";
    public static final String STORY_LOCATION = "story_location";
    /**
     * Some story column strings contain upper-case letters, such as "story_lyricUrl", so use these
     * constants instead of retyping the names.
     */
    public static final String STORY_LYRIC_URL = "story_lyricUrl";
    public static final String STORY_MP3_URL = "story_mp3Url";
    public static final String STORY_IMG_URL = "story_imgUrl";
    public static final String STORY_TITLE = "story_title";
    public static final String PARTNER = "partner";
    public static final String STORY_DESC = "story_desc";
    public static final String STORY_TAGS = "story_tags";
    public static final String LOAD_STATE = "load_state";

  }

  /**
   * Contract for t_cgarment with version, name, description, fit age and category columns.
   */
  public static final class Cgarments implements BaseColumns {
    // This class cannot be instantiated
    private Cgarments() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_cgarment");
    /**
     * The constant is named VERSION but its value is "version_code".
     */
    public static final String VERSION = "version_code";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String FIT_AGE = "fit_age";
    public static final String CATEGORY = "category";

  }


  /**
   * Contract for t_cgarment_imgs. Its CGARMENT_ID column links image rows to garments, and
   * FILE_PATH and TYPE hold the same strings as File's columns.
   */
  public static final class Cgarments_IMGS implements BaseColumns {

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_cgarment_imgs");
    public static final String CGARMENT_ID = "cgarment_id";
    public static final String FILE_PATH = "file_path";
    public static final String TYPE = "type";

  }

  /**
   * Contract for t_child, with MIME types and an ascending _id default order.
   */
  public static final class Child implements BaseColumns {
    // This class cannot be instantiated
    private Child() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_child");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talsarel.neobaby.child";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talsarel.neobaby.child";

    public static final String DEFAULT_SORT_ORDER = "_id ASC";


    public static final String CHILD_NAME = "child_name";
    public static final String USER_ID = "user_id";
    public static final String NECK_NAME = "neck_name";
    public static final String ICON_PATH = "icon_path";
    public static final String SEX = "sex";
    public static final String BIRTHDAY = "birthday";
    /**
     * The constant names differ from the stored column strings: HEIGHT is "curheight" and WEIGHT
     * is "curweight".
     */
    public static final String HEIGHT = "curheight";
    public static final String WEIGHT = "curweight";
    public static final String ADDRESS = "address";
    /**
     * The icon_synced and info_synced column names.
     */
    public static final String ICON_SYNCED = "icon_synced";
    public static final String INFO_SYNCED = "info_synced";

  }

  /**
   * Contract for t_user, with user name, password, score, server-side id and token columns.
   */
  public static final class User implements BaseColumns {
    // This class cannot be instantiated
    private User() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_user");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talsarel.neobaby.user";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talsarel.neobaby.user";

    public static final String DEFAULT_SORT_ORDER = "_id ASC";


    public static final String USER_NAME = "user_name";
    public static final String PASSWORD = "password";
    public static final String SCORE = "score";
    public static final String SERVER_SIDE_ID = "server_side_id";
    /**
     * The constant is spelled TOCKEN and its column string is "tocken"; both must be used exactly
     * as written.
     */
    public static final String TOCKEN = "tocken";

  }

  /**
   * Contract for t_task, with task type, begin and end day, tags, name, abstract, content, push
   * time and has_img columns.
   */
  public static final class Task implements BaseColumns {
    // This class cannot be instantiated
    private Task() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_task");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talsarel.neobaby.task";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talsarel.neobaby.task";

    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    public static final String TASK_TYPE = "task_type";
    public static final String BEGIN_DAY = "begin_day";
    public static final String END_DAY = "end_day";
    public static final String TAGS = "tags";
    public static final String TASK_NAME = "task_name";
    public static final String ABSTRACT = "abstract";
    public static final String CONTENT = "content";
    public static final String PUSH_TIME = "push_time";
    public static final String HAS_IMG = "has_img";

  }

  /**
   * Contract for t_task_user. Its user_id and task_id columns pair a user with a task, along with
   * status and collect, read and last times.
   */
  public static final class TaskUser implements BaseColumns {
    // This class cannot be instantiated
    private TaskUser() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_task_user");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talsarel.neobaby.task_user";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talsarel.neobaby.task_user";

    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    public static final String STATUS = "status";
    public static final String COLLECT_TIME = "collect_time";
    public static final String READ_TIME = "read_time";
    public static final String USER_ID = "user_id";
    public static final String TASK_ID = "task_id";
    public static final String LAST_TIME = "last_time";
  }


  /**
   * Contract for t_box_status. Its default order, task_type DESC, sorts by that column from
   * highest to lowest.
   */
  public static final class BoxStatus implements BaseColumns {
    // This class cannot be instantiated
    private BoxStatus() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_box_status");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talsarel.neobaby.status";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talsarel.neobaby.status";

    public static final String DEFAULT_SORT_ORDER = "task_type DESC";

    public static final String TASK_TYPE = "task_type";
    public static final String DAY = "day";
    public static final String USER_ID = "user_id";
    public static final String STATUS = "status";
  }

  /**
   * Contract for t_box_comment: comment text, task id, the commenter's icon path and nickname,
   * time and server-side id.
   */
  public static final class BoxComment implements BaseColumns {
    // This class cannot be instantiated
    private BoxComment() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_box_comment");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talsarel.neobaby.comment";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talsarel.neobaby.comment";

    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    public static final String ICON_PATH = "icon_path";
    public static final String COMMENT = "comment";
    public static final String TASK_ID = "task_id";
    public static final String NECK_NAME = "neck_name";
    public static final String TIME = "time";
    public static final String SERVER_SIDE_ID = "server_side_id";
  }

  /**
   * Contract for t_system_task. Its default order, _id DESC, returns rows with the largest _id
   * first.
   */
  public static final class SystemTask implements BaseColumns {
    // This class cannot be instantiated
    private SystemTask() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/t_system_task");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talsarel.neobaby.system_task";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talsarel.neobaby.system_task";

    public static final String DEFAULT_SORT_ORDER = "_id DESC";

    public static final String TASK_TYPE = "task_type";
    public static final String LAST_TIME = "last_time";
    public static final String USER_ID = "user_id";
  }

  /**
   * Contract for pwall_photo_config. It is the only class here with its own TABLE_NAME and CREATE
   * statement, and that name matches the URI's path segment.
   */
  public static final class PhotoWallConfig implements BaseColumns {
    // This class cannot be instantiated
    private PhotoWallConfig() {
    }

    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/pwall_photo_config");
    
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.talsarel.neobaby.pwall_photo_config"; 

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.talsarel.neobaby.pwall_photo_config";

    /**
     * ASC applies only to sn; frame_id takes SQLite's default ascending order, so rows group by
     * frame and then by serial number.
     */
    public static final String DEFAULT_SORT_ORDER = "frame_id, sn ASC";

    public static final String TABLE_NAME = "pwall_photo_config";
    public static final String SERIAL_NO = "sn";
    public static final String FRAME_ID = "frame_id";
    public static final String PHOTO_PATH = "photo_path";
    public static final String X_OFFSET = "x_offset";
    public static final String Y_OFFSET = "y_offset";
    public static final String SCALE = "scale";
    public static final String ANGLE = "angle";
    
    /**
     * The statement is built from the column constants, so renaming one changes both the DDL and
     * the names queries use. The composite primary key allows one row per (frame_id, sn) pair; for
     * example, (2, 0) and (2, 1) can coexist, but a second (2, 0) is a key conflict.
     */
    public static final String SQL_CREATE = "create table " + TABLE_NAME + " ("
		+ FRAME_ID + "   INTEGER not null," 			
		+ SERIAL_NO + "         INTEGER not null,"
		+ PHOTO_PATH + " TEXT,"
		+ X_OFFSET + "   REAL,"
		+ Y_OFFSET + "   REAL,"
		+ SCALE + "      REAL,"
		+ ANGLE + "      REAL,"
		+ "primary key (" + FRAME_ID + ", " + SERIAL_NO + ")" + ");";
  }
}
