/*
 * Carries one attachment row, linked to its record by the record's local int id rather than by the
 * server id.
 */
package cn.talsarel.neorecord.beans;

/**
 * 记录的附件（图片或声音），对应t_file表的一行
 */
public class RecordFile {
	/** 本地_id */
	private int id;
	/** 所属记录的本地id */
	private int recordId;
	/** 服务器端的文件id */
	private long serverId;
	private String filePath;
	/** img或sound */
	private String type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRecordId() {
		return recordId;
	}

	/**
	 * Takes the local id from Record.getId(), which is also an int.
	 */
	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getType() {
		return type;
	}

	/**
	 * Any string is stored; nothing checks it.
	 */
	public void setType(String type) {
		this.type = type;
	}
}
