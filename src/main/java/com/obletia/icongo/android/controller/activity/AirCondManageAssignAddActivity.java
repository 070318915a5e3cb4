/*
 * Lists air conditioners with a checkbox per row, checks a phone number, and assigns the checked
 * units to that number. The screen asks for the first page of units with command 5120. On a 5120
 * or 5121 answer it takes the rows from APP.getAirconManager(), not from the answer object. A unit
 * is selected through the m_selected flag on each CloudAircon, which the checkbox listener and the
 * row tap listener both toggle. onOKClick gathers the flagged units' record IDs and sends them
 * with the phone number as command 5376. onCheckClick validates the number and sends command 5381.
 * The server's message for either request is shown as a toast.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AirCondManageAssignAddActivity extends BaseActivity {

	private ListView mListView;
	/**
	 * processData replaces this reference, and the adapter reads the field through the outer
	 * instance, so it always sees the latest list.
	 */
	private List<CloudAircon> mlistData = new ArrayList<CloudAircon>();
	EditText et_tel;
	ListViewAdapter mAdapter;
	/**
	 * The row tap records this, but onOKClick only uses the m_selected flags.
	 */
	int m_selectIndex = -1;

	private OnItemClickListener FOnItemClickListener = new OnItemClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aircondmanage_assign_add);

		// 始终隐藏软键盘
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mListView = (ListView) findViewById(R.id.listview_A);
		mAdapter = new ListViewAdapter(this);
		mListView.setAdapter(mAdapter);

		et_tel = (EditText) findViewById(R.id.et_tel);

		// 查询数据
		Map<String, Object> mapParam = new HashMap<String, Object>();
		// Asks for page 1 with 20 entries per page.
		mapParam.put("pageSize", 20);
		mapParam.put("pageNO", 1);

		getAsyncData(5120, mapParam);
		mListView.setOnItemClickListener(FOnItemClickListener);
	}

	@Override
	public void processData(int cmdReq, Object obj) {
		if (5120 == cmdReq || 5121 == cmdReq) {
			// The obj argument is ignored here, and 5121 is handled the same way as 5120.
			mlistData = APP.getAirconManager().getMainAirconInfoList();
			mAdapter.notifyDataSetChanged();
		}

		if (5376 == cmdReq) {
			if (obj == null) {
				Toast.makeText(getApplicationContext(), "服务器返回错误", Toast.LENGTH_LONG).show();
			} else {
				JSONObject object = (JSONObject) obj;
				try {
					// The server's "errmsg" text is shown whatever the outcome; if the field is
					// missing, the JSONException is only logged and no toast appears.
					String errMsg = object.getString("errmsg");

					Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					System.out.println("Json parse error");
					e.printStackTrace();
				}
			}
		}

		if (5381 == cmdReq) {
			if (obj == null) {
				Toast.makeText(getApplicationContext(), "服务器返回错误", Toast.LENGTH_LONG).show();
			} else {
				JSONObject jRetObj = (JSONObject) obj;
				try {
					// The phone check answer carries its text in "msg" rather than "errmsg".
					String errMsg = jRetObj.getString("msg");
					Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					System.out.println("Json parse error");
					e.printStackTrace();
				}
			}
		}
	}

	public void onOKClick(View v) {
		List<String> listID = new ArrayList<String>();

		// IDs are collected in list order. For example, if rows 0 and 2 are flagged, listID holds
		// those two record IDs.
		for (int i=0; i<mlistData.size(); i++) {
			if (mlistData.get(i).m_selected) {
				listID.add(mlistData.get(i).getRecordID());
			}
		}
		
		if (listID.size() == 0) {
			Toast.makeText(this.getApplicationContext(), "请选择要分配的空调", Toast.LENGTH_LONG).show();
		} else {
			Map<String, Object> mapParam = new HashMap<String, Object>();
			// suserid and nickname are sent as empty strings. The phone number is sent as typed;
			// only onCheckClick runs the isCellphone check.
			mapParam.put("suserid", "");
			mapParam.put("tel", et_tel.getText().toString());
			mapParam.put("nickname", "");
			mapParam.put("listID", listID);
			getAsyncData(5376, mapParam);
		}
	}

	public void onCheckClick(View v) {
		// An invalid number returns here before any request is made.
		if (!APP.isCellphone(et_tel.getText().toString())) {
			Toast.makeText(this.getApplicationContext(), "手机号码格式不正确，请重新输入", Toast.LENGTH_LONG).show();
			return;
		}

		Map<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("tel", et_tel.getText().toString());

		getAsyncData(5381, mapParam);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (10001 == resultCode) {
			data.getExtras().getString("name");
			data.getExtras().getString("code");
		}
	}

	private final class ListViewHolder {
		public CheckBox ckb_select;
		public TextView tvIndex;
		public TextView tvName;
		public TextView tvZhileng;
		public TextView tvZhire;
		public TextView tvXinghao;
		public TextView tvNengxiao;
		public TextView tvUser;
		public TextView tvTel;
		public TextView tvRegCode;
		public TextView tvAddr;
		public LinearLayout lay_lock;
	}

	// 适配器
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
			return AirCondManageAssignAddActivity.this.mlistData.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.aircondmanage_assign_aircond_item, null);

				viewHolder = new ListViewHolder();

				viewHolder.ckb_select = (CheckBox) convertView.findViewById(R.id.ckb_select);
				viewHolder.tvIndex = (TextView) convertView.findViewById(R.id.tv_index);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tvZhileng = (TextView) convertView.findViewById(R.id.tv_zhileng);
				viewHolder.tvZhire = (TextView) convertView.findViewById(R.id.tv_zhire);
				viewHolder.tvXinghao = (TextView) convertView.findViewById(R.id.tv_type);
				viewHolder.tvNengxiao = (TextView) convertView.findViewById(R.id.tv_nengxiao);
				viewHolder.tvUser = (TextView) convertView.findViewById(R.id.tv_user);
				viewHolder.tvTel = (TextView) convertView.findViewById(R.id.tv_tel);
				viewHolder.tvRegCode = (TextView) convertView.findViewById(R.id.tv_code);
				viewHolder.tvAddr = (TextView) convertView.findViewById(R.id.tv_add);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ListViewHolder) convertView.getTag();
			}

			// The tag is reset on every bind because a recycled checkbox may have belonged to
			// another position; the listener reads the position from the tag.
			viewHolder.ckb_select.setTag(position);
			// The listener is replaced before setChecked below. When setChecked fires it on a
			// recycled view, it writes the flag of the row now being bound, with the value that
			// row already holds.
			viewHolder.ckb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Integer iobj = (Integer) buttonView.getTag();
					int position = iobj.intValue();
					mlistData.get(position).m_selected = isChecked;
					
					// The redraw brings every visible checkbox in line with its flag.
					mAdapter.notifyDataSetChanged();
				}
			});
			
			viewHolder.ckb_select.setChecked(mlistData.get(position).m_selected);
			viewHolder.tvName.setText(mlistData.get(position).getAirconName());
			viewHolder.tvZhire.setText(mlistData.get(position).getHeatCap());
			viewHolder.tvZhileng.setText(mlistData.get(position).getRefrigCap());

			viewHolder.tvXinghao.setText(mlistData.get(position).getModel());
			// The efficiency value gets a "%" suffix, so a value of 85 shows as "85%".
			viewHolder.tvNengxiao.setText(mlistData.get(position).getEnergyEff() + "%");

			viewHolder.tvUser.setText(mlistData.get(position).getSuser());
			viewHolder.tvTel.setText(mlistData.get(position).getTel());
			viewHolder.tvRegCode.setText(mlistData.get(position).getRegCode());
			viewHolder.tvAddr.setText(mlistData.get(position).getAirconLoacation());
			// Numbering starts at 1, so position 0 shows "1".
			viewHolder.tvIndex.setText("" + (position + 1));

			return convertView;
		}
	}

	// 点击监听，切换选中状态
	class OnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 切换高亮项
			view.setPressed(true);
			m_selectIndex = position;
			
			// Tapping a row flips its flag, so an unchecked unit becomes checked. The redraw then
			// updates the checkbox through setChecked in getView.
			mlistData.get(position).m_selected = !mlistData.get(position).m_selected;
			mAdapter.notifyDataSetChanged();
		}
	}
}
