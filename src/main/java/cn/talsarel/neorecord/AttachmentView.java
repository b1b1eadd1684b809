/*
 * A framed thumbnail with a delete button, built from the pic_attach layout. The caller sets the
 * image with setPic and stores the file path as the view's tag. Tapping delete hides the view and
 * drops the path from a hosting list or grid activity. Tapping the picture opens the file in an
 * image viewer.
 */
package cn.talsarel.neorecord;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;

public class AttachmentView extends FrameLayout implements View.OnClickListener {

	private ImageView image;
	private ImageButton btnDelete;

	public AttachmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AttachmentView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Every constructor calls this, so the layout is inflated into this frame and both children
	 * send their clicks to onClick.
	 */
	private void init(Context context) {
		inflate(context, R.layout.pic_attach, this);
		image = (ImageView) findViewById(R.id.pic);
		image.setOnClickListener(this);
		btnDelete = (ImageButton) findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(this);
	}

	public void setPic(int imgResId) {
		image.setImageResource(imgResId);
	}

	public void setPic(Bitmap bitmap) {
		image.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_delete) {
			// Deleting only hides the view. The path is also dropped from the host's list when the
			// context is an ImageListActivity or ImageGridActivity; other hosts keep it.
			setVisibility(View.GONE);
			String path = (String) getTag();
			if (path != null) {
				if (getContext() instanceof ImageListActivity) {
					((ImageListActivity) getContext()).removePath(path);
				} else if (getContext() instanceof ImageGridActivity) {
					((ImageGridActivity) getContext()).removePath(path);
				}
			}
		} else if (v.getId() == R.id.pic) {
            Utils.showToast(getContext(), "查看照片");

            Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
            // The tag must be the file path string. The file is sent as image/png with a VIEW
            // intent, which leaves the choice of viewer to the system.
            String path = (String) getTag();
            intent.setDataAndType(Uri.fromFile(new File(path)), "image/png");

            getContext().startActivity(intent);
		}
	}
}
