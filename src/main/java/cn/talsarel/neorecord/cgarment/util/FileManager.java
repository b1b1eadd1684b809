/*
 * Returns the app's files directory under the root path from CommonUtil; the result ends with a
 * slash only when hasSDCard is true.
 */
package cn.talsarel.neorecord.cgarment.util;

/**
 * define the file save path
 */
public class FileManager {
	public static String getSaveFilePath() {
		if (CommonUtil.hasSDCard()) {
			
			return CommonUtil.getRootFilePath() + "cn.talsarel.yiqian/files/";
		} else {
			return CommonUtil.getRootFilePath() + "cn.talsarel.yiqian/files";
		}
	}

}
