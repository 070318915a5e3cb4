/*
 * Shows a dialog-style screen with four mutually exclusive wind speed buttons (low, middle, high,
 * automatic) for the air conditioner currently selected in APP. On creation, on a 4359 result and
 * on any APP notification, ReflashView reads that aircon's speed mode and highlights the matching
 * button through SetSelect. A click first passes operation rule 109 through APP.CheckOP, then
 * highlights the choice at once and sends an asynchronous 4359 request with the aircon id and
 * chosen speed. A touch that no child view consumes closes the screen.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.bll.IMsgNotify;
import com.obletia.icongo.android.model.util.BlowinginMode;
import com.obletia.icongo.android.model.util.OPRule;
import com.obletia.icongo.android.model.util.VerticalTextView;

import java.util.HashMap;
import java.util.Map;

public class WindSpeedDialog extends BaseActivity implements IMsgNotify  {
	 private LinearLayout layout;
	 
	 /**
	  * Each speed has a layout and a text view; SetSelect always restyles both of a pair together,
	  * so they stay in step.
	  */
	 LinearLayout lay_disu		= null;
	 VerticalTextView vtv_disu  = null;
	 
	 LinearLayout lay_zhongsu	= null;
	 VerticalTextView vtv_zhongsu  = null;
	 
	 LinearLayout lay_gaosu		= null;
	 VerticalTextView vtv_gaosu  = null;
	 
	 LinearLayout lay_ziran		= null;
	 VerticalTextView vtv_ziran  = null;
	 
	 /**
	  * Reloaded from APP in ReflashView and onMsgNotify; onWindSeedClick uses whatever was last
	  * loaded and does nothing while it is null.
	  */
	 private CloudAircon m_Aircon = null;
	 private CairconApplication m_app;
	  
	 @Override
	 protected void onCreate(Bundle savedInstanceState) 
	 {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.wind_speed_dialog);
		  
		  
        // Replaces the XML layout params so the content fills the screen but starts
        // APP.getMenuHeight() pixels down.
        RelativeLayout lay_content = (RelativeLayout) findViewById(R.id.lay_content);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, APP.getMenuHeight(), 0, 0);
        lay_content.setLayoutParams(lp);
		  
		  this.layout = (LinearLayout)findViewById(R.id.main_dialog_layout);
	      //布局的点击事件
	      this.layout.setOnClickListener(new View.OnClickListener(){

	         public void onClick(View v) {
	        	 Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
	         }
	      });
	      
	      lay_disu = (LinearLayout) findViewById(R.id.lay_disu);
	      vtv_disu = (VerticalTextView) findViewById(R.id.vtv_disu);
	      
	      lay_zhongsu = (LinearLayout) findViewById(R.id.lay_zhongsu);
	      vtv_zhongsu = (VerticalTextView) findViewById(R.id.vtv_zhongsu);
	      
	      lay_gaosu = (LinearLayout) findViewById(R.id.lay_gaosu);
	      vtv_gaosu = (VerticalTextView) findViewById(R.id.vtv_gaosu);
	      
	      lay_ziran = (LinearLayout) findViewById(R.id.lay_ziran);
	      vtv_ziran = (VerticalTextView) findViewById(R.id.vtv_ziran);
	      
	 	 // Must run after every findViewById above, because SetSelect dereferences all eight
	 	 // views.
	 	 ReflashView();
	 }
	 
	 @Override
	 public void processData(int cmdReq, Object obj)
	 {
		 // 4359: wind speed request
		 if (4359 == cmdReq)
		 {
			 // Redraws from the model state, confirming or undoing the highlight set
			 // optimistically in onWindSeedClick; obj is not read.
			 ReflashView();
		 }
	 }
	 
	 private void ReflashView()
	 {
		 this.m_Aircon = APP.getCurrentSelectedAircon();
		
		 if (this.m_Aircon!=null)
		 {
			 BlowinginMode windspeed = m_Aircon.getWindSpeedMode();
		     // With no known mode all four buttons are shown unselected.
		     if(windspeed == null)
		     {
		    	 SetSelect(vtv_disu, lay_disu, false);
				 SetSelect(vtv_zhongsu, lay_zhongsu, false);
				 SetSelect(vtv_gaosu, lay_gaosu, false);
				 SetSelect(vtv_ziran, lay_ziran, false);
		     }else
		     {
		    	 switch (windspeed)
				 {
						case AUTOMATIC:
							 SetSelect(vtv_disu, lay_disu, false);
							 SetSelect(vtv_zhongsu, lay_zhongsu, false);
							 SetSelect(vtv_gaosu, lay_gaosu, false);
							 SetSelect(vtv_ziran, lay_ziran, true);
							 break;
						case LOW:
							 SetSelect(vtv_disu, lay_disu, true);
							 SetSelect(vtv_zhongsu, lay_zhongsu, false);
							 SetSelect(vtv_gaosu, lay_gaosu, false);
							 SetSelect(vtv_ziran, lay_ziran, false);
							 break;
						case MIDDLE:
							 SetSelect(vtv_disu, lay_disu, false);
							 SetSelect(vtv_zhongsu, lay_zhongsu, true);
							 SetSelect(vtv_gaosu, lay_gaosu, false);
							 SetSelect(vtv_ziran, lay_ziran, false);
							 break;
						case HIGH:
							 SetSelect(vtv_disu, lay_disu, false);
							 SetSelect(vtv_zhongsu, lay_zhongsu, false);
							 SetSelect(vtv_gaosu, lay_gaosu, true);
							 SetSelect(vtv_ziran, lay_ziran, false);
							 break;
						// Any other mode leaves the buttons as they were.
						default:
							 break;
					}
		     }
		 }
	 }
	 
	 /**
	  * Selected means white text and the "on" background, otherwise blue text and the normal
	  * background; if the color lookup returns null only the background changes.
	  */
	 private void SetSelect(VerticalTextView vtv, LinearLayout lay, boolean enable)
	 {
		 Resources resource = getBaseContext().getResources();
		 ColorStateList csl;
		 
		 if(enable)
		 {
			csl =  resource.getColorStateList(R.color.swing_opt_selected_white);
		    if(csl !=null)
		    {
		  	  vtv.setTextColor(csl);
		    }
		    lay.setBackgroundResource(R.drawable.wind_direct_btn_bg_on);
		}else{
			 csl =  resource.getColorStateList(R.color.swing_opt_normal_blue);
			 if(csl !=null)
		     {
		  	   vtv.setTextColor(csl);
		     }
			 lay.setBackgroundResource(R.drawable.wind_direct_btn_bg);
		 }
	 }
	 
	 @Override
	 public boolean onTouchEvent(MotionEvent event) {
		 // Returning true marks the touch as handled after finishing the activity.
		 this.finish();
		 return true;
	 }
	 
	 public void onWindSeedClick(View v) {
			Map<String, Object> mapParam = new HashMap<String, Object>();
			OPRule ruleRet;
			BlowinginMode mSpeed = null;
			
			if ( this.m_Aircon != null)
			{
				OPRule ruleReq = new OPRule();
			    // Checked before any UI change, so a refused operation shows ruleRet.errmsg and
			    // keeps the current highlight.
			    ruleReq.OpType = 109;
			    ruleRet = APP.CheckOP(ruleReq, this.m_Aircon);
			    if (!ruleRet.bOperable)
			    {
			    	Toast.makeText(getApplicationContext(), ruleRet.errmsg, Toast.LENGTH_SHORT).show();
			    }else{
			    	// The cast means v must be a VerticalTextView; the button is picked by
			    	// reference equality with the four stored views.
			    	VerticalTextView vtv = (VerticalTextView)v;
			    	
			    	if (vtv == vtv_disu)
					{
			    		SetSelect(vtv_disu, lay_disu, true);
						SetSelect(vtv_zhongsu, lay_zhongsu, false);
						SetSelect(vtv_gaosu, lay_gaosu, false);
						SetSelect(vtv_ziran, lay_ziran, false);
						mSpeed = BlowinginMode.LOW;
					}else if (vtv == vtv_zhongsu)
					{
						SetSelect(vtv_disu, lay_disu, false);
						SetSelect(vtv_zhongsu, lay_zhongsu, true);
						SetSelect(vtv_gaosu, lay_gaosu, false);
						SetSelect(vtv_ziran, lay_ziran, false);
						mSpeed = BlowinginMode.MIDDLE;
					}else if (vtv == vtv_gaosu)
					{
						SetSelect(vtv_disu, lay_disu, false);
						SetSelect(vtv_zhongsu, lay_zhongsu, false);
						SetSelect(vtv_gaosu, lay_gaosu, true);
						SetSelect(vtv_ziran, lay_ziran, false);
						mSpeed = BlowinginMode.HIGH;
					}else if (vtv == vtv_ziran)
					{
						SetSelect(vtv_disu, lay_disu, false);
					    SetSelect(vtv_zhongsu, lay_zhongsu, false);
					    SetSelect(vtv_gaosu, lay_gaosu, false);
						SetSelect(vtv_ziran, lay_ziran, true);
						mSpeed = BlowinginMode.AUTOMATIC;
					}
					
					// Sent under the keys "id" and "speed"; the reply for code 4359 arrives in
					// processData.
					mapParam.put("id", this.m_Aircon.getID());
					mapParam.put("speed", mSpeed);
					
					getAsyncData(4359, mapParam);
			    }
			}
		}

	 
	 @Override
		protected void onResume() {
		  	super.onResume();
		  	// Registering on every resume makes this activity the one APP notifies while it is in
		  	// front.
		  	APP.setMsgNotify(this);
		}
		 
		@Override
		protected void onDestroy() {
		  	super.onDestroy();
		  	Log.v("WindSpeedDialog", "onDestroy");
		}
		
		@Override
		public void onMsgNotify(int error, Object o) {
			// The error code and object are ignored; the screen simply re-reads the selected
			// aircon, which ReflashView also does itself.
			m_Aircon = APP.getCurrentSelectedAircon();
		    ReflashView();
		}
}
