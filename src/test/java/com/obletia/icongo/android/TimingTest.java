/*
 * Covers the timer list and its add/edit screen, the cloud diagnosis run, the auto-update setting
 * and the wheel time picker, each driven through Robolectric while the test server records what
 * the app sends. Timers are seeded straight into server.timers for aircon 1001, and the returned
 * JSON objects are kept, because the server edits them in place and the tests read the changes
 * back. A result from the edit screen is handed to the list by hand with receiveResult, after
 * which the list loads again. Diagnosis runs on a background polling thread, so those tests wait
 * for texts to appear rather than count calls.
 */
package com.obletia.icongo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obletia.icongo.android.controller.activity.CloudControlActivity;
import com.obletia.icongo.android.controller.activity.CloudDiagnosisActivity;
import com.obletia.icongo.android.controller.activity.CloudUpdateActivity;
import com.obletia.icongo.android.controller.activity.ControlNavActivity;
import com.obletia.icongo.android.controller.activity.MainNavActivity;
import com.obletia.icongo.android.controller.activity.TimeSelectActivity;
import com.obletia.icongo.android.controller.activity.TimingActivity;
import com.obletia.icongo.android.controller.activity.TimingItemMdfActivity;
import com.obletia.icongo.android.ui.WheelView;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Timers, cloud diagnosis, the auto-update setting and the time picker, against the cloud stand-in. */
public class TimingTest extends AppTestBase {

	/** Opens the timer list through the control screen's timer button. */
	private TimingActivity timing() {
		ControlNavActivity nav = controlNav();
		nav.onControlClick(null);
		CloudControlActivity control = next(nav, CloudControlActivity.class);
		// The timer list is reached through the control screen's timer button, the same way a user
		// gets there.
		click(control, R.id.imgbtn_timing_ctrl);
		return next(control, TimingActivity.class);
	}

	private JSONObject seedTimer(String id, String on, String off, String week, int status) throws Exception {
		JSONObject timer = new JSONObject().put("timeSettingId", id).put("onTimeSetting", on).put("offTimeSetting", off)
				.put("weekSetting", week).put("status", status);
		// Creates the list for 1001 on first use so that later seeds append to it. Rows appear in
		// seed order, as deleteTimerByLongPress relies on.
		if (!server.timers.timers.containsKey("1001"))
			server.timers.timers.put("1001", new ArrayList<JSONObject>());
		server.timers.timers.get("1001").add(timer);
		return timer;
	}

