/*
 * Runs the login screen and a rotating ad banner. onCreate restores saved account fields and
 * checkbox states from the "accountinfo" preferences, may schedule a delayed auto-login, and sends
 * request 102. processData handles the 102 reply and then always sends 103. A successful 103 reply
 * is cached under "ad", and InitAD rebuilds the ViewPager pages, titles and dots from that cache.
 * Login saves the checkbox choices and sends request 153 with the account and password; its reply
 * opens MainNavActivity on success. While the activity is visible, a ScrollTask on a single-thread
 * executor advances currentItem and posts to handler, which moves the pager on the main thread.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.net.AppUpdateConfig;
import com.obletia.icongo.android.model.util.ADinfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies to the requests this class sends through getAsyncData (153, 102, 103) are handled in
 * processData, matched by the same request number.
 */
public class LoginPageActivity extends BaseActivity {

	private TextView tv_version;
	private EditText mAccount;
	private EditText mPassword;
	private CheckBox mAutoSavePassword;
	private CheckBox mAutoLogin;
	/**
	 * Null until onCreate. Holds "account", "password", "autosave", "autologin" and the cached ad
	 * reply under "ad".
	 */
	SharedPreferences sp = null;
	int m_cur_ver= 0;
	/**
	 * Set from the reply's "versionCode" and compared with m_cur_ver, the locally installed
	 * version code.
	 */
	int m_svr_ver= 0;
	boolean forceUpdate = false;
	/**
	 * Set only when the server version is newer. Once set, it stops the delayed auto-login message
	 * from calling Login.
	 */
	boolean bUpdateReq = false;
	/**
	 * Holds at most five entries after InitAD. Its size drives MyAdapter.getCount, and the click
	 * listeners index it by currentItem.
	 */
	private List<ADinfo> ad_list = new ArrayList<ADinfo>();
	
    public ProgressDialog pBar;
    
    /**轮播图**/
    private List<ImageView> imageViews;
	
	/**点标题**/
	private List<View> dots;
	private TextView tv_title;
	private String[] titles;
	 
	/**装载容器**/
	private ViewPager viewPager;
	/**
	 * Shared by ScrollTask on the executor thread, handler, and MyPageChangeListener on the main
	 * thread.
	 */
	private int currentItem  = 0;
	private ScheduledExecutorService scheduledExecutorService;
	
