/*
 * Read-only progress summary: complete out of fileSize. urlstring is stored but has no getter.
 */
package cn.talsarel.neorecord.story;

/**
 * 一次下载的总大小、已完成大小和地址
 */
public class LoadInfo {
	private int fileSize;
	private int complete;
	private String urlstring;

	public LoadInfo(int fileSize, int complete, String urlstring) {
		this.fileSize = fileSize;
		this.complete = complete;
		this.urlstring = urlstring;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getComplete() {
		return complete;
	}
}
