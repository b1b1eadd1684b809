/*
 * Shows one photo as a square thumbnail tile inside the photo_item layout, or shows an add
 * placeholder instead. setPicPath reads a cached thumbnail from a .thumbnail folder beside the
 * image, or makes and saves one, then rotates it by the EXIF orientation and centre-crops it. When
 * the file is missing, setPicResouce treats the path as a drawable id and arms the flag. Clicking
 * an armed image opens a three-button dialog that starts Camera or ImageListActivity for a result
 * in the hosting Activity. The delete button detaches the tile from its parent and deletes the
 * file.
 */
package cn.talsarel.neorecord.photowall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.talsarel.neorecord.camera.Camera;
import cn.talsarel.neorecord.camera.ImageManager;
import cn.talsarel.neorecord.camera.Util;
import cn.talsarel.neorecord.ImageListActivity;
import cn.talsarel.neorecord.powerpoint.SlideshowSettingActivity;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.ImageUtils;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;

public class PhotoThumbView extends FrameLayout implements View.OnClickListener {
    private String mPicPath;
    private ImageView mImageView;
    private ImageButton mBtnDelete;
    /**
     * Kept for the dialog and the intents; onClick casts it to Activity, so the view must be
     * created with an Activity context.
     */
    private Context context;
    @SuppressWarnings("unused")
    private AlertDialog.Builder builder;
    /**
     * Assigned only by setDialog; the dialog-button branches of onClick dismiss it, so they rely
     * on setDialog having run first.
     */
    private AlertDialog alertDialog;
    /**
     * Request codes for startActivityForResult; results arrive in the hosting Activity's
     * onActivityResult, not in this view.
     */
    private static final int SELECT_PHOTOS = 1;
    private static final int TAKE_PHOTOS = 2;
    private static final String POWERPOINT_TYPE = "key";
    /**
     * True only after setPicResouce has shown the placeholder; it decides whether clicking the
     * image opens the chooser dialog.
     */
    private boolean flag = false;
    
    public PhotoThumbView(Context context) {
        super(context);
        init(context);
    }

