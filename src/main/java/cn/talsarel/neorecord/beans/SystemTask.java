/*
 * Task subtype that adds the last update time, kept as an unparsed string.
 */
package cn.talsarel.neorecord.beans;

public class SystemTask extends Task {
	private String lastUpTime;

	public String getLastUpTime() {
		return lastUpTime;
	}

	public void setLastUpTime(String lastUpTime) {
		this.lastUpTime = lastUpTime;
	}

}
