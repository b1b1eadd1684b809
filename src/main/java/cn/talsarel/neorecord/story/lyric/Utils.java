/*
 * Both public readers open a stream and hand it to read. Any IOException from opening or reading
 * becomes a printed trace and a null result.
 */
package cn.talsarel.neorecord.story.lyric;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * 按指定编码读取 assets 或存储卡上的文本文件，失败返回 null
 */
public class Utils {

	public static String readAssetFile(AssetManager am, String fileName, Charset charset) {
		try {
			return read(am.open(fileName), charset);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String readSDFile(String path, Charset charset) {
		try {
			return read(new FileInputStream(path), charset);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String read(InputStream in, Charset charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			// Closed in finally, so a failed read still releases the stream.
			in.close();
		}
		// Decoding once, after all bytes are read, keeps a multi-byte character whole even when it
		// straddles two 1024-byte chunks.
		return new String(out.toByteArray(), charset);
	}
}
