/*
 * Binds an air conditioner by its registration code and verification code. The two fields are
 * typed by hand or filled by scanning through CaptureActivity. onSaveClick sends both codes and
 * the name field under command 5122, with networktype 1 and empty strings for the other address
 * fields. processData handles replies: a successful bind (5122) ends in a dialog that leads to the
 * main screen or the network setup screen. A profile reply (5632) fills the address detail field,
 * and 5128 shows any non-zero result's message in a dialog.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obletia.icongo.android.model.util.UserProfile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AirCondManageInfoBindActivity extends BaseActivity{
	/**
	 * Set either by the user or from a scanned code in onActivityResult, and read by onSaveClick.
	 */
	EditText et_regcode;
	EditText et_vefcode;
	
	private static final int SHOW_DATAPICK = 0;
    private static final int DATE_DIALOG_ID = 11;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aircondmanage_info_bind);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
	     //默认隐藏软键盘
		et_regcode = (EditText) findViewById(R.id.et_regcode);
		et_vefcode = (EditText) findViewById(R.id.et_vefcode);
		
		
		Intent intent = getIntent();
		String strTitle = intent.getStringExtra("opttype");
		

	}

	//扫描二维码，返回重画
	public void onScanClick(View v) {
		// Request code 0 matches the case 0 branch in onActivityResult.
		Intent intent = new Intent(AirCondManageInfoBindActivity.this,
			CaptureActivity.class);
	     startActivityForResult(intent, 0);   
	}
	
	
