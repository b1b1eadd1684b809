/*
 * Gathers app-wide settings behind static helpers. Every preference helper opens the same private
 * SharedPreferences file named by PREF_NAME, so all keys share one namespace, and every write goes
 * through commit. Static fields cache display metrics and hold photo and wall sizes that callers
 * set. The child and story helpers query the content provider, and the child helpers use the child
 * id stored in preferences to pick the row.
 */
package cn.talsarel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.db.Database;

import java.io.File;

public class Config {

	public static final String LOG_TAG = "NeoBaby";
	
	/**
	 * Every preference helper below opens this one file in MODE_PRIVATE, so two callers using the
	 * same key name read and overwrite the same entry.
	 */
	public static final String PREF_NAME = "NeoBaby";
	
	public static final String CUR_FRAME_INDEX = "cur_frame_index";
	public static final String LAST_FEEDBACK = "last_feedback";
	
	public static final String SHAKE_SHUFFLE_PHOTOS = "shake_shuffle_photos";
	
	/**
	 * 得到屏幕尺寸信息
	 */
	private static DisplayMetrics sDisplayMetrics;
	/**
	 * These size fields start at 0 and change only through their setters, so each getter returns 0
	 * until a caller has stored a size.
	 */
	private static int wPhotoBitmap;
	private static int hPhotoBitmap;
	private static int wWallBitmap;
	private static int hWallBitmap;
	private static int hPhotoWall;
	
	/**
	 * Fixed to false, so callers cannot switch debug behaviour on at run time through this method.
	 */
	public static boolean isDebuging() {
		return false;
	}
	
	public static int gethPhotoBitmap() {
		return hPhotoBitmap;
	}

	public static void sethPhotoBitmap(int hPhotoBitmap) {
		Config.hPhotoBitmap = hPhotoBitmap;
	}
	
	public static int getwPhotoBitmap() {
		return wPhotoBitmap;
	}

	public static void setwPhotoBitmap(int wPhotoBitmap) {
		Config.wPhotoBitmap = wPhotoBitmap;
	}
	
	
	public static int getwWallBitmap() {
		return wWallBitmap;
	}

	public static void setwWallBitmap(int wWallBitmap) {
		Config.wWallBitmap = wWallBitmap;
	}

	public static int gethWallBitmap() {
		return hWallBitmap;
	}

	public static void sethWallBitmap(int hWallBitmap) {
		Config.hWallBitmap = hWallBitmap;
	}
	
	public static int gethPhotoWall() {
		return hPhotoWall;
	}

	public static void sethPhotoWall(int hPhotoWall) {
		Config.hPhotoWall = hPhotoWall;
	}

