/*
 * Returns the server URI stored for a record's sound file, uploading the local file first when no
 * URI is stored yet. getServerSoundURI queries the file row through the content provider and reads
 * the file with fileToBytes. It passes the bytes to uploadSound, which builds the POST with
 * getHttpPost and write. It then parses the response as JSON and saves the "resource" value back
 * into the same row. uploadSound is synchronized on the class, so uploads made through it run one
 * at a time.
 */
package cn.talsarel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.CustomHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PostSoundsUtils {

	private Context context;

	public PostSoundsUtils(Context context) {
		this.context = context;
	}

	/**
	 * Returns the stored server URI of the record's sound file, uploading the
	 * local file first if it has none yet.
	 */
	public String getServerSoundURI(long record_id) {
		String[] projection = new String[] { "file_path", "server_uri" };
		String selection = "record_id=? AND type=?";
		String[] selectionArgs = new String[] { String.valueOf(record_id),
				"sound" };

		Cursor cursor = context.getContentResolver().query(
				DBContentprovider.URI_FILE, projection, selection,
				selectionArgs, null);
		String sounds_uri = null;
		// Only the first matching row is read; with no match the method returns null.
		if (cursor.moveToNext()) {
			String file_path = cursor.getString(0);
			String server_uri = cursor.getString(1);
			if (!TextUtils.isEmpty(file_path)) {
				// A stored server URI is returned as is, so the file is uploaded only once per
				// row.
				if (!TextUtils.isEmpty(server_uri)) {
					sounds_uri = server_uri;
				} else {
					File file = new File(file_path);
					if (file.exists()) {
						String json;
						try {
							byte[] bytes = fileToBytes(file);
							// uploadSound returns null for any non-200 status or caught exception.
							Object entity = uploadSound(file_path, bytes);
							json = (entity != null) ? EntityUtils.toString((HttpEntity) entity)
									: null;
							JSONObject Jobject = new JSONObject(json);
							if (Jobject != null) {
								if (Jobject.getBoolean("success")) {
									// The update reuses the query's selection, so it targets the
									// same record_id and "sound" row, and the next call returns
									// the stored URI.
									sounds_uri = Jobject.getString("resource");
									ContentValues values = new ContentValues();
									values.put("server_uri", sounds_uri);
									context.getContentResolver().update(
											DBContentprovider.URI_FILE,
											values,
											selection,
											new String[] {
													String.valueOf(record_id),
													"sound" });
								} else {
									Jobject.getString("reason");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Exceptions are caught inside the branches, so the cursor is still closed here after a
		// failed upload.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return sounds_uri;
	}

	/**
	 * Copies the file in 1024-byte reads; if reading fails, it returns whatever bytes were
	 * collected, possibly an empty array.
	 */
	public static byte[] fileToBytes(File imgPath) {
		ByteArrayOutputStream by = new ByteArrayOutputStream(1000);
		try {
			InputStream in = new FileInputStream(imgPath);
			int len = 0;
			byte[] b = new byte[1024];
			while ((len = in.read(b)) != -1) {
				by.write(b, 0, len);
			}
			in.close();
			by.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return by.toByteArray();
	}

	/**
	 * Yields the response entity only when the status is 200, and null otherwise.
	 */
	public synchronized static Object uploadSound(String file_path, byte[] bytes) {
		HttpEntity he = null;
		try {
			HttpClient httpClient = CustomHttpClient.getHttpClient();
			HttpPost post = getHttpPost(file_path);
			write(post, bytes);
			HttpResponse response = httpClient.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				he = response.getEntity();
			} else {
				Log.e("xxxx", "网络请求错误码 ：" + statusCode);
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CustomHttpClient.closeExpiredConnections();
		}
		return he;
	}

	private static void write(HttpPost httpPost, byte[] bytes) {
		httpPost.setEntity(new ByteArrayEntity(bytes));
	}

	private static HttpPost getHttpPost(String file_path) {
		final HttpPost post = new HttpPost(Config.soundPath);
		// The content-disposition value is the path's MD5 plus its extension from the last dot, so
		// "/sdcard/a.amr" gives the hash followed by ".amr".
		post.setHeader("Accept", "audio/*");
		post.setHeader("content-disposition", MD5.getMD5(file_path)
				+ file_path.substring(file_path.lastIndexOf(".")));
		return post;
	}

}