    public PhotoThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }   
    
    
    @Override
    public void onClick(View v) {
        String picPath = mPicPath;
        if (v.getId() == R.id.btn_delete) {
            // The file is deleted only when the tile has a parent, whatever that parent's type is.
            ViewParent parent = getParent();
            if (null != parent) {
                if (parent instanceof LinearLayout) {
                    ((LinearLayout)parent).removeView(this);
                } else if (parent instanceof GridView) {
                    ((SlideshowSettingActivity)getContext()).photos_list.remove(picPath);
                    ((GridView)parent).setAdapter(((GridView)parent).getAdapter());
                }
    
                File file = new File(picPath);
                // Missing paths and directories, such as a placeholder's numeric resource string,
                // skip deletion silently.
                if (file.exists() && file.isFile()) {
                    if (file.delete()) {
                        if (Config.isDebuging()) {
                            Log.d("NeoBaby", "删除文件成功: " + picPath);
                        }
                    } else {
                        Utils.showToast(getContext(), "删除文件失败: " + picPath);
                        Log.e("NeoBaby", "删除文件失败: " + picPath);
                    }
                }
            }
        } else if( v.getId() == R.id.pic) {
        	if(flag) {
        		setDialog();
        	}
        } else if(v.getId() == 0){
        	Intent intent = new Intent(context,Camera.class);
        	// The Camera activity receives the extra "key" with value 0.
        	intent.putExtra(POWERPOINT_TYPE,0);
        	((Activity) context).startActivityForResult(intent, TAKE_PHOTOS);
        	alertDialog.dismiss();
        } else if (v.getId() == 1) {
        	Intent intent = new Intent(context,ImageListActivity.class);
        	((Activity) context).startActivityForResult(intent, SELECT_PHOTOS);
        	alertDialog.dismiss();
        } else if (v.getId() == 2) {
        	alertDialog.dismiss();
        }
    }
    
    /**
     * Builds the chooser in code as a vertical column of three full-screen-width buttons, and
     * registers this view as their click listener.
     */
    private void setDialog() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        ll.setLayoutParams(params);
        ll.setOrientation(LinearLayout.VERTICAL);
        Button btn_camera = new Button(context);
        Button btn_photos = new Button(context);
        Button btn_delete = new Button(context);
        // These plain ids are what the last three branches of onClick compare against.
        btn_camera.setId(0);
        btn_photos.setId(1);
        btn_delete.setId(2);
        btn_camera.setGravity(Gravity.CENTER);
        btn_photos.setGravity(Gravity.CENTER);
        btn_photos.setGravity(Gravity.CENTER);
        btn_camera.setText("相机");
        btn_photos.setText("相册");
        btn_delete.setText("取消");
        ll.addView(btn_camera,params);
        ll.addView(btn_photos,params);
        ll.addView(btn_delete,params);
        builder = new AlertDialog.Builder(context);
        builder.setView(ll);
        alertDialog = builder.create();
        alertDialog.show();
        
        btn_camera.setOnClickListener(this);
        btn_photos.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
    }
    
    public void setPicPath(String picPath) {
    	flag = false;
        mPicPath = picPath;
        // getThumbnail returns null when the file does not exist.
        Bitmap bitmap = getThumbnail(picPath);
        if(bitmap == null){
        	// The path must then be a decimal drawable id such as "2130837504"; otherwise
        	// Integer.valueOf throws NumberFormatException.
        	setPicResouce(Integer.valueOf(picPath));
        } else {
	        int w = bitmap.getWidth();
	        int h = bitmap.getHeight();
	        // A centred square is cut from the longer side; for 400x300 the offset is (400-300)>>1
	        // = 50, so a 300x300 square starts at x=50.
	        if (w != h) {
	            Bitmap bmp;
	            if (w > h)
	                bmp = Bitmap.createBitmap(bitmap, (w - h) >> 1, 0, h, h);
	            else
	                bmp = Bitmap.createBitmap(bitmap, 0, (h - w) >> 1, w, w);
	            // The source can be recycled because the crop produced a separate bitmap that is
	            // still shown.
	            bitmap.recycle();
	            mImageView.setImageBitmap(bmp);
	        } else
	            mImageView.setImageBitmap(bitmap);
        }
    }
    
    public void setPicResouce(int id){
    	mImageView.setImageResource(id);
    	mImageView.setTag("add");
        // getBackground is dereferenced here, so the inflated image view must have a background.
        mImageView.getBackground().setAlpha(0);
        mBtnDelete.setVisibility(View.GONE);
        // This is always true, because the tag was set just above, so the placeholder always arms
        // the dialog.
        if(mImageView.getTag().equals("add")){
        	flag =true;
        }
    }
    
    private Bitmap getThumbnail(String picPath) {
        Bitmap bitmap = null;
        File file = new File(picPath);
        if (file.exists()) {
            // For /sd/a/p.jpg the thumbnail path is /sd/a/.thumbnail/p.jpg.
            String thumbDir = file.getParent() + "/.thumbnail";
            String fileName = file.getName();                                             
            String filePath = thumbDir + "/" + fileName;
            File thumbFile = new File(filePath);
            if (!thumbFile.exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The bounds-only decode fills outWidth and outHeight without allocating pixels;
                // these feed the sample size, computed with 75 as its third argument.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picPath, opts);
                int sampleSize = ImageUtils.computeSampleSize(opts.outWidth, opts.outHeight, 75);
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFile(picPath, opts);
                // The thumbnail is saved before rotation, so the EXIF rotation below is applied
                // again each time, for cached thumbnails too.
                Utils.saveBitmap(bitmap, filePath);
            } else {
                bitmap = BitmapFactory.decodeFile(filePath);
            }
            int degree = ImageManager.getExifOrientation(picPath);
            bitmap = Util.rotate(bitmap, degree);
        }
        return bitmap;
    }

    public String getPicPath() {
        return mPicPath;
    }
    
    /**
     * Shared by all three constructors; it inflates photo_item into this frame and wires both
     * clicks to onClick.
     */
    private void init(Context context) {
    	this.context = context;
        inflate(context, R.layout.photo_item, this);
        mImageView = (ImageView)findViewById(R.id.pic);
        mImageView.setOnClickListener(this);
        mBtnDelete = (ImageButton)findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(this);
    }

}
