/*
 * Lists the signed-in user's records that still have unsent content, and lets the user send one,
 * send all, or delete one through NetServiceHelper. InitAsyncTask queries the record and file
 * tables off the main thread. It builds a MatrixCursor of display rows and a map of each record's
 * pending files, then swaps the cursor into ItemAdapter. Taps and the send-all button post
 * messages to MsgHandler, which rebuilds a Record from the cursor row and hands it to upload().
 * The uploadingRecord map is shared by the task, the adapter and the handler, and sends and
 * deletes need the service bound.
 */
package cn.talsarel.neorecord;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.beans.Record;
import cn.talsarel.neorecord.beans.RecordFile;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FailRecordActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener{

	private ListView mList;
	private MatrixCursor cursor;
	/**
	 * Pending files per local record id, filled by getRecordSize only when a record has at least
	 * one file row with server_side_id -1; a record without such rows has no entry, so the lookup
	 * yields null and upload() substitutes an empty list.
	 */
	private HashMap<Integer, ArrayList<RecordFile>> files = new HashMap<Integer, ArrayList<RecordFile>>();
	private ItemAdapter adapter;
	private ImageButton mRightBtn;
	private ImageButton mLeftBtn;
	private TextView mTitle;
	private ProgressBar mProgressBar;
	private Dialog dialog;
	/**
	 * Local record id to sending flag: the task writes false for status -1 and true for status -2,
	 * and upload() writes true; isUpping treats a missing key as false.
	 */
	private HashMap<Integer, Boolean> uploadingRecord = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> deletingRecord = new HashMap<Integer, Boolean>();
	private MsgHandler handler;
	private boolean mBound = false;
	private NetServiceHelper mServiceHelper = NetServiceHelper.get();
	private SharedPreferences sharedPref;//设置
	private SharedPreferences sharePreferences;//用户信息
	/**
	 * Row layout for both MatrixCursors: _id is the 1-based position in the list, not a database
	 * id; size is a byte estimate; serverId is the record's server_side_id; localId is the
	 * record's database _id.
	 */
	private String []columnNames = new String[]{"_id","title","size","time","serverId","localId"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fail_record_list);
		init();
	}

	private void init(){
		mList = (ListView)findViewById(R.id.list);

		mRightBtn = (ImageButton)findViewById(R.id.btn_right);
		mLeftBtn = (ImageButton)findViewById(R.id.btn_left);
		mTitle = (TextView)findViewById(R.id.title);
		mProgressBar = (ProgressBar)findViewById(R.id.prog_bar);

		mLeftBtn.setBackgroundResource(R.drawable.ic_back);
		mRightBtn.setBackgroundResource(R.drawable.ic_general_with_text);

		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);

		mRightBtn.setVisibility(View.GONE);
		mTitle.setText(R.string.s_send_list);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		mList.setDivider(null);
		mList.setDividerHeight(0);

		// Empty placeholder, so code that reads the cursor before the first load sees zero rows.
		cursor = new MatrixCursor(columnNames);

		sharePreferences = getSharedPreferences("NeoBaby",Context.MODE_PRIVATE);

		mList.setOnItemClickListener(this);

		registerForContextMenu(mList);

		// The handler is assigned after execute, yet is ready in time: onPostExecute, and any
		// bindView that posts to the handler, run later on this main thread after init returns.
		new InitAsyncTask().execute();
		handler = new MsgHandler();

		// Dismissed by onPostExecute when the list load finishes.
		dialog = ProgressDialog.show(this, "", 
				getString(R.string.s_getting_list), true);

		dialog.setCancelable(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Binds only when not already bound; the bind result becomes mBound, which gates delete and
	 * MsgHandler, and onStop resets it.
	 */
	protected void onResume() {
		super.onResume();
		if(!mBound){
			Intent service = new Intent(this, NetService.class);
			mBound = bindService(service, mServiceHelper, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(cursor != null && !cursor.isClosed()&&cursor.moveToPosition(position)){
			ItemAdapter.ViewHolder viewHolder = (ItemAdapter.ViewHolder) view.getTag();
			// A null tag means bindView drew the warning icon, so the record is not sending; the
			// message's what is the row's 1-based _id, which MsgHandler turns back into a position
			// with what-1.
			if(viewHolder.upState.getTag() == null){
				int recordId = cursor.getInt(cursor.getColumnIndex("localId"));
				handler.obtainMessage(cursor.getInt(0), files.get(recordId)).sendToTarget();
			}else{
				Toast.makeText(this, R.string.sending_record, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Cursor cursor = adapter.getCursor();
		if(cursor != null && !cursor.isClosed()){
			// The menu position indexes the adapter's cursor, the same cursor onPostExecute
			// assigned to the field.
			cursor.moveToPosition(info.position);
			switch(item.getItemId()){
			case R.id.delete_record:
				int recordId = cursor.getInt(cursor.getColumnIndex("localId"));
				// A sending record cannot be deleted, and a repeated delete of the same record
				// only shows a toast; the service receives the server id as a string plus the
				// local id.
				if(isUpping(recordId)){
					Toast.makeText(this, R.string.sending_this_record, Toast.LENGTH_SHORT).show();
				}else if(!isDeleting(recordId)){
					if(mBound){
						mServiceHelper.deleteRecordByID(cursor.getString(cursor.getColumnIndex("serverId")),FailRecordActivity.this,recordId);
						deletingRecord.put(recordId, true);
					}
				}else{
					Toast.makeText(this, R.string.deleting_this_record, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.fail_record_context_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mBound){
			// unbindService throws IllegalArgumentException when the connection is not registered;
			// it is logged and mBound is still cleared so onResume binds again.
			try{
			unbindService(mServiceHelper);
			}catch(IllegalArgumentException e){
				Log.i("NeoBaby", "unbind service");
			}
			mBound = false;
		}
	}

	public void fresh(){
		new InitAsyncTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
				obtainMsgs();
			break;
		}
	}

	/**
	 * Posts one message per row in list order, each carrying that record's pending file list;
	 * MsgHandler skips rows already sending, and the progress bar then replaces the send-all
	 * button.
	 */
	private void obtainMsgs(){
		if(cursor == null || cursor.isClosed())
			return;
		cursor.moveToPosition(-1);
		while(cursor.moveToNext()){
			int recordId = cursor.getInt(cursor.getColumnIndex("localId"));
			handler.obtainMessage(cursor.getInt(cursor.getColumnIndex("_id")), files.get(recordId)).sendToTarget();
		}
		showProgress(true);
	}

	class ItemAdapter extends CursorAdapter{
		LayoutInflater flater = FailRecordActivity.this.getLayoutInflater();
		public ItemAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = flater.inflate(R.layout.fail_record_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView)view.findViewById(R.id.text_abstact);
			viewHolder.size = (TextView)view.findViewById(R.id.text_record_size);
			viewHolder.time = (TextView)view.findViewById(R.id.text_record_time);
			viewHolder.upState = (ImageView)view.findViewById(R.id.img_up_state);

			view.setTag(viewHolder);
			return view;
		}

		class ViewHolder{
			private TextView title;
			private TextView size;
			private TextView time;
			private ImageView upState;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			// Bytes to whole kilobytes by integer division, e.g. 4101 bytes shows as 4kb.
			int size = (int) (cursor.getLong(cursor.getColumnIndex("size"))/1024);
			String content = cursor.getString(cursor.getColumnIndex("title"));
			int c = content.length();
			// Shows at most the first five characters: a 7-character title loses its last two, a
			// 3-character title is shown whole.
			viewHolder.title.setText(content.substring(0, c>5?5:c));
			viewHolder.size.setText(size+"kb");
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			viewHolder.time.setText(Utils.alertTime(time));

			int recordId = cursor.getInt(cursor.getColumnIndex("localId"));
			// The resource id stored as the tag is what onItemClick checks to refuse a second
			// send; the animation start is posted 50 ms later rather than called during binding.
			if(isUpping(recordId)){
				viewHolder.upState.setImageResource(R.drawable.stat_record_up);
				final AnimationDrawable animation = (AnimationDrawable)viewHolder.upState.getDrawable();
				viewHolder.upState.setTag(R.drawable.stat_record_up);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						animation.start();
					}
				}, 50);
			}else{
				viewHolder.upState.setImageResource(R.drawable.more_up_warning);
				viewHolder.upState.setTag(null);
			}
		}

	}

	class InitAsyncTask extends AsyncTask<String, Integer, Integer>{

		private MatrixCursor mCursor = new MatrixCursor(columnNames);
		@Override
		protected void onPostExecute(Integer result) {
			Log.i("NeoBaby", " onPostExecute");
			// The newly built cursor replaces the shared one; changeCursor closes the previous
			// cursor, and the first run creates the adapter instead.
			cursor = mCursor;
			if(adapter!=null){
				adapter.changeCursor(cursor);
			}else{
				adapter = new ItemAdapter(FailRecordActivity.this, mCursor);
			}
			mList.setAdapter(adapter);

			startManagingCursor(cursor);
			
			// With no rows the send-all button and progress bar are both hidden; otherwise the
			// button is shown and the progress bar hidden, which also clears a send-all in
			// progress.
			if(cursor.getCount() < 1){
				mRightBtn.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
			}else{
				mRightBtn.setVisibility(View.VISIBLE);
				showProgress(false);
			}
			dialog.dismiss();
		}

		@Override
		protected Integer doInBackground(String... params) {

			Uri uri = DBContentprovider.URI_RECORD;
			String[] projection = {"_id","content","record_time","server_side_id"};
			// Only records of the id stored under "user-id" are read, user_id=-1 when none is
			// stored, in record_time order, so display ids follow record age.
			String selection = "user_id="+sharePreferences.getLong("user-id", -1);
			Cursor mRecordCursor = getContentResolver().query(uri, projection, selection, null, "record_time");
			int i=1;
			while(mRecordCursor.moveToNext()){
				int recordId = mRecordCursor.getInt(0);
				// Only status -1 (not sending) and -2 (sending) add a row, numbered by i from 1;
				// any other value, such as 0 for a record on the server with no existing unsent
				// file, adds nothing.
				int status = (int) isLocalRecord(recordId);
				switch(status){
				case -1:
					initObj(i, recordId);
					++i;
					uploadingRecord.put(recordId, false);
					break;
				case -2:
					initObj(i, recordId);
					++i;
					uploadingRecord.put(recordId, true);
					break;
				}
				
			}
			mRecordCursor.close();
			return null;
		}
		
		/**
		 * Slot 0 receives the 1-based display index; if getCursorObj finds no record row it
		 * returns null and no row is added.
		 */
		private void initObj(int id,int recordId){
			Object[] obj = getCursorObj(recordId);
			if(obj != null){
				obj[0] = id;
				mCursor.addRow(obj);
			}
		}
		
		private Object[] getCursorObj(int recordId){
			Object[] os = null;
			Uri uri = DBContentprovider.URI_RECORD;
			String[] projection = {"_id","content","record_time","server_side_id"};
			String selection = "_id="+recordId;
			Cursor mRecordCursor = getContentResolver().query(uri, projection, selection, null, null);
			if(mRecordCursor.moveToNext()){
				os = new Object[6];
				long rServerId = mRecordCursor.getLong(mRecordCursor.getColumnIndex("server_side_id"));
				String content = mRecordCursor.getString(mRecordCursor.getColumnIndex("content"));
				os[1] = content;
				// Size is the bytes of the record's existing -1 files plus half the content's
				// character count, e.g. one 4096-byte file and 10 characters give 4101;
				// getRecordSize also fills the files map as a side effect.
				os[2] = getRecordSize(mRecordCursor.getInt(0)) + (content.toCharArray().length)/2;
				os[3] = mRecordCursor.getString(mRecordCursor.getColumnIndex("record_time"));
				os[4] = rServerId;
				os[5] = recordId;
			}
			mRecordCursor.close();
			return os;
		}

		private long getRecordSize(int recordId){
			String[] projection = {"file_path","_id"};
			// Only files with server_side_id -1 are counted and listed, so files already marked -2
			// by upload() are left out, as are paths missing on disk.
			String selection = "server_side_id=-1 AND record_id="+recordId;
			Uri uri = DBContentprovider.URI_FILE;
			Cursor mFileCursor = getContentResolver().query(uri, projection, selection, null, "_id");
			long size = 0;
			if(mFileCursor.getCount() > 0){
				ArrayList<RecordFile> imgs = new ArrayList<RecordFile>();
				while(mFileCursor.moveToNext()){
					String path = mFileCursor.getString(0);
					File file = new File(path);
					if(file != null && file.exists()){
						size += getFielSize(path);
						RecordFile img = new RecordFile();
						img.setFilePath(path);
						img.setId(mFileCursor.getInt(1));
						imgs.add(img);
					}
				}
				// Stored only when the query returned rows; the list is empty if none of the paths
				// exist.
				files.put(recordId, imgs);
			}
			mFileCursor.close();
			return size;
		}
		
		/**
		 * Status of a record: its own server_side_id when that is not positive, otherwise the
		 * value isLocalFile gives for its files, so a record already on the server is still listed
		 * while one of its files is unsent.
		 */
		private long isLocalRecord(int recordId){
			long serverId = 0;
			Uri uri = DBContentprovider.URI_RECORD;
			String[] projection = {"server_side_id"};
			String selection = "_id="+recordId;
			Cursor mRecordCursor = getContentResolver().query(uri, projection, selection, null, null);
			if(mRecordCursor.moveToNext()){
				serverId = mRecordCursor.getLong(0);
				if(serverId > 0){
					mRecordCursor.close();
					return isLocalFile(recordId);
				}
			}
			mRecordCursor.close();
			return serverId;
		}
		
		/**
		 * 
		 * @param recordId
		 * @return 第一个存在的未上传文件的 server_side_id，没有则返回 0
		 */
		private long isLocalFile(int recordId){
			long serverId = 0;
			Uri uri = DBContentprovider.URI_FILE;
			String[] projection = {"file_path","server_side_id"};
			// Only files with a negative server_side_id are read; the first whose path exists
			// gives the result, and 0 means none exists on disk.
			String selection = "server_side_id <0 " +" AND record_id="+recordId;
			Cursor mFileCursor = getContentResolver().query(uri, projection, selection, null, "_id");
			while(mFileCursor.moveToNext()){
				String path = mFileCursor.getString(0);
				File file = new File(path);
				if(file != null && file.exists()){
					serverId = mFileCursor.getLong(1);
					if(serverId < 0)
						break;
				}
			}
			mFileCursor.close();
			return serverId;
		}
	}

	/**
	 * The record is flagged as sending and redrawn before the service call, so its row shows the
	 * animated icon and further taps are refused; a null record, which MsgHandler passes for rows
	 * already sending, does nothing.
	 */
	private void upload(Record record,ArrayList<RecordFile> files){
		if(files == null) files = new ArrayList<RecordFile>();
		if(record != null){
			if(Utils.isConnected(this)){
					uploadingRecord.put(record.getId(), true);
					adapter.notifyDataSetChanged();
					// A server id other than -1, positive for rows listed because of an unsent
					// file, means the record is on the server: its files are marked -2 and sent
					// with saveRecordFile. Otherwise the record row is marked -2 and saveRecord
					// sends it with its files. The -2 marks make the next InitAsyncTask run list
					// the row as sending.
					if(record.getServerId() != -1){
						for(RecordFile file:files){
							file.setServerId(-2);
							ContentValues values = new ContentValues();
							values.put("server_side_id", -2);
							String where = "_id="+file.getId();
							Uri uri = DBContentprovider.URI_FILE;
							getContentResolver().update(uri, values, where, null);
						}
						mServiceHelper.saveRecordFile(record.getId(),record.getServerId(),files, this);
					}else{
						record.setServerId(-2);
						ContentValues values = new ContentValues();
						values.put("server_side_id", -2);
						String where = "_id="+record.getId();
						Uri uri = DBContentprovider.URI_RECORD;
						getContentResolver().update(uri, values, where, null);
						mServiceHelper.saveRecord(record,files,this);
					}
				}else{
					// Offline, nothing is flagged or marked, and the progress bar shown by
					// send-all is hidden again.
					Utils.showToast(this, getString(R.string.s_net_disable));
					showProgress(false);
			}
		}
	}

	private boolean isUpping(int recordId){
		return uploadingRecord.containsKey(recordId)?uploadingRecord.get(recordId):false;
	}

	private boolean isDeleting(int recordId){
		return deletingRecord.containsKey(recordId)?deletingRecord.get(recordId):false;
	}

	/**
	 * Returns the file's length, unless MediaStore has the path as an image with a thumbnail and
	 * "upload_quality" (default "2") is "2" or "3"; then the MINI_KIND or MICRO_KIND thumbnail is
	 * saved beside the thumbnail path with ".png" appended, measured and deleted. Any other
	 * quality keeps the original length.
	 */
	private long getFielSize(String filePath){
		File file = new File(filePath);
		long size = file.length();
		String quality = sharedPref.getString("upload_quality", "2");
		String []projection = new String[]{"_id"};
		// The LIKE pattern matches any image whose path begins with filePath.
		Cursor  cs = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, " _data like ?", new String[]{filePath+"%"}, null);
		if(cs.moveToNext()){
			Cursor cursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Thumbnails.DATA},
					MediaStore.Images.Thumbnails.IMAGE_ID +"=?", new String[]{cs.getInt(0)+""},null);
			if(cursor.moveToNext()){
				Bitmap bitmap = null;
				String data = cursor.getString(0);
				file = null;
				if(quality.equals("2")){
					bitmap=MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),cs.getInt(0), MediaStore.Images.Thumbnails.MINI_KIND, null);
					file = Utils.saveBitmap(bitmap, data+".png");
					if(file != null)
						size = file.length();
				}else if(quality.equals("3")){
					bitmap=MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),cs.getInt(0), MediaStore.Images.Thumbnails.MICRO_KIND, null);
					file = Utils.saveBitmap(bitmap, data+".png");
					if(file != null)
						size = file.length();
				}
				if(file != null)
					file.delete();
			}
			cursor.close();
		}
		cs.close();
		return size;
	}

	/**
	 * Rebuilds the list like fresh(), first showing the send-failure toast when showToast is true.
	 */
	public void refresh(boolean showToast){
		if(showToast)
			Toast.makeText(this, R.string.s_send_fail, Toast.LENGTH_SHORT).show();
		new InitAsyncTask().execute();
	}

	private void showProgress(boolean show){
		mProgressBar.setVisibility(show?View.VISIBLE:View.GONE);
		mRightBtn.setVisibility(show?View.GONE:View.VISIBLE);
	}

	/**
	 * msg.what is a row's 1-based _id and msg.obj that record's file list; nothing happens while
	 * unbound, and a missing or already-sending row reaches upload() as a null record, which it
	 * ignores.
	 */
	class MsgHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mBound){
				Record record = null;
				if(cursor != null && !cursor.isClosed()){
					if(cursor.moveToPosition(msg.what-1)){
						int recordId = cursor.getInt(cursor.getColumnIndex("localId"));
						if(!isUpping(recordId)){
							record = new Record();
							record.setRecordTime(cursor.getLong(cursor.getColumnIndex("time")));
							record.setId(recordId);
							record.setContent(cursor.getString(cursor.getColumnIndex("title")));
							record.setServerId(cursor.getLong(cursor.getColumnIndex("serverId")));
						}
					}
					upload(record, (ArrayList<RecordFile>)msg.obj);
				}
			}
		}
	}
}