	/**
	 * Fetches the metrics from the first context passed in and caches that object. Later calls
	 * return the cached object and ignore their own context. A null from Resources throws instead
	 * of being cached.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		if (sDisplayMetrics == null) {
			sDisplayMetrics = context.getResources().getDisplayMetrics();
			if (sDisplayMetrics == null) {
				throw new RuntimeException("Can't getDisplayMetrics");
			}
		}
		return sDisplayMetrics;
	}

	public static int getFrameIndex(Context context) {
		return getFrameIndex(context, 0);
	}

	/**
	 * Returns defaultValue when CUR_FRAME_INDEX was never saved; the one-argument form passes 0.
	 */
	public static int getFrameIndex(Context context, int defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return prefs.getInt(CUR_FRAME_INDEX, defaultValue);
	}
	public static void saveFrameIndex(Context context, int frameIndex) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(CUR_FRAME_INDEX, frameIndex);
		// commit writes synchronously, and its boolean result is dropped here, whereas
		// enableShakeShuffle returns it.
		editor.commit();
	}

	public static boolean isShakeShuffleEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		// Shake shuffling stays off until enableShakeShuffle stores true.
		return prefs.getBoolean(SHAKE_SHUFFLE_PHOTOS, false);
	}

	public static boolean enableShakeShuffle(Context context, boolean enabled) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SHAKE_SHUFFLE_PHOTOS, enabled);
		return editor.commit();
	}

	public static String getString(Context context, String key,
			String defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}

	public static void putString(Context context, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static long getLong(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		// Returns -1 when the key is absent, so a stored -1 and a missing key look the same to
		// callers.
		return prefs.getLong(key, -1);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Builds the path from the image directory, a folder named after the stored userName (guest
	 * when unset) and an avatars subfolder, and creates those folders first. For userName guest
	 * and userId 5 the result is the image directory plus /guest/avatars/avatar_5.jpg. userName is
	 * read with the same key and default as getUserName.
	 */
	public static String getBabyIconPath(Context context, long userId) {
		
		String userdir = Utils.getImageDir()
				+ "/"
				+ Config.getString(context, "userName", "guest")
				+ "/avatars";
		File file = new File(userdir);
		file.mkdirs();
		
		return file.getPath() + "/avatar_" + userId + ".jpg";
	}
	
	
	/**
	 * The URL fields below are built from hostIp and port once, when the class loads. Assigning
	 * hostIp later leaves them unchanged. The system properties "backend.host" and "backend.port"
	 * point them at another server (this machine, for runs and tests).
	 */
	public static String hostIp=System.getProperty("backend.host", "203.0.113.10");
	/**
	 * Integer.getInteger falls back to 8080 when backend.port is unset or is not a valid integer.
	 */
	private static int port = Integer.getInteger("backend.port", 8080);
	public static String rootPath = "http://"+hostIp+":"+port+"/neobabyService/resources";
	/**
	 * tImgPath and imgPath end with a slash, so a file name can be appended directly. rootPath and
	 * soundPath have no trailing slash, and callers must add one.
	 */
	public static String tImgPath = "http://"+hostIp+":"+port+"/neobabyService/files/taskImgs/";
	public static String imgPath = "http://"+hostIp+":"+port+"/neobabyService/files/images/";
	/**
	 * soundPath equals rootPath followed by /audios.
	 */
	public static String soundPath = "http://"+hostIp+":"+port+"/neobabyService/resources/audios";
    
    // 在qq互联注册到的appid
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    /**
     * These constants hold the names qq_openid and qq_token, not an id or a token.
     */
    public static final String QQ_OPENID = "qq_openid";
    public static final String QQ_TOKEN = "qq_token";

    // 申请说获取的权限
    public static final String QQ_SCOPE = "get_user_info,"
            + "add_share,"
            + "check_page_fans,"
            + "add_t,"
            + "del_t,"
            + "add_pic_t,"
            + "get_repost_list,"
            + "get_info,"
            + "get_other_info,"
            + "get_fanslist,"
            + "get_idollist,"
            + "add_idol,"
            + "del_idol";

    public static final String QQ_CALLBACK = "tencentauth://auth.qq.com";
	
	/**
	 * Returns one "Label: value" line per field, and every line ends in a newline, the last
	 * included. Model and version come from Build, and the rest comes from the context's current
	 * display metrics rather than the cached sDisplayMetrics. Build.VERSION.SDK is the API level
	 * as a string.
	 */
	public static String getDeviceInfo(Context context) {
        String model = Build.MODEL;
        String OS = Build.VERSION.RELEASE; 
        String SDK = Build.VERSION.SDK;
        
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        StringBuffer sb = new StringBuffer();
        sb.append("Model: ").append(model).append("\n");
        sb.append("Android version: ").append(OS).append("\n");
        sb.append("Android version code: ").append(SDK).append("\n");
        sb.append("density: ").append(dm.density).append("\n");
        sb.append("scaledDensity: ").append(dm.scaledDensity).append("\n");
        sb.append("widthPixels: ").append(dm.widthPixels).append("\n");
        sb.append("heightPixels: ").append(dm.heightPixels).append("\n");
        sb.append("densityDpi: ").append(dm.densityDpi).append("\n");
        sb.append("xdpi: ").append(dm.xdpi).append("\n");
        sb.append("ydpi: ").append(dm.ydpi).append("\n");
        return sb.toString();
	}
	
	public static String getWeiboTail() {
		return "";
	}
	/**
	 * Returns 1 when user-id was never stored, so an unset id reads as id 1. The three id getters
	 * below default the same way.
	 */
	public static long getUserId(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return  prefs.getLong("user-id", 1);
	}
	
	public static long getChildId(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return  prefs.getLong("child-id", 1);
	}
	
	public static long getChildServerID(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return  prefs.getLong("child-server-id", 1);
	}
	
	public static long getUserServerId(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return  prefs.getLong("user-server-id", 1);
	}
	
	public static String getUserName(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return  prefs.getString("userName", "guest");
	}
	
	/**
	 * Queries the story provider for version_code in descending order, so the first row holds the
	 * highest code: rows 3, 7 and 5 give 7. Returns 0 when the query yields no cursor or no rows,
	 * and closes any cursor it got.
	 */
	public static int getStoryVersionCode(Context mContext) {
		int version_code = 0;
		String version = "version_code";
		String[] projection = { version };
		String order = version + " DESC ";
		Cursor mCursor = mContext.getContentResolver().query(
				DBContentprovider.URI_STORY, projection, null, null, order);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				version_code = mCursor.getInt(mCursor
						.getColumnIndex(version));
			}
			mCursor.close();
		}
		return version_code;
	}

	/**
	 * Looks up the child row whose _id is the stored child id (1 when unset) and returns its
	 * neck_name. The built-in default comes back when no row matches or when the column is null or
	 * empty.
	 */
	public static String getNeckName(Context mContext) {
		String name = "宝宝";
		Long childID = getChildId(mContext);
		Uri uri = Database.Child.CONTENT_URI;
		String[] projection = new String[] { "neck_name" };
		String selection = "_id=" + childID;
		Cursor cursor = mContext.getContentResolver().query(uri, projection, selection, null, null);
		if (cursor.moveToNext()) {
			String neckName = cursor.getString(0);
			if (!TextUtils.isEmpty(neckName)) {
				name =  neckName;
			}
		}
		cursor.close();
		return name;
	}
	
	/**
	 * Returns the birthday column of the stored child's row as a long, or 0 when no row matches.
	 */
	public static long getChildBirthday(Context mContext) {
		long birthday = 0;
		Long childID = getChildId(mContext);
		Uri uri = Database.Child.CONTENT_URI;
		String[] projection = new String[] { "birthday" };
		String selection = "_id=" + childID;
		Cursor cursor = mContext.getContentResolver().query(uri, projection, selection, null, null);
		if (cursor.moveToNext()) {
			birthday =  cursor.getLong(0);
		}
		cursor.close();
		return birthday;
	}
	
}
