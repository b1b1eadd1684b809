/*
 * Maps a status code to a message for the user. Known HTTP codes and the locally defined codes get
 * fixed text; any other code gets a generic text carrying the number.
 */
package cn.talsarel.neorecord.net;

/**
 * 把备份、恢复得到的状态码（HTTP状态码或本地定义的码）转成给用户看的文字
 */
public class HTTPStatus {
	/** 连接服务器超时 */
	private static final int CONNECT_TIMEOUT = 408;
	/** 等待服务器响应超时 */
	private static final int RESPONSE_TIMEOUT = 417;
	/** 连接不上服务器 */
	private static final int SERVER_UNAVAILABLE = 503;
	/** 其它异常 */
	private static final int UNKNOWN_ERROR = 1002;

	private int code;

	public HTTPStatus(int code) {
		this.code = code;
	}

	public String getDescription() {
		switch (code) {
		case 400:
			return "请求格式错误";
		case 401:
			return "登录已失效，请重新登录";
		case 403:
			return "没有访问权限";
		case 404:
			return "请求的资源不存在";
		case CONNECT_TIMEOUT:
			return "连接服务器超时";
		case RESPONSE_TIMEOUT:
			return "服务器响应超时";
		case 500:
			return "服务器内部错误";
		case SERVER_UNAVAILABLE:
			return "无法连接服务器";
		case UNKNOWN_ERROR:
			return "未知错误";
		default:
			// For example, 502 yields the unknown-error text followed by (502).
			return "未知错误（" + code + "）";
		}
	}
}
