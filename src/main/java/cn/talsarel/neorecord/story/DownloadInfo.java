/*
 * Holder whose fields are set once by the constructor and only read afterwards. It describes one
 * download thread's share of a file and its progress.
 */
package cn.talsarel.neorecord.story;

/**
 * download_info 表中的一行：线程号、起止位置（含）、已完成大小和地址
 */
public class DownloadInfo {
	private int threadId;
	private int startPos;
	private int endPos;
	/**
	 * Bytes of this part already written. For example, a range from 0 to 999 holds 1000 bytes, so
	 * the part is done at 1000.
	 */
	private int compeleteSize;
	private String url;

	public DownloadInfo(int threadId, int startPos, int endPos,
			int compeleteSize, String url) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public String getUrl() {
		return url;
	}
}
