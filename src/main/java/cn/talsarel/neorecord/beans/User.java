/*
 * Holds one user's account fields; the password and tocken are kept as plain strings, exactly as
 * set.
 */
package cn.talsarel.neorecord.beans;

/**
 * 用户信息，对应t_user表的一行
 */
public class User {
	private long id;
	private String userName;
	private String password;
	/**
	 * Spelled tocken in both the field and its accessors, so callers use getTocken and setTocken.
	 */
	private String tocken;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTocken() {
		return tocken;
	}

	public void setTocken(String tocken) {
		this.tocken = tocken;
	}
}
