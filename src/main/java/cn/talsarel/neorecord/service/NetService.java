/*
 * A bound Android service that gives activities one place to start network work and that runs a
 * background sync pass. Most public methods build one of the tasks classes, set its type code and
 * execute it with the caller's arguments. bgService is the sync entry point: it runs only once a
 * child with a birthday exists for the stored user id, then checks today's tasks, box status,
 * child info, records, weight values and the avatar in that order. Each of those reads local rows
 * through the content provider, using the "user-id" value from the "NeoBaby" preferences (-1 when
 * none is stored). It then hands each unsynced row to the matching upload method.
 */
package cn.talsarel.neorecord.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import cn.talsarel.neorecord.NewNoteActivity;
import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.beans.Children;
import cn.talsarel.neorecord.beans.Record;
import cn.talsarel.neorecord.beans.RecordFile;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.notif.NotifManager;
import cn.talsarel.neorecord.notif.SystemNotif;
import cn.talsarel.neorecord.tasks.AlterPwdAsyncTask;
import cn.talsarel.neorecord.tasks.DeleteRecordAysnTask;
import cn.talsarel.neorecord.tasks.GetHeadPhotoAsynTask;
import cn.talsarel.neorecord.tasks.GetMeasureTask;
import cn.talsarel.neorecord.tasks.GetPwdAysnTask;
import cn.talsarel.neorecord.tasks.GetRecordsTask;
import cn.talsarel.neorecord.tasks.RegisterAysTask;
import cn.talsarel.neorecord.tasks.SaveMeasureTask;
import cn.talsarel.neorecord.tasks.SaveRecordTask;
import cn.talsarel.neorecord.tasks.SendFeedbackAysnTask;
import cn.talsarel.neorecord.tasks.UpdataAsyTask;
import cn.talsarel.neorecord.tasks.UploadPhotoAysnTask;
import cn.talsarel.neorecord.tasks.VersionInfoAysnTask;
import cn.talsarel.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetService extends Service{
	public static final byte CANCEL_GET_RECORD = 0;
	public static final byte CANCEL_LOGIN = 0X02;
	public static final byte CANCEL_GET_IAMGE = 0X03;
	public static final byte CANCEL_REGISTER = 0X04;
	public static final byte CANCEL_SAVE_COMMENT = 0X05;
	public static final byte CANCEL_DELETE_RECORD = 0X06;
	/**
	 * One binder instance is shared by every client bind, so each client gets this same service
	 * object.
	 */
	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Lets a client in the same process cast the IBinder from onBind and call the service's public
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
		public NetService getService() {
			return NetService.this;
		}
	}

	@Override
	public void onCreate() {
		
	}
	
	/**
	 * Always throws a RuntimeException, so no caller can get a login result from here.
	 */
	public void login(String account,String password,Context mCtxt){
		throw new RuntimeException("NetService.login() disabled");
	}
	
	/**
	 * The JSON omits childName when the name is empty and address when it is null; getChildrenName
	 * must not be null, since equals is called on it. uploadMsg turns a null name into "" so that
	 * it is omitted here.
	 */
	public void updateChildMsg(Children child,Context context) throws JSONException{
		JSONObject mJsonObject = new JSONObject();
		mJsonObject.put("birthday", child.getBirthday());
		mJsonObject.put("sex", child.getSex());
		if (!child.getChildrenName().equals("")) {
			mJsonObject.put("childName", child.getChildrenName());
		}
		if (child.getAddress()!=null) {
			mJsonObject.put("address",child.getAddress());
		}
		mJsonObject.put("neckName", child.getNeckName());
		UpdataAsyTask mUpdataAsyTask = new UpdataAsyTask(context);
		mUpdataAsyTask.execute(mJsonObject.toString());
	}
	
	/**
	 * The task type is 0 only when the context is a NewNoteActivity; uploadRecord passes the
	 * application context, so background uploads always use type 1.
	 */
	public void saveRecord(Record record,ArrayList<RecordFile> mImgList,Context mCtxt){
		SaveRecordTask mTask = new SaveRecordTask(mCtxt);
		if (mCtxt instanceof NewNoteActivity) {
			mTask.setType(0);
		}else {
			mTask.setType(1);
		}
		mTask.execute(record,mImgList);
	}
	
	public void getAllMeasureValue(Context context,int last_data_id,int dataType){
		GetMeasureTask getMeasureTask = new GetMeasureTask(context);
		getMeasureTask.execute(last_data_id,dataType);
	}
	
	/**
	 * Returns hostId from the first child row whose childrenName matches, or null when nothing
	 * matches or the query gives no cursor.
	 */
	public String findChildByName(String name){
		ContentResolver resolver = getContentResolver();
		Uri uri =  Uri.parse("content://cn.talsarel.yiqian.provider/t_child");
		Cursor cursor = resolver.query(uri, null, "childrenName=?", new String[]{name}, null);
		String temp = null;
		if (cursor!=null) {
			if (cursor.moveToNext()) {
				temp = cursor.getString(cursor.getColumnIndex("hostId"));
			}
			cursor.close();
		}
		return temp;
	}
	
	/**
	 * The byte 'what' goes to the task as its type; the time and the direction string are its two
	 * execute arguments.
	 */
	public void getAllRecord(Context context , String last_record_time,String upDown,byte what){
		GetRecordsTask mGetRecordsTask = new GetRecordsTask(context);
		mGetRecordsTask.setType(what);
		mGetRecordsTask.execute(last_record_time,upDown);
	}
	
	/**
	 * Type 1 sends the single image at path; sentPhotoWall uses type 2 with no arguments.
	 */
	public void uploadPhoto(String path,Context context){
		UploadPhotoAysnTask mUploadPhotoAysnTask = new UploadPhotoAysnTask(context);
		mUploadPhotoAysnTask.setType((byte) 1);
		mUploadPhotoAysnTask.execute(path);
	}
	
	public void getHeadPhoto(Context context){
		GetHeadPhotoAsynTask mGetHeadPhotoAsynTask = new GetHeadPhotoAsynTask(context);
		mGetHeadPhotoAsynTask.execute();
	}
	
	/**
	 * The local flag travels as a string, so the task gets two string arguments.
	 */
	public void deleteRecordByID(String recordId,Context context,int local){
		DeleteRecordAysnTask deleteRecordAysnTask = new DeleteRecordAysnTask(context);
		deleteRecordAysnTask.execute(recordId,String.valueOf(local));
	}
	public void alertRecordByID(String recordId,Context context,int local){
	}
	public void register(String usrname,String pswd,Context context){
		RegisterAysTask registerAysTask = new RegisterAysTask(context);
		registerAysTask.execute(usrname,pswd);
	}
	
	public void sendFeedback(String context,Context ct){
		SendFeedbackAysnTask sendFeedbackAysnTask = new SendFeedbackAysnTask(ct);
		sendFeedbackAysnTask.execute(context);
	}
	
	/**
	 * Type 0 checks by version code, sent as a string; the overload below uses type 1 and passes a
	 * uri instead.
	 */
	public void getUdVersion(int versionCode,Context ct){
		VersionInfoAysnTask versionInfoAysnTask = new VersionInfoAysnTask(ct);
		versionInfoAysnTask.setType((byte) 0);
		versionInfoAysnTask.execute(String.valueOf(versionCode));
	}
	
	public void getUdVersion(String muri,Context ct){
		VersionInfoAysnTask versionInfoAysnTask = new VersionInfoAysnTask(ct);
		versionInfoAysnTask.setType((byte) 1);
		versionInfoAysnTask.execute(muri);
	}
	
	public void getTaskByType(byte day,long server_id,byte firstChange_ID,Context context){
	}
	public void getTask(long server_id,boolean has_common,boolean has_img,Context context){
	}
	public void getLastTask(long local_id,byte type,Context context){
	}
	public void alertTaskById(long tid,Context context,byte recordType){
	}
	/**
	 * 上传照片墙
	 */
	public void sentPhotoWall(Context mCtxt){
		UploadPhotoAysnTask mUploadPhotoAysnTask = new UploadPhotoAysnTask(mCtxt);
		mUploadPhotoAysnTask.setType((byte) 2);
		mUploadPhotoAysnTask.execute();
	}
	public void getPwd(String email,Context mctx){
		GetPwdAysnTask getPwdTaskAysnTask = new GetPwdAysnTask(mctx);
		getPwdTaskAysnTask.execute(email);
	}
	
	public void getTasks(Context context){
	}
	
	/**
	 * Type 2 tells SaveRecordTask to upload only files for a record that already has a server id,
	 * as upLocalFile does.
	 */
	public void saveRecordFile(int id, long serId, ArrayList<RecordFile> imgs,Context mCtxt){
		SaveRecordTask mTask = new SaveRecordTask(mCtxt);
		mTask.setType(2);
		mTask.execute(id,serId,imgs);
	}
	
	public void alertPwd(String newPwd,Context context){
		AlterPwdAsyncTask alterPwdAsyncTask = new AlterPwdAsyncTask(context);
		alterPwdAsyncTask.execute(newPwd);
	}
	
	/**
	 * The hasInitChild guard means a user with no child birthday triggers no lookups, broadcasts
	 * or uploads at all.
	 */
	public void bgService(){
		if (hasInitChild()) {
			getToDayTasks();
			getBoxStatus();
			uploadMsg();
			uploadRecord();
			uploadMeasure();
			uploadAvatar();
		}
	}
	
	/**
	 * The status broadcast goes out only when needConnect finds today's box tasks stored locally.
	 */
	private void getBoxStatus() {
		if (!needConnect()) {
			ApplicationManager.get().sentBroadCast("cn.talsarel.neorecord.Status.Receiver", NetService.this);
		}
	}

	/**
	 * Returns false when any row with status 1 matches today's day of the year and the user. For
	 * example, on day 45 it matches rows with day=45. Those rows' task_type values are then given
	 * to ApplicationManager before the method returns, so the broadcast in getBoxStatus sees them.
	 */
	private boolean needConnect() {
		boolean needConnect = true;
		SharedPreferences mPreferences = getSharedPreferences("NeoBaby", MODE_PRIVATE);
		List<Integer> list = new ArrayList<Integer>();
		Uri boxStatus = DBContentprovider.URI_BOX_STATUS;
		String projects [] = {"task_type", "status", "day"};
		int day =  Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		long userId  = mPreferences.getLong("user-id", -1);
		String selection = "status =1  AND day =? AND user_id=?";
		String selectionArgs [] = {String.valueOf(day),String.valueOf(userId)};
		Cursor cursor = getContentResolver().query(boxStatus, projects, selection, selectionArgs, null);
		while (cursor.moveToNext()) {
			list.add(cursor.getInt(0));
		}
		if (cursor.getCount()>0) {
			needConnect = false;
			ApplicationManager.get().setmNewBoxTasks(list);
		}
		cursor.close();
		return needConnect;
	}
	
	/**
	 * When online and today's fetch is not flagged as done in preferences, it asks for tasks.
	 * Otherwise, offline or already fetched, it loads local notifications and broadcasts the
	 * result.
	 */
	private void getToDayTasks() {
		if (Utils.isConnected(this)&&!isGetTdTasksSuccess()) {
			getTasks(this);
		}else {
			findSystemNotif();
			findBoxIntents();
			findPushAds();
			ApplicationManager.get().sentBroadCast("cn.talsarel.neorecord.ToDayTasks.Receiver", NetService.this);
		}
	}
	
	private boolean isGetTdTasksSuccess() {
		return getSharedPreferences("NeoBaby", MODE_PRIVATE).getBoolean("get_today_task_success", false);
	}
	
	/**
	 * With no rows for the user, all three reminders are queued. Otherwise each row's age is found
	 * in whole days, e.g. last_time 16 days ago gives 16 > 15, so that reminder is added.
	 */
	private void findSystemNotif() {
		SharedPreferences mPreferences = getSharedPreferences("NeoBaby", MODE_PRIVATE);
		long userId = mPreferences.getLong("user-id", -1);
		Uri uri = DBContentprovider.URI_SYSTEM_TASK;
		String projects [] = {"task_type", "last_time"};
		String selection = "user_id =? ";
		String selectionArgs [] = {String.valueOf(userId)};
		Cursor cursor = getContentResolver().query(uri, projects, selection, selectionArgs, null);
		
		List<SystemNotif.Type> enums = new ArrayList<SystemNotif.Type>();
		long now = System.currentTimeMillis();
		long diffDay;
		if (cursor.getCount() <= 0) {
			enums.add(SystemNotif.Type.HEIGHT);
			enums.add(SystemNotif.Type.RECORD);
			enums.add(SystemNotif.Type.WEIGHT);
		}
		while (cursor.moveToNext()) {
			int type = cursor.getInt(0);
			long lastTime = cursor.getLong(1);
			// Integer division rounds down, so 15 days and 23 hours still counts as 15 and adds
			// nothing.
			diffDay = (now - lastTime)/86400000L;
			switch (type) {
			case -2:
				if (diffDay>15) {
					enums.add(SystemNotif.Type.HEIGHT);
				}
				break;
			case -3:
				if (diffDay>15) {
					enums.add(SystemNotif.Type.WEIGHT);
				}
				break;
			case -4:
				if (diffDay>15) {
					enums.add(SystemNotif.Type.RECORD);
				}
			default:
				break;
			}
		}
		cursor.close();
		if (enums.size()>0) {
			// The list is passed on only when not empty, so no notifs are set when every reminder
			// is recent.
			NotifManager.setSystemNotifs(enums);
		}
	}
	
	/**
	 * Selects tasks from the latest push whose day range covers the child's age in days.
	 */
	private void findBoxIntents() {
		List<Intent> list = new ArrayList<Intent>();
		ContentResolver resolver = getContentResolver();
		Uri uri = DBContentprovider.URI_TASK;
		String projects[] = {"_id", "task_name", "abstract", "task_type", "tags"};
		String selection = "push_time IN (SELECT MAX(push_time) FROM t_task WHERE push_time IS NOT NULL) AND begin_day<=?  AND end_day>=?";
		long todayTime = Utils.getCurrentChildren().getBirthday();
		// Age in days since the current child's birthday; e.g. a child born 100 days ago matches
		// rows with begin_day<=100 and end_day>=100.
		long diffDat = (new Date().getTime() -todayTime)/(86400000L);
		String selectionArgs[] = {String.valueOf(diffDat),String.valueOf(diffDat)};
		Cursor cursor = resolver.query(uri, projects, selection, selectionArgs, null);
		// Rows are only stepped through; no box intents are built from them
		while (cursor.moveToNext()) {
		}
		cursor.close();
		if (list.size()>0) {
			NotifManager.setBoxIntents(list);
		}
	}
	
	/**
	 * Collects every non-null notification content string and passes the list to NotifManager only
	 * if it is not empty.
	 */
	private void findPushAds() {
		List<String> list = new ArrayList<String>();
		ContentResolver resolver = getContentResolver();
		Uri uri = DBContentprovider.URI_NOTIF;
		String projects[] = {"content"};
		String selection = "content IS NOT NULL";
		Cursor cursor = resolver.query(uri, projects, selection, null, null);
		while (cursor.moveToNext()) {
			String push = cursor.getString(0);
			list.add(push);
		}
		cursor.close();

		if (list.size()>0) {
			NotifManager.setPushInfos(list);
		}
	}
	
	/**
	 * Only the first child row with an unsynced icon is uploaded on each pass.
	 */
	private void uploadAvatar() {
		SharedPreferences mPreferences = getSharedPreferences("NeoBaby", MODE_PRIVATE);
		String projection [] = {"icon_path"};
		long user_id = mPreferences.getLong("user-id", -1);
		String  selection = "icon_synced =0 AND+user_id=" + user_id;
		Uri uri = DBContentprovider.URI_CHILDREN;
		Cursor mCursor = getContentResolver().query(uri, projection, selection, null,null);
		if (mCursor.moveToNext()) {
			uploadPhoto(mCursor.getString(0), NetService.this);
		}
		mCursor.close();
	}
	
	/**
	 *  上传测量值
	 */
	private void uploadMeasure() {
		// Only weight rows with server_side_id -1 for the current child are sent, each with
		// dataType 1 and its local _id so the task can match the row.
		String projection [] = {"_id", "value", "record_time", "server_side_id"};
		String selection = "server_side_id=-1 AND child_id=" + Utils.getCurrentChildren().getId();
		Uri uri = DBContentprovider.URI_WEIGHT;
		Cursor mCursor = getContentResolver(). query(uri, projection, selection, null, null);
		while (mCursor.moveToNext()) {
			int value = mCursor.getInt(1);
			String recordTime = mCursor.getString(mCursor.getColumnIndex("record_time"));
			saveMeasureValue(value, 1, mCursor.getInt(0), recordTime,NetService.this);
		}
		mCursor.close();
	}
	
	/**
	 * 同步基本信息(小孩)
	 */
	private void uploadMsg() {
		// Only the first child row with info_synced=0 is sent on each pass; a JSONException while
		// building it is printed and skipped.
		SharedPreferences mPreferences = getSharedPreferences("NeoBaby", MODE_PRIVATE);
		String projection [] = {
				"_id",
				"neck_name",
				"child_name",
				"sex",
				"birthday",
				"address"};
		
		long user_id = mPreferences.getLong("user-id", -1);
		String  selection = "info_synced =0 AND+user_id=" + user_id;
		Uri  uri = DBContentprovider.URI_CHILDREN;
		Cursor mCursor = getContentResolver().query(uri, projection, selection, null,null);
		Children childre;
		if (mCursor.moveToNext()) {
			try {
				childre = new Children();
				childre.setBirthday(mCursor.getLong(mCursor.getColumnIndex("birthday")));
				childre.setSex((byte)mCursor.getInt(mCursor.getColumnIndex("sex")));
				String name = mCursor.getString(mCursor.getColumnIndex("child_name"));
				if (name == null) {
					childre.setChildrenName("");
				}else {
					childre.setChildrenName(name);
				}
				childre.setAddress(mCursor.getString(mCursor.getColumnIndex("address")));
				childre.setNeckName(mCursor.getString(mCursor.getColumnIndex("neck_name")));
				updateChildMsg(childre, NetService.this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mCursor.close();
	}
	
	/**
	 * Records upload only when the "wifi_auto_up" setting is on and the Wi-Fi radio is enabled;
	 * otherwise the "upping" flag is cleared in preferences.
	 */
	private void uploadRecord() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean wifiUpLoad = sharedPref.getBoolean("wifi_auto_up", false);
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		SharedPreferences mPreferences = getSharedPreferences("NeoBaby",MODE_PRIVATE);
		if (wifiUpLoad&&wm.isWifiEnabled()) {
			String projection[] = {"content","_id",
					"server_side_id","record_time"};
			long user_id = mPreferences.getLong("user-id", -1);
			// heights and weights are t_record rows too, sent by uploadMeasure
			String selection = "user_id="+user_id+" AND type!=? AND type!=?";
			Cursor cursor = getContentResolver().query(DBContentprovider.URI_RECORD,
					projection, selection, new String[] { Database.Record.DataType.HEIGHT, Database.Record.DataType.WEIGHT }, " _id ");
			// Rows come in _id order. A negative server id means the record is not yet on the
			// server, so the whole record is sent. Otherwise only its pending files are sent.
			while (cursor.moveToNext()) {
				long serverId = cursor.getLong(cursor.getColumnIndex("server_side_id"));
				if (serverId<0) {
					Record record = new Record();
					record.setContent(cursor.getString(0));
					ArrayList<RecordFile> images = new ArrayList<RecordFile>();
					int locla = cursor.getInt(cursor.getColumnIndex("_id"));
					record.setId(locla);
					record.setRecordTime(cursor.getLong(cursor.getColumnIndex("record_time")));
					// Server id -2 goes to the task along with an empty image list for the new
					// record.
					record.setServerId(-2);
					saveRecord(record, images,getApplicationContext());
				}else {
					upLocalFile(cursor.getInt(cursor.getColumnIndex("_id")),serverId);
				}
			}
			cursor.close();
		}else {
			SharedPreferences.Editor e = mPreferences.edit();
			e.putBoolean("upping", false);
			e.commit();
		}
	}
	
	/**
	 * Gathers files of the record that have no server id. A path that no longer exists on disk has
	 * its file row deleted instead of uploaded.
	 */
	private void upLocalFile(int local,long serverId){
		String projection[] =  {"file_path","_id"};
		String selection = "server_side_id<0 AND  record_id="+local;
		Cursor cursor = getContentResolver().query(DBContentprovider.URI_FILE, projection, selection, null, "_id");
		if (cursor.getCount()>0) {
			ArrayList<RecordFile> images = new ArrayList<RecordFile>();
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				File file = new File(path);
				if (file.exists()) {
					RecordFile img = new RecordFile();
					img.setFilePath(cursor.getString(0));
					img.setId(cursor.getInt(1));
					img.setServerId(-2);
					images.add(img);
				}else {
					getContentResolver().delete(DBContentprovider.URI_FILE,"_id="+
					cursor.getInt(cursor.getColumnIndex("_id")), null);
				}
			}
			// Runs whenever the query found rows, even if every file was missing and the list is
			// empty.
			saveRecordFile(local, serverId, images, getApplicationContext());
		}
		cursor.close();
	}
	
	/**
	 * True when the stored user has a child row with a birthday; bgService depends on this.
	 */
	private boolean hasInitChild() {
		boolean has= false;
		Uri uri = DBContentprovider.URI_CHILDREN;
		String projection[] = {"_id"};
		SharedPreferences mPreferences = getSharedPreferences("NeoBaby", MODE_PRIVATE);
		long user_id = mPreferences.getLong("user-id", -1);
		String selection = "user_id="+user_id+ " AND birthday IS NOT NULL";
		Cursor cursor = getContentResolver().query(uri, projection, selection, null, null);
		if (cursor.moveToNext()) {
			has = true;
			cursor.close();
		}else {
			cursor.close();
		}
		return has;
	}

	public void saveMeasureValue(int value,int dataType,int localId,String recordTime,Context context){
		SaveMeasureTask saveMeasureTask = new SaveMeasureTask(context);
		saveMeasureTask.setDataType(dataType);
		saveMeasureTask.setLocalId(localId);
		// The record time is set on the task only when given, so a null time leaves the task's own
		// default in place.
		if (recordTime!=null) {
			saveMeasureTask.setRecordTime(recordTime);
		}
		saveMeasureTask.execute(value);
	}

	/**
	 * Asks for tasks only while connected; offline calls do nothing.
	 */
	public void updateTaskStatus() {
		if (Utils.isConnected(this)) {
			getTasks(this);
		}
	}
}
