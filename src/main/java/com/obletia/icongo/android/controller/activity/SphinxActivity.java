/*
 * Voice control for the selected air conditioner, using a PocketSphinx RecognizerTask backed by a
 * JNI library loaded when the class loads. Holding the speak button, or pressing volume up, calls
 * start; releasing the button, or a 1500 ms timer, calls stop. The task reports back through
 * RecognitionListener callbacks: partial hypotheses are shown, and a final hypothesis starting
 * with "开" turns the aircon on, while one starting with "关" turns it off. start_date and
 * speech_dur are shared between the input handlers and onResults, which uses them to show the
 * speech length and the real-time factor.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.sphinx.RecognitionListener;
import com.obletia.icongo.android.sphinx.RecognizerTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SphinxActivity extends BaseActivity implements OnTouchListener, RecognitionListener {
	static {
		// If the native library cannot be loaded, the class fails to load with an
		// UnsatisfiedLinkError before any instance exists.
		System.loadLibrary("pocketsphinx_jni");
	}
	RecognizerTask rec;
	Thread rec_thread;
	TextView tv_speak;
	TextView tv_name;
	TextView performance_text;
	TextView tv_resault;
	boolean listening;
	ProgressDialog rec_dialog;
	Date start_date;
	float speech_dur;
	
	private CloudAircon m_Aircon = null;
	private List<CloudAircon> mlistData = new ArrayList<CloudAircon>();


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.aircon_voice_new);

		rec = new RecognizerTask();
		// The recognizer runs on its own thread, started in onCreate and ended in onDestroy. start
		// and stop only signal it.
		rec_thread = new Thread(rec);
		listening = false;

		Button b = (Button) this.findViewById(R.id.btn_speak);
		b.setOnTouchListener(this);
		tv_speak = (TextView) this.findViewById(R.id.tv_speak);
		tv_name = (TextView) this.findViewById(R.id.tv_name);
		performance_text = (TextView) this.findViewById(R.id.tv_performance);
		tv_resault = (TextView) this.findViewById(R.id.tv_resault);

		// The listener is registered before the thread starts, so no early callback is lost.
		rec.setRecognitionListener(this);
		rec_thread.start();
		m_Aircon = APP.getCurrentSelectedAircon();

		if (m_Aircon == null) {
			tv_speak.setText("");
			tv_name.setText("");
		} else {
			tv_name.setText(m_Aircon.getAirconName());
		}

	}

	
	@SuppressWarnings("unchecked")
	@Override
	public void processData(int cmdReq, Object obj) {
		// Request 3 carries a list of CloudAircon; the name shown is refreshed from APP's current
		// selection, not from that list.
		if (3 == cmdReq) {
			mlistData = (ArrayList<CloudAircon>) obj;
			m_Aircon = APP.getCurrentSelectedAircon();
			if (m_Aircon == null) {
				tv_speak.setText("");
				tv_name.setText("");
			} else {
				tv_name.setText(m_Aircon.getAirconName());
			}
		}
	}

	public void onClose(View v) {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		rec_thread.interrupt();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean bRet = true;
		// Returning true consumes the key press.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			Log.d(this.getClass().getName(), " 按 音量+" );
			
			start_date = new Date();
			listening = true;

			rec.start();
			// Volume up records a fixed window: the timer stops recognition 1500 ms later, so
			// speech_dur comes out at about 1.5 s. The task runs on the timer's thread, not the UI
			// thread, and then ends that thread.
			Timer t = new Timer();
			t.schedule(new TimerTask() {

				public void run() {
					Log.d(this.getClass().getName(), " 按 音量+ 超时" );
					Date end_date = new Date();
					long nmsec = end_date.getTime() - start_date.getTime();
					speech_dur = (float) nmsec / 1000;
					if (listening) {

						Log.d(this.getClass().getName(), "Showing Dialog");
						listening = false;
					}
					rec.stop();
					t.cancel();
				}
			}, 1500);
			


		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
			
		}
		return bRet;
	}
	
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			Log.d(this.getClass().getName(), "长按 音量+" );
		}
		return false;
	}

	@Override
	public void onPartialResults(Bundle b) {
		// Recognizer callbacks arrive off the UI thread, so text changes are posted to the
		// TextView.
		final String hyp = b.getString("hyp");
		tv_resault.post(new Runnable() {
			public void run() {
				tv_resault.setText(hyp);
			}
		});
	}

	@Override
	public void onResults(Bundle b) {
		final String hyp = b.getString("hyp");

		// The on and off commands run on the callback thread, before the UI update is posted.
		if (hyp != null && m_Aircon != null) {
			if (hyp.startsWith("开")) {
				m_Aircon.turnOn();
				Log.d(this.getClass().getName(), "声控开空调");
			}
			if (hyp.startsWith("关")) {
				m_Aircon.turnOff();
				Log.d(this.getClass().getName(), "声控关空调");
			}

		}
		tv_resault.post(new Runnable() {
			public void run() {
				if (rec_dialog != null)
					rec_dialog.dismiss();
				tv_resault.setText(hyp);
				Date end_date = new Date();
				// rec_dur runs from start_date to the final result. Example: 1.5 s of speech and a
				// result 2.4 s after start show "1.50 seconds 1.60 xRT".
				long nmsec = end_date.getTime() - start_date.getTime();
				float rec_dur = (float) nmsec / 1000;
				performance_text.setText(String.format(
						"%.2f seconds %.2f xRT", speech_dur, rec_dur
								/ speech_dur));
				Log.d(this.getClass().getName(), "Hiding Dialog");
			}
		});
	}

	@Override
	public void onError(int err) {
		// An error only closes the progress dialog and leaves the last hypothesis on screen.
		tv_resault.post(new Runnable() {
			public void run() {
				if (rec_dialog != null)
					rec_dialog.dismiss();
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			start_date = new Date();
			listening = true;

			rec.start();
			break;
		case MotionEvent.ACTION_UP:
			Date end_date = new Date();
			long nmsec = end_date.getTime() - start_date.getTime();
			speech_dur = (float) nmsec / 1000;
			// listening makes the progress dialog appear once per press; the dialog cannot be
			// cancelled and is closed by onResults or onError.
			if (listening) {

				Log.d(this.getClass().getName(), "Showing Dialog");
				rec_dialog = ProgressDialog.show(this, "", "Recognizing speech...", true);
				rec_dialog.setCancelable(false);
				listening = false;
			}
			rec.stop();
			break;
		}
		// Returning false leaves the event to the button's own handling as well.
		return false;
	}
}
