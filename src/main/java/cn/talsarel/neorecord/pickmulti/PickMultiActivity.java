/*
 * Lets the user pick images and lists them in a vertical root layout. onClick starts
 * ImageListActivity with a PICK intent for request 1. onActivityResult then adds one ImageView per
 * returned image to the end of mRootView, in order.
 */
package cn.talsarel.neorecord.pickmulti;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.talsarel.neorecord.ImageListActivity;
import cn.talsarel.yiqian.R;

import java.util.ArrayList;

public class PickMultiActivity extends Activity implements View.OnClickListener {
	LinearLayout mRootView;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mRootView = (LinearLayout) findViewById(R.id.root);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks add nothing.
		if (resultCode != RESULT_OK) return;
		// Request 2 returns a Uri list in EXTRA_STREAM. Request 1, which onClick sends, returns
		// file paths under "pics".
		if (requestCode == 2) {
			// Every element must be a Uri; otherwise the cast throws ClassCastException, which is
			// reported by a toast.
			ArrayList<Parcelable> list = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			try {
				for (Object obj : list) {

					Uri imgUri = (Uri) obj;
					ImageView img = new ImageView(this);
					img.setImageURI(imgUri);
					// Inserting at index getChildCount() appends the view after the existing
					// children.
					mRootView.addView(img, mRootView.getChildCount());
				}
			} catch (OutOfMemoryError e) {
				// The toast ends the loop early; images added before the error stay on screen.
				Toast.makeText(this, "图片太大，内存溢出", Toast.LENGTH_SHORT).show();
				return;
			} catch (ClassCastException e) {
				Toast.makeText(this, "返回的不是图片Uri列表", Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (requestCode == 1) {
	        ArrayList<String> list = data.getStringArrayListExtra("pics");
			try {
                for (String temp : list) {
                    ImageView img = new ImageView(this);
                    // The file is decoded at full size with no sampling, so large images can raise
                    // the OutOfMemoryError handled below; if the file cannot be decoded,
                    // decodeFile returns null and the ImageView stays empty.
                    Bitmap bm = BitmapFactory.decodeFile(temp);
                    img.setImageBitmap(bm);
                    mRootView.addView(img, mRootView.getChildCount());
                }
			} catch (OutOfMemoryError e) {
				Toast.makeText(this, "图片太大，内存溢出", Toast.LENGTH_SHORT).show();
				return;
			} catch (ClassCastException e) {
				Toast.makeText(this, "返回的不是图片Uri列表", Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The image MIME type goes along with the request to the picker.
		Intent intent = new Intent("android.intent.action.PICK");
		// The explicit class routes the pick to ImageListActivity whatever the action string.
		intent.setClass(this, ImageListActivity.class);
		intent.setType("image/*");
        startActivityForResult(intent, 1);
	}
}