protected void onActivityResult(int requestCode, int resultCode, Intent data)  {  
	
	super.onActivityResult(requestCode, resultCode, data);  
    switch (requestCode)  { 
        case 0:  
            // A null data, such as a scan that returns nothing, leaves both fields unchanged.
            if (data != null)  {  
                //显示扫描到的内容  
               String strCode = data.getStringExtra("barcode");
               // Codes shorter than 3 characters are ignored and change no field.
               if(strCode.length() < 3){
            	   return;
               }
               else{

  			    		// A code with a dash must split into exactly two parts. For example,
  			    		// "AB12-9876" puts "AB12" in the registration field and "9876" in the
  			    		// verification field. "A-B-C" gives 3 parts, and "AB12-" gives 1 because
  			    		// split drops trailing empty strings, so both show the format-error toast.
  			    		// A code with no dash fills only the registration field.
  			    		if(strCode.contains("-") == true){
		    			   String[] item = strCode.split("-");
		    			   
		    			   if(item.length == 2){
		    				   et_regcode.setText(item[0]); 
		    				   et_vefcode.setText(item[1]); 
		    			  } 
		    			   else{
		    				   //弹出错误提示
		    					Toast.makeText(AirCondManageInfoBindActivity.this.getApplicationContext(), 
		    		                     "二维码格式错误",  
		    		                     Toast.LENGTH_LONG).show();   
		    					return;
		    			   }
		    		   }
		    		   else{
		    			   et_regcode.setText(strCode); 
		    		   }  
	    		   }
	    	    }  
	    	break;  
	    default:  
	    	break;  
	        }  
		}
	 
	@Override
	public void processData(int cmdReq, Object obj) {
		// For 5632, a null object or a non-zero errcode shows a toast. Otherwise the profile's
		// Addr goes into the address detail field.
		if(5632 == cmdReq){
            if(obj==null){
            	if(5632 == cmdReq){
	                Toast.makeText(AirCondManageInfoBindActivity.this
	                		.getApplicationContext(), "获取用户资料失败:数据格式有误",
	                        Toast.LENGTH_LONG).show(); 
            	}
            	else{
	                Toast.makeText(AirCondManageInfoBindActivity.this
	                		.getApplicationContext(), "保存用户资料失败",
	                        Toast.LENGTH_LONG).show(); 
            	}
                
            }else{
                UserProfile m_profile = (UserProfile) obj;
                if(m_profile.errcode != 0){
                    Toast.makeText(AirCondManageInfoBindActivity.this.getApplicationContext(), m_profile.errmsg,
                            Toast.LENGTH_LONG).show();
                }
                else{
                	//显示地址信息
                	EditText et_addr_detail = (EditText)findViewById(R.id.et_addr_detail);
                 	et_addr_detail.setText(m_profile.Addr);
                    	
                     String[] arrids = m_profile.Addr_id.split("/");
                     String[] arrnames = m_profile.Addr_name.split("/");
                }

            }
        }
		else if(5122 == cmdReq)
		{
			   // A null bind reply shows a no-response toast and returns before any JSON parsing.
			   JSONObject jso = (JSONObject) obj;
			    if(jso==null)
			    {
                    Toast.makeText(AirCondManageInfoBindActivity.this.getApplicationContext(),
                    		"服务器无响应,绑定失败",  
                                    Toast.LENGTH_LONG).show();  
                    return;
			    }
		     try {
		     JSONObject result = (JSONObject)jso.get("result");
		     // On code 0 the dialog cannot be cancelled. "否" opens MainNavActivity and "是" opens
		     // NetworkActivity with nav set to true. Both call finish(), so back navigation does
		     // not return here.
		     if (result.getInt("code") == 0) {
		    	    //弹出对话框，绑定成功，是否进行联网设置
		    	    AlertDialog.Builder builder  = new AlertDialog.Builder(AirCondManageInfoBindActivity.this);
		   		    builder.setMessage("恭喜您，空调绑定成功,是否设置空调连网?");
		   		    builder.setCancelable(false).setPositiveButton("否", 
		   		    		new DialogInterface.OnClickListener() {
		   		               public void onClick(DialogInterface dialog, int id) {
		   		            	Log.d("是否取消","否");
		   		             Intent intent = new Intent(AirCondManageInfoBindActivity.this,MainNavActivity.class);
		                       AirCondManageInfoBindActivity.this.startActivity(intent);
		                       AirCondManageInfoBindActivity.this.finish();
		   		             }
		   		        }).setNegativeButton("是", new DialogInterface.OnClickListener() {
		   		               public void onClick(DialogInterface dialog, int id) {
		   		                    dialog.cancel();
		   		                   //跳转至联网页面
		                            Intent intent = new Intent(AirCondManageInfoBindActivity.this,NetworkActivity.class);
		                            intent.putExtra("nav",true);
		                            AirCondManageInfoBindActivity.this.startActivity(intent);
		                            AirCondManageInfoBindActivity.this.finish();
		   		                   }
		   		           });
		       		 AlertDialog alert = builder.create();
		       		 alert.show();		    	
                 }
                 else
                 {
        		   Toast.makeText(AirCondManageInfoBindActivity.this.getApplicationContext(),
        				result.getString("errmsg"),
        		                Toast.LENGTH_LONG).show();         	 
                 }
		     } catch (JSONException e) {
                 // A malformed bind reply logs the stack trace and also tells the user the server
                 // data was wrong.
                 e.printStackTrace();
                 Toast.makeText(AirCondManageInfoBindActivity.this.getApplicationContext(),
                          "服务器返回数据错误", Toast.LENGTH_LONG).show();
		     }			
		}
		else if(5128 == cmdReq){
		 // For 5128 only a non-zero code gives visible output: a dialog with errmsg. Code 0 shows
		 // nothing.
		 JSONObject jso = (JSONObject) obj;
		
		 try {
             JSONObject result = (JSONObject)jso.get("result");
             if (result.getInt("code") != 0) {
            	        String strmsg = result.getString("errmsg");
			    		AlertDialog.Builder builder  = new AlertDialog.Builder(AirCondManageInfoBindActivity.this);
						builder.setTitle("信息提示");//设置标题
						builder.setPositiveButton("确定" ,null);//设置确定按钮
						builder.setIcon(android.R.drawable.ic_dialog_info);
			    	    builder.setMessage(strmsg);
			    	    builder.show(); //显示
                 }  
			   		 
		 }		
		 catch (JSONException e) {
			e.printStackTrace();
		 }

		}

    	
    }
	  /**
     * 保存操作
     * @param v
     */
    public void onSaveClick(View v){
    	EditText et_name = (EditText) findViewById(R.id.et_name);
    	EditText et_addr = (EditText) findViewById(R.id.et_addr);
    	EditText et_addr_detail = (EditText) findViewById(R.id.et_addr_detail);
    	EditText et_market = (EditText) findViewById(R.id.et_market);
    	EditText et_gprsno = (EditText) findViewById(R.id.et_gprsno);
    	EditText et_date = (EditText) findViewById(R.id.et_date);
    	
        // Only the two codes and the name come from the form. The other fields are sent as empty
        // strings and networktype as 1, under command 5122, whose reply is handled in processData.
        Map<String, Object> mapParam = new HashMap<String, Object>();
        mapParam.put("regcode", et_regcode.getText().toString());
        mapParam.put("vefcode", et_vefcode.getText().toString());

        mapParam.put("name", et_name.getText().toString());
        mapParam.put("addr_name", "");
        mapParam.put("addr_id", "");
        mapParam.put("addr_endid", "");
        mapParam.put("addr", "");
        mapParam.put("market", "");
        mapParam.put("networktype", 1);
        mapParam.put("gprs_no", "");
        mapParam.put("date", "");
        getAsyncData(5122,mapParam);   	
    }
	
}
