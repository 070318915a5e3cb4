/*
 * Robolectric tests of registration, password retrieval, and the user centre's phone, password and
 * email changes. Each test drives screens with the AppTestBase helpers and pumps the main looper
 * with waitFor until the test cloud server's replies land. It then checks both what the user sees
 * (toasts, dialogs, field text) and the server's account and aircon records. SMS codes are read
 * back from server.registration.lastCode. The private helpers below open the starting screens,
 * fill in a valid form, and imitate touches, spinner picks and a QR scan through a shadow camera.
 */
package com.obletia.icongo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obletia.icongo.android.controller.activity.CaptureActivity;
import com.obletia.icongo.android.controller.activity.CloudUserProfileDialog;
import com.obletia.icongo.android.controller.activity.LoginPageActivity;
import com.obletia.icongo.android.controller.activity.MainNavActivity;
import com.obletia.icongo.android.controller.activity.RegActivity;
import com.obletia.icongo.android.controller.activity.RetrievePasswordActivity;
import com.obletia.icongo.android.controller.activity.ServicesManagerActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Register (by form or by scanning an aircon), retrieve the password, and the user centre's changes. */
public class AccountTest extends AppTestBase {

	/**
	 * Starts unregistered, as the tests assert no account for it before registering. The other
	 * number used here is the seeded account, whose password is 123456.
	 */
	private static final String PHONE = "13900000001";

	@Test
	public void registerWithSmsCodeAndPickersThenLogsIn() throws Exception {
		RegActivity reg = openRegister();
		smsCode(reg);
		Button get = reg.findViewById(R.id.btn_get_tel_vrf);
		// After a code request the button is disabled and the tip shows the day's remaining
		// request count.
		assertFalse(get.isEnabled());
		assertEquals("每天只能获取5次验证码，剩余4次", text(reg, R.id.tv_tip));
		// Advancing the main looper's clock by 61 seconds runs the button's countdown out,
		// re-enabling it with its original label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(get.isEnabled());
		assertEquals("取验证码", get.getText().toString());

		reg.onGaoJiShuXinClick(null);
		// An ACTION_UP on the birthday field opens a DatePickerDialog; confirming it writes the
		// date as yyyy-MM-dd.
		touch(reg.findViewById(R.id.et_birthday), MotionEvent.ACTION_UP);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1990, Calendar.MAY, 20);
		press(date);
		assertEquals("1990-05-20", text(reg, R.id.et_birthday));
		// Each pick waits for the spinner's list from the server. The four picks become the
		// Addr_name and Addr_id that are stored with the account and checked after registering.
		pick(reg, R.id.sele_country, 0, "中国");
		pick(reg, R.id.sele_province, 0, "广东省");
		pick(reg, R.id.sele_city, 1, "深圳市");
		pick(reg, R.id.sele_area, 0, "南山区");
		// The province, touched while the country list is on its way, waits for it.
		synchronized (server) {
			// Both touches are dispatched while this thread holds the server object's monitor, so
			// the country and province requests are outstanding together. After settle, the
			// province must still show the earlier pick.
			touch(reg.findViewById(R.id.sele_country), MotionEvent.ACTION_DOWN);
			touch(reg.findViewById(R.id.sele_province), MotionEvent.ACTION_DOWN);
		}
		settle();
		assertEquals("广东省", ((Spinner) reg.findViewById(R.id.sele_province)).getSelectedItem());
		type(reg, R.id.et_address, "科技园1号");

		// Registering logs the user in. Confirming the bind question opens the main screen, and
		// the server record must then hold every field entered.
		reg.onRegisterClick(null);
		waitFor(() -> app.getLogin());
		press(dialog("注册成功，是否要绑定空调"));
		next(reg, MainNavActivity.class);
		JSONObject user = server.accounts.users.get(PHONE);
		assertEquals("secret1", user.getString("password"));
		assertEquals("李四", user.getString("UserName"));
		assertEquals("1990-05-20", user.getString("Birthday"));
		assertEquals("中国/广东省/深圳市/南山区", user.getString("Addr_name"));
		assertEquals("1/11/1102/110201", user.getString("Addr_id"));

