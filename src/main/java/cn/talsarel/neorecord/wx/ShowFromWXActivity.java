/*
 * An Activity subclass that adds no members, so it behaves exactly as a plain Activity.
 */
package cn.talsarel.neorecord.wx;

import android.app.Activity;

public class ShowFromWXActivity extends Activity {
}