	@Override
	//网络请求
	public void processData(int cmdReq, Object obj){
		// A null obj means no usable reply arrived, so only a toast is shown. A result code of 0
		// is success; anything else shows the server's errmsg.
		if (153 == cmdReq){
			if (obj == null){
				Toast.makeText(getApplicationContext(),"网络连接失败，请您检查网络！", Toast.LENGTH_LONG).show();
			}else{
				JSONObject object = (JSONObject) obj;
		         try {
		        	 JSONObject result = (JSONObject)(object.get("result"));
		        	 int code = result.getInt("code");
		        	 if (code == 0){
		        		 // Sends 5632 with no payload, then records the entered user id and
		        		 // password on APP before opening MainNavActivity.
		        		 getAsyncData(5632, null);
		        		 APP.SetUserId(mAccount.getText().toString());
		        	     APP.m_pwd = mPassword.getText().toString();
					     Intent intent = new Intent(this, MainNavActivity.class);
					     startActivity(intent);
					     APP.setLogin(true);
                         // When saving is off, the password field is emptied so it appears blank
                         // when the user comes back to this screen.
                         if(sp.getBoolean("autosave", false) == false)
                        	mPassword.setText("");
		        	 }else{
		        		 String strmsg = result.getString("errmsg");
		        		 // An empty errmsg falls back to the generic failure text.
		        		 if (strmsg.length() <= 0) strmsg = "登录失败";
		        		 Toast.makeText(getApplicationContext(), strmsg, Toast.LENGTH_LONG).show();
		        	 }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		//版本检测
		else if(102 == cmdReq){
			// Even with no version reply, the ad request still goes out, so ads refresh either
			// way.
			if (obj == null){
				getAsyncData(103, null);
			}else{
				try {
					JSONObject jso = (JSONObject)obj;
					JSONObject result = (JSONObject)(jso.get("result"));
					int code = result.getInt("code");
					if (code == 0){
						int current_ver = AppUpdateConfig.getVerCode(this);
						m_cur_ver = current_ver;
						m_svr_ver = jso.getInt("versionCode");
						// Example: local code 12 and server code 13 open AppUpdatePopDialog with
						// the whole reply; equal codes open nothing.
						if (m_svr_ver > current_ver){
							bUpdateReq = true;
							Intent intent = new Intent(this,AppUpdatePopDialog.class);
							intent.putExtra("json",jso.toString());
							startActivity(intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent whatever the result code was, and also after a JSON error.
				getAsyncData(103, null);
			}
		}
		//广告检测
		else if(103 == cmdReq){
			if (obj!=null){
				try {
					JSONObject jso = (JSONObject)obj;
					JSONObject result = (JSONObject)(jso.get("result"));
					int code = result.getInt("code");
					if (code == 0){
						// The whole reply is cached, so the next onCreate can show these ads
						// through InitAD before any new reply arrives.
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("ad", jso.toString());
						editor.commit();
						InitAD();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	// 类的初始化函数
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		APP = (CairconApplication)getApplication();
		setContentView(R.layout.loginpage_new);
		APP.InitHttp();
		
		// Must come before the checkbox restore and InitAD, because both read sp.
		sp = getSharedPreferences("accountinfo",MODE_PRIVATE);
		
		tv_version = (TextView)findViewById(R.id.tv_version);
		tv_version.setText("V"+AppUpdateConfig.getVerName(this));
		
		mAutoSavePassword = (CheckBox)findViewById(R.id.ckb_save_password);
		// The listeners are attached before setChecked below. Restoring autologin=true therefore
		// also ticks save-password through AutoLoginOnCheckedChangeListener.
		mAutoSavePassword.setOnCheckedChangeListener(new savePasswordOnCheckedChangeListener());
		mAutoLogin = (CheckBox)findViewById(R.id.ckb_auto_login);
		mAutoLogin.setOnCheckedChangeListener(new AutoLoginOnCheckedChangeListener());
		
		mAccount = (EditText)findViewById(R.id.et_account);
		mPassword = (EditText)findViewById(R.id.et_password);
		if(sp.getBoolean("autosave", false)){
        	mAccount.setText(sp.getString("account", null));
        	mPassword.setText(sp.getString("password", null));
        	mAutoSavePassword.setChecked(true);
        } else {
        	mAutoSavePassword.setChecked(false);
        }
		if(sp.getBoolean("autologin", false)){
        	mAutoLogin.setChecked(true);
        	Toast.makeText(getApplicationContext(),"5秒后自动登录...)",Toast.LENGTH_LONG).show();
        	// Posts message 19 after 5000 ms. Handler logs in then only if the box is still ticked
        	// and no newer version was found by that time.
        	handler.sendEmptyMessageDelayed(19,5000);
        } else {
        	mAutoLogin.setChecked(false);
        }

		//广告
        getAsyncData(102, null);
		try {
			InitAD();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d("LoginPageActivity","onCreate");
	}
	private void InitAD() throws Exception,IOException{
		// Null until an ad reply has been cached. The method then does nothing, viewPager stays
		// null, and ScrollTask keeps returning early.
		String str = sp.getString("ad", null);
		{
			if (str != null){
				try {
					// Clearing first lets a second call, after a fresh 103 reply, replace the list
					// instead of appending to it.
					ad_list.clear();
					JSONObject jso = new JSONObject(str);
					JSONArray jsonADs = jso.getJSONArray("content");
					
					// Capped at five because the layout offers only the dot views v_dot0 to
					// v_dot4.
					for (int i=0;i<jsonADs.length() && i<5;i++){
						JSONObject j_ad = (JSONObject)jsonADs.opt(i);
						ADinfo item = new ADinfo();
						item.picurl = j_ad.getString("pic_url");
						item.clickurl = j_ad.getString("click_url");
						item.title = j_ad.getString("ad_description");
						ad_list.add(item);
					}
					
				} catch (JSONException e) {
					System.out.println("Json parse error");
					e.printStackTrace();
					// On a parse error, returns before titles, imageViews and the pager are
					// rebuilt.
					return;
				}
				//ad maxnum 5
				titles = new String[ad_list.size()];
				for (int i=0; i<ad_list.size();i++)
					titles[i] = ad_list.get(i).title;
				
				imageViews = new ArrayList<ImageView>();
				//check picture exist or not 
				for (int i=0; i<ad_list.size();i++){
					ImageView imageView = new ImageView(this);
					// Takes the text after the last slash of picurl, e.g. "x/ad/a1.jpg" gives
					// "a1.jpg", and looks for it under DB_FILE + "/ad/".
					String filename = ad_list.get(i).picurl.substring(ad_list.get(i).picurl.lastIndexOf("/")+1);
					if (new File(CairconApplication.DB_FILE+"/ad/"+filename).exists()==false){
						// A picture that has not been stored locally is shown as the bundled
						// ad_default.jpg asset, still with a click listener.
						final Bitmap bm = APP.getImageFromAssetsFile("ad_default.jpg");
						imageView.setImageBitmap(bm);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						imageView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Reads currentItem when clicked, not the loop index, so the ad
								// for the page on screen is opened.
								Log.d("LoginPageActivity",ad_list.get(currentItem).clickurl);
								String strUrl=ad_list.get(currentItem).clickurl;
								try{
									Uri uri = Uri.parse(strUrl);
									Intent it = new Intent(Intent.ACTION_VIEW, uri);  
									startActivity(it); 
								}catch(Exception e){
									Toast.makeText(getApplicationContext(), "url无效:"+strUrl, Toast.LENGTH_LONG).show();
								}
							}
						});
						imageViews.add(imageView);
						continue;
					}
					
					final Bitmap bm = BitmapFactory.decodeFile(CairconApplication.DB_FILE+"/ad/"+filename);
					imageView.setImageBitmap(bm);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					
					imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.d("LoginPageActivity",ad_list.get(currentItem).clickurl);
							String strUrl=ad_list.get(currentItem).clickurl;
							try{
								Uri uri = Uri.parse(strUrl);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);  
								startActivity(it); 
							}catch(Exception e){
								Toast.makeText(getApplicationContext(), "url无效:"+strUrl, Toast.LENGTH_LONG).show();
							}
						}
					});
					imageViews.add(imageView);
				}		
				dots = new ArrayList<View>();
				// With no ads, dots stays empty and the pager is never given an adapter.
				if (ad_list.size() == 0)
					return;
				// One dot is revealed and added per ad, in order, so dots.get(i) matches page i.
				if (ad_list.size()>0){
					View v = findViewById(R.id.v_dot0);
					v.setVisibility(View.VISIBLE);
					dots.add(v);
				}
				if (ad_list.size()>1){
					View v = findViewById(R.id.v_dot1);
					v.setVisibility(View.VISIBLE);
					dots.add(v);
				}
				if (ad_list.size()>2){
					View v = findViewById(R.id.v_dot2);
					v.setVisibility(View.VISIBLE);
					dots.add(v);
				}
				if (ad_list.size()>3){
					View v = findViewById(R.id.v_dot3);
					v.setVisibility(View.VISIBLE);
					dots.add(v);
				}
				if (ad_list.size()>4){
					View v = findViewById(R.id.v_dot4);
					v.setVisibility(View.VISIBLE);
					dots.add(v);
				}
				tv_title = (TextView)findViewById(R.id.tv_title);
				// The size check above guarantees titles has an entry at index 0.
				tv_title.setText(titles[0]);
				//viewpager
				viewPager = (ViewPager)findViewById(R.id.vp);
				// Assigned last, after imageViews, titles and dots are complete, because the
				// adapter and page listener index into them.
				viewPager.setAdapter(new MyAdapter());
				viewPager.setOnPageChangeListener(new MyPageChangeListener());
			}
		}
	}
	
	public void onNetworkClick(View v){
		Intent intent = new Intent(this,NetworkActivity.class);
		// Passes "nav" as false to NetworkActivity.
		intent.putExtra("nav", false);
		startActivity(intent);
	}
	
	public void onLosedPassClick(View v){
		Intent intent = new Intent(this,RetrievePasswordActivity.class);
		startActivity(intent);
	}
	
	public void onRegisterClick(View v){
		Intent intent = new Intent(this,RegActivity.class);
		startActivity(intent);
	}
	public void onSetUrlClick(View v){
		Intent intent = new Intent(this,SetUrlActivity.class);
		startActivity(intent);
	}
	/**
	 * If APP already reports a login, opens MainNavActivity directly and finishes this screen.
	 * Otherwise it saves the preferences and sends request 153.
	 */
	public void Login(){
		if (APP.getLogin() == true){
		     Intent intent = new Intent(this, MainNavActivity.class);
		     startActivity(intent);
		     APP.setLogin(true);
		     finish();
		}
		else{
		    String strAccount = mAccount.getText().toString();
		    String strPassword = mPassword.getText().toString();
            boolean autoSave = mAutoSavePassword.isChecked();
            boolean autoLogin = mAutoLogin.isChecked();
            // The autologin choice is stored in both branches. With saving off, account and
            // password are written as null and autosave as false.
            if (autoSave){
            	SharedPreferences.Editor editor = sp.edit();
            	editor.putString("account", strAccount);
            	editor.putString("password", strPassword);
            	editor.putBoolean("autosave", true);
            	editor.putBoolean("autologin", autoLogin);
            	editor.commit();
            }else{
            	SharedPreferences.Editor editor = sp.edit();
            	editor.putString("account", null);
            	editor.putString("password", null);
            	editor.putBoolean("autosave", false);
            	editor.putBoolean("autologin", autoLogin);
            	editor.commit();
            }
		    JSONObject jso = new JSONObject();
		    try {
				jso.put("account", strAccount);
				jso.put("password", strPassword);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    // The reply is handled by processData under 153.
		    getAsyncData(153,jso);
	    }
	}
	public void onLoginClick(View v){
		// Runs only on a manual press. The delayed auto-login path calls Login without it.
		APP.ResetAll();
		Login();
	}

    /**
     * An empty msg shows nothing. The confirm button only closes the dialog.
     */
    private void simpleDialog(String title, String msg){
		if(!msg.equals("")){
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(title);
			b.setMessage(msg);
			b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			b.create().show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the login flag, finishes, and ends the process. Every key, back included,
		// returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			APP.setLogin(false);
			finish();
			System.exit(0);
		}
		return false;
	}
	 /**切换图片**/
	 private class ScrollTask implements Runnable {
	  
	  /**
	   * Runs on the executor thread every four seconds.
	   */
	  public void run() {
	   if (viewPager == null)
	    return; // waits, without turning, until the ads are in and the pager exists
	   synchronized (viewPager) {
	    // Wraps around: with three images, index 2 becomes 0.
	    currentItem = (currentItem+1)%imageViews.size();
	    // Only a message is sent from this thread; handler moves the pager on the main thread.
	    handler.obtainMessage().sendToTarget();
	   }
	  }
	  
	 }
	/**切换当前显示的图片**/
	@SuppressWarnings("deprecation")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Message 19 is the delayed auto-login. Any other value, such as the empty messages
			// ScrollTask sends, moves the pager to currentItem.
			switch (msg.what) { 
				case 19:
					if ((mAutoLogin.isChecked())&&(bUpdateReq==false))
						Login();	
					break;
				default:
					if (imageViews.size() > 0)
						viewPager.setCurrentItem(currentItem);
					break;			        
			}
		}	
	};
	
	
	 /**当 Activity 显示出来后，每4秒切换一次图片**/
	 @Override
	protected void onStart() {
	 // A new executor is created on every onStart because onStop shuts down the previous one. The
	 // first tick comes after 1 second, then every 4 seconds.
	 scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	 scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 4, TimeUnit.SECONDS);
	 super.onStart();
	}
	/**当 Activity 不可见的时候停止切换**/
	@Override
	protected void onStop() {
	 // Shutting down stops further ticks while the activity is hidden.
	 scheduledExecutorService.shutdown();
	 Log.d("LoginPageActivity","onStop");
	 super.onStop();
	}
	@Override
	protected void onDestroy() {
	 // Calling shutdown on an executor that is already shut down has no further effect.
	 scheduledExecutorService.shutdown();
	 Log.d("LoginPageActivity","onDestroy");
	 super.onDestroy();
	}
	
	private void AnalyAD(){
		String json_ad;
		json_ad = sp.getString("ad", null);
		// This local list shadows the field ad_list. Nothing here writes the field, and unlike
		// InitAD there is no five-item cap.
		List<ADinfo> ad_list = new ArrayList<ADinfo>();
		try {
			JSONObject jso = new JSONObject(json_ad);
			JSONArray jsonADs = jso.getJSONArray("content");
			
			for (int i=0;i<jsonADs.length();i++){
				JSONObject j_ad = (JSONObject)jsonADs.opt(i);
				ADinfo item = new ADinfo();
				item.picurl = j_ad.getString("pic_url");
				item.clickurl = j_ad.getString("click_url");
				item.title = j_ad.getString("ad_description");
				item.pic_name = item.picurl.substring(ad_list.get(i).picurl.lastIndexOf("/")+1);
				ad_list.add(item);
			}
		} catch (JSONException e) {
			System.out.println("Json parse error");
			e.printStackTrace();
			return;
		}
	}
	
	 /**
	  * Returns the package's versionName from getPackageInfo with flags 0, or "" when it is null
	  * or empty or the lookup throws.
	  */
	 public static String getAppVersionName(Context context) {
	        String versionName = "";
	        try {
	            // ---get the package info---
	            PackageManager pm = context.getPackageManager();
	             PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	            versionName = pi.versionName;  
	            if (versionName == null || versionName.length() <= 0) {
	                return "";
	            }
	        } catch (Exception e) {
	        }
	        return versionName;	    
	    }
	 /**
	  * Ticking auto-login also ticks save-password, so autologin is never stored without the saved
	  * account.
	  */
	 private class AutoLoginOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked){
					mAutoSavePassword.setChecked(isChecked);
				}	
			}
		}
	/**
	 * Unticking save-password unticks auto-login. The isChecked guards stop the two listeners from
	 * re-triggering each other.
	 */
	private class savePasswordOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if ((mAutoLogin.isChecked())&&(!isChecked)){
				mAutoLogin.setChecked(isChecked);
			}	
		}
	}
	/**适配器**/
	private class MyAdapter extends PagerAdapter{
	  @Override
	  public int getCount() {
	   return ad_list.size();
	  }
	  @Override
	  public boolean isViewFromObject(View view, Object object) {
	   return view == object;
	  }
	  @Override
	  public void destroyItem(View container, int position, Object object) {
	   ((ViewPager)container).removeView((View)object);
	  }
	  @Override
	  public Object instantiateItem(View container, int position) {
	   ((ViewPager)container).addView(imageViews.get(position));
	   return imageViews.get(position);
	  }
	  
	  @Override
	  public void restoreState(Parcelable state, ClassLoader loader) {}
	  
	  @Override
	  public Parcelable saveState() {
	   return null;
	  }
	  @Override
	  public void startUpdate(View container) {}
	  
	  @Override
	  public void finishUpdate(View container) {}
	 }
	/**当ViewPager中页面的状态发生改变时调用**/
	 private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
	  /**
	   * Starts at 0, matching the pager's first page, so the first switch resets dot 0.
	   */
	  private int oldPosition = 0;
	  public void onPageScrollStateChanged(int arg0) {
	   
	  }
	  public void onPageScrolled(int arg0, float arg1, int arg2) {
	   
	  }
	  public void onPageSelected(int position) { 		      
	   currentItem = position;
	   // Example: selecting page 2 shows titles[2], focuses dot 2, and resets the previously
	   // focused dot.
	   tv_title.setText(titles[position]);
	   dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
	   dots.get(position).setBackgroundResource(R.drawable.dot_focused);
	   oldPosition = position;
	  }
	 }

	 boolean m_hide_left = false;
	 boolean m_hide_right = false;
	 /**
	  * Counts presses of a hidden sequence: right, left, left, right. The last press reveals
	  * lay_settings; any other press resets the count to 0.
	  */
	 int m_hide_stat = 0;

	public void onHideLeftClick(View v){
		if(m_hide_stat == 1)
		   m_hide_stat = 2;
		else if(m_hide_stat == 2)
			m_hide_stat = 3;
		else
			m_hide_stat = 0; 
	}
	public void onHideRightClick(View v){
		// Right moves 0 to 1. At 3 it completes the sequence. At 1 or 2 it starts over at 0.
		if (m_hide_stat == 0 )
			m_hide_stat = 1;
		else if(m_hide_stat == 3){
			m_hide_stat = 0;
			LinearLayout lay_settings = (LinearLayout)findViewById(R.id.lay_settings);
			lay_settings.setVisibility(View.VISIBLE);
		}
		else
			m_hide_stat = 0; 
	}

	@Override
	protected void onResume() {
		super.onResume();
		APP.InitHttp();
		// Clears the login flag each time this screen returns, e.g. back from MainNavActivity
		// after processData set it true.
		APP.setLogin(false);
	}
	
}
