/*
 * A guide ViewPager that ends the guide when a finished touch gesture leaves the pager on its last
 * page. It lets ViewPager handle each event first, then compares the page before and after. If
 * nothing moved on the last page, it records "has_guided" in the "NeoBaby" preferences, starts
 * MainTabActivity and finishes the hosting activity.
 */
package cn.talsarel.neorecord.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.talsarel.neorecord.MainTabActivity;
import cn.talsarel.neorecord.db.DBContentprovider;

public class GuideViewPager extends ViewPager{
    
    public GuideViewPager(Context context) {
        super(context);
    }
    
    public GuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Read before super.onTouchEvent, since ViewPager may switch pages while handling
        // ACTION_UP; comparing it with the item read afterwards shows whether this gesture changed
        // the page.
        final int start = getCurrentItem();
        final boolean result = super.onTouchEvent(ev);
        
        // Only the end of a gesture is acted on; down and move events just pass through to
        // ViewPager.
        switch(action & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_UP:
            {
                final int count = getAdapter().getCount();
                final int current = getCurrentItem();
                // Swiping past the last page leaves the guide
                if(start==current && current==(count-1)){
                    indirect();
                }
            }
                break;
        }
        
        return result;
    }
    
    private void indirect() {
        // The flag is committed synchronously before the activity switch, so it is stored before
        // the guide activity finishes.
        savePreference();
        startMainActivity();
    }
    
    private void savePreference() {
        SharedPreferences sp = getContext().getSharedPreferences("NeoBaby", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("has_guided", true);
        editor.commit();
    }
    
    private void showInitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("去完善宝宝信息吧").setCancelable(false).setPositiveButton("Go!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startMainActivity();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void startMainActivity() {
        Intent intent = new Intent(getContext(), MainTabActivity.class);
        getContext().startActivity(intent);
        ((Activity) getContext()).finish();
    }
    
    private boolean hasInitChild() {
        Uri uri = DBContentprovider.URI_CHILDREN;
        String[] projection = new String[] { "_id" };
        SharedPreferences sp = getContext().getSharedPreferences("NeoBaby", Context.MODE_PRIVATE);
        
        long userId = sp.getLong("user-id", -1);

        String selection = "user_id" + "=" + userId + " AND " + "birthday" + " IS NOT NULL";
        Cursor cursor = getContext().getContentResolver().query(uri, projection, selection, null, null);
        
        boolean result = false;
        
        if(cursor.moveToNext()){
            result = true;
            cursor.close();
        }else{
            cursor.close();
        }
        
        return result;
    }
    
}
