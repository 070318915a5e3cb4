/*
 * Lets the user view and change the inner swing mode (fixed or swing) and the outer one (fixed,
 * swing or natural) of the aircon currently selected in the application. ReflashView reads both
 * modes from that aircon and highlights the matching option through SetSelect. A click first asks
 * APP.CheckOP whether the operation is allowed, highlights the choice at once and sends command
 * 4360 or 4361. Replies to those commands arrive in processData, and APP messages arrive in
 * onMsgNotify; both redraw from the aircon's stored modes. onResume registers this screen with APP
 * as the message target.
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
import com.obletia.icongo.android.model.util.OPRule;
import com.obletia.icongo.android.model.util.SwingWindMode;
import com.obletia.icongo.android.model.util.VerticalTextView;

import java.util.HashMap;
import java.util.Map;

public	class WindDirectDialog extends BaseActivity implements IMsgNotify 
{   
	private LinearLayout layout;  
	private CairconApplication m_app;

	LinearLayout lay_in_guding = null;
	VerticalTextView vtv_in_guding = null;
	LinearLayout lay_in_baifeng = null;
	VerticalTextView vtv_in_baifeng = null;
	LinearLayout lay_out_ziran = null;
	VerticalTextView vtv_out_ziran = null;
	LinearLayout lay_out_guding = null;
	VerticalTextView vtv_out_guding = null;
	LinearLayout lay_out_baifeng = null;
	VerticalTextView vtv_out_baifeng = null;
    
	/**
	 * The aircon the screen currently shows; ReflashView and onMsgNotify reload it, and the click
	 * handlers do nothing while it is null.
	 */
	private	   CloudAircon	m_Aircon = null;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wind_direct_dialog);
		
		RelativeLayout lay_content =(RelativeLayout)findViewById(R.id.lay_content);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// Uses APP.getMenuHeight() as the top margin, so the content sits below the area of that
		// height.
		lp.setMargins(0, APP.getMenuHeight(), 0, 0);
		lay_content.setLayoutParams(lp);

		m_app = (CairconApplication) getApplication();

		
		layout = (LinearLayout) findViewById(R.id.main_dialog_layout);  
        
        // Clicks inside the dialog body only show a hint, and consuming them here keeps
        // onTouchEvent from closing the window; only touches outside reach it.
        layout.setOnClickListener(new View.OnClickListener() 
        {  
            public void onClick(View v) 
            {  
            	Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
            }  
        });
        
        lay_in_guding = (LinearLayout)findViewById(R.id.lay_in_guding);
        vtv_in_guding = (VerticalTextView)findViewById(R.id.vtv_in_guding);
        lay_in_baifeng = (LinearLayout)findViewById(R.id.lay_in_baifeng);
        vtv_in_baifeng = (VerticalTextView)findViewById(R.id.vtv_in_baifeng);
        
        lay_out_ziran = (LinearLayout)findViewById(R.id.lay_out_ziran);
        vtv_out_ziran = (VerticalTextView)findViewById(R.id.vtv_out_ziran);
        lay_out_guding = (LinearLayout)findViewById(R.id.lay_out_guding);
        vtv_out_guding = (VerticalTextView)findViewById(R.id.vtv_out_guding);
        lay_out_baifeng = (LinearLayout)findViewById(R.id.lay_out_baifeng);
        vtv_out_baifeng = (VerticalTextView)findViewById(R.id.vtv_out_baifeng);
        
        
        ReflashView();
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		finish();
	    return true;
	 }
	
	   
	@Override
	public void processData(int cmdReq, Object obj)
	{
		// Commands 4360 and 4361 are the two requests sent by the click handlers; redrawing from
		// the aircon replaces the highlight the click set ahead of time.
		if((4360 == cmdReq)||(4361 == cmdReq))
		{
			ReflashView();
		}
	}
	
    /**
     * With no selected aircon it returns without touching any view, leaving the highlights from
     * the layout as they are.
     */
    private	void	ReflashView()
    {
    	m_Aircon = m_app.getCurrentSelectedAircon();
    	if(m_Aircon == null)
    	{
    		return;
    	}
		SwingWindMode in_swingmode = m_Aircon.getInnerSwingWindMode(); 


		// The outer mode is read and shown only when the inner mode is not null; a null inner mode
		// shows one toast and skips the outer group entirely.
		if(in_swingmode == null)
		{
        	Toast.makeText(getApplicationContext(), "获取内摆风失败", Toast.LENGTH_LONG).show();
		}else
		{
			switch(in_swingmode) 
			{
			case FIXED_WIND://固定模式
				SetSelect(vtv_in_guding, lay_in_guding,  true);
				SetSelect(vtv_in_baifeng, lay_in_baifeng,  false);
			    break;
			case SWING_WIND:
				SetSelect(vtv_in_guding, lay_in_guding,  false);
				SetSelect(vtv_in_baifeng, lay_in_baifeng,  true);
			    break;
			// Any other inner value leaves both inner options as they were.
			default :
				break;
			}
			
			SwingWindMode out_swingmode = m_Aircon.getOuterSwingWindMode(); 
			if(out_swingmode == null)
			{
	        	Toast.makeText(getApplicationContext(), "获取外摆风失败", Toast.LENGTH_LONG).show();
			}else
			{
				switch(out_swingmode) 
				{
				case FIXED_WIND://固定模式
					SetSelect(vtv_out_guding, lay_out_guding,  true);
					SetSelect(vtv_out_baifeng, lay_out_baifeng,  false);
					SetSelect(vtv_out_ziran, lay_out_ziran,  false);
				    break;
				case SWING_WIND:
					SetSelect(vtv_out_guding, lay_out_guding,  false);
					SetSelect(vtv_out_baifeng, lay_out_baifeng,  true);
					SetSelect(vtv_out_ziran, lay_out_ziran,  false);
				    break;
				case NATURAL_WIND:
					SetSelect(vtv_out_guding, lay_out_guding,  false);
					SetSelect(vtv_out_baifeng, lay_out_baifeng,  false);
					SetSelect(vtv_out_ziran, lay_out_ziran,  true);
				    break;
				// Any unlisted outer value is drawn the same as NATURAL_WIND, highlighting only
				// the natural option.
				default :
					SetSelect(vtv_out_guding, lay_out_guding,  false);
					SetSelect(vtv_out_baifeng, lay_out_baifeng,  false);
					SetSelect(vtv_out_ziran, lay_out_ziran,  true);
					break;
				}
			}
		}
    }
     
     /**
      * Selected options get the white color list and the "on" background, and others get the blue
      * list and the plain background; the null check leaves the text color unchanged if no list is
      * returned.
      */
     private	void	SetSelect(VerticalTextView vtv, LinearLayout lay, boolean enable)
     {
	  	Resources resource = getBaseContext().getResources();
	  	if(enable)
	  	{  
		    ColorStateList csl = resource.getColorStateList(R.color.swing_opt_selected_white);  
		    if(csl != null)
		    {
		    	vtv.setTextColor(csl);  
		    } 
		    lay.setBackgroundResource(R.drawable.wind_direct_btn_bg_on);
	    }else
	    {
		    ColorStateList csl = resource.getColorStateList(R.color.swing_opt_normal_blue);  
		    if(csl != null)
		    {
		    	vtv.setTextColor(csl);  
		    } 
		    lay.setBackgroundResource(R.drawable.wind_direct_btn_bg);
	    } 
     }
     public void onInSwingClick(View v)
     {
		Map<String, Object> mapParam = new HashMap<String, Object>();
		int	swingvalue = 0;

    	if(	m_Aircon == null)
    	{
    		return;
    	}
    	// Op type 0x71 is checked for the inner swing and 0x70 for the outer; when bOperable is
    	// false the rule's errmsg is shown and nothing is sent or highlighted.
    	OPRule ruleReq = new OPRule();
    	ruleReq.OpType = 0x71;
    	OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
		if(ruleRet.bOperable == false)
		{
			Toast.makeText(getApplicationContext(), ruleRet.errmsg, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The view must be a VerticalTextView or the cast throws; a view that matches neither
		// option still sends swing 0, because swingvalue keeps its starting value.
		VerticalTextView vtv = (VerticalTextView)v;
		if((vtv == vtv_in_guding))
		{
			SetSelect(vtv_in_guding, lay_in_guding,  true);
			SetSelect(vtv_in_baifeng, lay_in_baifeng,  false);
			swingvalue = 0;
		}else if((vtv == vtv_in_baifeng))
		{
		    SetSelect(vtv_in_guding, lay_in_guding,  false);
		    SetSelect(vtv_in_baifeng, lay_in_baifeng,  true);
			swingvalue = 1;
		}
			
		// The inner request carries swing as an int, 0 for fixed and 1 for swing, while the outer
		// request carries the SwingWindMode value itself.
		mapParam.put("id", m_Aircon.getID());
		mapParam.put("swing", swingvalue);
		getAsyncData(4360, mapParam);
     }
     public void onOutSwingClick(View v)
     {
 		Map<String, Object> mapParam = new HashMap<String, Object>();
 		SwingWindMode wMode = null;
     	if(	m_Aircon == null)
     	{
     		return;
     	}
     	OPRule ruleReq = new OPRule();
     	ruleReq.OpType = 0x70;
     	OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
 		if(ruleRet.bOperable == false)
 		{
 			Toast.makeText(getApplicationContext(), ruleRet.errmsg, Toast.LENGTH_SHORT).show();
 			return;
 		}
     	// If the view matches none of the three options, wMode stays null and the request goes out
     	// with a null swing entry.
     	VerticalTextView vtv = (VerticalTextView)v;
 		if((vtv == vtv_out_guding))
 		{
 			SetSelect(vtv_out_guding, lay_out_guding,  true);
 			SetSelect(vtv_out_baifeng, lay_out_baifeng,  false);
 			SetSelect(vtv_out_ziran, lay_out_ziran,  false);
 			wMode = SwingWindMode.FIXED_WIND;
 		}else if((vtv == vtv_out_baifeng))
 		{
 		    SetSelect(vtv_out_guding, lay_out_guding,  false);
		    SetSelect(vtv_out_baifeng, lay_out_baifeng,  true);
			SetSelect(vtv_out_ziran, lay_out_ziran,  false);
			wMode = SwingWindMode.SWING_WIND;
 		}else if((vtv == vtv_out_ziran))
 		{
 			SetSelect(vtv_out_guding, lay_out_guding,  false);
 			SetSelect(vtv_out_baifeng, lay_out_baifeng,  false);
 			SetSelect(vtv_out_ziran, lay_out_ziran,  true);
 			wMode = SwingWindMode.NATURAL_WIND;
 		}
 		mapParam.put("id", m_Aircon.getID());
 		mapParam.put("swing", wMode);
 		getAsyncData(4361, mapParam);
     }
     
     /**
      * Registering on every resume rather than once in onCreate makes this screen the message
      * target again whenever it returns to the foreground.
      */
     @Override
     protected void onResume() 
     {
         super.onResume();
         // The screen underneath registers again in its own onResume when this one closes.
         APP.setMsgNotify(this);
     }

     @Override
     protected void onDestroy()
     {
         super.onDestroy();
         Log.v("WindDirectDialog", "onDestroy");
     }
	/**
	 * Reloads the aircon from APP instead of keeping the one held, so a change of selection shows
	 * up on the next redraw.
	 */
	@Override
	public void onMsgNotify(int error, Object o) 
	{
		m_Aircon = APP.getCurrentSelectedAircon();
		ReflashView();
	}
}
