/*
 * Shows the comments of one task in a list, loads them from the server in pages and posts new
 * ones. onCreate reads the task id and flag from the intent, then init wires the list, its
 * load-more footer and the send button. Each load runs a CommentTask: its background step calls
 * getComment, and its UI step merges the rows into the array that LoadCommentAdapter also holds.
 * getComment records in curNum and lastTime how many comments the last page held and the time of
 * its last comment, and a footer tap sends that time back as the bTime query for the next page.
 * Posting runs on a plain thread through postComment, which takes the comment shown at once back
 * out of the shared array when the server did not accept it.
 */
package cn.talsarel.neorecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.box.CommentListView;
import cn.talsarel.neorecord.net.CustomHttpClient;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity implements View.OnClickListener {
    
    /**
     * Load type codes passed as the third AsyncTask parameter; only REFRESH is treated apart,
     * where onPostExecute ends the pull-to-refresh animation.
     */
    public static final int LOAD = 1;
    public static final int REFRESH = 2;
    public static final int PAGELOAD = 3;
    private ImageButton btnRight;
    private Button btn_send;
    private CommentListView listView;
    private EditText comment_edit;
    private LoadCommentAdapter listAdapter;
    /**
     * Row data shared by reference with listAdapter and every CommentTask; each map may hold the
     * keys comment, date, userName and icon_path, and any of them may be absent.
     */
    private List<HashMap<String, String>> array;
    /**
     * cTime of the last item of the most recent page whose last item had a nonzero cTime; it goes
     * out as bTime to fetch the following page.
     */
    private long lastTime;
    /**
     * Read from the long extra taskId and narrowed to int; it stays 0 when the extra is missing.
     */
    private int taskId;
    /**
     * True until the first CommentTask finishes, so the no-comments toast appears only after the
     * initial load.
     */
    private boolean isFirstTime = true;
    /**
     * Number of comments in the last successful page; getComment sets it only on a success answer,
     * so a failed request leaves the old value.
     */
    private int curNum;
    /**
     * From the iscomment extra; read only by autoPopCommentEdit to decide whether to show the soft
     * keyboard.
     */
    private boolean iscomment;

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public int getCurNum() {
        return curNum;
    }

    public void setCurNum(int curNum) {
        this.curNum = curNum;
    }

    /**
     * Adapter over the same list object the activity holds, so changes made to the activity's
     * array appear once notifyDataSetChanged is called.
     */
    class LoadCommentAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        
        private List<HashMap<String, String>> array;

        public LoadCommentAdapter(List<HashMap<String, String>> array) {
            this.array = array;
            mInflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return array.size();
        }

        @Override
        public Object getItem(int position) {
            return array.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a row is inflated only when none is passed in, and its views are
            // cached in a ViewHolder tag so findViewById runs once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.comment_item, null);
                holder.textView = (TextView) convertView
                        .findViewById(R.id.textView);
                holder.dateTime = (TextView) convertView
                        .findViewById(R.id.time);
                holder.userName = (TextView) convertView
                        .findViewById(R.id.user_name);
                holder.user_icon = (ImageView) convertView.findViewById(R.id.user_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String comment = array.get(position).get("comment");
            String dateTime = array.get(position).get("date");
            String userName = array.get(position).get("userName");
            String icon_path = array.get(position).get("icon_path");
            // An empty comment or date leaves the recycled TextView's earlier text in place, while
            // an empty userName is replaced by the literal text null.
            if (!TextUtils.isEmpty(comment))
                holder.textView.setText(comment);
            if (!TextUtils.isEmpty(dateTime))
                holder.dateTime.setText(dateTime);
            if (!TextUtils.isEmpty(userName))
                holder.userName.setText(userName);
            else
                holder.userName.setText("null");
            // The icon is set only when the path names an existing file; otherwise the view keeps
            // the image it already had.
            if (!TextUtils.isEmpty(icon_path)) {
                File file = new File(icon_path);
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    holder.user_icon.setImageURI(uri);
                }
            }

            return convertView;
        }
        
        /**
         * Inserts at index 1, below the first row, and refreshes the list; it needs at least one
         * row already, since add throws IndexOutOfBoundsException on an empty list.
         */
        public void addComment(HashMap<String, String> map) {
            array.add(1, map);
            notifyDataSetChanged();
        }
        
        /**
         * Appends without notifying the list, so a caller must call notifyDataSetChanged
         * afterwards.
         */
        public void addArrayItem(HashMap<String, String> map) {
            array.add(map);
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.box_comment);
        Intent intent = getIntent();
        if(null !=intent){
            taskId = (int)intent.getLongExtra("taskId", 0);
            iscomment = intent.getBooleanExtra("iscomment", false);
        }
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("评论");
        btnRight = (ImageButton)findViewById(R.id.btn_right);
        // The right-hand header button is hidden on this screen.
        btnRight.setVisibility(View.GONE);
        init();
    }

    private void init() {
        listView = (CommentListView) findViewById(R.id.listview);
        array = new ArrayList<HashMap<String,String>>();
        listAdapter = new LoadCommentAdapter(array);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       // Footer row holding a progress bar and a tap-to-load-more label; the label starts hidden
       // so only the spinner shows during the first load.
       final View footView = inflater.inflate(R.layout.progress, null);
        final ProgressBar fprogress = (ProgressBar) footView.findViewById(R.id.progressBar);
        final TextView ftextRefresh = (TextView) footView.findViewById(R.id.progress_tv);
        ftextRefresh.setText("点击显示更多");
        ftextRefresh.setVisibility(View.GONE);
        footView.setPadding(0, 20, 0, 20);
        listView.addFooterView(footView);
        
        
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(listAdapter);
        
        // First page: a lastTime of -1 makes getComment leave out bTime and makes onPostExecute
        // replace the rows.
        loadCommentMessage(taskId,-1,array,listAdapter,footView,LOAD);
       
      
        //下拉刷新
        listView.setonRefreshListener(new CommentListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh also asks for the first page, so it replaces the rows when comments
                // come back.
                loadCommentMessage(taskId,-1,array,listAdapter,footView,REFRESH);
            }
        });
        //点击加载更多
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner takes the label's place while the next page loads; onPostExecute
                // swaps them back.
                fprogress.setVisibility(View.VISIBLE);
                ftextRefresh.setVisibility(View.GONE);
                // A last page of 10 or fewer comments is taken as the final one, e.g. 7 hides the
                // footer and shows a toast while 15 keeps it; the next page is requested in both
                // cases.
                if (getCurNum() <= 10) {
                    footView.setVisibility(View.GONE);
                    Utils.showToast(getApplicationContext(), "已经获取全部评论！");
                } else {
                    footView.setVisibility(View.VISIBLE);
                }
                // Sends the stored lastTime as bTime; since it is not -1, onPostExecute appends
                // the result instead of replacing the list.
                loadCommentMessage(taskId,getLastTime(),array,listAdapter,footView,PAGELOAD);
            }
        });
        comment_edit = (EditText)findViewById(R.id.edit_content);
        btn_send = (Button)findViewById(R.id.btn_send);
        //发送评论
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> comment_map = new HashMap<String, String>();
                String comment = comment_edit.getText().toString();
                // Checks run in order: empty text first, then login, and only then is the comment
                // shown and posted.
                if(TextUtils.isEmpty(comment))
                    Toast.makeText(getApplicationContext(), "不能为空", Toast.LENGTH_SHORT).show();
                else if(!UserInfoProcessor.isLogin(getApplicationContext())){
                    Toast.makeText(getApplicationContext(), "请登录后再评论", Toast.LENGTH_SHORT).show();
                }
                else{
                    comment_map.put("comment", comment);
                    // Local posting time in the same pattern getComment uses for server times.
                    String dateTime = DateFormat.format("yyyy-MM-dd  kk:mm:ss", System.currentTimeMillis()).toString();
                    comment_map.put("date", dateTime);
                    // The comment is shown at the top right away, before the server answers. It
                    // stays in the list only if the post succeeds, and it has no userName, so it
                    // displays as "null".
                    array.add(0, comment_map);
                    listAdapter.notifyDataSetChanged();
                    //发送评论
                    postComment(taskId,comment_map,listAdapter,array,footView);
                    // The box is cleared right after the post thread starts, before its outcome is
                    // known; comment_map already holds the text.
                    comment_edit.setText(null);
                }
            }
        });
    }
    
    /**
     * Focuses the comment box and, when iscomment is set, shows the soft keyboard after 500 ms
     * from a Timer thread.
     */
    private void autoPopCommentEdit() {
        comment_edit.setFocusable(true);
        comment_edit.setFocusableInTouchMode(true);
        comment_edit.requestFocus();
        if(iscomment){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) comment_edit
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(comment_edit, 0);
            }
        }, 500);
        }
    }

    /*
     * int id //任务ID 
     * adapter //适配器  
     * footView //自定义加载布局
     */    
    private void loadCommentMessage(int id, long lastTime,List<HashMap<String, String>> array,LoadCommentAdapter adapter,View footView,int loadType) {
        // Each load makes a new CommentTask, since an AsyncTask can be executed only once; the
        // int, long and int arguments are boxed into Object params and unboxed in doInBackground.
        CommentTask task = new CommentTask(array,adapter,footView);
        task.execute(id,lastTime,loadType);
    }
    
    /**
     * Sends the comment as JSON with content and a fixed starLevel of 10; posted turns true only
     * for HTTP 200 with success true in the answer.
     */
    private void postComment(int task_id, final HashMap<String, String> comment_map, final LoadCommentAdapter listAdapter,final List<HashMap<String, String>> array,final View footView) {
        new Thread() {
            @Override
            public void run() {
                boolean posted = false;
                // Without a connection nothing is sent, and posted stays false so the shown
                // comment is removed.
                if (Utils.isConnected(CommentActivity.this)) {
                    String tocken = Config.getString(
                            getApplicationContext(), "tocken", null);
                    String uri = Config.rootPath;
                    // The address is built step by step: filter, the task id, the tocken query,
                    // then cmts; getComment builds the same address.
                    uri = UriUtils.addSegement("filter", uri);
                    uri = UriUtils.addSegement(String.valueOf(task_id), uri);
                    uri = UriUtils.addQuery("tocken", tocken, uri);
                    uri = UriUtils.addSegement("cmts", uri);
                    try {
                        JSONObject json = new JSONObject();
                        json.put("content", comment_map.get("comment"));
                        // starLevel goes out as a byte value of 10 for every comment.
                        json.put("starLevel", Byte.parseByte(String.valueOf(10)));
                        HttpPost post = new HttpPost(uri);
                        HttpClient client = CustomHttpClient.getHttpClient();
                        StringEntity entity = new StringEntity(json.toString(),
                                HTTP.UTF_8);
                        post.setEntity(entity);
                        HttpResponse response = client.execute(post);
                        // Any status other than 200 ends without a toast and with posted false.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 获得http连接，也可以说网络正常
                            HttpEntity resultEntity = response.getEntity();
                            String result = EntityUtils.toString(resultEntity);
                            if (result != null) {
                                JSONObject json1 = new JSONObject(result);
                                if (json1.getBoolean("success")) {
                                    posted = true;
                                    showToastOnUiThread("提交成功");
                                } else {
                                    // The server's reason text is shown as it came.
                                    showToastOnUiThread(json1.getString("reason"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    } catch (HttpHostConnectException e) {
                        showToastOnUiThread("无法连接服务器");
                    } catch (ConnectTimeoutException e) {
                        showToastOnUiThread("连接超时");
                    } catch (SocketTimeoutException e) {
                    } catch (Exception e) {
                    } finally {
                        // Runs after each attempt, success or failure, to release expired
                        // connections of the shared client.
                        CustomHttpClient.closeExpiredConnections();
                    }
                } else {
                    // Exceptions without a toast, including parse errors, end the attempt
                    // silently; all paths reach the posted check below.
                    showToastOnUiThread("请连接网络");
                }
                if (!posted) {
                    // The comment shown before the answer goes again when it was not posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // HashMap removal matches by keys and values, so the map is found even
                            // though the list may have changed; this runs on the UI thread because
                            // the adapter reads the list there.
                            array.remove(comment_map);
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Lets the worker threads of postComment and getComment show toasts, which must be made on the
     * UI thread.
     */
    private void showToastOnUiThread(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.showToast(getApplicationContext(), text);
            }
        });
    }
    
    /**
     * Runs on the CommentTask background thread; it fills list and returns it, returning it
     * unchanged when offline or when the request fails before any item is parsed.
     */
    private List<HashMap<String, String>> getComment(int task_id, long lastTime, List<HashMap<String, String>> list) {
        if (Utils.isConnected(CommentActivity.this)) {
            String tocken = Config.getString(
                    getApplicationContext(), "tocken", null);
            String uri = Config.rootPath;
            uri = UriUtils.addSegement("filter", uri);
            uri = UriUtils.addSegement(String.valueOf(task_id), uri);
            uri = UriUtils.addQuery("tocken", tocken, uri);
            // -1 marks a first-page request, so no bTime is added.
            if (lastTime != -1) {
                uri = UriUtils.addQuery("bTime", String.valueOf(lastTime), uri);
            }
            uri = UriUtils.addSegement("cmts", uri);
            try {
                HttpGet get = new HttpGet(uri);
                HttpClient client = CustomHttpClient.getHttpClient();
                HttpResponse response = client.execute(get);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity resultEntity = response.getEntity();
                    String result = EntityUtils.toString(resultEntity, "UTF-8");
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        if (json.getBoolean("success")) {
                            JSONArray array = json.getJSONArray("resource");
                            // curNum is set before the items are parsed; if an item fails to
                            // parse, the items added before it stay in list and curNum still holds
                            // the full page count.
                            setCurNum(array.length());
                            for (int i = 0; i < array
                                    .length(); i++) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                JSONObject ojson = array.getJSONObject(i);
                                String comment = ojson
                                        .getString("content");
                                byte lev = (byte) ojson.getInt("starLevel");
                                long cTime = ojson
                                        .getLong("cTime");
                                if (!TextUtils.isEmpty(comment)) {
                                    map.put("comment", comment);
                                    
                                }
                                // A cTime of 0 gives the row no date; lastTime is taken only from
                                // the page's last item and only when its cTime is nonzero, e.g. a
                                // page whose last cTime is 0 keeps the previous lastTime.
                                if (cTime != 0) {
                                    String dateTime = DateFormat
                                            .format("yyyy-MM-dd  kk:mm:ss",
                                                    cTime).toString();
                                    map.put("date", dateTime);
                                    if (i == array.length()- 1) {
                                        setLastTime(cTime);
                                    }
                                }
                                // userName is optional; when it is absent or empty the adapter
                                // shows the text null.
                                if (ojson.has("userName")) {
                                    String name = ojson
                                            .getString("userName");
                                    if (!TextUtils.isEmpty(name)) {
                                        map.put("userName", name);
                                    }
                                }
                                list.add(map);
                            }
                        } else {
                            // The reason is read and not kept, so an unsuccessful answer leaves
                            // list empty.
                            json.getString("reason");
                        }
                    }
                }
            } catch (JSONException e) {
            } catch (UnsupportedEncodingException e) {
            } catch (HttpHostConnectException e) {
                showToastOnUiThread("无法连接服务器");
            } catch (ConnectTimeoutException e) {
                showToastOnUiThread("连接超时");
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
            } finally {
                CustomHttpClient.closeExpiredConnections();
            }
        }
        return list;
    }
    
    
    
    /**
     * Click handler of the activity itself; any view it is set on closes this screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }
    
    /**
     * AsyncTask taking id, time and load type as Object params; its result is the new rows and is
     * never null, since getComment returns the list it was given.
     */
    class CommentTask extends AsyncTask<Object, Integer, List<HashMap<String, String>>> {
        public CommentTask( List<HashMap<String, String>> array,LoadCommentAdapter adapter,View footView) {
            this.array = array;
            this.adapter = adapter;
            this.footView = footView;
        }
        private List<HashMap<String, String>> array;
        private LoadCommentAdapter adapter;
        private View footView;
        private int loadType;
        private long time;
        @Override
        protected List<HashMap<String, String>> doInBackground(Object... params) {
            // The casts need exactly Integer, Long, Integer in that order, matching what
            // loadCommentMessage passes.
            int id = (Integer) params[0];
            time = (Long) params[1];
            // loadType and time are kept in fields so onPostExecute can tell a pull-to-refresh
            // and a first-page load apart; AsyncTask makes these writes visible on the UI thread.
            loadType = (Integer) params[2];
            
            List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
            list = getComment(id,time,list);
            return list;
        }
        
        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // Runs on the UI thread, where the list lays out the adapter's items. Old items are
            // dropped only for a first-page request (time -1) that brought comments, just before
            // the result is appended, so a first-page load replaces the list and a page load
            // extends it. A failed request brings none and leaves the list as it was.
            if (time == -1 && !result.isEmpty()) {
                array.clear();
            }
            array.addAll(result);
            adapter.notifyDataSetChanged();
            // total is the size of the last successful page, not the size of the list.
            int total = getCurNum();
            if (total == 0) {
                footView.setVisibility(View.GONE);
                if (isFirstTime) {
                    Toast.makeText(getApplicationContext(), "还没人评论，赶快抢沙发！", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Under 10 comments hides the footer as no further page is expected, e.g. 7; in
                // every nonzero case the spinner is turned back into the tap label.
                if (total < 10) {
                    footView.setVisibility(View.GONE);
                }
                footView.findViewById(R.id.progress_tv).setVisibility(View.VISIBLE);
                footView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
            // Only a pull-to-refresh has a header animation to stop.
            if (loadType == REFRESH)
            listView.onRefreshComplete();
            // Cleared after the first result, whatever it held, so later empty pages show no
            // toast.
            isFirstTime = false;
        }
    }
    
    
    /**
     * Holds a row's views so getView looks them up only when the row is first inflated.
     */
    public static class ViewHolder {
        public TextView textView;
        public TextView dateTime;
        public TextView userName;
        public ImageView user_icon;
    }
}
