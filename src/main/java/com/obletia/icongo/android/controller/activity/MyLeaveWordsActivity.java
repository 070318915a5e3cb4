/*
 * Shows the signed-in user's left messages in a list and lets them open a message, view its reply,
 * start a new one or open a title search. onResume decides whether to reload by reading one-shot
 * keys from the shared Session: a title filter under "mlw_title_search", or "ACT" left by the
 * new-message screen. Replies come back through processData: code 21000 rebuilds mData and
 * refreshes MyAdapter, and code 21002 carries a reply's text. A tapped row's index is kept in
 * i_position so the reply-view button can act on it later. Title and content are parked in Session
 * before a 21002 request because its answer carries only the reply.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletia.icongo.android.model.util.LeaveWord;
import com.obletia.icongo.android.util.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseActivity for getAsyncData, whose results arrive in the processData override below.
 */
public class MyLeaveWordsActivity extends BaseActivity {

	// UI对象:
	// 列表
	private ListView listview;

	// 列表适配器:
	private MyAdapter adapter;

	// 数据:
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	// 事件处理:
	private OnItemClickListener    FOnItemClickListener = new OnItemClickListener();
	private OnBtnClickListener     FOnBtnClickListener = new OnBtnClickListener();

	// 选中的标题的位置:
	private int i_position = -1;  // 没有选中

