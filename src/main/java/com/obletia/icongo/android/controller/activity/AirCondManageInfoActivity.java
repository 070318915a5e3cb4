/*
 * Lists the user's air conditioners and runs the actions on one chosen row. RequestList and
 * OnSearchBtnClick send command 5120 or 5121 through getAsyncData. processData then refills
 * mlistData from APP.getAirconManager() and rebinds the ListView. Tapping a row stores its index
 * in m_selectIndex and opens an AirCondManageInfoMenu popup, whose buttons reach itemsOnClick.
 * Lock and unlock send 5125 and status unlock sends 5126; each reply shows the server message and
 * reloads the list. Edit, unbind and status lock open other activities, and onActivityResult
 * reloads the list when they return, filtered when the result carries a name and code.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list, the row menu and every action share two pieces of state: mlistData, the rows on
 * screen, and m_selectIndex, the row the action applies to.
 */
public class AirCondManageInfoActivity extends BaseActivity {
	
	/**
	 * Passed as the first argument of AirCondManageInfoMenu for rows whose isMain() is true; other
	 * rows pass 0 instead.
	 */
	final  int MENU_EDIT   = 1;
	final  int MENU_UNBOUND = 2;
	final  int MENU_LOCK = 3;
	final  int MENU_STATUS_LOCK = 4;
	/**
	 * The search bar starts hidden in onCreate and is shown or hidden by onSearchClick.
	 */
	RelativeLayout lyou_search ;
	  ListViewAdapter mAdapter; 
	  TextView tv_name;
	  TextView tv_code;
	  /**
	   * Tracks whether lyou_search is visible; it starts false to match the GONE set in onCreate.
	   */
	  boolean m_search = false;
	  private ListView mListView;
	  /**
	   * The adapter reads this list directly on every getCount and getView, so processData refills
	   * it in place with clear and addAll.
	   */
	  private List<CloudAircon> mlistData = new ArrayList<CloudAircon>();
	  /**
	   * -1 until a row is tapped, and again after each reload. Every action checks for -1 before
	   * indexing mlistData with it.
	   */
	  int m_selectIndex = -1;
	  /**
	   * One listener instance is attached again each time processData builds a new adapter.
	   */
	  private OnItemClickListener FOnItemClickListener = new OnItemClickListener();
	  
	  /**
	   * A new popup is made on every row tap; itemsOnClick dismisses it before acting, so a button
	   * can only be pressed while this field holds the shown menu.
	   */
	  AirCondManageInfoMenu menuWindow ;
	  
	  /**
	   * Holds the child views of one inflated row; it is stored as the row's tag so a recycled row
	   * skips findViewById.
	   */
	  private final class ListViewHolder {
			 public ImageView imgv_lock ;  // 锁定图标
	         public TextView tvName;       // 名称
	         public TextView tv_status;    // 状态
	         public TextView tv_lockstatus;  //状态锁定
	         public TextView tvUser;       //联系人
	         public TextView tvTel;        //电话
	         public TextView tvXinghao;    //型号
	         public TextView tvRegCode;    //注册码
	    }
	  
	  
	    /**
	     * ListView Adapter
	     */
	    private class ListViewAdapter extends BaseAdapter{
	        private int mIndex = 0;
	        private Context mContext = null;
	        private LayoutInflater mInflater;

	        public ListViewAdapter(Context ctx){
	            mContext = ctx;
	            mInflater = LayoutInflater.from(ctx);
	        }

	        @Override
	        public int getCount() {
	            // The row count follows mlistData, so the list shows exactly the rows loaded by
	            // the last processData.
	            return mlistData.size();
	        }

	        @Override
	        public Object getItem(int arg0) {
	            return null;
	        }

