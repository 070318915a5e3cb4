/*
 * Keeps the app-wide state in the single Application instance that getInstance returns: token,
 * login flag, aircon model, weather, profile and layout heights. dispatchCommand sends one command
 * over HTTP, synchronously, through post. It then either stores part of the reply (token, ad
 * pictures, weather, aircon lists) or turns the reply into model objects. Any other reply that
 * names a known aircon updates that aircon and notifies the registered screen. Model changes go
 * through onMain so they always happen on the main thread. ResetAll clears the login session but
 * keeps the server address.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obletia.icongo.android.model.bll.AirconManager;
import com.obletia.icongo.android.model.bll.AirconUser;
import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.bll.IMsgNotify;
import com.obletia.icongo.android.model.util.LeaveWord;
import com.obletia.icongo.android.model.util.OPRule;
import com.obletia.icongo.android.model.util.RunningMode;
import com.obletia.icongo.android.model.util.SleepCustomParam;
import com.obletia.icongo.android.model.util.SleepMode;
import com.obletia.icongo.android.model.util.TimingItem;
import com.obletia.icongo.android.model.util.UserProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application core: every screen reaches the cloud through dispatchCommand, and the replies come
 * back to the screens through RefreshHandler on the main thread.
 *
 * The wire: each command is one HTTP POST to s_Domain + "/api?cmd=N" with a JSON body. A JSONObject
 * parameter goes as it stands; any other parameter goes as {"cmd":N,"token":T,"parameter":P}. The
 * token also rides in the "token" header. The reply is one JSON object.
 */
public class CairconApplication extends Application {

	/**
	 * Set in onCreate to the app's files directory; the ad pictures are stored under it.
	 */
	public static String DB_FILE;

	/**
	 * Assigned in onCreate, so getInstance returns null before the Application has been created.
	 */
	private static CairconApplication instance;

	public Map<String, Activity> activitymap = new HashMap<String, Activity>();
	/**
	 * Holds "" until InitHttp finds a stored address; a URL built from "" has no host, so new URL
	 * throws and post fails.
	 */
	public String s_Domain = "";
	public String m_pwd;
	public UserProfile userprofile = new UserProfile();
	public SleepMode m_mdf_sleepmode;
	public Object diagnosisContext;

	/**
	 * Only the 153 reply sets it; ResetAll clears it.
	 */
	private String m_token;
	private String m_userId;
	private boolean m_login = false;
	/**
	 * ResetAll swaps in a new manager, so a reference that getAirconManager returned earlier no
	 * longer tracks the model.
	 */
	private AirconManager m_airconManager = new AirconManager(this);
	private CloudAircon m_curAircon;
	private JSONObject m_weather;
	private IMsgNotify m_msgNotify;
	private int m_topBarHeight;
	private int m_menuHeight;

