/*
 * Shows an app-update prompt and downloads, checks and installs the new APK. onCreate reads a
 * "json" intent extra for the version name, HTML message and download URL. The first tap on the
 * update button starts a worker thread that streams the APK to external storage and posts progress
 * codes to a Handler, which updates the views on the main thread. Once the handler sees the
 * completion code, a second tap compares the file's signatures with the installed package's and,
 * if they match, opens the package installer. m_status drives the button: 0 idle, 1 downloading, 2
 * downloaded.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdatePopDialog extends Activity 
{
	private CairconApplication m_application = null;
	TextView tv_version = null;
	TextView tv_msg = null;
	TextView tv_update = null;
	TextView tv_cancel = null;
	ProgressBar pro_update = null;
	JSONObject jso = null;
	String downloadURL = "";
	/**
	 * 0 lets a tap start the download, 1 ignores taps, 2 makes a tap verify and install.
	 */
	int m_status = 0;
	private LinearLayout layout = null;
	String filename;
	int downLoadFileSize;
	String fileEx,fileNa;
	/**
	 * Progress-bar maximum used when the server reports no positive content length.
	 */
	int fileSize = 5400000;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_pop_dialog);
		m_application = (CairconApplication) this.getApplication(); 
		tv_version = (TextView) findViewById(R.id.tv_version);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_update = (TextView) findViewById(R.id.tv_update);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		pro_update = (ProgressBar) findViewById(R.id.pro_update);
		// Requires the launching intent to carry a "json" string extra. If parsing fails,
		// downloadURL stays empty.
		String strJson = this.getIntent().getExtras().getString("json");
		try {
			jso = new JSONObject(strJson);
			tv_version.setText(jso.getString("versionName"));
			CharSequence strMsg = Html.fromHtml(jso.getString("updatemsg"));
			tv_msg.setText(strMsg);
			downloadURL = jso.getString("downloadurl");
			// relative download paths are resolved against the server domain
			if (!downloadURL.contains("http")) {
				downloadURL = m_application.s_Domain + downloadURL;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The bar stays hidden until the download starts.
		pro_update.setVisibility(View.GONE);
	}
	
	private static final String TAG = "ICONGO_UPDAE";
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Reports every touch that reaches the activity as handled, so nothing else acts on it.
        return true;
    }
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Message codes: -1 shows the "error" string from the message data, 0 sets the bar maximum, 1
	 * advances the bar, and 2 fills it, restores the button and sets m_status to 2 so the next tap
	 * installs.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (Thread.currentThread().isInterrupted())
			{
				
			}
			else
			{
				switch (msg.what)
				{
					case -1:
						String error = msg.getData().getString("error");
						Toast.makeText(AppUpdatePopDialog.this, error, Toast.LENGTH_LONG).show();
						break;
					case 0:
						pro_update.setMax(fileSize);
						pro_update.setProgress(downLoadFileSize);
						break;
					case 1:
						pro_update.setProgress(downLoadFileSize);
						break;
					case 2:
						pro_update.setProgress(fileSize);
						tv_update.setText(getResources().getString(R.string.app_update));
						tv_update.setBackgroundResource(R.drawable.app_update_btn);
						m_status = 2;
						break;	
				}
			}

			super.handleMessage(msg);
		}
	};

	public void onUpdateClick(View v)
	{
		// Taps while m_status is 1 do nothing.
		if(m_status == 2)
		{
			File apkFile = new File(Environment.getExternalStorageDirectory(),
					"update-obletia-android.apk");
			// A signature mismatch deletes the file and shows a toast instead of installing.
			if (!hasSameSignatures(apkFile)) {
				apkFile.delete();
				Toast.makeText(AppUpdatePopDialog.this, "更新文件校验失败", Toast.LENGTH_LONG).show();
				return;
			}
			// Stops further taps once the installer has been launched.
			tv_update.setClickable(false);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
		else if(m_status == 0)
		{
			pro_update.setVisibility(View.VISIBLE);
			pro_update.setProgress(0);
			pro_update.setSecondaryProgress(0);
			tv_update.setBackgroundResource(R.drawable.app_update_btn_dis);
			
			StartDownLoad();
			// Handler messages and runOnUiThread callbacks run on the main thread after this
			// method returns. So this write cannot overwrite the later 2 or the failure reset to
			// 0.
			m_status = 1;
		}
	}
	
	public void onCancelClick(View v)
	{
		finish();
	}
	
	/**
	 * Returns false if the archive can't be parsed, has no signatures, or the installed package
	 * can't be looked up.
	 */
	private boolean hasSameSignatures(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			Set<Signature> installedSigs = new HashSet<Signature>(Arrays.asList(installed.signatures));
			Set<Signature> archiveSigs = new HashSet<Signature>(Arrays.asList(archive.signatures));
			// Compared as sets, so order doesn't matter, but an extra or missing signer fails the
			// check.
			return installedSigs.equals(archiveSigs);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void StartDownLoad(){
		// ClientProtocolException is a subclass of IOException, so it has to be caught first. Both
		// handlers reset m_status to 0 and restore the button on the main thread.
		new Thread() {
			public void run() {
				try {
					down_file(downloadURL);
				} catch (ClientProtocolException e){ 
					e.printStackTrace();
					Log.d("download ClientProtocolException", String.valueOf(e.getMessage()));
					runOnUiThread(new Runnable() {
						public void run() {
							m_status = 0; // the update button can start the download again
							tv_update.setBackgroundResource(R.drawable.app_update_btn);
							Toast.makeText(AppUpdatePopDialog.this.getApplicationContext(), "网络不给力，更新下载失败", Toast.LENGTH_LONG).show();
						}
					});
				} catch (IOException e) {
					e.printStackTrace(); 
					Log.d("download IOException", String.valueOf(e.getMessage()));
					runOnUiThread(new Runnable() {
						public void run() {
							m_status = 0; // the update button can start the download again
							tv_update.setBackgroundResource(R.drawable.app_update_btn);
							Toast.makeText(AppUpdatePopDialog.this.getApplicationContext(), "网络不给力，更新下载失败(IOException)", Toast.LENGTH_LONG).show();
						}
					});
				}
			};
		}.start();
	}

	/**
	 * Overwrites the fixed APK path. It sends 0 before reading, 1 after each chunk and 2 only
	 * after the loop ends normally and the streams close. For example, a 3000-byte body read as
	 * 1024, 1024 and 952 bytes gives three progress messages and a downLoadFileSize of 3000.
	 */
	public void down_file(String url) throws IOException {  
	        //连接地址  
	        URL myURL = new URL(url);  
	        URLConnection conn = myURL.openConnection();  
	        conn.connect();  
	        // An unknown length (-1) keeps the previous fileSize as the maximum.
	        if (conn.getContentLength() > 0)
	        	fileSize = conn.getContentLength();
	        InputStream is = conn.getInputStream();  
	        if (is == null) {  
	            throw new RuntimeException("stream is null");  
	        }  
	        //文件保存位置  
	        File file = new File(Environment.getExternalStorageDirectory(),  
	                "update-obletia-android.apk");  
	        FileOutputStream fos = new FileOutputStream(file);  
	        byte[] buf = new byte[1024];  
	        downLoadFileSize = 0;  
	        
	        sendMsg(0);  
	        try {
	        do {  
	            //循环读取   
	            int numread = is.read(buf);  
	            if (numread == -1) {  
	                break;  
	            }  
	            fos.write(buf, 0, numread);  
	            downLoadFileSize += numread;  
	            //更新进度条  
	            sendMsg(1);   
	      } while (true);  
	        
	        } finally {
	      // The streams are closed even when reading fails; an exception then skips the completion
	      // message.
	      try {  
	    	  is.close();  
	      } catch (Exception ex) {  
	    	  Log.e("AppUpdatePopDialog", "error: " + ex.getMessage(), ex);  
	      }  
	        fos.close();
	        }
	        
	      sendMsg(2);//下载完成
	}

	/**
	 * The handler processes the message on the main thread, where it was created.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
}
