package cn.talsarel.neorecord.camera;

import cn.talsarel.utils.Config;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Takes one picture with the device camera and hands back its JPEG file. The "key" extra says who
 * asks: 0 the slideshow settings (the file goes into the slideshow folder), 1 a new note, 2 the
 * baby icon (both into the image folder). Keys 0 and 1 get the path as a one-item "pics" list,
 * key 2 as "path".
 */
public class Camera extends Activity implements SurfaceHolder.Callback, View.OnClickListener,
		android.hardware.Camera.PictureCallback {

	private android.hardware.Camera mCamera;
	private int mKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		mKey = getIntent().getIntExtra("key", 1);
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		findViewById(R.id.shutter_button).setOnClickListener(this);
	}

	/**
	 * The camera is held only while the screen is in front. The preview starts once the surface
	 * exists.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			mCamera = android.hardware.Camera.open();
		} catch (RuntimeException e) {
			Utils.showToast(this, getString(R.string.cannot_connect_camera));
			finish();
			return;
		}
		// The screen is portrait, so the picture is marked as turned by 90 degrees.
		android.hardware.Camera.Parameters params = mCamera.getParameters();
		params.setRotation(90);
		mCamera.setParameters(params);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(Config.LOG_TAG, "camera preview failed", e);
		}
		mCamera.setDisplayOrientation(90);
		mCamera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onClick(View v) {
		// One picture per visit: the shutter stays disabled until the screen closes.
		v.setEnabled(false);
		mCamera.takePicture(null, null, this);
	}

	@Override
	public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
		String dir = mKey == 0 ? Utils.getPowerpointPhotosImageDir() : Utils.getImageDir();
		new File(dir).mkdirs();
		String path = dir + "/" + new SimpleDateFormat(getString(R.string.image_file_name_format))
				.format(new Date()) + ".jpg";
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
		} catch (IOException e) {
			Log.e(Config.LOG_TAG, "cannot save picture " + path, e);
			Utils.showToast(this, "保存照片失败");
			finish();
			return;
		}
		Intent intent = new Intent();
		if (mKey == 2) {
			intent.putExtra("path", path);
		} else {
			ArrayList<String> pics = new ArrayList<String>();
			pics.add(path);
			intent.putStringArrayListExtra("pics", pics);
		}
		setResult(RESULT_OK, intent);
		finish();
	}
}
