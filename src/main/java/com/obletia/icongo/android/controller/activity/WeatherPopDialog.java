/*
 * Shows a weather popup, with a city, the date, today's conditions, and low/high temperatures with
 * an icon for up to three days. onResume either shows the weather JSON cached in APP or, if it is
 * missing, unreadable or carries a non-zero result code, requests it with command 5888.
 * processData handles that reply by rereading APP.getWeather() into jsoWeather and calling
 * showWeather, so both paths end in the same rendering code. Touches that reach the activity close
 * it.
 */
package com.obletia.icongo.android.controller.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public	class WeatherPopDialog extends BaseActivity 
{   
	RelativeLayout lay_content;
	
	TextView tv_city=null;
	TextView tv_date=null;
	TextView tv_weather=null;
   
	TextView tv_day1_temp=null;
	TextView tv_day2_temp=null;
	TextView tv_day3_temp=null;
   

	ImageView img_day1=null;
	ImageView img_day2=null;
	ImageView img_day3=null;

	
	private LinearLayout layout = null;  
	

    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_pop_dialog_new);
		
		lay_content =(RelativeLayout)findViewById(R.id.lay_content);
		// The top margin from APP.getTopBarHeight() pushes the content down by the bar height, so
		// the popup starts below that bar.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.setMargins(0, APP.getTopBarHeight(), 0, 0);
		lay_content.setLayoutParams(lp);
		
		layout = (LinearLayout) findViewById(R.id.main_dialog_layout);  
        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.weather_bg));
		
        // A no-op click listener still makes the layout clickable, so touches inside the dialog
        // body are used up there and never reach onTouchEvent, which would close the dialog.
        layout.setOnClickListener(new View.OnClickListener() 
        {  
        	public void onClick(View v) 
            {  
        		return;
            }  
        });
        
        tv_city=(TextView)findViewById(R.id.tv_city);
        tv_date=(TextView)findViewById(R.id.tv_date);
        tv_weather=(TextView)findViewById(R.id.tv_weather);
        tv_day1_temp=(TextView)findViewById(R.id.tv_day1_temp);
        tv_day2_temp=(TextView)findViewById(R.id.tv_day2_temp);
        tv_day3_temp=(TextView)findViewById(R.id.tv_day3_temp);
        img_day1=(ImageView)findViewById(R.id.img_day1);
        img_day2=(ImageView)findViewById(R.id.img_day2);
        img_day3=(ImageView)findViewById(R.id.img_day3);
        
        tv_date.setText(APP.StringDate());
        
	}
    @Override
    protected void onResume() 
    {
        super.onResume();
		// A null cache, a result code other than 0, or a JSON error all lead to the same fresh
		// request; only a cache with code 0 is shown at once.
		jsoWeather = APP.getWeather();
		if( jsoWeather == null )  
		{
			getAsyncData(5888,null);
		}else
		{
			try 
			{
				int code = jsoWeather.getJSONObject("result").getInt("code");
				if(0 != code)
				{
					getAsyncData(5888,null);
				}else
				{
					showWeather();
				}
			} catch (JSONException e) 
			{
				e.printStackTrace();
				getAsyncData(5888,null);
			}
		}
    	return;
    }
    
    /**
     * Holds the last weather JSON read from APP; onResume and processData both refresh it before
     * showWeather reads it.
     */
    private JSONObject jsoWeather = null;
	/**
	 * Expects an object with result.code, result.errmsg, city and a content array; a non-zero code
	 * shows errmsg in a toast instead of filling views.
	 */
	public void showWeather()
	{ 
		try
	    {
			JSONObject jsonRet = jsoWeather;
			if(jsonRet == null)
			{
				Toast.makeText(getApplicationContext(), "获取天气信息失败", Toast.LENGTH_SHORT).show();
			}else
			{
				JSONObject jsonObj = jsonRet.getJSONObject("result");
				int code = jsonObj.getInt("code");
				if(code != 0)
				{
					String msg = jsonObj.getString("errmsg");
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}else
				{
					tv_city.setText(jsonRet.getString("city"));
					// Entries 0, 1 and 2 of content feed days one to three; a two-entry array
					// fills days one and two and leaves day three's views as they were.
					JSONArray jsonWeathers = jsonRet.getJSONArray("content");
					if(jsonWeathers.length() == 0)
					{
						;
					}else
					{
					     if( jsonWeathers.length() > 0)
					     {
					    	    // Only the first entry also sets the conditions line, from weaZK
					    	    // and windDes separated by a space.
					    	    JSONObject j_weather0 = (JSONObject)jsonWeathers.opt(0);
								String strWeather = j_weather0.getString("weaZK") + " " +j_weather0.getString("windDes");
								tv_weather.setText(strWeather);
								tv_day1_temp.setText(j_weather0.getString("tempLow")+"/"+j_weather0.getString("tempHigh")+ "℃");
								// Each icon load has its own catch, so a missing asset file for
								// one day does not stop the remaining days from being filled.
								try
								{
									img_day1.setImageBitmap(APP.getImageFromAssetsFile("weather/"+j_weather0.getString("imge")));
								} catch (Exception e) 
								{
									e.printStackTrace();
								}
					     }
					     if( jsonWeathers.length() > 1)
					     {
								JSONObject j_weather1 = (JSONObject)jsonWeathers.opt(1);
								tv_day2_temp.setText(j_weather1.getString("tempLow")+"/"+j_weather1.getString("tempHigh")+ "℃");
								try
								{
									img_day2.setImageBitmap(APP.getImageFromAssetsFile("weather/"+j_weather1.getString("imge")));
								} catch (Exception e) 
								{
									e.printStackTrace();
								}
					     }
					     if( jsonWeathers.length() > 2)
					     {
								JSONObject j_weather2 = (JSONObject)jsonWeathers.opt(2);
								tv_day3_temp.setText(j_weather2.getString("tempLow")+"/"+j_weather2.getString("tempHigh")+ "℃");
								try
								{
									img_day3.setImageBitmap(APP.getImageFromAssetsFile("weather/"+j_weather2.getString("imge")));
								} catch (Exception e) 
								{
									e.printStackTrace();
								}
					     }
					}
				 }
			}
	    } catch (JSONException e)
	    {
			System.out.println("Json parse error");
		    e.printStackTrace();
	    }
     }
	
	@Override
	public void processData(int cmdReq, Object obj)
	{
		if(5888 == cmdReq)
		{
			 jsoWeather = APP.getWeather();
			 showWeather();
		}
	}
    
    /**
     * Reached only for touches no view consumed, which means outside the clickable dialog body;
     * returning true marks the event handled.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		finish();
	    return true;
	}
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
	   
	public void onWindSeedSetClick(View v)
	{
		Toast.makeText(getApplicationContext(), "界面暂未设计", Toast.LENGTH_LONG).show();
		return;
	}
}
