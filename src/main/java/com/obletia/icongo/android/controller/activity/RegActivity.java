/*
 * Runs a sign-up screen that collects a phone number, password, SMS code and optional details,
 * sends each request through getAsyncData, and handles every reply in processData by its command
 * number. The country, province, city and area spinners load lazily: a touch stores the level
 * under the Session "cmd" key and asks for that list, and the reply refills index-aligned name and
 * code lists, then reopens the spinner. After a successful registration the stored credentials are
 * used to log in, and a scanned barcode is checked before it registers. An advert pager built from
 * JSON cached in preferences turns every four seconds while the screen is started.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.util.ADinfo;
import com.obletia.icongo.android.util.Session;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APP, getAsyncData and the command plumbing come from BaseActivity; processData branches on the
 * same command numbers that this class passes to getAsyncData.
 */
public class RegActivity extends BaseActivity{
	/**
	 * These three hold the same values as View.GONE, View.INVISIBLE and View.VISIBLE; the
	 * visibility calls below use the View constants.
	 */
	public static final int GONE = 8;
	public static final int INVISIBLE = 4;
	public static final int VISIBLE = 0;
	private String areaid;
	private String RecID;
	private String provinceid;
	private String cityid;
	private String contryid;
	private Button btn_get_tel_vrf;
	/**
	 * Created only when at least one advert is cached, so it stays null on a screen without
	 * adverts and ScrollTask checks for that.
	 */
	private ViewPager viewPager; //android-support-v4中的滑动组件
	/**
	 * Index-aligned with ad_list and titles: entry i shows the picture of advert i.
	 */
	private List<ImageView> imageViews; //滑动的图片集合
	private String[] titles; //图片标题
	/**
	 * One dot per advert, taken from the five fixed dot views, so it also has ad_list's length.
	 */
	private List<View> dots; //图片标题正文的那些点
	private TextView tv_title;
	
	private List<ADinfo> ad_list = new ArrayList<ADinfo>();
	/**
	 * Shared between the UI thread (page changes, advert clicks) and the executor thread in
	 * ScrollTask, which advances it.
	 */
	private int currentItem = 0; //当前图片的索引号

	private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Each address level keeps an adapter over a name list and a parallel code list; a spinner
	 * position indexes both, so they must be cleared and filled together.
	 */
	private ArrayAdapter<CharSequence> adapteCountry = null;
	private List<CharSequence> dataContries = new ArrayList<CharSequence>();
	private List<CharSequence> codeContries = new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence> adapteProvince = null;
	private List<CharSequence> dataProvince = new ArrayList<CharSequence>();
	private List<CharSequence> codeProvince = new ArrayList<CharSequence>();	
	
	private ArrayAdapter<CharSequence> adapteCity = null;
	private List<CharSequence> dataCity = new ArrayList<CharSequence>();
	private List<CharSequence> codeCity = new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence> adapteArea = null;
	private List<CharSequence> dataArea = new ArrayList<CharSequence>();
	private List<CharSequence> codeArea = new ArrayList<CharSequence>();
	
	private int sele_contry_id = -1;
	private int sele_province_id = -1;
	private int sele_city_id = -1;
	private int sele_area_id = -1;
	
	private boolean m_first;
	/**
	 * Code of the entry that was selected just before the last reload of that level. It is used to
	 * reselect the same entry after the reload, and SpinnerListener compares new picks against it
	 * to decide whether the child levels are stale.
	 */
	private String m_LastCountryCode;
	private String m_LastProvinceCode;
	private String m_LastCityCode;
	private String m_LastAreaCode;
	
	private boolean OPT_ADD = true;
	private int iflagnum = 0;
	
	EditText et_tel;
	
	EditText et_pwd,et_pwd_confirm;
	private Spinner spi_country,spi_province,spi_city,spi_area;
	EditText et_birthday;
	
	/**
	 * Created afresh by each verification-code request and null before the first one, which is why
	 * onDestroy checks it.
	 */
	private TimeCount timeCount;
	
	 /**
	  * Passed to showDialog; onCreateDialog and onPrepareDialog key the date picker on it.
	  */
	 private static final int DATE_DIALOG_ID = 11;  
	 /**
	  * Message what for dateandtimeHandler; it equals 0, the default what of a new Message.
	  */
	 private static final int SHOW_DATAPICK = 0;    
	 /**
	  * Calendar fields, so mMonth is 0-based (January is 0) while the text in et_birthday is
	  * 1-based.
	  */
	 private int mYear;  
	 private int mMonth;  
	 private int mDay; 
	 
	 /**
	  * The "accountinfo" preferences hold the saved account and password and the cached advert
	  * JSON under "ad".
	  */
	 SharedPreferences sp = null;
	 
	 /**
	  * Barcode from the scanner, empty until a scan returns at least three characters; both
	  * registration paths send it as "aircondcode".
	  */
	 private String m_aircond_code = ""; 
	 
