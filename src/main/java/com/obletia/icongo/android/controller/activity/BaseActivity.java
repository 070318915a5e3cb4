/*
 * Common base for the app's screens. It registers each instance with the application object, wires
 * a top-bar return button to finish(), checks email and mobile-number text, and runs server
 * commands either synchronously through APP.dispatchCommand or on a background thread. For
 * asynchronous calls, getAsyncData shows a managed spinner dialog and packs the caller and
 * parameter into a JSONObject. ExcuteThread then posts the outcome to APP.RefreshHandler, and
 * subclasses implement processData for results. APP is set in onCreate, so the request helpers
 * need onCreate to have run first.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements DialogInterface.OnKeyListener{

	/**
	 * Finishes the owning activity on any broadcast it is given, without looking at the intent.
	 */
	public class CloseReceiver extends BroadcastReceiver {    
        @Override    
        public void onReceive(Context context, Intent intent) {    
        	BaseActivity.this.finish();    
        }    
		
	}
	
	protected CairconApplication APP = null;
	
	private CloseReceiver closeReceiver;
	
	/**
	 * Message for the wait dialog. getAsyncData rewrites it per command, and an empty value makes
	 * onCreateDialog produce no dialog.
	 */
	private String prompt_str = "正在处理，请稍后...";  //加载用提示信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// APP is assigned before super.onCreate so it is already set for every later step. The map
		// key is the class name, so two instances of one class share one entry.
		APP = (CairconApplication) this.getApplication();
		
		super.onCreate(savedInstanceState);	
		
		APP.activitymap.put(getClass().getName(), this);
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}

	protected void setInputMaxLength(EditText et,int maxlength ){
		// Replaces any filters already on the field with a single length limit.
		InputFilter[] filters = { new InputFilter.LengthFilter(maxlength) };
		et.setFilters(filters);
	}
	
    //验证邮箱   
    public static boolean isEmail(String strEmail) {   
    	String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
            Pattern p = Pattern.compile(strPattern);   
            Matcher m = p.matcher(strEmail);   
            return m.matches();   
    }   
    
    //验证手机号码   
    public static boolean isMobileNO(String mobiles) {  
    	  
    	    CharSequence inputStr = mobiles;  
    	    // Accepts exactly 11 digits: 13 plus any digit, 15 plus any digit but 4, or 18 plus 0
    	    // or 5 to 9, then eight more digits. "13800000000" matches; "15400000000" and
    	    // "18100000000" do not.
    	    Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[05-9]))\\d{8}$");  
    	  
    	    Matcher m = p.matcher(inputStr);  
    	  
    	    System.out.println(m.matches()+"---");  
    	  
    	    return m.matches();  
    	} 
	
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		// Every layout set through this override gets its return button wired. imgbtn_return takes
		// precedence, and imgbtn_title_return is only looked up when the first is absent.
		ImageButton imgbtn_return = (ImageButton)findViewById(R.id.imgbtn_return);
		if(imgbtn_return != null)
		{
			imgbtn_return.setOnClickListener(returnListener);
		}
		else
		{
			ImageButton imgbtn_title_return = (ImageButton)findViewById(R.id.imgbtn_title_return);
			if(imgbtn_title_return != null)
			{
				imgbtn_title_return.setOnClickListener(returnListener);
			}
		}
	}

	private View.OnClickListener returnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			BaseActivity.this.finish();
		}
	};

	
	public static final int WAIT_LOADING_DIALOG = 1;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case WAIT_LOADING_DIALOG:
				
				// Returning null creates no dialog, which is how commands 3 and 5888 run without a
				// spinner.
				if(prompt_str.equalsIgnoreCase("")){
					return null;
				}
				
				ProgressDialog progressDialog;
				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				try{
	                progressDialog.setMessage(prompt_str);
	                progressDialog.setCanceledOnTouchOutside(false);
	                // Routing keys to onKey lets Back remove the dialog through removeDialog
	                // instead of the default cancel.
	                progressDialog.setOnKeyListener(this);
	                progressDialog.setIndeterminate(false);
					progressDialog.setCancelable(true);
				}catch (Resources.NotFoundException e) {
					
				};
				break ;
			default:
				dialog = super.onCreateDialog(id);
				break ;
		}
		return dialog;

	}

	public void showDialogById(int id)
	{
		// Requests that arrive while the activity is finishing show nothing.
		if (isFinishing()) {
			return;
		}

		this.showDialog(id);
	}
	
	public void dismissDialogById(int id)
	{
		try {
			// removeDialog discards the cached instance instead of only hiding it, so the next
			// onCreateDialog builds a fresh one with the current prompt_str. An
			// IllegalArgumentException from removal is ignored.
			this.removeDialog(id);
		} catch (IllegalArgumentException e) {
		}
	}
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only a Back key-down removes the wait dialog. Returning true reports every key as
		// handled, so the dialog's own key handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				dismissDialogById(WAIT_LOADING_DIALOG);
			}
        }
		return true;
	}
	
	public void getAirconInfoStatus()
	{
		// Does nothing when no air conditioner is selected; otherwise it requests command 4352
		// asynchronously with the selected unit's ID.
		CloudAircon aircon = APP.getCurrentSelectedAircon();
		if(aircon != null)
			getAsyncData(4352,aircon.getID());
	}

	private Object getUnitAddrByCode(String addr_code){
		JSONObject paraobj   = new JSONObject();
		try {
			paraobj.put("id", addr_code);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject jsonObject   = new JSONObject();
		try {
			// The request body is {"cmd":90001,"parameter":{"id":addr_code}}, and it runs
			// synchronously on the calling thread.
			jsonObject.put("cmd", 90001);
			jsonObject.put("parameter",paraobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return getSyncData(90001,jsonObject);
	}
	
	/**
	 * The four address getters differ only in name; the result depends solely on addr_code.
	 */
	protected Object getContries(String addr_code)
	{
		return getUnitAddrByCode(addr_code);
	}
	
	protected Object getProvinces(String addr_code)
	{
		return getUnitAddrByCode(addr_code);
	}
	
	protected Object getCities(String addr_code)
	{
		return getUnitAddrByCode(addr_code);
	}
	
	 protected Object getAreaList(String addr_code) {
		return getUnitAddrByCode(addr_code);
	}
	
	/**
	 * Blocks the caller until APP.dispatchCommand returns.
	 */
	protected Object getSyncData( int cmd, Object objParam ){
		return APP.dispatchCommand(cmd, objParam);
	}
	
	/**
	 * Receives results of asynchronous requests, keyed by command number.
	 */
	public abstract void processData(int cmdReq, Object obj);//回调方，处理异步获数据结果
	
	
	protected void getAsyncData(int cmd, Object objParam){
		
		// Without a network connection, only a "network is poor" toast appears; no request or
		// dialog is started.
		if( false == APP.isNetworkConnected(getApplicationContext())){
			
			Context ct = getApplicationContext();
			try {

				Toast.makeText(ct, "网络不给力", Toast.LENGTH_LONG).show();

			} catch (Exception e) {

			}

		}else{
			// Commands for which APP.isFilter is true skip the dialog but are still sent. Command
			// 153 uses a shorter prompt, commands 3 and 5888 clear it so no dialog is built, and
			// all others use the default.
			if(!APP.isFilter(cmd)){
				if(153 == cmd){
					prompt_str = "请稍后...";
				}
				else if(3 == cmd || 5888 == cmd){ //刷新状态时候不用提示框
					
					prompt_str = "";
				}
				else{
					prompt_str = "正在处理，请稍后...";					
				}

				showDialogById(WAIT_LOADING_DIALOG);
			}

			JSONObject jso = new JSONObject();
			
			try {
				// The activity travels with the request under "o-from" and is echoed back in the
				// result. "o-data" is omitted for a null parameter, and ExcuteThread then
				// dispatches null.
				jso.put("o-from", this);
				if(objParam != null)
					jso.put("o-data", objParam);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
			// Each call starts a new thread; nothing limits how many run at once.
			new Thread(new ExcuteThread(cmd,jso)).start();//开启线程请求服务器

		}
	}
	
	class ExcuteThread implements Runnable{		
		
		private int cmd;
		private JSONObject  jso;

		public ExcuteThread(int cmd,Object objParam) {			
			
			this.cmd = cmd;
			jso = (JSONObject)objParam;
		
		}
		@Override
		public void run() {
			
			// arg1 carries the command and arg2 is 0 on success or 1 on failure. On success obj is
			// {"o-hr": result, "o-from": activity}; on failure obj is the activity alone.
			Message message = new Message();
			message.arg1 = cmd;
			message.what = 0;
			Object o;

			try {// 底层异常捕获

				if(jso.has("o-data")) {
					o = APP.dispatchCommand( cmd,jso.get("o-data") );
				}else{
					o = APP.dispatchCommand( cmd,null);
				}
				


				JSONObject rsjso = new JSONObject();
				try {
					// org.json drops a key whose value is null, so a null dispatch result leaves
					// "o-hr" absent instead of failing.
					rsjso.put("o-hr", o);
					rsjso.put("o-from", jso.get("o-from"));
					message.obj = rsjso;
					message.arg2 = 0;
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("ExcuteThread Exception", jso.toString());
					
					message.arg2 = 1;
					try {
						message.obj = jso.get("o-from");
					} catch (JSONException e1) {
						e1.printStackTrace();
						message.obj = null;
					}
				}
				
				
			} catch (Exception e) {
				// Any exception from dispatchCommand becomes a failure message, so a message is
				// still posted below.
				Log.d("ExcuteThread Exception", jso.toString());
				
				message.arg2 = 1;
				try {
					message.obj = jso.get("o-from");
				} catch (JSONException e1) {
					e1.printStackTrace();
					message.obj = null;
				}
			
			}
			//通知处理线程
			APP.RefreshHandler.sendMessage(message);
			
		}
	}
}
