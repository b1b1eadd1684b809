/*
 * Lets the user drill through three levels of regions (province, city, district) and returns the
 * chosen names joined as one string. The field level (0 to 2) selects both the asset file readFile
 * loads and the JSON array the adapter lists, so every level change is followed by a fresh
 * adapter. Tapping a row stores its name, keeps only next-level entries whose code starts with a
 * prefix of the tapped code, and advances. At the district level the joined address is returned
 * through setResult and the activity finishes. Back, by key or title button, steps up one level
 * and cancels from the top.
 */
package cn.talsarel.neorecord;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.yiqian.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends BaseActivity implements
		android.widget.AdapterView.OnItemClickListener, android.view.View.OnClickListener {
	/**
	 * Parsed province file. It stays an empty object if parsing fails, and the adapter then shows
	 * zero rows.
	 */
	private JSONObject province;
	/**
	 * Current depth: 0 province, 1 city, 2 district. readFile, readAddress, initContent and the
	 * adapter all branch on it.
	 */
	private byte level;
    private JSONArray city;
	private JSONArray district;
	/**
	 * Name fragments concatenated in this order for both the title and the returned address.
	 */
	private String provinceStr;
	private String cityStr;
	private String districtStr;
	private AddressAapter adapter;
	private TextView title;

	private ImageButton mRightBtn, mLeftBtn;

    private ListView mList;

    public AddressActivity() {
        super();
		province = new JSONObject();
		city = new JSONArray();
		district = new JSONArray();
		provinceStr = "";
		cityStr = "";
		districtStr = "";
		level = 0;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address);
		initView();
	}

    private void initView() {
        mLeftBtn = (ImageButton) findViewById(R.id.btn_left);
        mRightBtn = (ImageButton) findViewById(R.id.btn_right);
        title = (TextView) findViewById(R.id.title);
        mRightBtn.setVisibility(View.GONE);
        title.setText("地址");
		mLeftBtn.setOnClickListener(this);
        initList();
    }

    /**
     * 初始化列表
     */
    private void initList() {
        mList = (ListView) findViewById(R.id.list_address);
        initAddress();
        adapter = new AddressAapter();
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(this);
        mList.setDivider(null);
        mList.setFadingEdgeLength(0);
        mList.setCacheColorHint(0);
    }

    /*
     * 初始化数据
     */
    private void initAddress() {
        // Only the province file is parsed here, since level is still 0 before the first tap.
        String content = readFile();
        if (!content.equals("")) {
            try {
                province = new JSONObject(content);
            } catch (JSONException e) {
                Log.i("NeoBaby", " jsonarray init error" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取当前级别的地址文件内容
     */
    private String readFile() {
        // Stays empty when the asset holds no bytes, which initAddress treats as nothing to parse.
        String res = "";
        InputStream in = null;
        ByteArrayBuffer arrayByte = null;
        try {
            in = readAddress(level);
            // available() only sets the buffer's starting capacity. The loop reads byte by byte to
            // end of stream, so the whole file is kept even if it is longer than the estimate.
            int length = in.available();
            arrayByte = new ByteArrayBuffer(length);
            int data;
            while ((data = in.read()) != -1) {
                arrayByte.append(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (!arrayByte.isEmpty()) {
            // The assets are decoded as GB2312, so they must be stored in that encoding for names
            // to display correctly.
            res = EncodingUtils.getString(arrayByte.toByteArray(), "GB2312");
        }
        return res;
    }

	/**
	 * Maps the level to one of three asset files; any other value returns null.
	 */
	private InputStream readAddress(byte level) throws IOException {
		AssetManager assetManager = getResources().getAssets();
		InputStream in = null;
		switch (level) {
		case 0:
			in = assetManager.open("json-array-of-province.json");
			break;
		case 1:
			in = assetManager.open("json-array-of-city.json");
			break;
		case 2:
			in = assetManager.open("json-array-of-district.json");
			break;
		}
		return in;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TextView text = (TextView) view.findViewById(R.id.content);
		// The tag holds the row's code, put there by getView.
		String code = (String) text.getTag();
		if (level == 0 || level == 1) {
			if (level == 0) {
				if (!provinceStr.equals(""))
					provinceStr = "";
				provinceStr += text.getText();
				// Keeping the first two characters lets initContent match cities by prefix. For
				// example, a tag of 123456 becomes 12, and only cities whose code starts with 12
				// are kept.
				code = code.substring(0, 2);
			} else {
				if (!cityStr.equals(""))
					cityStr = "";
				cityStr += text.getText();
				// Likewise the first four characters select districts, so 123456 becomes 1234.
				code = code.substring(0, 4);
				// Runs after cityStr is set, so a placeholder city name is blanked before it
				// reaches the title.
				filterName();
			}
			// level must advance before readFile and initContent, because both pick their file or
			// array from the new level.
			level++;
			String content = readFile();
			initContent(code, content);
			// A new adapter is set because getCount and getView read level directly, so the list
			// has to be rebound to show the new level.
			adapter = new AddressAapter();
			mList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			districtStr += text.getText();
			// RESULT_OK is set again below with the intent that carries the address.
			setResult(RESULT_OK);
			Intent intent = new Intent();
			// Runs before joining, so a placeholder district name is left out of the result.
			filterName();
			intent.putExtra("address", provinceStr + cityStr + districtStr);
			setResult(RESULT_OK, intent);
			finish();
		}
		setTitle();
	}

	private void setTitle() {
		String address = provinceStr + cityStr + districtStr;
		title.setText(address);
	}

	/**
	 * Blanks the placeholder names 市辖区 (city districts) and, for cities only, 县 (counties). The
	 * joined address then skips those levels.
	 */
	private void filterName() {
		if (cityStr.equals("市辖区") || cityStr.equals("县")) {
			cityStr = "";
		}
		if (districtStr.equals("市辖区")) {
			districtStr = "";
		}
	}

	/**
	 * Rebuilds city or district on every call by parsing the level's whole file and keeping
	 * entries whose code starts with the given prefix. On a JSON error the trace is printed and
	 * the array keeps what was added before it.
	 */
	private void initContent(String code, String content) {
		try {
			JSONArray arr;
			int i = 0;
			JSONObject obj;
			if (level == 1) {
				arr = (new JSONObject(content)).getJSONArray("city");
				if (city.length() > 0) {
					city = new JSONArray();
				}
				while (i < arr.length()) {
					obj = arr.getJSONObject(i);
					String string = obj.getString("code");
					if (string.substring(0, 2).equals(code)) {
						city.put(obj);
					}
					i++;
				}
			} else {
				arr = (new JSONObject(content)).getJSONArray("district");
				if (district.length() > 0) {
					district = new JSONArray();
				}
				while (i < arr.length()) {
					obj = arr.getJSONObject(i);
					if (obj.getString("code").substring(0, 4).equals(code)) {
						district.put(obj);
					}
					i++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps up one level instead of closing the picker at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	class AddressAapter extends BaseAdapter {

		private LayoutInflater inflater;

		public AddressAapter() {
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The row count follows level. A province object without the province key yields 0 rows.
		 */
		public int getCount() {
			int count = 0;
			try {
				switch (level) {
				case 0:
					count = province.getJSONArray("province").length();
					break;
				case 1:
					count = city.length();
					break;
				case 2:
					count = district.length();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.address_item, null);
			}
			TextView text = (TextView) view.findViewById(R.id.content);
			View nextView = view.findViewById(R.id.next);
			JSONObject obj = new JSONObject();
			try {
				// District rows hide the next-level arrow, since choosing one ends the picker.
				if (level == 0) {
					obj = province.getJSONArray("province").getJSONObject(
							position);
				} else if (level == 1)
					obj = city.getJSONObject(position);
				else {
					obj = district.getJSONObject(position);
					nextView.setVisibility(View.GONE);
				}
				// The code is stored as the tag so onItemClick can read it back from the tapped
				// view.
				text.setText(obj.getString("name"));
				text.setTag(obj.getString("code"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			onBack();
		}
	}

	/**
	 * Clears the name for the level being left, refreshes the title, then rebinds the list one
	 * level up. The city or district arrays already built are shown again without re-reading the
	 * file. At level 0 it returns RESULT_CANCELED and finishes.
	 */
	private void onBack() {
		if (level >= 1) {
			if (level > 1) {
				districtStr = "";
			} else {
				cityStr = "";
			}
			setTitle();
			level--;
			adapter = new AddressAapter();
			mList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

}
