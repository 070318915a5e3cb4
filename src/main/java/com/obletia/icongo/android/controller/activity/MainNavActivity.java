/*
 * Main navigation screen: it builds an ad carousel from JSON cached in the "accountinfo"
 * preferences, starts a background refresh of the aircon info list, and asks for the aircon list
 * asynchronously. Replies arrive in processData. Command 3 requests 5888, restores the remembered
 * aircon and requests a paged list (5120). The 5120 reply sets Init and calls ModifyAdd, which
 * opens an edit screen for an own aircon that has no usable address. A scheduled executor, created
 * in onStart and shut down in onStop, moves currentItem and posts to a Handler so the ViewPager is
 * turned on the main thread. The menu handlers recolor the menu and open other screens, and Back
 * or logout clears the login flag and finishes.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.util.ADinfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主导航界面
 */
public class MainNavActivity extends BaseActivity {

	/**
	 * Application object, used here for the activity map, the login flag, the aircon manager and
	 * the selected aircon.
	 */
	protected CairconApplication APP;
	private ImageView imgv_contrl;
	private ImageView imgv_manage;
	private ImageView imgv_usercenter;
	private ImageView imgv_service;
	private TextView tv_title;
	/**
	 * Parsed ads, at most five; an index here lines up with titles, imageViews and dots.
	 */
	private List<ADinfo> ad_list = new ArrayList<ADinfo>();

	/**
	 * 存放图片的标题
	 */
	private String[] titles;

	/**
	 * 定义一个图片集合
	 */
	private List<ImageView> imageViews;

	/**
	 * Indicator views, one per ad; onPageSelected switches them between the normal and focused
	 * backgrounds.
	 */
	private List<View> dots;

	private ViewPager viewPager;
	private ScheduledExecutorService scheduledExecutorService;
	private CloseReceiver closeReceiver;

	/**
	 * Written by ScrollTask on the executor thread and by the page listener on the main thread; it
	 * is both the auto-scroll target and the index the click handlers use to choose the ad URL.
	 */
	private int currentItem = 0;// 当前图片的索引下标

	/**
	 * Set true once the aircon list proves empty or the 5120 paged reply arrives; until then the
	 * control menu only shows a wait toast.
	 */
	boolean Init = false;
	/**
	 * Where ModifyAdd resumes in the aircon info list; it moves past every aircon examined, so
	 * each one is checked at most once per activity instance.
	 */
	private int ModifyAdd_index = 0;
	SharedPreferences sp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		APP = (CairconApplication) getApplication();
		sp = this.getSharedPreferences("accountinfo", MODE_PRIVATE);

		setContentView(R.layout.mainnavigation);
		// Registers this instance by class name so other code can reach it.
		APP.activitymap.put(this.getClass().getName(), this);

		imgv_contrl = (ImageView) findViewById(R.id.imgv_menu_control);
		imgv_manage = (ImageView) findViewById(R.id.imgv_menu_manage);
		imgv_usercenter = (ImageView) findViewById(R.id.imgv_menu_usercenter);
		imgv_service = (ImageView) findViewById(R.id.imgv_menu_service);

		tv_title = (TextView) findViewById(R.id.tv_title);

		(new Thread(new GetAirconsInfoThread())).start();

		// Builds the carousel only from cached JSON; nothing is downloaded here.
		InitAD();

