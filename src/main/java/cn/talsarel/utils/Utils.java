/*
 * Static helpers shared across the app: folder paths under the external storage root, toasts,
 * network and memory queries, bitmap saving and decoding, file copying with a download cache, and
 * baby age and date formatting. Several helpers that take a Context also store its application
 * context once. getCurrentChildren takes no context and depends on that stored one, so a
 * context-taking helper must have run first.
 */
package cn.talsarel.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import cn.talsarel.neorecord.beans.Children;
import cn.talsarel.neorecord.db.Database;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Static helpers: app folders on the SD card, toasts, network state, bitmaps, files and dates.
 * The application context is kept from the first call that passes a context, for the helpers
 * that take none (getCurrentChildren).
 */
public class Utils {

	private static Context sContext;
	/** Whether the child's base info (birthday) is known. */
	private static boolean sInitInfo;

	private static void keep(Context context) {
		// Only the first non-null context is kept, and only its application context, so a passed
		// Activity is not retained.
		if (context != null && sContext == null) {
			sContext = context.getApplicationContext();
		}
	}

	public static void showToast(Context context, String text) {
		keep(context);
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static boolean isConnected(Context context) {
		keep(context);
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void setInitInfo(boolean inited) {
		sInitInfo = inited;
	}

	// ---------------- 目录 ----------------

	public static boolean sdMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static String getAppRootDir() {
		return getSdcardPath() + "/NeoBaby";
	}

	public static String getImageDir() {
		return getAppRootDir() + "/images";
	}

	public static String getSoundDir() {
		return getAppRootDir() + "/sounds";
	}

	public static String getCacheDir() {
		return getAppRootDir() + "/cache";
	}

	public static String getTaskImgDir() {
		return getAppRootDir() + "/tasks";
	}

	public static String getPowerpointPhotosImageDir() {
		return getAppRootDir() + "/slideshow";
	}

	public static String getStoryImgDir() {
		return getAppRootDir() + "/story/imgs";
	}

	public static String getStorySoundDir() {
		return getAppRootDir() + "/story/sounds";
	}

	public static String getStoryLyricDir() {
		return getAppRootDir() + "/story/lyrics";
	}

	public static void ensureMediaDirs() {
		String[] dirs = { getImageDir(), getSoundDir(), getCacheDir(), getTaskImgDir(),
				getPowerpointPhotosImageDir(), getStoryImgDir(), getStorySoundDir(),
				getStoryLyricDir() };
		for (String dir : dirs) {
			// mkdirs also creates missing parents, and a folder that already exists is left as is.
			new File(dir).mkdirs();
		}
	}

	/** A new recording file: <sound dir>/<userName>/audio_<userId>_<time>.mp3 */
	public static String getAudioPath(long userId, String userName) {
		File dir = new File(getSoundDir() + "/" + userName);
		dir.mkdirs();
		// The millisecond time in the name keeps successive recordings of the same user apart.
		return dir.getPath() + "/audio_" + userId + "_" + System.currentTimeMillis() + ".mp3";
	}

	/** The slideshow pictures, or null when the folder cannot be listed. */
	public static List<String> getAllPhotosForPowerpointPhotos() {
		File[] files = new File(getPowerpointPhotosImageDir()).listFiles();
		// listFiles gives null when the folder is missing or cannot be read.
		if (files == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (File f : files) {
			// Lower-cased so that extensions such as ".JPG" also match.
			String name = f.getName().toLowerCase();
			if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg")
					|| name.endsWith(".png") || name.endsWith(".gif"))) {
				list.add(f.getPath());
			}
		}
		return list;
	}

	/** The preset milestone pictures, in the order of MileStoneActivity.getInitPicture(). */
	public static ArrayList<Integer> getInitPicture() {
		Integer[] list = { R.drawable.f_p_time, R.drawable.f_p_birthday, R.drawable.f_p_crawl,
				R.drawable.f_p_say, R.drawable.f_p_go, R.drawable.preset };
		return new ArrayList<Integer>(Arrays.asList(list));
	}

	// ---------------- 文件与图片 ----------------

	/** Saves as PNG when the path ends in ".png", else as JPEG. Returns null on failure. */
	public static File saveBitmap(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return null;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean png = path.toLowerCase().endsWith(".png");
			// Quality 90 applies to JPEG; PNG ignores it as a lossless format.
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap decodeFile(File file) {
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** The bitmap returned in the "data" extra (return-data), or the picture the data Uri names. */
	public static Bitmap getBitmapFromIntent(Context context, Intent data) {
		keep(context);
		// The "data" extra wins, and the data Uri is opened and decoded only when that extra is
		// absent. A failed open or decode leaves null.
		Bitmap bitmap = data.getParcelableExtra("data");
		if (bitmap == null && data.getData() != null) {
			try {
				InputStream in = context.getContentResolver().openInputStream(data.getData());
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public static String convertMediaUriToPath(ContentResolver resolver, Uri uri) {
		String path = null;
		// Reads the DATA column of the first row. A null cursor or an empty result leaves null.
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/** Returns the cached copy of url in cache, downloading it first when missing. */
	public static Uri getLoadFileURI(String url, File cache) throws IOException {
		int dot = url.lastIndexOf(".");
		// An extension is kept only when the last dot follows the last slash. "/x.mp3" keeps
		// ".mp3", while a dot that appears only in the host name gives none.
		String ext = dot > url.lastIndexOf("/") ? url.substring(dot) : "";
		// Naming the file by the MD5 of the url makes the same url always map to the same cache
		// file.
		File file = new File(cache, MD5.getMD5(url) + ext);
		// A zero-length file counts as missing and is downloaded again.
		if (!file.exists() || file.length() == 0) {
			cache.mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Only connecting has a 10-second limit; reading the body has none set here.
			conn.setConnectTimeout(10000);
			try {
				if (conn.getResponseCode() != 200) {
					throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
				}
				// Writing to a .tmp file and renaming it afterwards means the cache name appears
				// only once the copy has finished, so an interrupted download is retried on the
				// next call.
				File tmp = new File(cache, file.getName() + ".tmp");
				copy(conn.getInputStream(), new FileOutputStream(tmp));
				tmp.renameTo(file);
			} finally {
				conn.disconnect();
			}
		}
		return Uri.fromFile(file);
	}

	public static boolean copyAssertFile(Context context, String destPath, String assetPath) {
		keep(context);
		try {
			copy(context.getAssets().open(assetPath), new FileOutputStream(destPath));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean copyFile(String srcPath, String destPath) {
		try {
			copy(new FileInputStream(srcPath), new FileOutputStream(destPath));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Both streams are closed in finally, so callers pass freshly opened streams and must not
		// use them afterwards.
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	// ---------------- 内存 ----------------

	/** The per-app heap limit in MB. */
	public static int getMemoryLimit(Context context) {
		keep(context);
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();
	}

	public static String getHeapInfo(Context context) {
		Runtime rt = Runtime.getRuntime();
		// The memory class is in MB, and the runtime figures are converted from bytes to KB.
		return String.format("memory class: %d MB\nmax: %d KB\ntotal: %d KB\nfree: %d KB",
				getMemoryLimit(context), rt.maxMemory() / 1024, rt.totalMemory() / 1024,
				rt.freeMemory() / 1024);
	}

	// ---------------- 宝宝与日期 ----------------

	/** The current child (id, sex, birthday) read from the local database. */
	public static Children getCurrentChildren() {
		Children child = new Children();
		// sContext must already have been set by a helper that took a context.
		long childID = Config.getChildId(sContext);
		Cursor cursor = sContext.getContentResolver().query(Database.Child.CONTENT_URI,
				new String[] { "sex", "birthday" }, "_id=?",
				new String[] { String.valueOf(childID) }, null);
		// With no matching row, the child comes back with its fields at their defaults and no id
		// set.
		if (cursor.moveToNext()) {
			child.setSex((byte) cursor.getInt(0));
			child.setBirthday(cursor.getLong(1));
			child.setId(childID);
		}
		cursor.close();
		return child;
	}

	/** Whole months from birthday to time (now when time is 0). */
	public static int getMonthOfAge(long birthday, long time) {
		Calendar b = Calendar.getInstance();
		b.setTimeInMillis(birthday);
		Calendar t = Calendar.getInstance();
		// Any time of 0 or less keeps the current time.
		if (time > 0) {
			t.setTimeInMillis(time);
		}
		int months = (t.get(Calendar.YEAR) - b.get(Calendar.YEAR)) * 12
				+ t.get(Calendar.MONTH) - b.get(Calendar.MONTH);
		// A month only counts once the birthday's day of month is reached. Born on the 15th and
		// measured on the 10th three months later gives 3 - 1 = 2.
		if (t.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH)) {
			months--;
		}
		return months;
	}

	/** The baby's age today: "出生N天" under 100 days, then "M个月D天" or "Y岁M个月D天". */
	public static String getDayExpression(long birthday) {
		if (birthday <= 0) {
			return "";
		}
		Calendar b = Calendar.getInstance();
		b.setTimeInMillis(birthday);
		Calendar now = Calendar.getInstance();
		long days = (now.getTimeInMillis() - birthday) / 86400000L;
		// Days are whole 24-hour periods since the birthday, truncated.
		if (days < 100) {
			return "出生" + days + "天";
		}
		int year = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) - b.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH) - b.get(Calendar.DAY_OF_MONTH);
		// A negative day borrows the length of the month before the current one. Born on the 20th,
		// today the 5th, with a 30-day previous month gives -15 + 30 = 15 days and one month
		// fewer.
		if (day < 0) {
			month--;
			now.add(Calendar.MONTH, -1);
			day += now.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		// A negative month borrows a year, so the month part stays within 0 to 11.
		if (month < 0) {
			month += 12;
			year--;
		}
		// A year of 0 drops the year part, but the month part is always shown, even as 0.
		return (year > 0 ? year + "岁" : "") + month + "个月" + day + "天";
	}

	public static String alertTime(long time) {
		// Creates a new formatter on each call, using the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/** monthOfYear is zero-based, as DatePicker gives it. True when the day is after today. */
	public static boolean isFutureDate(int year, int monthOfYear, int dayOfMonth) {
		Calendar now = Calendar.getInstance();
		// Today's date at midnight, so any time today is not in the future; only a later day is.
		Calendar today = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		return new GregorianCalendar(year, monthOfYear, dayOfMonth).after(today);
	}
}