	        @Override
	        public long getItemId(int position) {
	            return position;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup arg2) {
	        	ListViewHolder viewHolder = null;
	            // A null convertView means no recycled row is available, so one is inflated and
	            // its holder made; otherwise the cached holder is taken from the tag.
	            if(convertView == null) {
	                convertView = mInflater.inflate(R.layout.aircondmanage_info_item, null);
	                viewHolder = new ListViewHolder();
	                viewHolder.imgv_lock = (ImageView)convertView.findViewById(R.id.imgv_lock);
	                viewHolder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
	                viewHolder.tv_status = (TextView)convertView.findViewById(R.id.tv_status);
	                viewHolder.tv_lockstatus = (TextView)convertView.findViewById(R.id.tv_lockstatus);
	                viewHolder.tvXinghao= (TextView)convertView.findViewById(R.id.tv_type);
	                viewHolder.tvUser = (TextView)convertView.findViewById(R.id.tv_user);
	                viewHolder.tvTel = (TextView)convertView.findViewById(R.id.tv_tel);
	                viewHolder.tvRegCode = (TextView)convertView.findViewById(R.id.tv_code);
	                convertView.setTag(viewHolder);
	            }else {
	                viewHolder = (ListViewHolder)convertView.getTag();
	            }
	            
	            // Every call rebinds all fields from mlistData at this position, because a
	            // recycled row still shows its previous item's text.
	            viewHolder.tvName.setText(mlistData.get(position).getAirconName());
	            // Only a lock value of 1 shows the locked text; 0 or any other value shows the
	            // normal text.
	            if(mlistData.get(position).getLock() == 1)
	            	viewHolder.tv_status.setText(getResources().getString(R.string.aircond_manage_statu_locked));
	            else
	            	viewHolder.tv_status.setText(getResources().getString(R.string.aircond_manage_statu_normal));
	            
	            //读取显示定锁信息
	            viewHolder.tv_lockstatus.setText(mlistData.get(position).getTmLockDes());
	            
	            viewHolder.tvXinghao.setText(mlistData.get(position).getModel());
	            viewHolder.tvUser.setText(mlistData.get(position).getSuser());
	            viewHolder.tvTel.setText(mlistData.get(position).getTel());
	            viewHolder.tvRegCode.setText(mlistData.get(position).getRegCode());
	            
	            
	            return convertView;
	        }

	    }

