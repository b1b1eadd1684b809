/*
 * Checks for app updates and downloads the APK for MoreActivity. With type GET_INFO, the default,
 * it passes the version number to VersionProcessor, and a String result is taken as the download
 * URI and reported as -2, which opens the update dialog. With GET_SOFT it downloads the given URI
 * into the app root directory, publishing percent progress, and returns -13 with uri replaced by
 * the saved file path, which onPostExecute hands to MoreActivity.update. onPostExecute also
 * dismisses the progress dialog when shown and clears MoreActivity.isConnected.
 */
package cn.talsarel.neorecord.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cn.talsarel.neorecord.MoreActivity;
import cn.talsarel.neorecord.net.CustomHttpClient;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.neorecord.processors.VersionProcessor;
import cn.talsarel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class VersionInfoAysnTask extends AsyncTask<String, Integer, Integer>{
	
	/**
	 * GET_INFO equals the default field value 0, so a task without setType checks version info.
	 */
	public static final byte GET_INFO = 0x00;
	public static final byte GET_SOFT = 0x01;
	private WeakReference<Context> mContext;
	private VersionProcessor processor;
	/**
	 * Shared from background to UI thread: the download URI for -2, the saved file path for -13.
	 */
	private String uri;
	private byte type;
	

	public void setType(byte type) {
		this.type = type;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Receives 0 to 100 percentages from getLastVersion, or a fixed 90 when the length is
		// unknown.
		int progres = values[0];
		((MoreActivity)mContext.get()).setUpdateProgress(progres);
	}
	
	public VersionInfoAysnTask(Context context) {
		this.mContext = new WeakReference<Context>(context);
		processor = new VersionProcessor(context);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		

		// dismissDialog throws IllegalArgumentException when the dialog was never shown, so that
		// case is ignored.
		try {
			((MoreActivity) mContext.get()).dismissDialog(MoreActivity.DIALOG_UPDATE_PROGRESS);
		} catch (IllegalArgumentException e) {
			// 对话框未显示时忽略
		}

		switch (result) {
		// The processor reports 402 when the installed version is current.
		case 402:
			Toast.makeText(mContext.get(), "已是最新版本，无需更新", Toast.LENGTH_SHORT).show();
			break;
		case StatusCode.NET_UNUSABLE:
			Toast.makeText(mContext.get(), "网络不可用", Toast.LENGTH_SHORT).show();
			break;
		case StatusCode.SERVER_NOT_OPEN:
			Utils.showToast(mContext.get(), "服务器维护中");
			break;
		case StatusCode.CONNECT_TIMEOUT:
			Toast.makeText(mContext.get(), "连接超时", Toast.LENGTH_SHORT).show();
			break;
		case StatusCode.NET_SERVER_UNUSABLE:
			Toast.makeText(mContext.get(), "未知网络服务器", Toast.LENGTH_SHORT).show();
			break;
		case -2:
			if(mContext.get() instanceof MoreActivity){
				((MoreActivity)mContext.get()).setMuri(uri);
				((MoreActivity) mContext.get()).showDialog(MoreActivity.DIALOG_UPDATE);
			}
			
			break;
		case -13:
			((MoreActivity)mContext.get()).update(uri) ;
			break;
		default:
			Toast.makeText(mContext.get(), "获取版本信息失败", Toast.LENGTH_SHORT).show();
			break;
		}
		
		((MoreActivity)mContext.get()).isConnected = false;
	}

	@Override
	protected Integer doInBackground(String... params) {
		if (type == GET_SOFT) {
			return getLastVersion(params[0]);
		}else {
			// params[0] must parse as an integer, otherwise valueOf throws NumberFormatException.
			Object result = processor.getVersionInfo(Integer
					.valueOf(params[0]));
			if(result instanceof String){
				uri = (String)result;
				return -2;
			}
			return (Integer) result;
		}
	}
	
	// 下载更新的软件
	public int getLastVersion(String uri) {

		// Returns before any request when there is no connection.
		if (!Utils.isConnected(mContext.get())) {
			return StatusCode.NET_UNUSABLE;
		}

		InputStream is = null;
		FileOutputStream fos = null;

		try {
			HttpGet hg = new HttpGet(uri);
			
			HttpResponse httpResponse = CustomHttpClient.getHttpClient().execute(hg);

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			if (statusCode == 200) {
				String name = "Neobaby_" + UriUtils.getLastSegement(uri) + ".apk";
				String filePath = Utils.getAppRootDir() + "/" +name;

				File fil = new File(filePath);
				
				fos = new FileOutputStream(fil);

				long load = 0;
				long count = 0;
				
				// 获取输入流和总的全部字节流数量
				is = httpResponse.getEntity().getContent();
				
				// getContentLength is negative when unknown, which selects the fixed-progress
				// branch below.
				long contents = httpResponse.getEntity().getContentLength();
				byte bb[] = new byte[4096];
				int readSize = -1;
				int send = 0;

				while (true) {
					readSize = is.read(bb);
					// read returns -1 at end of stream; 0 also ends the loop.
					if (readSize <= 0)
						break;
					fos.write(bb, 0, readSize);
					// 进度更新
					count = load += readSize;
					if (contents > 0) {
						// Multiplying before dividing keeps integer precision, e.g. 2048 of 8192
						// bytes gives 25.
						send = (int) (count * 100 / contents);
						publishProgress(send);
					} else {
						publishProgress(90);
					}
				}
				
				// Replaces the remote URI with the local file path for onPostExecute.
				this.uri = fil.getPath();
				return -13;

			}
			// Non-200 responses fall through to -3.
			Log.i("NeoBaby", "soft update statusCode is " + statusCode);
			
		}catch (HttpHostConnectException e) {
			return StatusCode.SERVER_NOT_OPEN;
		}catch (SocketException e) {
			return StatusCode.NET_SERVER_UNUSABLE;
		}catch (ConnectTimeoutException e) {
			return StatusCode.CONNECT_TIMEOUT;
		} catch (SocketTimeoutException e) {
			return StatusCode.CONNECT_TIMEOUT;
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// -3 reaches the default branch and shows the failure toast.
		return -3;
	}

}
