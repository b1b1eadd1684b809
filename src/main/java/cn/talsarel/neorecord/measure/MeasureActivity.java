/*
 * Shows the selected child's height and weight records, either as a growth chart drawn against
 * reference bounds or as a list. On create it binds NetService and asks it for measures. It then
 * loads the child's local records into two cursor adapters and into four lists: month of age as x,
 * stored value divided by ten as y, which the chart reads. A three-page ViewPager always returns
 * to its middle page after a swipe; swiping flips mDataType between height and weight, and the
 * SlideBar switches between chart and list, each followed by refreshAllPages. Adding and editing
 * go through MeasureRecordEditActivity; a context-menu delete removes the local row, updates the
 * child's current value and deletes the server copy when one exists.
 */
package cn.talsarel.neorecord.measure;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cn.talsarel.neorecord.BabyinfoActivity;
import cn.talsarel.neorecord.BaseActivity;
import cn.talsarel.neorecord.beans.Children;
import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.drag.SimplePagerAdapter;
import cn.talsarel.neorecord.net.RestMethod;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.FitZoom;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasureActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Intent extra key whose values are DATA_TYPE_HEIGHT or DATA_TYPE_WEIGHT; the same two ints
     * are the type argument of getHeightsTask and refreshChildDB.
     */
    public static final String DATA_TYPE = "data_type";

    public static final int DATA_TYPE_HEIGHT = 0;

    public static final int DATA_TYPE_WEIGHT = 1;

    public static final String START_TYPE = "start_type";
    
    /**
     * Either start type makes initTarget open the editor at once, with mDataType as its measure
     * rather than whichever of these two was passed.
     */
    public static final byte START_FOR_EDIT_WEIGHT = 1;

    public static final byte START_FOR_EDIT_HEIGHT = 2;

    public static final String DATA_ID = "data_id";

    /**
     * Newest first, so list rows and the chart lists filled by fillValues come out in the same
     * descending time order.
     */
    public static final String SORT_ORDER = "record_time DESC";
    
    /**
     * Columns for both list cursors; SimpleCursorAdapter needs the "_id" column, which also
     * becomes the row id passed to onItemClick and the context menu.
     */
    public static final String[] PROJECTION = new String[] {
        "_id",
        "record_time", "value",
        "child_id", "server_side_id"
    };

    /**
     * Date plus short weekday name in the default locale; this shared static formatter is only
     * used from setViewValue on the UI thread.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd E");

    /**
     * Request codes for startActivityForResult; any of the four with RESULT_OK makes
     * onActivityResult reload lists and pages.
     */
    private static final int DLG_ADD_MEASURE = 0;

    private static final int DLG_EDIT_MEASURE = 1;

    private static final int RQ_ADD_MEASURE = 3;

    private static final int RQ_EDIT_CHILD_INFO = 4;

    /**
     * Menu item ids; onCreateContextMenu picks one from the tag of the long-pressed list.
     */
    private static final int MENU_DELETE_HEIGHT = 0;

    private static final int MENU_DELETE_WEIGHT = 1;

    private LayoutInflater mInflater = null;

    /**
     * Passed to bindService as the connection; getHeightsTask then asks it to fetch measures.
     */
    private NetServiceHelper mServiceHelper = NetServiceHelper.get();
    
    /**
     * Set from the result of bindService; getHeightsTask only calls the service while it is true.
     */
    private boolean mBound = false;

    private ImageButton mBtnLeft, mBtnRight;

    private SlideBar mSlideBar;

    private ViewPager mPager;

    /**
     * Measure shown on the middle page; the two side pages show the other one.
     */
    private int mDataType = 0;

    /**
     * Chosen by the SlideBar: true for the chart, false for the record list.
     */
    private boolean isShowingChart = true;

    /**
     * Filled once by the MeasurePagerAdapter constructor; refreshAllPages dereferences all three,
     * so it may only run after initView has set that adapter.
     */
    private MeasurePage[] mPages = new MeasurePage[] {
            null, null, null
    };

    private ListAdapter mHeightAdapter, mWeightAdapter;

    private Children mChild = null;

    /**
     * 当前可用的，用于统计数据的身高数值
     */
    private List<Integer> mHeightValuesX = new ArrayList<Integer>();
    /**
     * Pairs index by index with mHeightValuesX; the weight lists below pair the same way, and
     * fillValues rebuilds each pair together.
     */
    private List<Double> mHeightValuesY = new ArrayList<Double>();
    private List<Integer> mWeightValuesX = new ArrayList<Integer>();
    private List<Double> mWeightValuesY = new ArrayList<Double>();

    private ProgressBar mProgressBar;

    /**
     * initData must run before initView, because each MeasurePage constructor reads mChild and
     * both adapters; initTarget runs last so the editor opens over a fully built screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.measure_main);

        initData();
        initView();
        initTarget();
    }

    /**
     * The activity-level empty view, whose click opens BabyinfoActivity, shows while no birthday
     * is stored (zero or less); processEmptyView hides the per-list empty views whenever it is
     * visible.
     */
    private void initEmptyView() {
        long birthday = Config.getChildBirthday(this);
        if (birthday <= 0) {
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.empty_view).setVisibility(View.GONE);
        }
    }

    /**
     * Rechecked on every resume so a birthday entered in BabyinfoActivity hides the prompt on
     * return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        initEmptyView();
    }
    
    /**
     * Opens the editor only for the two edit start types; any other value, including the default
     * 0, leaves the screen as is.
     */
    private void initTarget() {
        byte type = getIntent().getByteExtra(START_TYPE, (byte)0);
        if (type == START_FOR_EDIT_WEIGHT || type == START_FOR_EDIT_HEIGHT) {
            Intent intent = new Intent(MeasureActivity.this,
                    MeasureRecordEditActivity.class);
            intent.putExtra(DATA_TYPE, mDataType);
            startActivityForResult(intent, RQ_ADD_MEASURE);
        }
    }

    /**
     * On RESULT_OK both cursors are requeried at once, while the chart lists and pages are rebuilt
     * 50 ms later on the UI thread, after this method has returned. Unknown request codes return
     * with no refresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case DLG_ADD_MEASURE:
                case DLG_EDIT_MEASURE:
                case RQ_ADD_MEASURE:
                    break;
                case RQ_EDIT_CHILD_INFO:
                    // Reloads sex and birthday, which the month-of-age values and the reference
                    // curves depend on.
                    mChild = getCurrentChildren();
                    break;
                default:
                    return;
            }

            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fillValues(true);
                    fillValues(false);
                    refreshAllPages();
                }
            }, 50);

            ((SimpleCursorAdapter) mHeightAdapter).getCursor().requery();
            ((SimpleCursorAdapter) mWeightAdapter).getCursor().requery();
        } else if (requestCode == RQ_ADD_MEASURE) {
            // Cancelling the editor opened by initTarget also closes this screen.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.btn_right) {
            // 添加
            Intent intent = new Intent(MeasureActivity.this,
                    MeasureRecordEditActivity.class);
            intent.putExtra(DATA_TYPE, mDataType);
            // Opens the editor without DATA_ID, for a new record of the measure currently in the
            // middle page.
            startActivityForResult(intent, DLG_EDIT_MEASURE);
        } else if (v.getId() == R.id.empty_view) {
            Intent intent = new Intent(getApplicationContext(),
                    BabyinfoActivity.class);
            startActivityForResult(intent, RQ_EDIT_CHILD_INFO);
        }
    }

    /**
     * The list tag gives the measure and id is the row's "_id", so the editor opens on that
     * existing record.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent(MeasureActivity.this,
                MeasureRecordEditActivity.class);

        if (parent.getTag().equals("height")) {
            intent.putExtra(DATA_TYPE, DATA_TYPE_HEIGHT);
            intent.putExtra(DATA_ID, id);
        } else if (parent.getTag().equals("weight")) {
            intent.putExtra(DATA_TYPE, DATA_TYPE_WEIGHT);
            intent.putExtra(DATA_ID, id);
        }

        startActivityForResult(intent, DLG_ADD_MEASURE);
    }

    /**
     * Only the two lists registered in MeasurePage reach here; their tags decide which delete item
     * is offered.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getTag().equals("height")) {
            menu.add(0, MENU_DELETE_HEIGHT, 0, "删除身高记录");
        } else if (v.getTag().equals("weight")) {
            menu.add(0, MENU_DELETE_WEIGHT, 0, "删除体重记录");
        }
    }

    /**
     * Returns -1 when no row has this id; -1 is also what an unsynced row stores, which the synced
     * checkbox tests. Must be called before the row is deleted.
     */
    private long getServerSideId(long localId) {
        Uri uri = Database.Record.CONTENT_URI;
        Cursor cursor = managedQuery(uri, null, "_id=?", 
                new String[]{localId + ""}, null);
        if (cursor.getCount() <= 0) {
            return -1;
        }
        
        cursor.moveToFirst();
        long value = cursor.getLong(cursor.getColumnIndex("server_side_id"));
        cursor.close();
        return value;
    }
    
    /**
     * Copies the newest record's stored value of the given measure for the current child into the
     * child's curheight or curweight column. Example: newest weight row holds 125, so curweight
     * becomes 125. When no record of that measure remains, the child row is left unchanged.
     */
    public void refreshChildDB(Uri uri, int type){
          String[] projection = new String[]{"value"};
          
          String type_1 = "height";
          //更新body的列名
          String item = "curweight";
          String selection = "type=? and child_id=? ";
  		switch (type) {
  		case DATA_TYPE_HEIGHT:
  			type_1 = "height";
  			item = "curheight";
  			break;
  		case DATA_TYPE_WEIGHT:
  			type_1 = "weight";
  			item = "curweight";
  		default:
  			break;

  		}
  		
  		String[] selectionArgs = new String[] { type_1, String.valueOf(Config.getChildId(this))};
  		// The "limit 1" rides on the sort clause so the query returns only the newest row.
  		String sortOrder = "record_time DESC limit 1";
          Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
          if(cursor != null && cursor.moveToFirst()){
	          int curvalue = cursor.getInt(0);
			
	          
	          ContentValues values = new ContentValues();
	          values.put(item, curvalue);
	        
	          selection = "_id=? ";
	          
	          getContentResolver().update(Database.Child.CONTENT_URI, values, selection,
					new String[] { String.valueOf(Config.getChildId(this))});
          }   
          
          // Closed here whether or not a row was found, since this cursor comes from query and is
          // not managed.
          if(cursor != null && !cursor.isClosed()){
          	cursor.close();
          }
    }

    /**
     * Any item other than MENU_DELETE_HEIGHT is handled as a weight delete. The server id is read
     * first because the local row is gone after the delete. The server delete runs in this call.
     * Exactly one toast follows: local failure, server failure, or success. Returns true in every
     * case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHeight = true;
        boolean success = true;
        if (item.getItemId() == MENU_DELETE_HEIGHT) {
            isHeight = true;
        } else {
            isHeight = false;
        }

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        long localId = menuInfo.id;
        long serverId = getServerSideId(localId);
        
        Uri uri = Database.Record.CONTENT_URI;
        int rows = getContentResolver().delete(uri, "_id=?",
                new String[] {
                    localId + ""
                });

        success = rows > 0;
        
        if (success) {
            if (isHeight) {
                ((SimpleCursorAdapter) mHeightAdapter).getCursor().requery();
                refreshChildDB(uri, DATA_TYPE_HEIGHT);

            } else {
                ((SimpleCursorAdapter) mWeightAdapter).getCursor().requery();
                refreshChildDB(uri, DATA_TYPE_WEIGHT);

            }
            
            // Only the deleted measure's chart lists need rebuilding; refreshAllPages then redraws
            // all three pages.
            fillValues(isHeight);
            refreshAllPages();

            // A server id of -1 means the record never reached the server, so only the local
            // delete was needed.
            if (serverId != -1) {
                try {
                    RestMethod.delete(buildUrl(isHeight), serverId);                    
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    success = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                if (!success) {
                    Utils.showToast(this, "从服务器上删除记录失败");
                }
            } 
        } else {
            Utils.showToast(this, "删除记录失败");
        }

        if (success) {
            Utils.showToast(this, "删除记录成功");
        }

        return true;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        if (!mBound) {
            Intent intent = new Intent(this, NetService.class);
            mBound = getApplicationContext().bindService(intent, mServiceHelper, 
                    BIND_AUTO_CREATE);
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            mDataType = intent.getIntExtra(DATA_TYPE, DATA_TYPE_HEIGHT);
        }

        if (mInflater == null) {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        mProgressBar = (ProgressBar) findViewById(R.id.prog_bars);
        
        // Issues one service request per measure; each shows the progress bar.
        getHeightsTask(DATA_TYPE_HEIGHT);
        getHeightsTask(DATA_TYPE_WEIGHT);
        
        mChild = getCurrentChildren();
                
        String selection = "type =?  AND child_id=?";
        String[] selectionArgs = new String[] {
                "height", mChild.getId() + ""
        };
        Cursor mCursorHeight = managedQuery(Database.Record.CONTENT_URI,
                PROJECTION, selection, selectionArgs, SORT_ORDER);

        selectionArgs = new String[] {
                "weight", mChild.getId() + ""
        };
        Cursor mCursorWeight = managedQuery(Database.Record.CONTENT_URI,
                PROJECTION, selection, selectionArgs, SORT_ORDER);

        // Pairs with to by position; a column can feed several views, and MeasureViewBinder tells
        // them apart by view id. record_time drives the date as well as the high and low reference
        // values.
        String[] from = new String[] {
                "record_time", "value",
                "value", "server_side_id",
                "record_time", "record_time"
        };
        int[] to = new int[] {
                R.id.txt_date, R.id.txt_value, R.id.txt_unit,
                R.id.cbx_synced, R.id.txt_high_value, R.id.txt_low_value
        };
        mHeightAdapter = new SimpleCursorAdapter(this,
                R.layout.measure_list_item, mCursorHeight, from, to);
        mWeightAdapter = new SimpleCursorAdapter(this,
                R.layout.measure_list_item, mCursorWeight, from, to);

        // Sex code 1 selects the boy reference tables for both binders.
        boolean isBoy = mChild.getSex() == 1;
        
        ((SimpleCursorAdapter) mHeightAdapter).setViewBinder(new MeasureViewBinder(isBoy, true));
        ((SimpleCursorAdapter) mWeightAdapter).setViewBinder(new MeasureViewBinder(isBoy, false));
        
        fillValues(true);
        fillValues(false);
    }

    /**
     * changeCursor closes the previous cursor of each adapter before switching to the new one.
     */
    public void refreshAdapter(Cursor cursorH, Cursor cursorW) {
        ((SimpleCursorAdapter) mHeightAdapter).changeCursor(cursorH);
        ((SimpleCursorAdapter) mWeightAdapter).changeCursor(cursorW);

        ((SimpleCursorAdapter) mHeightAdapter).notifyDataSetChanged();
        ((SimpleCursorAdapter) mWeightAdapter).notifyDataSetChanged();
    }

    /**
     * Reads a record_time into recordTime, 0 when none is read, then passes it with the type to
     * the service and shows the progress bar. Nothing is requested while the service is not bound.
     */
    private void getHeightsTask(int type) {
    	int recordTime = 0;
        String[] projection = new String[] {"record_time"};       
        String selection = "seal=? ";
        String[] selectionArgs = new String[] { "height" };        
        String sortOrder = "record_time DESC LIMIT 1";
        Cursor cursor = managedQuery(Database.Record.CONTENT_URI,
            projection, selection, selectionArgs, sortOrder);
        if (cursor != null && cursor.moveToPosition(1)) {
        	recordTime = cursor.getInt(0);	
        }
        
        if(cursor != null && !cursor.isClosed()) {
        	cursor.close();
        }
        if (mBound) {
            mServiceHelper.getAllMeasureValue(this, recordTime, type);
            showProgress(true);
        }
    }

    /**
     * Reads sex and birthday for Config's child id; when no row matches, the returned Children
     * keeps its default fields.
     */
    private Children getCurrentChildren() {
        Children mChild = new Children();
        Uri uri = Database.Child.CONTENT_URI;
        String[] projection = new String[] {
                "sex", "birthday"
        };
        long childID = Config.getChildId(this);
        String selection = "_id=" + childID;
        Cursor cursor = managedQuery(uri, projection, selection, null, null);
        if (cursor.moveToNext()) {
            int sex = cursor.getInt(0);
            long birthday = cursor.getLong(1);

            mChild.setSex((byte) sex);
            mChild.setBirthday(birthday);
            mChild.setId(childID);
        }
        cursor.close();
        return mChild;
    }

    /**
     * Fetches heights, then weights, and replaces the synced local rows with each reply. Any
     * exception returns false; when the weight step fails, heights have already been replaced.
     */
    private class SyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            String body;
            // 先取出身高数据并更新
            try {
                String url = buildUrl(true);
                body = RestMethod.getAll(url);
                parseData(body, true);

                url = buildUrl(false);
                body = RestMethod.getAll(url);
                parseData(body, false);

                return true;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }

        /**
         * Deletes only this child's rows of this measure that carry a server id, so unsynced local
         * rows survive. Then inserts one row per JSON element. Example: an element with id 7 and
         * height 755 becomes a height row with value 755 and server_side_id 7.
         */
        private void parseData(String values, boolean isHeight) throws JSONException {
            String valueName = null;
            if (isHeight) {
                valueName = "height";
            } else {
                valueName = "weight";
            }

            Uri uri = Database.Record.CONTENT_URI;
            ContentResolver cr = getContentResolver();
            // 只删除当前类型的已同步记录
            cr.delete(uri, "child_id=? and type=? and server_side_id<>-1", new String[] {
                mChild.getId() + "", valueName
            });

            JSONArray array = new JSONArray(values);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);

                long time = jo.getLong("recordTime");
                int value = jo.getInt(valueName);
                long sid = jo.getLong("id");

                ContentValues cv = new ContentValues(4);
                cv.put("child_id", mChild.getId());
                cv.put("record_time", time);
                cv.put("value", value);
                cv.put("server_side_id", sid);
                cv.put("type",
                        isHeight ? "height" : "weight");

                cr.insert(uri, cv);
            }
        }
    }

    /**
     * Builds "childs/<child server id>/heights" or ".../weights" and appends it to the user URI
     * from getUserUri.
     */
    private String buildUrl(boolean isHeight) {
        StringBuilder sb = new StringBuilder();
        sb.append("childs/");
        sb.append(Config.getChildServerID(getApplicationContext()));
        sb.append(isHeight ? "/heights" : "/weights");

        return RestMethod.appendSegment(getUserUri(), sb.toString());
    }

    /**
     * Returns null unless both a user server id and a token are stored in the "NeoBaby"
     * preferences. Example: user id 42 gives "filter/users/42" under Config.rootPath, with the
     * token added as the "tocken" query parameter.
     */
    private String getUserUri() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "NeoBaby", Context.MODE_PRIVATE);
        long userid = sharedPreferences.getLong("user-server-id", -1);
        String tocken = sharedPreferences.getString("tocken", "");
        if (userid != -1 && !tocken.equals("")) {
            // 获得当前用户URI
            String uri = UriUtils.addSegement("filter/users/" + userid, Config.rootPath);

            // 向URI中追加TOKEN标识
            uri = UriUtils.addQuery("tocken", tocken, uri);

            return uri;
        }

        return null;
    }

    /**
     * Rebuilds one measure's x and y lists from the database. A null or closed cursor leaves the
     * lists untouched, while a query with no rows leaves them empty. Example: a row with value
     * 755, recorded six months after the birthday, adds x 6 and y 75.5.
     */
    private void fillValues(boolean isHeight) {
        String selection = "type =?  AND child_id=?";
        
        String[] whereArgs = new String[] {"height", mChild.getId() + ""};

        if (!isHeight) {
        	whereArgs[0] = "weight";
        }

        Cursor cursor = getContentResolver()
                .query(Database.Record.CONTENT_URI, PROJECTION, selection,
                        whereArgs, "record_time DESC");
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        List<Integer> valuesX = isHeight ? mHeightValuesX : mWeightValuesX;
        List<Double> valuesY = isHeight ? mHeightValuesY : mWeightValuesY;

        valuesX.clear();
        valuesY.clear();

        if (cursor.getCount() <= 0) {
            cursor.close();
            return;
        }

        int idxTime = cursor.getColumnIndex("record_time");
        int idxValue = cursor.getColumnIndex("value");
        for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor
                .moveToNext()) {
            long millis = cursor.getLong(idxTime);

            valuesX.add(Utils.getMonthOfAge(mChild.getBirthday(), millis));

            int value = cursor.getInt(idxValue);
            valuesY.add((double) value / 10);
        }

        cursor.close();
    }

    /**
     * The pager starts on page 1, the middle page, which shows mDataType. refreshAllPages can run
     * here because setting the adapter has created all three pages.
     */
    private void initView() {
        mBtnLeft = (ImageButton) findViewById(R.id.btn_left);
        mBtnRight = (ImageButton) findViewById(R.id.btn_right);
        mSlideBar = (SlideBar) findViewById(R.id.slide_bar);

        mBtnLeft.setOnClickListener(this);
        mBtnRight.setOnClickListener(this);

        mBtnRight.setImageResource(R.drawable.topbar_btn_icon_add);

        // Left selects the chart, right the record list; both views are redrawn at once.
        mSlideBar.setSlideBarListener(new SlideBar.SlideBarListener() {
            @Override
            public void onScrollToLeft() {
                isShowingChart = true;
                refreshAllPages();
            }

            @Override
            public void onScrollToRight() {
                isShowingChart = false;
                refreshAllPages();
            }
        });

        mPager = (ViewPager) findViewById(R.id.pager);
        PagerAdapter adapter = new MeasurePagerAdapter();
        mPager.setAdapter(adapter);
        mPager.setOnPageChangeListener(new PageChangeListener());
        mPager.setCurrentItem(1, false);

        refreshAllPages();
    }

    /**
     * The middle page shows mDataType and both side pages show the other measure, so a swipe
     * already reveals the measure that will take over the middle.
     */
    private void refreshAllPages() {
        boolean isHeight = mDataType == DATA_TYPE_HEIGHT;

        mPages[0].refreshDisplay(mChild.getSex() == 1, !isHeight);
        mPages[1].refreshDisplay(mChild.getSex() == 1, isHeight);
        mPages[2].refreshDisplay(mChild.getSex() == 1, isHeight ? false : true);
    }

    /**
     * Each getHeightsTask call sets the bar visible through this method.
     */
    public void showProgress(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Reference arrays are indexed by month of age and hold display units, while cursor values are
     * stored in tenths, so comparisons multiply the reference by ten.
     */
    private class MeasureViewBinder implements SimpleCursorAdapter.ViewBinder {

        double[] valuesLow, valuesHigh;
        boolean isHeight;
        
        public MeasureViewBinder(boolean isBoy, boolean isHeight) {
            this.isHeight = isHeight;
            valuesLow = MeasureUtils.getLowValues(isBoy, isHeight);
            valuesHigh = MeasureUtils.getHighValues(isBoy, isHeight);        
        }
        
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.txt_date) {
                long value = cursor.getLong(columnIndex);
                ((TextView) view).setText(DATE_FORMAT.format(new Date(value)));
                return true;
            } else if (view.getId() == R.id.txt_value) {
                // Stored tenths are divided by ten: height 755 shows as "76" with no decimals,
                // weight 125 shows as "12.5".
                long value = cursor.getInt(columnIndex);
                String disp = String.format(isHeight ? "%.0f" : "%.1f", value / 10.0f);
                TextView textView = ((TextView) view);
                textView.setText(disp);
                
                int idxRecordTime = cursor
                        .getColumnIndex("record_time");
                int monAge = Utils.getMonthOfAge(mChild.getBirthday(), cursor.getLong(idxRecordTime));
                // Above the high reference the text turns orange-red, below the low one green,
                // otherwise brown. When the month of age is outside the table, the color is not
                // set.
                if (monAge >= 0 && monAge < valuesLow.length) {
                    if (value > valuesHigh[monAge] * 10) {
                        textView.setTextColor(Color.rgb(232, 82, 0));
                    } else if (value < valuesLow[monAge] * 10) {
                        textView.setTextColor(Color.rgb(82, 135, 32));
                    } else {
                        textView.setTextColor(Color.rgb(90, 68, 19));
                    }
                }
                
                return true;
            } else if (view.getId() == R.id.txt_unit) {
                String[] units = getResources().getStringArray(R.array.growth_indicator_unit);
                ((TextView)view).setText(isHeight ? units[0] : units[1]);
                
                return true;
            } else if (view.getId() == R.id.cbx_synced) {
                // Checked when the row has a server id, that is, when it is not -1.
                long value = cursor.getInt(columnIndex);
                ((CheckBox)view).setChecked(value != -1);
                
                return true;
            } else if (view.getId() == R.id.txt_high_value) {
                // This view is bound to record_time, which is turned into a month of age to index
                // the high table; outside the table it shows an empty string.
                int monAge = Utils.getMonthOfAge(
                        mChild.getBirthday(),
                        cursor.getLong(columnIndex));

                String highValue;
                if (monAge >= 0 && monAge < valuesLow.length) {
                    highValue = String.format(isHeight ? "%.0f" : "%.1f", valuesHigh[monAge]);
                } else {
                    highValue = "";
                }
                ((TextView) view).setText(highValue);

                return true;
            } else if (view.getId() == R.id.txt_low_value) {
                // Same lookup as the high value, but reading the low table.
                int monAge = Utils.getMonthOfAge(
                        mChild.getBirthday(),
                        cursor.getLong(columnIndex));
                              
                String lowValue;
                if (monAge >= 0 && monAge < valuesLow.length) {
                    lowValue = String.format(isHeight ? "%.0f" : "%.1f", valuesLow[monAge]);
                } else {
                    lowValue = "";
                }
                ((TextView) view).setText(lowValue);
                
                return true;
            }

            // Returning false lets SimpleCursorAdapter bind any other view in its default way.
            return false;
        }

    }

    /**
     * Creates the three pages once in its constructor. instantiateItem and destroyItem only add
     * and remove each page's existing view, so a page keeps its chart and lists across swipes.
     */
    private class MeasurePagerAdapter extends SimplePagerAdapter {

        public MeasurePagerAdapter() {
            for (int i = 0; i < mPages.length; i++) {
                MeasurePage page = mPages[i];
                if (page == null) {
                    page = new MeasurePage(
                            MeasureActivity.this, i);
                    mPages[i] = page;
                }
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            MeasurePage page = mPages[position];
            ((ViewPager) collection).addView(page.getView(), position);

            return page;
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            MeasurePage page = ((MeasurePage) object);
            ((ViewPager) collection).removeView(page.getView());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((MeasurePage) object).getView() == view;
        }
    }

    /**
     * Every page holds a chart and both lists, and all pages share the two adapters. The "height"
     * and "weight" tags on the lists drive onItemClick, the context menu and processEmptyView. The
     * chart is first built for the mDataType at construction time; refreshDisplay reloads its
     * dataset later.
     */
    private class MeasurePage {

        View mainView;
        GraphicalView chartView;
        ListView listViewHeight, listViewWeight;
        TextView subTitle;

        public MeasurePage(Context context, int i) {
            mainView = mInflater.inflate(R.layout.measure_pager_item, null);
            FrameLayout chartParent = (FrameLayout) mainView
                    .findViewById(R.id.chart_parent);
            chartView = MeasureUtils.buildEmptyMeasureChartView(context,
                    mChild.getSex() == 1, mDataType == DATA_TYPE_HEIGHT);
            chartParent.addView(chartView, 0);

            listViewHeight = (ListView) mainView
                    .findViewById(R.id.page_list_height);
            listViewHeight.setAdapter(mHeightAdapter);
            listViewHeight.setOnItemClickListener(MeasureActivity.this);
            listViewHeight.setTag("height");
            registerForContextMenu(listViewHeight);

            listViewWeight = (ListView) mainView
                    .findViewById(R.id.page_list_weight);
            listViewWeight.setAdapter(mWeightAdapter);
            listViewWeight.setOnItemClickListener(MeasureActivity.this);
            listViewWeight.setTag("weight");
            registerForContextMenu(listViewWeight);

            View emptyHeight = mainView.findViewById(R.id.empty_view_height);
            View emptyWeight = mainView.findViewById(R.id.empty_view_weight);

            subTitle = (TextView) mainView.findViewById(R.id.txt_sub_title);
            
            ViewHolder holder = new ViewHolder();
            holder.chartView = chartView;
            holder.listViewHeight = listViewHeight;
            holder.listViewWeight = listViewWeight;
            holder.emptyHeight = emptyHeight;
            holder.emptyWeight = emptyWeight;
            holder.subTitle = subTitle;
            
            mainView.setTag(holder);
        }

        public View getView() {
            return mainView;
        }

        /**
         * Sets the subtitle and the empty views, then either shows the chart and rebuilds its
         * dataset, or shows only the list of the given measure.
         */
        public void refreshDisplay(final boolean isBoy, final boolean isHeight) {
            final ViewHolder holder = (ViewHolder) mainView.getTag();
            String title = (isHeight ? "身高" : "体重")
                    + (isShowingChart ? "统计图" : "记录列表");
            holder.subTitle.setText(title);

            processEmptyView(isHeight, holder.listViewHeight, holder.emptyHeight);
            processEmptyView(isHeight, holder.listViewWeight, holder.emptyWeight);

            if (isShowingChart) {
                holder.chartView.setVisibility(View.VISIBLE);
                holder.listViewHeight.setVisibility(View.GONE);
                holder.listViewWeight.setVisibility(View.GONE);

                // The dataset is rebuilt on the UI thread, where fillValues changes the lists and
                // the chart draws them, so no rebuild overlaps another or a change of the lists.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LineChart lineChart = (LineChart) holder.chartView.getTag();
                        XYMultipleSeriesDataset dataset = lineChart.getDataset();
                        XYMultipleSeriesRenderer renderer = lineChart.getRenderer();

                        String measureNameWithUnit = isHeight ? "身高(厘米)" : "体重(公斤)";

                        renderer.setXTitle("月龄");
                        renderer.setYTitle(measureNameWithUnit);
                        renderer.setChartTitle("虚线为参考上限和下限");

                        // After the reset, series index 2 is the one filled with measured points,
                        // and MeasureFitZoom treats that index as the measured series.
                        MeasureUtils.resetMeasureDataset(dataset, isBoy, isHeight);

                        XYSeries series = dataset.getSeriesAt(2);

                        List<Integer> xValues;
                        if (isHeight) {
                            xValues = mHeightValuesX;
                        } else {
                            xValues = mWeightValuesX;
                        }

                        List<Double> yValues;
                        if (isHeight) {
                            yValues = mHeightValuesY;
                        } else {
                            yValues = mWeightValuesY;
                        }

                        // x and y share indexes because fillValues adds them in pairs.
                        for (int i = 0; i < xValues.size(); i++) {
                            series.add(xValues.get(i), yValues.get(i));
                        }

                        // The axis ranges are refitted to the new points before the repaint is
                        // posted.
                        new MeasureFitZoom(lineChart).apply();

                        holder.chartView.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.chartView.repaint();
                            }
                        });
                    }
                });
            } else {
                if (isHeight) {
                    holder.listViewHeight.setVisibility(View.VISIBLE);
                    holder.listViewWeight.setVisibility(View.GONE);
                } else {
                    holder.listViewWeight.setVisibility(View.VISIBLE);
                    holder.listViewHeight.setVisibility(View.GONE);
                }
                holder.chartView.setVisibility(View.GONE);
            }
        }

        /**
         * A list's own empty view is visible only when that list has no rows, the list matches the
         * displayed measure, and the activity-level empty view is hidden; every other case hides
         * it.
         */
        private void processEmptyView(boolean isHeight, ListView listView, View emptyView) {
            View pEmptyView = findViewById(R.id.empty_view);
            boolean pEmpyShowing = pEmptyView.getVisibility() == View.VISIBLE;
            
            if (emptyView == null || listView == null 
                    || listView.getCount() > 0) {
                emptyView.setVisibility(View.GONE);
            } else if ((isHeight && listView.getTag().equals("height")) //
                    || (!isHeight && listView.getTag().equals("weight"))) {
                if (!pEmpyShowing) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Leaving the middle page flips mDataType; when scrolling settles, the pager jumps back to
     * page 1 without animation and redraws. Example: with height in the middle, a swipe to page 2
     * selects weight; on idle, the middle page shows weight and both sides show height.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
    	
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mPager.setCurrentItem(1, false);
                refreshAllPages();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The jump back to page 1 also calls this method with position 1, which changes
            // nothing.
            if (position != 1) {
                boolean isHeight = mDataType == DATA_TYPE_HEIGHT;
                // 如果当前需要测量身高、切到了体重
                mDataType = isHeight ? DATA_TYPE_WEIGHT : DATA_TYPE_HEIGHT;
            }
        }
    }

    /**
     * Fits each scale's axes itself. The X range comes only from the measured series, index 2,
     * when it has points, and otherwise from the reference series. The Y range always spans every
     * series, so the reference lines stay in view. mChart and mRenderer are inherited from
     * FitZoom.
     */
    private class MeasureFitZoom extends FitZoom {
        public MeasureFitZoom(AbstractChart chart) {
            super(chart);
        }

        @Override
        public void apply() {
            if (((XYChart) mChart).getDataset() != null) {
                int scales = mRenderer.getScalesCount();
                XYSeries[] series = ((XYChart) mChart).getDataset().getSeries();
                int length = series.length;
                if (length > 0) {
                    for (int i = 0; i < scales; i++) {
                        // Starts from inverted extremes so the first series that matches sets both
                        // ends.
                        double[] range = new double[] {
                                Double.MAX_VALUE, -Double.MAX_VALUE,
                                Double.MAX_VALUE, -Double.MAX_VALUE
                        };
                        for (int j = 0; j < length; j++) {
                            if (i == series[j].getScaleNumber()) {

                                // 横轴范围只按第三个序列（实际测量值）计算
                                // With no measured point, the two reference series give the months.
                                if (j == 2 ? series[j].getItemCount() > 0
                                        : series[2].getItemCount() == 0) {
                                    double minX = series[j].getMinX();
                                    double maxX = series[j].getMaxX();
                                    range[0] = Math.min(range[0], minX);
                                    range[1] = Math.max(range[1], maxX);

                                    // A single month would give a zero-width axis, so half a month
                                    // is added on each side. Example: one point at month 5 gives
                                    // 4.5 to 5.5.
                                    if (maxX - minX < 0.0001) {
                                        range[0] -= 0.5;
                                        range[1] += 0.5;
                                    }
                                }

                                range[2] = Math.min(range[2],
                                        series[j].getMinY());

                                range[3] = Math.max(range[3],
                                        series[j].getMaxY());
                            }
                        }
                        double spanX = Math.abs(range[1] - range[0]);
                        double spanY = Math.abs(range[3] - range[2]);

                        // Adds one fortieth of each span on both sides. Example: months 3 to 11
                        // span 8, a margin of 0.2, giving an axis from 2.8 to 11.2.
                        double marginX = spanX / 40;
                        double marginY = spanY / 40;

                        mRenderer.setRange(new double[] {
                                range[0] - marginX, range[1] + marginX,
                                range[2] - marginY, range[3] + marginY
                        }, i);
                    }
                }
            }
        }
    }

    /**
     * Stored as each page view's tag and read back by refreshDisplay.
     */
    private class ViewHolder {
        GraphicalView chartView;
        ListView listViewHeight, listViewWeight;
        View emptyHeight, emptyWeight;
        TextView subTitle;
    }
}
