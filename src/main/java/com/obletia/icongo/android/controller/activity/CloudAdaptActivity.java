/*
 * Drives the cloud adapt screen for the air conditioner currently chosen in APP, drawing its power
 * state, set temperature, status line, cloud mode buttons and function buttons from one
 * CloudAircon. onCreate binds the views and draws once; onResume registers the activity with
 * APP.setMsgNotify, and later onMsgNotify calls re-read the aircon and redraw through ReflashView.
 * Button handlers check APP.CheckOP where needed, send numbered requests through getAsyncData, and
 * often change a button background at once, before any reply. processData receives replies, and
 * only the weather reply changes the screen. A cloud mode click sets IsSynchronized and starts a
 * SynchronizationTask, so notifications skip redrawing for five seconds.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.bll.IMsgNotify;
import com.obletia.icongo.android.model.util.AirHandlingMode;
import com.obletia.icongo.android.model.util.CommResConvert;
import com.obletia.icongo.android.model.util.OPRule;
import com.obletia.icongo.android.model.util.RunningMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every drawn value comes from m_Aircon, and ReflashView is the single place that redraws
 * everything from it, so handlers that refuse an action call it to undo the highlight they drew.
 */
public class CloudAdaptActivity extends BaseActivity implements IMsgNotify {
	/**
	 * Reloaded from APP.getCurrentSelectedAircon in onCreate, onResume, onActivityResult and
	 * onMsgNotify; null means no aircon is chosen, and every click handler checks for that before
	 * use.
	 */
	private CloudAircon m_Aircon = null;
	int m_nMachineIndex = 0;
	TextView tvMachineName = null;
	TextView tvStatus = null;
	ImageButton imgbtnOnOff = null;
	ImageButton imgbtnTiming = null;
	ImageButton imgbtnWinSpeed = null;
	ImageButton imgbtnWinType = null;
	ImageButton imgbtnTmpMinus = null;
	ImageButton imgbtnTmpAdd = null;
	TextView tv_func_sleep = null;
	TextView tv_func_eh = null;
	/**
	 * Order matters: index 0 is refrigeration, 1 heating and 2 dehumidification, and
	 * onFuncGroup1Click turns the clicked index into the workMode it sends.
	 */
	ArrayList<TextView> arrFunc1 = new ArrayList<TextView>();
	ArrayList<TextView> arrFunc2 = new ArrayList<TextView>();
	SharedPreferences sp = null;
	ImageView imgv_title_weather = null;
	TextView tv_weather_tmp_Now = null;
	TextView tv_weather_tmp_Range = null;
	int cadapt_workmode = 0;
	LinearLayout lay_temp1;
	LinearLayout lay_temp2;
	/**
	 * Looked up by the same id as imgbtnWinSpeed, so both fields hold the same button.
	 */
	private ImageButton imgbtn_windspeed_ctrl;
	/**
	 * True for the five seconds after the last cloud mode request. While it is set, onMsgNotify
	 * skips redrawing, so the highlight just chosen is not replaced by older state. The
	 * SynchronizationTask of the last request clears it.
	 */
	volatile boolean IsSynchronized = false;
	/**
	 * The task started by the latest cloud mode click; a task clears IsSynchronized only if it is
	 * still this one. Example: clicks at 0 s and 3 s; the first task wakes at 5 s, sees a newer
	 * task and leaves the flag set until 8 s.
	 */
	volatile SynchronizationTask m_lastSync = null;

