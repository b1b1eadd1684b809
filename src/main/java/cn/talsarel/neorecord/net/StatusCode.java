package cn.talsarel.neorecord.net;

/**
 * 网络请求结果状态码
 */
public class StatusCode {
	/**
	 * 网络不可用
	 */
	public static final int NET_UNUSABLE = -1;
	/**
	 * 文件未找到
	 */
	public static final int FILE_NOT_EXIT = -8;
	/**
	 * 访问成功
	 */
	public static final int SUCCESS_ACCESS = -2;
	/**
	 * 未知异常
	 */
	public static final int UNKNOW_EXCEPTION = -3;
	/**
	 * 更新错误
	 */
	public static final int UPDATE_ERRROR = -4;
	/**
	 * 成功受理或数据已存在
	 */
	public static final int SUCCESS_ACCEPT = -5;
	/**
	 * 服务器未开启
	 */
	public static final int SERVER_NOT_OPEN = -10;
	/**
	 * 客户端禁止访问（如所拥有的权限没开通等）
	 */
	public static final int CLIENT_ERROR_FORBIDDEN = -6;
	/**
	 * 服务器和网络不可用
	 */
	public static final int NET_SERVER_UNUSABLE = -11;
	/**
	 * 连接网络请求超时
	 */
	public static final int CONNECT_TIMEOUT = -12;
	/**
	 * 数据未更新不需要再访问网络
	 */
	public static final int NO_NEED_CONN_AGAIN = -13;
	/**
	 * GET方式请求错误
	 */
	public static final int GET_ERRROR = -7;
}
