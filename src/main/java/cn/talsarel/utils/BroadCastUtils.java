/*
 * Holds fourteen public string constants, each a dotted name ending in Receiver, so any code
 * naming one of these receivers uses one shared spelling.
 */
package cn.talsarel.utils;

public class BroadCastUtils {
	public static final String RESEIVER_OF_SUCCESS_RECORD = "cn.talsarel.neorecord.SuccessRecord.Receiver";
	/**
	 * Differs from RESEIVER_OF_TO_UPDATE_RECORD only by UpdaterRecord versus UpdateRecords, so the
	 * two are distinct names and cannot stand in for each other.
	 */
	public static final String RESEIVER_OF_SUCCESS_UPDATE = "cn.talsarel.neorecord.UpdaterRecord.Receiver";
	public static final String RESEIVER_OF_FAIL_RECORD = "cn.talsarel.neorecord.FailRecord.Receiver";
	public static final String RESEIVER_OF_UPDATE_TASKS = "cn.talsarel.neorecord.UpdateTasks.Receiver";
	public static final String RESEIVER_OF_GET_TODAY_TASKS = "cn.talsarel.neorecord.ToDayTasks.Receiver";
	public static final String RESEIVER_OF_GET_BOX_STATUS = "cn.talsarel.neorecord.Status.Receiver";
	public static final String RESEIVER_OF_IGNORE = "cn.talsarel.neorecord.Ignore.Receiver";
	public static final String RESEIVER_OF_TASK = "cn.talsarel.neorecord.Type.Receiver";
	/**
	 * Unlike the other values, this one does not begin with cn.talsarel.neorecord, and a match
	 * needs this exact string.
	 */
	public static final String RESEIVER_OF_HOME = "cn.talsarel.talsarel.provider.Task.FinishState.Receiver";
	/**
	 * The value refers to NeckName rather than to an alert, so match on the string and not on the
	 * constant's name.
	 */
	public static final String RESEIVER_OF_ALERT = "cn.talsarel.neorecord.NeckName.Receiver";
	public static final String RESEIVER_OF_TO_UPDATE_RECORD = "cn.talsarel.neorecord.UpdateRecords.Receiver";
	public static final String RESEIVER_OF_TO_UPDATE_MARKER = "cn.talsarel.neorecord.UpdateMarker.Receiver";
	public static final String RESEIVER_OF_TO_UPDATE_STATUES = "cn.talsarel.neorecord.UpdaterStatues.Receiver";
	public static final String RESEIVER_OF_AVATAR = "cn.talsarel.neorecord.Avatar.Receiver";
}
