/*
 * Drives the control screen for the currently selected CloudAircon held by APP. It paints the
 * power, mode, BRUTE_FORCE, sleep, eh and temperature widgets from that object and turns presses
 * into getAsyncData requests, usually after APP.CheckOP approves them. ReflashView is the central
 * repaint and runs on create, on resume and on every onMsgNotify, while processData follows
 * responses to codes 4353 through 4358 with a 4352 status request. The temperature SeekBar shares
 * state with m_temp, m_op_temp_start, bWait and m_time_count, which together decide when the bar
 * is shown, when a confirmation dialog is needed and when the bar hides again. One-shot layout
 * listeners measure several panels and hand a combined menu height to APP.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.R;
import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.bll.IMsgNotify;
import com.obletia.icongo.android.model.util.AirHandlingMode;
import com.obletia.icongo.android.model.util.CommResConvert;
import com.obletia.icongo.android.model.util.OPRule;
import com.obletia.icongo.android.model.util.RunningMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IMsgNotify so APP can call onMsgNotify once onResume registers this activity.
 */
public class CloudControlActivity extends BaseActivity implements IMsgNotify{
	
	RelativeLayout aircon_status_area;
	LinearLayout lay_op;
	
	/**
	 * Both bounds feed the SeekBar mapping: progress 0..100 covers the 16-degree span, so progress
	 * 50 gives 16 + 16*50/100 = 24.
	 */
	int temp_max = 32;  //最大温度32
	int temp_min = 16;  //最小温度16
	
	private CloudAircon m_Aircon = null;
	
	/**
	 * Uptime in ms of the last tvStatus update; ReflashStatus rewrites the text only when more
	 * than 3000 ms have passed since this value.
	 */
	long   m_statu_tick = 0;
	TextView tvStatus = null;
	
	int m_nMachineIndex = 0 ;
	TextView tvMachineName = null;
	ImageButton imgbtnOnOff = null;
	
	ImageButton imgbtnTiming = null;
	ImageButton imgbtnWinSpeed = null;
	ImageButton imgbtnWinType = null;
	
	TextView tv_func_sleep = null;
	TextView tv_func_eh = null;
	
	TextView tv_func_qiangli;
	
	//运行模式按钮
	ArrayList<TextView> arrFunc1 = new ArrayList<TextView>();
	//强力按钮
	ArrayList<TextView> arrFunc2 = new ArrayList<TextView>();

	ImageView imgv_title_weather = null;
	TextView tv_weather_tmp_Now = null;
	TextView tv_weather_tmp_Range = null;
	
	/**
	 * Temperature captured when a drag starts, so the No button of createTempDialog can restore
	 * it.
	 */
	int m_op_temp_start = 0;
	/**
	 * Temperature currently shown. It comes from the aircon in ReflashView (unless bWait is set)
	 * or from the SeekBar while dragging, and it is the value sent with request 4370.
	 */
	int m_temp = 0;
	RelativeLayout lay_temp;
	
	/**
	 * Fallback heights used by setMenuHeight until each panel's first layout pass replaces them;
	 * with these values the menu height is 100+50+200+100-100/2 = 400.
	 */
	int Lay_topHeight = 100;
	int Lay_statusHeight = 50;
	int lay_tempHeight = 200;
	int lay_opHeight = 100;
	int lay_timing_textHeight = 100;
	
	RelativeLayout lay_top_bar;
	RelativeLayout lay_timing_text;
	
