/*
 * Shows one saved record. Its time and text come from the record row whose _id arrives as the
 * "recordId" extra, and its picture paths come from the "imgs" extra. The pictures appear in a
 * small gallery with a strip of marks for the selected one, and a tap switches to a full-screen
 * gallery that shares the same ImageAdapter and pics list. If a local file is missing,
 * FileInputAysnTask downloads the pictures, stores their paths in the file table, and
 * notifyAdapter reloads pics. NetService is bound in onStart so that deleteRecord can go through
 * NetServiceHelper.
 */
package cn.talsarel.neorecord;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.QQWrapper;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.neorecord.net.WeiboTask;
import cn.talsarel.neorecord.net.WeiboWrapper;
import cn.talsarel.neorecord.processors.RecordProcessor;
import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.ImageUtils;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class RecordDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener ,AdapterView.OnItemSelectedListener{

	/**
	 * Holds the result of bindService from onStart; deleteRecord does nothing while it is false,
	 * and onStop clears it so the next onStart binds again.
	 */
	private boolean mBound = false;
	private NetServiceHelper mServiceHelper = NetServiceHelper.get();;
	private Button deleteBtn;
	private Button mBtnToWeibo;
	private Button mBtnToQWeibo;
	private Gallery gallery;
	/**
	 * Full-width gallery shown in place of allLayout after a thumbnail tap; onItemClick tells it
	 * apart from gallery only by the tags set in setupDate.
	 */
	private Gallery fullImage;
	private View allLayout;
	private LinearLayout mLyPics;
	private ImageAdapter adapter;
	private AsyncImageLoader asyncImageLoader;
 	/**
 	 * Server-side id of the record, read in initView; getFileInput downloads only when it is above
 	 * 0, and deleteRecord sends it as a string.
 	 */
 	private long serverID;
	
	public Dialog dialog;
	private TextView mTileText;
	public ListView list;

	private TextView time;
	private TextView content;
	private View picLayout;
 	
	/**
	 * Row _id of the record in the local table; it selects the record's file rows and is returned
	 * to the caller as "recordId".
	 */
	private int localID;
	 
	SharedPreferences sharedPreferences;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_detail);
		mTileText = (TextView) findViewById(R.id.title);
		mTileText.setText(R.string.record_detail);
		
		// The loader must exist before setupDate, because initView can build an ImageAdapter whose
		// getView calls it.
		asyncImageLoader = new AsyncImageLoader(this);
 		setupDate(); 
 		
 	}
	
	/**
	 * Must run after setContentView: it looks up every view, tags the two galleries, wires the
	 * listeners and then fills the screen through initView.
	 */
	private void setupDate(){
		ImageButton btnLeft = (ImageButton) findViewById(R.id.btn_left);
		ImageButton btnRight = (ImageButton) findViewById(R.id.btn_right);
		TextView view = (TextView) findViewById(R.id.title);
		
		sharedPreferences = getSharedPreferences("NeoBaby", 0);
		
		picLayout=findViewById(R.id.pic_layout);
		
		time = (TextView) findViewById(R.id.time);
		gallery = (Gallery) findViewById(R.id.gallery);
		content=(TextView) findViewById(R.id.content);
		deleteBtn=(Button) findViewById(R.id.deleteBtn);
		
		mBtnToWeibo = (Button)findViewById(R.id.sync_to_weibo);
		mBtnToQWeibo = (Button)findViewById(R.id.sync_to_qweibo);
 		
		fullImage=(Gallery) findViewById(R.id.full_image);
		allLayout=findViewById(R.id.allLayout);
		mLyPics = (LinearLayout)findViewById(R.id.ly_pic_count);
		gallery.setTag("gallery");
		fullImage.setTag("fullImage");
		
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		mBtnToWeibo.setOnClickListener(this);
		mBtnToQWeibo.setOnClickListener(this);
		gallery.setOnItemClickListener(this);
		gallery.setOnItemSelectedListener(this);
		fullImage.setOnItemClickListener(this);
		
		initView();
	}

	/**
	 * Without a "recordId" extra, recordID stays 0 and nothing is queried, so the views stay
	 * empty. With one, the first matching row fills time and text. pics comes from the extras and
	 * not from the database, and a null or empty list hides the picture area.
	 */
	private void initView(){
		long recordID = 0;
		Intent intent = getIntent();
		Bundle extras = null;
		if(intent != null){
			extras = intent.getExtras();
		}
		if (extras != null) {
			recordID = extras.getLong("recordId");
			String []projection = new String[]{"_id","content","record_time","server_side_id"};
			Cursor cursor = this.getContentResolver().query(DBContentprovider.URI_RECORD, projection, "_id=?",new String[]{String.valueOf(recordID)}, null);
			// Hands the cursor to the activity to manage, which is why it is not closed here.
			startManagingCursor(cursor);
	        if(cursor.moveToNext()){
	        	time.setText(Utils.alertTime(cursor.getLong(cursor.getColumnIndex("record_time"))));
	        	String cont=cursor.getString(cursor.getColumnIndex("content"));
	        	content.setText(cont);
	        	pics = extras.getStringArrayList("imgs");
	        	
	        	if (pics == null || pics.size() < 1) {
	        		picLayout.setVisibility(View.GONE);
	        	}else{
	        		showPics(pics);
	        	}
	        	
	        	serverID=cursor.getLong(cursor.getColumnIndex("server_side_id"));
	        	// Column 0 is _id, the first entry of the projection.
	        	localID=cursor.getInt(0);
	        }
		}
	}
	
	/**
	 * Needs a non-empty list, because pics.get(0) becomes the image attached to shares. Adds one
	 * equal-weight mark per picture to mLyPics: the first uses note_line_point and the rest use
	 * note_line_bg, so 3 pictures give one point followed by two plain marks.
	 */
	private void showPics(ArrayList<String> pics){
		picLayout.setVisibility(View.VISIBLE);	
		
		adapter = new ImageAdapter(this,pics,ImageAdapter.SHOW_IMG_WRAP);
		gallery.setAdapter(adapter);
		
		firstImgPath=pics.get(0);
		
		for(int i=0;i<pics.size();i++){
			ImageView img=new ImageView(this);
			ViewGroup.LayoutParams params=new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			img.setLayoutParams(params);
			if(i==0){
				img.setBackgroundResource(R.drawable.note_line_point);
			}else{
				img.setBackgroundResource(R.drawable.note_line_bg);
			}
			mLyPics.addView(img);
		}
		
	}
	
	@Override
	protected void onStop() {
 		// Unbinds only when onStart's bind succeeded.
 		if (mBound) {
			Intent service = new Intent(this, NetService.class);
			this.getApplicationContext().bindService(service, mServiceHelper,BIND_AUTO_CREATE);
			this.getApplicationContext().unbindService(mServiceHelper);
			mBound = false;
		}
		super.onStop();
	}

	/**
	 * Binds through the application context and keeps bindService's boolean result in mBound.
	 */
	protected void onStart() {
		super.onStart();
		if (!mBound) {
			Intent service = new Intent(this, NetService.class);
			mBound = this.getApplicationContext().bindService(service,mServiceHelper,BIND_AUTO_CREATE);
		}
		
	}

	/**
	 * The back button sets RESULT_OK. The intent carries pics and the local id only when
	 * isNeedNotify was set by a stored download.
	 */
	public void onClick(View v) {
		if(v.getId()==R.id.btn_left){
			Intent intent = new Intent();   
			if(isNeedNotify){
				intent.putStringArrayListExtra("imgs", pics);
				intent.putExtra("recordId", (long) localID);
			}
 	        setResult(RESULT_OK, intent);
	        finish();
		}else if(v.getId()==R.id.btn_right){
			// Opens NewNoteActivity on top of this screen without finishing it.
			Intent intent = new Intent(this, NewNoteActivity.class);
            startActivity(intent);
			
		}else if(v.getId()==R.id.deleteBtn){
			deleteRecord();
		}else if (v.getId() == R.id.sync_to_weibo){
			sendToWeibo();
		}else if(v.getId() == R.id.sync_to_qweibo){
			sendToQWeibo();
		}
		else if(v.getId()==R.id.gallery){
			managerGallery();
		}
	}

	/**
	 * Switches to full-screen mode in the same way as the gallery branch of onItemClick, but
	 * without the missing-file check.
	 */
	private void managerGallery() {
		allLayout.setVisibility(View.GONE);
		fullImage.setVisibility(View.VISIBLE);
		adapter.setType(ImageAdapter.SHOW_IMG_FULL);
		fullImage.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows a progress dialog in the public dialog field and passes both ids and this activity to
	 * NetServiceHelper, but only while the service is bound.
	 */
	private void deleteRecord(){
		if(mBound){
			dialog = ProgressDialog.show(this,"",getString(R.string.deleting_this_record), true);
			mServiceHelper.deleteRecordByID(String.valueOf(serverID), this,localID);
		}
		
	}
	
	/**
	 * Both galleries share one adapter, so a mode switch sets its type, reattaches it to the
	 * gallery being shown and notifies it. getView applies the type only to ImageViews it creates.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String tag=(String) parent.getTag();
		if(tag.equals("gallery")){
			fullImage.setVisibility(View.VISIBLE);
			allLayout.setVisibility(View.GONE);
			adapter.setType(ImageAdapter.SHOW_IMG_FULL);
			fullImage.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			// Once in full-screen mode, a missing or zero-length local file starts a download of
			// the record's pictures.
			if(picsNotExists()){
				getFileInput();
			}
		}else if(tag.equals("fullImage")){
			fullImage.setVisibility(View.GONE);
			allLayout.setVisibility(View.VISIBLE);
			adapter.setType(ImageAdapter.SHOW_IMG_WRAP);
			gallery.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}		
	}

	
	
	/**
	 * Collects, ordered by _id, the server ids of this record's file rows that have one
	 * (server_side_id > 0). It then starts FileInputAysnTask with them behind a cancelable
	 * progress dialog. Nothing happens when the record has no server id or none of its files do.
	 */
	private void getFileInput(){
		if (serverID > 0) {
			Uri uri = DBContentprovider.URI_FILE;
			String[] projection = { "server_side_id" };
			String selection = " "
					+ "server_side_id"
					+ " >0 "
					+ " AND "
					+ "record_id"
					+ "=" + localID;

			Cursor cursor = getContentResolver().query(uri, projection, selection, null,
					"_id");
			ArrayList<Long> serverIDs = new ArrayList<Long>();
			while (cursor.moveToNext()) {
				serverIDs.add(cursor.getLong(0));
			}
			cursor.close();
			if(serverIDs.size() >0){
				dialog = ProgressDialog.show(this,"","正在获取照片...", true);
				dialog.setCancelable(true);
 					// execute takes varargs of the task's Long type, so the list is copied into a
 					// Long array.
 					Long[] ids = new Long[serverIDs.size()];
					for(int i =0 ; i < ids.length ;i++){
						ids[i] = serverIDs.get(i);
					}
 				new FileInputAysnTask().execute(ids);			
				
			}
			  
		}
	}
	
	/**
	 * In the background, handles the ids in order. For id 42 it adds the segment
	 * "filter/images/42" to Config.rootPath, sets the "tocken" query to the stored token, lets
	 * RecordProcessor fetch the file, and then stores the returned path.
	 */
	class FileInputAysnTask extends AsyncTask<Long, Integer, String> {
		RecordProcessor processor = new RecordProcessor(RecordDetailActivity.this);
		@Override
		protected String doInBackground(Long... params) {
			for(long id:params){
				String tocken = getTocken();
				if (tocken == null)
					break;
				String fileUri = UriUtils.addSegement("filter/images/"+id,
						Config.rootPath);
				fileUri = UriUtils.addQuery("tocken", tocken, fileUri);
				String path = processor.getFileInput(fileUri);
				upDate(path ,id);
			}
			return null;
		}

		/**
		 * A null path means that download failed and leaves the table untouched. A non-null path
		 * is written to file_path of the row with that server id and sets isNeedNotify.
		 */
		private void upDate(String path,long serverID) {
			if (path != null) {
				isNeedNotify = true;
				ContentValues values = new ContentValues();
				values.put("file_path", path);
				Uri uri = DBContentprovider.URI_FILE;
				String where = " " + "server_side_id" + "="
						+ serverID;
				getContentResolver().update(uri, values, where, null);
			}
		}
		
		/**
		 * Runs on the UI thread. If isNeedNotify is set by this run or an earlier one, the
		 * pictures are reloaded; otherwise the failure toast appears. The dialog is dismissed if
		 * it is still showing.
		 */
		@Override
		protected void onPostExecute(String result) {
			if(isNeedNotify){
				notifyAdapter();
			}else{
				Utils.showToast(getApplicationContext(), "获取图片失败");
					
			}
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}
	
	
	
	/**
	 * Skips empty entries and returns true at the first path whose file is absent or zero bytes.
	 * For example, ["", "/a.jpg"] with /a.jpg missing gives true, while ["", ""] gives false.
	 */
	private boolean picsNotExists() {
 		for(String pic : pics){
			if(pic.equals(""))
				continue;
 			File file = new File(pic);
			if(!file.exists() || file.length() == 0){
				return true;
			}
		}
		return false;
	}

	/**
	 * Back in full-screen mode only leaves that mode and consumes the key. Back in normal mode
	 * sets the same result as the back button, finishes, and still passes the key to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(fullImage.isShown()){
				fullImage.setVisibility(View.GONE);
				allLayout.setVisibility(View.VISIBLE);
				return true;
			}else{
				Intent intent = new Intent();   
				if(isNeedNotify){
					intent.putStringArrayListExtra("imgs", pics);
					intent.putExtra("recordId", (long) localID);
				}
	 	        setResult(RESULT_OK, intent);
	 	        finish();	
			}
		
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set once any downloaded path is stored and never cleared; it decides whether the result
	 * intent carries pics and recordId.
	 */
	boolean isNeedNotify = false;
	
	/**
	 * Keeps the marks in step with the small gallery: after the loop every child uses
	 * note_line_bg, and the child at position ends with note_line_point. It needs one mark per
	 * adapter position.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
 
		mLyPics.getChildAt(position).setBackgroundResource(R.drawable.note_line_point);
		
		for(int i=0;i<mLyPics.getChildCount();i++){
			mLyPics.getChildAt(i).setBackgroundResource(R.drawable.note_line_bg);
		}
		mLyPics.getChildAt(position).setBackgroundResource(R.drawable.note_line_point);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Picture paths that ImageAdapter holds by reference. Empty entries become the loading image
	 * in loadImageFromUrl and are skipped by picsNotExists.
	 */
	private ArrayList<String> pics = new ArrayList<String>();
	/**
	 * Set only by showPics from the extras; it stays null without pictures and notifyAdapter does
	 * not change it.
	 */
	private String firstImgPath;
	
	/**
	 * Runs only when WeiboWrapper reports a bound account. It posts the shown text and the first
	 * picture path through MyWeiboTask and disables the button until that task's onPostExecute
	 * enables it again.
	 */
	private void sendToWeibo(){
		if(WeiboWrapper.getInstance(this).isBound()){
			String info = content.getText().toString();
			new MyWeiboTask(this).execute(new String[]{info,firstImgPath});
			mBtnToWeibo.setClickable(false);
		} else {
			Utils.showToast(this, "未绑定新浪微博");
		}
		
	}
	
	/**
	 * Same bound check against QQWrapper, but the send goes through its static sendToQweibo and
	 * the button is not locked.
	 */
	private void sendToQWeibo(){
		if(QQWrapper.getInstance(this).isBound()){
			QQWrapper.sendToQweibo(this, content.getText().toString(),firstImgPath);
		}else{
			Utils.showToast(this, "未绑定腾讯微博");
 		}
	}
	
	
	/**
	 * Reads every file_path of this record in provider order and puts them into the shared list.
	 * It then reattaches the adapter, with the matching type, to whichever gallery is visible.
	 */
	private void notifyAdapter(){
		Uri uri = DBContentprovider.URI_FILE;
		String[] projection = { "file_path" };
		String selection = "record_id" + "=" + localID;
		Cursor cursor = getContentResolver().query(uri, projection, selection, null, null);
		ArrayList<String> pics = new ArrayList<String>();
		while(cursor.moveToNext()){
			pics.add(cursor.getString(0));
		}
		cursor.close();
		
		// the adapter holds this.pics, so its contents are replaced in place
		this.pics.clear();
		this.pics.addAll(pics);
		
		if(fullImage.getVisibility()==View.VISIBLE){
			adapter.setType(ImageAdapter.SHOW_IMG_FULL);
			fullImage.setAdapter(adapter);
			adapter.notifyDataSetChanged();
	 	}else{
	 		adapter.setType(ImageAdapter.SHOW_IMG_WRAP);
	 		gallery.setAdapter(adapter);
	 		adapter.notifyDataSetChanged();
	 	}
 		
	}

	 /**
	  * Builds ImageViews for a list of paths. In full mode a view is display-wide with natural
	  * height; in wrap mode it is a card of width w and height 3w/4 over note_bg, so a 480-pixel
	  * display gives 480×360.
	  */
	 public class ImageAdapter extends BaseAdapter {  
	        
	        public final static byte SHOW_IMG_FULL=0;  
		    public final static byte SHOW_IMG_WRAP=1; 
	        
		    private byte type;
		    public void setType(byte type){
	        	this.type=type;
	        }
	  
	        private Context mContext;  
	        
	        private ArrayList<String> bitmap = new  ArrayList<String>();  
	        
	        public ImageAdapter(Context context,ArrayList<String> imagePaths,byte type) {  
	            mContext = context;  
	            this.type=type;
	            bitmap=imagePaths;
	            
	             
	        }  
	        
	        public int getCount() {  
	            return bitmap.size();  
	        }  
	  
	        /**
	         * Items are identified only by position; getItem returns the index, not the path.
	         */
	        public Object getItem(int position) {  
	            return position;
	        }  
	  
	        public long getItemId(int position) {  
	            return position;  
	        }  
	  
	        public View getView(final int position, View convertView, final ViewGroup parent) {  
	            final int picWidth=getWindowManager().getDefaultDisplay().getWidth(); 
	            ImageView imageView;
	            // Size and scale are set only on a newly created view, so a recycled view keeps
	            // the size of the mode it was created in.
	            if (convertView == null) {  
	                imageView = new ImageView(mContext);  
	                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	                if(type==SHOW_IMG_FULL){
	                	imageView.setLayoutParams(new Gallery.LayoutParams(picWidth ,Gallery.LayoutParams.WRAP_CONTENT));
	                }else{
	                	imageView.setLayoutParams(new Gallery.LayoutParams(picWidth , picWidth*3/4));
	                	imageView.setBackgroundResource(R.drawable.note_bg);
                	}
	                Log.i("NeoBaby", "run in getView");
	            } else {  
	                imageView = (ImageView) convertView;  
	            }  
	            
 	            // The trimmed path is both the cache key and the view tag that the callback uses
 	            // to find this view again.
 	            final String uri=bitmap.get(position).trim();  
 	            imageView.setTag(uri);
	            
	            // A cached drawable is returned at once. Otherwise the result is null, ic_pic_d is
	            // shown, and the posted callback later finds the view by tag. If that view has
	            // since been tagged with another path, the lookup misses and the image is not set.
	            Drawable d = asyncImageLoader.loadDrawable(uri,
	                    new ImageCallback(){
						@Override
						public void imageLoaded(Drawable d, String uri) {
							Log.i("NeoBaby", "run in onImageLoad");
							ImageView imageView = (ImageView) parent.findViewWithTag(uri);
							if(imageView != null){
								imageView.setImageDrawable(d);
							}else{
								Log.i("NeoBaby", "run in onImageLoad but uri is null");
							}
						}
	                });
	           
	            if(d == null)
	            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pic_d));
	            else
	            	imageView.setImageDrawable(d);
	           
	            return imageView;  
	        }  
	  
	 
	 }

	 /**
	  * Returns the stored "tocken" preference, or an empty string when none is saved.
	  */
	 protected String getTocken() {
		return sharedPreferences.getString("tocken", "");
		 
	}
	 
	/**
	 * Adds only one step to WeiboTask: it enables the share button again after super.onPostExecute
	 * has run.
	 */
	private class MyWeiboTask extends WeiboTask{
	    
		public MyWeiboTask(BaseActivity activity) {
	        super(activity);
	    }

  
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        mBtnToWeibo.setClickable(true);
	    }
	    
	}

	/**
	 * Caches drawables per path behind soft references, so the runtime may clear an entry; that
	 * path is then decoded again on its next request.
	 */
	private class AsyncImageLoader {
		private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
		private Context mContext;
		
		public AsyncImageLoader(Context context){
			mContext = context;
		}
		
		/**
		 * Decodes on the calling thread and caches the result. It delivers the result through a
		 * Handler on that thread's looper, so the callback runs after getView returns, and for
		 * anything not already cached it returns null.
		 */
		public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
			if (imageCache.containsKey(imageUrl)) {
				SoftReference<Drawable> softReference = imageCache.get(imageUrl);
				Drawable drawable = softReference.get();
				if (drawable != null) {
					return drawable;
				}
			}
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
				}
			};
			Drawable drawable = loadImageFromUrl(imageUrl);
			imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
			handler.obtainMessage(0, drawable).sendToTarget();
			return null;
		}

		// 从本地文件加载图片，路径为空时返回占位图
		public Drawable loadImageFromUrl(String uri) {
			Drawable drawable = null;
			Resources res = mContext.getResources();
			if(uri.equals("")){
				drawable = res.getDrawable(R.drawable.loading);
			}else{
				Bitmap bm = null; 
 				File file = new File(uri);
				if(file.exists()){
	 				
					// Sizes are in whole kilobytes: a file of 21,000 bytes gives 20 and is decoded
					// directly, while one of 21,504 bytes gives 21 and first tries the MediaStore
					// thumbnail, then ImageUtils' scaled loader.
					if(file.length()/1024 > 20){
						bm = getBitmap(uri);
						if(bm == null){
 							bm =  ImageUtils.loadScaledBitmap(mContext, uri);
 						}
 					}else{
 						bm = BitmapFactory.decodeFile(uri);
					}
 					
 					// A file that exists but decodes to nothing gets the same load_failed image as
 					// a missing file.
 					if(bm == null){
 						drawable = res.getDrawable(R.drawable.load_failed);
 					}else{
						
 						drawable = new BitmapDrawable(res, bm);
 					}
				}else{
					drawable = res.getDrawable(R.drawable.load_failed);	
				}
			}
			return drawable;
		}
		
		/**
		 * Finds the MediaStore row whose DATA column equals the path exactly and returns its
		 * MINI_KIND thumbnail; a path with no such row gives null.
		 */
		private Bitmap getBitmap(String path){
			Bitmap bp = null;
			String []proj={ 
		            		MediaStore.Images.Media._ID,
	 	                	MediaStore.Images.Media.DATA,
			};
			Cursor icursor = mContext.getContentResolver().query(
		             MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		             proj,  " " + MediaStore.Images.Media.DATA + "  =?",
		             new String[]{path}, null); 
			
	  			 if(icursor.moveToNext()){
	  				 int id = icursor.getInt(0);
	  				bp = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null );
				 }
	  		    icursor.close();
	  			
			 return bp;
		}
	}
	
	/**
	 * Receives a drawable together with the path it was requested for, on the thread whose looper
	 * the loader's Handler uses.
	 */
	private interface ImageCallback {
		void imageLoaded(Drawable d,String uri);
	}
}