	 /**
	  * Set to true once ScanReg has sent its registration request.
	  */
	 private boolean m_scan = false;
	/**
	 * Order matters: the layout is set before any findViewById, sp is opened before InitAD reads
	 * it, and addSpinner wires the shared listeners into all four spinners before any list data
	 * exists.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		APP = (CairconApplication) getApplication();
		setContentView(R.layout.activity_register);
		
		sp = getSharedPreferences("accountinfo",Context.MODE_PRIVATE);
		
		TextView tv = (TextView)findViewById( R.id.tv_title_name );
		tv.setText("用户注册");
		
		btn_get_tel_vrf = (Button)findViewById(R.id.btn_get_tel_vrf);
		
	    et_tel = (EditText) findViewById(R.id.et_telnum); 
	    // When the phone field loses focus with some text in it, command 13006 is sent with that
	    // number; processData shows the server's message only when the reply's result code is 1.
	    // Empty input is only logged.
	    et_tel.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	if (hasFocus == false)
            	{
            		if (et_tel.getText().toString().length() >0 )
            		{
                        Log.i("tel", et_tel.getText().toString());
                        String tel =et_tel.getText().toString();
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("cmd", 13006);
                            obj.put("phone", tel);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        getAsyncData(13006,obj);
            		}
            		else
            		{
            			Log.i("tel", "null");
            		}
            	}
            }
        });
	    et_pwd = (EditText) findViewById(R.id.et_pwd); 
	    // Checked on focus loss: a length of 6 to 18 inclusive passes, so 5 or 19 characters bring
	    // up the dialog. The dialog only informs; the text stays and nothing is blocked.
	    et_pwd.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	if (hasFocus == false)
            	{
            		if (et_pwd.getText().toString().length() < 6 || et_pwd.getText().toString().length() >18 )
            		{
                        Log.i("pwd", "invalid length");
                        AlertDialog.Builder b = new AlertDialog.Builder(RegActivity.this);
                        b.setTitle("信息提示");
                        b.setMessage("密码数在6~18位之间，请重新输入。");
                        // The empty handler just lets the button close the dialog.
                        b.setPositiveButton("确认",new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface _dialog, int _which) {
                        		
                        	}

                        });
                        b.create().show();
            		}
            	}
            }
        });
	    
	    et_pwd_confirm = (EditText) findViewById(R.id.et_pwd_confirm); 
	    // The mismatch check runs only when the first password already has a valid length, so a
	    // too-short password does not also raise a mismatch dialog on top of the length dialog.
	    et_pwd_confirm.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	if (hasFocus == false)
            	{
            		String pwd = et_pwd.getText().toString();
            		if ( !(pwd.length() < 6 || pwd.length() >18) )
            		{
            			String pwd_c =  et_pwd_confirm.getText().toString();
            			if (! pwd.equals(pwd_c))
            			{
            			    AlertDialog.Builder b = new AlertDialog.Builder(RegActivity.this);
 	                        b.setTitle("信息提示");
 	                        b.setMessage("两次输入的密码不同，请重新输入");
 	                        b.setPositiveButton("确认",new DialogInterface.OnClickListener() {
 	                        	public void onClick(DialogInterface _dialog, int _which) {
 	                        		
 	                        	}
 	                        });
 	                        b.create().show();
            			}
            		}
            	}
            }
        });
	    
	    spi_country = (Spinner) super.findViewById(R.id.sele_country);
	    spi_province = (Spinner) super.findViewById(R.id.sele_province);
	    spi_city =  (Spinner) super.findViewById(R.id.sele_city);	
	    spi_area =  (Spinner)super.findViewById(R.id.sele_area);
	    
		et_birthday = (EditText) findViewById(R.id.et_birthday);
		// The touch listener opens the date picker, and the code below stops the keyboard from
		// appearing, so the birthday is entered only through the picker.
		et_birthday.setOnTouchListener(EditTouchListener);
		// On API 10 and lower, TYPE_NULL alone keeps the keyboard away; newer levels need the
		// per-field switch reached by reflection below.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			et_birthday.setInputType(InputType.TYPE_NULL);
		}
		else
		{
			this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
			boolean bok = true;
			try 
			{  
				final Class<EditText> cls = EditText.class;  
				Method setShowSoftInputOnFocus;   
				// getMethod finds public methods only, so each name works only where the platform
				// declares it public; if it is missing, the exception sends control to the second
				// name.
				setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);  
				setShowSoftInputOnFocus.setAccessible(true);   
				setShowSoftInputOnFocus.invoke(et_birthday, false);  
			}    
			catch (Exception e)
			{  
				e.printStackTrace(); 
				bok = false;
			}
			
			// The second method name is tried only when the first lookup or call threw; if both
			// fail, the field can still raise the keyboard, and the failure is only logged.
			if (!bok)
			{
				try { 
					final Class<EditText> cls = EditText.class;  
					Method setSoftInputShownOnFocus; 
					setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);  
					setSoftInputShownOnFocus.setAccessible(true);   
					setSoftInputShownOnFocus.invoke(et_birthday, false); 
				}    
				catch (Exception e) 
				{  
					e.printStackTrace(); 
				} 
			}
		}
		Calendar c = Calendar.getInstance();  
		mYear = c.get(Calendar.YEAR);  
		mMonth = c.get(Calendar.MONTH);  
		mDay = c.get(Calendar.DAY_OF_MONTH);  

		// Fills et_birthday with today's date as the default birthday; the hidden row still sends
		// it on registration.
		setDateTime(); 
	    
		OPT_ADD = true;
		iflagnum = 0;
		// Each spinner starts empty; its items arrive only after a touch requests the list from
		// the server.
		adapteCountry = addSpinner(R.id.sele_country,R.string.name_select_country,dataContries);
		adapteProvince = addSpinner(R.id.sele_province,R.string.name_select_province,dataProvince);
		adapteCity = addSpinner(R.id.sele_city,R.string.name_select_city,dataCity);
		adapteArea = addSpinner(R.id.sele_area,R.string.name_select_area,dataArea);
		m_first = true;
		

		// The optional rows start hidden; onGaoJiShuXinClick shows and hides them together.
		TableRow tr_birthday = (TableRow) findViewById(R.id.tr_birthday);
		tr_birthday.setVisibility(View.GONE);
		TableRow tr_country = (TableRow) findViewById(R.id.tr_country);
		TableRow tr_province = (TableRow) findViewById(R.id.tr_province);
		TableRow tr_city = (TableRow) findViewById(R.id.tr_city);
		TableRow tr_area = (TableRow) findViewById(R.id.tr_area);
		TableRow tr_address = (TableRow) findViewById(R.id.tr_address);
		TableRow tr_email = (TableRow) findViewById(R.id.tr_email);
		tr_email.setVisibility(View.GONE);
		tr_country.setVisibility(View.GONE);
		tr_province.setVisibility(View.GONE);
		tr_city.setVisibility(View.GONE);
		tr_area.setVisibility(View.GONE);
		tr_address.setVisibility(View.GONE);
		
		// Command 103 goes out with no payload as soon as the screen opens.
		getAsyncData(103, null);
		
		 // Errors while building the banner are only logged, so the screen opens without adverts.
		 try {
			InitAD();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Parses the cached advert JSON, whose "content" array holds objects with pic_url, click_url
	 * and ad_description, into ad_list, then builds one ImageView, title and dot per advert and
	 * attaches the pager. With no cache, or with a parse error, it returns before any pager
	 * exists.
	 */
	private void InitAD() throws Exception, IOException
	{
        String str = sp.getString("ad", null);
         if(str != null)
		 {
        	 try
				{
        		 ad_list.clear();
					JSONArray jsonADs;
					JSONObject resultObj = new JSONObject(str);
					jsonADs = resultObj.getJSONArray("content");
					// At most five adverts are kept, matching the five dot views v_dot0 to v_dot4
					// used below.
					for (int i = 0; i < jsonADs.length() && i < 5; i++)
					{
						// A missing key throws JSONException, which abandons the rest of the parse
						// and returns before any views are built, even if some items were already
						// added.
						JSONObject j_ad = (JSONObject) jsonADs.opt(i);
						ADinfo item = new ADinfo();
						item.picurl = j_ad.getString("pic_url");
						item.clickurl = j_ad.getString("click_url");
						item.title = j_ad.getString("ad_description");
						ad_list.add(item);
					}
				} catch (JSONException e)
				{
					System.out.println("Json parse error");
					e.printStackTrace();
					return;
				}
        	 
        	 titles = new String[ad_list.size()];
        for(int i=0;i<ad_list.size();i++) {
         titles[i] = ad_list.get(i).title;
        }

        imageViews = new ArrayList<ImageView>();
      for(int i=0;i<ad_list.size();i++) {
         ImageView imageView = new ImageView(this);
			
         // The cached file name is the last path segment of pic_url, e.g. "img/banner.jpg" gives
         // "banner.jpg"; with no slash, lastIndexOf gives -1 and the whole string is used.
         String filename= ad_list.get(i).picurl.substring(ad_list.get(i).picurl.lastIndexOf("/")+1);

  			File file = new File(CairconApplication.DB_FILE+"/ad/" + filename);
        // A picture that is not yet cached under DB_FILE/ad falls back to the bundled default
        // image, and the advert still opens its own link.
        if (!file.exists())
        {
            Bitmap bm = APP.getImageFromAssetsFile("ad_default.jpg");
            imageView.setImageBitmap(bm);
            imageView.setScaleType(ScaleType.FIT_XY);
            imageView.setOnClickListener(new OnClickListener() {
                   
                   // The click opens the link of currentItem rather than of this view's index; the
                   // page listener keeps currentItem equal to the page on screen, so they match.
                   public void onClick(View v) {
                  Log.d("LoginPageActivity", ad_list.get(currentItem).clickurl);
                  String strUrl = ad_list.get(currentItem).clickurl;
                      try
        {
           Uri uri=Uri.parse(strUrl); 
                    Intent it=new Intent(Intent.ACTION_VIEW,uri); 
                    startActivity(it); 
        }
        catch(Exception ex)
        {
            // Any failure to parse or start the view intent, such as no app to open the link, only
            // shows a toast with the link.
            Toast.makeText(getApplicationContext(),"url无效:"+strUrl, Toast.LENGTH_LONG).show();
        }
                   }
            });
              imageViews.add(imageView);
            // continue skips the decode path below, so each advert adds exactly one ImageView.
            continue;
        }
        
       
             // BitmapFactory.decodeFile returns null for an unreadable file, which leaves the view
             // blank instead of throwing.
             Bitmap bm = BitmapFactory.decodeFile(CairconApplication.DB_FILE + "/ad/" + filename );
            imageView.setImageBitmap(bm);
             imageView.setScaleType(ScaleType.FIT_XY);
             imageView.setOnClickListener(new OnClickListener() {
                   public void onClick(View v) {
                  Log.d("LoginPageActivity", ad_list.get(currentItem).clickurl);
                  String strUrl = ad_list.get(currentItem).clickurl;
                      try
        {
           Uri uri=Uri.parse(strUrl); 
                    Intent it=new Intent(Intent.ACTION_VIEW,uri); 
                    startActivity(it); 
        }
        catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(),"url无效:"+strUrl, Toast.LENGTH_LONG).show();
        }
                   }
            });
           imageViews.add(imageView);
          }