		// After ResetAll, a fresh login with the new phone and password must succeed.
		app.ResetAll();
		login(PHONE, "secret1");
	}

	@Test
	public void scanRegistersWithTheAirconCode() throws Exception {
		// A second aircon, 1002 with code AC0002, is free to bind. The scan of AC0001 below is
		// refused with a dialog, and no account is created.
		server.aircons.add("1002", "AC0002", "卧室空调");
		RegActivity reg = openRegister();
		smsCode(reg);

		reg.onScanClick(null);
		CaptureActivity back = next(reg, CaptureActivity.class);
		// Backing out of the scanner returns RESULT_CANCELED and registers nothing.
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

		reg.onScanClick(null);
		scan(reg, "AC0001");
		dialog("空调已被绑定，请扫描其他空调");
		assertNull(server.accounts.users.get(PHONE));

		reg.onScanClick(null);
		scan(reg, "AC0002");
		// A valid scan registers and logs in, and the scanned aircon becomes the account's main
		// one.
		waitFor(() -> app.getLogin());
		JSONObject bound = server.aircons.listOf(PHONE).getJSONObject(0);
		assertEquals("1002", bound.getString("id"));
		assertTrue(bound.getBoolean("main"));
	}

	@Test
	public void registerErrorPaths() throws Exception {
		RegActivity reg = openRegister();
		// An empty phone fails the length check on a code request and the format check on
		// register. 12345678901, though eleven digits, also fails the format check.
		type(reg, R.id.et_telnum, "");
		click(reg, R.id.btn_get_tel_vrf);
		assertEquals("手机号码位数不够", ShadowToast.getTextOfLatestToast());
		reg.onRegisterClick(null);
		assertEquals("手机号码格式错误，请重新输入", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.et_telnum, "12345678901");
		reg.onRegisterClick(null);
		assertEquals("手机号码格式错误，请重新输入", ShadowToast.getTextOfLatestToast());

		type(reg, R.id.et_telnum, "13800138000");
		// Moving focus off the phone field checks whether the number is registered; the seeded
		// number brings up a dialog.
		reg.findViewById(R.id.et_telnum).requestFocus();
		reg.findViewById(R.id.et_name).requestFocus();
		dialog("该号码已注册");

		type(reg, R.id.et_telnum, PHONE);
		smsCode(reg);
		// A wrong code shows a toast and leaves no account on the server.
		type(reg, R.id.et_tel_vef, "12345");
		reg.onRegisterClick(null);
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(server.accounts.users.get(PHONE));
	}

	@Test
	public void retrievePasswordResetsIt() throws Exception {
		RetrievePasswordActivity rp = openRetrieve();
		type(rp, R.id.et_telnum, "13800138000");
		click(rp, R.id.btn_get_tel_vrf);
		dialog("已发送");
		// Typing back the code the server issued lets the new password be set. Afterwards the old
		// password is rejected and the new one logs in.
		type(rp, R.id.et_tel_vef, server.registration.lastCode);
		type(rp, R.id.et_newpassword, "654321");
		type(rp, R.id.et_confirmpassword, "654321");
		rp.onClick(null);
		dialog("新密码已成功设置，请牢记。");
		assertEquals("654321", server.accounts.users.get("13800138000").getString("password"));

		LoginPageActivity old = start(LoginPageActivity.class, null);
		type(old, R.id.et_account, "13800138000");
		type(old, R.id.et_password, "123456");
		old.onLoginClick(null);
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		login("13800138000", "654321");
	}

	@Test
	public void retrievePasswordErrorPaths() throws Exception {
		RetrievePasswordActivity rp = openRetrieve();
		// With no phone, a toast shows at once. PHONE is unknown to the server, so a code request
		// for it is refused. A wrong code leaves the seeded password at 123456.
		rp.onClick(null);
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		type(rp, R.id.et_telnum, PHONE);
		click(rp, R.id.btn_get_tel_vrf);
		waitFor(() -> "该号码未注册".equals(ShadowToast.getTextOfLatestToast()));
		type(rp, R.id.et_telnum, "13800138000");
		type(rp, R.id.et_tel_vef, "12345");
		type(rp, R.id.et_newpassword, "654321");
		type(rp, R.id.et_confirmpassword, "654321");
		rp.onClick(null);
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("123456", server.accounts.users.get("13800138000").getString("password"));
	}

	@Test
	public void userCentreChangesPasswordThenLogsInWithIt() throws Exception {
		// profile logs in as the seeded user and opens the password change; after saving, the
		// login screen must accept the new password.
		CloudUserProfileDialog d = profile(2, "修改密码");
		type(d, R.id.et_pwd_old, "123456");
		type(d, R.id.et_pwd_new, "abcdef");
		type(d, R.id.et_pwd_new_confirm, "abcdef");
		d.onSaveClick(null);
		waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("abcdef", server.accounts.users.get("13800138000").getString("password"));
		loginAgain(d, "13800138000", "abcdef");
	}

	@Test
	public void userCentreChangesPhoneThenLogsInWithIt() throws Exception {
		// The change moves the account, with its aircon 1001, under the new number and keeps the
		// password, so the old key is gone.
		CloudUserProfileDialog d = profile(1, "修改手机号码");
		type(d, R.id.et_pwd_chk, "123456");
		type(d, R.id.et_newtel, PHONE);
		click(d, R.id.btn_get_tel_vrf);
		waitFor(() -> server.registration.lastCode != null);
		type(d, R.id.et_tel_vef, server.registration.lastCode);
		d.onSaveClick(null);
		waitFor(() -> "手机号码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(server.accounts.users.get("13800138000"));
		assertEquals("1001", server.aircons.listOf(PHONE).getJSONObject(0).getString("id"));
		loginAgain(d, PHONE, "123456");
	}

	@Test
	public void userCentreChangesEmail() throws Exception {
		// A successful email change closes the dialog and updates the server record.
		CloudUserProfileDialog d = profile(3, "修改邮箱");
		type(d, R.id.et_pwd_chk, "123456");
		type(d, R.id.et_email, "zhang@example.com");
		d.onSaveClick(null);
		waitFor(() -> "邮箱修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(d.isFinishing());
		assertEquals("zhang@example.com", server.accounts.users.get("13800138000").getString("Email"));
	}

	@Test
	public void userCentreErrorPaths() throws Exception {
		// PHONE is seeded as an existing user with an email, so both duplicate checks below can
		// fire.
		server.accounts.addUser(PHONE, "x", "李四").put("Email", "li@example.com");
		CloudUserProfileDialog d = profile(1, "修改手机号码");
		type(d, R.id.et_pwd_chk, "123456");
		// A seven-digit number fails the format check before any request. PHONE is then rejected
		// when focus leaves the field. A fresh number with a wrong code keeps the old account.
		type(d, R.id.et_newtel, "1380013");
		click(d, R.id.btn_get_tel_vrf);
		assertEquals("手机号码格式错误，请重新输入", ShadowToast.getTextOfLatestToast());
		type(d, R.id.et_newtel, PHONE);
		d.findViewById(R.id.et_newtel).requestFocus();
		d.findViewById(R.id.et_tel_vef).requestFocus();
		dialog("该号码已注册，请重新输入。");
		type(d, R.id.et_newtel, "13900000002");
		type(d, R.id.et_tel_vef, "12345");
		d.onSaveClick(null);
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.accounts.users.containsKey("13800138000"));

		CloudUserProfileDialog e = profile(3, "修改邮箱");
		type(e, R.id.et_pwd_chk, "123456");
		type(e, R.id.et_email, "li@example.com");
		e.onSaveClick(null);
		dialog("该邮箱已注册，请重新输入。");
		// The refused duplicate leaves the seeded user's Email empty.
		assertEquals("", server.accounts.users.get("13800138000").getString("Email"));

		// With the server stopped, saving reports a setting failure and the focus-change check
		// reports a network failure.
		server.stop();
		e.onSaveClick(null);
		waitFor(() -> "设置失败".equals(ShadowToast.getTextOfLatestToast()));
		d.findViewById(R.id.et_newtel).requestFocus();
		d.findViewById(R.id.et_tel_vef).requestFocus();
		waitFor(() -> "网络连接失败,请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Leaves a register screen with a valid phone, matching passwords and a name, so each test
	 * changes only what it exercises.
	 */
	private RegActivity openRegister() {
		LoginPageActivity login = start(LoginPageActivity.class, null);
		login.onRegisterClick(null);
		RegActivity reg = next(login, RegActivity.class);
		type(reg, R.id.et_telnum, PHONE);
		type(reg, R.id.et_pwd, "secret1");
		type(reg, R.id.et_pwd_confirm, "secret1");
		type(reg, R.id.et_name, "李四");
		return reg;
	}

	/**
	 * Reaches the retrieve-password screen through the login screen's lost-password handler.
	 */
	private RetrievePasswordActivity openRetrieve() {
		LoginPageActivity login = start(LoginPageActivity.class, null);
		login.onLosedPassClick(null);
		return next(login, RetrievePasswordActivity.class);
	}

	/** Asks for the SMS code of the phone typed in and types what the stand-in printed. */
	private void smsCode(RegActivity reg) {
		click(reg, R.id.btn_get_tel_vrf);
		// The code is read only after the sent dialog shows, that is, once the server has replied.
		dialog("已发送");
		type(reg, R.id.et_tel_vef, server.registration.lastCode);
	}

	/** The user centre's change of the given type, from the main screen's menu. */
	private CloudUserProfileDialog profile(int type, String title) {
		MainNavActivity main = login("13800138000", "123456");
		main.onMenuUserCenterClick(null);
		ServicesManagerActivity centre = next(main, ServicesManagerActivity.class);
		// Type 1 opens the phone change, 2 the password change, and anything else the email
		// change; the title check confirms which dialog opened.
		if (type == 1)
			centre.onChangePhoneClick(null);
		else if (type == 2)
			centre.onChangePwdClick(null);
		else
			centre.onChangeEmailClick(null);
		CloudUserProfileDialog d = next(centre, CloudUserProfileDialog.class);
		assertEquals(title, text(d, R.id.tv_title_name));
		return d;
	}

	/** After the change the login screen is back, and it takes the new phone or password. */
	private void loginAgain(Activity from, String phone, String password) {
		LoginPageActivity login = next(from, LoginPageActivity.class);
		type(login, R.id.et_account, phone);
		type(login, R.id.et_password, password);
		login.onLoginClick(null);
		waitFor(() -> app.getLogin());
		next(login, MainNavActivity.class);
	}

	/** Touches a spinner, which asks the stand-in for its choices (90001), and picks one. */
	private void pick(Activity a, int id, int position, String name) {
		// The selection is made only once the list has at least position+1 entries, and the helper
		// returns once the spinner reports the named entry.
		Spinner spinner = a.findViewById(id);
		touch(spinner, MotionEvent.ACTION_DOWN);
		waitFor(() -> spinner.getCount() > position);
		spinner.setSelection(position);
		waitFor(() -> name.equals(spinner.getSelectedItem().toString()));
	}

	/** Opens the scanner the screen started, shows its camera a QR code of the text, and hands the result back. */
	private void scan(Activity from, String text) throws Exception {
		// The camera permission is granted before the capture screen is started.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		CaptureActivity capture = next(from, CaptureActivity.class);
		// The screen's Camera is read from its private camera field so frames can be fed through
		// the shadow.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The buffer is sized as a YUV 4:2:0 preview frame: width times height luminance bytes
		// plus half as many chroma bytes, so 640x480 gives 460800. An all-white first frame holds
		// no code, so the screen must stay open.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(capture.isFinishing());
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// The second frame writes the QR matrix into the luminance plane, 0 for dark modules and
		// 255 for light, and leaves the chroma bytes white. It must decode and finish the screen
		// with the text as the barcode extra.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = qr.get(x, y) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		assertEquals(text, shadowOf(capture).getResultIntent().getStringExtra("barcode"));
		// receiveResult delivers the scanner's result to the screen that started it, as the system
		// does on return.
		shadowOf(from).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	private static AlertDialog dialog(String message) {
		// Matches the newest alert dialog by its message; String.valueOf keeps a dialog without a
		// message from throwing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog d) {
		// Idling after the click runs whatever the button's handler posted to the main looper.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int action) {
		// A single event at time 0 and position 0,0; idling runs what the touch posted.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
