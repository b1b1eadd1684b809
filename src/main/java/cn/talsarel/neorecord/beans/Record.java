/*
 * Carries one record row, such as an entry or a milestone, as plain fields with getters and
 * setters. It holds both the local row id and the server's id without checking either.
 */
package cn.talsarel.neorecord.beans;

/**
 * 一条记录，对应t_record表的一行
 */
public class Record {
	/** 本地_id */
	private int id;
	/** 服务器端的记录id */
	private long serverId;
	private long userId;
	private String content;
	private long recordTime;
	/** record、marker等 */
	private String type;
	private String seal;
	/** 里程碑标题 */
	private String mkTitle;

	/**
	 * The local id is an int while serverId is a long; RecordFile.recordId holds this int.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(long recordTime) {
		this.recordTime = recordTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSeal() {
		return seal;
	}

	public void setSeal(String seal) {
		this.seal = seal;
	}

	public String getMkTitle() {
		return mkTitle;
	}

	/**
	 * The title is stored whatever the type is; nothing here checks that the record is a
	 * milestone.
	 */
	public void setMkTitle(String mkTitle) {
		this.mkTitle = mkTitle;
	}
}
