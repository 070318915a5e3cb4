/*
 * Robolectric tests of the main screen, the control screen and its popups against the test cloud
 * server. state() is the server's live record of the seeded aircon 1001. Tests preset it before
 * opening the control screen to set its first status, then read it after a click to see which
 * command arrived. Screen state is checked by the drawable resource a view was created from, by
 * toasts and by dialogs. Popups are built through Robolectric controllers so a test can order the
 * lifecycle of the screen underneath. changed() pushes a server-side change into the app between
 * checks.
 */
package com.obletia.icongo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletia.icongo.android.controller.activity.AddressPopDialog;
import com.obletia.icongo.android.controller.activity.AirconditionsSelActivity;
import com.obletia.icongo.android.controller.activity.BaseActivity;
import com.obletia.icongo.android.controller.activity.CloudControlActivity;
import com.obletia.icongo.android.controller.activity.ControlNavActivity;
import com.obletia.icongo.android.controller.activity.LoginPageActivity;
import com.obletia.icongo.android.controller.activity.MainNavActivity;
import com.obletia.icongo.android.controller.activity.ServicesManagerActivity;
import com.obletia.icongo.android.controller.activity.SphinxActivity;
import com.obletia.icongo.android.controller.activity.WeatherPopDialog;
import com.obletia.icongo.android.controller.activity.WindDirectDialog;
import com.obletia.icongo.android.controller.activity.WindSpeedDialog;
import com.obletia.icongo.android.util.Session;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, the control screen and its popups against the cloud stand-in. */
public class ControlTest extends AppTestBase {

	private JSONObject state() {
		// The same JSONObject the server reads and writes, so puts take effect without any
		// request.
		return server.aircons.states.get("1001");
	}

	private static int res(Drawable d) {
		// Lets a check compare a view's drawable to an R.drawable constant.
		return shadowOf(d).getCreatedFromResId();
	}

