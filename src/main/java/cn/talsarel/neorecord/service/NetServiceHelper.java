/*
 * Hands network requests from UI code to a bound NetService through one shared instance, which
 * also acts as the ServiceConnection that receives the service. onServiceConnected takes the
 * service out of its LocalBinder. Until then every forwarding method only logs and drops the
 * request, with no queueing or retry. The one exception is bgService: a call made before binding
 * is remembered in isDoBgTask and run once the connection arrives.
 */
package cn.talsarel.neorecord.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import cn.talsarel.neorecord.beans.Children;
import cn.talsarel.neorecord.beans.Record;
import cn.talsarel.neorecord.beans.RecordFile;

import java.util.ArrayList;

import org.json.JSONException;

public class NetServiceHelper implements ServiceConnection {

	
	/**
	 * Created eagerly when the class loads; with the constructor private, get() always returns
	 * this same object.
	 */
	private static NetServiceHelper sInstance = new NetServiceHelper();
	
	private NetService mService;
	
	/**
	 * False only while a bgService request is waiting for the binding. It starts true, so a
	 * connection made without a prior request starts nothing.
	 */
	private boolean isDoBgTask = true;
	
	private NetServiceHelper(){
	}
	
	public static NetServiceHelper get(){
		return sInstance;
	}
	/**
	 * When bound, this starts the work now and clears any pending state. When unbound, it marks
	 * the request pending so onServiceConnected can replay it.
	 */
	public void bgService(){
		  if(mService!=null){
		  mService.bgService();
		  isDoBgTask = true;
		  }else{
			  isDoBgTask = false;
		  }
		}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		 // The cast holds only for the in-process NetService binder; any other IBinder type throws
		 // ClassCastException here.
		 NetService.LocalBinder binder = (NetService.LocalBinder) service;   
		 mService = binder.getService();
		 // Replays a request made before binding; because mService is now set, bgService also
		 // resets the flag to true.
		 if(!isDoBgTask){
			 bgService();
		 }
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}
	
	public void login(String username,String pwd,Context activity){
		// On the unbound path the request is simply lost after this log line, and every forwarder
		// below follows the same pattern.
		if(mService!=null){
			mService.login(username, pwd,activity);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void getAllMeasureValue(Context mContext,int after,int iconMap){
		if(mService!=null){
			mService.getAllMeasureValue(mContext,after,iconMap);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	/**
	 * A JSONException can only come from the service call; the unbound path never throws.
	 */
	public void updateChildMsg(Children mChild,Context mContext) throws JSONException {
		if(mService!=null){
			mService.updateChildMsg(mChild,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void saveRecord(Record record,ArrayList<RecordFile> datas,Context mContext){
		if(mService!=null){
			mService.saveRecord(record,datas,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void getAllRecord(Context mContext,String start,String end,byte type){
		if(mService!=null){
			mService.getAllRecord(mContext,start,end,type);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void uploadPhoto(String mUri,Context mContext){
		if(mService!=null){
			mService.uploadPhoto(mUri,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	/**
	 * True means only that the request was handed to the service, not that a photo was obtained.
	 */
	public boolean getHeadPhoto(Context mContext){
		boolean result = false;
		if(mService!= null){
			mService.getHeadPhoto(mContext);
			result = true;
		}else{
			Log.i("NeoBaby","bind service failed");
		}
		return result;
	}
	
	public void deleteRecordByID(String id,Context mContext,int position){
		if(mService!=null){
			mService.deleteRecordByID(id,mContext,position);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void alertRecordByID(String ids,Context mContext,int position){
		if(mService!=null){
			mService.alertRecordByID(ids,mContext,position);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void register(String usrname,String pswd,Context mContext){
		if(mService!=null){
			mService.register(usrname,pswd,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void sendFeedback(String json,Context mContext){
		if(mService!=null){
			mService.sendFeedback(json,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}

	/**
	 * Overloaded with the String form below; this one passes an int version code, the other a URI
	 * string.
	 */
	public void getUdVersion(int versionCode,Context mContext){
		if(mService!=null){
			mService.getUdVersion(versionCode,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
		 
	}
	
	public void getUdVersion(String mUri,Context mContext){
		if(mService!=null){
			mService.getUdVersion(mUri,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void getTaskByType(byte type,long day,byte direction,
			Context mContext){
		if(mService!=null){
			mService.getTaskByType(type,day,direction,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	/**
	 * 通过任务ID获取任务
	 */
	public void getTask(long id,boolean detailed,boolean defaultIfNull,
			Context mContext){
		if(mService!=null){
			mService.getTask(id,detailed,defaultIfNull,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void getLastTask(long postponedId,byte direction,Context mContext){
		if(mService!=null){
			mService.getLastTask(postponedId,direction,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}

	public void alertTaskById(long id,Context mContext,byte type){
		if(mService!=null){
			mService.alertTaskById(id,mContext,type);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void sentPhotoWall(Context mContext){
		if(mService!=null){
			mService.sentPhotoWall(mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void getPwd(String email,Context mContext){
		if(mService!=null){
			mService.getPwd(email,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void getTasks(Context mContext){
		if(mService!=null){
			mService.getTasks(mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	
	public void saveRecordFile(int localId, long serverID,
			ArrayList<RecordFile> mFile, Context mContext) {
		if (mService != null) {
			mService.saveRecordFile(localId, serverID, mFile, mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}

	public void alertPwd(String pwd,Context mContext) {
		if (mService != null) {
			mService.alertPwd(pwd,mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}

	private void saveMeasureValue(int id, int Type, int value, String time,
			Context mContext) {
		if (mService != null) {
			mService.saveMeasureValue(id, Type, value, time, mContext);
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}
	/**
	 * Forwards to the service's updateTaskStatus.
	 */
	public void upDateStatues(){
		if(mService!=null){
			mService.updateTaskStatus();
		}else{
			Log.i("NeoBaby","bind service failed");
		}
	}

}
