/*
 * Shows the public message board as a list. onCreate binds an empty adapter, then sends command
 * 22000 with an empty title through the inherited getAsyncData. The answer comes back through
 * processData, which rebuilds mData and refreshes the adapter. The search button opens
 * QueryPubleavewordActivity, which leaves a title in the Session under publw_title_search and
 * finishes; onResume then sends command 22000 again with that title. Tapping a row opens a dialog
 * with that row's title, content and time. mData is the single store that processData writes and
 * that the adapter and the row click listener read.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.util.LeaveWord;
import com.obletia.icongo.android.util.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PubLeaveWordsActivity extends BaseActivity {

	/**
	 * One map per list row, keyed vmlw_img (a drawable id), leaveword_title, create_time and
	 * leavewordcontent. Only processData writes it; getView and onItemClick read it by position.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private ListView listview;

	private MyAdapter adapter;

	private OnItemClickListener FOnItemClickListener = new OnItemClickListener();

	private View.OnClickListener searchListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(PubLeaveWordsActivity.this, QueryPubleavewordActivity.class);
			PubLeaveWordsActivity.this.startActivity(intent);
		}
	};
	
	private void showDialog(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pub_leave_words);

		adapter = new MyAdapter(this);
		listview = (ListView)findViewById(R.id.lv_publeavewords);
		// The adapter is attached before any data arrives, so the list stays empty until
		// processData fills mData.
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(FOnItemClickListener);
		
		TextView title_name = (TextView)super.findViewById(R.id.tv_title_name);
		title_name.setText(R.string.name_services_pub_leave_word);
		
		// 查询公共留言数据
		JSONObject json = new JSONObject();
		try {
			// The same command number is passed to getAsyncData and checked in processData. The
			// title is empty here, unlike the search request sent from onResume.
			json.put("cmd", 22000);
			json.put("title", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getAsyncData(22000, json);
		findViewById(R.id.btn_search).setOnClickListener(searchListener);
	}
	
	protected void onResume() {
		super.onResume();
		
		// The key is read and then removed, so a title entered once is searched once. Later
		// resumes with no key keep the list as it is.
		if (null != Session.getSession().get("publw_title_search")) {
			String titlestr = Session.getSession().get("publw_title_search").toString();
			
			// 查询数据
			JSONObject json = new JSONObject();
			try {
				json.put("cmd", 22000);
				json.put("title", titlestr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			getAsyncData(22000, json);
			
			Session.getSession().remove("publw_title_search");
		}
		
	}

	public final class ViewHolder {
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_time;
		public TextView tv_content;
		public TextView tv_status;
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Reuses convertView and its ViewHolder tag when the list recycles a row, so the
		 * findViewById lookups run only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.vlist_myleavewords, null);
				holder.iv_img = (ImageView) convertView.findViewById(R.id.vmlw_img);
				holder.tv_title = (TextView) convertView.findViewById(R.id.leaveword_title);
				holder.tv_time = (TextView) convertView.findViewById(R.id.create_time);
				holder.tv_content = (TextView) convertView.findViewById(R.id.leavewordcontent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The drawable id stored by processData is cast back to Integer. Every row must carry
			// vmlw_img for this unboxing to succeed.
			Integer imageId = (Integer) mData.get(position).get("vmlw_img");
			holder.iv_img.setBackgroundResource(imageId);
			holder.tv_title.setText((String) mData.get(position).get("leaveword_title"));
			holder.tv_time.setText((String) mData.get(position).get("create_time"));
			holder.tv_content.setText((String) mData.get(position).get("leavewordcontent"));
			return convertView;
		}
	}

	class OnItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.setPressed(true);

			// Reads the tapped row straight from mData. Positions line up because getCount returns
			// the size of mData.
			ShowLeaveWordDetails(mData.get(position).get("leaveword_title").toString(), 
					 mData.get(position).get("leavewordcontent").toString(),
					 mData.get(position).get("create_time").toString());
		}
	}

	/**
	 * Puts the title in the first field, the content in the second, and a fixed time label with
	 * the time in the third pair. The close button has no listener, so it only dismisses the
	 * dialog.
	 */
	private void ShowLeaveWordDetails(String title, String content, String createTime) {
		LayoutInflater li = getLayoutInflater();
		View view = li.inflate(R.layout.dialog_reply_leaveword, (ViewGroup) findViewById(R.id.dialog_reply_leaveword));
		TextView tvcaption = (TextView) view.findViewById(R.id.tv_content1);
		tvcaption.setText(title);

		TextView tv_content2 = (TextView) view.findViewById(R.id.tv_content2);
		tv_content2.setText(content);

		TextView tv_title3 = (TextView) view.findViewById(R.id.tv_title3);
		tv_title3.setText("留言时间");
		TextView tv_content3 = (TextView) view.findViewById(R.id.tv_content3);
		tv_content3.setText(createTime);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("留言查看").setView(view).setNegativeButton("关闭", null).show();

	}
	
	/**
	 * Only command 22000 is handled, and a null result is ignored. An empty list shows a toast and
	 * leaves the earlier rows on screen. A non-empty list replaces mData completely.
	 */
	public void processData(int reqcommand, Object result) {
		if (22000 == reqcommand) {
			if (null != result) {
				@SuppressWarnings("unchecked")
				ArrayList<LeaveWord> leavewordlist = (ArrayList<LeaveWord>) result;
				if (0 != leavewordlist.size()) {
					mData.clear();
					
					for (int i = 0; i < leavewordlist.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						// Even indexes get the girl drawable and odd indexes the man drawable, so
						// three entries show girl, man, girl.
						if (0 == (i%2)) {
							map.put("vmlw_img", R.drawable.publword_girl);
						} else {
							map.put("vmlw_img", R.drawable.publword_man);
						}
						map.put("leaveword_title", leavewordlist.get(i).getTitle());
						map.put("create_time", leavewordlist.get(i).getTime());
						map.put("leavewordcontent", leavewordlist.get(i).getDetails());
						mData.add(map);
					}
					// Tells the ListView that mData changed, so it redraws with the new rows.
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, "没查询到数据", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
