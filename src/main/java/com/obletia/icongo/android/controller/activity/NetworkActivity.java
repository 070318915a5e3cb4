/*
 * Walks the user through putting an air-conditioner Wi-Fi module onto a home router. It scans and
 * splits the results into module access points (SSID "iconcgo" or starting "icongo") and other
 * networks. On the try button it joins the chosen router, switches to the module's open access
 * point, sends the router SSID and password to the module over HTTP, asks the module to reboot,
 * and finally rejoins the router. Broadcast callbacks and worker threads never touch views; they
 * post codes to the single handler, which advances the shared m_stat step (1 joining router, 2
 * joining module, 4 configuring) and the m_final_task/m_task_finish flags. m_start gates that
 * handler, so messages arriving after the user leaves are dropped.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pub.iwfevent.Iwfbroadcast;
import com.pub.wfmg.MulticastDiscover;
import com.pub.wfmg.WifiAdmin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkActivity extends Activity implements
		Iwfbroadcast.EventHandler, MulticastDiscover.MulticastEventHandler {

    protected static final String TAG = "wiftest";
    
    protected CairconApplication APP=null;

	/**
	 * 获取连接状态ConnectivityManager，通过ConnectivityManager判断是否连接上wifi
	 * @return
	 */
	public boolean isWifiConnect() {
		// Returns true only when the active network is Wi-Fi and connected or connecting; with no
		// active network ni is null and the result is false.
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connManager.getActiveNetworkInfo();
		return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI
				&& ni.isConnectedOrConnecting();
	}
	
	/**
	 * Sends a hand-built HTTP/1.1 POST over a raw socket to the address stored under "module" in
	 * the "settings" preferences and returns what one read delivers. Any failure, including a
	 * stored value without a colon (module[1] then throws), is caught and yields "".
	 */
	public String socketPost(String urlStr, String json){
		String ret = "";
		BufferedWriter bw = null;
		BufferedReader br=null;
        try {
	        String[] module = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("module", "192.168.1.254:80").split(":");
	        String ip = module[0];
	        int serverPort = Integer.parseInt(module[1]);
            InetAddress addr = InetAddress.getByName(ip);
            Socket socket = new Socket(addr, serverPort);
            
        	bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf8"));        	
        	// Content-Length must be the UTF-8 byte count, not the character count: a body holding
        	// a Chinese password has more bytes than chars, and a shorter length would make the
        	// server cut the body.
        	String strContent = "POST /" + urlStr + " HTTP/1.1\r\n"+
        	"Host: 192.168.1.254\r\n"+
        	"Content-Type: application/x-www-form-urlencoded\r\n"+
        	"Content-Length: " + json.getBytes("utf8").length +"\r\n"+
        	"Connection: keep-alive\r\n"+
        	"User-Agent: ............... 2.0.0 (iPad; iPhone OS 7.1; zh_CN)\r\n"+
        	"\r\n" +
        	json;
        	bw.write(strContent);
            bw.flush();
        	
            br=  new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF8"));			
		    char[] cs = new char[1024*4];
		    br.read(cs);
			ret += String.valueOf(cs);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        finally
        {
        	// Closing a socket's stream closes the socket itself, so no separate socket close is
        	// needed here.
        	try {
        		if (bw != null)
        			bw.close();
				if (br != null)
				 br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}      	
        }
		return ret;
	}
	
	
	/**
	 * Both timeouts are 10 s. Returns the body on 200, a Chinese error text carrying the status
	 * code otherwise, and "" on any exception.
	 */
	public String postRequest(String strurl, String json){
		String strRet = "";
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);// 连接超时
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);// 请求超时
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		long tick = System.currentTimeMillis();
		HttpPost httpReqest=new HttpPost(strurl);
		httpReqest.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httpReqest.setHeader("Accept", "*/*");
		
		try {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			// The form has a single field with an empty name, so the body becomes "=" plus the
			// percent-encoded JSON, e.g. {"a":1} is sent as =%7B%22a%22%3A1%7D.
			nameValuePair.add(new BasicNameValuePair("", json));
		    httpReqest.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));

		    HttpResponse response=httpClient.execute(httpReqest);

			int code_result = response.getStatusLine().getStatusCode();
			long tick2 = System.currentTimeMillis() - tick;
			if (code_result == 200) {			
				strRet = EntityUtils.toString(response.getEntity(), "utf-8");
			}
			else
			{
				strRet = "访问服务器失败, 错误代码:" + code_result;
			}
		} catch (Exception e) {
			Log.i("uuu", e.toString());
			strRet = "";
		}
		return strRet;
	}
	
	/**
	 * Returns the body only on status 200; any other status or an exception gives "".
	 * ParseApiNetworks rejects "", so ApiThread's polling loop treats the result as not ready yet.
	 */
	public String getRequest(String strurl, String json){
		String strRet = "";
        DefaultHttpClient client = new DefaultHttpClient();  
        		
		HttpGet httpReqest=new HttpGet(strurl);
		try {
			HttpParams params = new BasicHttpParams();
			params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 1000);
			params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 1000);
			// setParams replaces the client's whole parameter set, so only these two 1 s timeouts
			// apply.
			client.setParams(params);
			HttpResponse response = client.execute(httpReqest);
			int code_result = response.getStatusLine().getStatusCode();
			if (code_result == 200) {			
				strRet = EntityUtils.toString(response.getEntity(), "utf-8");
			}
			else
			{
				strRet = "";
			}
		} catch (Exception e) {
			
		}
		// Runs on every path, including after an exception, so the per-call client always releases
		// its connections.
		client.getConnectionManager().shutdown();
		return strRet;
	}
	
    /**
     * Flow flags shared by the handler and worker threads. m_req_Nav (from the "nav" extra) opens
     * MainNavActivity on finish; m_waitclick keeps the success dialog to one instance;
     * m_task_finish stops Wifi_Check_Thread; m_final_task marks that the module accepted the
     * settings and only the router rejoin remains.
     */
    boolean m_req_Nav = false;
    boolean m_waitclick = false;
    boolean m_task_finish = false;
    boolean m_final_task = false;
    
    
    
    /**
     * Shows an OK-only dialog; an empty msg shows nothing, and msg must not be null.
     */
    private void simpleDialog(String title, String msg) {
    	if (msg.equals("")==false)
    	{
	    	        AlertDialog.Builder b = new AlertDialog.Builder(this);
	    	        b.setTitle(title);
	    	        b.setMessage(msg);
	    	        b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	    	            public void onClick(DialogInterface dialog, int which) {
	    	            }
	    	        });
	    	        b.create().show();
    	}
	}

	/**
	 * The dialog is not cancelable, so only the button closes it. The button clears m_waitclick,
	 * optionally opens MainNavActivity, and drops queued m_nTest polls so a late SSID report can't
	 * re-enter the flow. It then posts m_nAT_FINISH so the activity finishes from the handler.
	 */
	public Dialog createExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);    
		builder.setMessage("恭喜您，空调连网设置成功");    
		builder.setCancelable(false).setPositiveButton("完成",new DialogInterface.OnClickListener() {    
			public void onClick(DialogInterface dialog, int id) { 
				m_waitclick = false;
				if (m_req_Nav)
				{
					Intent intent = new Intent(NetworkActivity.this, MainNavActivity.class);
					startActivity(intent);
				}
				handler.removeMessages(m_nTest);
		    	Message msg = handler.obtainMessage(m_nAT_FINISH);
		    	handler.sendMessage(msg);
			}    
		});    
        
		return builder.create();    
	}
    
    /**
     * Codes for Message.what. Broadcasts use 1, 2 and 7, the scan timer 0, the multicast listener
     * 6, worker threads 10 and 13, the SSID poll 101 and the dialog 300. They must stay distinct
     * because one switch dispatches them all.
     */
    public static final int m_nSELECT=100;
    public static final int m_nTest=101;
    
    public static final int m_nWTScanResult=1; 
    public static final int m_nWTConnectResult=2; 
    public static final int m_nCreateAPResult=3;
    public static final int m_nUserResult=4;
    public static final int m_nWTConnected=5;
    public static final int m_nSpecNetMulticastResult=6;
    public static final int m_nError=7;
    public static final int m_nMSG_OK=10;
    public static final int m_nAPI_OK=12;
    public static final int m_nMSG_SET_ICOCGO_OK=13;
    public static final int m_nMSG_FAIL=14;
    
    public static final int m_nWTSearchTimeOut=0;
    
    public static final int m_nAT_FINISH=300;
    
    TextView tv_stat;
    
    /**
     * Filled by the scan-result case of the handler: m_listWifi holds router candidates and
     * m_listWifi_icg holds module access points. Adapters and click positions index these lists
     * directly, so changes must be followed by notifyDataSetChanged on the handler's thread.
     */
    List<ScanResult> m_listWifi=new ArrayList<ScanResult>() ;
    List<ScanResult> m_listWifi_icg=new ArrayList<ScanResult>() ;
    public  ListView m_listVWT;
    public  ListView m_listVWT_icg;
    public WFAdapter m_wfAdapter;
    public WFAdapter m_wfAdapter_icg;
    Button m_btnMulticast;   
    Button m_btnSearchWT;
    ProgressBar prb_scan;
    ProgressBar prb_setting;
    
    TextView tv_password;
    TextView tv_wifi;
    EditText et_password;
    TextView tv_log;
    TextView tv_test;
    TextView tv_try;

    View last_view=null;
    
    /**
     * True when the last scan saw at least one module access point; onTryClick refuses to start
     * without it.
     */
    boolean m_icongo_found = false;
    private  WifiAdmin m_wiFiAdmin;
    
    private OnItemClickListener FOnItemClickListener = new OnItemClickListener();
  //用于处理WT设备ListView的OnItemClickListener事件 
    class OnItemClickListener implements AdapterView.OnItemClickListener {  
        @Override  
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	ScanResult sr=m_listWifi.get(position);
			m_target_ssid=sr.SSID;
			
			// The prefix checks run in order and only the first match writes a fixed value; other
			// SSIDs keep whatever the user typed.
			if (m_target_ssid.startsWith("BroadenGate"))
			{
				et_password.setText("WIFI_PASSWORD_PLACEHOLDER");
			}
			else if (m_target_ssid.startsWith("mini"))
			{
				et_password.setText("WIFI_PASSWORD_PLACEHOLDER");
			}
			else if (m_target_ssid.startsWith("Teonbox_Pocket"))
			{
				et_password.setText("WIFI_PASSWORD_PLACEHOLDER");
			}
			else if (m_target_ssid.startsWith("obletia-zj"))
			{
				et_password.setText("WIFI_PASSWORD_PLACEHOLDER");
			}
			
			tv_password.setText("请输入路由["+m_target_ssid+"]的密码");		
    	    
    	    m_wfAdapter.setSelectedPosition(position);
    		m_wfAdapter.notifyDataSetInvalidated();
        }
     }//class OnItemClickListener implements AdapterView.OnItemClickListener
    
    private OnItemClickListener_icg FOnItemClickListener_icg = new OnItemClickListener_icg();
    //用于处理空调WIFI ListView的OnItemClickListener事件 
      class OnItemClickListener_icg implements AdapterView.OnItemClickListener {  
          @Override  
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	  
        	m_wfAdapter_icg.setSelectedPosition(position);
    		m_wfAdapter_icg.notifyDataSetInvalidated();
      	  
        	ScanResult sr=m_listWifi_icg.get(position);
			m_icongo_ssid=sr.SSID;
          }
       }//class OnItemClickListener_icg implements AdapterView.OnItemClickListener
     
     private int m_target_conform = 0;
     private  String m_icongo_ssid = "";   
     private  String m_target_ssid = "";
     private  String m_target_pwd = "";
     private Boolean m_target_available = false;
     /**
      * Any handler message arriving while this is 0 shows the try button and hides the setting
      * progress. ApiThread sets it back to 0 when it ends, which lets the user retry.
      */
     private int m_stat=0;
     private WTSearchTimeoutProcess m_SearchTimeoutProcess;

	boolean m_start=false;
 
	public static final String FIRST_OPEN_KEY = "version";//获取用户第一次打开本应用目录  
	
	public final static String WIFI_AP_HEADER="way_";
	public static final String WIFI_AP_PASSWORD="way12345";
	public static final String PACKAGE_NAME = "com.way.wifi";
	
	
    /**
     * One row of the module's /sys/scan reply, filled positionally by ParseApiNetworks.
     */
    public final class ApiNetworkItem{
        public String Ssid;
        public String Mac;
        public String Cryt;
        public int Chanel;
        public int RSSI;
    }
    
	
	
    /**
     * Wires each list view to an adapter over the shared lists and registers this activity in
     * Iwfbroadcast.ehList for Wi-Fi events. It then sets m_start so the handler accepts messages
     * and starts the first scan.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);
    	
    	 APP = (CairconApplication)getApplication();
    	 
    	TextView tvTitle =(TextView)findViewById(R.id.tv_title_name);  
        tvTitle.setText("空调连网");
        
    	tv_try=(TextView)findViewById(R.id.tv_try);
    	
    	 prb_setting=(ProgressBar)findViewById(R.id.prb_setting);
    	 prb_setting.setVisibility(View.GONE);
    	 
    	 
         tv_stat = (TextView) findViewById(R.id.tv_stat);
    	
         prb_scan = (ProgressBar)findViewById(R.id.prb_scan); 
        
         tv_wifi=(TextView)findViewById(R.id.tv_wifi);
         tv_password=(TextView)findViewById(R.id.tv_password);	
         et_password=(EditText)findViewById(R.id.et_password);
	     tv_log=(TextView)findViewById(R.id.tv_log);
	     tv_test=(TextView)findViewById(R.id.tv_test);
         
        tv_wifi.setText("等待扫描");
        
           
        m_wfAdapter = new WFAdapter(NetworkActivity.this,m_listWifi,0);
        m_listVWT = (ListView)findViewById(R.id.lvAPlist);
        m_listVWT.setAdapter(m_wfAdapter);
        m_listVWT.setOnItemClickListener(FOnItemClickListener);
        
        m_wfAdapter_icg = new WFAdapter(NetworkActivity.this,m_listWifi_icg,1);
        m_listVWT_icg = (ListView)findViewById(R.id.lvAPlist_iconcgo);
        m_listVWT_icg.setAdapter(m_wfAdapter_icg);
        m_listVWT_icg.setOnItemClickListener(FOnItemClickListener_icg);
        
        m_SearchTimeoutProcess = new WTSearchTimeoutProcess();
        m_wiFiAdmin = WifiAdmin.getInstance(NetworkActivity.this);
    	 
         // Registration comes before Refresh because the scan-results event is what fills the
         // lists.
         Iwfbroadcast.ehList.add(this);

         m_start=true;

         Refresh();
     
     //重启后自动跳转至设置网络
     
        try { 
        	// getExtras() is null when the activity is started without extras; the resulting
        	// exception is swallowed and m_req_Nav stays false.
        	m_req_Nav = getIntent().getExtras().getBoolean("nav", false); 
        } 
        catch (Exception e) {}

    }   
    
    
    /**
     * With no scan timer running, this enables Wi-Fi if needed, requests a scan, starts the 3 s
     * timer and shows the spinner. With a timer running, it restarts both scan and timer, empties
     * the router list at once and hides the spinner. Results come back only through
     * scanResultsAvailable and the handler.
     */
    public  void Refresh()  
    {
		if (m_SearchTimeoutProcess.running==false)
		{
			int nWIFISTATE = m_wiFiAdmin.getWifiApState();
			// 热点已开启时不扫描
			if (nWIFISTATE == 13
					|| nWIFISTATE == 3) 
			{
				return;
			} 

			if (!m_wiFiAdmin.mWifiManager.isWifiEnabled()) {
				m_wiFiAdmin.OpenWifi();
			}
			
			m_wiFiAdmin.startScan();
		
            m_SearchTimeoutProcess.start();
        	prb_scan.setVisibility(View.VISIBLE);
		}
		else
		{
			m_SearchTimeoutProcess.stop();
			
			m_wiFiAdmin.startScan();		
			m_SearchTimeoutProcess.start();
			
			m_listWifi.clear(); 
			m_wfAdapter.notifyDataSetChanged();
			 
        	prb_scan.setVisibility(View.GONE);
		}
         
    }
    
    public void onTopBarReflashClick(View v){//右上刷新
    	// Resetting m_stat to 0 makes the next handler message show the try button again.
    	m_stat = 0;
    	this.Refresh();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	m_wfAdapter.notifyDataSetChanged();
    }
    
    /**
     * Clears the whole shared broadcast list (every handler, not only this one) and clears m_start
     * so queued messages are ignored. It also stops the scan timer before finishing.
     */
    public void onTopBarReturnClick(View v)
    {
    	Iwfbroadcast.ehList.clear();
        this.m_start=false;
        m_SearchTimeoutProcess.stop();
    	this.finish();
	
    }
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        // Same teardown as onTopBarReturnClick; returning false leaves the key unhandled, so the
        // system's default back handling also runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) { 
        	Iwfbroadcast.ehList.clear();
            this.m_start=false;
 
            m_SearchTimeoutProcess.stop();
            
        	this.finish();
        }    
        return false;    
    } 
    
    protected void onDestroy() 
    {
    	super.onDestroy();
    	// Clearing again here covers exits that skip the return and back paths.
    	Iwfbroadcast.ehList.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    
    /*** 连接状态改变 触发**/
    public void handleConnectChange()
    {
    	// These broadcast callbacks only post a message code, so view and list work happens on the
    	// handler's thread.
    	Message msg = handler.obtainMessage(m_nWTConnectResult);
    	handler.sendMessage(msg);
    }
    
    
    /*** wifi扫描结果 触发**/
    public void scanResultsAvailable() 
    {
        // The handler reads the results from WifiManager itself; nothing is passed along.
        Message msg = handler.obtainMessage(m_nWTScanResult);
        handler.sendMessage(msg); 

    }

    /*** 密码认证错误 触发**/
    public void handleErrAuthen()
    {
    	// The handler shows this authentication error in tv_test.
    	Message msg = handler.obtainMessage(m_nError);
        handler.sendMessage(msg); 
    }
    
    /*** wf状态改变 触发**/
    public void wifiStatusNotification()
    {
    	boolean wifiis = m_wiFiAdmin.mWifiManager.isWifiEnabled();
    	if(wifiis)  
    		Toast.makeText(this.getApplicationContext(),"wifi open",Toast.LENGTH_LONG).show();  
        else  
        	Toast.makeText(this.getApplicationContext(),"wifi closed",Toast.LENGTH_LONG).show();
    }
    
  
    
    private String intToIp(int i) {   
 
	       return (i & 0xFF)+ "." + 
	
	    ((i >> 8 ) & 0xFF) + "." +   
	
	    ((i >> 16 ) & 0xFF) + "." +   
	
	    ( i >> 24 & 0xFF) ;
	
    }   
    
	 /**
	  * Classifies a network from its capabilities text by the first match in the order WEP, PSK,
	  * EAP. For example "[WPA2-PSK-CCMP][ESS]" gives 2 and an open "[ESS]" gives 0; WFAdapter
	  * shows a lock icon for any non-zero value.
	  */
	 public static int getSecurity(ScanResult result) {
		 
	        if (result.capabilities.contains("WEP")) {
	   
	            return 1;
	         
	        	}else if (result.capabilities.contains("PSK")) {

	        		return 2;
            
	        		} else if (result.capabilities.contains("EAP")) {
	        			
	        			return 3;
	           
	        			} 
	 		return 0;
	          
	    	}
	    
	 // 返回 0-100 的信号强度
	 public static int calculateSignalLevel(int rssi, int numLevels) {
		    // Linear map of -100..-55 dBm onto 0..100, clamped at both ends; for example rssi -80
		    // gives (20 × 100) / 45 = 44.4, truncated to 44.
		    int MIN_RSSI = -100;
		    int MAX_RSSI = -55;
		    if (rssi <= MIN_RSSI) {
		    	
		        return 0;
		        
		    } else if (rssi >= MAX_RSSI) {
		    	
		        return 100;
		        
		    } else {
		    	
		        float inputRange = (MAX_RSSI - MIN_RSSI);
		        float outputRange = 100;
		        return (int)((float)(rssi - MIN_RSSI) * outputRange / inputRange);
		        
		    }
		    
		}
    
    
   /**
    * Holds a row's views in the row's tag so recycled rows skip findViewById.
    */
   public class ViewHolder
   {
	    public TextView tvName;
		public ImageView imgv_level;
		public RelativeLayout lay_item;
	}

	
    /**
     * Rows are read straight from the activity list chosen by _type (0 routers, 1 module access
     * points), so getCount and getView always reflect the current list contents.
     */
    public class WFAdapter extends BaseAdapter
    {
    	/**
    	 * -1 means no row is highlighted; the click listeners set it and then invalidate the list
    	 * to repaint.
    	 */
    	private int selectedPosition = -1; 
        private LayoutInflater mInflater;
        private int _type=0;
                       
    	public WFAdapter(Context context, List<ScanResult> data,int type) {
			mInflater = LayoutInflater.from(context); 
    		_type=type;
		}
    	
    	@Override
    	public int getCount() {
    		return _type==0?m_listWifi.size():m_listWifi_icg.size();
    	}

		@Override
		public Object getItem(int position) {
			return null ;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


        public void setSelectedPosition(int position) {

        	selectedPosition = position;

        }


        /**
         * Reuses a recycled row when one is given, colours the selected position and picks an icon
         * from a five-level bucket. Buckets 0 and 1 share the weakest icon, and secured networks
         * get the lock variant.
         */
        public View getView(final int position, View view, ViewGroup parent) {
        
            ViewHolder viewHolder = null;
            if (view == null) {
    
            viewHolder = new ViewHolder();
               view = mInflater.inflate(R.layout.wifi_item, null);
               viewHolder.tvName = (TextView)view.findViewById(R.id.tvName);
               
               viewHolder.imgv_level = (ImageView) view.findViewById(R.id.imgv_level);
               viewHolder.lay_item = (RelativeLayout) view.findViewById(R.id.lay_item);
               view.setTag(viewHolder);
            } else {
            	viewHolder = (ViewHolder)view.getTag();
            }
           
            ScanResult sr=null;
            if (_type==0)
            {
            	 sr=m_listWifi.get(position);
            }
            else
            {
            	 sr=m_listWifi_icg.get(position);
            }
              
		            if (selectedPosition == position) {
						viewHolder.tvName.setTextColor(Color.parseColor("#344F81"));
						viewHolder.lay_item.setBackgroundColor(Color.parseColor("#FFD700"));
					} else {
						viewHolder.tvName.setTextColor(Color.BLACK);
						viewHolder.lay_item.setBackgroundColor(Color.TRANSPARENT);
					}
		            
            	
       	         // With 5 levels this returns 0..4, and every value has a case below.
       	         int nWSig =  WifiManager.calculateSignalLevel(sr.level, 5);
		           
		      	   	switch(nWSig)
		      	   	{
		      	   	    case 0:
		      	   	    	if (NetworkActivity.getSecurity(sr) == 0)
		               		{
		      	   	    		viewHolder.imgv_level.setImageResource(R.drawable.ic_wifi_signal_1);
		               		}
		               		else
		               		{
		               			viewHolder.imgv_level.setImageResource(R.drawable.ic_wifi_lock_signal_1);
		               		}
		                    break;
		                    
		      	   	    case 1:
		      	   	    	if (NetworkActivity.getSecurity(sr) == 0)
		               		{
		      	   	    		viewHolder.imgv_level.setImageResource(R.drawable.ic_wifi_signal_1);
		               		}
		               		else
		               		{
		               			viewHolder.imgv_level.setImageResource(R.drawable.ic_wifi_lock_signal_1);
		               		}
		                    break;
		                    
		      	   	    case 2:
		      	   	    	if (NetworkActivity.getSecurity(sr) == 0)
		               		{
		      	   	    		viewHolder.imgv_level.setImageResource(R.drawable.ic_wifi_signal_2);
		               		}
		               		else
		               		{
		               			viewHolder.imgv_level.setImageResource(R.drawable.ic_wifi_lock_signal_2);
		               		}
		                    break;
		                    
		      	   	    case 3:
		      	   	    	if (NetworkActivity.getSecurity(sr) == 0)
		               		{
		      	   	    		viewHolder.imgv_level.setImageResource(R.drawable.ic_wifi_signal_3);
		               		}
		               		else
		               		{
		               			viewHolder.imgv_level.setImageResource(R.drawable.ic_wifi_lock_signal_3);
		               		}
		                    break;   
		                    
		      	   	    case 4: 
		      	   	    	if (NetworkActivity.getSecurity(sr) == 0)
		               		{
		      	   	    		viewHolder.imgv_level.setImageResource(R.drawable.ic_wifi_signal_4);
		               		}
		               		else
		               		{
		               			viewHolder.imgv_level.setImageResource(R.drawable.ic_wifi_lock_signal_4);
		               		}
		                    break;
		
		      	   	}

            viewHolder.tvName.setText(sr.SSID);

            return view;
       }
      

    }
    
    
    /**
     * Background timer that posts m_nWTSearchTimeOut once, 3 s after start, checking every 10 ms.
     * start() always spawns a new thread; an older loop exits because thread no longer equals its
     * own thread, so only the newest loop can post.
     */
    class WTSearchTimeoutProcess implements Runnable{
    	public boolean running = false;
    	private Thread thread = null;
    	private long startTime = 0;
        @Override  
        public void run() {              
        	while(running && thread == Thread.currentThread()){
        		if((System.currentTimeMillis() - startTime) >= 3000){ 
        			Message msg = handler.obtainMessage(m_nWTSearchTimeOut);
        	        handler.sendMessage(msg); 
                	// Clearing running after sending means the timeout is posted only once per
                	// start.
                	running = false;
        		}    
        		try{
        			Thread.sleep(10);
        		}catch(Exception e){}
        	}           
        }
        
        public void start(){
        	thread = new Thread(this);
        	running = true;
        	startTime = System.currentTimeMillis();
        	thread.start();
        }
        
        public void stop(){
        	running = false;
        	// With thread nulled, an old loop that wakes up after a later start() still sees a
        	// different thread and exits.
        	thread = null;
        	startTime = 0;
        }
    }
    

    
	
	public void onMulticastResultAvailable(String msg) 
	{
    	// The reported address travels as msg.obj; the handler only toasts and logs it.
    	Message message = handler.obtainMessage(m_nSpecNetMulticastResult);
    	message.obj = msg;
        handler.sendMessage(message);   
	}
	

	  /**
	   * Starts the flow. It needs a chosen router and at least one module access point seen,
	   * stores the typed password and joins the router (open if the password is empty, otherwise
	   * WPA). It then starts Wifi_Check_Thread, whose SSID reports drive every later step.
	   */
	  public void onTryClick(View v){//显示性设置
	    	
		  
		if (m_target_ssid.equals(""))
		{
          Toast.makeText(this.getApplicationContext(), "请选择要连接的网络", Toast.LENGTH_LONG).show();
		}
		else if (m_icongo_found)
        {
			  
			m_stat=1;
			
			String pwd=et_password.getText().toString();
			
			m_target_pwd=pwd;
			// m_icongo_found guarantees m_listWifi_icg is non-empty here, so index 0 exists.
			if (m_icongo_ssid.equals("")) m_icongo_ssid = m_listWifi_icg.get(0).SSID;
			
			tv_log.setText("尝试连接："+m_target_ssid);
			
			boolean f=false;
			
			if (m_target_pwd.equals(""))
			{
				f = m_wiFiAdmin.Connect(m_target_ssid,"",WifiAdmin.WifiCipherType.WIFICIPHER_NOPASS);
			}
			else
			{
				f = m_wiFiAdmin.Connect(m_target_ssid,m_target_pwd,WifiAdmin.WifiCipherType.WIFICIPHER_WPA);
			}
			
			if (f)
			{
              Toast.makeText(this.getApplicationContext(), "connecting "+m_target_ssid+" wifi network", Toast.LENGTH_LONG).show();
			}
			else
			{
				  Toast.makeText(this.getApplicationContext(), "connecting fail "+m_target_ssid+" wifi network", Toast.LENGTH_LONG).show();
			}
			// Polling starts whether or not Connect reported success; the handler advances only
			// once the router is actually joined.
			new Thread(new Wifi_Check_Thread()).start();

	            tv_try.setVisibility(View.GONE);
	        	prb_setting.setVisibility(View.VISIBLE);

        }
		else
		{
          Toast.makeText(this.getApplicationContext(), "未找到空调wifi信号，请重新扫描", Toast.LENGTH_LONG).show();
		}
		
    		
      }
	  
	  
	  /**
	   * Created while the activity is constructed on the main thread, so every case runs there and
	   * may touch views. The m_stat 0 reset runs even for messages that the m_start check then
	   * drops.
	   */
	  public Handler handler = new Handler() 
	    {
			@Override
			public void handleMessage(Message msg) {
				if (m_stat==0)
				{
		            tv_try.setVisibility(View.VISIBLE);
		        	prb_setting.setVisibility(View.GONE);
				}
				
				if (m_start == false)
					return;
				
				tv_stat.setText("stat="+m_stat);
				
					switch(msg.what)
					{ 
						case m_nSpecNetMulticastResult:
			                Toast.makeText(NetworkActivity.this.getApplicationContext(), "NetMulticastResult", Toast.LENGTH_LONG).show();
			                String strAirconIp = (String)msg.obj;
			                Log.v("aircon ip", String.valueOf(strAirconIp));
			                break;
			                
						case m_nWTSearchTimeOut:
							 Log.i("SearchTimeOut", "\u641C\u7D22\u8D85\u65F6");
				        	 // The timer has already cleared running; stop() also drops its thread
				        	 // reference.
				        	 m_SearchTimeoutProcess.stop();
				        	 break;
				        	
						case m_nWTScanResult:

	        	            {
	
								// Rebuilds both lists from the latest results. The timer is
								// stopped and the adapters refreshed only when there are results,
								// so an empty scan still ends through the 3 s timeout.
								m_listWifi.clear(); 
								m_listWifi_icg.clear();
								m_icongo_found = false;
								ScanResult sr;
								int size = m_wiFiAdmin.mWifiManager.getScanResults().size();
								if(size > 0){
									for(int i = 0; i < size; i ++){
										sr = m_wiFiAdmin.mWifiManager.getScanResults().get(i);
										// Module access points are matched by exact "iconcgo" or
										// by the "icongo" prefix; everything else becomes a router
										// candidate.
										if ((sr.SSID.equals("iconcgo"))||(sr.SSID.startsWith("icongo")))
										{
											m_icongo_found = true;
											m_listWifi_icg.add(sr);
											
										}
										else
										{
											m_listWifi.add(sr);

										}
										
									}
									
									 
									m_SearchTimeoutProcess.stop();
									
									m_wfAdapter.notifyDataSetChanged();
									m_wfAdapter_icg.notifyDataSetChanged();

								}
								
								// Without a module access point the try button is hidden;
								// otherwise the prompt asks the user to choose a network.
								if (m_icongo_found==false)
								{
									tv_try.setVisibility(View.GONE);
								}
								else
								{
									tv_wifi.setText("选择网络");
								}
								
								prb_scan.setVisibility(View.GONE);
							
	        	            }
	        	            break;
	        	            
						case m_nWTConnectResult:
							{
								
								 SupplicantState currentState = m_wiFiAdmin.getWifiInfo().getSupplicantState();  
								
								 if(SupplicantState.DISCONNECTED == currentState){   
										 Toast.makeText(NetworkActivity.this.getApplicationContext(), "DISCONNECTED "+m_wiFiAdmin.getWifiInfo().getSSID(), Toast.LENGTH_LONG).show();
										    }    
										// WifiInfo.getSSID wraps UTF-8 names in double quotes,
										// hence the replaceAll before comparing. A completed link
										// to the router sets m_target_available, and any state
										// other than completed clears it.
										if(SupplicantState.COMPLETED == currentState)   
										 {
										// 说明已经成功连接到一个接入点了
											if(m_wiFiAdmin.getWifiInfo().getSSID().replaceAll("\"", "").equals(m_target_ssid))
											{
												m_target_available = true;
											}
											else if 
											(m_wiFiAdmin.getWifiInfo().getSSID().replaceAll("\"", "").equals(m_icongo_ssid))
											{
											}
											
										}   
										else 
										 {
											
											m_target_available = false;
										 }           

							}
							 break;
							 
						case m_nError:
							 {
								
								tv_test.setText("验证错误");
 

							 }
							 break;
							 
						case m_nTest:
							 { 
								String ssid=msg.obj.toString();
								ssid=ssid.replaceAll("\"", "");
								tv_test.setText(ssid);
								
								 tv_stat.setText("stat="+m_stat);
								
								// On the router at step 1, this moves to step 2 and joins the
								// module. On the router after the module accepted the settings
								// (m_final_task), it marks the task done, which stops polling, and
								// shows the success dialog.
								if (ssid.equals(m_target_ssid))
								{
									// Requires the active network to be a connected Wi-Fi link,
									// not just a matching SSID.
									if (isWifiConnect())
									{ 
									if (m_stat==1)
									{
										m_stat = 2; 
										tv_log.setText("连接 "+m_icongo_ssid);
										tv_stat.setText("stat="+m_stat);
										
										new Thread(new Wifi_iconcgo_Thread()).start(); 
									}
									else if (m_final_task)
									{
										m_task_finish = true;
										// m_waitclick keeps later polls from stacking dialogs
										// until the button clears it.
										if (m_waitclick == false)
										{
											//弹窗 指 返回 完成

											m_waitclick = true;
	    	        						try {
	    								        Dialog dlg = createExitDialog();
	    								        dlg.show();
	    									} catch (Exception e) {}
	    	                        	}
									}
							
									}
								}
								else if ((ssid.equals(m_icongo_ssid))&&(isWifiConnect())) 
								{
									// Only the move from step 2 starts ApiThread; later polls at
									// step 4 just refresh tv_stat, so ApiThread runs once per
									// attempt.
									if (m_stat==2)
									{
										m_stat = 4;
		    							new Thread(new ApiThread()).start();
		    						 
		    							tv_log.setText("连接"+m_icongo_ssid +" 成功"); 
										 
									}
									else
									 {
										 tv_stat.setText("stat="+m_stat);
										 
									 } 

								}
							 }
							 break;
							 
						case m_nMSG_OK:
						{
							// Worker threads report their progress text through this case.
							String strMsg = msg.obj.toString();
							tv_log.setText(strMsg);
						}
						break;
	        	            
					    case m_nAT_FINISH:
					 		NetworkActivity.this.finish();
				 		break;
				 		
					    case m_nMSG_SET_ICOCGO_OK: 
					    {
					    	
							// The module accepted the settings and a reboot, so the router is
							// rejoined and the SSID poll, now with m_final_task set, detects
							// success. Wifi_target_Thread waits 3 s before connecting, so setting
							// the flag after starting it is in time.
							tv_log.setText("等待连接目标网络");
				        	
							tv_try.setVisibility(View.VISIBLE);
							
							new Thread(new Wifi_target_Thread()).start();
							
							m_final_task = true;

					    }
					    break;
					    
						default:
							break;
					}
			}
	    };
	
	/**
	 * Runs while joined to the module access point. It polls /sys/scan until the reply parses (up
	 * to 80 tries, 500 ms apart) and reports whether the module sees the target router and its
	 * RSSI. It then posts the network settings and a reboot command through socketPost; success is
	 * judged only by "200" appearing in the reboot reply.
	 */
	class ApiThread implements Runnable {

        @Override  
        public void run() {              
        	 try
             {
        		 Message nm = new Message();

         		nm.obj =  "开始发送配置命令";
    			nm.what = m_nMSG_OK;
    			handler.sendMessage(nm);
    			Thread.sleep(500);
    			
    			String strRet = "";
    			List<ApiNetworkItem> networks_list = null;
    			int  i = 0;

    			for (i = 0; i < 80; ++i) {
    				 // A failed GET returns "", so ParseApiNetworks returns null and a module that
    				 // is still starting up just costs another try.
    				 strRet =getRequest("http://" + getSharedPreferences("settings", Context.MODE_PRIVATE).getString("module", "192.168.1.254:80") + "/sys/scan", "");
    				networks_list = ParseApiNetworks(strRet);
    				if (networks_list != null)
    				{
    					break;
    				}
    				Thread.sleep(500);
    				Log.d("ApiThread", "SCAN");
    				
    				
    			}
    			if (networks_list == null)
    			{
    				// m_stat 0 makes the handler restore the try button when this failure message
    				// arrives.
    				m_stat = 0;
    				nm = new Message();
    				nm.obj = "获取wifi列表失败";
    				nm.what = m_nMSG_OK;
    				handler.sendMessage(nm);
    				return;
    			}
    			
    			// wifi stays null unless a row's Ssid equals m_target_ssid exactly; the outcome
    			// only changes the message, and the settings are sent either way.
    			ApiNetworkItem wifi = null;
    			// 遍历列表，找到需要的 wifi
    			for (i = 0; i < networks_list.size(); i++) {
    				wifi = networks_list.get(i);
    				if (wifi.Ssid.equals(m_target_ssid))
    					break;
    				wifi = null;
    			}
    		
    			nm = new Message();
    		
    			nm.obj = wifi == null ? "获取wifi列表成功 未找到" + m_target_ssid : "获取wifi列表成功 信号强度" + wifi.RSSI;
    			nm.what = m_nMSG_OK;
    			handler.sendMessage(nm); 
				 
    			Thread.sleep(500);
    			
    			//set ssid pwd
    			JSONObject jParam = new JSONObject();
    			// The JSON carries the target SSID, the passphrase, security "auto" and dhcp 1,
    			// and is sent unencoded as the raw POST body.
    			jParam.put("wlan_mode", 1);
				jParam.put("apchannel",0);

                jParam.put("ssid",m_target_ssid);
				jParam.put("security", "auto");
				jParam.put("passphrase", m_target_pwd);

				jParam.put("dhcp", 1);
				
				
				strRet = socketPost("sys/network", jParam.toString());
    			
    			nm = new Message();
    		
    			nm.obj = "设置网络 ret" + strRet;
    			nm.what = m_nMSG_OK;
    			handler.sendMessage(nm);
    			
    			
    			Thread.sleep(1000);

    			String Cmd = "{\"command\":\"reboot\"}";
    			
    			strRet = socketPost("sys/command", Cmd);
    			
    			nm = new Message();
			
				nm.obj = "reboot ret" + strRet;
				nm.what = m_nMSG_OK;
				handler.sendMessage(nm);
				
				// The raw reply begins with the HTTP status line, so "200" there, or anywhere in
				// the body, counts as accepted.
				if (strRet.contains("200"))
				{
					nm = new Message();
	    			
					nm.obj = "reboot ret" + strRet;
					nm.what = m_nMSG_SET_ICOCGO_OK;
					handler.sendMessage(nm);
					 
				}
				
				// Reset on both outcomes so the try button returns; an exception anywhere above
				// skips this and leaves m_stat at 4.
				m_stat = 0;

				return;
    			
             }	catch (Exception e)
				 {
			 		Log.d("ExcuteThread Exception",e.toString());

				 } 
        	} 
	}

	// 每2秒检查当前连接的wifi，最多30次
	class Wifi_Check_Thread implements Runnable {

        @Override  
        public void run() {             
        	// Polls at most 30 times, 2 s apart (about 60 s), and stops early once the handler
        	// sets m_task_finish. The whole flow, including ApiThread and the router rejoin, must
        	// finish within that window for the handler to see it.
        	for (int i = 0; i < 30 && !m_task_finish; i++)
        	{
	       	 try
	            {
	        		Thread.sleep(2000);
	        		
	        		// The raw SSID, quotes included, is posted; the handler strips the quotes.
	        		String ssid = m_wiFiAdmin.getWifiInfo().getSSID();
	        		if (!ssid.equals(m_target_ssid))
	        		{
	        			ssid.equals(m_icongo_ssid);
	        		}
	        		
	        		Message msg = handler.obtainMessage(m_nTest);
	        		msg.obj = ssid;
	        		handler.sendMessage(msg);
	            }	catch (Exception e)
					 {
				 		Log.d("ExcuteThread Exception",e.toString());

					 }
        	}
       }
   }

	
	class Wifi_iconcgo_Thread implements Runnable {

        @Override  
        public void run() {             
       	 try
            {
        		// Waits 3 s after the router join is confirmed, then joins the module's open
        		// access point. The toasts only report whether the request was accepted; the SSID
        		// poll detects the real connection, and runOnUiThread is needed because this is a
        		// worker thread.
        		Thread.sleep(3000);
    			 
        		Boolean f = m_wiFiAdmin.Connect(m_icongo_ssid,"",WifiAdmin.WifiCipherType.WIFICIPHER_NOPASS);
				if (f)
	        	{
	              runOnUiThread(() -> Toast.makeText(NetworkActivity.this.getApplicationContext(), "connecting "+m_icongo_ssid+" wifi network", Toast.LENGTH_LONG).show());
	        	}
				else
				{
					  runOnUiThread(() -> Toast.makeText(NetworkActivity.this.getApplicationContext(), "try "+m_icongo_ssid+" wifi  fail", Toast.LENGTH_LONG).show());
				}
				
				return;
				
            }	catch (Exception e)
				 {
			 		Log.d("ExcuteThread Exception",e.toString());

				 }         
       }
   }

	class Wifi_target_Thread implements Runnable {

        @Override  
        public void run() {             
       	 try
            {
        		// Rejoins the router after a 3 s pause with the stored password, choosing open or
        		// WPA the same way onTryClick does; the SSID poll detects completion.
        		Thread.sleep(3000);
    			 
        		if (m_target_pwd.equals(""))
        		{
        			m_wiFiAdmin.Connect(m_target_ssid,"",WifiAdmin.WifiCipherType.WIFICIPHER_NOPASS);
        		}
        		else
        		{
        			m_wiFiAdmin.Connect(m_target_ssid,m_target_pwd,WifiAdmin.WifiCipherType.WIFICIPHER_WPA);
        		}
				
				
				return;
				
            }	catch (Exception e)
				 {
			 		Log.d("ExcuteThread Exception",e.toString());

				 }         
       }
   }
	

	
	
	/**
	 * Parses the positional arrays from /sys/scan into ApiNetworkItem rows. It returns null on
	 * malformed JSON, including "", and an empty list when "networks" is empty, which ApiThread
	 * still treats as a finished scan.
	 */
	private List<ApiNetworkItem> ParseApiNetworks(String strResult) {
		List<ApiNetworkItem> networks_list = new ArrayList<ApiNetworkItem>();
		// json ：{"networks":[[ssid, mac, cryt, chanel, rssi], ...],"status":200,"version":"..."} 
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray jsonItems = jsonObject.getJSONArray("networks");
			for (int i = 0; i < jsonItems.length(); i++) {
				JSONArray j_arr_tiem = (JSONArray) jsonItems.opt(i);
				ApiNetworkItem Item = new ApiNetworkItem();
				Item.Ssid = j_arr_tiem.get(0).toString();
				Item.Mac = j_arr_tiem.get(1).toString();
				Item.Cryt = j_arr_tiem.get(2).toString();
				// toString lets both numbers and numeric strings parse, e.g.
				// ["home","m","c",6,"-52"] gives Chanel 6 and RSSI -52. A non-numeric value throws
				// NumberFormatException, which is not caught here and ends ApiThread through its
				// catch.
				Item.Chanel = Integer.parseInt(j_arr_tiem.get(3).toString());
				Item.RSSI = Integer.parseInt(j_arr_tiem.get(4).toString());
				networks_list.add(Item);
			}
			return networks_list;
		} catch (JSONException e) {
			System.out.println("Json parse error");
			e.printStackTrace();
		}
		return null;
	}
	
}
