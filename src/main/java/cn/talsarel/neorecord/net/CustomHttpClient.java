package cn.talsarel.neorecord.net;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 全应用共用的HttpClient，连接池可供多个线程同时使用
 */
public class CustomHttpClient {
	private static DefaultHttpClient customHttpClient;

	private CustomHttpClient() {
	}

	/**
	 * 返回共用的DefaultHttpClient，第一次调用时创建
	 */
	public static synchronized HttpClient getHttpClient() {
		if (customHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, false);
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			// Android's HttpClient reports a refused connection as HttpHostConnectException (the
			// processors' -10); this one's legacy connector throws a plain ConnectException.
			SchemeRegistry schemes = new SchemeRegistry();
			schemes.register(new Scheme("http", 80, new PlainSocketFactory() {
				@Override
				public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local,
						HttpParams p) throws IOException {
					try {
						return super.connectSocket(socket, remote, local, p);
					} catch (ConnectException e) {
						throw new HttpHostConnectException(e, new HttpHost(remote.getHostName(), remote.getPort()));
					}
				}
			}));
			PoolingClientConnectionManager conMgr = new PoolingClientConnectionManager(schemes);
			// Every request goes to the one backend host, so the per-route cap is the pool size. Callers
			// read the body only on the answers they expect, and an unread answer keeps its connection.
			conMgr.setMaxTotal(200);
			conMgr.setDefaultMaxPerRoute(200);
			customHttpClient = new DefaultHttpClient(conMgr, params);
			customHttpClient.addRequestInterceptor(new GZipHttpRequestInterceptor());
			customHttpClient.addResponseInterceptor(new GZipHttpResponseInterceptor());
		}
		return customHttpClient;
	}

	/**
	 * 关闭连接池中已过期的连接
	 */
	public static synchronized void closeExpiredConnections() {
		if (customHttpClient != null) {
			customHttpClient.getConnectionManager().closeExpiredConnections();
		}
	}
}