	private static ListView rows(TimingActivity timing, int count) {
		ListView list = (ListView) timing.findViewById(R.id.alarms_list);
		// The screen loads its list on opening twice and after each change; the last reply to land is the one shown.
		settle();
		// Both counts are checked because the adapter can hold the rows before the ListView has
		// laid out its children, and the tests read children with getChildAt.
		waitFor(() -> list.getAdapter().getCount() == count && list.getChildCount() == count);
		return list;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int color(View row, int id) {
		return ((TextView) row.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void addedTimerIsInTheNextListWithItsDaysAndTimes() throws Exception {
		TimingActivity timing = timing();
		rows(timing, 0);
		timing.onAddClick(null);
		TimingItemMdfActivity add = next(timing, TimingItemMdfActivity.class);
		type(add, R.id.et_on_time_hour, "07");
		type(add, R.id.et_on_time_min, "30");
		type(add, R.id.et_off_time_hour, "22");
		type(add, R.id.et_off_time_min, "05");
		click(add, R.id.btn_week_1);
		click(add, R.id.btn_week_3);
		add.onSaveClick(null);
		waitFor(add::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		JSONObject saved = server.timers.timers.get("1001").get(0);
		assertEquals("07:30", saved.getString("onTimeSetting"));
		assertEquals("22:05", saved.getString("offTimeSetting"));
		// The chosen days are stored as a list of day numbers, each followed by a comma.
		assertEquals("1,3,", saved.getString("weekSetting"));
		// A newly added timer is saved disabled.
		assertEquals(0, saved.getInt("status"));

		// Even a cancelled result makes the list load again, which is how the new timer reaches
		// the screen.
		shadowOf(timing).receiveResult(new Intent(timing, TimingItemMdfActivity.class), Activity.RESULT_CANCELED, null);
		View row = rows(timing, 1).getChildAt(0);
		assertEquals("07:30", text(row, R.id.tv_time_on));
		assertEquals("22:05", text(row, R.id.tv_time_off));
		int on = timing.getResources().getColor(R.color.timing_selected_text);
		int off = timing.getResources().getColor(R.color.timing_not_selected_text);
		// Days that are set use the timing_selected_text colour, and all other days use the
		// not-selected colour.
		assertEquals(on, color(row, R.id.tv_week_of_1));
		assertEquals(off, color(row, R.id.tv_week_of_2));
		assertEquals(on, color(row, R.id.tv_week_of_3));
		assertEquals(off, color(row, R.id.tv_week_of_7));
	}

	@Test
	public void editTimerFromItsRow() throws Exception {
		JSONObject timer = seedTimer("5", "08:00", "", "2,", 1);
		TimingActivity timing = timing();
		ListView list = rows(timing, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		TimingItemMdfActivity edit = next(timing, TimingItemMdfActivity.class);
		assertEquals("修改定时规则", text(edit, R.id.tv_title));
		assertEquals("08", text(edit, R.id.et_on_time_hour));
		// The unset off time shows as "--" in its fields.
		assertEquals("--", text(edit, R.id.et_off_time_min));
		// The arrow steps on from the hour typed into the field.
		type(edit, R.id.et_on_time_hour, "20");
		click(edit, R.id.lay_on_hour_up);
		assertEquals("21", text(edit, R.id.et_on_time_hour));
		click(edit, R.id.btn_week_5);
		edit.onSaveClick(null);
		waitFor(edit::isFinishing);
		assertEquals("21:00", timer.getString("onTimeSetting"));
		// The unset off time is saved again as the empty string.
		assertEquals("", timer.getString("offTimeSetting"));
		assertEquals("2,5,", timer.getString("weekSetting"));
		// Editing keeps the timer's enabled status.
		assertEquals(1, timer.getInt("status"));
	}

	@Test
	public void deleteTimerByLongPress() throws Exception {
		seedTimer("5", "08:00", "", "2,", 1);
		seedTimer("6", "", "23:00", "6,7,", 0);
		TimingActivity timing = timing();
		rows(timing, 2).getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除", menu.getListView().getAdapter().getItem(0).toString());
		// Choosing the menu's only item deletes the first timer. The list that loads next shows
		// only the second seed.
		shadowOf(menu).clickOnItem(0);
		View row = rows(timing, 1).getChildAt(0);
		assertEquals("23:00", text(row, R.id.tv_time_off));
		assertEquals(1, server.timers.timers.get("1001").size());
		assertEquals("6", server.timers.timers.get("1001").get(0).getString("timeSettingId"));
	}

	@Test
	public void rowSwitchEnablesTimer() throws Exception {
		JSONObject timer = seedTimer("5", "08:00", "", "2,", 0);
		ListView list = rows(timing(), 1);
		// The switch sends status 1, which the server writes into the seeded object kept above.
		list.getChildAt(0).findViewById(R.id.imgbtn_enable).performClick();
		waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, timer.getInt("status"));
		waitFor(() -> shadowOf(((ImageButton) list.getChildAt(0).findViewById(R.id.imgbtn_enable)).getDrawable())
				.getCreatedFromResId() == R.drawable.worldclock_icon_on);

		// A switch the cloud never answers leaves the timer enabled on the screen.
		server.stop();
		list.getChildAt(0).findViewById(R.id.imgbtn_enable).performClick();
		waitFor(() -> "数据返回错误".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh row built from the adapter shows the state the adapter holds, not only the icon
		// drawn before the failed switch.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.worldclock_icon_on, shadowOf(((ImageButton) row.findViewById(R.id.imgbtn_enable)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void timerWithoutDaysInTheReplyStillLetsTheListShow() throws Exception {
		seedTimer("5", "08:00", "", "2,", 1);
		// Dropping weekSetting from the second timer leaves a reply the list must survive. Only
		// the timer that has days is shown.
		seedTimer("6", "", "23:00", "6,7,", 0).remove("weekSetting");
		ListView list = rows(timing(), 1);
		assertEquals("08:00", text(list.getChildAt(0), R.id.tv_time_on));
	}

	@Test
	public void timerNeedsDaysAndATimeAndAnExistingRule() throws Exception {
		TimingActivity timing = timing();
		rows(timing, 0);
		timing.onAddClick(null);
		TimingItemMdfActivity add = next(timing, TimingItemMdfActivity.class);
		add.onSaveClick(null);
		assertEquals("必须设置周次", ShadowToast.getTextOfLatestToast());
		click(add, R.id.btn_week_1);
		add.onTimingOnClearClick(null);
		add.onTimingOffClearClick(null);
		assertEquals("--", text(add, R.id.et_on_time_hour));
		add.onSaveClick(null);
		assertEquals("必须设置开机或关机时间", ShadowToast.getTextOfLatestToast());
		// A time with an empty or "--" hour is no time.
		type(add, R.id.et_on_time_min, "30");
		type(add, R.id.et_off_time_hour, "");
		type(add, R.id.et_off_time_min, "15");
		// Clears the earlier identical toast so this check can only pass on a new refusal.
		ShadowToast.reset();
		add.onSaveClick(null);
		assertEquals("必须设置开机或关机时间", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// None of the refused saves created a timer on the server.
		assertTrue(server.timers.timers.get("1001").isEmpty());

		// A rule deleted elsewhere while it is being edited is refused.
		seedTimer("5", "08:00", "", "2,", 1);
		// The seeded timer reaches the screen only after a reload, which this result triggers.
		shadowOf(timing).receiveResult(new Intent(timing, TimingItemMdfActivity.class), Activity.RESULT_CANCELED, null);
		ListView list = rows(timing, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		TimingItemMdfActivity edit = next(timing, TimingItemMdfActivity.class);
		// Emptying the server list after the edit screen has opened makes the save point at a rule
		// that no longer exists.
		server.timers.timers.get("1001").clear();
		edit.onSaveClick(null);
		waitFor(() -> "修改失败:没有这条定时".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
	}

	private CloudDiagnosisActivity diagnosis() throws Exception {
		// Diagnosis needs the aircon on, so each run starts from status 1.
		server.aircons.states.get("1001").put("status", 1);
		ControlNavActivity nav = controlNav();
		nav.onDiagnosisClick(null);
		return next(nav, CloudDiagnosisActivity.class);
	}

	/** Taps the start/cancel text and answers "是" in the confirmation. */
	private static void confirmControl(CloudDiagnosisActivity diag, String question) {
		click(diag, R.id.tv_start);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void diagnosisPollsThroughFourStagesAndEndsWithResult() throws Exception {
		CloudDiagnosisActivity diag = diagnosis();
		confirmControl(diag, "确认执行诊断?");
		// The first stage shows right after the confirmed start, and the button turns into cancel.
		waitFor(() -> "25%".equals(text(diag, R.id.tv_percent)));
		assertEquals("取消诊断", text(diag, R.id.tv_start));
		assertEquals("检测中", text(diag, R.id.tv_status_wdcj));
		// The next stages come from the timer thread's polls.
		waitFor(() -> "50%".equals(text(diag, R.id.tv_percent)));
		assertEquals("正在检测：控制系统", text(diag, R.id.tv_diagnos_status));
		assertEquals("正常", text(diag, R.id.tv_status_wdcj));
		assertEquals("检测中", text(diag, R.id.tv_status_kzxt));
		assertEquals("等待检测", text(diag, R.id.tv_status_dqxt));
		waitFor(() -> "100%".equals(text(diag, R.id.tv_percent)));
		assertEquals("诊断完成", text(diag, R.id.tv_start));
		assertEquals("正常", text(diag, R.id.tv_status_zlxt));
		// The summary dialog follows the last stage, and the button then returns to its start
		// text.
		waitFor(() -> "客厅空调诊断完成，4个系统均正常".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("开始诊断", text(diag, R.id.tv_start));
		// A finished run resets selfCheck and leaves no run recorded on the server.
		assertEquals(0, server.aircons.states.get("1001").getInt("selfCheck"));
		assertTrue(server.timers.runs.isEmpty());
	}

	@Test
	public void cancelDiagnosis() throws Exception {
		CloudDiagnosisActivity diag = diagnosis();
		confirmControl(diag, "确认执行诊断?");
		waitFor(() -> "25%".equals(text(diag, R.id.tv_percent)));
		confirmControl(diag, "确认取消诊断?");
		// Waits until the server has dropped the run and the button reads start again. Progress
		// and stage labels are then back to their starting values.
		waitFor(() -> server.timers.runs.isEmpty() && "开始诊断".equals(text(diag, R.id.tv_start)));
		assertEquals("0%", text(diag, R.id.tv_percent));
		assertEquals("等待检测", text(diag, R.id.tv_status_wdcj));
		assertEquals(0, server.aircons.states.get("1001").getInt("selfCheck"));
	}

	@Test
	public void cancelWithoutReplyLeavesTheRunShown() throws Exception {
		CloudDiagnosisActivity diag = diagnosis();
		confirmControl(diag, "确认执行诊断?");
		waitFor(() -> "25%".equals(text(diag, R.id.tv_percent)));
		server.stop();
		confirmControl(diag, "确认取消诊断?");
		// With the server stopped the cancel gets no reply, so the screen keeps showing a run in
		// progress.
		settle();
		assertEquals("取消诊断", text(diag, R.id.tv_start));
	}

	@Test
	public void leavingDiagnosisStopsItsPolling() throws Exception {
		server.aircons.states.get("1001").put("status", 1);
		ControlNavActivity nav = controlNav();
		nav.onDiagnosisClick(null);
		// Built through an ActivityController so the test can drive pause, stop and destroy
		// itself.
		ActivityController<CloudDiagnosisActivity> c = Robolectric.buildActivity(CloudDiagnosisActivity.class, shadowOf(nav).getNextStartedActivity()).setup();
		// Takes a snapshot of timer threads before and after the start, so the difference is the
		// single thread the run created.
		Set<Thread> before = timerThreads();
		confirmControl(c.get(), "确认执行诊断?");
		waitFor(() -> "25%".equals(text(c.get(), R.id.tv_percent)));
		Set<Thread> polling = timerThreads();
		polling.removeAll(before);
		assertEquals(1, polling.size());
		c.get().onTopBarReturnClick(null);
		c.pause().stop().destroy();
		// Well before the next poll is due: the run alone would stop it only after its last stage.
		Thread timer = polling.iterator().next();
		// Waits at most two seconds for the polling thread to end.
		timer.join(2000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void diagnosisNeedsPowerOn() throws Exception {
		ControlNavActivity nav = controlNav();
		nav.onDiagnosisClick(null);
		CloudDiagnosisActivity diag = next(nav, CloudDiagnosisActivity.class);
		click(diag, R.id.tv_start);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("诊断失败", shadowOf(refused).getTitle().toString());
		assertEquals("请先开机", shadowOf(refused).getMessage().toString());
		// A refused start registers no run on the server.
		assertNull(server.timers.runs.get("1001"));
	}

	@Test
	public void updateSettingWithoutAirconAsksForOne() throws Exception {
		// The fresh login has no aircon selected. The menu click is retried until it actually
		// starts an activity, since the main screen may not accept it at first.
		MainNavActivity main = login("13800138000", "123456");
		waitFor(() -> {
			main.onMenuControlClick(null);
			return shadowOf(main).peekNextStartedActivity() != null;
		});
		ControlNavActivity nav = next(main, ControlNavActivity.class);
		nav.onUpdateClick(null);
		next(nav, CloudUpdateActivity.class).OnOKBtnClick(null);
		assertEquals("请选择空调", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateSettingLoadsAndSaves() throws Exception {
		ControlNavActivity nav = controlNav();
		// Set before the screen opens, so its load reads 1 and ticks the box.
		server.aircons.states.get("1001").put("updateSettings", 1);
		nav.onUpdateClick(null);
		CloudUpdateActivity update = next(nav, CloudUpdateActivity.class);
		CheckBox auto = (CheckBox) update.findViewById(R.id.cb_auto);
		waitFor(auto::isChecked);
		assertEquals("客厅空调", text(update, R.id.tv_name));
		assertEquals("AC0001", text(update, R.id.tv_regcode));
		assertEquals("中国广东省广州市天河区天河路1号", text(update, R.id.tv_addr));
		auto.performClick();
		update.OnOKBtnClick(null);
		waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		// Unticking and confirming writes 0 to the server, and the box stays unticked.
		assertEquals(0, server.aircons.states.get("1001").getInt("updateSettings"));
		assertFalse(auto.isChecked());
	}

	private static void drag(View wheel, float dy) {
		// Builds a down, move and up gesture 50 ms apart at x 10, starting from y 200. A negative
		// dy drags upward.
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
	}

	@Test
	public void timeSelectReturnsPickedHourAndMinute() {
		TimeSelectActivity pick = start(TimeSelectActivity.class, new Intent(app, TimeSelectActivity.class));
		WheelView hours = (WheelView) pick.findViewById(R.id.hour);
		WheelView minutes = (WheelView) pick.findViewById(R.id.minute);
		int hour = hours.getCurrentItem();
		// Dragging the hour wheel up by 100 pixels must change its current item. The minute drag
		// is only read back in the result.
		drag(hours, -100);
		drag(minutes, 60);
		assertNotEquals(hour, hours.getCurrentItem());
		pick.onOKClick(null);
		// Result 202 carries the picked hour and minute as strings in the "hour" and "minu"
		// extras.
		assertEquals(202, shadowOf(pick).getResultCode());
		Intent data = shadowOf(pick).getResultIntent();
		assertEquals(String.valueOf(hours.getCurrentItem()), data.getStringExtra("hour"));
		assertEquals(String.valueOf(minutes.getCurrentItem()), data.getStringExtra("minu"));
		assertTrue(pick.isFinishing());
	}
}
