// Stand-in for the Umeng update SDK, which is not rebuilt here: the update check gets no answer, so no update is offered.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void forceUpdate(Context context) {
	}
}
