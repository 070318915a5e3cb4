/*
 * Shows one of three account edit forms picked by the "type" intent extra: 1 changes the phone
 * number, 2 the password, 3 the email address. Phone and email modes show a password field beside
 * the form; onSaveClick compares it with APP.m_pwd before sending anything, and onNextClick hides
 * it once it matches. Requests go out through getAsyncData, and processData branches on the same
 * command numbers: 13007 checks the email first and only then sends 5636, while 5634 and 5635
 * successes log the user out and open the login page. After each code request a 60-second
 * TimeCount keeps the verification-code button disabled.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudUserProfileDialog extends BaseActivity {

	private LinearLayout layout;
	private LinearLayout lay_tel_change;
	private LinearLayout lay_pwd_change;
	private LinearLayout lay_email_change;
	private LinearLayout lay_pwd_chk;
	
	private Button btn_get_tel_vrf;
	EditText et_pwd_old;
	EditText et_pwd_new;
	EditText et_pwd_new_confirm;
	EditText et_newtel;
	EditText et_tel_vef;
	EditText et_pwd_chk;
	EditText et_email;
	Button btn_change;
	
	/**
	 * Form mode, overwritten in onCreate; onSaveClick and onNextClick branch on it, and any value
	 * other than 1, 2 or 3 leaves the layout as inflated and makes onSaveClick do nothing.
	 */
	int m_type = 1;
	TextView tv_title_name;
	
	/**
	 * Countdown from the latest code request, kept so onDestroy can cancel it; null until the
	 * first request.
	 */
	private TimeCount timeCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.clouduserprofiledialog);		
		Intent intent = getIntent();
		
		layout = (LinearLayout) findViewById(R.id.main_dialog_layout);
		lay_tel_change = (LinearLayout) findViewById(R.id.lay_tel_change);
		lay_pwd_change = (LinearLayout) findViewById(R.id.lay_pwd_change);
		lay_email_change = (LinearLayout) findViewById(R.id.lay_email_change);
		lay_pwd_chk = (LinearLayout) findViewById(R.id.lay_pwd_chk);
		
		et_pwd_chk = (EditText)findViewById(R.id.et_pwd_chk);
		// Warns when focus leaves the field and the text differs from the cached APP.m_pwd; the
		// warning does not block anything, since onSaveClick and onNextClick compare again.
		et_pwd_chk.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!(hasFocus))//当前没焦点
				{
					if(!et_pwd_chk.getText().toString().equals(APP.m_pwd))
					{
						AlertDialog.Builder builder= new AlertDialog.Builder(CloudUserProfileDialog.this);
						builder.setTitle("信息提示");
						builder.setPositiveButton("确定", null);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage("密码错误，请重新输入");
						builder.show();
					}
				}				
			}
		}
		);
		
		
		
		tv_title_name = (TextView)findViewById(R.id.tv_title_name);
		
		
		et_pwd_old = (EditText)findViewById(R.id.et_pwd_old);
		
		et_pwd_old.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!(hasFocus))//当前没焦点
				{
					if(!et_pwd_old.getText().toString().equals(APP.m_pwd))
					{
						AlertDialog.Builder builder= new AlertDialog.Builder(CloudUserProfileDialog.this);
						builder.setTitle("信息提示");
						builder.setPositiveButton("确定", null);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage("密码错误，请重新输入");
						builder.show();
					}
				}				
			}
		}
		);
		
		et_pwd_new = (EditText)findViewById(R.id.et_pwd_new);
		


		et_pwd_new.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!(hasFocus))//当前没焦点
				{
					// Bounds are inclusive: 6 or 18 characters pass, 5 or 19 raise the dialog;
					// onSaveClick applies the same range before sending.
					if(et_pwd_new.getText().toString().length()<6 || et_pwd_new.getText().toString().length()>18)
					{		AlertDialog.Builder b = new AlertDialog.Builder(CloudUserProfileDialog.this);
							b.setTitle("信息提示");
							b.setMessage("密码数在6~18位之间，请重新输入。");
							
								b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								});
						
							
							
							b.create().show();
					}
					
				}				
			}
		}
		);
		
		
		
		
		et_pwd_new_confirm = (EditText)findViewById(R.id.et_pwd_new_confirm);
		et_email = (EditText)findViewById(R.id.et_email);
		
		et_tel_vef = (EditText)findViewById(R.id.et_tel_vef);
		
		btn_change = (Button)findViewById(R.id.btn_change);
		
		
		
		
		
		
	
		
		// A missing extra gives 0, which matches none of the branches below.
		m_type = intent.getIntExtra("type", 0);
		if(m_type == 1)
		{
			tv_title_name.setText("修改手机号码");
			
			lay_pwd_change.setVisibility(View.GONE);
			lay_pwd_chk.setVisibility(View.VISIBLE);
			
			btn_change.setVisibility(View.GONE);
			
			lay_email_change.setVisibility(View.GONE);
			
			
		    et_newtel = (EditText)findViewById(R.id.et_newtel);
		    // Leaving the new-number field with any text sends command 13006 so processData can
		    // warn if the number is already registered; the format is only checked later, in
		    // onGetTelVrfCodeClick and onSaveClick.
		    et_newtel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!(et_newtel.hasFocus()))//当前没焦点
					{
						if(et_newtel.getText().toString().length()>0)
						{
							Log.i("tel", et_newtel.getText().toString());
							String tel = et_newtel.getText().toString();
							//向服务器请求判断是否注册过（修改绑定的固定手机号时）
							JSONObject obj = new JSONObject();
							// A put failure is only logged, so the request still goes out with
							// whatever fields were set.
							try {
								obj.put("cmd",13006);
								obj.put("phone",tel);
								
							} catch (JSONException e) {								
								e.printStackTrace();
							}
							getAsyncData(13006,obj);
						}
					}
				}
			});
		    
		    
		  
			// Shown together with the password check field, so both stay visible until onNextClick
			// hides the check.
			lay_tel_change.setVisibility(View.VISIBLE);
			
			btn_change.setVisibility(View.VISIBLE);
		}
		else if (m_type == 2)
		{
			tv_title_name.setText("修改密码");
			
			lay_tel_change.setVisibility(View.GONE);
			lay_pwd_chk.setVisibility(View.GONE);
			lay_email_change.setVisibility(View.GONE);
			
		}
		else if (m_type == 3)
		{
			tv_title_name.setText("修改邮箱");
			
			lay_pwd_chk.setVisibility(View.VISIBLE);
			lay_pwd_change.setVisibility(View.GONE);
			lay_tel_change.setVisibility(View.GONE);
			
			lay_email_change.setVisibility(View.VISIBLE);
			
			btn_change.setVisibility(View.VISIBLE);

		}
		//设置取验证码按钮
		btn_get_tel_vrf = (Button)findViewById(R.id.btn_get_tel_vrf);
		
	}
	
	@Override
	protected void onDestroy() {
		// Stops the countdown so its callbacks no longer touch the button once the activity is
		// gone.
		if(timeCount != null)
			timeCount.cancel();
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches the activity, so tapping empty space does not close
		// it.
		return true;
	}
	
	/**
	 * A number that APP.isCellphone rejects only gets a toast; a valid one is sent as request 10
	 * with the number as account, and the countdown starts.
	 */
	public void onGetTelVrfCodeClick(View v)
	{
		EditText et_newtel = (EditText)findViewById(R.id.et_newtel);
		Map<String, Object> mapParam = new HashMap<String, Object>();
		String strNO = et_newtel.getText().toString();
    	if(!APP.isCellphone(strNO))
    	{
			Toast.makeText(getApplicationContext(), "手机号码格式错误，请重新输入", Toast.LENGTH_LONG).show();
    		
    	}
    	else
    	{
    		//调用服务端接口后，会下发验证码，开始倒计时
    		mapParam.put("veftype", 1);
    		mapParam.put("check", 0);
    		mapParam.put("model", "modifyNewPhone");
    		mapParam.put("account", et_newtel.getText().toString());
    		getAsyncData(10, mapParam);
            
            //开始倒计时
            timeCount = new TimeCount(60*1000, 1000);
    		btn_get_tel_vrf.setEnabled(false);
            timeCount.start();
            
    	}
		
						
	}
	
	
	/**
	 * Drives the verification button: onTick shows the whole seconds left, and onFinish restores
	 * the label and enables the button again.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}
		
		
	    @Override
	    public void onFinish() {// 计时完毕时触发
	    	btn_get_tel_vrf.setEnabled(true);
	    	btn_get_tel_vrf.setText("取验证码");
		}
	    
		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division truncates, so 59 400 ms left shows as 59 seconds.
			btn_get_tel_vrf.setText(millisUntilFinished /1000 +"秒" );
			
		}
		
	}
	
	
	/**
	 * Branches on the command number of the reply. For 5634 to 5636, code and errmsg sit at the
	 * top level of the reply; for 13006 and 13007 they sit inside "result". Other numbers,
	 * including 10, are ignored.
	 */
	@Override
    public void processData(int cmdReq,Object jSonObj)
	{
		//修改密码、手机号、邮箱的返回
		if(5634 == cmdReq || 5635 ==cmdReq 
				|| 5636 == cmdReq)
		{
			if(jSonObj==null)
			{
				//返回结果为空
				Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_LONG).show();
	        	
			}
			else
			{
				JSONObject jsonObj = (JSONObject)jSonObj;
	            try {
	            	String msg = jsonObj.getString("errmsg");
	            	// Code 0 means success; any other code only shows errmsg and keeps the form
	            	// open.
	            	if(jsonObj.getInt("code")== 0)
	            	{
	            		if(5634 == cmdReq)
	            		{
	            			// The cached password is taken from the field, so it must still hold
	            			// the value sent with 5634.
	            			APP.m_pwd = et_pwd_new.getText().toString();
	            		}
	            		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	            		
	            		// finish() only schedules the close, so the lines below still run: a
	            		// password or phone change logs the user out and opens the login page,
	            		// while an email change just closes.
	            		this.finish();
	            		if(5634 == cmdReq || 5635 == cmdReq)
	            		{
	            			APP.setLogin(false);
	            			Intent intent = new Intent(this, LoginPageActivity.class);
		            		this.startActivity(intent);
	            		}
	            		
	            		
	            	}
	            	else
	            	{
	            		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	            	}
	            
	        	}catch (JSONException ex)
	            {
	                // A reply without code or errmsg leaves the form open with no message to the
	                // user.
	                System.out.println("Json parse error");
	                ex.printStackTrace();
	            }
				
			}
		}
		else if (13006 == cmdReq)//判断手机号是否注册过
		{
			if(jSonObj==null)
			{
				Toast.makeText(getApplicationContext(), "网络连接失败,请检查网络！", Toast.LENGTH_LONG).show();
				return;
			}
			Log.i("CMD_TEL_IF_REGISTED", jSonObj.toString());

			
			//获取响应
			JSONObject jsonObj;
			try {
				// A reply without "result" is dropped after its stack trace is logged.
				jsonObj = ((JSONObject) jSonObj).getJSONObject("result");
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
			 
			
			try {
				// Code 1 means the number is taken, and a fixed message replaces the server's
				// errmsg; any other code is silent, so the user carries on.
				if(1 == jsonObj.getInt("code"))
				{
					
					
					String errMsg = jsonObj.getString("errmsg");
					
					AlertDialog.Builder builder= new AlertDialog.Builder(CloudUserProfileDialog.this);
					builder.setTitle("信息提示");
					builder.setPositiveButton("确定", null);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					errMsg = "该号码已注册，请重新输入。";
					builder.setMessage(errMsg);					
					builder.show();
				}
				
               
            }catch (JSONException ex)
            {
                System.out.println("Json parse error");
                ex.printStackTrace();
            }
		}
		else if (13007 == cmdReq)//判断邮箱是否注册过
		{
			// A null reply means the check failed, so the email is not sent.
			if(jSonObj==null)
			{
				Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_LONG).show();
				return;
			}
			Log.i("CMD_EMAIL_IF_REGISTED", jSonObj.toString());

			
			//获取响应
			JSONObject jsonObj;
			try {
				jsonObj = ((JSONObject) jSonObj).getJSONObject("result");
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
			
			
			try {
				// Code 1 stops the flow with a taken-address dialog; any other code sends the
				// change itself as request 5636, whose reply the first branch handles.
				if(1 == jsonObj.getInt("code"))
				{
					
					
					String errMsg = jsonObj.getString("errmsg");
					
					
					AlertDialog.Builder builder= new AlertDialog.Builder(CloudUserProfileDialog.this);
					builder.setTitle("信息提示");
					builder.setPositiveButton("确定", null);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					 errMsg = "该邮箱已注册，请重新输入。";
					builder.setMessage(errMsg);					
					builder.show();
				}
				else{
					
					
					
					String email = et_email.getText().toString();
					
					Map<String, Object> mapParam = new HashMap<String, Object>();
	        		mapParam.put("email", et_email.getText().toString());					
		            getAsyncData(5636,mapParam);
					
					
				}
				
             }catch (JSONException ex)
             {
                 System.out.println("Json parse error");
                 ex.printStackTrace();
             }
			
			
		}
	}
	
	/**
	 * Each mode checks its input locally and sends only when every check passes; a failed check
	 * shows a toast. Phone mode needs the password match and a valid number, and sends 5635 with
	 * the code typed in et_tel_vef. Password mode sends 5634. Email mode sends only the 13007
	 * check, and processData sends the change itself.
	 */
	public void onSaveClick(View v)
	{
		
		if(m_type == 1)
		{

			EditText et_pwd_chk = (EditText)findViewById(R.id.et_pwd_chk);
			
			if(et_pwd_chk.getText().toString().equals(APP.m_pwd))
			{
		    	EditText et_newtel = (EditText)findViewById(R.id.et_newtel);
		    	if(!APP.isCellphone(et_newtel.getText().toString()))
		    	{
		    		
					Toast.makeText(getApplicationContext(), "手机号码格式错误，请重新输入", Toast.LENGTH_LONG).show();
		    		
		    	}
		    	else
	        	{
	        		Map<String, Object> mapParam = new HashMap<String, Object>();
	        		mapParam.put("vefcode", et_tel_vef.getText().toString());
	        		
	        		mapParam.put("tel", et_newtel.getText().toString());					
		            getAsyncData(5635, mapParam);
				}	
				
			}
			else
			{
				Toast.makeText(getApplicationContext(), "密码错误", Toast.LENGTH_LONG).show();
			}
						
		}
		else if(m_type == 2)
		{
			// Example: "abc12" has 5 characters and fails here before the confirmation is
			// compared.
			if(et_pwd_new.getText().toString().length()<6 || et_pwd_new.getText().toString().length()>18)
        	{
				Toast.makeText(getApplicationContext(), "密码长度为6-18位", Toast.LENGTH_LONG).show();
				
        	}
        	else if(!et_pwd_new.getText().toString().equals(et_pwd_new_confirm.getText().toString()))
        	{
				Toast.makeText(getApplicationContext(), "两次输入不一致", Toast.LENGTH_LONG).show();
        	}
        	else
        	{
            	//向服务器发送
        		Map<String, Object> mapParam = new HashMap<String, Object>();
        		mapParam.put("old_pwd", et_pwd_old.getText().toString());
        		mapParam.put("new_pwd", et_pwd_new.getText().toString());					
	            getAsyncData(5634,mapParam);
        	}
			
		}
		else if(m_type == 3)
		{
			
			EditText et_pwd_chk = (EditText)findViewById(R.id.et_pwd_chk);
		
			if(et_pwd_chk.getText().toString().equals(APP.m_pwd))
			{
				
				// An empty email field does nothing and shows no message.
				if(et_email.getText().toString().length()>0)
				{
					Log.i("email", et_email.getText().toString());
			    	if(!APP.isEmail(et_email.getText().toString()))
			    	{
 			    		
						Toast.makeText(getApplicationContext(), "邮箱格式不正确，请重新输入", Toast.LENGTH_LONG).show();
			    		
			    	}
					else
					{
						
						String email = et_email.getText().toString();
						//向服务端发送校验是否已注册，已注册提示
						JSONObject obj = new JSONObject();
						// Unlike 13006, this check also carries the typed password.
						try {
							obj.put("cmd",13007);
							obj.put("pwd",et_pwd_chk.getText().toString());
							obj.put("email",email);
							
						} catch (JSONException e) {								
							e.printStackTrace();
						}
						getAsyncData(13007,obj);
						Log.i("修改邮箱", email);
						
						
					}
				}
				
				
				
			}
			else
			{
				Toast.makeText(getApplicationContext(), "密码错误", Toast.LENGTH_LONG).show();
			}
			
			
			
			
		}
	}
	
	
	/**
	 * Hides the password check and shows the mode's form once the typed password equals APP.m_pwd;
	 * in password mode a match changes nothing.
	 */
	public void onNextClick(View v)
	{
		EditText et_pwd_chk = (EditText)findViewById(R.id.et_pwd_chk);
		
		if(et_pwd_chk.getText().toString().equals(APP.m_pwd))
		{
			//当m_type=1，进入修改手机号页面；
			//当m_type=3，进入修改邮箱页面
			if(m_type == 1)
			{
				
				
				
				lay_pwd_change.setVisibility(View.GONE);
				lay_pwd_chk.setVisibility(View.GONE);
				
				lay_email_change.setVisibility(View.GONE);
				
				lay_tel_change.setVisibility(View.VISIBLE);
				
				btn_change.setVisibility(View.VISIBLE);
				
				
			}
			else if (m_type == 3)
			{
				
				
				
				lay_pwd_change.setVisibility(View.GONE);
				lay_pwd_chk.setVisibility(View.GONE);
				
				lay_tel_change.setVisibility(View.GONE);
				
				lay_email_change.setVisibility(View.VISIBLE);
				
				btn_change.setVisibility(View.VISIBLE);
				
				
			}
		}
		else
		{
			Toast.makeText(getApplicationContext(), "密码错误", Toast.LENGTH_LONG).show();
		}
		
	}
	

}