	    /**
	     * Selects the tapped row and opens the action menu for it. Rows whose isMain() is true get
	     * a menu built with MENU_EDIT; all others get one built with 0.
	     */
	    class OnItemClickListener implements ListView.OnItemClickListener{
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,
	                long id) {
	        	
	            view.setPressed(true);
	            
	           // position is used directly as the index into mlistData by every action method
	           // until the next reload resets it.
	           m_selectIndex = position;
	           
	           if(mlistData.get(m_selectIndex).isMain())
	           {
	           	 menuWindow = new AirCondManageInfoMenu(MENU_EDIT,AirCondManageInfoActivity.this, itemsOnClick);
	           }
	           else
	           {
	           	menuWindow = new AirCondManageInfoMenu(0,AirCondManageInfoActivity.this, itemsOnClick);
	           }    
	           
       			//显示窗口
       			menuWindow.showAtLocation((View) AirCondManageInfoActivity.this.findViewById(R.id.maincloudmanager), 
       						Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
	        }

	    }
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aircondmanage_info);

		mListView = (ListView) findViewById(R.id.lv_aircond_A); 
		lyou_search = (RelativeLayout) findViewById(R.id.lyou_search);
		tv_name = (TextView)findViewById(R.id.tv_name);
		tv_code = (TextView)findViewById(R.id.tv_code);
		
		// The search bar starts hidden, which matches m_search being false.
		lyou_search.setVisibility(View.GONE);
		RequestList();
	}
	 /**
     * 请求列表
     */
    void RequestList(){
        // Asks for page 1 with 20 rows under command 5120. The reply arrives in processData, which
        // rebuilds the list.
        Map<String, Object> mapParam = new HashMap<String, Object>();
        mapParam.put("pageSize", 20);
        mapParam.put("pageNO", 1);
        getAsyncData(5120,mapParam);
    }
    @Override
	protected void onResume() {
		super.onResume();
	}
    
    @Override
    public void processData(int cmd, Object ob) {
         // Both the full list (5120) and the search (5121) end here. The rows are read from
         // APP.getAirconManager(), not from ob.
         if(5120 == cmd ||
                 5121 == cmd){
         	mlistData.clear();
         	//获取好了数据
         	mlistData.addAll(APP.getAirconManager().getAirconInfoList());
         	m_selectIndex = -1; // the rows are new, so no row is selected
         	
                   // A fresh adapter and click listener are attached after each load, so the view
                   // reads the refilled list.
                   mAdapter = new ListViewAdapter(this);
                   mListView.setAdapter(mAdapter);
                   mListView.setOnItemClickListener(FOnItemClickListener);
                   mAdapter.notifyDataSetChanged();             
         }
         else if(5125 == cmd)
         {
             // A null lock reply only shows an error toast and does not reload. Otherwise the
             // server's errmsg is shown whether code is 0 or not, and the list is reloaded. A
             // JSONException also falls through to the reload.
             if(ob==null)
             {
             	 Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                           "获取数据出错", Toast.LENGTH_LONG).show();
             }
             else
             {
                 try {
                     JSONObject jso = (JSONObject) ob;
                 
                     JSONObject result = (JSONObject)jso.get("result");
                     if (result.getInt("code") == 0) {
                                 Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                                          result.getString("errmsg"), Toast.LENGTH_LONG).show();
                             
                     }
                     else
                     {
               		   Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
               				result.getString("errmsg"),
               		                Toast.LENGTH_LONG).show();               	 
                     }
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
             	//刷新界面
                 RequestList(); 
             }
         }
         else if(5126 == cmd)
         {
             // The status-unlock reply is handled the same way as 5125: a toast on null, otherwise
             // errmsg then a reload.
             if(ob==null)
             {
             	 Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                           "获取数据出错", Toast.LENGTH_LONG).show();
             }
             else
             {
                 try {
                     JSONObject jso = (JSONObject) ob;
                 
                     JSONObject result = (JSONObject)jso.get("result");
                     if (result.getInt("code") == 0) {
                                 Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                                          result.getString("errmsg"), Toast.LENGTH_LONG).show();
                             
                     }
                     else
                     {
               		   Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
               				result.getString("errmsg"),
               		                Toast.LENGTH_LONG).show();               	 
                     }
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
             	//刷新界面
                 RequestList(); 
             }
         }
        else
        {
            //刷新页面
        	RequestList();              	
        }
    }
    
    //实现类，即定义响应函数
    private View.OnClickListener itemsOnClick = new View.OnClickListener(){
 
		// The menu is dismissed first, then the action runs by button id; an unknown id only
		// closes the menu.
		public void onClick(View v) {
			menuWindow.dismiss();
			
			switch(v.getId())
			{
			case R.id.btn_edit:
				EditItem();
				break;
				
			case R.id.btn_unbound: //解绑
				unbound();
				break;		
			case R.id.btn_lock:	
				Lock();
				break;
			case R.id.btn_unlock:	
				UnLock();
				break;
			case R.id.btn_status_lock:	
				StatusLock();
				break;
			case R.id.btn_status_unlock:	
				StatusUnLock();
				break;	
			default:
				break;
			}
		}
    	
    };

