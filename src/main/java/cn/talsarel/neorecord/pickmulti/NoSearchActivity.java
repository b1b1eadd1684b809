/*
 * Activity base class that ignores the search key by refusing search requests.
 */
package cn.talsarel.neorecord.pickmulti;

import android.app.Activity;

/*
* 屏蔽搜索键
*/
public class NoSearchActivity extends Activity {

	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
