/*
 * Robolectric tests cover the login screen and the flows around it: password login and its failure
 * messages, remembered credentials with delayed automatic login, an update offer that holds back
 * automatic login, ad carousels fed from the cloud, and the links to registration, password
 * recovery, network setup and the server address. open starts the login activity and waits until
 * the ad pager has an adapter before a test touches the screen. submit types both fields and
 * presses the login button. Tests change the shared server's accounts, versionCode or ads before
 * opening the screen, so the app sees the changed data on its first requests.
 */
package com.obletia.icongo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obletia.icongo.android.controller.activity.AppUpdatePopDialog;
import com.obletia.icongo.android.controller.activity.CairconApplication;
import com.obletia.icongo.android.controller.activity.LoginPageActivity;
import com.obletia.icongo.android.controller.activity.MainNavActivity;
import com.obletia.icongo.android.controller.activity.NetworkActivity;
import com.obletia.icongo.android.controller.activity.RegActivity;
import com.obletia.icongo.android.controller.activity.RetrievePasswordActivity;
import com.obletia.icongo.android.controller.activity.SetUrlActivity;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

public class LoginTest extends AppTestBase {

	private LoginPageActivity open() {
		LoginPageActivity login = start(LoginPageActivity.class, null);
		waitFor(() -> ((ViewPager) login.findViewById(R.id.vp)).getAdapter() != null);
		return login;
	}

	private void submit(LoginPageActivity login, String phone, String password) {
		type(login, R.id.et_account, phone);
		type(login, R.id.et_password, password);
		clickText(login, "登录");
	}