       dots = new ArrayList<View>();
       // With no adverts, the pager and title are never set up and viewPager stays null; the
       // single-dot branch below then always runs, since size is at least 1.
       if(ad_list.size()!=0){
          if (ad_list.size()>0)
          {
              View v = findViewById(R.id.v_dot0);
              v.setVisibility(View.VISIBLE);
              dots.add(v);
          }
       if (ad_list.size()>1)
       {
           View v = findViewById(R.id.v_dot1);
           v.setVisibility(View.VISIBLE);
           dots.add(v);
       }
       if (ad_list.size()>2)
       {
           View v = findViewById(R.id.v_dot2);
           v.setVisibility(View.VISIBLE);
           dots.add(v);
       }
       if (ad_list.size()>3)
       {
           View v = findViewById(R.id.v_dot3);
           v.setVisibility(View.VISIBLE);
           dots.add(v);
       }
       if (ad_list.size()>4)
       {
           View v = findViewById(R.id.v_dot4);
           v.setVisibility(View.VISIBLE);
           dots.add(v);
       }
       tv_title = (TextView) findViewById(R.id.tv_title);
         // The pager starts on page 0, so the first title is shown up front.
         tv_title.setText(titles[0]);
       viewPager = (ViewPager) findViewById(R.id.vp);
       viewPager.setAdapter(new MyAdapter());
      viewPager.setOnPageChangeListener(new MyPageChangeListener());
         }
		 }
	}
	/**
	 * Resets the date fields to today and writes them into the birthday field.
	 */
	private void setDateTime() {  
		final Calendar c = Calendar.getInstance();  
		mYear = c.get(Calendar.YEAR);  
		mMonth = c.get(Calendar.MONTH);  
		mDay = c.get(Calendar.DAY_OF_MONTH);  

		updateDateDisplay();  
	}  

	/** 
	 * Date Put method 
	 */  
	private void updateDateDisplay() {  
		// Writes year-month-day with a two-digit month and day, e.g. mMonth 2 and mDay 5 give
		// month "03" and day "05", because Calendar months start at 0.
		et_birthday.setText(new StringBuilder().append(mYear).append("-")  
		.append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append( "-" ) 
		.append( (mDay < 10)? "0" + mDay: mDay));  
	}  
	/**
	 * Stores the picked date in the shared fields, so the next onPrepareDialog reopens the picker
	 * on it.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() { 
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) { 
			mYear = year; 
			mMonth = monthOfYear; 
			mDay = dayOfMonth; 
			updateDateDisplay(); 
        } 
	}; 
	/**
	 * Attached only to et_birthday. On ACTION_UP it posts a message that makes dateandtimeHandler
	 * call showDialog; returning false lets the field still handle the touch as usual.
	 */
	private View.OnTouchListener EditTouchListener = new OnTouchListener() {    
		public boolean onTouch(View v, MotionEvent event) { 
			switch(event.getAction()) 
			{ 
			case MotionEvent.ACTION_DOWN: 
					Log.d("EditTouchListener", "ACTION_DOWN"); 
					break; 
			case MotionEvent.ACTION_UP: 
				Log.d("EditTouchListener", "ACTION_UP");  
				Message msg = new Message(); 
				// The if guards only the what assignment; sendMessage runs on every ACTION_UP, and
				// a fresh Message already has what 0, the value of SHOW_DATAPICK.
				if(et_birthday.equals((EditText) v)) 
					msg.what = SHOW_DATAPICK; 
							dateandtimeHandler.sendMessage(msg); 
							break; 
			default:  
				Log.d("EditTouchListener", "Action:" + event.getAction()); 
				break; 
			} 
						return false; 
				} 
	}; 
    /**
     * A managed dialog is created once per id and then reused, so it starts from the date fields
     * at first creation only.
     */
    protected Dialog onCreateDialog(int id) {  
		Dialog dialog = null;  
		switch (id) {  
	    case DATE_DIALOG_ID:  
			   dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);  
			   break;  
	    default:  
		   dialog = super.onCreateDialog(id);  
		   break;  
		   }  
		return dialog;  
    }  
    
    /**
     * Runs before every showing of the reused date picker and moves it to the current date fields.
     */
    protected void onPrepareDialog(int id, Dialog dialog) { 
    	switch (id) { 
    	case DATE_DIALOG_ID: 
    	((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay); 
    	break; 
    	default: 
    	break; 
		} 
    } 
    /**
     * Created with the activity on the main thread, so showDialog runs on the UI thread.
     */
    Handler dateandtimeHandler = new Handler(){ 
    	@Override  
    	public void handleMessage(Message msg) { 
    		switch(msg.what) { 
    	      case SHOW_DATAPICK: 
    	    	  showDialog(DATE_DIALOG_ID); 
    	    	  break; 
    	    	  default: 
    	    	  break; 
    		} 
    	} 
    };

	/**
	 * Wraps the per-level parameter in a command-90001 request that also carries the session
	 * token; processData reads the Session "cmd" entry to learn which level the reply fills.
	 */
	private void getAmtUnitAddr(JSONObject paraobj)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("cmd", 90001);
			jsonObject.put("token", APP.getToken());
			jsonObject.put("parameter", paraobj);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		getAsyncData(90001, jsonObject);		
		// With no network nothing went out, so no reply comes to clear the level.
		if(!APP.isNetworkConnected(getApplicationContext()))
			Session.getSession().remove("cmd");
	}	

	
	/**
	 * Clears the levels below a spinner once its pick differs, ignoring case, from the code
	 * selected before its last reload, so stale child lists are not submitted. Example: the
	 * country list was reloaded while "A" was selected, and the user now picks "B"; the province,
	 * city and area lists are emptied. Nothing is cleared while no earlier code is known.
	 */
	private OnItemSelectedListener SpinnerListener = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long rowId) {
			int ctrlid = parent.getId();
			switch (ctrlid)
			{
			case R.id.sele_country: 
				// position indexes codeContries because the name and code lists are filled
				// together.
				String id = codeContries.get(position).toString();
				if(m_LastCountryCode!= null && m_LastCountryCode.length()>0 && ! id.equalsIgnoreCase(m_LastCountryCode))
		    	{
		    		clearProvinces();
		    		clearCities();
		    		clearAreas();
		    		
		    		adapteProvince.notifyDataSetChanged();
		    		adapteCity.notifyDataSetChanged();
		    		adapteArea.notifyDataSetChanged();
		    	}
				
			break;
				
			case R.id.sele_province: 

				String idpro = codeProvince.get(position).toString();
				if(m_LastProvinceCode != null && m_LastProvinceCode.length()>0 && ! idpro.equalsIgnoreCase(m_LastProvinceCode))
		    	{
					clearCities();
					clearAreas();
					adapteCity.notifyDataSetChanged();
		    		adapteArea.notifyDataSetChanged();
		    	}
			break;
				
			case R.id.sele_city: 
				String idcity = codeCity.get(position).toString();
				if(m_LastCityCode != null && m_LastCityCode.length()>0 && !idcity.equalsIgnoreCase(m_LastCityCode))
		    	{
					 clearAreas();
					 // The area spinner has no case, since no level sits below it.
					 adapteArea.notifyDataSetChanged();
		    	}
			break;
			}
		}
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
	};
	
	/**
	 * On ACTION_DOWN it requests the list for the touched level, using the parent level's selected
	 * code as the id, and "-1" for countries. It returns true to swallow the touch, so the spinner
	 * does not open on its old list; processData opens it with performClick once the list arrives.
	 */
	private OnTouchListener TouchListener = new OnTouchListener() {
	   public boolean onTouch(View focus, MotionEvent event) {
			boolean bHandle = false;
	        switch(event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	 // One list at a time: its reply finds its level only by the "cmd" entry, which a
	        	 // second request would overwrite. The touch waits for the reply that clears it.
	        	 if(Session.getSession().get("cmd") != null)
	        		 return true;
	        	 if(R.id.sele_country == focus.getId())
	        	 {
	        		 
        			JSONObject paraobj = new JSONObject();
					try {
						paraobj.put("id", "-1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		 
					 // The level must be stored before getAmtUnitAddr runs, because that method
					 // removes it again when there is no network.
					 Session.getSession().put("cmd","GET_CONTRY");
					 getAmtUnitAddr(paraobj);
					 bHandle = true;
	        	 }
	        	 else if(R.id.sele_province == focus.getId())
		        {
		        	 int sipos = spi_country.getSelectedItemPosition();
		        	 // An empty parent spinner reports -1, so a touch on a child level only
		        	 // prompts the user to choose the parent first and sends nothing.
		        	 if (-1 != sipos)
		        		{
		        		 String ccode = codeContries.get(sipos).toString();
			        			JSONObject paraobj = new JSONObject();
								try {
									paraobj.put("id", ccode);
								} catch (JSONException e) {
									e.printStackTrace();
								}
			        		    Session.getSession().put("cmd","GET_PROVINCE");
			        		    getAmtUnitAddr(paraobj); //国家==>省和直辖市获取
		        		}
		        	 	else
		        	 	{
		        	 		Toast.makeText(getApplicationContext(),"请先选择国家", Toast.LENGTH_LONG).show();
		        	 		
		        	 	}
		        	
		        	
		        	// The touch is swallowed even when nothing is sent, so an empty child list
		        	// never opens.
		        	bHandle = true;
		        }
	        	else if(R.id.sele_city == focus.getId())
		        {
		        	int sipos = spi_province.getSelectedItemPosition();
		        	if (-1 != sipos)
	        		{
		        		String provincecode = codeProvince.get(sipos).toString();
		        		JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", provincecode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		        		Session.getSession().put("cmd","GET_CITY");
		        		getAmtUnitAddr(paraobj);
	        		}
	        		else
	        		{
	        			Toast.makeText(getApplicationContext(),"请先选择省市", Toast.LENGTH_LONG).show();
	        		}
		        	
		        	bHandle = true;
		        }
	        	else if(R.id.sele_area == focus.getId())
		        {
		        	int sipos = spi_city.getSelectedItemPosition();
		        	if (-1 != sipos)
	        		{
		        		String citycode = codeCity.get(sipos).toString();
		        		JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", citycode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		        		Session.getSession().put("cmd","GET_AREA");
		        		getAmtUnitAddr(paraobj);
	        		}
		        	else
		        	{
		        		Toast.makeText(getApplicationContext(),"请先选择市县", Toast.LENGTH_LONG).show();
		        	}
		        	bHandle = true;
		        }
	          break;
	        case MotionEvent.ACTION_UP:
	             break;
	        }
	        
	        // Other touch actions return false and are left to the spinner.
	        return bHandle;
	    }
	};
	
	/**
	 * ArrayAdapter keeps the list it is given, not a copy, so later clear and add calls on that
	 * data list, followed by notifyDataSetChanged, change what the spinner shows.
	 */
	private ArrayAdapter<CharSequence> addSpinner(int vresid,int promptId, List<CharSequence> objects)
	{  
        Spinner spi = (Spinner) super.findViewById(vresid);
        spi.setPromptId(promptId);
		ArrayAdapter<CharSequence> adapter = 
                new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, 
                    objects);

            // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner
        spi.setAdapter(adapter);
		spi.setOnItemSelectedListener(SpinnerListener);
		spi.setOnTouchListener(TouchListener);
        return adapter;
	}	
	
	/**
	 * Empties the name and code lists together so their positions stay aligned; the caller must
	 * then call notifyDataSetChanged on the matching adapter.
	 */
	private void clearContries()
	{
		dataContries.clear();
		codeContries.clear();
	}
	
	private void clearProvinces()
	{
		dataProvince.clear();
		codeProvince.clear();
	}
	
	private void clearCities()
	{
		dataCity.clear();
		codeCity.clear();
	}
	
	private void clearAreas()
	{
		dataArea.clear();
		codeArea.clear();
	}
	
	/**
	 * Rebuilds the country lists from a JSON array of objects with "name" and "id" and returns the
	 * index whose id matches code, ignoring case, or 0 if none does. Example: code "12" with ids
	 * "10", "12", "15" gives 1. A null or empty array keeps the old lists and returns 0.
	 */
	private int  loadContryData(JSONArray jsobjs,String code)
	{
		int idex = 0;
		if (jsobjs != null && jsobjs.length() != 0)
		{
			idex = 0;
			clearContries();
			int size = jsobjs.length();
			for (int i = 0; i < size; i++)
			{
				try
				{
						JSONObject mtance = (JSONObject)jsobjs.get(i);
						String areaname = mtance.getString("name");
						dataContries.add(areaname);
						codeContries.add(mtance.getString("id"));
						
						 if(code != null && code.equalsIgnoreCase(mtance.getString("id")) )
		            	{
		            		idex = i;
		            	}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return idex;
	}
	
	/**
	 * Works like loadContryData, filling the province lists.
	 */
	private int loadProvinceData(JSONArray jsobjs,String code)
	{
		int idex = 0;
		if (jsobjs != null && jsobjs.length() != 0)
		{
			idex = 0;
			clearProvinces();
			int size = jsobjs.length();
			for (int i = 0; i < size; i++)
			{
				try
				{
						JSONObject mtance = (JSONObject)jsobjs.get(i);
						String areaname = mtance.getString("name");
						dataProvince.add(areaname);
						codeProvince.add(mtance.getString("id"));
						
						if(code != null && code.equalsIgnoreCase(mtance.getString("id")) )
		            	{
		            		idex = i;
		            	}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}			
		}
		return idex;
	}
	
	/**
	 * Works like loadContryData, filling the city lists.
	 */
	private int loadCityData(JSONArray jsobjs,String code)
	{
		int idex = 0;
		if (jsobjs != null && jsobjs.length() != 0)
		{
			idex = 0;
			clearCities();
			int size = jsobjs.length();
			for (int i = 0; i < size; i++)
			{
				try
				{
						JSONObject mtance = (JSONObject)jsobjs.get(i);
						String areaname = mtance.getString("name");
						dataCity.add(areaname);
						codeCity.add(mtance.getString("id"));
						
						if(code != null && code.equalsIgnoreCase(mtance.getString("id")) )
		            	{
		            		idex = i;
		            	}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return idex;
	}
	
	/**
	 * Works like loadContryData, filling the area lists.
	 */
	private int loadAreaData(JSONArray jsobjs,String code)
	{
		int idex = 0;
		if (jsobjs != null && jsobjs.length() != 0)
		{
			idex = 0;
			clearAreas();
			int size = jsobjs.length();
			for (int i = 0; i < size; i++)
			{
				try
				{
						JSONObject mtance = (JSONObject)jsobjs.get(i);
						String areaname = mtance.getString("name");
						dataArea.add(areaname);
						codeArea.add(mtance.getString("id"));
						
						 if(code != null && code.equalsIgnoreCase(mtance.getString("id")) )
		            	{
		            		idex = i;
		            	}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return idex;
	}	
	
	/**
	 * Expects a reply with result.code, result.errmsg and a content array. It returns -1 on a
	 * nonzero code or a parse error, after a toast; otherwise it returns the index to select. An
	 * addrtype matching no level loads nothing and returns 0.
	 */
	private int parseAddrinfo(String addrtype, Object obj,String selcode)
	{
		int idex = -1;
		JSONObject jsonObj = (JSONObject) obj;
		JSONObject resultObj;
		try
		{
			resultObj = (JSONObject) jsonObj.get("result");
			if (resultObj.getInt("code") == 0)
			{
				JSONArray jsobjs = (JSONArray) jsonObj.get("content");
				idex = 0;
				if (addrtype.equalsIgnoreCase("country"))
				{
				    //加载区域信息
					idex = loadContryData(jsobjs,selcode);
				}
			    else if (addrtype.equalsIgnoreCase("province"))
			    {
				    //加载省数据
			    	idex = loadProvinceData(jsobjs,selcode);
			    }
			    else if (addrtype.equalsIgnoreCase("city"))
			    {
				    //加载市数据
			    	idex = loadCityData(jsobjs,selcode);
			    }
			    else if (addrtype.equalsIgnoreCase("area"))
			    {
				    //加载县级数据
			    	idex = loadAreaData(jsobjs,selcode);
			    }
			}
			else
			{
				Toast.makeText(getApplicationContext(), resultObj.getString("errmsg"), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "服务器返回数据错误", Toast.LENGTH_LONG).show();
		}
		return idex;
	}
	
	/**
	 * Handles a reply by the command number it was sent with. A null reply means the request
	 * failed, and the toast is shown for every command before any branch runs.
	 */
	public void processData(int cmdReq,Object obj)
	{
		if(obj == null)
		{
			Toast.makeText(getApplicationContext(), "网络连接失败,请检查网络！", Toast.LENGTH_LONG).show();
			// Only the address command holds the Session "cmd" lock, so only it needs releasing on
			// failure.
			if(90001 == cmdReq)
				Session.getSession().remove("cmd"); // the next touch may ask for the list again
		}
		else if (90001 == cmdReq) {
			// Each level first remembers the code currently selected, reloads its lists, reselects
			// the entry with that code at its new index, and opens the dropdown that TouchListener
			// held back. On -1 the old selection and lists stay.
			if(Session.getSession().get("cmd").equals("GET_CONTRY")) {
				int ipos = spi_country.getSelectedItemPosition();
            	if (ipos != -1)
            		m_LastCountryCode = codeContries.get(ipos).toString();
            	
				ipos = parseAddrinfo("country", obj,m_LastCountryCode);
				if(ipos != -1)
				{
					spi_country.setSelection(ipos);

					adapteCountry.notifyDataSetChanged();
					spi_country.performClick();
				}
			} else if(Session.getSession().get("cmd").equals("GET_PROVINCE")) {
				// A local view shadowing the field; it is the same spinner found by the same id.
				Spinner spi_province = (Spinner) super.findViewById(R.id.sele_province);
				int ipos = spi_province.getSelectedItemPosition();
            	if (ipos != -1)
            		m_LastProvinceCode = codeProvince.get(ipos).toString();
            	
				ipos = parseAddrinfo("province", obj,m_LastProvinceCode);
				if(ipos != -1)
				{
					spi_province.setSelection(ipos);
					
					adapteProvince.notifyDataSetChanged();
					spi_province.performClick();
				}
			} else if(Session.getSession().get("cmd").equals("GET_CITY")) {
				Spinner spi_city = (Spinner) super.findViewById(R.id.sele_city);
				int ipos = spi_city.getSelectedItemPosition(); 
            	if (ipos != -1)
            		m_LastCityCode = codeCity.get(ipos).toString();
            	
				ipos = parseAddrinfo("city", obj,m_LastCityCode);
				if(ipos != -1)
				{
					spi_city.setSelection(ipos);
					
					adapteCity.notifyDataSetChanged();
					spi_city.performClick();
				}
			} else if(Session.getSession().get("cmd").equals("GET_AREA")) {
				Spinner spi_area = (Spinner) super.findViewById(R.id.sele_area);
				int ipos = spi_area.getSelectedItemPosition();
            	if (ipos != -1)
            		m_LastAreaCode = codeArea.get(ipos).toString();
            	
				ipos = parseAddrinfo("area", obj,m_LastAreaCode);
				if(ipos != -1)
				{
					spi_area.setSelection(ipos);
					adapteArea.notifyDataSetChanged();
					spi_area.performClick();
				}
			}
			// Releasing the level here lets TouchListener accept the next list request.
			Session.getSession().remove("cmd");
		} else if (10 == cmdReq) {
			if(obj == null)
			{
				Toast.makeText(getApplicationContext(), "网络连接失败,请检查网络！", Toast.LENGTH_LONG).show();
			}
			else
			{
				JSONObject jsonObj = (JSONObject) obj;
				try
				{
					String errMsg = jsonObj.getString("errmsg");
					if (jsonObj.getInt("code") == 0)
					{
						int remain =jsonObj.getInt("vefcount");
						TextView tv_tip = (TextView)findViewById(R.id.tv_tip);
						tv_tip.setText("每天只能获取5次验证码，剩余"+remain+"次");
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("验证码");
						builder.setPositiveButton("确定", null);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage("已发送");
						builder.show();
					}
					else {
	                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                    builder.setTitle("验证码");
	                    builder.setPositiveButton("确定", null);
	                    builder.setIcon(android.R.drawable.ic_dialog_info);
	                    builder.setMessage(errMsg);
	                    builder.show();
	                    timeCount.cancel();//手动停止计时
	                    timeCount.onFinish(); 
					}
				} catch (JSONException e)
				{
					System.out.println("Json parse error");
					e.printStackTrace();
					timeCount.cancel();//手动停止计时
	                timeCount.onFinish(); 
					return;
				}
			}
		}
		else if( 13006 == cmdReq)
		{	
			Log.i("CMD_TEL_IF_REGISTED", obj.toString());
			JSONObject resultObj;
			try
			{
				JSONObject jsoObj = (JSONObject) obj;
				resultObj = jsoObj.getJSONObject("result");
			} catch (JSONException e)
			{
				e.printStackTrace();
				return;
			}
		    try {
                if (resultObj.getInt("code") == 1)
                {
                    String errMsg = resultObj.getString("errmsg");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("信息提示");
                    builder.setPositiveButton("确定", null);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setMessage(errMsg);
                    builder.show();

                }
            } catch (JSONException e) {
                System.out.println("Json parse error");
                e.printStackTrace();
            }		
		}
		else if(100 == cmdReq)
		{
			JSONObject jsonObj = (JSONObject) obj;
			try
			{
				String errMsg = jsonObj.getString("errmsg");
				int code = jsonObj.getInt("code");
				if (code == 0)
				{
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("account", et_tel.getText().toString());
					editor.putString("password", et_pwd.getText().toString());
					editor.commit();
					APP.ResetAll();
					Login();
				}
				else
				{
					Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e)
			{
				System.out.println("Json parse error");
				e.printStackTrace();
				return;
			}
		}else if( 153 == cmdReq)
		{

			if(obj == null)
			{
				Toast.makeText(getApplicationContext(),"网络连接失败，请您检查网络！", Toast.LENGTH_LONG).show();
			}
			else
			{
				JSONObject jso = (JSONObject) obj;
				JSONObject result;
				try
				{
					result= (JSONObject) jso.get("result");
					if(result.getInt("code") == 0)
					{
						getAsyncData(5632, null);
						APP.SetUserId(et_tel.getText().toString());
						APP.m_pwd = et_pwd.getText().toString();
						APP.setLogin(true);
						
						 AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage("注册成功，是否要绑定空调");
						
	                    builder.setCancelable(false).setPositiveButton("立即登录",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                int id) {
                                                    Intent intent = new Intent(RegActivity.this, MainNavActivity.class);
                                                    RegActivity.this.startActivity(intent);   
                                                    RegActivity.this.finish();
                                                }
                                            }).setNegativeButton("绑定空调",
                                        new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                            int id) {
                                                        dialog.cancel();
                                                        Intent intent = new Intent(RegActivity.this, ScanBindActivity.class);
                                    					// Request code 0 is the same one the scanner uses,
                                    					// so the result of this screen also goes through the
                                    					// barcode branch of onActivityResult.
                                    					RegActivity.this.startActivityForResult(intent, 0);
                                					                    
                                                    }
                                                });
	                        Dialog dialog = builder.create();
							dialog.show();
					
					}
					else
					{
						String strmsg = result.getString("errmsg");
						if (strmsg.length() <= 0)
						{
							strmsg = "登录失败";
						}
						Toast.makeText(getApplicationContext(),strmsg, Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if( 110016 == cmdReq)
		{	
			Log.i("CMD_TEL_IF_REGISTED", obj.toString());
			JSONObject resultObj;
			try
			{
				JSONObject jsoObj = (JSONObject) obj;
				resultObj = jsoObj.getJSONObject("result");
			} catch (JSONException e)
			{
				e.printStackTrace();
				return;
			}
		    try {
                if (resultObj.getInt("code") == 1)
                {
                    Dialog dlg = createConfDialog();
                    dlg.show();
                }
                else
                {
                	ScanReg();
                }
            } catch (JSONException e) {
                System.out.println("Json parse error");
                e.printStackTrace();
            }		
		}
	}
	
	/**
	 * Only informs the user; closing it leaves the form as it was, ready for another scan.
	 */
	public Dialog createConfDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("空调已被绑定，请扫描其他空调");
		builder.setCancelable(false).setPositiveButton("确定",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

			}
		});

		return builder.create();
	}
	
	/**
	 * Its button opens NetworkActivity with "nav" set to true under request code 1;
	 * onActivityResult answers request code 1 by resetting the application and calling Login.
	 */
	public Dialog createExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("恭喜您，空调快速绑定成功");
		builder.setCancelable(false).setPositiveButton("下一步",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				Intent intent = new Intent(RegActivity.this, NetworkActivity.class);
				intent.putExtra("nav", true);
				startActivityForResult(intent,1);
			}
		});

		return builder.create();
	}
	
	/**
	 * Joins the selected codes from country down with "/", stopping at the first level with no
	 * selection; e.g. codes "1", "12" and "120" with no area give "1/12/120". It is empty when no
	 * country is selected.
	 */
	private String getAddrID()
	{
		String strAddrID = "";
		if(spi_country.getSelectedItemPosition() != -1)
		{
			strAddrID += codeContries.get(spi_country.getSelectedItemPosition());
			if(spi_province.getSelectedItemPosition() != -1)
			{
				strAddrID += "/"+codeProvince.get(spi_province.getSelectedItemPosition());
				if(spi_city.getSelectedItemPosition() != -1)
				{
					strAddrID += "/"+codeCity.get(spi_city.getSelectedItemPosition());
					if(spi_area.getSelectedItemPosition() != -1)
					{
						strAddrID += "/"+codeArea.get(spi_area.getSelectedItemPosition());
					}
				}
			}
		}
		return strAddrID;
	}
	
	/**
	 * Returns only the deepest selected code in the same chain, e.g. "120" for the case above, or
	 * an empty string with no country.
	 */
	private String getAddrEndID()
	{
		String strAddrID = "";
        Spinner spi_contry = (Spinner) super.findViewById(R.id.sele_country);
        Spinner spi_province = (Spinner) super.findViewById(R.id.sele_province);
        Spinner spi_city = (Spinner) super.findViewById(R.id.sele_city);
        Spinner spi_area = (Spinner) super.findViewById(R.id.sele_area);		
		if(spi_contry.getSelectedItemPosition() != -1)
		{
		    strAddrID = String.valueOf(codeContries.get(spi_contry.getSelectedItemPosition()));
		    
			if(spi_province.getSelectedItemPosition() != -1)
			{
				strAddrID = String.valueOf(codeProvince.get(spi_province.getSelectedItemPosition()));
				if(spi_city.getSelectedItemPosition() != -1)
				{
					strAddrID = String.valueOf(codeCity.get(spi_city.getSelectedItemPosition()));
					if(spi_area.getSelectedItemPosition() != -1)
					{
						strAddrID = String.valueOf(codeArea.get(spi_area.getSelectedItemPosition()));
					}
				}
			}			
		}
		return strAddrID;
	}
	
	/**
	 * Builds the same chain as getAddrID from the shown names instead of the codes.
	 */
	private String getAddrName()
	{
		String strAddrName = "";
        Spinner spi_contry = (Spinner) super.findViewById(R.id.sele_country);
        Spinner spi_province = (Spinner) super.findViewById(R.id.sele_province);
        Spinner spi_city = (Spinner) super.findViewById(R.id.sele_city);
        Spinner spi_area = (Spinner) super.findViewById(R.id.sele_area);
		
		if(spi_contry.getSelectedItemPosition() != -1)
		{
			strAddrName += spi_contry.getSelectedItem().toString();
			if(spi_province.getSelectedItemPosition() != -1)
			{
				strAddrName += "/"+spi_province.getSelectedItem().toString();
				if(spi_city.getSelectedItemPosition() != -1)
				{
					strAddrName += "/"+spi_city.getSelectedItem().toString();
					if(spi_area.getSelectedItemPosition() != -1)
					{
						strAddrName += "/"+spi_area.getSelectedItem().toString();
					}
				}
			}
		}
		return strAddrName;
	}
	
	/**
	 * The birthday row's visibility decides the new state, and all seven optional rows take it, so
	 * they always show or hide as one group.
	 */
	public void onGaoJiShuXinClick(View v)
	{
		TableRow tr_birthday = (TableRow) findViewById(R.id.tr_birthday);
		TableRow tr_country = (TableRow) findViewById(R.id.tr_country);
		TableRow tr_province = (TableRow) findViewById(R.id.tr_province);
		TableRow tr_city = (TableRow) findViewById(R.id.tr_city);
		TableRow tr_area = (TableRow) findViewById(R.id.tr_area);
		TableRow tr_address = (TableRow) findViewById(R.id.tr_address);
		TableRow tr_email = (TableRow) findViewById(R.id.tr_email);
		int ival = tr_birthday.getVisibility() == View.GONE ? View.VISIBLE:View.GONE;
		tr_email.setVisibility(ival);
		tr_birthday.setVisibility(ival);
		tr_country.setVisibility(ival);
		tr_province.setVisibility(ival);
		tr_city.setVisibility(ival);
		tr_area.setVisibility(ival);
		tr_address.setVisibility(ival);
		
	}
	
	/**
	 * Needs exactly 11 characters before it sends command 10 with the number, so 10 or 12 digits
	 * only show a toast. Sending also disables the button and starts a 60-second countdown.
	 */
	public void onGetTelVrfCodeClick(View v)
	{
		EditText et_tel = (EditText)findViewById( R.id.et_telnum );
		Map<String, Object> mapParam = new HashMap<String, Object>();
		String strNO = et_tel.getText().toString();
        if(strNO.length() != 11)
        {
        	Toast.makeText(getApplicationContext(),"手机号码位数不够", Toast.LENGTH_LONG).show();
        }
        else
        {
		mapParam.put("account", et_tel.getText().toString());
		mapParam.put("veftype", 1);
		mapParam.put("model", "registration");
		mapParam.put("check", 0);
		getAsyncData(10, mapParam);
		
    	// Ticks every 1000 ms for 60000 ms; processData may stop it early when the request fails.
    	timeCount = new TimeCount(60000, 1000);//构造CountDownTimer对象  
    	btn_get_tel_vrf.setEnabled(false);
    	timeCount.start();
		}
	}

	
	/**
     * 计时器,新用户注册获取验证码按钮所使用 
     */
    class TimeCount extends CountDownTimer 
    {        
        /**
         * Drives the label and enabled state of btn_get_tel_vrf while a code request is pending.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {            
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔        
        }

        @Override
        public void onFinish() {//计时完毕时触发 
        	// Also called directly from processData after cancel, so the button comes back at once
        	// when a request fails.
        	btn_get_tel_vrf.setEnabled(true);         
        	btn_get_tel_vrf.setText("取验证码");  
        }
        @Override
        public void onTick(long millisUntilFinished){//计时过程显示     

        	// Integer division drops the remainder, e.g. 45500 ms left shows 45 seconds.
        	btn_get_tel_vrf.setText(millisUntilFinished /1000 +"秒"); 
        }
    }
    
    /**
     * Sends the same registration request as onRegisterClick, including the scanned code in
     * m_aircond_code, and then sets m_scan. The phone must pass APP.isCellphone and the two
     * passwords must match.
     */
    public void ScanReg()
    {
    	EditText et_name = (EditText)findViewById( R.id.et_name );
        EditText et_tel_vef = (EditText)findViewById( R.id.et_tel_vef );
        EditText et_email = (EditText)findViewById( R.id.et_email );
        
        EditText et_address = (EditText)findViewById( R.id.et_address );
        
        String strNO = et_tel.getText().toString();
        
        if(!APP.isCellphone(et_tel.getText().toString()))
        {
        	Toast.makeText(getApplicationContext(),"手机号码格式错误，请重新输入", Toast.LENGTH_LONG).show();
        }
        else
        {
        	et_pwd_confirm = (EditText)findViewById( R.id.et_pwd_confirm );
        	String pwd =  et_pwd.getText().toString();
        	String pwd_c =  et_pwd_confirm.getText().toString();
        	if (!pwd.equals(pwd_c))
        	{
        		//若两次输入不相同
	              AlertDialog.Builder b = new AlertDialog.Builder(RegActivity.this);
	              b.setTitle("信息提示");
	              b.setMessage("两次输入的密码不同，请重新输入");
	              b.setPositiveButton("确定",new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface _dialog, int _which) {
	              }
	              });
	              b.create().show();
        	}
        	else
        	{
        		Map<String, Object> mapParam = new HashMap<String, Object>();
    			mapParam.put("tel", et_tel.getText().toString());
    			mapParam.put("password", et_pwd.getText().toString());
    			mapParam.put("name", et_name.getText().toString());
    			mapParam.put("tel_vef_code", et_tel_vef.getText().toString());
    			mapParam.put("email", et_email.getText().toString());
    			mapParam.put("birthday", et_birthday.getText().toString());
    			mapParam.put("aircondcode", m_aircond_code);	
    			mapParam.put("addr_name", getAddrName());
    			mapParam.put("addr_id", getAddrID());
    			mapParam.put("addr_endid", getAddrEndID());
    			mapParam.put("addr", et_address.getText().toString());
    			getAsyncData(100, mapParam);		
    			
    			
    			m_scan = true;
        	}
        }
    }
	
	/**
	 * The scanner answers under request code 0, which onActivityResult reads as a barcode.
	 */
	public void onScanClick(View v)
	{
    	Intent intent = new Intent(this, CaptureActivity.class);
    	this.startActivityForResult(intent, 0);
	}
	
	
	/**
	 * Request 0 carries a barcode: one of at least three characters is kept and checked with
	 * command 110016, while shorter codes or a null Intent are ignored. Request 1 comes back from
	 * NetworkActivity and leads to a fresh login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode , Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0)
		{
			if(data != null)
			{
				String strCode = data.getStringExtra("barcode");
				if (strCode.length() >= 3)
				{
					m_aircond_code = strCode;
					
					String strNO = et_tel.getText().toString();

			        	JSONObject obj = new JSONObject();
						try {
							obj.put("cmd", 110016);
							obj.put("regcode", m_aircond_code);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						getAsyncData(110016, obj);
				}
			}
		}
		else if(requestCode == 1)
		{
    		APP.ResetAll();
    		Login();
		}
	}
	
	/**
	 * When already logged in it just closes the screen. Otherwise it saves the form's account and
	 * password to preferences and sends them as command 153, whose reply processData handles.
	 */
	public void Login()
	{
		if (APP.getLogin())
		{
			finish();
		}
		else
		{
			String strAccount = et_tel.getText().toString();
			String strPassword = et_pwd.getText().toString();
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("account", strAccount);
			editor.putString("password", strPassword);
			editor.commit();
			JSONObject jso = new JSONObject();
			try
			{
				jso.put("account", strAccount);
				jso.put("password", strPassword);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			getAsyncData(153, jso);
		}
	}
	
	/**
	 * Checks the phone format and that the two passwords match, then sends the whole form,
	 * including the address chain built by the three getAddr methods, as command 100.
	 */
	public void onRegisterClick(View v)
    {
        EditText et_name = (EditText)findViewById( R.id.et_name );
        EditText et_tel_vef = (EditText)findViewById( R.id.et_tel_vef );
        EditText et_email = (EditText)findViewById( R.id.et_email );
        
        EditText et_address = (EditText)findViewById( R.id.et_address );
        
        String strNO = et_tel.getText().toString();
        
        if(!APP.isCellphone(et_tel.getText().toString()))
        {
        	Toast.makeText(getApplicationContext(),"手机号码格式错误，请重新输入", Toast.LENGTH_LONG).show();
        }
        else
        {
        	et_pwd_confirm = (EditText)findViewById( R.id.et_pwd_confirm );
        	String pwd =  et_pwd.getText().toString();
        	String pwd_c =  et_pwd_confirm.getText().toString();
        	if (!pwd.equals(pwd_c))
        	{
        		//若两次输入不相同
	              AlertDialog.Builder b = new AlertDialog.Builder(RegActivity.this);
	              b.setTitle("信息提示");
	              b.setMessage("两次输入的密码不同，请重新输入");
	              b.setPositiveButton("确定",new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface _dialog, int _which) {
	              }
	              });
	              b.create().show();
        	}
        	else
        	{
        		Map<String, Object> mapParam = new HashMap<String, Object>();
    			mapParam.put("tel", et_tel.getText().toString());
    			mapParam.put("password", et_pwd.getText().toString());
    			mapParam.put("name", et_name.getText().toString());
    			mapParam.put("tel_vef_code", et_tel_vef.getText().toString());
    			mapParam.put("email", et_email.getText().toString());
    			mapParam.put("birthday", et_birthday.getText().toString());
    			mapParam.put("aircondcode", m_aircond_code);	
    			mapParam.put("addr_name", getAddrName());
    			mapParam.put("addr_id", getAddrID());
    			mapParam.put("addr_endid", getAddrEndID());
    			mapParam.put("addr", et_address.getText().toString());
    			getAsyncData(100, mapParam);
        	}
        }
    }
	 	
	/**
	 * A shut-down executor cannot take new tasks, so each start makes a new one. The first page
	 * turn comes after one second, then every four seconds.
	 */
	protected void onStart() {     
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		//每隔4秒钟切换一张图片     
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(),1, 4, TimeUnit.SECONDS);
		super.onStart();
	}
	 
	protected void onStop() {    
		// Stops further page turns while the screen is not visible; onStart will create a fresh
		// executor.
		scheduledExecutorService.shutdown();
		Log.d("LoginPageActivity", "onStop");
		super.onStop();
	}
	
	protected void onDestroy()
	{
		// Stops the executor and any running countdown, so no more ticks change the button.
		scheduledExecutorService.shutdown();
		if (timeCount != null)
			timeCount.cancel();
		Log.d("LoginPageActivity", "onDestroy");
		super.onDestroy();
	}
	
	

	/**     * 切换图片任务     * 
	 * */   
	private class ScrollTask implements Runnable{        
		/**
		 * Runs on the executor thread: it advances the index modulo the number of pictures, e.g.
		 * with three adverts, 2 becomes 0, and leaves the actual page change to the handler on the
		 * UI thread.
		 */
		public void run() {      
			if (viewPager == null)
				return; // no ads cached, so there is no pager to turn
			synchronized (viewPager) {  
				currentItem = (currentItem + 1) % imageViews.size();
	            handler.obtainMessage().sendToTarget();//通过Handler切换图片
			}
		}
	}

	/**
	 * Built with the activity on the main thread, so the pager is changed only on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override     
		public void handleMessage(Message msg) {         
			if (imageViews.size() > 0) {
				 viewPager.setCurrentItem(currentItem);//切换当前显示的图片    
			}
		}
	};

	/**
	 * Keeps currentItem in step with manual swipes too, so the timer continues from the page on
	 * screen and advert clicks open its link; oldPosition remembers which dot to reset.
	 */
	private class MyPageChangeListener implements OnPageChangeListener {        
		private int oldPosition = 0;
        public void onPageSelected(int position){                 currentItem = position;
        tv_title.setText(titles[position]);
        dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
        dots.get(position).setBackgroundResource(R.drawable.dot_focused);
       oldPosition = position;
        }              
		
		public void onPageScrollStateChanged(int arg0) {         
		}         

		public void onPageScrolled(int arg0, float arg1, int arg2) {         
		}

       }

	/**
	 * Serves the prebuilt views in imageViews, one page per advert. instantiateItem returns the
	 * view itself, so isViewFromObject can compare by identity.
	 */
	private class MyAdapter extends PagerAdapter{  
		@Override   
		public int getCount() {  
			return ad_list.size();    
		}    
		@Override  
		public Object instantiateItem(View container, int position){     
			((ViewPager)container).addView(imageViews.get(position));     
			return imageViews.get(position);   
		}   

		@Override   
		public void destroyItem(View container, int position, Object object) {  
			((ViewPager)container).removeView((View)object);   
		}   
		@Override   
		public boolean isViewFromObject(View view, Object object) {     
			return view == object;  
		}  
		@Override  
		public void restoreState(Parcelable arg0, ClassLoader arg1) {  
		}  
		@Override   
		public Parcelable saveState() { 
			return null; 
		}  
		@Override  
		public void startUpdate(View arg0) {  
		} 
		@Override 
		public void finishUpdate(View arg0) { }  
	}
}
