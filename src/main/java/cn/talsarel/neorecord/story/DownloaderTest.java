/*
 * Downloads one URL into a local file on a single background thread, resuming from a byte offset
 * kept in a content-provider table. getDownloaderInfors must run before download(). When no row
 * exists for the URL, it reads the content length, presizes the file and stores a row covering
 * bytes 0 to fileSize-1; otherwise it rebuilds the record from the stored row. download() then
 * starts MyThread, which requests the remaining byte range and writes it at the matching file
 * offset. After each chunk it updates compelete_size and posts the chunk length to the Handler,
 * and the shared state field stops that loop once pause() sets PAUSE.
 */
package cn.talsarel.neorecord.story;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.talsarel.neorecord.db.DBContentprovider;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloaderTest {

	// 下载状态
	private final static int INIT = 1;
	private final static int DOWNLOADING = 2;
	private final static int PAUSE = 3;
	/**
	 * Shared between caller threads and the worker: written by download(), pause(), reset() and
	 * the error path of loadFile, and read before every chunk in loadFile.
	 */
	private int state = INIT;
	private String urlstr;
	private String localfile;
	/**
	 * Set only by init(); it is -1 when the server reports no length or when init() throws.
	 */
	private int fileSize;
	/**
	 * The record that download() resumes from; it stays null until getDownloaderInfors has
	 * produced one, and download() does nothing while it is null.
	 */
	private DownloadInfo info;
	private Handler mHandler;
	private Context mContext;
	private MyThread myThread;

	public DownloaderTest(String urlstr, String localfile, Context context,     
	Handler mHandler) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.mHandler = mHandler;
		this.mContext = context;
	}

	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	/**
	 * 保存info信息
	 */
	private void saveInfo(DownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("thread_id", info.getThreadId());
		values.put("start_pos", info.getStartPos());
		values.put("end_pos", info.getEndPos());
		values.put("compelete_size", info.getCompeleteSize());
		values.put("url", info.getUrl());
		mContext.getContentResolver().insert(DBContentprovider.URI_DOWNLOAD_INFO, values);
	}

	/**
	 * 从数据库中获取该URL的下载信息
	 */
	private DownloadInfo getInfos() {
		DownloadInfo info = null;
		String[] column = { "thread_id", "start_pos", "end_pos",
				"compelete_size", "url" };
		String selection = "url=?";
		String[] selectionArgs = { urlstr };
		Cursor cursor = mContext.getContentResolver().query(DBContentprovider.URI_DOWNLOAD_INFO, column, selection, selectionArgs, null);
		// Only the first matching row is used, so the URL is expected to have a single row.
		if (cursor.moveToFirst()) {
			info = new DownloadInfo(cursor.getInt(0), cursor.getInt(1),
					cursor.getInt(2), cursor.getInt(3), cursor.getString(4));
		}
		cursor.close();
		return info;
	}

	/**
	 * 判断是否是第一次下载
	 */
	private boolean isHasInfors(String url) {
		String selection = "url=?";
		String[] selectionArgs = { url };
		final Cursor c = mContext.getContentResolver().query(DBContentprovider.URI_DOWNLOAD_INFO,
				null, selection, selectionArgs, null);
		// The result is true when no row matches, so callers read true as "no saved progress yet".
		boolean isFirst = false;
		if (c.moveToFirst()) {
			isFirst = false;
		} else {
			isFirst = true;
		}
		c.close();
		return isFirst;
	}

	public LoadInfo getDownloaderInfors() {
		LoadInfo loadInfo = null;
		if (isFirst(urlstr)) {
			init();
			// With no known length no row is stored and info stays null, so a later download()
			// will not start.
			if (fileSize > 0) {
				// A single range covering the whole file, with nothing done yet: a 1000-byte file
				// gives start 0, end 999 and completed 0.
				info = new DownloadInfo(0, 0, fileSize - 1, 0, urlstr);
				saveInfo(info);
			}
			loadInfo = new LoadInfo(fileSize, 0, urlstr);
		} else {
			info = getInfos();
			int size = 0;
			int compeleteSize = 0;
			compeleteSize += info.getCompeleteSize();
			// The range is inclusive at both ends, so end 999 and start 0 give a size of 1000.
			size += info.getEndPos() - info.getStartPos() + 1;
			loadInfo = new LoadInfo(size, compeleteSize, urlstr);
		}
		return loadInfo;
	}

	private void init() {
		try {
			URL url = new URL(urlstr);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(5 * 1000);
			connection.setRequestMethod("GET");
			fileSize = connection.getContentLength();
			if (fileSize == -1) {
				connection.setRequestMethod("GET");
				fileSize = connection.getContentLength();
			}
			File file = new File(localfile);
			if (!file.exists()) {
				file.createNewFile();
			}
			// 本地访问文件
			RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
			// Presizing the file lets the worker seek to any resume offset and write there.
			accessFile.setLength(fileSize);
			accessFile.close();
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			fileSize = -1;
		}
	}

	private boolean isFirst(String urlstr) {
		return isHasInfors(urlstr);
	}

	public void download() {
		// Setting DOWNLOADING before the thread starts makes a repeated call return at once
		// instead of starting a second worker.
		if (info != null && state != DOWNLOADING) {
			state = DOWNLOADING;
				 myThread = new MyThread(info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompeleteSize(), info.getUrl());
		         myThread.start();
		}
	}

	public class MyThread extends Thread {
		private int threadId;
		private int startPos;
		private int endPos;
		private int compeleteSize;
		private String urlstr;

		public MyThread(int threadId, int startPos, int endPos,
				int compeleteSize, String urlstr) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
		}

		@Override
		public void run() {
			// A pause() that lands between start() and run() skips the transfer entirely.
			if(state!=PAUSE){
			loadFile(startPos, compeleteSize, endPos, threadId);
			}
		}
	}

	/**
	 * Synchronized on the outer instance, so two workers of one downloader never write the file at
	 * the same time.
	 */
	private synchronized void loadFile(int startPos, int compeleteSize,
			int endPos, int threadId) {
		InputStream is = null;
		RandomAccessFile randomAccessFile = null;
		HttpURLConnection connection = null;
		// 设置每个线程下载的起点、开始下载的位置
		try {
			URL url = new URL(urlstr);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5 * 1000);
			connection.setRequestMethod("GET");
			// Requests only the bytes not yet stored: start 0, done 4096 and end 999999 give
			// "bytes=4096-999999".
			connection.setRequestProperty("Range", "bytes="
					+ (startPos + compeleteSize) + "-" + endPos);
			randomAccessFile = new RandomAccessFile(localfile, "rwd");
			randomAccessFile.seek(startPos + compeleteSize);
			is = connection.getInputStream();
			byte[] buff = new byte[1024 << 2];
			int length = -1;
			// State is checked before each read, so a pause ends the loop after at most the chunk
			// in progress.
			while (state != PAUSE && (length = is.read(buff)) != -1) {
				randomAccessFile.write(buff, 0, length);
				// Progress is saved after every write, so the stored resume point matches the
				// bytes already in the file.
				compeleteSize += length;
				// 更新数据库中的断点信息
				updataInfos(compeleteSize);
				// 用消息将下载信息发给Handler
				Message message = Message.obtain();
				message.what = 1;
				message.obj = urlstr;
				message.arg1 = length;
				// arg1 is this chunk's byte count, not the running total; obj carries the URL so
				// the handler can tell downloads apart.
				mHandler.sendMessage(message);// 给Handler发送消息
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure moves DOWNLOADING to PAUSE, which lets a later download() call start a new
			// worker.
			if (state == DOWNLOADING) {
				state = PAUSE;
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (randomAccessFile != null) {
					randomAccessFile.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新数据库中的下载信息
	 */
	public void updataInfos(int compeleteSize) {
		ContentValues values = new ContentValues();
		values.put("compelete_size", compeleteSize);
		String selection = "url=?";
		String[] selectionArgs = { urlstr };
		// Matches on url alone, so every row for this URL receives the same completed size.
		mContext.getContentResolver().update(DBContentprovider.URI_DOWNLOAD_INFO,
				values, selection, selectionArgs);
	}

	/**
	 * @功能描述 获取音频文件的下载状态
	 */
	private int getDownloadState(String url) {
		// Stays 0 when no story row has this URL.
		int loadstate = 0;
		String[] column = { "load_state" };
		String selection = "story_mp3Url=?";
		String[] selectionArgs = { url };
		final Cursor c = mContext.getContentResolver().query(DBContentprovider.URI_STORY,
				column, selection, selectionArgs, null);
		if (c.moveToFirst()) {
			loadstate = c.getInt(0);
		}
		c.close();
		return loadstate;
	}

	public void saveState(int loadstate, String url) {
		ContentValues values = new ContentValues();
		values.put("load_state", loadstate);
		String selection = "story_mp3Url=?";
		String[] selectionArgs = { url };
		mContext.getContentResolver().update(DBContentprovider.URI_STORY, values,
				selection, selectionArgs);
	}

	public int getState(String url) {

		return getDownloadState(url);
	}

	// 删除该URL的下载信息
	public void delete(String url) {
		String selection = "url=?";
		String[] selectionArgs = { url };
		mContext.getContentResolver().delete(DBContentprovider.URI_DOWNLOAD_INFO,
				selection, selectionArgs);
	}

	// 暂停
	public void pause() {
		state = PAUSE;
		if(myThread!=null){
			// Besides setting PAUSE, the interrupt targets a blocked thread; the loop itself stops
			// on the state check.
			myThread.interrupt();
			myThread = null;
		}
	}

	// 重置下载状态
	public void reset() {
		// Changes only the in-memory state and leaves the stored progress rows untouched.
		state = INIT;
	}
}
