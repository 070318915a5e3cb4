/*
 * Lets the user pick an hour and a minute on two cyclic wheels, starting at the device's current
 * time, and returns the choice to the calling activity. m_hour and m_minu are kept in step with
 * the wheels by two listeners: a change listener that is ignored while a scroll is under way, and
 * a scroll listener that reads both wheels when scrolling stops. onOKClick puts the last stored
 * values into the result Intent and finishes.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obletia.icongo.android.ui.NumbericWheelAdapter;
import com.obletia.icongo.android.ui.OnWheelChangedListener;
import com.obletia.icongo.android.ui.OnWheelScrollListener;
import com.obletia.icongo.android.ui.WheelView;

import java.util.Calendar;

public class TimeSelectActivity extends Activity {
		private boolean timeChanged = false;
		/**
		 * True only between onScrollingStarted and onScrollingFinished; while true, onChanged
		 * leaves m_hour and m_minu alone.
		 */
		private boolean timeScrolled = false;
	
		/**
		 * Last settled selection; onOKClick returns these values, not a fresh read of the wheels.
		 */
		int m_hour = 0;
		int m_minu = 0;
	
        /** Called when the activity is first created. */
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.timeselect);
                                
 		        WheelView hours = (WheelView) findViewById(R.id.hour);
		        // The range starts at 0, so each item index equals its hour value;
		        // setCurrentItem(curHours) and getCurrentItem() depend on this.
		        hours.setAdapter(new NumbericWheelAdapter(0, 23));
		        hours.setLabel("H");
		        hours.setCyclic(true);

		        WheelView minutes = (WheelView) findViewById(R.id.minute);
		        minutes.setAdapter(new NumbericWheelAdapter(0, 59));
		        minutes.setLabel("M");
		        minutes.setCyclic(true);

		        // set current time
		        Calendar c = Calendar.getInstance();
		        int curHours  = c.get(Calendar.HOUR_OF_DAY);
		        int curMinutes = c.get(Calendar.MINUTE);

		        // Seeded with the current time so OK without touching the wheels returns it, e.g.
		        // at 14:05 the result is hour "14", minute "5".
		        m_hour = curHours;
		        m_minu = curMinutes;
		        
		        hours.setCurrentItem(curHours);
		        minutes.setCurrentItem(curMinutes);

		        // add listeners
		        OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {
		        	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		        		// Changes reported mid-scroll are skipped; onScrollingFinished reads the
		        		// final positions once the wheel stops.
		        		if (!timeScrolled) {
		        			timeChanged = true;
		        			timeChanged = false;
		        			// Both wheels are read whichever one changed, so the two fields always
		        			// come from the same moment.
		        			m_hour = hours.getCurrentItem();
		        			m_minu = minutes.getCurrentItem();
		        		}
		        	}
		        };
		        hours.addChangingListener(wheelChangedListener);
		        minutes.addChangingListener(wheelChangedListener);
		        
		        OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		        	public void onScrollingStarted(WheelView wheel) {
		        		timeScrolled = true;
		        	}
		        	public void onScrollingFinished(WheelView wheel) {
		        		timeScrolled = false;
		        		timeChanged = true;
		        		timeChanged = false;
		        		
		        		m_hour = hours.getCurrentItem();
		        		m_minu = minutes.getCurrentItem();
		        	}
		        };
		        
		        hours.addScrollingListener(scrollListener);
		        minutes.addScrollingListener(scrollListener);
		        		                
        }
        
        @Override
    	protected void onDestroy() {
    		super.onDestroy();                 
    	}     
        
        
//------------------------底部按钮区域---------------------------------------
        /**
         * 返回所选时间
         * @param v
         */
        public void onOKClick(View v){
                Intent data = new Intent();
                // Values are sent as unpadded strings, e.g. 7 becomes "7" rather than "07".
                data.putExtra("hour", ""+m_hour);
                data.putExtra("minu", ""+m_minu);

        		// The caller must check for result code 202, not RESULT_OK.
        		setResult(202,data);     	  
        		finish();
        }        
        
}
