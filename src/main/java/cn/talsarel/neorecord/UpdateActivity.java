package cn.talsarel.neorecord;

import android.app.TabActivity;

/**
 * Base of MainTabActivity: the tab host activity that the app's main screen builds on.
 */
public class UpdateActivity extends TabActivity {
}