//绑定
    public void onBindClick(View v) {
    	//跳转到绑定界面
    	Intent intent = new Intent(AirCondManageInfoActivity.this,AirCondManageInfoBindActivity.class);
    	// Request code 10011 is not checked on return, because onActivityResult branches on the
    	// result code alone.
    	intent.putExtra("opttype", "add");
    	this.startActivityForResult(intent,10011);     	   	
    }
  //编辑
    private void EditItem()
    {
        // Every action checks for -1 first and shows a toast instead of indexing mlistData.
        if(m_selectIndex==-1)
        {
            //toast 提示
            Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                     "请选择空调", Toast.LENGTH_LONG).show();
        }
        else
        {
            if(m_selectIndex!=-1)
            {
            	
             //启动编辑界面
             Intent intent = new Intent(AirCondManageInfoActivity.this,AirCondManageInfoEditActivity.class);
             Bundle bundle = new Bundle();
             // The target screen receives the record ID inside a Bundle stored under the "info"
             // extra, plus opttype "modify".
             bundle.putString("ID", mlistData.get(m_selectIndex).getRecordID());
             intent.putExtra("info", bundle);
             intent.putExtra("opttype", "modify");
              startActivityForResult(intent,10001);      
            }
        }
    }
    
    //定锁
    private void Lock()
    {
        if(m_selectIndex==-1)
        {
            //toast 提示
            Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                     "请选择空调", Toast.LENGTH_LONG).show();
        }
        else
        {
              // Sends lock 1 for the selected record under command 5125. processData shows the
              // reply and reloads the list.
              Map<String, Object> mapParam = new HashMap<String, Object>();
              mapParam.put("aircondid", mlistData.get(m_selectIndex).getRecordID());
              mapParam.put("lock", 1);
              
              getAsyncData(5125,mapParam);
        }
    }
    
    //解锁
    private void UnLock()
    {
        if(m_selectIndex==-1)
        {
            //toast 提示
            Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                     "请选择空调", Toast.LENGTH_LONG).show();
        }
        else
        {
              Map<String, Object> mapParam = new HashMap<String, Object>();
              mapParam.put("aircondid", mlistData.get(m_selectIndex).getRecordID());
              // Same request as Lock, but lock 0.
              mapParam.put("lock", 0);
              getAsyncData(5125,mapParam);
        }
    }
    
    //状态锁定
    private void StatusLock()
    {
        if(m_selectIndex==-1)
        {
            //toast 提示
            Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                     "请选择空调", Toast.LENGTH_LONG).show();
        }
        else
        {
        	// Three outcomes. getTmLock() of -1 shows a not-supported dialog. getLock() of 1 shows
        	// the already-locked toast. Any other case opens the status-lock screen with the
        	// record ID.
        	CloudAircon m = mlistData.get(m_selectIndex); 
        	
        	// 如果空调不支持状态锁定功能，那么应提示，空调不支持状态锁定功能
        	if(m.getTmLock() == -1)
        	{
                AlertDialog.Builder builder  = new AlertDialog.Builder(AirCondManageInfoActivity.this);
                builder.setTitle("信息提示");//设置标题
                builder.setPositiveButton("确定" ,null);//设置确定按钮
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage("此空调不支持状态锁定功能");
                builder.show(); //显示         		
        	}
        	else  //支持锁定功能
        	{
            	if(m.getLock() == 1)
            	{
            		//toast 提示空调已锁定
                   Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                             "空调已锁机", Toast.LENGTH_LONG).show();
            	}
            	else  //继续跳转至输入页面
            	{
	                Intent intent = new Intent(AirCondManageInfoActivity.this,AirCondManageInfoStatusLockActivity.class);
	                Bundle bundle = new Bundle();
	                bundle.putString("ID", m.getRecordID());
	                intent.putExtra("info", bundle);
	                intent.putExtra("opttype", "modify");
	                 startActivityForResult(intent,10001);         		
            	}
        	}

        }
    }
    
    //取消状态锁定
    private void StatusUnLock()
    {
        if(m_selectIndex==-1)
        {
            //toast 提示
            Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                     "请选择空调", Toast.LENGTH_LONG).show();
        }
        else
        {
        	// Checks the same -1 and locked cases as StatusLock. Only when both pass does it send
        	// the status-unlock request.
        	CloudAircon m = mlistData.get(m_selectIndex); 
        	
        	// 如果空调不支持状态锁定功能，那么应提示，空调不支持状态锁定功能
        	if(m.getTmLock() == -1)
        	{
                AlertDialog.Builder builder  = new AlertDialog.Builder(AirCondManageInfoActivity.this);
                builder.setTitle("信息提示");//设置标题
                builder.setPositiveButton("确定" ,null);//设置确定按钮
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage("此空调不支持状态锁定功能");
                builder.show(); //显示         		
        	}
        	else  //支持锁定功能
        	{
            	if(m.getLock() == 1)
            	{
            		//toast 提示空调已锁定
                   Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                             "空调已锁机", Toast.LENGTH_LONG).show();
            	}
            	else
            	{
               	 //取消状态锁的协议，锁定温度为25度
            		m.getTmLock();
            		
                   // Sends workMode 0, acTemperature 25 and tmLock 0 for the record under command
                   // 5126; processData shows the reply and reloads.
                   Map<String, Object> mapParam = new HashMap<String, Object>();
                   mapParam.put("aircondid", m.getRecordID());
                   mapParam.put("workMode", 0);
                   mapParam.put("acTemperature", 25);
                   //取消状态锁定
                   mapParam.put("tmLock", 0);  
                   getAsyncData(5126,mapParam);         		
            	}
        	}

        }
    }
    
    
    //解绑
    private void unbound()
    {
        // Opens the unbind screen with the record ID under the "info" bundle, the same way as
        // onUnBoundClick.
        if(m_selectIndex==-1)
        {
            //toast 提示
            Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                     "请选择空调", Toast.LENGTH_LONG).show();
        }
        else
        {
        	//启动解绑界面
        	Intent intent = new Intent(AirCondManageInfoActivity.this,AirCondManageInfoUnboundActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ID", mlistData.get(m_selectIndex).getRecordID());
            intent.putExtra("info", bundle);
             startActivityForResult(intent,10001);         
            }   

    }
    
   //编辑
    public void onEditClick(View v) {
    	// Delegates to EditItem, so the same -1 check applies.
    	this.EditItem(); 
    }
    
    //解绑    
    public void onUnBoundClick(View v) {
        // Does the same as unbound: a toast when no row is selected, otherwise opens the unbind
        // screen with request code 10001.
        if(m_selectIndex==-1)
        {
            //toast 提示
            Toast.makeText(AirCondManageInfoActivity.this.getApplicationContext(),
                     "请选择空调", Toast.LENGTH_LONG).show();
     
        }
        else
        {
        	
        	//启动解绑界面
        	Intent intent = new Intent(AirCondManageInfoActivity.this,AirCondManageInfoUnboundActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ID", mlistData.get(m_selectIndex).getRecordID());
            intent.putExtra("info", bundle);
             startActivityForResult(intent,10001);                 
            
        }


    }


    //切换搜索栏的显示
    public void onSearchClick(View v)
    {
    	
    	// Flips the flag, then sets the search bar to match: true shows it, false hides it.
    	m_search = !m_search;
        
    	if(m_search == true)
    	{    		
    		lyou_search.setVisibility(View.VISIBLE);  
    	}
    	else
    	{
    		lyou_search.setVisibility(View.GONE);
     	}

    }

    //完成搜索
    public void OnSearchBtnClick(View v)
    {
      // Searches page 1 of 20 rows with the text of tv_name and tv_code under command 5121.
      // processData handles the reply the same way as a plain load.
      Map<String, Object> mapParam = new HashMap<String, Object>();
      mapParam.put("pageSize", 20);
      mapParam.put("pageNO", 1);
      mapParam.put("name", tv_name.getText().toString());
      mapParam.put("code", tv_code.getText().toString());
      getAsyncData(5121,mapParam);
    }
    //返回
    public void onTopBarReturnClick(View v) {
        finish();
    }
        
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  
		// A result code of 10001 means data carries "name" and "code" extras, which reload the
		// list filtered by them. Any other result code, including a cancel, reloads page 1
		// unfiltered.
		if (10001 == resultCode) {				
			String strName = data.getExtras().getString("name");
			String strRegCode = data.getExtras().getString("code");			   
			Map<String, Object> mapParam = new HashMap<String, Object>();
			mapParam.put("name", strName);
			mapParam.put("code", strRegCode);
			mapParam.put("pageSize", 20);
			mapParam.put("pageNO", 1);
			getAsyncData(5121,mapParam);   	
		}
		else {
			 Map<String, Object> mapParam = new HashMap<String, Object>();
		        mapParam.put("pageSize", 20);
		        mapParam.put("pageNO", 1);
		        getAsyncData(5120,mapParam);	
		}
	}    
    
}