	@Override
	public void processData(int cmdReq, Object obj) {
		// Code 5888 is the weather reply: a non-null result redraws weather from APP.getWeather,
		// and null shows a failure toast. The power and aircon load codes only log.
		if (5888 == cmdReq) {
			if (obj != null) {
				InitWeather();
			} else {
				Toast.makeText(getApplicationContext(), "获取天气信息失败", Toast.LENGTH_SHORT).show();
			}
		} else if (4352 == cmdReq
				|| 4355 == cmdReq || 4356 == cmdReq) {
			Log.d("reflash", "update");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("CloudAdaptActivity", "onCreate");
		setContentView(R.layout.cloud_adapt_auto);
		m_Aircon = APP.getCurrentSelectedAircon();
		lay_temp1 = (LinearLayout) findViewById(R.id.lay_temperature_1);
		lay_temp2 = (LinearLayout) findViewById(R.id.lay_temperature_2);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		arrFunc1.add((TextView) findViewById(R.id.ca_refrigeration));
		arrFunc1.add((TextView) findViewById(R.id.ca_heating));
		arrFunc1.add((TextView) findViewById(R.id.ca_dehumidification));

		arrFunc2.add((TextView) findViewById(R.id.ca_qiangli));
		tv_func_sleep = (TextView) findViewById(R.id.tv_func_sleep);
		tv_func_eh = (TextView) findViewById(R.id.tv_func_eh);

		imgbtn_windspeed_ctrl = (ImageButton) findViewById(R.id.imgbtn_windspeed_ctrl);
		imgv_title_weather = (ImageView) findViewById(R.id.imgv_title_weather);
		tv_weather_tmp_Now = (TextView) findViewById(R.id.tv_weather_tmp_Now);
		tv_weather_tmp_Range = (TextView) findViewById(R.id.tv_weather_tmp_Range);
		tvMachineName = (TextView) findViewById(R.id.tv_machine_name);

		imgbtnOnOff = (ImageButton) findViewById(R.id.imgbtn_machin_on_off);
		// Swaps in the pressed image on down and the normal image on up, picked by status 1, 0 or
		// 2. Any other status leaves the image unchanged.
		imgbtnOnOff.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (null == m_Aircon) {
						Toast.makeText(getApplicationContext(), "还未选择空调",
								Toast.LENGTH_LONG).show();
					} else {
						if (m_Aircon.getStatus() == 1) {
							((ImageButton) v).setImageDrawable(getResources()
									.getDrawable(R.drawable.machine_on_pressed));
						} else if (m_Aircon.getStatus() == 0) {
							((ImageButton) v).setImageDrawable(getResources()
									.getDrawable(R.drawable.machine_off_pressed));
						} else if (m_Aircon.getStatus() == 2) {
							((ImageButton) v).setImageDrawable(getResources()
									.getDrawable(R.drawable.disconnected));
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (null == m_Aircon) {
						Toast.makeText(getApplicationContext(), "还未选择空调",
								Toast.LENGTH_LONG).show();
					} else {
						if (m_Aircon.getStatus() == 1) {
							((ImageButton) v).setImageDrawable(getResources()
									.getDrawable(R.drawable.machine_on_normal));
						} else if (m_Aircon.getStatus() == 0) {
							((ImageButton) v).setImageDrawable(getResources()
									.getDrawable(R.drawable.machine_off_normal));
						} else if (m_Aircon.getStatus() == 2) {
							((ImageButton) v).setImageDrawable(getResources()
									.getDrawable(R.drawable.disconnected));
						}
					}
				}
				// Returning false leaves the event unconsumed, so the button still runs its own
				// click handling, such as onMachineOnOffClick.
				return false;
			}
		});

