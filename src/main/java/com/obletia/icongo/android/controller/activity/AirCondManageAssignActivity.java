/*
 * Shows a list of users loaded from the server and lets one be picked by tapping a row. The picked
 * user can then be deleted after a confirmation dialog, or passed to an assignment screen. Each
 * request goes out through getAsyncData, and its answer comes back in processData under the same
 * command number. mlistData and m_selectIndex are shared by the adapter, the click listener and
 * the button handlers. The selected index points into mlistData, so it is cleared whenever the
 * list is reloaded. The list is fetched again after a delete and after any screen opened from here
 * returns.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.AirconUser;
import com.obletia.icongo.android.model.util.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AirCondManageAssignActivity extends BaseActivity {
	
	private ListView mListView;
	/**
	 * The adapter reads this field through the outer instance on every call, so reloads clear and
	 * refill this same list instead of keeping a separate copy.
	 */
	private List<AirconUser> mlistData = new ArrayList<AirconUser>();
	ListViewAdapter mAdapter;
	/**
	 * A value of -1 means no row is chosen; onDelClick and onAssignClick check for a negative
	 * value before indexing mlistData.
	 */
	int m_selectIndex = -1;

	private OnItemClickListener FOnItemClickListener = new OnItemClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aircondmanage_assign);

		mListView = (ListView) findViewById(R.id.listview_A);
		
		// The list arrives later in processData with cmdReq 5377.
		getAsyncData(5377, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//再次查询数据
		try {
			// onResume also runs right after onCreate, so on first start the list is requested
			// twice; any exception from the request is swallowed.
			getAsyncData(5377, null);
		} catch (Exception e) {}
	}
	
	@Override
	public void processData(int cmdReq, Object obj) {

		// A null result leaves the current rows and selection as they are.
		if (5377 == cmdReq && obj != null) {
			mlistData.clear();
			mlistData.addAll((List<AirconUser>) obj);
			m_selectIndex = -1; // the rows are new, so no row is selected
			
			// A new adapter is set on every reload, and the item click listener is attached here,
			// so rows can only be chosen once data has arrived.
			mAdapter = new ListViewAdapter(this);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(FOnItemClickListener);
			mAdapter.notifyDataSetChanged();
		}
		
		if (5378 == cmdReq) {
			if (obj != null) {
				// Only the answer "0" counts as success; any other string or null shows the
				// failure toast, and the list is fetched again either way.
				if (((String) obj).equals("0"))
					Toast.makeText(this.getApplicationContext(), "删除用户成功", Toast.LENGTH_LONG).show();
				else 
					Toast.makeText(this.getApplicationContext(), "删除用户失败", Toast.LENGTH_LONG).show();
			} else 
				Toast.makeText(this.getApplicationContext(), "删除用户失败", Toast.LENGTH_LONG).show();
				
			//刷新
			getAsyncData(5377, null);
		}
	}

	public void onTopBarReturnClick(View v) {
		this.finish();
	}
	
	public void onAddClick(View v) {
		Intent intent = new Intent(this, AirCondManageAssignAddActivity.class);
		// All child screens use request code 10001, and onActivityResult refreshes the list
		// whatever they return.
		startActivityForResult(intent, 10001);
	}
	
	public Dialog createExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要删除从用户？")
				.setCancelable(false)
				.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								List<UserProfile> listProfile = new ArrayList<UserProfile>();
								// m_selectIndex is read when the delete button is pressed, not
								// when the dialog was built. The chosen user's profile is wrapped
								// in a one-element list under the key "listData" for command 5378.
								listProfile.add(mlistData.get(m_selectIndex).getUserProfile());
								
								Map<String, Object> mapParam = new HashMap<String, Object>();
								mapParam.put("listData", listProfile);
								getAsyncData(5378, mapParam);
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

        // Because setCancelable(false) is set, the back key does not close the dialog; only the
        // two buttons do.
        return builder.create();
	}

	public void onDelClick(View v) {
		if (m_selectIndex < 0) {
			Toast.makeText(this.getApplicationContext(), "请选择用户", Toast.LENGTH_LONG).show();
		} else {
			createExitDialog().show();
		}
	}

	public void onAssignClick(View v) {
		Intent intent = new Intent(this, AirCondManageAssignAssignActivity.class);
		
		if (m_selectIndex < 0) {
			Toast.makeText(this.getApplicationContext(), "请选择用户", Toast.LENGTH_LONG).show();
		} else {
			// The assignment screen gets the selected user's profile ID as "userid" and the
			// display name as "name".
			intent.putExtra("userid", mlistData.get(m_selectIndex).getUserProfile().ID);
			intent.putExtra("name", mlistData.get(m_selectIndex).getUserName());
			startActivityForResult(intent, 10001);
		}
	}

	public void onSearchClick(View v) {
		Intent intent = new Intent(this, AircondSearchDialog.class);
		startActivityForResult(intent, 10001);
	}

	public void onSettingsClick(View v) {
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The refresh below runs for every result, including a cancelled child screen.
		if (10001 == resultCode) {
			data.getExtras().getString("name");
			data.getExtras().getString("code");
		}
		
		//强制刷新
		getAsyncData(5377, null);
	}

	/**
	 * Caches the three text views of one row so recycled rows skip findViewById.
	 */
	private final class ListViewHolder {
		public TextView tvIndex;
		public TextView tvName;
		public TextView tvTel;
	}
	
	//适配器
	private class ListViewAdapter extends BaseAdapter {

		private int mIndex = 0;
		private Context mContext;
		private LayoutInflater mInflater;

		public ListViewAdapter(Context ctx) {
			mContext = ctx;
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return AirCondManageAssignActivity.this.mlistData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.aircon_manage_user_item, null);

				viewHolder = new ListViewHolder();

				viewHolder.tvIndex = (TextView) convertView.findViewById(R.id.tv_index);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tvTel = (TextView) convertView.findViewById(R.id.tv_tel);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ListViewHolder) convertView.getTag();
			}

			// Numbering starts at 1, so position 0 shows "1".
			viewHolder.tvIndex.setText("" + (position + 1));
			viewHolder.tvName.setText(mlistData.get(position).getUserProfile().UserName);
			viewHolder.tvTel.setText(mlistData.get(position).getUserProfile().MobilePhone);

			return convertView;
		}
	}
	
	//点击监听，记录选中项
	class OnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			//切换高亮项
			view.setPressed(true);

			// The index stays valid until processData resets it on the next reload.
			m_selectIndex = position;
		}
	}
}
