/*
 * Lets an operator choose which cloud air conditioners are bound to one user, whose id and name
 * arrive as intent extras. Loading runs as a chain: onCreate requests command 5120, processData on
 * 5120 or 5121 swaps in the aircon manager's list and then requests 5379 for the user, and the
 * 5379 reply ticks the rows whose record ID it contains. Each CloudAircon's m_selected flag is the
 * shared state: row clicks, checkboxes and the 5379 reply write it, getView reads it, and
 * onAssignClick sends every flagged record ID with command 5380, whose reply is shown as a toast.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCondManageAssignAssignActivity extends BaseActivity {

     private ListView           		mListView;
     ListViewAdapter  m_Adapter;
    /**
     * Aircon IDs parsed from the latest 5379 reply; cleared before each parse so IDs from an
     * earlier reply never linger.
     */
    List<String>  m_listAssigned = new ArrayList<String>();

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.aircondmanage_assign_assign);
        
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        Intent intent = this.getIntent();
        // getStringExtra returns null for a missing extra, so m_userid would then go out as null
        // in the 5379 and 5380 requests.
        m_userid = intent.getStringExtra("userid");
        m_username = intent.getStringExtra("name");
        
        TextView tv_username = (TextView) findViewById(R.id.tv_username);
        tv_username.setText(m_username);
        
        mListView = (ListView) findViewById(R.id.listview_A);
        m_Adapter = new ListViewAdapter(this);
        mListView.setAdapter(m_Adapter);

        mListView.setOnItemClickListener(FOnItemClickListener);		//ListVew点击事件监听
        
		Map<String, Object> mapParam = new HashMap<String, Object>();
		// Only the first page of 20 is asked for here, but processData shows whatever list
		// getMainAirconInfoList returns.
		mapParam.put("pageSize", 20);
		mapParam.put("pageNO", 1);
		// request the cloud aircon list
    	getAsyncData(5120, mapParam);
    }


    private OnItemClickListener FOnItemClickListener = new OnItemClickListener();
    
    /**
     * *.listview	- 条目点击事件监听处理类
     * 
     */
    class OnItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		/**
		 * Toggles the tapped row's flag rather than the checkbox itself; the redraw from
		 * notifyDataSetChanged lets getView set the checkbox from the flag.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		    view.setPressed(true);

		    mlistData.get(position).m_selected = !mlistData.get(position).m_selected;
		    m_Adapter.notifyDataSetChanged();
		}
	}
	
    private class ListViewAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private int mIndex = 0;

        public ListViewAdapter(Context ctx) {
            mContext = ctx;
            mInflater = LayoutInflater.from(ctx);
        }

        public int getCount() {
            return mlistData.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {

            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ListViewHolder viewHolder;

            // Views are inflated only when no recycled row is offered; the holder kept as the tag
            // spares the findViewById lookups when the row is reused.
            if (convertView == null) {
                convertView = mInflater
                        .inflate(R.layout.aircondmanage_assign_aircond_item, null);

                viewHolder = new ListViewHolder();
                viewHolder.ckb_select = (CheckBox) convertView.findViewById(R.id.ckb_select);
                viewHolder.tvIndex 	= (TextView) convertView.findViewById(R.id.tv_index);
                viewHolder.tvName 	= (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tvZhileng 	= (TextView) convertView.findViewById(R.id.tv_zhileng);
                viewHolder.tvZhire 	= (TextView) convertView.findViewById(R.id.tv_zhire);
                viewHolder.tvXinghao = (TextView) convertView.findViewById(R.id.tv_type);	
                viewHolder.tvNengxiao = (TextView) convertView.findViewById(R.id.tv_nengxiao);			
                viewHolder.tvUser = (TextView) convertView.findViewById(R.id.tv_user);					
                viewHolder.tvTel  = (TextView) convertView.findViewById(R.id.tv_tel);						
                viewHolder.tvRegCode = (TextView) convertView.findViewById(R.id.tv_code);				
                viewHolder.tvAddr  = (TextView) convertView.findViewById(R.id.tv_add);			
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ListViewHolder) convertView.getTag();
            }
            {
            	   // The tag and a fresh listener are set before setChecked: when a recycled row's
            	   // checkbox changes state, the callback then writes the value back to this
            	   // position instead of to the row the view showed before.
            	   viewHolder.ckb_select.setTag(position);
            	   viewHolder.ckb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
	        			@Override
	        			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        			    // The index comes from the tag, not the captured position, so it
	        			    // follows the row the checkbox is currently bound to.
	        			    Integer tag = (Integer) buttonView.getTag();	int bindex = tag.intValue();
	        			    
		    				mlistData.get(bindex).m_selected = isChecked;
		    				m_Adapter.notifyDataSetChanged();
	        			}
	        		});
                viewHolder.ckb_select.setChecked(mlistData.get(position).m_selected);

                viewHolder.tvName.setText(mlistData.get(position).getAirconName());
            	viewHolder.tvZhire.setText(mlistData.get(position).getHeatCap());
            	viewHolder.tvZhileng.setText(mlistData.get(position).getRefrigCap());
            	viewHolder.tvXinghao.setText(mlistData.get(position).getModel());
            	// A percent sign is appended to the energy efficiency, e.g. a value of 85 shows as
            	// "85%".
            	viewHolder.tvNengxiao.setText(mlistData.get(position).getEnergyEff() + "%");
            	viewHolder.tvUser.setText(mlistData.get(position).getSuser());
            	viewHolder.tvTel.setText(mlistData.get(position).getTel());
            	viewHolder.tvRegCode.setText(mlistData.get(position).getRegCode());
            	viewHolder.tvAddr.setText(mlistData.get(position).getAirconLoacation());
            	
              	// Numbering is one-based: position 0 shows "1".
              	viewHolder.tvIndex.setText(""+(position + 1));
            }
            return convertView;
        }

        private final class ListViewHolder {
            public CheckBox ckb_select;
            public TextView tvName;
            public TextView tvZhileng;
            public TextView tvZhire;   
            public TextView tvXinghao;								      
            public TextView tvNengxiao;							      
            public TextView tvUser;	    							      
            public TextView tvTel;	    							 
            public TextView tvRegCode;	    							 
            public TextView tvAddr;	    							 
            public TextView tvIndex;	
            public LinearLayout lay_lock;
        }

    }
    
    /**
     * Backing list for the adapter; it is replaced by the manager's list on a 5120 or 5121 reply,
     * and each element's m_selected drives its checkbox.
     */
    private List<CloudAircon>    mlistData		= new ArrayList<CloudAircon>()	;	///保存列表数据
    String m_userid = "";
    String m_username = "";
    int m_RequestIndex = 0;
    /**
     * Linear scan with equals over the assigned IDs; with an empty list it returns false, so every
     * row is then unselected. For n rows and m IDs the marking loop costs n times m comparisons.
     */
    private boolean hasRecordId(String RecordID) {
		boolean bHas = false;
		for (int i = 0 ; i < m_listAssigned.size(); i++) {
			if (m_listAssigned.get(i).equals(RecordID)) {
				bHas = true; break;
			}
		}
		return bHas;
    }

    
    /**
     * Dispatches on cmdReq; a reply to a list command triggers the 5379 request, so bound IDs are
     * matched only after rows exist.
     */
    public void processData(int cmdReq, Object obj) {    	
    	// aircon list loaded: fetch the aircons already bound to this user
    	if (5120 == cmdReq
    			||5121 == cmdReq) {

    		mlistData.clear();
    		mlistData = APP.getAirconManager().getMainAirconInfoList();
    		m_Adapter.notifyDataSetChanged();
    		
    		// Requested only once the rows are in place, so the 5379 reply has rows to mark.
    		getAsyncData(5379, m_userid);
        }
    	
    	// bound aircons of the user: mark them as selected
    	if (5379 == cmdReq) {
        	// A null reply leaves the previous selection untouched.
        	if (obj == null) {
    			Toast.makeText(getApplicationContext(), "获取数据出错", Toast.LENGTH_LONG).show();
        		return;
        	} 
        	
        	m_listAssigned.clear();

			JSONObject jsonRet = (JSONObject) obj; 
			JSONObject jsonObj;
			try {
				jsonObj = jsonRet.getJSONObject("result");
				// These values are discarded. getInt throws when a key is missing, which skips the
				// content parsing; the error is shown below and no row is marked.
				jsonObj.getInt("cmd");
				jsonObj.getInt("code");

				// The array is read from the top level of the reply, beside result, not inside it.
				// Each entry needs an "aircondid" string; a missing one throws, and the catch
				// below then returns with m_listAssigned holding only the IDs read so far and no
				// row re-marked.
				JSONArray jsonAirconds = jsonRet.getJSONArray("content");

				for (int i = 0; i < jsonAirconds.length(); i++) {
					JSONObject jsonAircond = (JSONObject)jsonAirconds.opt(i);
					
					String aircondID = jsonAircond.getString("aircondid");
					
					m_listAssigned.add(aircondID);
				}
				
			} catch (JSONException e) {
				System.out.println("Json parse error");
				e.printStackTrace();
    			Toast.makeText(getApplicationContext(), "获取数据出错", Toast.LENGTH_LONG).show();
        		return;
			}

        	if (null != obj) {
        		// Every row is reset. A row is selected only if its record ID was parsed above.
        		for (int i = 0 ; i < mlistData.size(); i++) {
        			// Each row's record ID is compared with the parsed aircondid values, e.g. a
        			// reply with IDs "7" and "9" selects just the rows whose getRecordID returns
        			// one of those.
        			if (hasRecordId(mlistData.get(i).getRecordID())) {
        				mlistData.get(i).m_selected = true;
        			} else {
        				mlistData.get(i).m_selected = false;
        			}
        		}
        		m_Adapter.notifyDataSetChanged();
        	}
    	}
    	
    	// result of the assignment request
    	if (5380 == cmdReq) {
    		// A null reply shows the failure toast; otherwise the reply's top-level errmsg is
    		// shown, and a reply without it is only logged, with no toast.
    		if (obj == null) {
    			Toast.makeText(getApplicationContext(), "分配云空调失败", Toast.LENGTH_LONG).show();
    		} else {
    			try {
    				JSONObject jsonObj = (JSONObject) obj;
    				String errMsg = jsonObj.getString("errmsg");
    				Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();    				
    			} catch (JSONException e) {
    				System.out.println("Json parse error");
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
 
    /**
     * Collects the record IDs of every flagged row in list order, whether flagged by the user or
     * by the 5379 reply; with nothing selected an empty bind list is sent.
     */
    public void onAssignClick(View v) {
    	List<String> listbind = new ArrayList<String>();
    	for (int i = 0 ; i < mlistData.size(); i++) {
			if (mlistData.get(i).m_selected) {
				listbind.add(mlistData.get(i).getRecordID());
			}
		}
    	
		Map<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("userid", m_userid);
		mapParam.put("bind", listbind);
    	getAsyncData(5380, mapParam);
    }
}