	@Test
	public void logsInWithPhoneAndPassword() {
		LoginPageActivity login = open();
		submit(login, "13800138000", "123456");
		// The test waits for the app's login flag, then checks that the main screen was started
		// and that the password field was cleared.
		waitFor(() -> app.getLogin());
		assertEquals(MainNavActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
	}

	@Test
	public void refusedLoginShowsTheCloudsMessage() {
		LoginPageActivity login = open();
		submit(login, "13800138000", "wrong");
		// The first refusal comes from the server; the empty-field refusal comes after, and its
		// wait watches for the toast to change because the earlier one is still the latest.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		submit(login, "", "");
		waitFor(() -> !"用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
		assertFalse(app.getLogin());
		assertNull(shadowOf(login).getNextStartedActivity());
		// With the server stopped, the same correct credentials now end in the network error
		// toast.
		server.stop();
		submit(login, "13800138000", "123456");
		waitFor(() -> "网络连接失败，请您检查网络！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void remembersThePasswordAndLogsInAutomatically() {
		LoginPageActivity login = open();
		((CheckBox) login.findViewById(R.id.ckb_auto_login)).setChecked(true);
		// Ticking automatic login has also ticked save password, which the second screen needs in
		// order to refill both fields.
		assertTrue(((CheckBox) login.findViewById(R.id.ckb_save_password)).isChecked());
		submit(login, "13800138000", "123456");
		waitFor(() -> app.getLogin());
		// Clearing the flag lets the second screen's automatic login be seen going from false to
		// true.
		app.setLogin(false);

		LoginPageActivity again = open();
		assertEquals("13800138000", ((EditText) again.findViewById(R.id.et_account)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
		assertFalse(app.getLogin());
		// The flag stays false until the main looper is moved five seconds ahead, so automatic
		// login runs after a delay and not at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> app.getLogin());
		assertEquals(MainNavActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anOfferedUpdateStopsAutomaticLoginAndRefusesAForeignSignature() {
		// Saved credentials with both the autosave and autologin flags are written to accountinfo
		// before the screen opens, and the server's versionCode 2 brings up the update dialog.
		app.getSharedPreferences("accountinfo", Context.MODE_PRIVATE).edit().putBoolean("autosave", true).putBoolean("autologin", true)
				.putString("account", "13800138000").putString("password", "123456").commit();
		server.accounts.versionCode = 2;
		LoginPageActivity login = open();
		AppUpdatePopDialog update = next(login, AppUpdatePopDialog.class);
		assertEquals("1.2", ((TextView) update.findViewById(R.id.tv_version)).getText().toString());
		assertEquals("版本 1.2 更新说明", ((TextView) update.findViewById(R.id.tv_msg)).getText().toString().trim());
		// Five seconds of looper time pass and the flag is still false: while an update is
		// offered, automatic login does not run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(app.getLogin());

		// The first tap starts the download and shows the progress bar; once the bar reaches its
		// maximum, a second tap is refused by the file-check toast and no further activity is
		// started.
		update.onUpdateClick(null);
		View progress = update.findViewById(R.id.pro_update);
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(() -> ((android.widget.ProgressBar) progress).getProgress() == ((android.widget.ProgressBar) progress).getMax());
		update.onUpdateClick(null);
		assertEquals("更新文件校验失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(update).getNextStartedActivity());
	}

	@Test
	public void aFailedUpdateDownloadCanBeTriedAgain() {
		server.accounts.versionCode = 2;
		AppUpdatePopDialog update = next(open(), AppUpdatePopDialog.class);
		// Each round resets toasts first, so finding the IOException toast twice shows that a
		// failed download can be started again.
		server.stop();
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			update.onUpdateClick(null);
			waitFor(() -> "网络不给力，更新下载失败(IOException)".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void carouselsTakeFiveAdsAndKeepTheOneWhosePictureFailed() throws Exception {
		// Ads 4 to 6 are copied from the first one, with ad 4's picture URL pointing at a file the
		// server lacks, giving six ads in all.
		JSONObject ad = server.accounts.ads.getJSONObject(0);
		server.accounts.ads.put(new JSONObject(ad.toString()).put("pic_url", server.url() + "/files/none.png").put("ad_description", "广告 4"));
		for (int i = 5; i <= 6; i++)
			server.accounts.ads.put(new JSONObject(ad.toString()).put("ad_description", "广告 " + i));
		LoginPageActivity login = open();
		// No picture file is saved for ad 4, yet the last page shows ad 5: the carousel takes the
		// first five of six and keeps the ad whose picture failed.
		assertFalse(new File(CairconApplication.DB_FILE + "/ad/none.png").exists());
		// The same five-ad rule is checked on the login, registration and main screens.
		swipeToTheLastAd(login);
		login.onRegisterClick(null);
		swipeToTheLastAd(next(login, RegActivity.class));
		swipeToTheLastAd(login("13800138000", "123456"));
	}

	private static void swipeToTheLastAd(Activity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp);
		// The last index is count minus one, which with five ads taken is the fifth.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertEquals("广告 5", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void showsTheCloudsAdsFromTheirFetchedPictures() {
		LoginPageActivity login = open();
		// The three ads served by default are saved in the ad folder as ad0 to ad2.
		for (int i = 0; i < 3; i++)
			assertTrue(new File(CairconApplication.DB_FILE + "/ad/ad" + i + ".png").exists());
		ViewPager pager = (ViewPager) login.findViewById(R.id.vp);
		assertEquals(3, pager.getAdapter().getCount());
		// The title follows the pager: current page index plus one gives the ad number.
		assertEquals("广告 " + (pager.getCurrentItem() + 1), ((TextView) login.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.v_dot2).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.v_dot3).getVisibility());
	}

	@Test
	public void linksOpenTheirScreensAndTheSetAddressIsUsedNext() throws Exception {
		LoginPageActivity login = open();
		clickText(login, "注册");
		next(login, RegActivity.class);
		clickText(login, "忘记密码");
		next(login, RetrievePasswordActivity.class);
		// This right, left, left, right sequence of taps on the hidden areas makes the settings
		// panel visible.
		login.onHideRightClick(null);
		login.onHideLeftClick(null);
		login.onHideLeftClick(null);
		login.onHideRightClick(null);
		assertEquals(View.VISIBLE, login.findViewById(R.id.lay_settings).getVisibility());
		clickText(login, "空调连网");
		Intent network = shadowOf(login).getNextStartedActivity();
		assertEquals(NetworkActivity.class.getName(), network.getComponent().getClassName());
		// The network screen opened from login gets nav false; reading it with a default of true
		// makes a missing extra fail the check.
		assertFalse(network.getBooleanExtra("nav", true));

		// A second server, started with port 0, holds an account the first one lacks, so the final
		// login succeeds only if the app uses the newly saved address.
		CloudServer other = CloudServer.start(0);
		try {
			other.accounts.addUser("13900139000", "654321", "李四");
			clickText(login, "服务器设置");
			SetUrlActivity setUrl = next(login, SetUrlActivity.class);
			// The address field starts with the current server's URL.
			assertEquals(server.url(), ((EditText) setUrl.findViewById(R.id.et_url)).getText().toString());
			type(setUrl, R.id.et_url, other.url());
			setUrl.onSaveClick(null);
			assertTrue(setUrl.isFinishing());
			resume(login);
			submit(login, "13900139000", "654321");
			waitFor(() -> app.getLogin());
		} finally {
			other.stop();
		}
	}
}
