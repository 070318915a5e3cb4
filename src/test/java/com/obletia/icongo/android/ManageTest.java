/*
 * Robolectric tests drive the aircon management screens against the cloud server: listing and
 * filtering one's aircons, editing name and address, binding by scanned or typed codes, unbinding,
 * locks and status locks, picking the current aircon, and sharing aircons with other users.
 * Helpers log in and walk through the manage menu, read list rows through their adapter views, tap
 * rows and popup-menu buttons, pass a finished child screen's result to its parent, hand back a
 * scan result and answer dialogs. Assertions also read the server's state and binding records
 * directly, so each test checks both what the screen shows and what the server stored.
 */
package com.obletia.icongo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletia.icongo.android.controller.activity.AirCondManageAssignActivity;
import com.obletia.icongo.android.controller.activity.AirCondManageAssignAddActivity;
import com.obletia.icongo.android.controller.activity.AirCondManageAssignAssignActivity;
import com.obletia.icongo.android.controller.activity.AirCondManageInfoActivity;
import com.obletia.icongo.android.controller.activity.AirCondManageInfoBindActivity;
import com.obletia.icongo.android.controller.activity.AirCondManageInfoEditActivity;
import com.obletia.icongo.android.controller.activity.AirCondManageInfoStatusLockActivity;
import com.obletia.icongo.android.controller.activity.AirCondManageInfoUnboundActivity;
import com.obletia.icongo.android.controller.activity.AirconditionsSelActivity;
import com.obletia.icongo.android.controller.activity.CaptureActivity;
import com.obletia.icongo.android.controller.activity.MainNavActivity;
import com.obletia.icongo.android.controller.activity.NetworkActivity;
import com.obletia.icongo.android.controller.activity.ScanBindActivity;
import com.obletia.icongo.android.controller.activity.ServicesManagerActivity;
import com.obletia.icongo.android.model.util.OPRule;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ManageTest extends AppTestBase {

	/**
	 * OWNER owns aircon 1001 in the server's seed data; SUB exists only in tests that add it.
	 */
	static final String OWNER = "13800138000", SUB = "13900139000";

	/** Logs in and opens "my aircons" or "shared users" through the manage menu. */
	<T extends Activity> T manage(String phone, Class<T> type) {
		// The password follows the phone: OWNER's own, or the one every other account added in
		// these tests uses.
		MainNavActivity main = login(phone, phone.equals(OWNER) ? "123456" : "654321");
		main.onMenuManageClick(null);
		ServicesManagerActivity sm = next(main, ServicesManagerActivity.class);
		// Any type other than the aircon info screen is reached through the shared-users entry.
		if (type == AirCondManageInfoActivity.class)
			sm.onMyAirconClick(null);
		else
			sm.onShareUserClick(null);
		return next(sm, type);
	}

	static ListView list(Activity a, int id) {
		ListView lv = (ListView) a.findViewById(id);
		// Screens load their list on opening and again on resuming; both replies land first.
		settle();
		// An empty list counts as not loaded yet, so this helper cannot be used on a list that
		// should stay empty.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		return lv;
	}

	static String text(ListView lv, int row, int id) {
		// getView with no view to reuse builds a fresh row, so the text reflects the adapter's
		// current data.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	static void tap(ListView lv, int row) {
		// The row position is passed as the item id too.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
	}

	/** Taps a row of my aircons and a button of the popup menu. */
	void menu(AirCondManageInfoActivity info, int row, int button) {
		tap(list(info, R.id.lv_aircond_A), row);
		// The row tap opens a popup window, and the button is looked up in the application's
		// latest popup.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	/** Hands a finished child screen's result back to the screen that started it. */
	static void back(Activity parent, Activity child) {
		// Robolectric does not deliver activity results by itself; the child's intent, result code
		// and result data are passed to the parent's onActivityResult.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** After a tap on scan, hands a code back as CaptureActivity would. */
	static void scanned(Activity a, String code) {
		// The scan request must already have been started; the barcode extra holds the
		// registration code, a dash, then the verification code, as the bind tests read it.
		Intent req = shadowOf(a).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), req.getComponent().getClassName());
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("barcode", code));
	}

	/** Waits for the dialog with this message and presses one of its buttons. */
	static void answer(String message, int button) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper lets the button's handler and what it posts run before the test
		// continues.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	JSONObject state(String id) {
		// The record is the server's own object, so puts on it change what the app is served next.
		return server.aircons.states.get(id);
	}

	boolean bound(String phone, String id) {
		// A binding matches on both phone and aircon id; other fields such as main are ignored.
		for (JSONObject b : server.aircons.bindings)
			if (b.optString("phone").equals(phone) && b.optString("id").equals(id))
				return true;
		return false;
	}

	@Test
	public void manageMenuListsMyAirconsAndOwnersGetLockButtons() throws Exception {
		AirCondManageInfoActivity info = manage(OWNER, AirCondManageInfoActivity.class);
		ListView lv = list(info, R.id.lv_aircond_A);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("客厅空调", text(lv, 0, R.id.tv_name));
		assertEquals("AC0001", text(lv, 0, R.id.tv_code));
		tap(lv, 0);
		// Owners see the status-lock button; the sharing test checks that a shared user's popup
		// hides the lock button.
		assertEquals(View.VISIBLE, shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_status_lock).getVisibility());
	}

	@Test
	public void searchBarFiltersTheListByNameAndCodeAndAResumeKeepsIt() throws Exception {
		server.aircons.bind(OWNER, "1002", true);
		// Without an addr_id the main screen opens the address editor for 1002, as a later test
		// shows, so it is given one here.
		state("1002").put("addr_id", "1/11/1101/110101");
		AirCondManageInfoActivity info = manage(OWNER, AirCondManageInfoActivity.class);
		waitFor(() -> list(info, R.id.lv_aircond_A).getAdapter().getCount() == 2);
		info.onSearchClick(null);
		type(info, R.id.tv_name, "空调");
		// Both rows contain the name text and only AC0002 contains the code text, so one row left
		// shows the filters combine.
		type(info, R.id.tv_code, "0002");
		info.OnSearchBtnClick(null);
		ListView lv = list(info, R.id.lv_aircond_A);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("AC0002", text(lv, 0, R.id.tv_code));
		// Resuming reloads the list, and the filtered count must still be one afterwards.
		resume(info);
		settle();
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void editSavesNameAndAddressChosenWithTheSpinners() throws Exception {
		AirCondManageInfoActivity info = manage(OWNER, AirCondManageInfoActivity.class);
		menu(info, 0, R.id.btn_edit);
		AirCondManageInfoEditActivity edit = next(info, AirCondManageInfoEditActivity.class);
		Spinner area = (Spinner) edit.findViewById(R.id.sele_area);
		// The area spinner starts on the district of the stored address.
		assertEquals("天河区", area.getSelectedItem());
		type(edit, R.id.et_name, "主卧空调");
		type(edit, R.id.et_addr, "中山路2号");
		// The province, touched while the country list is on its way, waits for it.
		synchronized (server) {
			// Both touches run back to back while the test holds the server object's lock, and
			// settle follows only after the lock is released.
			edit.findViewById(R.id.sele_country).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			edit.findViewById(R.id.sele_province).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
		settle();
		assertEquals("广东省", ((Spinner) edit.findViewById(R.id.sele_province)).getSelectedItem());
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Index 1 of the two districts is saved as the last part of addr_id, 110102, with the
		// matching names path.
		waitFor(() -> area.getAdapter().getCount() == 2);
		area.setSelection(1);
		edit.onSaveClick(null);
		waitFor(() -> state("1001").optString("airconName").equals("主卧空调"));
		assertEquals("1/11/1101/110102", state("1001").getString("addr_id"));
		assertEquals("中国/广东省/广州市/越秀区", state("1001").getString("addr_name"));
		assertEquals("中山路2号", state("1001").getString("airconLoacation"));
		// After the edit screen's result reaches the list, the list must show the new name.
		back(info, edit);
		ListView lv = list(info, R.id.lv_aircond_A);
		waitFor(() -> text(lv, 0, R.id.tv_name).equals("主卧空调"));
	}

	@Test
	public void mainScreenAsksForTheAddressOfAnAirconWithout() throws Exception {
		server.aircons.bind(OWNER, "1002", true);
		MainNavActivity main = login(OWNER, "123456");
		// After login the main screen itself starts the edit screen for 1002, which has no
		// address, with a message row shown and the name prefilled.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		AirCondManageInfoEditActivity edit = next(main, AirCondManageInfoEditActivity.class);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.lay_msg).getVisibility());
		assertEquals("请完善空调地址", ((TextView) edit.findViewById(R.id.tv_msg)).getText().toString());
		assertEquals("新空调", ((TextView) edit.findViewById(R.id.et_name)).getText().toString());
	}

	@Test
	public void bindByScannedCodeThenNetworkSetup() throws Exception {
		AirCondManageInfoActivity info = manage(OWNER, AirCondManageInfoActivity.class);
		info.onBindClick(null);
		AirCondManageInfoBindActivity bind = next(info, AirCondManageInfoBindActivity.class);
		bind.onScanClick(null);
		// The scanned text splits at the dash into the registration and verification codes.
		scanned(bind, "AC0002-V0002");
		assertEquals("AC0002", ((TextView) bind.findViewById(R.id.et_regcode)).getText().toString());
		assertEquals("V0002", ((TextView) bind.findViewById(R.id.et_vefcode)).getText().toString());
		type(bind, R.id.et_name, "卧室空调");
		bind.onSaveClick(null);
		// The negative button is pressed here; the bind screen is then finishing and the network
		// screen has been started with nav true.
		answer("恭喜您，空调绑定成功,是否设置空调连网?", DialogInterface.BUTTON_NEGATIVE);
		// A direct bind stores the user as main for 1002.
		assertTrue(server.aircons.bindingOf(OWNER, "1002").getBoolean("main"));
		assertEquals("卧室空调", state("1002").getString("airconName"));
		assertTrue(bind.isFinishing());
		Intent network = shadowOf(bind).getNextStartedActivity();
		assertEquals(NetworkActivity.class.getName(), network.getComponent().getClassName());
		assertTrue(network.getBooleanExtra("nav", false));
	}

	@Test
	public void bindRefusesWrongCodesAndAirconsOfOthers() throws Exception {
		server.accounts.addUser(SUB, "654321", "李四");
		login(SUB, "654321");
		AirCondManageInfoBindActivity bind = start(AirCondManageInfoBindActivity.class, null);
		bind.onScanClick(null);
		scanned(bind, "AC0002-V-2");
		toast("二维码格式错误");
		type(bind, R.id.et_regcode, "AC0002");
		type(bind, R.id.et_vefcode, "V9999");
		bind.onSaveClick(null);
		toast("验证码错误");
		type(bind, R.id.et_regcode, "AC0001");
		type(bind, R.id.et_vefcode, "V0001");
		bind.onSaveClick(null);
		// Correct codes for 1001 are still refused because the owner already holds it, and the
		// toast names that owner's phone.
		toast("该空调已被用户[13800138000]绑定");
		assertFalse(bound(SUB, "1001") || bound(SUB, "1002"));
	}

	@Test
	public void scanBindAfterRegisteringAsksWhetherBoundThenBinds() throws Exception {
		server.accounts.addUser(SUB, "654321", "李四");
		login(SUB, "654321");
		ScanBindActivity sb = start(ScanBindActivity.class, null);
		TextView tip = (TextView) sb.findViewById(R.id.tv_tip);
		sb.onScanClick(null);
		scanned(sb, "AC0001-V0001");
		// Scanning an aircon that is already bound only puts the owner's phone in the tip; the
		// next scan, of a free aircon, fills the code field.
		waitFor(() -> tip.getText().toString().contains("[13800138000]"));
		sb.onScanClick(null);
		scanned(sb, "AC0002-V0002");
		assertEquals("AC0002", ((TextView) sb.findViewById(R.id.et_regcode)).getText().toString());
		sb.onSaveClick(null);
		// Here the positive button is pressed, and the main screen is started instead of the
		// network screen.
		answer("恭喜您，空调快速绑定成功,是否设置空调连网?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(server.aircons.bindingOf(SUB, "1002").getBoolean("main"));
		assertTrue(sb.isFinishing());
		assertEquals(MainNavActivity.class.getName(), shadowOf(sb).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unbindNeedsTheVerificationCodeAndRemovesTheAircon() throws Exception {
		server.aircons.bind(OWNER, "1002", true);
		state("1002").put("addr_id", "1/11/1101/110101");
		AirCondManageInfoActivity info = manage(OWNER, AirCondManageInfoActivity.class);
		menu(info, 0, R.id.btn_unbound);
		AirCondManageInfoUnboundActivity unbound = next(info, AirCondManageInfoUnboundActivity.class);
		// The unbind screen shows the verification code row, and a wrong code leaves the binding
		// in place.
		assertEquals(View.VISIBLE, unbound.findViewById(R.id.tr_vefcode).getVisibility());
		type(unbound, R.id.et_vefcode, "V1234");
		unbound.onSaveClick(null);
		toast("验证码错误");
		assertTrue(bound(OWNER, "1001"));
		type(unbound, R.id.et_vefcode, "V0001");
		unbound.onSaveClick(null);
		toast("解绑成功");
		assertTrue(unbound.isFinishing());
		assertFalse(bound(OWNER, "1001"));
		// The app's local list drops the unbound aircon, leaving only 1002.
		assertEquals(1, app.getAirconManager().getAirconInfoList().size());
		back(info, unbound);
		ListView lv = (ListView) info.findViewById(R.id.lv_aircond_A);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		// The row that was picked has gone; the one now in its place is not picked.
		info.onEditClick(null);
		toast("请选择空调");
	}

	@Test
	public void lockAndUnlockAndTheStatusLockChecks() throws Exception {
		server.aircons.bind(OWNER, "1002", true);
		// 1002 gets tmLock -1, which later makes its status-lock button bring up the not-supported
		// dialog.
		state("1002").put("addr_id", "1/11/1101/110101").put("tmLock", -1);
		AirCondManageInfoActivity info = manage(OWNER, AirCondManageInfoActivity.class);
		menu(info, 0, R.id.btn_lock);
		toast("空调已锁定");
		assertEquals(1, state("1001").getInt("lock"));
		ListView lv = list(info, R.id.lv_aircond_A);
		String locked = info.getString(R.string.aircond_manage_statu_locked);
		// The status column must show the locked string from the app's resources.
		waitFor(() -> text(lv, 0, R.id.tv_status).equals(locked));
		menu(info, 0, R.id.btn_status_lock);
		// While the aircon is locked, status lock is refused by a toast.
		toast("空调已锁机");
		menu(info, 0, R.id.btn_unlock);
		toast("空调已解锁");
		assertEquals(0, state("1001").getInt("lock"));
		// Row 1 is 1002, so its status-lock button shows the not-supported dialog.
		menu(info, 1, R.id.btn_status_lock);
		assertEquals("此空调不支持状态锁定功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void statusLockHoldsModeAndTemperatureAndTheControlsRefuse() throws Exception {
		state("1001").put("status", 1);
		AirCondManageInfoActivity info = manage(OWNER, AirCondManageInfoActivity.class);
		menu(info, 0, R.id.btn_status_lock);
		AirCondManageInfoStatusLockActivity sl = next(info, AirCondManageInfoStatusLockActivity.class);
		// Two mode taps with the temperature bar moved between them; the server must store the
		// second mode and temperature 25 after progress 75.
		click(sl, R.id.tv_func_zhire);
		((SeekBar) sl.findViewById(R.id.skb_temp)).setProgress(75);
		click(sl, R.id.tv_func_chushi);
		sl.onLockClick(null);
		toast("状态已锁定");
		assertTrue(sl.isFinishing());
		assertEquals("DEHUMIDIFICATION", state("1001").getString("airconMode"));
		assertEquals(25, state("1001").getInt("acTemp"));
		assertEquals(1, state("1001").getInt("tmLock"));
		OPRule temp = new OPRule();
		// An operation rule of type 102 is checked against the app's copy of 1001: refused while
		// the status lock holds and allowed once it is released.
		temp.OpType = 102;
		assertEquals("空调状态已锁定", app.CheckOP(temp, app.getAirconManager().findById("1001")).errmsg);
		back(info, sl);
		ListView lv = list(info, R.id.lv_aircond_A);
		// The lock column shows the locked mode and temperature, and turns empty after unlocking.
		waitFor(() -> text(lv, 0, R.id.tv_lockstatus).equals("锁定除湿25℃"));
		menu(info, 0, R.id.btn_status_unlock);
		toast("状态已解锁");
		assertEquals(0, state("1001").getInt("tmLock"));
		waitFor(() -> text(lv, 0, R.id.tv_lockstatus).isEmpty());
		assertTrue(app.CheckOP(temp, app.getAirconManager().findById("1001")).bOperable);
	}

	@Test
	public void selectingAnAirconMakesItCurrent() throws Exception {
		server.aircons.bind(OWNER, "1002", true);
		state("1002").put("addr_id", "1/11/1101/110101");
		login(OWNER, "123456");
		AirconditionsSelActivity sel = start(AirconditionsSelActivity.class, null);
		ListView lv = list(sel, R.id.listview_A);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		tap(lv, 1);
		// Tapping a row sets this result code on the selection screen and makes that aircon the
		// app's current one.
		assertEquals(65537, shadowOf(sel).getResultCode());
		assertEquals("1002", app.getCurrentSelectedAircon().getID());
	}

	@Test
	public void shareWithACheckedPhoneAndTheUserSeesTheAircon() throws Exception {
		server.accounts.addUser(SUB, "654321", "李四");
		AirCondManageAssignActivity assign = manage(OWNER, AirCondManageAssignActivity.class);
		assign.onAddClick(null);
		AirCondManageAssignAddActivity add = next(assign, AirCondManageAssignAddActivity.class);
		// The owner's aircon list must be loaded before a row can be ticked.
		ListView lv = list(add, R.id.listview_A);
		type(add, R.id.et_tel, SUB);
		// The phone check is optional: the second share below skips it and still succeeds.
		add.onCheckClick(null);
		toast("该用户可以分配空调");
		tap(lv, 0);
		add.onOKClick(null);
		toast("分配成功");
		// A shared binding is stored with main false.
		assertFalse(server.aircons.bindingOf(SUB, "1001").getBoolean("main"));
		back(assign, add);
		ListView users = list(assign, R.id.listview_A);
		assertEquals("李四", text(users, 0, R.id.tv_name));
		assertEquals(SUB, text(users, 0, R.id.tv_tel));

		server.accounts.addUser("13700137000", "111111", "王五");
		assign.onAddClick(null);
		add = next(assign, AirCondManageAssignAddActivity.class);
		// settle lets the new add screen finish loading before the phone is typed.
		settle();
		type(add, R.id.et_tel, "13700137000");
		tap(list(add, R.id.listview_A), 0);
		add.onOKClick(null);
		toast("分配成功");
		assertFalse(server.aircons.bindingOf("13700137000", "1001").getBoolean("main"));
		back(assign, add);

		// After ResetAll the shared user logs in and sees the aircon with the owner's phone in its
		// user column and the lock button hidden.
		app.ResetAll();
		AirCondManageInfoActivity info = manage(SUB, AirCondManageInfoActivity.class);
		ListView mine = list(info, R.id.lv_aircond_A);
		assertEquals("客厅空调", text(mine, 0, R.id.tv_name));
		assertEquals(OWNER, text(mine, 0, R.id.tv_user));
		tap(mine, 0);
		assertEquals(View.GONE, shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_lock).getVisibility());
	}

	@Test
	public void addingAUserChecksThePhoneAndTheTicks() throws Exception {
		AirCondManageAssignActivity assign = manage(OWNER, AirCondManageAssignActivity.class);
		assign.onAddClick(null);
		AirCondManageAssignAddActivity add = next(assign, AirCondManageAssignAddActivity.class);
		ListView lv = list(add, R.id.listview_A);
		// Refusals come in this order: phone format and registration on check, then on OK a ticked
		// aircon, registration again, and last the owner's own phone.
		type(add, R.id.et_tel, "12345");
		add.onCheckClick(null);
		toast("手机号码格式不正确，请重新输入");
		type(add, R.id.et_tel, "13700137000");
		add.onCheckClick(null);
		toast("该手机号码未注册");
		add.onOKClick(null);
		toast("请选择要分配的空调");
		tap(lv, 0);
		// Toasts are reset because the same text is expected again.
		ShadowToast.reset();
		add.onOKClick(null);
		toast("该手机号码未注册");
		type(add, R.id.et_tel, OWNER);
		add.onOKClick(null);
		toast("不能分配给自己");
		// Only the seed binding remains, so none of the refused shares reached the server.
		assertEquals(1, server.aircons.bindings.size());
	}

	/** The stand-in's owner shares 1001 with 李四 and owns 1002 too. */
	void shareSeed() throws Exception {
		server.accounts.addUser(SUB, "654321", "李四");
		server.aircons.bind(OWNER, "1002", true);
		state("1002").put("addr_id", "1/11/1101/110101");
		server.aircons.bind(SUB, "1001", false);
		// The shared-user set is keyed by owner phone, and LinkedHashSet keeps the order in which
		// users were added.
		server.manage.subUsers.put(OWNER, new java.util.LinkedHashSet<String>(java.util.Arrays.asList(SUB)));
	}

	@Test
	public void changeWhichAirconsAUserHas() throws Exception {
		shareSeed();
		AirCondManageAssignActivity assign = manage(OWNER, AirCondManageAssignActivity.class);
		tap(list(assign, R.id.listview_A), 0);
		assign.onAssignClick(null);
		AirCondManageAssignAssignActivity aa = next(assign, AirCondManageAssignAssignActivity.class);
		assertEquals("李四", ((TextView) aa.findViewById(R.id.tv_username)).getText().toString());
		ListView lv = list(aa, R.id.listview_A);
		// Row 0, 1001, starts ticked because it is already shared, and row 1, 1002, starts
		// unticked; tapping both swaps them, so the save moves the share from 1001 to 1002.
		waitFor(() -> ((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.ckb_select)).isChecked());
		assertFalse(((CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.ckb_select)).isChecked());
		tap(lv, 0);
		tap(lv, 1);
		aa.onAssignClick(null);
		toast("分配成功");
		assertFalse(bound(SUB, "1001"));
		assertTrue(bound(SUB, "1002"));
	}

	@Test
	public void withTheServerGoneTheAssignListStillShowsAndAScanDoesNotCrash() throws Exception {
		shareSeed();
		AirCondManageAssignActivity assign = manage(OWNER, AirCondManageAssignActivity.class);
		tap(list(assign, R.id.listview_A), 0);
		// The server is stopped after the user is picked, so the assign screen's fetch fails with
		// an error toast, yet the screen still lists both of the owner's aircons.
		server.stop();
		assign.onAssignClick(null);
		AirCondManageAssignAssignActivity aa = next(assign, AirCondManageAssignAssignActivity.class);
		toast("获取数据出错");
		ListView lv = (ListView) aa.findViewById(R.id.listview_A);
		settle();
		assertEquals(2, lv.getCount());
		ScanBindActivity sb = start(ScanBindActivity.class, null);
		sb.onScanClick(null);
		// A scan with no server must still fill the code field and not crash the screen.
		scanned(sb, "AC0002-V0002");
		settle();
		assertEquals("AC0002", ((TextView) sb.findViewById(R.id.et_regcode)).getText().toString());
	}

	@Test
	public void deleteASharedUserAndTheirAircons() throws Exception {
		shareSeed();
		server.accounts.addUser("13700137000", "111111", "王五");
		// A second shared user gives the list two rows.
		server.manage.subUsers.get(OWNER).add("13700137000");
		AirCondManageAssignActivity assign = manage(OWNER, AirCondManageAssignActivity.class);
		assign.onDelClick(null);
		// Deleting with no row picked is refused.
		toast("请选择用户");
		ListView lv = list(assign, R.id.listview_A);
		tap(lv, 0);
		assign.onDelClick(null);
		answer("确定要删除从用户？", DialogInterface.BUTTON_POSITIVE);
		toast("删除用户成功");
		assertFalse(bound(SUB, "1001"));
		waitFor(() -> lv.getAdapter().getCount() == 1);
		// After a delete the pick is cleared, so the next delete asks for a user again.
		assign.onDelClick(null);
		toast("请选择用户");
		tap(lv, 0);
		// Emptying the server's shared-user set makes this delete fail, and the list still ends
		// empty after the failure.
		server.manage.subUsers.get(OWNER).clear();
		assign.onDelClick(null);
		answer("确定要删除从用户？", DialogInterface.BUTTON_POSITIVE);
		toast("删除用户失败");
		waitFor(() -> lv.getAdapter().getCount() == 0);
		// With no rows left, assign also asks for a user.
		assign.onAssignClick(null);
		toast("请选择用户");
	}
}
