package cn.talsarel.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Adds a new file to the media store: connects to the media scanner on scanFile, scans the file
 * and disconnects when the scan is done.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection mConnection;
	private String mPath;
	private String mMimeType;

	public MediaScanner(Context context) {
		mConnection = new MediaScannerConnection(context.getApplicationContext(), this);
	}

	public void scanFile(String path, String mimeType) {
		mPath = path;
		mMimeType = mimeType;
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath, mMimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mConnection.disconnect();
	}
}