		// 获取空调列表
		getAsyncData(3, null);
		Log.d("MainNavActivity", "onCreate");
	}

	/**
	 * 初始化广告资源
	 */
	private void InitAD() {
   	 // With no "ad" entry cached, no carousel is built and viewPager stays null, which ScrollTask
   	 // checks for.
   	 String adJson=sp.getString("ad", null);
   	if(adJson!=null){// 若没有广告，会报错
   		
        	try {
   			ad_list.clear();
   			JSONObject json = new JSONObject(adJson);
   			JSONArray jsonADs=json.getJSONArray("content");
   			// Takes at most five entries, one for each dot view; a missing key throws
   			// JSONException and the method returns before any view or pager is set up.
   			for (int i=0;i<jsonADs.length() && i<5;i++){
   				JSONObject j_ad=(JSONObject)jsonADs.opt(i);
   				ADinfo item=new ADinfo();
   				
   				item.picurl=j_ad.getString("pic_url");
   				item.clickurl=j_ad.getString("click_url");
   				item.title=j_ad.getString("ad_description");
   				ad_list.add(item);
   				
   			}
   		} catch (JSONException e) {
   			System.out.println("Json parse error");
   			e.printStackTrace();
   			return;
   		}
        	
	   	// Copied into an array so onPageSelected can look titles up by page position.
	   	titles=new String[ad_list.size()];  // 图片描述
	   	for(int i=0;i<ad_list.size();i++){
			titles[i]=ad_list.get(i).title;
		}
		

		imageViews = new ArrayList<ImageView>();

		for (int i = 0; i < ad_list.size(); i++) {
			ImageView imageView = new ImageView(this);
			// The local name is the text after the last slash, e.g. "a/b/c.jpg" gives "c.jpg";
			// with no slash lastIndexOf gives -1 and the whole string is used.
			String filename=ad_list.get(i).picurl.substring(ad_list.get(i).picurl.lastIndexOf("/") + 1);
			
			// If the downloaded image is not on disk, the bundled asset ad_default.jpg is shown
			// instead; both branches attach the same click handler.
			if(!new File(CairconApplication.DB_FILE+"/ad/"+filename).exists()){
				Bitmap bm=getImageFromAssetsFile("ad_default.jpg");
				imageView.setImageBitmap(bm);  // 没有广告图片时显示apk中的默认图片
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						
						/**
						 * 点击打开广告对应的链接地址
						 */
						String strUrl=ad_list.get(currentItem).clickurl;
						// Any exception while parsing the URL or starting a viewer for it is
						// caught and reported in a toast instead of crashing.
						try {
                            Uri uri = Uri.parse(strUrl);
                            Intent it = new Intent(Intent.ACTION_VIEW,uri);
                            startActivity(it);  
                        } catch (Exception e) {
                        	Toast.makeText(getApplicationContext(), "url无效:"+strUrl, Toast.LENGTH_LONG).show();
                        }
						
					}
					
				});			
				imageViews.add(imageView);			
				continue;
			}
			
			// Shows the image already downloaded under DB_FILE + "/ad/".
			Bitmap bm=BitmapFactory.decodeFile(CairconApplication.DB_FILE+"/ad/"+filename);
			imageView.setImageBitmap(bm);  // 显示已下载的广告图片
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					
					/**
					 * 点击打开广告对应的链接地址
					 */
					String strUrl=ad_list.get(currentItem).clickurl;
					try {
	                     Uri uri = Uri.parse(strUrl);
	                     Intent it = new Intent(Intent.ACTION_VIEW,uri);
	                     startActivity(it);  
	                 } catch (Exception e) {
	                 	Toast.makeText(getApplicationContext(), "url无效:"+strUrl, Toast.LENGTH_LONG).show();
	                 }
					
				}
				
			});		
							
			imageViews.add(imageView);
			
		}

		dots = new ArrayList<View>();

		// One dot is shown per ad; at most five ads are taken, one for each dot view in the layout.
		// With no ads, the pager, title and dots are left untouched.
		if (ad_list.size() != 0) {
			if (ad_list.size() > 0) {
				View v = findViewById(R.id.v_dot0);
				v.setVisibility(View.VISIBLE);
				dots.add(v);
			}
			if (ad_list.size() > 1) {
				View v = findViewById(R.id.v_dot1);
				v.setVisibility(View.VISIBLE);
				dots.add(v);
			}
			if (ad_list.size() > 2) {
				View v = findViewById(R.id.v_dot2);
				v.setVisibility(View.VISIBLE);
				dots.add(v);
			}
			if (ad_list.size() > 3) {
				View v = findViewById(R.id.v_dot3);
				v.setVisibility(View.VISIBLE);
				dots.add(v);
			}
			if (ad_list.size() > 4) {
				View v = findViewById(R.id.v_dot4);
				v.setVisibility(View.VISIBLE);
				dots.add(v);
			}

			// The pager starts on page 0, so the first ad's title is shown first.
			tv_title = (TextView) findViewById(R.id.tv_title);
			tv_title.setText(titles[0]);

			viewPager = (ViewPager) findViewById(R.id.vp);
			// MyAdapter serves the imageViews built above, one page per ad.
			viewPager.setAdapter(new MyAdapter());// 设置填充ViewPager页面的适配器
			// 设置一个监听器，当ViewPager中的页面改变时调用
			viewPager.setOnPageChangeListener(new MyPageChangeListener());
		}
		}

	}

	/**
	 * 设置菜单字体颜色值
	 */
	private void setMenuTextColor(int menu) {
		// 1 is control, 2 manage, 3 user center, 4 service; the chosen label turns nav_blue and
		// the rest nav_white, and any other value changes nothing.
		TextView tv_menu_control = (TextView) findViewById(R.id.tv_menu_control);
		TextView tv_menu_manage = (TextView) findViewById(R.id.tv_menu_manage);
		TextView tv_menu_usercencter = (TextView) findViewById(R.id.tv_menu_usercencter);
		TextView tv_menu_server = (TextView) findViewById(R.id.tv_menu_server);

		switch (menu) {
		case 1:
			tv_menu_control.setTextColor(getResources().getColor(
					R.color.nav_blue));
			tv_menu_manage.setTextColor(getResources()
					.getColor(R.color.nav_white));
			tv_menu_usercencter.setTextColor(getResources().getColor(
					R.color.nav_white));
			tv_menu_server
					.setTextColor(getResources().getColor(R.color.nav_white));
			break;
		case 2:
			tv_menu_control.setTextColor(getResources().getColor(
					R.color.nav_white));
			tv_menu_manage
					.setTextColor(getResources().getColor(R.color.nav_blue));
			tv_menu_usercencter.setTextColor(getResources().getColor(
					R.color.nav_white));
			tv_menu_server
					.setTextColor(getResources().getColor(R.color.nav_white));
			break;
		case 3:
			tv_menu_control.setTextColor(getResources().getColor(
					R.color.nav_white));
			tv_menu_manage.setTextColor(getResources()
					.getColor(R.color.nav_white));
			tv_menu_usercencter.setTextColor(getResources().getColor(
					R.color.nav_blue));
			tv_menu_server
					.setTextColor(getResources().getColor(R.color.nav_white));
			break;
		case 4:
			tv_menu_control.setTextColor(getResources().getColor(
					R.color.nav_white));
			tv_menu_manage.setTextColor(getResources()
					.getColor(R.color.nav_white));
			tv_menu_usercencter.setTextColor(getResources().getColor(
					R.color.nav_white));
			tv_menu_server.setTextColor(getResources().getColor(
					R.color.nav_blue));
			break;
		}
	}

	/**
	 * 用户菜单点击事件处理
	 */
	public void onMenuUserClick(View v) {

	}

	/**
	 * 控制导航菜单点击事件处理
	 */
	public void onMenuControlClick(View v) {
		// The aircon list request chain must finish first (see processData), otherwise the control
		// screen is not opened.
		if(!Init){
			Toast.makeText(getApplicationContext(), "请稍候...", Toast.LENGTH_LONG).show();;
			return;
		}
		setMenuTextColor(1);// 设置菜单字体颜色为1号字体
		imgv_contrl.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_control_on));
		imgv_manage.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_manage));
		imgv_usercenter.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_usercenter));
		imgv_service.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_service));
		Intent intent = new Intent(MainNavActivity.this, ControlNavActivity.class);
		startActivity(intent);
	}

	/**
	 * 空调列表管理导航菜单点击事件处理
	 */
	public void onMenuManageClick(View v) {
		setMenuTextColor(2);// 设置菜单字体颜色为2号字体
		imgv_contrl.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_control));
		imgv_manage.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_manage_on));
		imgv_usercenter.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_usercenter));
		imgv_service.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_service));
		// Manage, user center and service all open ServicesManagerActivity and differ only in the
		// "type" extra.
		Intent intent = new Intent(MainNavActivity.this, ServicesManagerActivity.class);
		intent.putExtra("type", "CLOUD_MANAGE");

		startActivity(intent);
	}

	/**
	 * 用户中心导航菜单点击事件处理
	 */
	public void onMenuUserCenterClick(View v) {
		setMenuTextColor(3);// 设置菜单字体颜色为3号字体
		imgv_contrl.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_control));
		imgv_manage.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_manage));
		imgv_usercenter.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_usercenter_on));
		imgv_service.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_service));

		Intent intent = new Intent(MainNavActivity.this, ServicesManagerActivity.class);
		intent.putExtra("type", "CLOUD_USERCENTER");

		startActivity(intent);
	}

	/**
	 * 服务管理导航菜单点击事件处理
	 */
	public void onMenuServerClick(View v) {
		setMenuTextColor(4);// 设置菜单字体颜色为4号字体
		imgv_contrl.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_control));
		imgv_manage.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_manage));
		imgv_usercenter.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_usercenter));
		imgv_service.setImageDrawable(getResources().getDrawable(
				R.drawable.nav_service_on));

		Intent intent = new Intent(MainNavActivity.this, ServicesManagerActivity.class);
		intent.putExtra("type", "CLOUD_SERVICE");

		startActivity(intent);
	}

	public void onSpeechClick(View v) {
		Intent intent = new Intent(this, SphinxActivity.class);
		startActivity(intent);
		Toast.makeText(getApplicationContext(), "语音控制", Toast.LENGTH_LONG).show();
		
	}

	/**
	 * 退出登录
	 */
	public void onLogOutClick(View v) {
		Logout();
	}

	public void onViewPagerClick(View v) {

	}

	/**
	 * 退出登录
	 */
	private void Logout() {
		// Clears the login flag in the application and closes this screen; no network call is
		// made.
		APP.setLogin(false);
		finish();
	}


	/**
	 * 关闭和后退按钮事件定义
	 * 
	 */

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always logs out; other keys are reported as not handled.
		boolean use = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logout();
			use = true;
		}
		return use;
	}
	
	/**
	 * activity启动时触发
	 * 
	 */
	protected void onStart() {
		// A new executor is made on every start because onStop shuts the previous one down and a
		// shut-down executor accepts no tasks; the first switch comes after 1 second, then every 4
		// seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 当Activity显示出来后，每4秒切换一次图片显示
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 4,
				TimeUnit.SECONDS);
		super.onStart();
		Log.d("MainNavActivity", "onStart");
	}


	@Override
	protected void onStop() {
		// 当Activity不可见的时候停止切换
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("MainNavActivity", "onDestroy");
	}

	/**
	 * 切换图片任务
	 * 
	 * 
	 */
	private class ScrollTask implements Runnable {

		public void run() {
			if (viewPager == null)
				return; // no ads cached, so there is no pager to turn
			synchronized (viewPager) {
				// Wraps around the page count: with 3 ads the index goes 0, 1, 2, 0; the Handler
				// message makes the pager change on the main thread.
				currentItem = (currentItem + 1) % imageViews.size();
				handler.obtainMessage().sendToTarget();// 通过Handler切换图片
			}
		}

	}



	/**
	 * 当ViewPager中页面的状态发生改变时调用
	 * 
	 * 
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		/**
		 * This method will be invoked when a new page becomes selected.
		 * position: Position index of the new selected page.
		 */
		public void onPageSelected(int position) {
			// Keeps currentItem in step with manual swipes, so auto-scroll continues from the
			// swiped page and a click opens the ad on screen.
			currentItem = position;
			tv_title.setText(titles[position]);
			// oldPosition starts at 0, matching the first page shown.
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

	}

	/**
	 * 切换当前显示图片的Handler
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs on the main thread; setCurrentItem fires onPageSelected, which updates the
			// title and dots.
			viewPager.setCurrentItem(currentItem);// 切换当前显示的图片
		};
	};

	/**
	 * 填充ViewPager页面的适配器
	 */
	private class MyAdapter extends PagerAdapter {

		public int getCount() {
			// Same count as imageViews, which has one view per ad.
			return ad_list.size();
		}

		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView, so identity comparison is enough.
			return view == object;
		}

		public void finishUpdate(View arg0) {

		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
		}

		/**
		 * Returns the same ImageView it adds, which is what isViewFromObject compares against.
		 */
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

	}

	public class CloseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes this activity on any broadcast it receives, whatever the intent holds.
			MainNavActivity.this.finish();
		}

	}

	/**
	 * 使用GetAirconsInfoThread异步调用airconManager的reflashAircondInfoList刷新
	 * 
	 */
	class GetAirconsInfoThread implements Runnable {
		public void run() {
			try {
				// Same page size 20 and page 1 as RequestList; a failure is only logged and does
				// not affect Init.
				boolean bresult = APP.getAirconManager()
						.reflashAircondInfoList(20, 1);
				Log.d("MainNavActivity", "reflashAircondInfoList:" + bresult);
			} catch (Exception e) {
				Log.d("CairconApplication", "获取空调详细信息列表异常");
			}
		}
	}

	
	/**
	 * 资源文件中加载图片
	 */ 
	private Bitmap getImageFromAssetsFile(String fileName)   
    {   
        // Stays null if the asset cannot be opened, and the caller sets that null bitmap on the
        // ImageView.
        Bitmap image = null;   
        AssetManager am = getResources().getAssets();   
  
        try  
        {   
            InputStream is = am.open(fileName);   
            image = BitmapFactory.decodeStream(is);   
            is.close();   
        }   
        catch (IOException e)   
        {   
            e.printStackTrace();   
        }   
  
        return image;   
    } 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	
	/**
	 * Requests page 1 of 20 aircons as command 5120; processData handles the reply.
	 */
	void RequestList(){
		Map<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("pageSize", 20);
		mapParam.put("pageNO", 1);
		getAsyncData(5120, mapParam);
	}

	@Override
	public void processData(int cmdReq, Object obj) {
		// Command 3 is the aircon list reply, and it chains the next requests.
		if (3 == cmdReq) {
			getAsyncData(5888, null);
			Log.d("CMD_GET_AIRCOND_LIST RESPONSE", " go to get city weather...");
			// The remembered selection from the "settings" preferences is restored only when there
			// is at least one aircon.
			if(APP.getAirconManager().getAircons().size()>0){
				SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
				Boolean isselect;
				String tempname = settings.getString("selectname", null);
				isselect = !(tempname == null || tempname.equals(null));
				if (isselect && !tempname.equalsIgnoreCase("")) {
					// A name that is no longer found gives a negative index, which falls back to
					// 0, so the first aircon is selected.
					int index = APP.getAirconManager().getAirconIndex(tempname);

					if (index < 0) {
						index = 0;
					}
					if (index >= 0) {
						APP.setCurrentSelectedAircon(index);
					}
				}
				RequestList();
			}else{
				// With no aircons there is nothing to page through, so the control menu is enabled
				// at once.
				Init=true;
			}
		} else if (5888 == cmdReq) {
		} else if (5120 == cmdReq) {
			Init=true;
			ModifyAdd();
		}

	}
	
	/**
	 * From ModifyAdd_index it looks for the first own aircon whose addr_id is null or shorter than
	 * 4 characters, opens its edit screen with request code 10001 and stops. ModifyAdd_index
	 * already points past that aircon, so a later call continues with the next one.
	 */
	void ModifyAdd(){	
		List<CloudAircon> list=APP.getAirconManager().getAirconInfoList();
		int i;
		for(i=ModifyAdd_index;i<list.size();i++){
			ModifyAdd_index=i+1;
			CloudAircon aircon=list.get(i);
			if(aircon.isMain()){ //自己的设备
				if(aircon.getAddr_id()==null||aircon.getAddr_id().length()<4){//需要确认地址
			     	Intent	intent = new Intent(this, AirCondManageInfoEditActivity.class);
					Bundle iparam = new Bundle();
					iparam.putString("ID", aircon.getRecordID());	
					iparam.putString("msg", "请完善空调地址");	
					intent.putExtra("info", iparam);
					intent.putExtra("opttype", "modify");
					startActivityForResult(intent,10001);
					break;
				}
			}			
		}
		
	}

}