		imgbtnTiming = (ImageButton) findViewById(R.id.imgbtn_timing_ctrl);
		imgbtnTiming.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.dingshi_pressed));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(R.drawable.dingshi_normal));
				}
				return false;
			}
		});
		this.IniImgBtnPress(imgbtnTiming, R.drawable.dingshi_pressed,
				R.drawable.dingshi_normal);

		imgbtnWinSpeed = (ImageButton) findViewById(R.id.imgbtn_windspeed_ctrl);
		IniImgBtnPress(imgbtnWinSpeed, R.drawable.fengsu_pressed,
				R.drawable.fengsu_normal);

		imgbtnWinType = (ImageButton) findViewById(R.id.imgbtn_windtype_ctrl);
		IniImgBtnPress(imgbtnWinType, R.drawable.baifeng_pressed,
				R.drawable.baifeng_normal);

		// Draws from the aircon read above; onResume redraws again after registering for
		// notifications.
		ReflashView();
		InitWeather();
	}

	/**
	 * Does nothing until APP holds a weather object. A nonzero result.code shows result.errmsg,
	 * and code 0 fills the views from the first entry of content.
	 */
	private void InitWeather() {
		if (APP.getWeather() != null) {
			try {
				JSONObject jsonRet = APP.getWeather();
				JSONObject jsonObj = jsonRet.getJSONObject("result");
				int code = jsonObj.getInt("code");
				if (code != 0) {
					String msg = jsonObj.getString("errmsg");
					Toast.makeText(getApplicationContext(), msg,
							Toast.LENGTH_SHORT).show();
				} else {
					JSONArray jsonWeathers = jsonRet.getJSONArray("content");
					if (jsonWeathers.length() != 0) {
						// Only the first entry is shown. An empty array leaves the previous
						// weather on screen.
						JSONObject j_weather0 = (JSONObject) jsonWeathers.opt(0);
						tv_weather_tmp_Now.setText(j_weather0.getString("temp")
								+ "℃");
						tv_weather_tmp_Range.setText(j_weather0.getString("tempLow")
								+ "/" + j_weather0.getString("tempHigh") + "℃");
						imgv_title_weather.setImageBitmap(APP
								.getImageFromAssetsFile("weather/"
										+ j_weather0.getString("imge")));
					}
				}
			} catch (JSONException ex) {
				System.out.println("Json parse error");
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void setTempView(int temp) {
		// Splits the temperature into tens and units digit images. Example: 26 gives 2 and 6; 105
		// gives 10, which getNumRes draws as 0.
		int n_hight = temp / 10;
		int n_low = temp % 10;
		lay_temp1.setBackgroundDrawable(this.getNumRes(n_hight));
		lay_temp2.setBackgroundDrawable(this.getNumRes(n_low));
	}

	private Drawable getNumRes(int n) {
		Drawable drawable;
		// Maps a digit from 0 to 9 to its image. Any other value, negatives included, falls back
		// to the zero image.
		switch (n) {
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

	private boolean IniImgBtnPress(final ImageButton imgBtn,
			final int draIDPressed, final int draIDNormal) {
		// The button can hold only one touch listener, so this replaces any earlier one. Returning
		// false keeps the layout's click handler working.
		imgBtn.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(draIDPressed));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageButton) v).setImageDrawable(getResources()
							.getDrawable(draIDNormal));
				}
				return false;
			}
		});
		// Always returns true; callers ignore the result.
		return true;
	}

	/**
	 * 描述：更新顶部状态条信息.
	 */
	private void ReflashTopBarStatus() {
		String strwokrmode = "已关闭";

		// When cloud adapt status is 1, the label comes from the cloud mode (-1 keeps the closed
		// text). Otherwise it comes from the running mode, and a null mode also keeps the closed
		// text.
		if (m_Aircon.getCadaptStatus() != 1) {
			if (m_Aircon.getAirconMode() != null) {
				strwokrmode = getString(CommResConvert
						.ConvRunningModeToRESID(m_Aircon.getAirconMode()));
			}
		} else {
			// 从内存中读取cloud adapte值。
			if (m_Aircon.getCloudMode() != -1) {
				strwokrmode = CommResConvert.ConvCloudModeToString(m_Aircon
						.getCloudMode());
			}
		}

		String strsleeprmode;
		if (m_Aircon.getSleepModeEnable() == 1) {
			strsleeprmode = getString(R.string.enable);
		} else {
			strsleeprmode = getString(R.string.disenable);
		}

		String text1 = FormatStatus(getString(R.string.status_workmode_tag),
				strwokrmode);
		String text2 = FormatStatus(getString(R.string.status_custom_tag),
				strsleeprmode);
		String text3;
		if (m_Aircon.getSelfCheck() == 1) {
			text3 = FormatStatus(getString(R.string.status_diagnosismode_tag),
					getString(R.string.status_diagnosis_on));
		} else {
			text3 = FormatStatus(getString(R.string.status_diagnosismode_tag),
					getString(R.string.status_diagnosis_off));
		}
		String text4 = FormatStatus(getString(R.string.status_indoorTmp_tag),
				m_Aircon.getIndoorTemperature() + "℃");

		// The four FormatStatus pieces are concatenated and rendered as HTML, so their font
		// colours and spacing show in the one TextView.
		CharSequence statusContent = Html.fromHtml(text1 + text2 + text3 + text4);
		tvStatus.setText(statusContent);

		if (m_Aircon.getEh().equals("-1")) {
			tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_disable);
		} else if (m_Aircon.getEh().equals("1")) {
			// 从内存中读取电辅热值。
			tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
		} else if (m_Aircon.getEh().equals("0")) {
			// 从内存中读取电辅热值。
			tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_selected);
		}

		RunningMode rMode = m_Aircon.getAirconMode();
		// The electric heating button is usable only in HEATING: "-1" shows it disabled, "1" not
		// selected and "0" selected. Every other mode shows it disabled.
		if (rMode != null && rMode == RunningMode.HEATING) {
			// 从内存中读取电辅热值。
			if (m_Aircon.getEh().equals("-1")) {
				tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_disable);
			} else if (m_Aircon.getEh().equals("1")) {
				// 从内存中读取电辅热值。
				tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
			} else if (m_Aircon.getEh().equals("0")) {
				// 从内存中读取电辅热值。
				tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_selected);
			}
		} else {
			tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_disable);
		}

		// The sleep button is disabled unless the mode is HEATING or REFRIGERATION, brute force is
		// off and no cloud mode 0 to 2 is active. It shows selected only when sleep is enabled
		// with selection "4". A null mode shows not selected.
		if (rMode == null) {
			tv_func_sleep.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
		} else if (rMode == RunningMode.HEATING
				|| rMode == RunningMode.REFRIGERATION) {
			AirHandlingMode hMode = m_Aircon.getAirHandlingMode();

			if (hMode != AirHandlingMode.BRUTE_FORCE) {
				int iCloudAdapt = m_Aircon.getCadaptStatus();
				int cloudmode = m_Aircon.getCloudMode();
				if (iCloudAdapt == 1
						&& (cloudmode == 0 || cloudmode == 1 || cloudmode == 2)) {
					tv_func_sleep
							.setBackgroundResource(R.drawable.func_btn_g2_disable);
				} else {
					if (m_Aircon.getSleepModeEnable() == 1
							&& m_Aircon.getSleepModelSelected().equals("4")) {
						// 4代表的是自定义模式
						tv_func_sleep
								.setBackgroundResource(R.drawable.func_btn_g2_selected);
					} else {
						tv_func_sleep
								.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
					}
				}
			} else {
				tv_func_sleep
						.setBackgroundResource(R.drawable.func_btn_g2_disable);
			}
		} else {
			tv_func_sleep.setBackgroundResource(R.drawable.func_btn_g2_disable);
		}

	}

	/**
	 * 描述：格式化状态栏字体.
	 */
	private String FormatStatus(String strUnit, String strValue) {
		// Returns an HTML fragment: the tag plus a colon in one colour, the value in another, then
		// four non-breaking spaces to separate it from the next item.
		String Unit = "<font color=\"#0788C4\">" + strUnit + ":" + "</font>";
		String Value = "<font color=\"#EF6409\">" + strValue + "</font>"
				+ "&nbsp;&nbsp;&nbsp;&nbsp;";
		return Unit + Value;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on result code 65537, the code onAirCondSelectClick also uses. It reloads the
		// chosen aircon, shows its name through APP.getSubString with 6, and requests its data
		// with code 4352.
		if (65537 == resultCode) {
			m_Aircon = APP.getCurrentSelectedAircon();
			if (m_Aircon != null) {
				tvMachineName.setText(APP.getSubString(m_Aircon.getAirconName(),
						6));
				getAsyncData(4352,
						m_Aircon.getID());
			}
		}
	}

	// --------按钮响应--------
	// 空调选择点击
	public void onAirCondSelectClick(View v) {
		Intent intent = new Intent(this, AirconditionsSelActivity.class);
		startActivityForResult(intent, 65537);
	}

	// 返回
	public void onTopBarReturnClick(View v) {
		this.finish();
	}

	// 天气弹框
	public void onTopBarWeatherClick(View v) {
		Intent intent = new Intent(this, WeatherPopDialog.class);
		startActivity(intent);
	}

	// 空调开关机
	public void onMachineOnOffClick(View v) {
		if (null == m_Aircon) {
			Toast.makeText(getApplicationContext(), "请选择空调", Toast.LENGTH_LONG)
					.show();
		} else {
			// Any status other than 1, disconnected (2) included, is treated as off: operation 100
			// is checked and request 4355 is sent. Status 1 checks operation 101 and sends 4356.
			if (m_Aircon.getStatus() != 1) {
				OPRule ruleReq = new OPRule();
				ruleReq.OpType = 100;
				OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
				if (!ruleRet.bOperable) {
					Toast.makeText(getApplicationContext(), ruleRet.errmsg,
							Toast.LENGTH_SHORT).show();
				} else {
					getAsyncData(4355, m_Aircon.getID());
				}
			} else {
				OPRule ruleReq = new OPRule();
				ruleReq.OpType = 101;
				OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
				if (!ruleRet.bOperable) {
					Toast.makeText(getApplicationContext(), ruleRet.errmsg,
							Toast.LENGTH_SHORT).show();
				} else {
					getAsyncData(4356, m_Aircon.getID());
				}
			}
		}
	}

	// 定时设置
	public void onTimingClick(View v) {
		if (null != m_Aircon) {
			Intent intent = new Intent(this, TimingActivity.class);
			startActivity(intent);
		}
	}

	// 风速设置
	public void onWindSpeedClick(View v) {
		if (null != m_Aircon) {
			AirHandlingMode hMode = m_Aircon.getAirHandlingMode();
			// Wind speed cannot be changed under brute force, so the dialog opens only in other
			// handling modes.
			if (hMode == AirHandlingMode.BRUTE_FORCE) {
				Toast.makeText(getApplicationContext(),
						"在强力模式下不能调节风速", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, WindSpeedDialog.class);
				startActivity(intent);
			}
		}
	}

	// 摇头设置
	public void onWindDirectClick(View v) {
		if (null != m_Aircon) {
			Intent intent = new Intent(this, WindDirectDialog.class);
			startActivity(intent);
		}
	}

	public void OnFrant() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("CloudAdaptActivity", "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("CloudAdaptActivity", "onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers before reloading and redrawing, so notifications arriving after this point
		// redraw this screen. onDestroy clears the registration.
		APP.setMsgNotify(this);
		m_Aircon = APP.getCurrentSelectedAircon();
		this.ReflashView();
		Log.v("CloudAdaptActivity", "onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		APP.setMsgNotify(null);
		Log.v("CloudAdaptActivity", "onDestroy");
	}

	private void ReflashView() {
		imgbtnOnOff = (ImageButton) findViewById(R.id.imgbtn_machin_on_off);
		if (null != m_Aircon) {
			tvMachineName.setText(APP.getSubString(m_Aircon.getAirconName(), 6));
			// 显示空调状态
			if (m_Aircon.getStatus() == 1) {
				if (m_Aircon.getTmLock() == 1) {
					imgbtnOnOff.setImageDrawable(getResources().getDrawable(
							R.drawable.locked));
				} else {
					imgbtnOnOff.setImageDrawable(getResources().getDrawable(
							R.drawable.machine_on_normal));
				}
			} else if (m_Aircon.getStatus() == 0) {
				if (m_Aircon.getLock() == 1) {
					imgbtnOnOff.setImageDrawable(getResources().getDrawable(
							R.drawable.locked));
				} else {
					imgbtnOnOff.setImageDrawable(getResources().getDrawable(
							R.drawable.machine_off_normal));
				}
			} else if (m_Aircon.getStatus() == 2) {
				imgbtnOnOff.setImageDrawable(getResources().getDrawable(
						R.drawable.disconnected));
			}

			this.ReflashTopBarStatus();
			this.setTempView(m_Aircon.getAcTemp());

			// Off or disconnected: every function button is cleared and the method returns before
			// the cloud mode highlight and CheckQiangli run.
			if (m_Aircon.getStatus() == 0 || m_Aircon.getStatus() == 2) {
				for (int i = 0; i < arrFunc1.size(); i++) {
					TextView tv = arrFunc1.get(i);
					tv.setBackgroundResource(R.drawable.func_btn_not_selected);
				}
				for (int i = 0; i < arrFunc2.size(); i++) {
					TextView tv = arrFunc2.get(i);
					tv.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
				}

				this.ReflashTopBarStatus();
				return;
			}

			int iCloudAdapt = m_Aircon.getCadaptStatus();
			// Cloud mode 0 highlights dehumidification, 1 refrigeration and 2 heating, the reverse
			// of the workMode mapping in onFuncGroup1Click. Any other mode, or any cadapt status
			// other than 0 or 1, leaves the highlights as they were.
			if (iCloudAdapt == 1) {
				TextView tvPressed = null;
				int cloudmode = m_Aircon.getCloudMode();

				switch (cloudmode) {
				case 0:
					tvPressed = (TextView) findViewById(R.id.ca_dehumidification);
					break;
				case 1:
					tvPressed = (TextView) findViewById(R.id.ca_refrigeration);
					break;
				case 2:
					tvPressed = (TextView) findViewById(R.id.ca_heating);
					break;
				default:
					break;
				}

				if (tvPressed != null) {
					for (int i = 0; i < arrFunc1.size(); i++) {
						TextView tv = arrFunc1.get(i);
						if (tv == tvPressed) {
							tv.setBackgroundResource(R.drawable.func_btn_selected);
						} else {
							tv.setBackgroundResource(R.drawable.func_btn_not_selected);
						}
					}
				}
			} else if (iCloudAdapt == 0) {
				for (int i = 0; i < arrFunc1.size(); i++) {
					TextView tv = arrFunc1.get(i);{
						 tv.setBackgroundResource(R.drawable.func_btn_not_selected);
					}
				}
			}

			this.CheckQiangli(); // 与云定制开机或与睡眠模式冲突
		}
	}

	/**
	 * Needs a non-null m_Aircon; ReflashView calls it only after its null check.
	 */
	private void CheckQiangli() {
		TextView tv = (TextView) findViewById(R.id.ca_qiangli);

		AirHandlingMode hMode = m_Aircon.getAirHandlingMode();
		RunningMode rMode = m_Aircon.getAirconMode();
		// The brute force button is disabled in these three modes. A null mode takes the else
		// branch.
		if (rMode == RunningMode.AUTOMATIC || rMode == RunningMode.BLOWING_IN
				|| rMode == RunningMode.DEHUMIDIFICATION) {
			tv.setBackgroundResource(R.drawable.func_btn_g2_disable);
		} else {
			// Sleep enabled disables brute force. Otherwise the button shows selected exactly when
			// the handling mode is BRUTE_FORCE. Each branch here also re-binds the wind speed
			// touch images and resets its icon to normal.
			if (m_Aircon.getSleepModeEnable() == 1) {
				tv.setBackgroundResource(R.drawable.func_btn_g2_disable);
				this.IniImgBtnPress(imgbtnWinSpeed, R.drawable.fengsu_pressed,
						R.drawable.fengsu_normal);
				imgbtn_windspeed_ctrl.setImageDrawable(getResources()
						.getDrawable(R.drawable.fengsu_normal));
			} else {

				if (hMode == AirHandlingMode.BRUTE_FORCE) {
					tv.setBackgroundResource(R.drawable.func_btn_g2_selected);
					this.IniImgBtnPress(imgbtnWinSpeed, R.drawable.fengsu_pressed,
							R.drawable.fengsu_normal);
					imgbtn_windspeed_ctrl.setImageDrawable(getResources()
							.getDrawable(R.drawable.fengsu_normal));
				} else {
					tv.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
					this.IniImgBtnPress(imgbtnWinSpeed, R.drawable.fengsu_pressed,
							R.drawable.fengsu_normal);
					imgbtn_windspeed_ctrl.setImageDrawable(getResources()
							.getDrawable(R.drawable.fengsu_normal));
				}

			}
		}
	}

	/**
	 * Sets only the brute force button's look; it sends nothing and does not change m_Aircon.
	 */
	private void EnableQiangli(boolean enable) {
		TextView tv = (TextView) findViewById(R.id.ca_qiangli);
		if (enable) {
			tv.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
		} else {
			tv.setBackgroundResource(R.drawable.func_btn_g2_disable);
		}
	}

	public void onFuncGroup1Click(View v) {
		if (null == m_Aircon) {
			Toast.makeText(getApplicationContext(), "请选择空调", Toast.LENGTH_LONG)
					.show();
		} else {
			// 判断操作条件
			OPRule ruleReq = new OPRule();
			ruleReq.OpType = 110;
			OPRule ruleRet = APP.CheckOP(ruleReq, m_Aircon);
			if (!ruleRet.bOperable) {
				Toast.makeText(getApplicationContext(), ruleRet.errmsg,
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				// Set before the highlight is drawn and the request sent, so a notification
				// arriving in between cannot redraw the old cloud mode over the new choice.
				IsSynchronized=true;
			}
			int nIndex = 0;
			// If v is not in arrFunc1, nIndex stays 0 and workMode 1 is sent.
			TextView tvPressed = (TextView) v;
			for (int i = 0; i < arrFunc1.size(); i++) {
				TextView tv = arrFunc1.get(i);
				if (tv == tvPressed) {
					tv.setBackgroundResource(R.drawable.func_btn_selected);
					nIndex = i;
				} else {
					tv.setBackgroundResource(R.drawable.func_btn_not_selected);
				}
			}
			
			JSONObject jsonObject = new JSONObject(); 
			int cadapt_val = -1;
			// Index 0 (refrigeration) sends 1, index 1 (heating) sends 2, and index 2
			// (dehumidification) sends 0, so ReflashView highlights the same button once the
			// aircon reports that mode.
			switch (nIndex) {
			case 0:
				cadapt_val = 1;
				break;
			case 1:
				cadapt_val = 2;
				break;
			case 2:
				cadapt_val = 0;
				break;
			default:
				break;
			}
			try {
				jsonObject.put("cmd", 17201);
				jsonObject.put("aircondid", m_Aircon.getID());
 				jsonObject.put("workMode", cadapt_val);
			} catch (JSONException e1) { 
				e1.printStackTrace();
			}
			Log.d("cloud adapt:", jsonObject.toString());
			 
			getAsyncData(17201, jsonObject);
			// The task is stored in m_lastSync before its thread starts, so the new task counts as
			// the latest from the moment it exists.
			new Thread(m_lastSync = new SynchronizationTask()).start();
		}
	}

	public void onFuncSleepClick(View v) {
		if (null != m_Aircon) {
			int iCloudAdapt = m_Aircon.getCadaptStatus();
			int cloudmode = m_Aircon.getCloudMode();
			// While a cloud mode 0 to 2 is active, the click does nothing.
			if (iCloudAdapt == 1
					&& (cloudmode == 0 || cloudmode == 1 || cloudmode == 2)) // 有云定制模式
																				// 且 是
																				// 制冷
																				// 或者
																				// 制热
																				// 或者
																				// 除湿
			{
				return;
			} else { // 没有云定制模式
				RunningMode rMode = m_Aircon.getAirconMode();
				// A null running mode also does nothing, with no toast.
				if (rMode != null) {
					if (rMode == RunningMode.HEATING
							|| rMode == RunningMode.REFRIGERATION) {
						AirHandlingMode hMode = m_Aircon.getAirHandlingMode();

						if (hMode == AirHandlingMode.BRUTE_FORCE) {
							Toast.makeText(getApplicationContext(), "在强力模式下，不能启动云定制",
									Toast.LENGTH_SHORT).show();
							return;
						}

						// tempType is 1 for REFRIGERATION and 2 for HEATING; no other mode reaches
						// this point.
						int nType = 1;
						if (rMode == RunningMode.REFRIGERATION) {
							nType = 1;
						} else if (rMode == RunningMode.HEATING) {
							nType = 2;
						}

						// Toggles: when sleep is enabled with selection "4", request 4631 turns it
						// off. Otherwise request 4630 turns it on with tempType. The button is
						// redrawn at once, before any reply.
						if (m_Aircon.getSleepModeEnable() == 1
								&& m_Aircon.getSleepModelSelected().equals("4")) {
							Map<String, Object> mapParam = new HashMap<String, Object>();
							mapParam.put("aircondid", m_Aircon.getID());
							mapParam.put("select", "4");
							getAsyncData(4631, mapParam);
							tv_func_sleep
									.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
						} else {
							Map<String, Object> mapParam = new HashMap<String, Object>();
							mapParam.put("aircondid", m_Aircon.getID());
							mapParam.put("select", "4"); // 4代表的是自定义模式
							mapParam.put("tempType", nType);
							getAsyncData(4630, mapParam);
							tv_func_sleep
									.setBackgroundResource(R.drawable.func_btn_g2_selected);
						}
					} else {
						Toast.makeText(getApplicationContext(),
								"只有在制热，制冷模式下才能启动睡眠模式", Toast.LENGTH_LONG)
								.show();
						return;
					}
				}
			}
		}
	}

	public void onFuncEhClick(View v) {
		if (null != m_Aircon) {
			RunningMode rMode = m_Aircon.getAirconMode();

			if (rMode == null) {
				Toast.makeText(getApplicationContext(),
						"只有在云制热模式下才能开启电辅热功能", Toast.LENGTH_LONG).show();
			} else if (rMode != RunningMode.HEATING) {
				Toast.makeText(getApplicationContext(),
						"只有在云制热模式下才能开启电辅热功能", Toast.LENGTH_LONG).show();
			} else {
				Map<String, Object> mapParam = new HashMap<String, Object>();
				mapParam.put("aircondid", m_Aircon.getID());
				// Toggles electric heating: "1" sends eh 0 and shows selected, "0" sends eh 1 and
				// shows not selected, matching how ReflashTopBarStatus draws those values. "-1"
				// sends nothing.
				if (m_Aircon.getEh().equals("-1")) {
					tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_disable);
					Toast.makeText(getApplicationContext(),
							"该空调不支持电辅热功能", Toast.LENGTH_LONG).show();
				} else if (m_Aircon.getEh().equals("1")) {
					// 从内存中读取电辅热值。
					tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_selected);
					mapParam.put("eh", 0);
					getAsyncData(4371, mapParam);
				} else if (m_Aircon.getEh().equals("0")) {
					// 从内存中读取电辅热值。
					mapParam.put("eh", 1);
					getAsyncData(4371, mapParam);
					tv_func_eh.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
				}
			}
		}
	}

	
	public void onFuncGroup2Click(View v) {
		if (null != m_Aircon) {
			// 判断操作条件
			OPRule ruleReq = new OPRule();
			ruleReq.OpType = 108;
			OPRule ruleRet;
			int nIndex = 0;
			TextView tvPressed = (TextView) v;
			// The clicked button is drawn as selected before any check; each refusal below calls
			// ReflashView to redraw it from the model.
			for (int i = 0; i < arrFunc2.size(); i++) {
				TextView tv = arrFunc2.get(i);
				if (tv == tvPressed) {
					tv.setBackgroundResource(R.drawable.func_btn_g2_selected);
					nIndex = i;
				} else {
					tv.setBackgroundResource(R.drawable.func_btn_g2_not_selected);
				}
			}
			RunningMode rMode = m_Aircon.getAirconMode();
			// No request is sent in automatic mode. Each refusal redraws the button from the model.
			if (rMode == RunningMode.AUTOMATIC) { //自动
				ReflashView();
				return;
			}
			AirHandlingMode h_mode = AirHandlingMode.NONE;
			// With brute force on, the click asks for AERATION, which turns it off. Otherwise it
			// asks for BRUTE_FORCE, unless sleep is enabled.
			switch (nIndex) {
			case 0: // 强力 
				AirHandlingMode hMode = m_Aircon.getAirHandlingMode();
				if (hMode == AirHandlingMode.BRUTE_FORCE) {
					h_mode = AirHandlingMode.AERATION;
				} else {
					if (m_Aircon.getSleepModeEnable() == 1) {
						Toast.makeText(getApplicationContext(), "在云定制模式下,不能启动强力",
								Toast.LENGTH_SHORT).show();
						ReflashView();
						return;
					}
					h_mode = AirHandlingMode.BRUTE_FORCE;
				}
				break;
			case 1: // 清洗
				h_mode = AirHandlingMode.CLEANSING;
				break;
			case 2: // 换气
				h_mode = AirHandlingMode.AERATION;
				break;
			default:
				break;
			}
			// 判断操作条件
			ruleRet = APP.CheckOP(ruleReq, m_Aircon);
			if (!ruleRet.bOperable) {
				Toast.makeText(getApplicationContext(), ruleRet.errmsg,
						Toast.LENGTH_SHORT).show();
				ReflashView();
				return;
			}

			Map<String, Object> mapParam = new HashMap<String, Object>();
			mapParam.put("id", m_Aircon.getID());
			mapParam.put("mode", h_mode);
			getAsyncData(4358, mapParam);

		}
	}

	@Override
	public void onMsgNotify(int error, Object o) {
		// While a cloud mode request is pending, notifications are ignored entirely; nothing
		// queues them for a later redraw.
		if(!IsSynchronized){
			if(APP == null)
			{
				// Re-fetches the application object if APP is null before reading the aircon.
				APP = (CairconApplication)getApplication();
			}
			m_Aircon = APP.getCurrentSelectedAircon();
			this.ReflashView();
		}
	}
	
	/**
	 * Runs on its own thread. It waits five seconds, clears IsSynchronized unless a later request
	 * started another task, then posts what 1 to APP.RefreshHandler instead of touching views from
	 * this thread.
	 */
	class SynchronizationTask implements Runnable {
		 
		@Override
		public void run() {
			try {
				// The sleep runs on this task's own thread, not the UI thread. If it is
				// interrupted, no message is posted and this task does not clear IsSynchronized.
				TimeUnit.SECONDS.sleep(5);
				Message msg = new Message();
				msg.what = 1;
				if (m_lastSync == this)
					IsSynchronized = false;
				// The message is posted even when a newer task exists, so every click leads to one
				// message after five seconds unless its thread is interrupted.
				APP.RefreshHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				System.err.println("cloud adapt synchronization taks 被中断了"
			                + Thread.currentThread().getId());
			}
		}
	}
}