	// 打开留言查询界面:
	private View.OnClickListener searchListener = new View.OnClickListener() {
		// Opens the search screen. Any title filter is picked up in onResume through the Session
		// key "mlw_title_search".
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyLeaveWordsActivity.this, QueryMyleavewordActivity.class);
			startActivity(intent);
		}
	};


	/**
	 * The adapter is attached while mData is still empty. Rows appear only after onResume starts a
	 * load and processData fills the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_leave_words);

		adapter = new MyAdapter(this);
		listview = (ListView) findViewById(R.id.lv_myleavewords);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(FOnItemClickListener);

		// 设置标题:
		TextView tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText(R.string.name_services_my_leave_word);

		// The reply-view and new-message controls are each made of three views: a left image, a
		// middle text and a right image. All six get the same touch and click listeners, so a
		// press on any part highlights the whole group and triggers the same action.
		ImageButton btn_lwreplyview_l    = (ImageButton) findViewById(R.id.btn_lwreplyview_l);
		btn_lwreplyview_l.setOnTouchListener(touchListener);
		btn_lwreplyview_l.setOnClickListener(FOnBtnClickListener);
		ImageButton btn_lwreplyview_r    = (ImageButton) findViewById(R.id.btn_lwreplyview_r);
		btn_lwreplyview_r.setOnTouchListener(touchListener);
		btn_lwreplyview_r.setOnClickListener(FOnBtnClickListener);
		TextView tv_lwreplyview_m    = (TextView) findViewById(R.id.tv_lwreplyview_m);
		tv_lwreplyview_m.setOnTouchListener(touchListener);
		tv_lwreplyview_m.setOnClickListener(FOnBtnClickListener);
		ImageButton btn_lwnew_l          = (ImageButton) findViewById(R.id.btn_lwnew_l);
		btn_lwnew_l.setOnTouchListener(touchListener);
		btn_lwnew_l.setOnClickListener(FOnBtnClickListener);
		ImageButton btn_lwnew_r          = (ImageButton) findViewById(R.id.btn_lwnew_r);
		btn_lwnew_r.setOnTouchListener(touchListener);
		btn_lwnew_r.setOnClickListener(FOnBtnClickListener);
		TextView tv_lwnew_m          = (TextView) findViewById(R.id.tv_lwnew_m);
		tv_lwnew_m.setOnTouchListener(touchListener);
		tv_lwnew_m.setOnClickListener(FOnBtnClickListener);
		// The search button needs no highlight, so it gets only a click listener.
		findViewById(R.id.btn_search).setOnClickListener(searchListener);

	} // end onCreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_leave_words, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 任何菜单项都打开新建留言对话框
		newLeaveword();

		return true;
	}

	/**
	 * Shows a plain message box with no buttons. Only the two buttons of the newLeaveword dialog
	 * use it.
	 */
	private void showDialog(String mess){     
		new AlertDialog.Builder(this).setMessage(mess).show();
	}

	/**
	 * Runs after onCreate and again each time another screen closes, so it picks the load mode. A
	 * pending title filter loads a filtered list, and its key is removed so the next resume does
	 * not filter again. ACT "submit" reloads everything, while ACT "cancel" keeps the current
	 * rows; either way the key is removed. With neither key present, as on first start, the full
	 * list is loaded.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 得到标题的过滤字符串
		if(Session.getSession().get("mlw_title_search") != null){
			String titlestr = Session.getSession().get("mlw_title_search").toString();			
			getAsyncData(21000,titlestr);
			Session.getSession().remove("mlw_title_search");
		}
		else if(Session.getSession().get("ACT") != null){
			if( Session.getSession().get("ACT").equals("submit")){
				getAsyncData(21000,null);
			}
			Session.getSession().remove("ACT");
		}
		else {
			getAsyncData(21000,null);
		}
		Log.v("icongo", "onResume");
	}

	/**
	 * Swaps the images of a three-part control between the pressed and normal drawables. Any one
	 * part changes all three.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() { 
		@Override 
		public boolean onTouch(View v, MotionEvent event) { 
			int action = event.getAction();
			// Masking drops the pointer index bits. For example, a second finger lifting gives
			// 0x0106, and 0x0106 & 0xff is 0x06, so it matches ACTION_POINTER_UP.
			switch (action & MotionEvent.ACTION_MASK) { 

			case MotionEvent.ACTION_DOWN:
				if (v.getId() == R.id.btn_lwreplyview_l || 
				    v.getId() == R.id.tv_lwreplyview_m  || 
				    v.getId() == R.id.btn_lwreplyview_r) {
					ImageButton btn_lwreplyview_l    = (ImageButton) findViewById(R.id.btn_lwreplyview_l);
					btn_lwreplyview_l.setImageResource(R.drawable.c_menu_on_l_lwv);
					TextView tv_lwreplyview_m    = (TextView) findViewById(R.id.tv_lwreplyview_m);
					tv_lwreplyview_m.setBackgroundResource(R.drawable.c_menu_on_m);
					ImageButton btn_lwreplyview_r    = (ImageButton) findViewById(R.id.btn_lwreplyview_r);
					btn_lwreplyview_r.setImageResource(R.drawable.c_menu_on_r);
	            } // end if
				if (v.getId() == R.id.btn_lwnew_l || 
				    v.getId() == R.id.tv_lwnew_m  || 
				    v.getId() == R.id.btn_lwnew_r) {
					ImageButton btn_lwnew_l    = (ImageButton) findViewById(R.id.btn_lwnew_l);
					btn_lwnew_l.setImageResource(R.drawable.c_menu_newlw_l_on);
					TextView tv_lwnew_m    = (TextView) findViewById(R.id.tv_lwnew_m);
					tv_lwnew_m.setBackgroundResource(R.drawable.c_menu_on_m);
					ImageButton btn_lwnew_r    = (ImageButton) findViewById(R.id.btn_lwnew_r);
					btn_lwnew_r.setImageResource(R.drawable.c_menu_on_r);
	            } // end if
				break; 

			case MotionEvent.ACTION_UP: 
			case MotionEvent.ACTION_POINTER_UP:  
				if (v.getId() == R.id.btn_lwreplyview_l || 
					v.getId() == R.id.tv_lwreplyview_m  || 
					v.getId() == R.id.btn_lwreplyview_r) {
					ImageButton btn_lwreplyview_l    = (ImageButton) findViewById(R.id.btn_lwreplyview_l);
					btn_lwreplyview_l.setImageResource(R.drawable.c_menu_l_lwv);
					TextView tv_lwreplyview_m    = (TextView) findViewById(R.id.tv_lwreplyview_m);
					tv_lwreplyview_m.setBackgroundResource(R.drawable.c_menu_m);
					ImageButton btn_lwreplyview_r    = (ImageButton) findViewById(R.id.btn_lwreplyview_r);
					btn_lwreplyview_r.setImageResource(R.drawable.c_menu_r);
	            } // end if
				if (v.getId() == R.id.btn_lwnew_l || 
				    v.getId() == R.id.tv_lwnew_m  || 
				    v.getId() == R.id.btn_lwnew_r) {
					ImageButton btn_lwnew_l    = (ImageButton) findViewById(R.id.btn_lwnew_l);
					btn_lwnew_l.setImageResource(R.drawable.c_menu_newlw_l);
					TextView tv_lwnew_m    = (TextView) findViewById(R.id.tv_lwnew_m);
					tv_lwnew_m.setBackgroundResource(R.drawable.c_menu_m);
					ImageButton btn_lwnew_r    = (ImageButton) findViewById(R.id.btn_lwnew_r);
					btn_lwnew_r.setImageResource(R.drawable.c_menu_r);
	            } // end if
				break;
			} // end switch
			
			// Returning false leaves the event unconsumed, so the click listener on the same view
			// still fires after the highlight change.
			return false; 
	    } 
   };
   
	/**
	 * Builds a title/content dialog from the options menu. Its submit button only echoes the
	 * entered text through showDialog, and cancel reports the choice the same way. The
	 * NewMyLeavewordActivity screen is what sends command 21001.
	 */
	private void newLeaveword() {
		
        final View dlgview = LayoutInflater.from(this).inflate(R.layout.dialog_new_leaveword, null);
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        
    	dialog.setTitle("新建留言");
    	dialog.setView(dlgview);
        dialog.setPositiveButton("提交",
        	new DialogInterface.OnClickListener() {  

            public void onClick(DialogInterface dialog, int whichButton) {  
            	EditText title = (EditText) dlgview.findViewById(R.id.dialog_title_leavword_value);
            	EditText content = (EditText) dlgview.findViewById(R.id.dialog_content_leavword_value);
            	showDialog("标题：" + title.getText().toString() + "内容：" + content.getText().toString());
            }    
        }); 
        dialog.setNegativeButton("取消",
        	new DialogInterface.OnClickListener() {  

            public void onClick(DialogInterface dialog, int whichButton) {  
            	showDialog("你选择了取消");     
            }    
        }); 
        dialog.create().show();
	}
	
	/**
	 * Fills the three text views of the view dialog in order: title, message body and reply.
	 * Unreplied messages pass an empty reply.
	 */
	private void showLeaveword(String title, String content, String replycontent) { 

		LayoutInflater inflater = getLayoutInflater();
	    final View dlgview = inflater.inflate( R.layout.dialog_reply_leaveword,
                (ViewGroup)findViewById(R.id.dialog_reply_leaveword) );
	    TextView tvcaption = (TextView) dlgview.findViewById(R.id.tv_content1);
	    tvcaption.setText(title);
	    TextView tv_content2 = (TextView) dlgview.findViewById(R.id.tv_content2);
	    tv_content2.setText(content);
	    TextView tv_content3 = (TextView) dlgview.findViewById(R.id.tv_content3);
	    tv_content3.setText(replycontent);
	    new AlertDialog.Builder(this)
	    .setTitle("留言回复查看")
	    .setView(dlgview)
	    .setNegativeButton("关闭", null)
	    .show();
	} // end  showLeaveword
	
	/**
	 * A null result is ignored, so a failed load leaves the current rows and selection as they
	 * were.
	 */
	@Override
	public void processData(int cmdReq, Object obj) {
		if (obj == null) {
			return;
		}

		if (21000 == cmdReq) {
			@SuppressWarnings("unchecked")
			ArrayList<LeaveWord>  leaveWords =  (ArrayList<LeaveWord>) obj;
			
			// The list is rebuilt on each 21000 reply, so a filtered load replaces the rows
			// instead of appending to them. A row tapped in the old list no longer stands at its
			// index, so the selection goes with it.
			mData.clear();
			i_position = -1;
		    // Each LeaveWord becomes one map. Its keys must match the keys MyAdapter and both
		    // listeners read; a renamed key makes the lookup return null.
		    int num_mlw = leaveWords.size();
			for (int i = 0; i < num_mlw; i++)  
			{
		        Map<String, Object> map = new HashMap<String, Object>();
		        map.put("strid", leaveWords.get(i).getIndex());
		        // Every row stores the same icon resource id, and getView applies it as the image
		        // background.
		        map.put("vmlw_img", R.drawable.myleaveword);
			    map.put("leaveword_title", leaveWords.get(i).getTitle());
			    map.put("create_time", leaveWords.get(i).getTime());
			    map.put("reply_status", leaveWords.get(i).getStatus());
			    map.put("leavewordcontent", leaveWords.get(i).getDetails());
			    mData.add(map);	
		    }
			// Without this call the ListView keeps drawing the old row count and contents.
			adapter.notifyDataSetChanged();
		}
		else if (21002 == cmdReq) 
		{
			if (obj != null)
			{
				JSONObject retobj = (JSONObject) obj;
				// Stays empty if the reply has no "reply_content", so the dialog then shows a
				// blank reply.
				String replycontent = "";
				try {
					replycontent = retobj.getString("reply_content");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// These keys were stored by the click handler before it sent 21002. If they were
				// never stored, get returns null and toString throws.
				String title = Session.getSession().get("mlw_title").toString();
				String content = Session.getSession().get("mlw_content").toString();
				showLeaveword(title, content, replycontent);
				// Clearing the selection makes the reply-view button do nothing until the user
				// taps a row again.
				i_position = -1;	
				
			}
		}
		
	} // end processData

	/**
	 * 留言信息视图类
	 * 
	 */
	public final class ViewHolder {
		// 状态显示标签:
		public ImageView iv_img;
		// 留言标题显示标签:
		public TextView tv_title;
		// 留言创建时间显示标签:
		public TextView tv_time;
		// 留言回复状态显示标签:
		public TextView tv_status;
		// 留言内容显示标签:
		public TextView tv_content;		
	}
	
	/**
	 * Remembers the tapped row in i_position, then shows it at once. Rows with reply_status 1
	 * fetch their reply with 21002, and the answer is shown in processData. Any other status shows
	 * the message right away with an empty reply.
	 */
	class OnItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			Integer replyStatus;
			replyStatus = (Integer) mData.get(position).get("reply_status");
			
			// Keeps the tapped row drawn as pressed while the reply is being fetched.
			view.setPressed(true);
			
			i_position = position;
			// 查询问题明细
			
			int pressid = i_position;
			if (pressid == -1) 
			{
				return;
				
			}else
			{
		        // Unboxes reply_status. Only the value 1 counts as replied.
		        if (replyStatus == 1)  
		        { // 已回复
		    			String strid =  mData.get(pressid).get("strid").toString();
		    			Session.getSession().put("mlw_title", mData.get(pressid).get("leaveword_title").toString());
		    		    Session.getSession().put("mlw_content", mData.get(pressid).get("leavewordcontent").toString());
		    			// The row's strid is the message index from LeaveWord, sent as the request
		    			// argument.
		    			getAsyncData(21002, strid);
		        } // end if
		        else  
		        { // 还未回复
		        	showLeaveword(mData.get(pressid).get("leaveword_title").toString(),  mData.get(pressid).get("leavewordcontent").toString(), "");
		        } // end else
			}
			
		}

	}

	/**
	 * The reply-view button repeats the row-click logic on the row stored in i_position. The
	 * new-message button opens NewMyLeavewordActivity, and when that screen closes, onResume reads
	 * the ACT value it leaves.
	 */
	class OnBtnClickListener implements View.OnClickListener { 		
		@Override
		public void onClick(View v) {
			Integer replyStatus;
			if (v.getId() == R.id.btn_lwreplyview_l || 
					v.getId() == R.id.tv_lwreplyview_m  || 
					v.getId() == R.id.btn_lwreplyview_r) {

					int pressid = i_position;
					// -1 means no row has been tapped since start, since the list was reloaded or
					// since the last reply was shown.
					if (pressid == -1) 
					{
						return;
						
					}else
					{
						
						// The selected index is valid only while mData is unchanged; processData
						// resets it to -1 on every rebuild.
						replyStatus = (Integer) mData.get(pressid).get("reply_status");
				        if (replyStatus == 1)  
				        { // 已回复
				        		String strid = mData.get(pressid).get("strid").toString();
				    			Session.getSession().put("mlw_title", mData.get(pressid).get("leaveword_title").toString());
				    		    Session.getSession().put("mlw_content", mData.get(pressid).get("leavewordcontent").toString());
				    			getAsyncData(21002, strid);
				        } // end if
				        else  
				        { // 还未回复
				        	// 查看留言
				        	showLeaveword(mData.get(pressid).get("leaveword_title").toString(),  mData.get(pressid).get("leavewordcontent").toString(), "");
				        } // end else
						
					}
				}
			else if (v.getId() == R.id.btn_lwnew_l || 
					v.getId() == R.id.tv_lwnew_m  || 
					v.getId() == R.id.btn_lwnew_r) {
				// 新建留言
			    Intent intent = new Intent(MyLeaveWordsActivity.this, NewMyLeavewordActivity.class);
			    startActivity(intent);
			}
			
		}
	}
	
	/**
	 * Reads mData directly, so getCount always follows that list. Any change to mData needs
	 * notifyDataSetChanged before the list redraws.
	 */
	public class MyAdapter extends BaseAdapter {

		// 服务:
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// The first time a row view is built, its child views are looked up once and stored in
			// a ViewHolder tag. Recycled views reuse that holder instead of searching again.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.vlist_myleavewords,
						null);
				holder.iv_img = ((ImageView) convertView
						.findViewById(R.id.vmlw_img));
				holder.tv_title = ((TextView) convertView
						.findViewById(R.id.leaveword_title));
				holder.tv_time = ((TextView) convertView
						.findViewById(R.id.create_time));
				holder.tv_status = ((TextView) convertView
						.findViewById(R.id.reply_status));
				holder.tv_content = ((TextView) convertView
						.findViewById(R.id.leavewordcontent));
				convertView.setTag(holder);
			 
		    } else {

			    holder = (ViewHolder) convertView.getTag();
		    }

		    Integer imageId = (Integer) mData.get(position).get("vmlw_img");
		    holder.iv_img.setBackgroundResource(imageId);
		    holder.tv_title.setText((String) mData.get(position).get(
				"leaveword_title"));
		    holder.tv_time.setText((String) mData.get(position).get(
				"create_time"));
		   
		    Integer replyStatus = (Integer) mData.get(position).get("reply_status");
		    // A status of 1 shows the replied label; any other value shows the not-replied label.
		    holder.tv_status.setText((replyStatus == 1) ? "已回复" : "未回复");
		    holder.tv_content.setText((String) mData.get(position).get(
				"leavewordcontent"));

			return convertView;
		}

	}
}