	/**
	 * what 0: a reply to BaseActivity.getAsyncData; the loading dialog goes and the screen gets the
	 * result (null when the call failed). what 1: the model changed; the registered screen redraws.
	 */
	public Handler RefreshHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// what 1 only notifies the registered screen, and only if one is set.
			if (msg.what == 1) {
				if (m_msgNotify != null)
					m_msgNotify.onMsgNotify(0, msg.obj);
				return;
			}
			BaseActivity from;
			Object result = null;
			// arg2 1 carries the screen alone, so processData gets null. Otherwise obj is a
			// JSONObject that holds the screen under "o-from" and the result under "o-hr".
			if (msg.arg2 == 1) {
				from = (BaseActivity) msg.obj;
			} else {
				JSONObject jso = (JSONObject) msg.obj;
				from = (BaseActivity) jso.opt("o-from");
				result = jso.opt("o-hr");
			}
			if (from == null)
				return;
			// The loading dialog is dismissed before processData runs, so a toast or a new request
			// from processData happens with the dialog already gone.
			from.dismissDialogById(BaseActivity.WAIT_LOADING_DIALOG);
			from.processData(msg.arg1, result);
		}
	};

	public static CairconApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DB_FILE = getFilesDir().getAbsolutePath();
		// s_Domain must be read before any command goes out.
		InitHttp();
	}

	/** Reads the cloud server's address that SetUrlActivity stores. */
	public void InitHttp() {
		s_Domain = getSharedPreferences("settings", MODE_PRIVATE).getString("url", "");
	}

	/**
	 * Blocks the calling thread for the whole network call. A failed post and a JSONException
	 * while reading the reply both reach the caller as RuntimeException.
	 */
	public Object dispatchCommand(int cmd, Object param) {
		JSONObject reply = post(cmd, param);
		try {
			switch (cmd) {
			case 153:
				// If the reply has no token, m_token becomes null and later requests carry none.
				m_token = reply.optString("token", null);
				break;
			case 103:
				saveAdPictures(reply);
				break;
			case 5888:
				m_weather = reply;
				break;
			case 3:
				onMain(() -> m_airconManager.setAircons(reply.optJSONArray("content")));
				// Returns a copy, taken after onMain has finished, so the caller can iterate it
				// while the model changes on the main thread.
				return new ArrayList<CloudAircon>(m_airconManager.getAircons());
			case 5120:
			case 5121:
				onMain(() -> m_airconManager.setAirconInfoList(reply.optJSONArray("content")));
				break;
			case 5632:
				// A reply without "userprofile" gives an empty profile. It replaces userprofile
				// only when code is 0, but it is returned either way so the caller can report
				// errcode and errmsg.
				UserProfile profile = new UserProfile(reply.optJSONObject("userprofile") == null ? new JSONObject() : reply.getJSONObject("userprofile"));
				profile.errcode = reply.getJSONObject("result").getInt("code");
				profile.errmsg = reply.getJSONObject("result").optString("errmsg");
				if (profile.errcode == 0)
					userprofile = profile;
				return profile;
			case 5377:
				List<AirconUser> users = new ArrayList<AirconUser>();
				JSONArray jusers = reply.optJSONArray("content");
				for (int i = 0; jusers != null && i < jusers.length(); i++)
					users.add(new AirconUser(jusers.getJSONObject(i)));
				return users;
			case 5378:
				// Returns the result code as text; code 0 comes back as "0".
				return String.valueOf(reply.getJSONObject("result").getInt("code"));
			case 21000:
			case 22000:
				ArrayList<LeaveWord> words = new ArrayList<LeaveWord>();
				JSONArray jwords = reply.optJSONArray("content");
				for (int i = 0; jwords != null && i < jwords.length(); i++)
					words.add(new LeaveWord(jwords.getJSONObject(i)));
				return words;
			case 30001:
				// Returns null when the reply has no "content" array.
				return reply.optJSONArray("content");
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		// Replies that carry an aircon's state update the model, and the registered screen redraws.
		JSONObject jaircon = reply.optJSONObject("aircon");
		// An aircon id the manager doesn't know leaves the model alone and sends no notification.
		CloudAircon aircon = jaircon == null ? null : m_airconManager.findById(jaircon.optString("id"));
		if (aircon != null) {
			onMain(() -> aircon.update(jaircon));
			// handleMessage passes what 1 on to m_msgNotify.onMsgNotify.
			RefreshHandler.sendEmptyMessage(1);
		}
		return reply;
	}

	/** Changes the model on the main thread, which draws it, and waits until it is done. */
	private void onMain(Runnable change) {
		// On the main thread the change runs at once; posting it and waiting would block the main
		// thread on itself.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			change.run();
			return;
		}
		// Wrapping the change in a FutureTask lets the caller wait for it. An exception thrown by
		// the change comes back from get and is rethrown as RuntimeException.
		FutureTask<Void> task = new FutureTask<Void>(change, null);
		RefreshHandler.post(task);
		try {
			task.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private JSONObject post(int cmd, Object param) {
		HttpURLConnection conn = null;
		try {
			JSONObject body;
			// A JSONObject goes out exactly as given, so the caller must put "cmd" in it; the
			// token then travels only in the header.
			if (param instanceof JSONObject) {
				body = (JSONObject) param;
			} else {
				body = new JSONObject();
				body.put("cmd", cmd);
				// With m_token null, put removes the key, so the body has no "token" field.
				body.put("token", m_token);
				body.put("parameter", toJson(param));
			}
			conn = (HttpURLConnection) new URL(s_Domain + "/api?cmd=" + cmd).openConnection();
			// Connect timeout is 10 s and read timeout 30 s; going over either ends in the
			// RuntimeException below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (m_token != null)
				conn.setRequestProperty("token", m_token);
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			// HttpURLConnection throws here for an HTTP error status, so a 4xx or 5xx reply also
			// ends in the RuntimeException.
			InputStream is = conn.getInputStream();
			String text = new String(readAll(is), "UTF-8");
			is.close();
			// A body that is not one JSON object throws JSONException, which is wrapped as well.
			return new JSONObject(text);
		} catch (Exception e) {
			throw new RuntimeException("cmd " + cmd + " failed", e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Converts recursively: a Map becomes an object with its keys turned to text, a List becomes
	 * an array, an enum gives its name, a CloudAircon gives its id, and the three model types give
	 * their toJSON. Anything else, such as a String, number or JSONObject, passes through as it
	 * is. For example, a Map holding "ids" mapped to a List of one CloudAircon becomes
	 * {"ids":[<that aircon's id>]}.
	 */
	private Object toJson(Object o) throws JSONException {
		// JSONObject.NULL keeps the key in the output as JSON null; a plain null would make put
		// drop it.
		if (o == null)
			return JSONObject.NULL;
		if (o instanceof Map) {
			JSONObject j = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				j.put(String.valueOf(e.getKey()), toJson(e.getValue()));
			return j;
		}
		if (o instanceof List) {
			JSONArray a = new JSONArray();
			for (Object item : (List<?>) o)
				a.put(toJson(item));
			return a;
		}
		if (o instanceof Enum)
			return ((Enum<?>) o).name();
		if (o instanceof CloudAircon)
			return ((CloudAircon) o).getID();
		if (o instanceof TimingItem)
			return ((TimingItem) o).toJSON();
		if (o instanceof SleepCustomParam)
			return ((SleepCustomParam) o).toJSON();
		if (o instanceof UserProfile)
			return ((UserProfile) o).toJSON();
		return o;
	}

	private static byte[] readAll(InputStream is) throws java.io.IOException {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Reads in 8 KB chunks until the stream ends.
		while ((n = is.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/** Fetches the pictures of the 103 reply into DB_FILE/ad/, where the carousels look for them. */
	private void saveAdPictures(JSONObject reply) {
		JSONArray content = reply.optJSONArray("content");
		File dir = new File(DB_FILE + "/ad");
		dir.mkdirs();
		for (int i = 0; content != null && i < content.length(); i++) {
			String url = content.optJSONObject(i).optString("pic_url");
			// The file is named by the part of the URL after the last '/', so "/img/a1.png"
			// becomes "a1.png". A file that already exists is not fetched again, even if the
			// picture behind that name has changed.
			File f = new File(dir, url.substring(url.lastIndexOf('/') + 1));
			if (f.exists())
				continue;
			try {
				// A URL that doesn't start with "http" is taken as a path on s_Domain.
				InputStream is = new URL(url.startsWith("http") ? url : s_Domain + url).openStream();
				OutputStream os = new FileOutputStream(f);
				os.write(readAll(is));
				os.close();
				is.close();
			} catch (Exception e) {
				// A partly written file is deleted so the exists check doesn't skip it on the next
				// 103 reply.
				f.delete();
			}
		}
	}

	public boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Commands sent from timer threads show no loading dialog. */
	public boolean isFilter(int cmd) {
		// Only 4608 is filtered.
		return cmd == 4608;
	}

	public void setMsgNotify(IMsgNotify notify) {
		m_msgNotify = notify;
	}

	public String getToken() {
		return m_token;
	}

	public void setLogin(boolean login) {
		m_login = login;
	}

	public boolean getLogin() {
		return m_login;
	}

	public void SetUserId(String userId) {
		m_userId = userId;
	}

	/**
	 * s_Domain, m_pwd, m_userId, activitymap and m_msgNotify are kept.
	 */
	public void ResetAll() {
		m_token = null;
		m_login = false;
		m_curAircon = null;
		m_weather = null;
		userprofile = new UserProfile();
		m_airconManager = new AirconManager(this);
	}

	public CloudAircon getCurrentSelectedAircon() {
		return m_curAircon;
	}

	/** Selects by position in the aircon list and remembers the name for the next start. */
	public void setCurrentSelectedAircon(int index) {
		// The index refers to the current aircon list, and an index out of range throws. The name
		// is saved under "selectname" in "settings".
		m_curAircon = m_airconManager.getAircons().get(index);
		getSharedPreferences("settings", MODE_PRIVATE).edit().putString("selectname", m_curAircon.getAirconName()).commit();
	}

	public List<CloudAircon> getAircons() {
		return m_airconManager.getAircons();
	}

	public AirconManager getAirconManager() {
		return m_airconManager;
	}

	/**
	 * The operation rules: an unknown, offline or locked aircon refuses; only power-on works while it is off;
	 * the status lock holds power, mode and temperature; boost is off in dehumidification and blowing.
	 */
	public OPRule CheckOP(OPRule req, CloudAircon aircon) {
		OPRule ret = new OPRule();
		ret.OpType = req.OpType;
		ret.bOperable = false;
		// The checks run in order and the first match wins. For example, an online, unlocked
		// aircon with status 1, tm lock 1 and OpType 102 is refused by the status-lock branch.
		// OpType 100 skips the power check whatever the status is.
		if (aircon == null)
			ret.errmsg = "请选择空调";
		else if (aircon.getStatus() == 2)
			ret.errmsg = "空调不在线";
		else if (aircon.getLock() == 1)
			ret.errmsg = "空调已锁定";
		else if (req.OpType != 100 && aircon.getStatus() != 1)
			ret.errmsg = "请先开机";
		else if (aircon.getTmLock() == 1 && (req.OpType == 101 || req.OpType == 102 || req.OpType == 110))
			ret.errmsg = "空调状态已锁定";
		else if (req.OpType == 108 && (aircon.getAirconMode() == RunningMode.DEHUMIDIFICATION || aircon.getAirconMode() == RunningMode.BLOWING_IN))
			ret.errmsg = "除湿、送风模式下不能启动强力";
		else
			ret.bOperable = true;
		return ret;
	}

	public JSONObject getWeather() {
		return m_weather;
	}

	public Bitmap getImageFromAssetsFile(String fileName) {
		try {
			InputStream is = getAssets().open(fileName);
			// Returns null for an asset that is missing or that BitmapFactory can't decode.
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	public String getSubString(String s, int len) {
		// For example, ("abcdef", 4) gives "abcd...", so the result can be up to len + 3
		// characters long. Null and strings no longer than len come back unchanged.
		if (s == null || s.length() <= len)
			return s;
		return s.substring(0, len) + "...";
	}

	public String StringDate() {
		// Formats today as month, day and weekday name in Chinese.
		return new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(new Date());
	}

	public boolean isCellphone(String s) {
		// Accepts exactly 11 digits: a first digit 1, then 3 to 9, then any nine digits.
		return s != null && s.matches("^1[3-9]\\d{9}$");
	}

	public boolean isEmail(String s) {
		return BaseActivity.isEmail(s);
	}

	public int getTopBarHeight() {
		return m_topBarHeight;
	}

	public void setTopBarHeight(int h) {
		m_topBarHeight = h;
	}

	public int getMenuHeight() {
		return m_menuHeight;
	}

	public void setMenuHeight(int h) {
		m_menuHeight = h;
	}
}