	private static int bg(Activity a, int id) {
		return res(a.findViewById(id).getBackground());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the layout that holds the given view, as the menus and the temperature digits are wired. */
	private static void clickParent(Activity a, int id) {
		((View) a.findViewById(id).getParent()).performClick();
	}

	/** From login: waits until the main screen lets the control menu through, then opens the control screen. */
	private ActivityController<CloudControlActivity> openControl() {
		// Weather is awaited first, and the control-menu click then repeats until the main screen
		// lets it through. The control screen is built directly from the nav screen's intent
		// instead of through next, so the caller gets its controller for lifecycle steps.
		MainNavActivity main = login("13800138000", "123456");
		waitFor(() -> app.getWeather() != null);
		waitFor(() -> {
			clickParent(main, R.id.imgv_menu_control);
			return shadowOf(main).peekNextStartedActivity() != null;
		});
		ControlNavActivity nav = next(main, ControlNavActivity.class);
		nav.onControlClick(null);
		Intent intent = shadowOf(nav).getNextStartedActivity();
		assertEquals(CloudControlActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<CloudControlActivity> control = Robolectric.buildActivity(CloudControlActivity.class, intent).setup();
		// Its first status reply lands before the user acts, so it cannot undo a command's reply.
		settle();
		return control;
	}

	/** The control screen for the seed aircon, picked in an earlier session. */
	private CloudControlActivity control() {
		// Without a remembered name no aircon is selected, and the control screen refuses
		// commands, as pickingTheAirconShowsItsRefreshedStatus shows.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("selectname", "客厅空调").commit();
		return openControl().get();
	}

	@Test
	public void mainScreenLoadsAndBlocksControlUntilTheListArrives() throws Exception {
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("selectname", "客厅空调").commit();
		CountDownLatch gate = new CountDownLatch(1);
		// Reply 3 is replaced by one that waits up to 10 s on the gate before returning the
		// calling user's aircon list, which holds the main screen in its loading state.
		server.on(3, call -> {
			gate.await(10, TimeUnit.SECONDS);
			return new JSONObject().put("content", server.aircons.listOf(call.user()));
		});
		LoginPageActivity login = start(LoginPageActivity.class, null);
		waitFor(() -> login.getSharedPreferences("accountinfo", Context.MODE_PRIVATE).getString("ad", null) != null);
		type(login, R.id.et_account, "13800138000");
		type(login, R.id.et_password, "123456");
		login.onLoginClick(null);
		waitFor(() -> app.getLogin());
		MainNavActivity main = next(login, MainNavActivity.class);
		assertEquals(3, ((ViewPager) main.findViewById(R.id.vp)).getAdapter().getCount());
		assertEquals("广告 1", text(main, R.id.tv_title));

		// While the list is held back, the click shows a wait toast and starts nothing.
		clickParent(main, R.id.imgv_menu_control);
		assertEquals("请稍候...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		gate.countDown();
		// Opening the gate lets the list and the weather land, and the remembered name makes the
		// one aircon current.
		waitFor(() -> app.getWeather() != null && app.getAirconManager().getAirconInfoList().size() == 1);
		assertEquals("客厅空调", app.getCurrentSelectedAircon().getAirconName());
		assertEquals("广州市", app.getWeather().getString("city"));
		waitFor(() -> {
			clickParent(main, R.id.imgv_menu_control);
			return shadowOf(main).peekNextStartedActivity() != null;
		});
		next(main, ControlNavActivity.class);
	}

	@Test
	public void menusOpenTheirScreensAndLogOut() {
		MainNavActivity main = login("13800138000", "123456");
		int[] menus = { R.id.imgv_menu_manage, R.id.imgv_menu_usercenter, R.id.imgv_menu_service };
		String[] types = { "CLOUD_MANAGE", "CLOUD_USERCENTER", "CLOUD_SERVICE" };
		// getNextStartedActivity consumes each intent, so every pass sees only the screen and type
		// extra from its own click.
		for (int i = 0; i < menus.length; i++) {
			clickParent(main, menus[i]);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(ServicesManagerActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(types[i], intent.getStringExtra("type"));
		}
		main.onSpeechClick(null);
		assertEquals(SphinxActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Logging out clears the app's login flag and finishes the main screen.
		main.onLogOutClick(null);
		assertFalse(app.getLogin());
		assertTrue(main.isFinishing());
	}

	@Test
	public void powerSwitchesTheAirconAndTheScreenRedraws() throws Exception {
		// The off drawable shows the server's starting status. Each click flips the server status,
		// and the reply redraws the button.
		CloudControlActivity c = control();
		ImageButton power = (ImageButton) c.findViewById(R.id.imgbtn_machin_on_off);
		assertEquals(R.drawable.machine_off_normal, res(power.getDrawable()));
		click(c, R.id.imgbtn_machin_on_off);
		waitFor(() -> res(power.getDrawable()) == R.drawable.machine_on_normal);
		assertEquals(1, state().getInt("status"));
		click(c, R.id.imgbtn_machin_on_off);
		waitFor(() -> res(power.getDrawable()) == R.drawable.machine_off_normal);
		assertEquals(0, state().getInt("status"));
	}

	@Test
	public void modeAndBoostAreSetAndRedrawn() throws Exception {
		// Status 1 is preset so the aircon is on when the screen opens; with it off, mode and
		// boost clicks are refused.
		state().put("status", 1);
		CloudControlActivity c = control();
		// The electric heat button starts disabled because the mode is not heating yet.
		assertEquals(R.drawable.func_btn_g2_disable, bg(c, R.id.tv_func_eh));
		click(c, R.id.tv_func_zhire);
		// Heating draws the electric heat button from the aircon's "eh" ("0": on).
		waitFor(() -> bg(c, R.id.tv_func_eh) == R.drawable.func_btn_g2_selected);
		assertEquals("HEATING", state().getString("airconMode"));
		click(c, R.id.tv_func_qiangli);
		// The redraw from the model disables sleep while boost runs.
		waitFor(() -> bg(c, R.id.tv_func_sleep) == R.drawable.func_btn_g2_disable
				&& bg(c, R.id.tv_func_qiangli) == R.drawable.func_btn_g2_selected);
		assertEquals("BRUTE_FORCE", state().getString("airHandlingMode"));
		// Each reply asks for a fresh status; the second press waits until those have landed.
		settle();
		// A second boost press turns boost off, and the server's handling mode returns to
		// AERATION.
		click(c, R.id.tv_func_qiangli);
		waitFor(() -> bg(c, R.id.tv_func_qiangli) == R.drawable.func_btn_g2_not_selected
				&& "AERATION".equals(state().optString("airHandlingMode")));
	}

	@Test
	public void temperatureIsSetWithTheSeekBar() throws Exception {
		state().put("status", 1);
		CloudControlActivity c = control();
		SeekBar bar = (SeekBar) c.findViewById(R.id.skb_temp);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// Clicking the temperature digits shows the seek bar; releasing it sends the degree and
		// hides the bar.
		clickParent(c, R.id.lay_temperature_1);
		assertEquals(View.VISIBLE, bar.getVisibility());
		drag.onStartTrackingTouch(bar);
		bar.setProgress(57);
		drag.onStopTrackingTouch(bar);
		// Both the server record and the app's selected aircon must reach 25 before the bar is
		// checked.
		waitFor(() -> state().optInt("acTemp") == 25 && app.getCurrentSelectedAircon().getAcTemp() == 25);
		assertEquals(View.GONE, bar.getVisibility());
		// lay_temperature_1 shows the tens digit and lay_temperature_2 the units, so 25 leaves
		// num500 here, just as 20 shows num200 and num000 in
		// pickingTheAirconShowsItsRefreshedStatus.
		assertEquals(R.drawable.num500, bg(c, R.id.lay_temperature_2));
		// Cooling to above the indoor 28 degrees asks first.
		clickParent(c, R.id.lay_temperature_1);
		drag.onStartTrackingTouch(bar);
		bar.setProgress(88);
		drag.onStopTrackingTouch(bar);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> state().optInt("acTemp") == 30);
	}

	@Test
	public void seekBarSendsTheDegreeItShows() throws Exception {
		// Preset at 25 degrees, so a drag to the top of the bar asks for confirmation.
		state().put("status", 1).put("acTemp", 25);
		CloudControlActivity c = control();
		SeekBar bar = (SeekBar) c.findViewById(R.id.skb_temp);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		clickParent(c, R.id.lay_temperature_1);
		drag.onStartTrackingTouch(bar);
		bar.setProgress(100);
		drag.onStopTrackingTouch(bar);
		// "No" moves the bar back to 25; releasing it there without dragging sends what it shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.num500, bg(c, R.id.lay_temperature_2));
		drag.onStartTrackingTouch(bar);
		drag.onStopTrackingTouch(bar);
		// The loading dialog closes when the reply lands, and only then is the server's degree
		// checked.
		waitFor(() -> shadowOf(c).getDialogById(BaseActivity.WAIT_LOADING_DIALOG) == null);
		assertEquals(25, state().getInt("acTemp"));
	}

	@Test
	public void electricHeatAndSleepToggle() throws Exception {
		// Heating is preset so that electric heat can be toggled; with eh at 1, its button shows
		// as not selected.
		state().put("status", 1).put("airconMode", "HEATING");
		CloudControlActivity c = control();
		click(c, R.id.tv_func_eh);
		waitFor(() -> "1".equals(app.getCurrentSelectedAircon().getEh()));
		assertEquals("1", state().getString("eh"));
		assertEquals(R.drawable.func_btn_g2_not_selected, bg(c, R.id.tv_func_eh));
		click(c, R.id.tv_func_sleep);
		waitFor(() -> app.getCurrentSelectedAircon().getSleepModeEnable() == 1);
		// Turning sleep on sends sleep mode 4 and shows the button selected; a second click turns
		// sleep off.
		assertEquals("4", state().getString("sleepModelSelected"));
		assertEquals(R.drawable.func_btn_g2_selected, bg(c, R.id.tv_func_sleep));
		click(c, R.id.tv_func_sleep);
		waitFor(() -> app.getCurrentSelectedAircon().getSleepModeEnable() == 0);
		assertEquals(0, state().getInt("sleepModeEnable"));
	}

	@Test
	public void leavingByTheTopBarEndsTheScreensTimer() throws Exception {
		// Timer threads are snapshotted before and after opening, so only the control screen's new
		// timer is followed.
		Set<Thread> before = timerThreads();
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("selectname", "客厅空调").commit();
		ActivityController<CloudControlActivity> cc = openControl();
		Set<Thread> timers = timerThreads();
		timers.removeAll(before);
		assertEquals(1, timers.size());
		// Leaving by the top bar and destroying the screen must let that timer thread end.
		cc.get().onTopBarReturnClick(null);
		cc.pause().stop().destroy();
		waitFor(() -> !timers.iterator().next().isAlive());
	}

	@Test
	public void pickingTheAirconShowsItsRefreshedStatus() throws Exception {
		// No name is remembered here, so the screen has no aircon and power is refused until one
		// is picked.
		CloudControlActivity c = openControl().get();
		click(c, R.id.imgbtn_machin_on_off);
		assertEquals("请选择空调", ShadowToast.getTextOfLatestToast());
		click(c, R.id.tv_machine_name);
		Intent pick = shadowOf(c).getNextStartedActivity();
		AirconditionsSelActivity sel = start(AirconditionsSelActivity.class, pick);
		ListView list = (ListView) sel.findViewById(R.id.listview_A);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("天河路1号", ((TextView) row.findViewById(R.id.tv_addr)).getText().toString());
		// Picking the first row ends the picker with result code 65537 and the chosen aircon in
		// its result intent.
		list.performItemClick(row, 0, 0);
		assertEquals(65537, shadowOf(sel).getResultCode());
		// The server state changes before the result is delivered, so the screen's refresh after
		// the pick must show power on and 20 degrees.
		state().put("status", 1).put("acTemp", 20);
		shadowOf(c).receiveResult(pick, 65537, shadowOf(sel).getResultIntent());
		ImageButton power = (ImageButton) c.findViewById(R.id.imgbtn_machin_on_off);
		waitFor(() -> res(power.getDrawable()) == R.drawable.machine_on_normal);
		assertEquals("客厅空调", text(c, R.id.tv_machine_name));
		assertEquals(R.drawable.num200, bg(c, R.id.lay_temperature_1));
		assertEquals(R.drawable.num000, bg(c, R.id.lay_temperature_2));
		// The pick is remembered under selectname for later sessions.
		assertEquals("客厅空调", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("selectname", null));
	}

	/** Closes a popup in Android's order: the screen underneath resumes before the popup is destroyed. */
	private static void close(ActivityController<?> control, ActivityController<?> popup) {
		popup.pause();
		control.resume();
		popup.stop().destroy();
	}

	/** The control screen still redraws on status changes: power off shows at once. */
	private void assertRedraws(CloudControlActivity c) {
		ImageButton power = (ImageButton) c.findViewById(R.id.imgbtn_machin_on_off);
		click(c, R.id.imgbtn_machin_on_off);
		waitFor(() -> res(power.getDrawable()) == R.drawable.machine_off_normal);
	}

	@Test
	public void windSpeedPopupSetsTheSpeedAndLeavesTheControlScreenRegistered() throws Exception {
		state().put("status", 1);
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("selectname", "客厅空调").commit();
		ActivityController<CloudControlActivity> cc = openControl();
		click(cc.get(), R.id.imgbtn_windspeed_ctrl);
		Intent intent = shadowOf(cc.get()).getNextStartedActivity();
		// Pausing the control screen before the popup is built puts it behind the popup; close
		// later reverses this.
		cc.pause();
		ActivityController<WindSpeedDialog> pc = Robolectric.buildActivity(WindSpeedDialog.class, intent).setup();
		// The popup opens with the natural-wind choice lit, and the chosen high speed lights once
		// the reply arrives.
		assertEquals(R.drawable.wind_direct_btn_bg_on, bg(pc.get(), R.id.lay_ziran));
		click(pc.get(), R.id.vtv_gaosu);
		waitFor(() -> app.getCurrentSelectedAircon().getWindSpeedMode().name().equals("HIGH"));
		assertEquals("HIGH", state().getString("windSpeedMode"));
		assertEquals(R.drawable.wind_direct_btn_bg_on, bg(pc.get(), R.id.lay_gaosu));
		close(cc, pc);
		assertRedraws(cc.get());
	}

	@Test
	public void windDirectPopupSetsBothSwingsAndLeavesTheControlScreenRegistered() throws Exception {
		state().put("status", 1);
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("selectname", "客厅空调").commit();
		ActivityController<CloudControlActivity> cc = openControl();
		click(cc.get(), R.id.imgbtn_windtype_ctrl);
		Intent intent = shadowOf(cc.get()).getNextStartedActivity();
		cc.pause();
		ActivityController<WindDirectDialog> pc = Robolectric.buildActivity(WindDirectDialog.class, intent).setup();
		// Inner swing is checked on the server, and outer swing in the app's model as well. close
		// and assertRedraws then check the control screen after the popup ends.
		click(pc.get(), R.id.vtv_in_baifeng);
		waitFor(() -> "SWING_WIND".equals(state().optString("innerSwingWindMode")));
		click(pc.get(), R.id.vtv_out_ziran);
		waitFor(() -> app.getCurrentSelectedAircon().getOuterSwingWindMode().name().equals("NATURAL_WIND"));
		assertEquals("NATURAL_WIND", state().getString("outerSwingWindMode"));
		assertEquals(R.drawable.wind_direct_btn_bg_on, bg(pc.get(), R.id.lay_in_baifeng));
		close(cc, pc);
		assertRedraws(cc.get());
	}

	@Test
	public void weatherShowsOnTheControlScreenAndInItsPopup() {
		CloudControlActivity c = control();
		// The values come from the server's weather reply: the current degree and the day's range
		// on the screen, and the forecast in the popup.
		assertEquals("26℃", text(c, R.id.tv_weather_tmp_Now));
		assertEquals("20/28℃", text(c, R.id.tv_weather_tmp_Range));
		assertNotNull(((BitmapDrawable) ((ImageView) c.findViewById(R.id.imgv_title_weather)).getDrawable()).getBitmap());
		click(c, R.id.imgv_title_weather);
		WeatherPopDialog w = next(c, WeatherPopDialog.class);
		assertEquals("广州市", text(w, R.id.tv_city));
		assertEquals("晴 微风", text(w, R.id.tv_weather));
		assertEquals("18/26℃", text(w, R.id.tv_day3_temp));
		assertNotNull(((BitmapDrawable) ((ImageView) w.findViewById(R.id.img_day3)).getDrawable()).getBitmap());
	}

	/** Touches a spinner, which loads its list from the cloud, then picks an entry. */
	private static void pick(Activity a, int id, int index) {
		Spinner s = (Spinner) a.findViewById(id);
		s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// A null "cmd" entry in the shared Session is taken to mean the spinner's list has
		// arrived.
		waitFor(() -> Session.getSession().get("cmd") == null);
		s.setSelection(index);
	}

	@Test
	public void emptyAddressIsAskedForAndSaved() throws Exception {
		// Blank address fields make the control screen open the address popup first.
		state().put("addr_id", "").put("addr_name", "").put("airconLoacation", "");
		CloudControlActivity c = control();
		AddressPopDialog d = next(c, AddressPopDialog.class);
		pick(d, R.id.sele_country, 0);
		pick(d, R.id.sele_province, 0);
		pick(d, R.id.sele_city, 1);
		pick(d, R.id.sele_area, 0);
		type(d, R.id.et_addr_detail, "科技园1号");
		// Saving writes the ids, names and detail to the server and to the app's selected aircon,
		// and the popup finishes afterwards.
		d.onUpdateClick(null);
		waitFor(() -> d.isFinishing());
		assertEquals("1/11/1102/110201", state().getString("addr_id"));
		assertEquals("中国/广东省/深圳市/南山区", state().getString("addr_name"));
		assertEquals("科技园1号", state().getString("airconLoacation"));
		assertEquals("1/11/1102/110201", app.getCurrentSelectedAircon().getAddr_id());
		assertEquals("科技园1号", app.getCurrentSelectedAircon().getAirconLoacation());
	}

	/** The click on the screen shows the rule's message and sends nothing (no request, so no loading dialog). */
	private void refused(Activity a, Runnable click, String errmsg) throws Exception {
		// The whole server record is compared as a string, so any command that reaches the server
		// fails the check. The toast list is reset so an older toast cannot match.
		String before = state().toString();
		ShadowToast.reset();
		click.run();
		assertEquals(errmsg, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getDialogById(BaseActivity.WAIT_LOADING_DIALOG));
		assertEquals(before, state().toString());
	}

	/** The aircon changes at the unit; the status refresh brings it into the model. */
	private void changed(String key, Object value) throws Exception {
		// The screen's own status requests land first, so none of them brings back the older state.
		settle();
		// The server record is changed directly; settling after dispatchCommand(4352, "1001") lets
		// the app's model hold the new value before the next check.
		state().put(key, value);
		app.dispatchCommand(4352, "1001");
		settle();
	}

	@Test
	public void operationRulesRefuseByLockPowerAndMode() throws Exception {
		// tmLock refuses the mode, temperature and power clicks. Boost is refused by the mode rule
		// instead, which shows that the BLOWING_IN check wins over tmLock for boost.
		state().put("status", 1).put("tmLock", 1).put("airconMode", "BLOWING_IN");
		CloudControlActivity c = control();
		refused(c, () -> click(c, R.id.tv_func_zhire), "空调状态已锁定");
		refused(c, () -> clickParent(c, R.id.lay_temperature_1), "空调状态已锁定");
		refused(c, () -> click(c, R.id.imgbtn_machin_on_off), "空调状态已锁定");
		refused(c, () -> click(c, R.id.tv_func_qiangli), "除湿、送风模式下不能启动强力");
		// With the aircon off, the power-first message wins over tmLock, on the control screen and
		// in both popups.
		changed("status", 0);
		refused(c, () -> click(c, R.id.tv_func_zhileng), "请先开机");
		click(c, R.id.imgbtn_windspeed_ctrl);
		WindSpeedDialog speed = next(c, WindSpeedDialog.class);
		refused(speed, () -> click(speed, R.id.vtv_gaosu), "请先开机");
		click(c, R.id.imgbtn_windtype_ctrl);
		WindDirectDialog direct = next(c, WindDirectDialog.class);
		refused(direct, () -> click(direct, R.id.vtv_out_guding), "请先开机");
		// lock refuses the power button with its own message; status 2 then wins over lock with
		// the offline message.
		changed("lock", 1);
		refused(c, () -> click(c, R.id.imgbtn_machin_on_off), "空调已锁定");
		changed("status", 2);
		refused(c, () -> click(c, R.id.imgbtn_machin_on_off), "空调不在线");
	}
}
