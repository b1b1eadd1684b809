/*
 * Carries one child's profile as plain fields with getters and setters. The setters store values
 * as given, with no checks or conversion.
 */
package cn.talsarel.neorecord.beans;

/**
 * 宝宝信息，对应t_child表的一行
 */
public class Children {
	/**
	 * Stays 0 until setId is called.
	 */
	private long id;
	private String childrenName;
	private String neckName;
	/** 生日，毫秒 */
	private long birthday;
	private byte sex;
	private String address;
	/** 头像的本地路径 */
	private String headPath;
	/** 月龄 */
	private int monthOfAge;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getChildrenName() {
		return childrenName;
	}

	public void setChildrenName(String childrenName) {
		this.childrenName = childrenName;
	}

	public String getNeckName() {
		return neckName;
	}

	public void setNeckName(String neckName) {
		this.neckName = neckName;
	}

	public long getBirthday() {
		return birthday;
	}

	/**
	 * Any long is accepted, including 0 or negative values.
	 */
	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}

	public byte getSex() {
		return sex;
	}

	public void setSex(byte sex) {
		this.sex = sex;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getHeadPath() {
		return headPath;
	}

	public void setHeadPath(String headPath) {
		this.headPath = headPath;
	}

	/**
	 * Month age is kept as set; it is not worked out from the birthday here.
	 */
	public void setMonthOfAge(int monthOfAge) {
		this.monthOfAge = monthOfAge;
	}
}
