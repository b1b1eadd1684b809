/*
 * Shows a grid of stories as a poster row followed by rows of three cover images, each cover
 * loaded on its own background task from the app assets or from a downloaded copy in a cache
 * folder. The list `storys` is the same object the adapter reads, so loadJson and notif refill it
 * in place and then notify the adapter. A StoryAsynTask is started with the stored story version
 * code on create and again when the refresh button is pressed. Tapping a cover opens the login
 * screen if no user is logged in, and otherwise opens the player with that story's fields as
 * extras. The player service is started in onCreate and stopped in onDestroy.
 */
package cn.talsarel.neorecord.story;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.BaseActivity;
import cn.talsarel.neorecord.LoginActivity;
import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.neorecord.story.lyric.Story;
import cn.talsarel.neorecord.tasks.StoryAsynTask;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryListActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Wraps the same list object as storys, so storys must be cleared and refilled rather than
	 * reassigned, or the adapter would keep drawing the old list.
	 */
	private StoryAdapter mAdapter;
	private List<Story> storys = new ArrayList<Story>();
	private ListView mListView;
	/**
	 * Static, so these flags are shared by every instance of this activity; isExit stays true from
	 * the first back press until the timer task resets it.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	private StoryPlayerService mStoryPlayerService;
	/**
	 * Folder under the story image directory where ImgLoadTask keeps downloaded copies of remote
	 * covers.
	 */
	private File cache;
	private TextView title;
	private ImageButton btn_left;
	private ImageButton btn_right;
	private ProgressBar mProgressBar;
	
	private boolean mBound = false;
	ServiceConnection conn=new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the bound service returns a StoryPlayerService.PlayerBinder; any
			// other binder throws ClassCastException here.
			StoryPlayerService.PlayerBinder binder = (StoryPlayerService.PlayerBinder) service;
			mStoryPlayerService = binder.getService();
			mBound = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_story);
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setEmptyView(findViewById(android.R.id.empty));
		
		title = (TextView) findViewById(R.id.title);
		title.setText("故事");
		btn_left = (ImageButton) findViewById(R.id.btn_left);
		btn_right = (ImageButton) findViewById(R.id.btn_right);
		btn_right.setImageResource(R.drawable.topbar_btn_icon_refresh);
		btn_left.setVisibility(View.GONE);
		btn_right.setVisibility(View.GONE);
		btn_right.setOnClickListener(this);
		
		mProgressBar = (ProgressBar) findViewById(R.id.prog_bar);
		
		// Created before the adapter is attached, so any ImgLoadTask the first rows start already
		// has a folder to write into.
		cache = new File(Utils.getStoryImgDir(), "cache");
		if (!cache.exists()) {
			cache.mkdirs();
		}

		mAdapter = new StoryAdapter(storys);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new StoryPlayListener());

		showProgressBar(true);
		new StoryAsynTask(this).execute(Config.getStoryVersionCode(this));
		Intent intent = new Intent(this, StoryPlayerService.class);
		// startService keeps the player service running whether or not anything is bound to it,
		// until onDestroy calls stopService.
		startService(intent);
	}
	
	/**
	 * The body is empty, so every call to this method has no visible effect.
	 */
	public void showProgressBar(boolean flag) {
	}

	/**
	 * Expects an object whose "list" array holds entries with a "location" field; only entries
	 * whose location is "local" are kept. A kept entry missing any of the five fields read makes
	 * getString throw JSONException, which leaves storys only partly filled.
	 */
	public void loadJson(String json) throws JSONException {
		// Cleared in place instead of replaced, because the adapter holds a reference to this
		// exact list.
		if (storys != null && storys.size() > 0) {
			storys.clear();
		}
		
		JSONArray tasksStr = new JSONObject(json).getJSONArray("list");

		for (int i = 0; i < tasksStr.length(); i++) {
			JSONObject taskStr = tasksStr.getJSONObject(i);
			String story_location = taskStr.getString("location");
			if (story_location.equals("local")) {
				String story_title = taskStr.getString("story_title");
				String story_imgUrl = taskStr.getString("story_pic_url");
				String story_mp3Url = taskStr.getString("story_mp3_url");
				String story_lyricUrl = taskStr.getString("story_lyric_url");
				String story_tags = taskStr.getString("story_tags");
				Story story = new Story(story_lyricUrl, story_mp3Url,
						story_title, story_imgUrl, story_tags, story_location,0L);
				storys.add(story);
				// Notifies after each added story, so the grid can redraw once per kept entry.
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Rebuilds storys from every row of the story content provider whatever its location, unlike
	 * loadJson, which keeps only local entries.
	 */
	public void notif() {
		if (storys != null && storys.size() > 0) {
			storys.clear();
		}
		Cursor cursor = getContentResolver().query(DBContentprovider.URI_STORY, null,
		        null, null, null);
		// A null cursor skips the loop, so the list stays empty and the grid shows only the poster
		// row after the notify below.
		while (cursor != null && cursor.moveToNext()) {
            String story_title = cursor.getString(cursor.getColumnIndex("story_title"));
            String story_imgUrl = cursor.getString(cursor.getColumnIndex("story_imgUrl"));
            String story_mp3Url = cursor.getString(cursor.getColumnIndex("story_mp3Url"));
            String story_lyricUrl = cursor.getString(cursor.getColumnIndex("story_lyricUrl"));
            String story_tags = cursor.getString(cursor.getColumnIndex("story_tags"));
            String story_location = cursor.getString(cursor.getColumnIndex("story_location"));
            Story story = new Story(story_lyricUrl, story_mp3Url,
					story_title, story_imgUrl, story_tags, story_location,0L);
            storys.add(story);
        }
		if (cursor != null) {
			cursor.close();
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press arms isExit and shows a toast; a second press within 2000 ms exits
		// through ApplicationManager. Returning true consumes the key, so the system never
		// finishes the activity on back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isExit == false) {
				isExit = true;
				Toast.makeText(this, "再按一次退出登录", Toast.LENGTH_SHORT).show();
				if (!hasTask) {
					// A TimerTask can be scheduled only once, so a new one is made each time.
					// hasTask marks one as pending until it has run.
					hasTask = true;
					tExit.schedule(new TimerTask() {
						@Override
						public void run() {
							isExit = false;
							hasTask = false;
						}
					}, 2000);
				}
			} else {
				ApplicationManager.get().exitApp(this);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Initialised when the activity is constructed, so it exists before onKeyDown can use it.
	 */
	Timer tExit = new Timer();

	/**
	 * The refresh button is the only view this listener is set on, so any click here reloads the
	 * story list.
	 */
	@Override
	public void onClick(View v) {
		showProgressBar(true);
		new StoryAsynTask(StoryListActivity.this).execute(Config.getStoryVersionCode(StoryListActivity.this));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent intent = new Intent(this, StoryPlayerService.class);
		stopService(intent);
	}
	
	/**
	 * Takes the cover path or URL and its location. doInBackground resolves a local path and hands
	 * it to onProgressUpdate through publishProgress, which runs on the UI thread and sets the
	 * image; the returned value is always null.
	 */
	class ImgLoadTask extends AsyncTask<String, HashMap<String, String>, String> {
        
        private ImageView textView;
        
        public ImgLoadTask(ImageView textView){
            this.textView = textView;
        }
        @Override
        protected String doInBackground(String... params) {
        	HashMap<String, String> map = new HashMap<String, String>();
            String path = params[0];
            String location = params[1];
            String localpath = null;
            try {
            	// "local" paths are used as given, as paths under the assets folder; any other
            	// location is fetched into the cache folder by Utils.getLoadFileURI. If that
            	// throws, localpath stays null and no image is set.
            	if (location.equals("local")) {
					localpath = path;
            	}else {
            		localpath = Utils.getLoadFileURI(path,cache).getPath();
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
            map.put("location", location);
            map.put("path", localpath);
            publishProgress(map);
            return null;
        }
        @Override
        protected void onProgressUpdate(HashMap<String, String>... values) {
        	String loaction = values[0].get("location");
            String path = values[0].get("path");
            // A location other than "remote" or "local" sets no image, even though doInBackground
            // still tried to download it.
            if (loaction.equals("remote") && !TextUtils.isEmpty(path)) {
            	final Drawable drawable = BitmapDrawable.createFromPath(path);
                textView.setImageDrawable(drawable);
			} else if (loaction.equals("local") && !TextUtils.isEmpty(path)){
				InputStream in;
				try {
					in = getResources().getAssets().open("stories/"+path);
					textView.setImageBitmap(BitmapFactory.decodeStream(in));
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }

    }
	
	private class StoryAdapter extends BaseAdapter implements View.OnClickListener {

		private List<Story> storys;

		public StoryAdapter(List<Story> storys) {
			this.storys = storys;
		}

		/**
		 * The first row is the poster and the others hold up to three stories, so integer division
		 * rounds up. For example, 0 stories give (0+2)/3+1 = 1 row, and 4 stories give 6/3+1 = 3
		 * rows, holding 3 and 1 covers.
		 */
		@Override
		public int getCount() {
			// first row is the poster, the rest hold three stories each
			int count = (storys.size() + 2) / 3 + 1;
			return count;
		}

		@Override
		public Object getItem(int position) {

			// Returns a label for the row type, not a Story, so callers cannot read stories
			// through getItem.
			return getItemViewType(position) == 0 ? "童装展示" : "故事书";
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			int type = getItemViewType(position);
			// The poster image and click listener are set only when the view is inflated; a
			// recycled type 0 view already carries them, because the two view types are recycled
			// separately.
			if (type == 0) {
				if (view == null) {
					view = getLayoutInflater().inflate(
							R.layout.tongzhuang_item, null);
					ImageView img = (ImageView) view.findViewById(R.id.img);
					img.setImageResource(R.drawable.story_poster_image);
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									TongzhuangListActivity.class);
							startActivity(intent);
						}
					});
				}
			} else {
				// Caches the six child lookups per row view and is stored as the view's tag.
				class ViewHolder {
					FrameLayout story1;
					FrameLayout story2;
					FrameLayout story3;
					ImageView txtTitle1;
					ImageView txtTitle2;
					ImageView txtTitle3;

				}
				
				if (view == null) {
					view = getLayoutInflater().inflate(
							R.layout.grid_line_story, null);
					ViewHolder holder = new ViewHolder();
					holder.story1 = (FrameLayout) view.findViewById(R.id.story_1);
					holder.story2 = (FrameLayout) view.findViewById(R.id.story_2);
					holder.story3 = (FrameLayout) view.findViewById(R.id.story_3);
					holder.txtTitle1 = (ImageView) view.findViewById(R.id.txt_title1);
					holder.txtTitle2 = (ImageView) view.findViewById(R.id.txt_title2);
					holder.txtTitle3 = (ImageView) view.findViewById(R.id.txt_title3);
					// The adapter itself handles taps on all three covers and reads the tapped
					// Story back from the image's tag.
					holder.txtTitle1.setOnClickListener(this);
					holder.txtTitle2.setOnClickListener(this);
					holder.txtTitle3.setOnClickListener(this);

					view.setTag(holder);
				}
				// Row 1 starts at story 0 and row 2 at story 3. The first slot always exists,
				// because getCount only adds a row when at least one story is left for it.
				int first = position * 3 - 3;
				ViewHolder holder = (ViewHolder) view.getTag();

				holder.txtTitle1.setTag(storys.get(first));
				holder.story1.setTag(storys.get(first));
				new ImgLoadTask(holder.txtTitle1).execute(storys.get(first).getBg_url(),storys.get(first).getLocation());
				if (first + 1 < storys.size()) {
					holder.txtTitle2.setTag(storys.get(first + 1));
					holder.story2.setTag(storys.get(first + 1));
					new ImgLoadTask(holder.txtTitle2).execute(storys.get(first+1).getBg_url(),storys.get(first+1).getLocation());
					holder.story2.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE, unlike GONE, keeps the empty slot's space in the row layout.
					holder.story2.setVisibility(View.INVISIBLE);
				}

				if (first + 2 < storys.size()) {
					holder.txtTitle3.setTag(storys.get(first + 2));
					holder.story3.setTag(storys.get(first + 2));
					new ImgLoadTask(holder.txtTitle3).execute(storys.get(first+2).getBg_url(),storys.get(first+2).getLocation());
					holder.story3.setVisibility(View.VISIBLE);
				} else {
					holder.story3.setVisibility(View.INVISIBLE);
				}
			}
			return view;
		}

		@Override
		public void onClick(View v) {
			try {
				// Without a login the tap only opens LoginActivity, and the story is not
				// remembered.
				if (!UserInfoProcessor.isLogin(getApplicationContext()))  {
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					startActivity(intent);
				}else {
					Story story = (Story) v.getTag();
					if (story != null) {
						// Only the title, mp3, lyric and location go to the player; the cover URL
						// and tags are not passed.
						Intent intent = new Intent(getApplicationContext(),StoryPlayerActivity.class);
						intent.putExtra("story_title", story.getTitle());
						intent.putExtra("story_mp3", story.getMp3());
						intent.putExtra("story_lyric", story.getLyric());
						intent.putExtra("story_location", story.getLocation());
						startActivity(intent);
					}
				}
				
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Only logs. Taps on covers and on the poster are handled by the listeners set on those views
	 * in getView.
	 */
	private class StoryPlayListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d("NeoBaby", "Story item clicked");
		}
	}

}