	/**
	 * Registers one-shot global-layout listeners on five panels. Each listener removes itself on
	 * its first call, so the height is read once, after layout, when getHeight reflects the
	 * measured size instead of 0.
	 */
	private void setLayoutHeightListen(){
		lay_top_bar = (RelativeLayout)findViewById(R.id.top_bar);
		final ViewTreeObserver vto1 = lay_top_bar.getViewTreeObserver();
		vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			
			@Override
			public void onGlobalLayout() {
				lay_top_bar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				Lay_topHeight = lay_top_bar.getHeight();
				// Only the top bar height is pushed to APP directly; the other heights are kept in
				// fields for setMenuHeight.
				APP.setTopBarHeight(Lay_topHeight);
			}
		});
		
		aircon_status_area = (RelativeLayout)findViewById(R.id.aircon_status_area);
		final ViewTreeObserver vto2 = aircon_status_area.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				aircon_status_area.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				Lay_statusHeight = aircon_status_area.getHeight();
			}
		});
		
		lay_temp = (RelativeLayout)findViewById(R.id.lay_temp); 
		final ViewTreeObserver vto3 = lay_temp.getViewTreeObserver();
		vto3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				lay_temp.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				lay_tempHeight = lay_temp.getHeight();
			}
		});
		
		lay_op= (LinearLayout)findViewById(R.id.lay_op);
		final ViewTreeObserver vto4 = lay_op.getViewTreeObserver();
		vto4.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				lay_op.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				lay_opHeight = lay_op.getHeight();
			}
		});
		
		lay_timing_text = (RelativeLayout)findViewById(R.id.lay_timing_text); 
		final ViewTreeObserver vto5 = lay_timing_text.getViewTreeObserver();
		vto5.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				lay_timing_text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				lay_timing_textHeight = lay_timing_text.getHeight();
				// Recomputes the menu height once the timing text panel is measured; any panel not
				// yet measured still contributes its default.
				setMenuHeight();
			}
		});
		
	}
	
	/**
	 * Menu height is the sum of the top bar, status area, temperature and operation panels, minus
	 * half the timing text panel. It is pushed again before the wind speed, wind direction and
	 * timing screens open, so APP holds the latest value then.
	 */
	private void setMenuHeight(){
		APP.setMenuHeight(Lay_topHeight + Lay_statusHeight + lay_tempHeight + lay_opHeight - (lay_timing_textHeight/2));
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloundcontrol_auto);
        
        Log.v("CloudControlActivity", "onCreate");
        // Listeners are attached before the first layout pass so they fire on it.
        setLayoutHeightListen();
        
        // Can be null when no aircon is selected, which is why ReflashView and the click handlers
        // test it.
        m_Aircon = APP.getCurrentSelectedAircon();
        
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // The order of arrFunc1 matters: onFuncGroup1Click maps a button's index to a mode, with 0
        // AUTOMATIC, 1 REFRIGERATION, 2 DEHUMIDIFICATION, 3 BLOWING_IN and 4 HEATING.
        arrFunc1.add((TextView) findViewById(R.id.tv_func_zidong));
        arrFunc1.add((TextView) findViewById(R.id.tv_func_zhileng));

        arrFunc1.add((TextView) findViewById(R.id.tv_func_chushi));
        arrFunc1.add((TextView) findViewById(R.id.tv_func_tongfeng));
        arrFunc1.add((TextView) findViewById(R.id.tv_func_zhire));
        
        tv_func_qiangli = (TextView) findViewById(R.id.tv_func_qiangli);
        arrFunc2.add(tv_func_qiangli);
        tv_func_sleep = (TextView) findViewById(R.id.tv_func_sleep);
        tv_func_eh = (TextView) findViewById(R.id.tv_func_eh);
        
        skb_temp = (SeekBar) findViewById(R.id.skb_temp);
        // Progress runs 0..100; onProgressChanged scales it to temp_min..temp_max and SetTemp
        // scales it back.
        skb_temp.setMax(100);
        
        lay_temp1 = (LinearLayout)findViewById(R.id.lay_temperature_1);
        lay_temp2 = (LinearLayout)findViewById(R.id.lay_temperature_2);
        
        imgbtn_windspeed_ctrl = (ImageButton)findViewById(R.id.imgbtn_windspeed_ctrl);
        
        tvStatus = (TextView) findViewById(R.id.tv_status); // 当前状态设置显示项
        imgv_title_weather = (ImageView) findViewById(R.id.imgv_title_weather); // 天气图标
        tv_weather_tmp_Now = (TextView) findViewById(R.id.tv_weather_tmp_Now); // 天气温度
        tv_weather_tmp_Range = (TextView) findViewById(R.id.tv_weather_tmp_Range); // 天气温度范围
        
        tvMachineName = (TextView)findViewById(R.id.tv_machine_name);
        imgbtnOnOff = (ImageButton)findViewById(R.id.imgbtn_machin_on_off);
        
        imgbtnTiming = (ImageButton)findViewById(R.id.imgbtn_timing_ctrl);
        // A View keeps only one touch listener, so this one is replaced a few lines below when
        // IniImgBtnPress sets the same drawables on the same button.
        imgbtnTiming.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		        	((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.dingshi_pressed));
			        }else if(event.getAction() == MotionEvent.ACTION_UP){
			        	((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.dingshi_normal));
			        }
				return false;
			}
        	
        });
        
        imgbtnTiming = (ImageButton)findViewById(R.id.imgbtn_timing_ctrl);
        IniImgBtnPress(imgbtnTiming, R.drawable.dingshi_pressed, R.drawable.dingshi_normal);
        
        imgbtnWinSpeed = (ImageButton)findViewById(R.id.imgbtn_windspeed_ctrl);
        IniImgBtnPress(imgbtnWinSpeed, R.drawable.fengsu_pressed, R.drawable.fengsu_normal);
        
        imgbtnWinType = (ImageButton)findViewById(R.id.imgbtn_windtype_ctrl);
        IniImgBtnPress(imgbtnWinType, R.drawable.baifeng_pressed, R.drawable.baifeng_normal);
      
        // Runs before the SeekBar listener is attached, so the initial SetTemp moves the bar
        // without reaching the checks in onProgressChanged.
        ReflashView();
        
        skb_temp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing happens unless onTempSetting has made the bar visible.
				if(skb_temp.getVisibility() != View.GONE){
					OPRule ruleReq = new OPRule();
					ruleReq.OpType = 102;
					OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
					if(ruleRet.bOperable == false){
						Toast.makeText(getApplicationContext(), ruleRet.errmsg, Toast.LENGTH_SHORT).show();
					}else{
						// Resets the idle count so onMsgNotify does not hide the bar right after a
						// drag.
						m_time_count = 0;
						
						RunningMode rMode = m_Aircon.getAirconMode();
					
						// Cooling above the indoor temperature, or heating below it, asks for
						// confirmation first. For example, cooling with indoor 26 and m_temp 28
						// opens the dialog, while m_temp 24 is sent at once and the bar hides.
						// Other modes send nothing.
						if(rMode == RunningMode.REFRIGERATION){
							if(m_temp > m_Aircon.getIndoorTemperature())
							{
								Dialog alert = createTempDialog("您确定要设定当前温度吗？");
								alert.show();
							}
							else{
								Map<String, Object> mapParam = new HashMap<String, Object>();
								mapParam.put("id", m_Aircon.getID());
								mapParam.put("temp", m_temp);
								getAsyncData(4370, mapParam);
								skb_temp.setVisibility(View.GONE); //set gone temp skb
							}
						}else if(rMode == RunningMode.HEATING){
							if(m_temp < m_Aircon.getIndoorTemperature())
							{
								Dialog alert = createTempDialog("您确定要设定当前温度吗？");
								alert.show();
							}
							else{
								Map<String, Object> mapParam = new HashMap<String, Object>();
								mapParam.put("id", m_Aircon.getID());
								mapParam.put("temp", m_temp);
								getAsyncData(4370, mapParam);
								skb_temp.setVisibility(View.GONE); //set gone temp skb
							}
						}
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if(skb_temp.getVisibility() != View.GONE){
					OPRule ruleReq = new OPRule();
					ruleReq.OpType = 102;
					OPRule ruleRet;
					ruleRet = APP.CheckOP(ruleReq, m_Aircon);
					if(ruleRet.bOperable == false){
						Toast.makeText(getApplicationContext(), ruleRet.errmsg, Toast.LENGTH_SHORT).show();
					}else{
						// Remembered so that the No button of createTempDialog can roll back to
						// the value from before this drag.
						m_op_temp_start = m_temp;
					}
				}
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser is not checked, so SetTemp calls made while the bar is visible also
				// land here; the rounding in SetTemp makes the recomputed m_temp equal the value
				// it set.
				if(skb_temp.getVisibility() != View.GONE){
					m_time_count = 0;
					OPRule ruleReq = new OPRule();
					ruleReq.OpType = 102;
					OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
					if(ruleRet.bOperable == false){
						Toast.makeText(getApplicationContext(), ruleRet.errmsg, Toast.LENGTH_SHORT).show();
					}else{
						// Integer scaling of progress to degrees: progress 57 gives 16 + 16*57/100
						// = 16 + 9 = 25.
						m_temp = temp_min + (temp_max - temp_min) * progress / 100; 
						setTempView(m_temp);
					}
				}
			}
		});
        timer = new Timer();
        timer_task = new TimerTask(){
			@Override
			public void run() {
			}
        };
        timer.schedule(timer_task, 1 * 1000, 1 * 1000);
        
        //empty address
        if((m_Aircon !=null) && (m_Aircon.getAddr_id() == null || m_Aircon.getAddr_id().length() < 4)){
        	// Reached when the aircon's address id is null or shorter than four characters. With
        	// more than one aircon known, AddressPopDialog is prefilled with the address of the
        	// manager's aircon at index 0; otherwise its fields start empty.
        	if(APP.getAirconManager().getAircondCount() > 1){
        		CloudAircon airtmp = APP.getAirconManager().getAircon(0);
        		Intent intent = new Intent(this , AddressPopDialog.class);
        		intent.putExtra("aircondid", m_Aircon.getID());
        		intent.putExtra("addrid", airtmp.getAddr_id());
        		intent.putExtra("addrname",airtmp.getAddr_name());
        		intent.putExtra("addr",airtmp.getAirconLoacation());
        		startActivity(intent);
        	}else{
        		Intent intent = new Intent(this , AddressPopDialog.class);
        		intent.putExtra("aircondid", m_Aircon.getID());
        		intent.putExtra("addrid", "");
        		intent.putExtra("addrname", "");
        		intent.putExtra("addr", "");
        		startActivity(intent);
        	}
        }
        
    }
 
    /**
     * Confirms a setting against the indoor temperature. bWait stays true while the dialog is up,
     * so ReflashView does not overwrite m_temp with the aircon's value. Yes sends request 4370 and
     * hides the bar; No restores m_op_temp_start. The dialog is not cancelable, so back and
     * outside taps cannot close it without bWait being cleared.
     */
    public Dialog createTempDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		bWait = true;
        builder.setMessage(msg)
               .setCancelable(false)
               .setPositiveButton("是", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
               		Map<String, Object> mapParam = new HashMap<String, Object>();
            		mapParam.put("id", m_Aircon.getID());
            		mapParam.put("temp", m_temp);
            		getAsyncData(4370, mapParam);
            		skb_temp.setVisibility(View.GONE); //set gone temp skb
            		bWait = false;
                   }
               })
               .setNegativeButton("否", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   m_temp = m_op_temp_start;
                	   // SetTemp also moves the bar. Since the bar is still visible,
                	   // onProgressChanged recomputes m_temp from that progress, and the rounding
                	   // in SetTemp makes it come back equal.
                	   SetTemp(m_temp);
                       dialog.cancel();
                	   bWait = false;
                   }
               });
        return builder.create();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// A repeat count of 0 reacts only to the first event of a held key. Returning false for
		// every key leaves the event unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK 
			&& event.getRepeatCount() == 0) 
		{	
			timer.cancel();
			finish(); 
		} 
		return false;
	}
    
    @Override
    public void processData(int cmdReq, Object obj){
    	// Responses for 4353..4358 each trigger a 4352 status request, and the 4352 case itself
    	// only logs. Other codes sent from this activity (4370, 4371, 4630, 4631) get no follow-up
    	// here.
    	if(4352 == cmdReq){
    		//更新状态
    		Log.d("STATUS","update");
    	}
    	else  if(4353 == cmdReq
    			|| 4354 == cmdReq
    			|| 4355 == cmdReq
    			|| 4356 == cmdReq
    			|| 4357 == cmdReq 
    			|| 4358 == cmdReq){
    		Log.d("reflash","update");
    		if(m_Aircon != null)
    			getAsyncData(4352, m_Aircon.getID());
    	}
    }
    
    //天气
    private void InitWeather(){
    	// Expects APP's weather JSON as result{code, errmsg} plus a content array. A non-zero code
    	// only logs errmsg, and only the first content entry is shown.
    	if(APP.getWeather()!=null){
			try {
				JSONObject jsonRet = APP.getWeather();
				JSONObject jsonObj = jsonRet.getJSONObject("result");
				int code = jsonObj.getInt("code");
				if(code!=0){
					String msg = "weather:" + jsonObj.getString("errmsg");
					Log.i("CloudAcontrolActivity", msg);
				}
				else{
					JSONArray jsonWeathers = jsonRet.getJSONArray("content");
					if(jsonWeathers.length() != 0){
						JSONObject j_weather0 = (JSONObject)jsonWeathers.opt(0);

						tv_weather_tmp_Now.setText(j_weather0.getString("temp")+"℃");
						tv_weather_tmp_Range.setText(j_weather0.getString("tempLow")+"/"+j_weather0.getString("tempHigh")+"℃");
						// Image loading has its own catch, so a failure there leaves the
						// temperature texts already set.
						try{
							imgv_title_weather.setImageBitmap(APP.getImageFromAssetsFile("weather/" + j_weather0.getString("imge")));
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
		    	System.out.println("Json parse error");
		    	e.printStackTrace();
			}
			
		}
    }
	
	/**
	 * Inverse of onProgressChanged, rounded up so the forward mapping returns the same degree. For
	 * 25: (900 + 15)/16 = 57, and 16 + 16*57/100 = 25. Plain division would give 56, which maps
	 * back to 24. Values at or below temp_min give 0, and values above temp_max are clamped by
	 * setProgress to the bar's max of 100.
	 */
	private void SetTemp(int temp){
		if(temp > temp_min){
			int t = temp - temp_min;
			int percent = (t*100 + temp_max - temp_min - 1)/(temp_max - temp_min); // rounded up, so onProgressChanged gives temp back
			skb_temp.setProgress(percent);
		}else{
			skb_temp.setProgress(0);
		}
		// The digits are drawn from temp itself, not from the bar, so a clamped value still shows
		// as given.
		setTempView(temp);
	}
        
    /**
     * Central repaint: the power icon, temperature, mode buttons, BRUTE_FORCE button and status
     * texts are all derived from m_Aircon. Nothing changes when m_Aircon is null.
     */
    private void ReflashView(){
    	imgbtnOnOff = (ImageButton)findViewById(R.id.imgbtn_machin_on_off);
    	
    	if(m_Aircon != null){
    		tvMachineName.setText(APP.getSubString(m_Aircon.getAirconName(),6));
    		
    		//开机
    		if(m_Aircon.getStatus() == 1){
    			// Status 1 with getTmLock 1, or status 0 with getLock 1, shows the locked icon
    			// instead of on or off; status values other than 0, 1 and 2 leave the icon
    			// unchanged.
    			if(m_Aircon.getTmLock()==1){
    				imgbtnOnOff.setImageDrawable(getResources().getDrawable(R.drawable.locked));
        		}else{
        			imgbtnOnOff.setImageDrawable(getResources().getDrawable(R.drawable.machine_on_normal));
        		}
    		} else if(m_Aircon.getStatus() == 0){
    			//关机
    			 if(m_Aircon.getLock()==1){
       				imgbtnOnOff.setImageDrawable(getResources().getDrawable(R.drawable.locked));
       			 }else{
       				 imgbtnOnOff.setImageDrawable(getResources().getDrawable(R.drawable.machine_off_normal));
       			 }
    		} else if(m_Aircon.getStatus() == 2){
    			//连接失败
    			imgbtnOnOff.setImageDrawable(getResources().getDrawable(R.drawable.disconnected));

    		}
    		
    		// Skipped while the confirmation dialog is open, so the user's pending choice is not
    		// replaced.
    		if(bWait == false){
    			m_temp = m_Aircon.getAcTemp();
				SetTemp(m_temp);
    		}
    		
    		// Clears both button groups when the aircon is off or disconnected. When
    		// getCadaptStatus is not 1, the mode switch below still highlights the current mode
    		// afterwards.
    		if(m_Aircon.getStatus() == 0 || m_Aircon.getStatus() == 2){
    			for(int i = 0; i < arrFunc1.size(); i++){
					TextView tv = arrFunc1.get(i);
					tv.setBackgroundResource(R.drawable.func_btn_not_selected);
	    		}
	    		for(int i = 0; i < arrFunc2.size(); i++){
					TextView tv = arrFunc2.get(i);
					tv.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
	    		}
    		}
    		//运行状态
    		int iCloudAdapt = m_Aircon.getCadaptStatus();

    		// With getCadaptStatus 1 no mode button is highlighted. Otherwise the button matching
    		// getAirconMode is selected, and a null mode leaves the group as it was.
    		if(iCloudAdapt != 1){
    			RunningMode rMode = m_Aircon.getAirconMode();
        		if(rMode != null){
		        	switch(rMode){
			    		case AUTOMATIC:
			    			updateUIFuncGroup1(findViewById(R.id.tv_func_zidong));
			    			 TempCtrlEnable(false);
			    			break;
				    	case REFRIGERATION:
				    		updateUIFuncGroup1(findViewById(R.id.tv_func_zhileng));
				    		 TempCtrlEnable(true);
				    		break;
				    	case DEHUMIDIFICATION:
				    		updateUIFuncGroup1(findViewById(R.id.tv_func_chushi));
				    		 TempCtrlEnable(false);
				    		break;
				    	case BLOWING_IN:
				    		updateUIFuncGroup1(findViewById(R.id.tv_func_tongfeng));
				    		 TempCtrlEnable(false);
				    		break;
				    	case HEATING:
				    		updateUIFuncGroup1(findViewById(R.id.tv_func_zhire));
				    		 TempCtrlEnable(true);
				    		break;
				    	default:
				    	   break;
		        	} 	
        		}
    		}else{
    			for (int i = 0; i < arrFunc1.size(); i++) {
					TextView tv = arrFunc1.get(i);
					tv.setBackgroundResource(R.drawable.func_btn_not_selected);
				}
    		}
    		
    		CheckQiangli();
    		
    		//其他
    	    ReflashStatus();
    	}
    }
    
    private void TempCtrlEnable(boolean enable){
    }
    
    /**
     * Changes only the look of the BRUTE_FORCE button; no request is sent.
     */
    private void EnableQiangli(boolean enable){
    	TextView tv = (TextView) findViewById(R.id.tv_func_qiangli);
    	if(enable){
    		tv.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
    	}else{
    		tv.setBackgroundResource(R.drawable.func_btn_g2_disable);
    	}
    }
    
    /**
     * Shows the button disabled in AUTOMATIC, BLOWING_IN and DEHUMIDIFICATION or while sleep mode
     * is enabled, selected in BRUTE_FORCE, and unselected otherwise. Every path except the
     * disabled-mode one also reinstalls the wind speed touch listener and resets its icon to
     * normal. Needs a non-null m_Aircon, which its only caller, ReflashView, ensures.
     */
    private void CheckQiangli(){
    	TextView tv = (TextView) findViewById(R.id.tv_func_qiangli);
		
    	AirHandlingMode hMode = m_Aircon.getAirHandlingMode();
    	
    	RunningMode rMode = m_Aircon.getAirconMode();
		if(rMode == RunningMode.AUTOMATIC || rMode == RunningMode.BLOWING_IN || rMode == RunningMode.DEHUMIDIFICATION){
			tv.setBackgroundResource(R.drawable.func_btn_g2_disable);
		}else{
			if(m_Aircon.getSleepModeEnable() == 1){
				tv.setBackgroundResource(R.drawable.func_btn_g2_disable);
				IniImgBtnPress(imgbtnWinSpeed, R.drawable.fengsu_pressed, R.drawable.fengsu_normal);
				imgbtn_windspeed_ctrl.setImageDrawable(getResources().getDrawable(R.drawable.fengsu_normal));
			}else{
				if (hMode == AirHandlingMode.BRUTE_FORCE){
					tv.setBackgroundResource(R.drawable.func_btn_g2_selected);
					IniImgBtnPress(imgbtnWinSpeed, R.drawable.fengsu_pressed, R.drawable.fengsu_normal);
					imgbtn_windspeed_ctrl.setImageDrawable(getResources().getDrawable(R.drawable.fengsu_normal));
			    }else{
			    	tv.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
					IniImgBtnPress(imgbtnWinSpeed, R.drawable.fengsu_pressed, R.drawable.fengsu_normal);
					imgbtn_windspeed_ctrl.setImageDrawable(getResources().getDrawable(R.drawable.fengsu_normal));
			    }
			}
		}
    }
    
    /**
     * Builds the status text from mode, sleep state, self-check and indoor temperature. With
     * getCadaptStatus 1 the cloud mode string replaces the running mode, and the default 已关闭
     * remains when neither is available.
     */
    private void ReflashStatus(){

    	//工作状态
        String strwokrmode = "已关闭";
        if(m_Aircon.getCadaptStatus() != 1){
        	if(m_Aircon.getAirconMode() != null)
        		strwokrmode = getString(CommResConvert.ConvRunningModeToRESID(m_Aircon.getAirconMode()));
        }else{
        	if(m_Aircon.getCloudMode() != -1)
        		strwokrmode = CommResConvert.ConvCloudModeToString(m_Aircon.getCloudMode());
        }
        
    	
        String strsleeprmode ;
        if(m_Aircon.getSleepModeEnable() == 1){
        	strsleeprmode = getString(R.string.enable);
        }else{
        	strsleeprmode = getString(R.string.disenable);
        }
        
        String text1 = FormatStatus(getString(R.string.status_workmode_tag),strwokrmode);
        String text2 = FormatStatus(getString(R.string.status_custom_tag), strsleeprmode);
        String text3;
        if(m_Aircon.getSelfCheck() == 1){
        	text3 = FormatStatus(getString(R.string.status_diagnosismode_tag),getString(R.string.status_diagnosis_on));
        }else{
        	text3 = FormatStatus(getString(R.string.status_diagnosismode_tag),getString(R.string.status_diagnosis_off));
        }
        String text4 = FormatStatus(getString(R.string.status_indoorTmp_tag), m_Aircon.getIndoorTemperature() + "℃");
        CharSequence statusContent = Html.fromHtml(text1 + text2 + text3 + text4);
        
        long tick = SystemClock.uptimeMillis();
        // Throttle: the text updates at most once per 3000 ms of uptime, so calls in between keep
        // the older text until a later refresh.
        if (tick - m_statu_tick > 3000) {
             tvStatus.setText(statusContent);
             m_statu_tick = tick;
        }
    	
        RunningMode rMode = m_Aircon.getAirconMode();
        if(rMode == null){
        	tv_func_sleep.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
        }else{
        	if(rMode == RunningMode.HEATING){
        		// eh "0" shows selected and "1" unselected, the same mapping onFuncEhClick follows
        		// when it flips the value. "-1", and any mode other than HEATING, show disabled;
        		// other strings leave the button unchanged.
        		if (m_Aircon.getEh().equals("-1")) {
        			tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_disable);
        		} else if (m_Aircon.getEh().equals("1")) {
        			tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
        		} else if (m_Aircon.getEh().equals("0")) {
        			tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_selected);
        		}
        	}else{
        		tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_disable);
        	}
        	// The sleep button is disabled under cloud adapt, in modes other than HEATING and
        	// REFRIGERATION, or in BRUTE_FORCE. It is selected only when sleep is enabled with
        	// model "4", the same test onFuncSleepClick uses to decide whether to switch it off.
        	if(m_Aircon.getCadaptStatus() == 1){
        		tv_func_sleep.setBackgroundResource(R.drawable.func_btn_g2_disable);
        	}else{
        		if(rMode == RunningMode.HEATING || rMode == RunningMode.REFRIGERATION){
        			AirHandlingMode hMode = m_Aircon.getAirHandlingMode();
                	if(hMode == AirHandlingMode.BRUTE_FORCE){
                		tv_func_sleep.setBackgroundResource(R.drawable.func_btn_g2_disable);
                	}else{
                		if(m_Aircon.getSleepModeEnable() == 1 && m_Aircon.getSleepModelSelected().equals("4")){
                    		tv_func_sleep.setBackgroundResource(R.drawable.func_btn_g2_selected);
                    	}else{
                    		tv_func_sleep.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
                    	}
                	}
                }else{
                	
        			tv_func_sleep.setBackgroundResource(R.drawable.func_btn_g2_disable);
                }
        	}
        }     
    }

    //生成带样式的状态信息字符串
    private String FormatStatus(String strUnit, String strValue){
       	// Tag in blue and value in orange, followed by four non-breaking spaces as a separator,
       	// for Html.fromHtml in ReflashStatus.
       	String Unit = "<font color=\"#0788C4\">" + strUnit + ":</font>";
       	String Value = "<font color=\"#EF6409\">" + strValue + "</font>&nbsp;&nbsp;&nbsp;&nbsp;";
       	return Unit + Value;
    }
       
    /**
     * Swaps the image on press and on release. Returning false from onTouch leaves the event
     * unconsumed, so the button's click handler still runs. The method itself returns true in
     * every case.
     */
    private boolean IniImgBtnPress(ImageButton v, final int draIDPressed,
			final int draIDNormal) {
		v.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageButton) v).setImageDrawable(getResources().getDrawable(draIDPressed));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageButton) v).setImageDrawable(getResources().getDrawable(draIDNormal));
				}
				return false;
			}
		});
		return true;
	}
    
    //获取空调状态信息
    private void AsyncUpdateStatus(){
    	// Re-reads the selection after the picker returns, then renames the title and requests a
    	// 4352 status update.
    	m_Aircon = APP.getCurrentSelectedAircon();
    	if(m_Aircon != null){
    		tvMachineName.setText(APP.getSubString(m_Aircon.getAirconName(),6));
    		getAsyncData(4352, m_Aircon.getID());
    	}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 65537 is compared with resultCode, the same number onAirCondSelectClick uses as the
    	// request code; requestCode is not checked.
    	if(65537==resultCode){
			AsyncUpdateStatus();
		}
	}
    //事件
    //弹出选择界面
    public void onAirCondSelectClick(View v){
    	Intent intent = new Intent(this, AirconditionsSelActivity.class);  
    	startActivityForResult(intent, 65537);
    }
    
    public void btntitleweather(View v){
    }
    
    //调风速
    public void onWindSpeedClick(View v){  
    	if(m_Aircon == null){
    		Toast.makeText(getApplicationContext(), "请选择空调", Toast.LENGTH_LONG).show();
    	}else{
    		AirHandlingMode hMode = m_Aircon.getAirHandlingMode();
    		// Wind speed cannot be changed in BRUTE_FORCE.
    		if(hMode == AirHandlingMode.BRUTE_FORCE){
    			Toast.makeText(getApplicationContext(), "在强力模式下不能调风速", Toast.LENGTH_LONG).show();
    		}else{
    		    setMenuHeight();
		        Intent intent = new Intent(this, WindSpeedDialog.class);  
		        startActivity(intent);
    		}
    	}
    }
    
    public void onWindDirectClick(View v){
    	if(m_Aircon == null){
    		Toast.makeText(getApplicationContext(), "请选择空调", Toast.LENGTH_LONG).show();
    	}else{
    		setMenuHeight();
            Intent intent = new Intent(this, WindDirectDialog.class);  
            startActivity(intent);
    	}
    }
    
    public void onTopBarReturnClick(View v){
        finish();
    }
    
    //调天气
    public void onTopBarWeatherClick(View v){  
        Intent intent = new Intent(this, WeatherPopDialog.class);  
        startActivity(intent);
    }
    
    //POWER
    public void onMachineOnOffClick(View v){ 
    	if(m_Aircon == null){
        	Toast.makeText(getApplicationContext(), "请选择空调", Toast.LENGTH_LONG).show();
        	return;
        }else{
        	// Any status other than 1, including 2, asks for power-on (OpType 100, request 4355);
        	// status 1 asks for power-off (OpType 101, request 4356).
        	if(m_Aircon.getStatus() != 1){
        		//开机
		    	OPRule ruleReq = new OPRule();
		    	ruleReq.OpType = 100;
		    	OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
		    	if(ruleRet.bOperable == false){
					Toast.makeText(getApplicationContext(), ruleRet.errmsg, Toast.LENGTH_SHORT).show();
				}else{
					getAsyncData(4355, m_Aircon.getID());
				}
	        }else{
	        	//关机
		    	OPRule ruleReq = new OPRule();
		    	ruleReq.OpType = 101;
		    	OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
		    	if(ruleRet.bOperable == false){
					Toast.makeText(getApplicationContext(), ruleRet.errmsg, Toast.LENGTH_SHORT).show();
				}else{
					getAsyncData(4356, m_Aircon.getID());
				}
	        }
        }
    }
    //定时
    public void onTimingClick(View v){
    	if(m_Aircon == null){
        	Toast.makeText(getApplicationContext(), "请选择空调", Toast.LENGTH_LONG).show();
        	return;
        }else{
        	setMenuHeight();
        	Intent intent = new Intent(this, TimingActivity.class);  
            startActivity(intent);
        }
    }
    //刷新
    public void onReflasStatusClick(View v){
    }
    
    /**
     * Highlights the passed view among arrFunc1 by identity and clears the rest; a view that is
     * not in the list leaves every button cleared.
     */
    private void updateUIFuncGroup1(View v){
    	TextView tvPressed = (TextView) v;
		for(int i = 0; i < arrFunc1.size(); i++){
			TextView tv = arrFunc1.get(i);
			if(tv == tvPressed){
				tv.setBackgroundResource(R.drawable.func_btn_selected);
			}else{
				tv.setBackgroundResource(R.drawable.func_btn_not_selected);
			}
		}
    }
	//工作模式组一
    public void onFuncGroup1Click(View v){
    	if(m_Aircon == null){
        	Toast.makeText(getApplicationContext(), "请选择空调", Toast.LENGTH_LONG).show();
        	return;
        }else{
	    	OPRule ruleReq = new OPRule();
	    	ruleReq.OpType = 110;
	    	OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
	    	if(ruleRet.bOperable == false){
				Toast.makeText(getApplicationContext(), ruleRet.errmsg, Toast.LENGTH_SHORT).show();

			}else{
				// If v is not one of arrFunc1, nIndex stays 0 and AUTOMATIC is sent. The highlight
				// changes before the request goes out, so the screen shows the new mode ahead of
				// the next refresh.
				int nIndex = 0;
				TextView tvPressed = (TextView) v;
				for(int i = 0; i < arrFunc1.size(); i++){
					TextView tv = arrFunc1.get(i);
					if(tv == tvPressed){
						tv.setBackgroundResource(R.drawable.func_btn_selected);
						nIndex = i;
					}else{
						tv.setBackgroundResource(R.drawable.func_btn_not_selected);
					}
				}
				
				RunningMode r_mode ;
				Map<String, Object> mapParam = new HashMap<String, Object>();
				
				switch(nIndex){
				    case 0:
				    	r_mode = RunningMode.AUTOMATIC;//自动
				    	// The modes that CheckQiangli shows as disabled also grey out the
				    	// BRUTE_FORCE button at once here.
				    	EnableQiangli(false);
				    	break;
				    case 1:
				    	r_mode = RunningMode.REFRIGERATION;
				    	break;
				    case 2:
				    	r_mode = RunningMode.DEHUMIDIFICATION;
				    	EnableQiangli(false);
				    	break;
				    case 3:
				    	r_mode = RunningMode.BLOWING_IN;
				    	EnableQiangli(false);
				    	break;
				    case 4:
				    	r_mode = RunningMode.HEATING;
				    	break;
				    default:
				    	r_mode = RunningMode.AUTOMATIC;
				    	EnableQiangli(false);
				    	break;
				}
				
				mapParam.put("id", m_Aircon.getID());
				// The RunningMode enum value itself goes into the map under "mode".
				mapParam.put("mode", r_mode);
				getAsyncData(4357, mapParam);
			}
        }
    }
    
    SeekBar skb_temp;
    LinearLayout lay_temp1;
    LinearLayout lay_temp2;
	private ImageButton imgbtn_windspeed_ctrl;
	
	
    private Timer timer = null;
    private TimerTask timer_task = null;
    
    /**
     * Only HEATING and REFRIGERATION show the temperature bar; in other modes the CheckOP test can
     * pass and still nothing happens.
     */
    public void onTempSetting(View v)
    {
        if(m_Aircon == null){
        	Toast.makeText(getApplicationContext(), "请选择空调", Toast.LENGTH_LONG).show();
        	return;
        }
        else{
	    	OPRule ruleReq = new OPRule();
	    	ruleReq.OpType = 102;
	    	OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
	    	if(ruleRet.bOperable == false){
				Toast.makeText(getApplicationContext(), ruleRet.errmsg, Toast.LENGTH_SHORT).show();	
			}else{	
				RunningMode rMode = m_Aircon.getAirconMode();
		    	if(rMode == RunningMode.HEATING || rMode == RunningMode.REFRIGERATION){		
		    		skb_temp.setVisibility(View.VISIBLE); //set Visible temp skb
		    		m_time_count = 0;
		    	}
			}
        }
    }
    
    /**
     * Counts onMsgNotify calls since the last temperature interaction; reaching 2 hides the bar.
     */
    int m_time_count = 0;
    /**
     * True while the createTempDialog dialog is open; ReflashView then leaves m_temp alone.
     */
    boolean bWait = false;
    
    /**
     * Splits the value into two digit images: 24 gives 2 and 4. Only tens and units are drawn, so
     * 5 shows as 0 and 5.
     */
    private void setTempView(int temp){
    	int n_hight = temp/10;
    	int n_low = temp%10;
    	lay_temp1.setBackgroundDrawable(getNumRes(n_hight));
    	lay_temp2.setBackgroundDrawable(getNumRes(n_low));
    }
    
    /**
     * Digits 0 to 9 map to num000..num900; anything else, such as a negative remainder, falls back
     * to num000.
     */
    private Drawable getNumRes(int n){
    	Drawable drawable ;
    	switch(n){
	    	case 0:
	    		drawable = getResources().getDrawable(R.drawable.num000);
	    		break;
	    	case 1:
	    		drawable = getResources().getDrawable(R.drawable.num100);
	    		break;
	    	case 2:
	    		drawable = getResources().getDrawable(R.drawable.num200);
	    		break;
	    	case 3:
	    		drawable = getResources().getDrawable(R.drawable.num300);
	    		break;
	    	case 4:
	    		drawable = getResources().getDrawable(R.drawable.num400);
	    		break;
	    	case 5:
	    		drawable = getResources().getDrawable(R.drawable.num500);
	    		break;
	    	case 6:
	    		drawable = getResources().getDrawable(R.drawable.num600);
	    		break;
	    	case 7:
	    		drawable = getResources().getDrawable(R.drawable.num700);
	    		break;
	    	case 8:
	    		drawable = getResources().getDrawable(R.drawable.num800);
	    		break;
	    	case 9:
	    		drawable = getResources().getDrawable(R.drawable.num900);
	    		break;
	    	default:
	    		drawable = getResources().getDrawable(R.drawable.num000);
	    		break;
    	}
    	return drawable;
    }
    
    /**
     * Toggles sleep model "4". When it is already enabled with "4", request 4631 switches it off;
     * otherwise request 4630 carries tempType 1 for REFRIGERATION or 2 for HEATING. The button
     * look is set right away. A null mode returns without a message.
     */
    public void onFuncSleepClick(View v){
    	int nType;
    	
    	if(m_Aircon != null){
    		RunningMode rMode = m_Aircon.getAirconMode();
    		if(rMode == null){
    			return;
    		}else{
    			if(m_Aircon.getCadaptStatus() == 1){
					Toast.makeText(getApplicationContext(), "云适应已启动，不能启动睡眠模式", Toast.LENGTH_LONG).show();
	    		}else{
	    			if(rMode == RunningMode.HEATING || rMode == RunningMode.REFRIGERATION){
	    				AirHandlingMode hMode = m_Aircon.getAirHandlingMode();
	    	        	if(hMode == AirHandlingMode.BRUTE_FORCE){
	    	        		Toast.makeText(getApplicationContext(), "在强力模式下，不能启动云定制", Toast.LENGTH_SHORT).show();
	    	        	}else{
			    			if(rMode == RunningMode.REFRIGERATION){
			    				nType = 1;
			    			}else if(rMode == RunningMode.HEATING){
			    				nType = 2;
			    			}else{
			    				nType = 1;
			    			}
			    			
				    		if(m_Aircon.getSleepModeEnable() == 1 && m_Aircon.getSleepModelSelected().equals("4")){
				    			Map<String, Object> mapParam = new HashMap<String, Object>();
				    			mapParam.put("aircondid", m_Aircon.getID());
				    			mapParam.put("select", "4");
				    			getAsyncData(4631, mapParam);
				    			tv_func_sleep.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
				    		}else{
				    			Map<String, Object> mapParam = new HashMap<String, Object>();
				    			mapParam.put("aircondid", m_Aircon.getID());
				    			mapParam.put("select", "4");
				    			mapParam.put("tempType", nType);
				    			getAsyncData(4630, mapParam);
				    			tv_func_sleep.setBackgroundResource(R.drawable.func_btn_g2_selected);
				    		}
	    	        	}
	    			}else{
	    				Toast.makeText(getApplicationContext(), "只有在制热，制冷模式下才能启动睡眠模式", Toast.LENGTH_LONG).show();
	    			}
	    		}
    		}
    	}
    }
    
    //电辅热
    public void onFuncEhClick(View v){
    	// Acts only in HEATING. eh "1" sends eh 0 and shows selected, "0" sends eh 1 and shows
    	// unselected, and "-1" reports the feature as unsupported; any other string does nothing.
    	if (m_Aircon != null) {
    		RunningMode rMode = m_Aircon.getAirconMode();
    		if(rMode == null){
    			Toast.makeText(getApplicationContext(), "只有在制热模式下才能开启电辅热功能", Toast.LENGTH_LONG).show();
    			return;
    		}else if(rMode == RunningMode.HEATING){
    			Map<String, Object> mapParam = new HashMap<String, Object>();
    			mapParam.put("aircondid", m_Aircon.getID());
    			if (m_Aircon.getEh().equals("-1")) {
    				tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_disable);
    				Toast.makeText(getApplicationContext(), "该空调不支持电辅热功能", Toast.LENGTH_LONG).show();
    			} else if (m_Aircon.getEh().equals("1")) {
    				tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_selected);
    				mapParam.put("eh", 0);
    				getAsyncData(4371, mapParam);
    				
    			} else if (m_Aircon.getEh().equals("0")) {
    				mapParam.put("eh", 1);
    				getAsyncData(4371, mapParam);
    				tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
    			}
    		}else{
    			Toast.makeText(getApplicationContext(), "只有在制热模式下才能开启电辅热功能", Toast.LENGTH_LONG).show();
    		}
    		
        }
    }
    
	//工作模式组二
    public void onFuncGroup2Click(View v){
    	// Toggles BRUTE_FORCE: from BRUTE_FORCE it goes to AERATION, otherwise to BRUTE_FORCE
    	// unless sleep mode is enabled. AUTOMATIC returns without a message. The CheckOP test with
    	// OpType 108 runs only after the target mode has been chosen.
    	if(m_Aircon == null){
        	Toast.makeText(getApplicationContext(), "请选择空调", Toast.LENGTH_LONG).show();
        	return;
        }else{
	    	OPRule ruleReq = new OPRule();
	    	ruleReq.OpType = 108;
	
	    	AirHandlingMode h_mode ;
	    	Map<String, Object> mapParam = new HashMap<String, Object>();
	    	
	    	AirHandlingMode hMode = m_Aircon.getAirHandlingMode();
	    	RunningMode rMode = m_Aircon.getAirconMode();
	    	if(rMode == RunningMode.AUTOMATIC){
	    		return;
	    	}else{
	    		if(hMode == AirHandlingMode.BRUTE_FORCE){
	    			h_mode = AirHandlingMode.AERATION;
	    		}else{
		    		if(m_Aircon.getSleepModeEnable() == 1){
		    			Toast.makeText(getApplicationContext(), "在云定制模式下，不能启动强力", Toast.LENGTH_LONG).show();
		    			return;
		    		}else{
		    			h_mode = AirHandlingMode.BRUTE_FORCE;//强力
		    		}
	    		}
	    	}

	    	OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
	    	if(ruleRet.bOperable == false){
				Toast.makeText(getApplicationContext(), ruleRet.errmsg, Toast.LENGTH_SHORT).show();
			}else{
				mapParam.put("id", m_Aircon.getID());
				mapParam.put("mode", h_mode);
				getAsyncData(4358, mapParam);
			}
        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();		
        // Makes this activity the target of APP's notifications until onDestroy clears it.
        APP.setMsgNotify(this);
        Log.v("CloudControlActivity", "onResume");
        // The selection, the view and the weather are reloaded each time the screen comes back to
        // the front, for example after the wind speed or timing screens.
        m_Aircon = APP.getCurrentSelectedAircon();
        ReflashView();    
        InitWeather();
        
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.v("CloudControlActivity", "onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.v("CloudControlActivity", "onStop");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
		APP.setMsgNotify(null);	
		Log.v("CloudControlActivity", "onDestroy");
	}

	public void OnFrant() {

	}

	/**
	 * Each notification reloads the selected aircon and repaints. While the temperature bar is
	 * shown, the first notification after a user action leaves it visible and the second hides it:
	 * the count goes from 0 to 1 (kept) and then from 1 to 2 (hidden).
	 */
	@Override
	public void onMsgNotify(int error, Object o) {
		m_Aircon = APP.getCurrentSelectedAircon();		
		ReflashView();
		if(skb_temp.getVisibility() == View.VISIBLE){
			m_time_count++;
			if(m_time_count > 1){
				skb_temp.setVisibility(View.GONE); 
			}
		}
	}
}
