/*
 * Shows the cloud diagnosis screen for whichever air conditioner APP reports as selected, and
 * drives the diagnosis through numbered async requests. A tap goes through onControlClick and
 * createExitDialog, which send 4609 or 4611. Each reply comes back to processData under its
 * request code and may start or stop a 3-second Timer that keeps sending 4608. ReflashView and
 * ReflashStatus then map the DiagnosisInfo step and percentage onto the main bar and four step
 * panels through SetStatus. m_Aircon, m_usertype and m_lastMsg are shared between these callbacks.
 * FindUI must bind the views in onCreate before any refresh, because ResetUI and SetStatus use
 * them without null checks.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.bll.IMsgNotify;
import com.obletia.icongo.android.model.util.CommResConvert;
import com.obletia.icongo.android.model.util.DiagnosisInfo;
import com.obletia.icongo.android.model.util.OPRule;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDiagnosisActivity extends BaseActivity implements IMsgNotify{
	/**
	 * Air conditioner the screen acts on. ReflashView, onControlClick, onMsgNotify and every timer
	 * tick replace it from APP.getCurrentSelectedAircon(), so it stays null until one of them
	 * finds a selection.
	 */
	private CloudAircon             m_Aircon = null;			
	TextView tvMachineName = null;
	TextView tvStatus = null;
	
	
    /**
     * A non-null timer means polling is running. StopTimer nulls it because a cancelled
     * java.util.Timer cannot be scheduled again, so StartTimer must build a new one.
     */
    private Timer timer = null;
    private TimerTask timer_task = null;
    
    JSONObject m_jsonDiagnosis = null;

    /**
     * Main diagnosis views, bound once by FindUI.
     */
    TextView 			tv_waring = null;
    TextView 			tv_start = null;
    TextView 			tv_percent = null;
    ProgressBar 		progress = null;
    TextView			tv_diagnos_status = null;
    
    /**
     * The four step panels, their labels and spinners: wdcj, kzxt, dqxt and zlxt are steps 1 to 4
     * in SetStatus.
     */
    LinearLayout 		lay_wdcj= null;
    LinearLayout 		lay_kzxt= null;
    LinearLayout 		lay_dqxt= null;
    LinearLayout 		lay_zlxt= null;
    
    TextView 			tv_status_wdcj= null;
    TextView 			tv_status_kzxt= null;
    TextView 			tv_status_dqxt= null;
    TextView 			tv_status_zlxt= null;
    
    ProgressBar 		progress_wdcj= null;
    ProgressBar 		progress_kzxt= null;
    ProgressBar 		progress_dqxt= null;
    ProgressBar 		progress_zlxt= null;
	
	ImageView    		imgv_title_weather = null; 
    TextView 			tv_weather_tmp_Now = null;
    TextView 			tv_weather_tmp_Range = null;
    
    boolean bDialogShow = true;
    
    /**
     * Code from the last 4611 reply. The buttons built by CreateDialog read it when clicked, not
     * when the dialog is built.
     */
    private int m_usertype = 0;
    
 	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		// The layout must be set before any findViewById call below, or every lookup returns null.
 		setContentView(R.layout.cloud_diagnosis);
 		
 		tvStatus = (TextView) findViewById(R.id.tv_status);
 		tvMachineName = (TextView) findViewById(R.id.tv_machine_name);
 		imgv_title_weather = (ImageView) findViewById(R.id.imgv_title_weather);

 		tv_weather_tmp_Now = (TextView) findViewById(R.id.tv_weather_tmp_Now);
 		tv_weather_tmp_Range = (TextView) findViewById(R.id.tv_weather_tmp_Range);
 		
 		// Binds the diagnosis views and resets them to the idle state, so later refreshes can
 		// assume they are non-null.
 		FindUI();
 	}
 	
 	
 	/**
 	 * Opens the selection screen. onActivityResult ignores the result, and the screen shows
 	 * whatever APP reports as selected when onResume runs ReflashView.
 	 */
 	public void onAirCondSelectClick(View v)
 	{		
 		Intent intent = new Intent(this, AirconditionsSelActivity.class);
 		startActivityForResult(intent, 65537);
 	}   
 	 
 	public void onTopBarReturnClick(View v) {
 		finish();
 	}

 	public void onTopBarWeatherClick(View v) {
 		Intent intent = new Intent(this, WeatherPopDialog.class);
 		startActivity(intent);
 	}

 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

 	}
 	
 	/**
 	 * Fills the title weather from the cached APP.getWeather() JSON. It needs result.code 0 and
 	 * takes the first entry of the content array. For temp "25", tempLow "18" and tempHigh "27" it
 	 * shows "25℃" and "18/27℃".
 	 */
 	private void InitWeather()
 	{
 		if (APP.getWeather() == null){
 			return;
 		}
 		try {
 			JSONObject jsonRet = APP.getWeather();
 			JSONObject jsonObj = jsonRet.getJSONObject("result");
 			int code = jsonObj.getInt("code");
 			if (code != 0) {
 				String errmsg = jsonObj.getString("errmsg");
 				Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_SHORT).show();
 			} else {
 				JSONArray jsonWeathers = jsonRet.getJSONArray("content");
 				// An empty content array leaves the previous weather text untouched.
 				if (jsonWeathers.length() == 0) {
 					return;
 				}
 				JSONObject j_weather0 = (JSONObject)jsonWeathers.opt(0);

 				tv_weather_tmp_Now.setText(j_weather0.getString("temp") + "\u2103");
 				tv_weather_tmp_Range.setText(j_weather0.getString("tempLow") + "/" + j_weather0.getString("tempHigh") + "\u2103" );
 				// Icon loading has its own catch, so a missing asset file does not undo the
 				// temperatures already set.
 				try {
 					imgv_title_weather.setImageBitmap(APP.getImageFromAssetsFile("weather/"+j_weather0.getString("imge")));
 				} catch (Exception e1) {
 					e1.printStackTrace();
 				}
 			}
 		} catch (JSONException e) {
 			System.out.println("Json parse error");
 			e.printStackTrace();

 		}
 	}

 	
 	@Override
 	protected void onResume() {
 		super.onResume();
 		
 		// Cleared so a cancel-reply message shown before leaving is shown again after coming back.
 		m_lastMsg = "";
 		
 		// ReflashView must run first, because it reloads m_Aircon, which ReflashStatusBar reads.
 		ReflashView();
 		ReflashStatusBar();
 		InitWeather();
 		

 		// Registers for onMsgNotify pushes. onDestroy unregisters.
 		APP.setMsgNotify(this);
 		
 		APP.diagnosisContext = this;
 		
 		// Asks 4608 at once, so the status updates without waiting 3 seconds for the first timer
 		// tick.
 		if (m_Aircon != null){
 			getAsyncData(4608, m_Aircon.getID());
 		}
 		
 	}
 	
 	private void StartTimer()
 	{
 		// Does nothing while a timer exists, so repeated calls from status refreshes never start a
 		// second poller, nor once the screen is destroyed, when a late reply must not start one.
 		if (timer == null && !isDestroyed()){
 			timer = new Timer();
 			
 			timer_task = new TimerTask()
 				{
 					@Override
 					public void run() {
 						// The selection is re-read on every tick, so polling follows a newly
 						// selected unit. With no selection the tick sends nothing.
 						m_Aircon = APP.getCurrentSelectedAircon();

 						if (m_Aircon == null) {
 						} else {
 		 		 			bDialogShow = true;
 							getAsyncData(4608, m_Aircon.getID());
 						}

 					}
 				};
 				
 			// First run after 3000 ms, then every 3000 ms, on the Timer's own background thread.
 			timer.schedule(timer_task, 3000, 3000);
 		}
 	}
 	
 	/**
 	 * Cancels and nulls both objects. When nothing is running, both null checks make the call do
 	 * nothing.
 	 */
 	private void StopTimer()
 	{
 		try
 		{
 			if (timer != null){
 				timer.cancel();
 				timer = null;
 			}
 			if (timer_task != null) {
 				timer_task.cancel();
 				timer_task = null;
 			}
 		}catch (Exception exx )
 		{
 			exx.printStackTrace();
 		}
 	}

 	/**
 	 * Builds a yes/no dialog whose buttons act on m_usertype at click time. Type 1 does nothing,
 	 * type 2 sends 4610 on yes, and type 3 sends 4612 with a cancel flag.
 	 */
 	public Dialog CreateDialog(Context context, int viewresouceid,
 			String title, String msg) {
 		AlertDialog.Builder b = new AlertDialog.Builder(context);
 		b.setTitle(title);
 		b.setMessage(msg);
 		b.setPositiveButton("是", new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				if (m_usertype == 1) { //提示
 					return;
 				} else if (m_usertype == 2) { //确认
 					getAsyncData(4610, m_Aircon.getID());
 				} else if (m_usertype == 3) {
 					// The id is sent as a string. For id 12 the body is
 					// {"cancel":true,"airconid":"12"}.
 					JSONObject obj = new JSONObject();
 					try {
 						obj.put("cancel", true);
 						obj.put("airconid", ""+m_Aircon.getID());
 					} catch (JSONException e) {
 						e.printStackTrace();
 						return;
 					}
 					getAsyncData(4612, obj);
 				}

 			}
 		});
 		b.setNegativeButton("否",
 				new DialogInterface.OnClickListener() {
 					@Override
 					public void onClick(DialogInterface dialog, int which) {

 						// Every type logs and toasts "Cancel" on no. Only type 3 also sends a
 						// request.
 						Log.d(getClass().getName(), "Cancel.");
 						Toast.makeText(getApplicationContext(),
 								"Cancel", Toast.LENGTH_LONG).show();

 						if (m_usertype == 1) { //提示
 						} else if (m_usertype == 2) { //确认

 						} else if (m_usertype == 3) {
 							// Same body as the yes button, but with cancel false, so the reply can
 							// tell the two choices apart.
 							JSONObject obj = new JSONObject();
 							try {
 								obj.put("cancel", false);
 								obj.put("airconid", ""+m_Aircon.getID());
 							} catch (JSONException e) {
 								e.printStackTrace();
 								return;
 							}
 							getAsyncData(4612, obj);
 						}

 					}
 				});

 		Dialog dia = b.create();
 		return dia;
 	}

 	/**
 	 * Text of the last dialog shown for a 4611 reply. The same text is not shown twice until it
 	 * changes or onResume clears it.
 	 */
 	String m_lastMsg = "";
 	private void simpleDialog(String title, String msg){
 		// Empty messages and messages containing the given timeout text produce no dialog at all.
 		if (msg.equals("") || msg.contains("连接服务器超时"))
 			return;
 		
 		AlertDialog.Builder b = new AlertDialog.Builder(this);
 		b.setTitle(title);
 		b.setMessage(msg);
 		b.setPositiveButton("确认",new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 			}});
 		
 		b.create().show();
 	}
 	
 	@Override
 	public void processData(int cmdReq, Object obj) {
 		// Dispatches on the request code that the reply belongs to. A 4352 reply only redraws the
 		// status bar.
 		if(4352 == cmdReq)
 		{
 			ReflashStatusBar();
 		}
 		else if (4609 == cmdReq)
 		{
 			if (obj != null) {
 				try {
 					JSONObject jResault = (JSONObject) obj;
 					// errmsg is read before code, so a reply without errmsg falls into the catch
 					// and neither starts polling nor shows a toast.
 					String errmsg = jResault.getString("errmsg");
 					int code = jResault.getInt("code");
 					if (code == 0) {
 						// On success, polling starts and 4608 is asked at once so the first
 						// progress shows without delay.
 						StartTimer();
 						
 						getAsyncData(4608, m_Aircon.getID());
 					} else {
 						Toast.makeText(getApplicationContext(), errmsg,Toast.LENGTH_LONG).show();
 					}
 				} catch (JSONException e) {
 					System.out.println("Json parse error");
 					e.printStackTrace();
 				}
 				// The view is redrawn even after a failed or unparsable reply.
 				ReflashView();
 			}
 		}       
 		else if (4608 == cmdReq)
 		{
 			// Redraws from the current model before looking at the reply, whatever the reply
 			// contains.
 			ReflashView();
 			if (obj != null) {
 				try {
 					JSONObject jResault = (JSONObject) obj;
 					String errmsg = jResault.getString("errmsg");
 					// Replies whose errmsg contains this text are ignored. The poller keeps its
 					// current state, so the next tick simply tries again.
 					if (errmsg.contains("网络连接失败"))
 						return;
 					int code = jResault.getInt("code");
 					if (code == 0) {
 						DiagnosisInfo diagInfo = m_Aircon.getDiagInfo();
 						// A successful reply with step 0 ends the run. The panel is cleared,
 						// polling stops and errmsg is shown. Any other step keeps the poller
 						// going.
 						if (diagInfo.m_diagnosis_sub_sys == 0)
 						{
 							ResetUI();
 							StopTimer();
 							tv_diagnos_status.setText("");
 							bDialogShow = false;
 							simpleDialog("提示", errmsg);
 						}
 						else
 						{
 							StartTimer();
 						}
 					} else {
 						// A failing code ends the run the same way as step 0.
 						StopTimer();
 						ResetUI();
 						tv_diagnos_status.setText("");
 						bDialogShow = false;
 						simpleDialog("提示", errmsg);
 					}
 					
 				} catch (JSONException e) {
 					System.out.println("Json parse error");
 					e.printStackTrace();
 				}
 			}
 		}
 		else if (4611 == cmdReq && obj != null)
 		{
 			try {
 				
 				JSONObject response	 = (JSONObject) obj;
 				JSONObject o = (JSONObject) response.get("result");
 				Log.i("CloudDiagnosisiActivity", "请求取消云诊断返回："+o.toString());
 				// The code is kept in m_usertype, so a dialog built below knows which requests its
 				// buttons must send.
 				m_usertype = o.getInt("code");
 				switch (m_usertype) {
 				case 0: //允许取消
 					// Cancel allowed: 4610 is sent with no dialog.
 					getAsyncData(4610, m_Aircon.getID());
 					break;
 				case 1: //不允许取消 提示
 					String msg = o.getString("errmsg");
 					if (!m_lastMsg.equals(msg)) {
 						m_lastMsg = msg;
 						AlertDialog.Builder b = new AlertDialog.Builder(this);
 						b.setTitle("提示信息");
 						b.setMessage(o.getString("errmsg"));
 						b.setPositiveButton("确定",new DialogInterface.OnClickListener() {
 							@Override
 							public void onClick(DialogInterface dialog, int which) {
 								Log.d(getClass().getName(), "OK.");
 							}});
 						b.show();
 					}
 					break;
 				case 2: //用户确认是否取消
 					msg = o.getString("errmsg");
 					if (!m_lastMsg.equals(msg)) {
 						m_lastMsg = msg;
 						// Asks the user. CreateDialog's yes button then sends 4610 because
 						// m_usertype is now 2.
 						Dialog dg = CreateDialog(CloudDiagnosisActivity.this,
 								R.layout.customdialog, "提示确认", msg);
 						dg.show();
 					}
 					break;
 				case 3:
 					msg = o.getString("errmsg");
 					if (!m_lastMsg.equals(msg)) {
 						m_lastMsg = msg;
 						AlertDialog.Builder b = new AlertDialog.Builder(this);
 						b.setTitle("提示信息");
 						b.setMessage(o.getString("errmsg"));
 						b.setPositiveButton("确定",new DialogInterface.OnClickListener() {
 							@Override
 							public void onClick(DialogInterface dialog, int which) {
 								Log.d(getClass().getName(), "OK.");
 							}});
 						b.show();
 					}
 					break;
 				default:
 					// Unknown codes are only logged. m_usertype still holds them, so CreateDialog
 					// buttons do nothing for them.
 					Log.d("CloudDiagnosActivity", o.toString());
 					break;
 				}
 			} catch (JSONException e) {
 				e.printStackTrace();
 			}
 		}
 		else if (4610 == cmdReq){
 			
 			if (obj != null) {
 				try {
 					JSONObject jResault = (JSONObject) obj;
 					String errmsg = jResault.getString("errmsg");
 					int code = jResault.getInt("code");
 					if (code == 0) {
 						
 						// After a successful 4610 the poller stops and the panel resets. One more
 						// 4608 is then asked so the next reply redraws from the server's state.
 						StopTimer();
 						
 						ResetUI();
 						tv_diagnos_status.setText("");
 						
 						getAsyncData(4608, m_Aircon.getID());
 						
 					} else {
 						
 						Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
 					}
 					
 				} catch (JSONException e) {
 					System.out.println("Json parse error");
 					e.printStackTrace();
 				}
 			}
 		}
 	}
 	
 	/**
 	 * Returns an HTML fragment: the unit in blue with a colon, then the value in orange and four
 	 * non-breaking spaces. For ("Mode","Cool") Html.fromHtml renders "Mode:Cool" in two colours.
 	 * Both values go in unescaped, so any markup in them is interpreted.
 	 */
 	private String FormatStatus(String strUnit, String strValue)
 	{
 		String Unit = "<font color=\"#0788C4\">"+strUnit+":</font>";
 		String Value = "<font color=\"#EF6409\">"+strValue+"</font>&nbsp;&nbsp;&nbsp;&nbsp;";
 		return Unit + Value;
 	}

 	private void ReflashView() {
 		// With no selection, nothing is redrawn and the old name and panel stay as they were.
 		m_Aircon = APP.getCurrentSelectedAircon();
 		
 		if (m_Aircon != null) {
 			// The name is passed through APP.getSubString with 6 before display.
 			tvMachineName.setText(APP.getSubString(m_Aircon.getAirconName(), 6));
 			ReflashStatus();
 		}
 	}
 	
 	/**
 	 * Builds the four-part status line: work mode, sleep mode, diagnosis on/off and indoor
 	 * temperature. Its self-check branch also starts polling or resets the panel, so every call
 	 * from onResume, a 4352 reply or onMsgNotify can change diagnosis state.
 	 */
 	private void ReflashStatusBar()
 	{
 		// Shown when the mode source is unknown: a null running mode, or a cloud mode of -1.
 		String strwokrmode = "已关闭";
 		
 		if (m_Aircon != null) {
 			// When the cadapt status is 1, the mode comes from the cloud mode. Otherwise the
 			// running mode is converted to a string resource.
 			if (m_Aircon.getCadaptStatus() != 1) {
 				if (m_Aircon.getAirconMode() != null) {
 					strwokrmode = getString(CommResConvert.ConvRunningModeToRESID(m_Aircon.getAirconMode()));	
 				}
 			} else {
 				if (m_Aircon.getCloudMode() != -1){
 					strwokrmode = CommResConvert.ConvCloudModeToString(m_Aircon.getCloudMode());
 				}
 			}

 			String strsleeprmode;
 			if (m_Aircon.getSleepModeEnable() == 1)
 				strsleeprmode = getString(R.string.enable);
 			else
 				strsleeprmode = getString(R.string.disenable);
 			
 			String text1 = FormatStatus(getString(R.string.status_workmode_tag), strwokrmode);
 			String text2 = FormatStatus(getString(R.string.status_custom_tag), strsleeprmode);
 			String text3 ;
 			// Self-check 1 starts the poller. StartTimer ignores the call if one is already
 			// running.
 			if (m_Aircon.getSelfCheck() == 1){
 				StartTimer();
 				text3 = FormatStatus(getString(R.string.status_diagnosismode_tag),getString(R.string.status_diagnosis_on));
 			}
 			else
 			{
 				ResetUI();
 				text3 = FormatStatus(getString(R.string.status_diagnosismode_tag),getString(R.string.status_diagnosis_off));
 			}
 				
 			String text4 = FormatStatus(getString(R.string.status_indoorTmp_tag), m_Aircon.getIndoorTemperature() + "℃");
 			CharSequence statusContent = Html.fromHtml(text1 + text2 + text3 + text4);
 			
 			tvStatus.setText(statusContent);
 		}
 	}
 	
 	/**
 	 * Called only from ReflashView after its null check, so m_Aircon is non-null here. Steps 1 to
 	 * 4 mark earlier steps done (2), the current one scanning (1) and later ones waiting (0). For
 	 * step 3 at 40 this gives steps 1 and 2 done, step 3 scanning, step 4 waiting, and the bar and
 	 * label at 40%.
 	 */
 	private void ReflashStatus()
 	{
 		DiagnosisInfo diagInfo = m_Aircon.getDiagInfo();

 		// Diagnosis status 0 always clears the panel, whatever the DiagnosisInfo holds.
 		if (m_Aircon.getDiagnosisStatus() == 0)
 		{
 			ResetUI();
 			tv_diagnos_status.setText("");
 		}
 		else if (diagInfo == null)
 		{
 			// A null DiagnosisInfo leaves the panel untouched. The final clearing below is skipped
 			// too, because this branch returns.
 			return;
 		}
 		else
 		{

 		if (diagInfo.m_diagnosis_sub_sys == 0)
 		{
 			ResetUI();
 		}
 		else if (diagInfo.m_diagnosis_sub_sys == 1)
 		{
 			tv_waring.setText(getString(R.string.diagnosi_memo));
 			// While a step runs, the start button label changes to cancel. ResetUI changes it back
 			// to start.
 			tv_start.setText(R.string.diagnosi_cancel);
 			tv_percent.setText(diagInfo.m_diagnosis_sub_pro + "%");
 			
 			progress.setProgress(diagInfo.m_diagnosis_sub_pro);
 			progress.setSecondaryProgress(diagInfo.m_diagnosis_sub_pro);
 			
 			tv_diagnos_status.setText(
 					getString(R.string.diagnosi_status) +
 					getString(R.string.diagnosi_sys_wdcj));
 			
 			SetStatus(1, 1);
 			SetStatus(2, 0);
 			SetStatus(3, 0);
 			SetStatus(4, 0);
 			
 			// An error replaces the step text with "code:msg", for example "E1:msg".
 			if (diagInfo.m_is_error)
 			{
 				tv_diagnos_status.setText(diagInfo.m_diagnosis_code + ":" + diagInfo.m_diagnosis_msg);
 			}
 			
 		}
 		else if (diagInfo.m_diagnosis_sub_sys == 2)
 		{
 			tv_waring.setText(getString(R.string.diagnosi_memo));
 			tv_start.setText(R.string.diagnosi_cancel);
 			tv_percent.setText(diagInfo.m_diagnosis_sub_pro + "%");
 			progress.setProgress(diagInfo.m_diagnosis_sub_pro);
 			progress.setSecondaryProgress(diagInfo.m_diagnosis_sub_pro);
 			tv_diagnos_status.setText(
 					getString(R.string.diagnosi_status) +
 					getString(R.string.diagnosi_sys_kzxt));
 			SetStatus(1, 2);
 			SetStatus(2, 1);
 			SetStatus(3, 0);
 			SetStatus(4, 0);
 			if (diagInfo.m_is_error)
 			{
 				tv_diagnos_status.setText(diagInfo.m_diagnosis_code + ":" + diagInfo.m_diagnosis_msg);
 			}
 		}
 		else if (diagInfo.m_diagnosis_sub_sys == 3) {

 			tv_waring.setText(getString(R.string.diagnosi_memo));
 			tv_start.setText(R.string.diagnosi_cancel);
 			tv_percent.setText(diagInfo.m_diagnosis_sub_pro + "%");
 			progress.setProgress(diagInfo.m_diagnosis_sub_pro);
 			progress.setSecondaryProgress(diagInfo.m_diagnosis_sub_pro);
 			tv_diagnos_status.setText(
 					getString(R.string.diagnosi_status) +
 					getString(R.string.diagnosi_sys_dqxt));
 			SetStatus(1, 2);
 			SetStatus(2, 2);
 			SetStatus(3, 1);
 			SetStatus(4, 0);
 			
 			if (diagInfo.m_is_error)
 			{
 				tv_diagnos_status.setText(diagInfo.m_diagnosis_code + ":" + diagInfo.m_diagnosis_msg);
 			}
 		} 
 		else if (diagInfo.m_diagnosis_sub_sys == 4) 
 		{
 			tv_waring.setText(getString(R.string.diagnosi_memo));
 			tv_start.setText(R.string.diagnosi_cancel);
 			tv_percent.setText(diagInfo.m_diagnosis_sub_pro + "%");
 			progress.setProgress(diagInfo.m_diagnosis_sub_pro);
 			
 			progress.setSecondaryProgress(diagInfo.m_diagnosis_sub_pro);
 			
 			tv_diagnos_status.setText(
 					getString(R.string.diagnosi_status) +
 					getString(R.string.diagnosi_sys_zlxt));
 			
 			SetStatus(1, 2);
 			SetStatus(2, 2);
 			SetStatus(3, 2);
 			// Only 100% on step 4 marks the whole run finished. Polling then stops, so the
 			// finished screen is not overwritten by later ticks.
 			if (diagInfo.m_diagnosis_sub_pro == 100)
 			{
 				SetStatus(4, 2);			
 	 			tv_start.setText(R.string.diagnosi_finish);
 	 			StopTimer();
 			}
 			else
 				SetStatus(4, 1);	
 			
 			if (diagInfo.m_is_error)
 			{
 				tv_diagnos_status.setText(diagInfo.m_diagnosis_code + ":" + diagInfo.m_diagnosis_msg);
 			}

 		}
 		else if (diagInfo.m_diagnosis_sub_sys == -1) {
 			// Step -1 marks all four steps done, stops polling and shows the return message.
 			SetStatus(1, 2);
 			SetStatus(2, 2);
 			SetStatus(3, 2);
 			SetStatus(4, 2);
 			StopTimer();
 			
 			tv_diagnos_status.setText(diagInfo.m_ret_msg);

 			Toast.makeText(getApplicationContext(), "-1-1-1-1", Toast.LENGTH_LONG).show();
 		}
 		}

 		// A step at 0% clears the status text last, overriding any step or error text set above.
 		if ((diagInfo == null) || (diagInfo.m_diagnosis_sub_pro == 0) ) {
 			tv_diagnos_status.setText("");
 		}
 	}

 	private void FindUI()
 	{
 		// Already bound: the lookups and the reset are skipped.
 		if (tv_waring != null) return;
 		
 		tv_waring = (TextView)findViewById(R.id.tv_waring);
 		tv_start = (TextView)findViewById(R.id.tv_start);
 		tv_percent =  (TextView)findViewById(R.id.tv_percent);
 		progress =  (ProgressBar)findViewById(R.id.progress);
 		tv_diagnos_status = (TextView)findViewById(R.id.tv_diagnos_status);
 		
 		lay_wdcj = (LinearLayout)findViewById(R.id.lay_wdcj);
 		lay_kzxt = (LinearLayout)findViewById(R.id.lay_kzxt);
 		lay_dqxt = (LinearLayout)findViewById(R.id.lay_dqxt);
 		lay_zlxt = (LinearLayout)findViewById(R.id.lay_zlxt);
  		
 		tv_status_wdcj = (TextView)findViewById(R.id.tv_status_wdcj);
 		tv_status_kzxt = (TextView)findViewById(R.id.tv_status_kzxt);
 		tv_status_dqxt = (TextView)findViewById(R.id.tv_status_dqxt);
 		tv_status_zlxt = (TextView)findViewById(R.id.tv_status_zlxt);
  		
 		progress_wdcj = (ProgressBar)findViewById(R.id.progress_wdcj);
 		progress_kzxt = (ProgressBar)findViewById(R.id.progress_kzxt);
 		progress_dqxt = (ProgressBar)findViewById(R.id.progress_dqxt);
 		progress_zlxt = (ProgressBar)findViewById(R.id.progress_zlxt);
 		
 		ResetUI();
 	}
 	
 	/**
 	 * Puts the panel in its idle state. It needs FindUI to have run, because tv_start, progress
 	 * and the step views are used without null checks.
 	 */
 	private void ResetUI()
 	{
 		tv_waring = (TextView)findViewById(R.id.tv_waring);
 		tv_waring.setText("");
 		tv_start.setText(R.string.diagnosi_start);
 		tv_percent.setText("0%");
 		// The maximum is 100, so the step percentage from DiagnosisInfo maps directly onto the
 		// bar.
 		progress.setMax(100);
 		progress.setIndeterminate(false);
 		progress.setProgress(0);
 		progress.setSecondaryProgress(0);
 		SetStatus(1, 0);
 		SetStatus(2, 0);
 		SetStatus(3, 0);
 		SetStatus(4, 0);
 	}
 	
 	
 	/**
 	 * sys 1 to 4 picks a step panel. stat 0 shows it waiting in gray, 1 scanning with its spinner
 	 * visible, and 2 done in green. Any other value changes nothing, and the method always returns
 	 * true.
 	 */
 	private boolean SetStatus(int sys, int stat)
 	{
 		
 		switch(sys)
 		{
 		case 1:
 			if (stat == 0)
 			{
 				lay_wdcj.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_g));
 				tv_status_wdcj.setText(getString(R.string.diagnosi_wait));
 				tv_status_wdcj.setTextColor(getResources().getColor(R.color.diagnosi_wait_gray));
 				progress_wdcj.setVisibility(View.GONE);
 			}
 			else if (stat == 1)
 			{
 				lay_wdcj.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_b));
 				tv_status_wdcj.setText(getString(R.string.diagnosi_scaning));
 				tv_status_wdcj.setTextColor(getResources().getColor(R.color.diagnosi_scaning_gray));
 				progress_wdcj.setVisibility(View.VISIBLE);
 			}
 			else if (stat == 2)
 			{
 				lay_wdcj.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_ok));
 				tv_status_wdcj.setText(getString(R.string.diagnosi_finish_ok));
 				tv_status_wdcj.setTextColor(getResources().getColor(R.color.diagnosi_finish_ok_green));
 				progress_wdcj.setVisibility(View.GONE);
 			}			
 			break;
 		case 2://控制系统
 			if (stat == 0)
 			{
 				lay_kzxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_g));
 				tv_status_kzxt.setText(getString(R.string.diagnosi_wait));
 				tv_status_kzxt.setTextColor(getResources().getColor(R.color.diagnosi_wait_gray));
 				progress_kzxt.setVisibility(View.GONE);
 			}
 			else if (stat == 1)
 			{
 				lay_kzxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_b));
 				tv_status_kzxt.setText(getString(R.string.diagnosi_scaning));
 				tv_status_kzxt.setTextColor(getResources().getColor(R.color.diagnosi_scaning_gray));
 				progress_kzxt.setVisibility(View.VISIBLE);
 			}
 			else if (stat == 2)
 			{
 				lay_kzxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_ok));
 				tv_status_kzxt.setText(getString(R.string.diagnosi_finish_ok));
 				tv_status_kzxt.setTextColor(getResources().getColor(R.color.diagnosi_finish_ok_green));
 				progress_kzxt.setVisibility(View.GONE);
 			}	
 			break;
 		case 3://电气系统
 			if (stat == 0)
 			{
 				lay_dqxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_g));
	 			tv_status_dqxt.setText(getString(R.string.diagnosi_wait));
	 			tv_status_dqxt.setTextColor(getResources().getColor(R.color.diagnosi_wait_gray));
 				progress_dqxt.setVisibility(View.GONE);
 			}
 			else if (stat == 1)
 			{
 				lay_dqxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_b));
  				tv_status_dqxt.setText(getString(R.string.diagnosi_scaning));
	 			tv_status_dqxt.setTextColor(getResources().getColor(R.color.diagnosi_scaning_gray));
 				progress_dqxt.setVisibility(View.VISIBLE);
 			}
 			else if (stat == 2)
 			{
 				lay_dqxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_ok));
	 			tv_status_dqxt.setText(getString(R.string.diagnosi_finish_ok));
	 			tv_status_dqxt.setTextColor(getResources().getColor(R.color.diagnosi_finish_ok_green));
 				progress_dqxt.setVisibility(View.GONE);
 			}
 			break;
 		case 4://制冷系统
 			if (stat == 0)
 			{
 				lay_zlxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_g));
	 			tv_status_zlxt.setText(getString(R.string.diagnosi_wait));
	 			tv_status_zlxt.setTextColor(getResources().getColor(R.color.diagnosi_wait_gray));
 				progress_zlxt.setVisibility(View.GONE);
 			}
 			else if (stat == 1)
 			{
 				lay_zlxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_b));
  				tv_status_zlxt.setText(getString(R.string.diagnosi_scaning));
	 			tv_status_zlxt.setTextColor(getResources().getColor(R.color.diagnosi_scaning_gray));
 				progress_zlxt.setVisibility(View.VISIBLE);
 			}
 			else if (stat == 2)
 			{
 				lay_zlxt.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_yzd_ok));
	 			tv_status_zlxt.setText(getString(R.string.diagnosi_finish_ok));
	 			tv_status_zlxt.setTextColor(getResources().getColor(R.color.diagnosi_finish_ok_green));
 				progress_zlxt.setVisibility(View.GONE);
 			}
 			break;
 			default:
 				break;
 		}
 		return true;
 	}
 	
 	public Dialog createExitDialog() {
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		// The self-check value is read here for the text and again at click time for the request,
 		// so a refresh in between can make them differ.
 		if (m_Aircon.getSelfCheck() == 0) {
 			builder.setMessage("确认执行诊断?");
 		} else {
 			builder.setMessage("确认取消诊断?");
 		}
 		// Not cancelable, so only the two buttons close the dialog.
 		builder.setCancelable(false)
 				.setPositiveButton("是",
 						new DialogInterface.OnClickListener() {
 							public void onClick(
 									DialogInterface dialog,
 									int id) {
 								// Self-check 0 sends 4609. Any other value sends 4611, whose reply
 								// is handled in processData.
 								if (m_Aircon.getSelfCheck() == 0) {

 									@SuppressWarnings("unused")
									Map<String, Integer> parms  = new HashMap<String, Integer>();
 									getAsyncData(4609, m_Aircon.getID());
 								} else {
 									
 									@SuppressWarnings("unused")
									Map<String, Integer> parms  = new HashMap<String, Integer>();
 									getAsyncData(4611, m_Aircon.getID());
 								}
 							}
 						}).setNegativeButton("否",
 						new DialogInterface.OnClickListener() {
 							public void onClick(
 									DialogInterface dialog,
 									int id) {
 								dialog.cancel();
 							}
 						});
 		return builder.create();
 	}

 	/**
 	 * Checks the operation with APP.CheckOP for OpType 111 before asking for confirmation. A
 	 * refused check shows its errmsg instead, and nothing is sent.
 	 */
 	public void onControlClick(View v)
 	{
		m_Aircon = APP.getCurrentSelectedAircon();
		if (m_Aircon == null) {
			Toast.makeText(getApplicationContext(), "请选择空调", Toast.LENGTH_LONG).show();
		} else {
			OPRule ruleReq = new OPRule();
			ruleReq.OpType = 111;
			OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
			if (ruleRet.bOperable == false)	{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("诊断失败");
				builder.setPositiveButton("确定", null);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(ruleRet.errmsg);
				builder.show();
			} else {
				createExitDialog().show();
			}
		}
 	}

 	@Override
 	protected void onStop() {
 		super.onStop();
 		// Cleared while the screen is hidden. onResume sets it again, but the message notifier
 		// stays registered until onDestroy.
 		APP.diagnosisContext = null;
 		Log.d("CloudDiagnosisActivity", "onStop");
 	}
 	
 	@Override
 	protected void onDestroy() {
 		super.onDestroy();
 		// Stops the poller and removes both hooks on APP, so later pushes no longer reach this
 		// screen.
 		StopTimer();
 		APP.diagnosisContext = null;
 		APP.setMsgNotify(null);
 		Log.d("CloudDiagnosisActivity", "onDestroy");
 	}

	@Override
	public void onMsgNotify(int msgno, Object msg) {
		m_Aircon = APP.getCurrentSelectedAircon();
		ReflashView();
 		ReflashStatusBar();
	}
}
