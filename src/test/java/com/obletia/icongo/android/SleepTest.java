/*
 * Drives the sleep-mode list, the custom sleep-mode editor with its step editor, and the
 * cloud-adaptation panel through Robolectric, checking both the widgets and the JSON the test
 * server keeps for aircon 1001. The helpers follow one path: control screen, then sleep list, then
 * editor. Each test first seeds or changes server state through state() and myMode(), then taps,
 * answers dialogs with press() and waits for replies. Refusal tests write straight into the app's
 * CloudAircon with update(), so the app's own checks fire before any request. They then confirm
 * that the server state was left as it was. The seed data must hold three built-in modes plus one
 * user mode at index 3 that has two steps.
 */
package com.obletia.icongo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletia.icongo.android.controller.activity.CloudAdaptActivity;
import com.obletia.icongo.android.controller.activity.CloudCustomDetailNewActivity;
import com.obletia.icongo.android.controller.activity.CloundCustomMenuDialog;
import com.obletia.icongo.android.controller.activity.CondCustomParamMdfActivity;
import com.obletia.icongo.android.controller.activity.ControlNavActivity;
import com.obletia.icongo.android.controller.activity.MainNavActivity;
import com.obletia.icongo.android.controller.activity.SleepItem;
import com.obletia.icongo.android.controller.activity.SleepModeGroup;
import com.obletia.icongo.android.controller.activity.SleepSettingActivity;
import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.util.AirHandlingMode;
import com.obletia.icongo.android.ui.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sleep modes, the custom sleep editor and the cloud-adaptation panel against the stand-in cloud. */
public class SleepTest extends AppTestBase {

	/** The stand-in's state of the seed aircon. */
	private JSONObject state() {
		// Returns the live object the server keeps, not a copy. A put() here changes what the
		// server reports to the app, and a later read sees what the app wrote.
		return server.aircons.states.get("1001");
	}

	/** The stand-in's user mode "4". */
	private JSONObject myMode() throws Exception {
		// Index 3 is the fourth mode of aircon 1001: listsBuiltInAndOwnModes shows three built-ins
		// followed by the user's mode. Once a test removes that entry, this call no longer points
		// at it.
		return server.sleep.modes.get("1001").get(3);
	}

	private SleepSettingActivity sleepScreen() throws Exception {
		ControlNavActivity nav = controlNav();
		nav.onSleepClick(null);
		SleepSettingActivity s = next(nav, SleepSettingActivity.class);
		settle();
		// Waits until the list has loaded from the server, with two groups and all three built-in
		// children, so later getGroup and getChild calls never meet a half-filled adapter.
		waitFor(() -> groups(s).getGroupCount() == 2 && groups(s).getChildrenCount(0) == 3);
		return s;
	}

	private static ExpandableListAdapter groups(SleepSettingActivity s) {
		return ((ExpandableListView) s.findViewById(R.id.list)).getExpandableListAdapter();
	}

	private static void tapChild(SleepSettingActivity s, int group, int child) {
		ExpandableListView lv = (ExpandableListView) s.findViewById(R.id.list);
		// performItemClick takes a flat list position, and that position depends on which groups
		// are expanded, so it is computed from the packed group/child position rather than
		// hard-coded.
		lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	private static void press(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		// Idles the main looper so the button's handler, and anything it posts, runs before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the user's mode "4" from the sleep list, loaded. */
	private CloudCustomDetailNewActivity editor() throws Exception {
		SleepSettingActivity s = sleepScreen();
		tapChild(s, 1, 0);
		CloudCustomDetailNewActivity d = next(s, CloudCustomDetailNewActivity.class);
		// Two rows is the seeded step count of mode 4. Waiting for it makes sure the editor's load
		// reply has landed before the caller reads rows.
		waitFor(() -> rows(d).getCount() == 2);
		settle();
		return d;
	}

	/** The user picks an entry of a spinner. */
	private static void pick(Spinner sp, int position) {
		sp.setSelection(position);
		// The listener is called by hand so the activity reacts at once, as it would after a real
		// pick. The position is passed again as the row id.
		sp.getOnItemSelectedListener().onItemSelected(sp, null, position, position);
	}

	private static ListView rows(Activity d) {
		return (ListView) d.findViewById(R.id.listv_param);
	}

	/** The texts of one row of the editor's list: time, temperature, wind speed. */
	private static String row(Activity d, int i) {
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so it
		// works whether or not the ListView has drawn the row yet.
		View v = rows(d).getAdapter().getView(i, null, rows(d));
		return text(v, R.id.tv_time) + " " + text(v, R.id.tv_temp) + " " + text(v, R.id.tv_windspeed);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void waitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static int background(Activity a, int id) {
		// Compares the drawable resource the background was created from, as recorded by
		// Robolectric's shadow, instead of comparing Drawable objects.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void listsBuiltInAndOwnModes() throws Exception {
		SleepSettingActivity s = sleepScreen();
		assertEquals("内置模式", ((SleepModeGroup) groups(s).getGroup(0)).getGroupName());
		assertEquals("标准睡眠", ((SleepItem) groups(s).getChild(0, 0)).getName());
		assertEquals(1, groups(s).getChildrenCount(1));
		assertEquals("我的睡眠", ((SleepItem) groups(s).getChild(1, 0)).getName());
		assertEquals(4, server.sleep.modes.get("1001").size());
	}

	@Test
	public void startsAndStopsBuiltInMode() throws Exception {
		// Powers the aircon on at the server so the start is not refused because the aircon is
		// off.
		state().put("status", 1);
		SleepSettingActivity s = sleepScreen();
		// Child 1 of the built-in group is the mode the server records as "2" in
		// sleepModelSelected once the start is confirmed.
		tapChild(s, 0, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> ((SleepItem) groups(s).getChild(0, 1)).IsSelected());
		assertEquals("2", state().getString("sleepModelSelected"));
		assertTrue(((TextView) s.findViewById(R.id.tv_status)).getText().toString().contains("已启用"));

		// Tapping the mode that is now selected asks to stop it, and the same positive button
		// confirms the stop.
		tapChild(s, 0, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !((SleepItem) groups(s).getChild(0, 1)).IsSelected());
		assertEquals(0, state().getInt("sleepModeEnable"));
		assertTrue(((TextView) s.findViewById(R.id.tv_status)).getText().toString().contains("未启用"));

		// With the cloud gone, the start gets no reply and the list stays as it was.
		server.stop();
		tapChild(s, 0, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		// Gives any late reply time to arrive, so the assertion below does not pass only because
		// it ran too early.
		settle();
		assertFalse(((SleepItem) groups(s).getChild(0, 1)).IsSelected());
	}

	@Test
	public void builtInModeRefusals() throws Exception {
		SleepSettingActivity s = sleepScreen();
		CloudAircon a = app.getCurrentSelectedAircon();
		// Each row is a field, a refusing value for it, and the toast expected. The value is
		// applied on top of an otherwise valid base, so only that field's check can refuse.
		String[][] cases = { { "status", "0", "空调已关机，不能操作睡眠模式" }, { "tmLock", "1", "空调已锁定状态，不能操作睡眠模式" },
				{ "cadaptStatus", "1", "云适应已启动，不能启动睡眠模式" }, { "airconMode", "DEHUMIDIFICATION", "只有在制热，制冷模式下才能启动睡眠模式" } };
		for (String[] c : cases) {
			// The full base is written again every round so the refusing value from the previous
			// case does not carry over. The tap is refused before any dialog opens.
			a.update(new JSONObject().put("status", 1).put("tmLock", 0).put("cadaptStatus", 0).put("airconMode", "HEATING").put(c[0], c[1]));
			tapChild(s, 0, 0);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// The last case left airconMode at DEHUMIDIFICATION. Resetting it to HEATING makes the
		// forced air-handling mode the only reason left to refuse. This check comes after the
		// confirmation dialog, so the positive button is pressed first.
		a.update(new JSONObject().put("airconMode", "HEATING").put("airHandlingMode", "BRUTE_FORCE"));
		tapChild(s, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("在强力模式下不能启动睡眠", ShadowToast.getTextOfLatestToast());
		// The refused start never reached the server, so sleepModeEnable is still 0.
		assertEquals(0, state().getInt("sleepModeEnable"));
	}

	@Test
	public void ownModeOpensEditorWithItsSteps() throws Exception {
		CloudCustomDetailNewActivity d = editor();
		// The editor receives the mode id through the "result" bundle extra. The save test reuses
		// that same bundle to open the editor again.
		assertEquals("4", d.getIntent().getBundleExtra("result").getString("ID"));
		assertEquals("我的睡眠", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
		// While the time type is 0, steps show minutes relative to the start, so the second step
		// reads 60 minutes.
		assertEquals("0分钟 25℃ 低风", row(d, 0));
		assertEquals("60分钟 26℃ 低风", row(d, 1));
	}

	@Test
	public void editsStepsNameAndTypesThenSavesWhatTheNextLoadShows() throws Exception {
		CloudCustomDetailNewActivity d = editor();
		// Time type 1 shows clock times instead. The 60-minute step becomes 23:00, which puts the
		// start at 22:00.
		pick((Spinner) d.findViewById(R.id.sp_i_time), 1);
		assertEquals("23:00 26℃ 低风", row(d, 1));
		d.onAddClick(null);
		CondCustomParamMdfActivity add = next(d, CondCustomParamMdfActivity.class);
		add.onTimeClick(null);
		((WheelView) add.findViewById(R.id.hour)).setCurrentItem(7);
		((WheelView) add.findViewById(R.id.minute)).setCurrentItem(31);
		((WheelView) add.findViewById(R.id.minute)).setCurrentItem(30);
		((SeekBar) add.findViewById(R.id.skb_temp)).setProgress(75);
		((Spinner) add.findViewById(R.id.sp_winspeed)).setSelection(3);
		// The step editor reports result 300 for an added step and 301 for a changed one.
		// Robolectric does not pass results between activities, so each result is handed to the
		// editor with receiveResult.
		add.onSaveClick(null);
		assertEquals(300, shadowOf(add).getResultCode());
		shadowOf(d).receiveResult(add.getIntent(), 300, shadowOf(add).getResultIntent());
		// Seek progress 75 shows as 28℃ and spinner entry 3 as high wind. The new step is added as
		// the third row.
		assertEquals("07:30 28℃ 高风", row(d, 2));

		// The row click selects step 0 so that onMdfClick edits it.
		rows(d).performItemClick(rows(d).getAdapter().getView(0, null, rows(d)), 0, 0);
		d.onMdfClick(null);
		CondCustomParamMdfActivity edit = next(d, CondCustomParamMdfActivity.class);
		// The step editor opens with the selected step's temperature already filled in.
		assertEquals("25", ((TextView) edit.findViewById(R.id.tv_temp)).getText().toString());
		((SeekBar) edit.findViewById(R.id.skb_temp)).setProgress(25);
		edit.onSaveClick(null);
		assertEquals(301, shadowOf(edit).getResultCode());
		shadowOf(d).receiveResult(edit.getIntent(), 301, shadowOf(edit).getResultIntent());
		// Progress 25 shows as 20℃, and the step keeps its 22:00 clock time.
		assertEquals("22:00 20℃ 低风", row(d, 0));

		d.onNameClick(null);
		type(d, R.id.et_title, "午睡");
		// Temperature-type entry 1 is stored as m_temp_type 2, as the checks after saving show.
		pick((Spinner) d.findViewById(R.id.sp_i_temp), 1);
		d.onSaveClick(null);
		waitToast("保存成功");
		assertEquals("午睡", myMode().getString("m_strName"));
		assertEquals(1, myMode().getInt("m_time_type"));
		assertEquals(2, myMode().getInt("m_temp_type"));
		// The added step is stored with its clock time in m_abs_time.
		assertEquals("07:30", myMode().getJSONArray("m_listParam").getJSONObject(2).getString("m_abs_time"));

		// Opens a second editor on the same mode by reusing the first editor's "result" bundle.
		Intent again = new Intent(d, CloudCustomDetailNewActivity.class).putExtra("result", d.getIntent().getBundleExtra("result"));
		CloudCustomDetailNewActivity reload = start(CloudCustomDetailNewActivity.class, again);
		// The list is one the screens share: the first editor's reload after saving can fill it before this screen's own reply.
		settle();
		waitFor(() -> rows(reload).getCount() == 3);
		assertEquals("午睡", ((TextView) reload.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(1, ((Spinner) reload.findViewById(R.id.sp_i_temp)).getSelectedItemPosition());
		assertEquals("07:30 28℃ 高风", row(reload, 2));
		// After the reload, step 0 reads 22℃ rather than the 20℃ that was entered. Under
		// temperature type 1 the rows show that type's own temperatures, as
		// temperatureTypeShowsItsOwnTemperatures also shows.
		assertEquals("22:00 22℃ 低风", row(reload, 0));
	}

	@Test
	public void savesAndStartsThenStopsOwnMode() throws Exception {
		state().put("status", 1);
		CloudCustomDetailNewActivity d = editor();
		// The start button saves the mode first and then starts it. When the save is refused,
		// refusedSaveStartsNothing shows that no start follows.
		d.onStartClick(null);
		waitToast("启动成功");
		assertEquals("4", state().getString("sleepModelSelected"));
		assertEquals(1, state().getInt("sleepModeEnable"));

		// Waits until the app's own aircon copy has caught up with the server before the control
		// dialog opens.
		waitFor(() -> app.getCurrentSelectedAircon().getSleepModeEnable() == 1);
		d.onCtrlClick(null);
		// In this dialog the neutral button is the one that cancels the running mode.
		press(DialogInterface.BUTTON_NEUTRAL);
		waitToast("取消成功");
		assertEquals(0, state().getInt("sleepModeEnable"));
	}

	@Test
	public void editorRefusals() throws Exception {
		CloudCustomDetailNewActivity d = editor();
		CloudAircon a = app.getCurrentSelectedAircon();
		a.update(new JSONObject().put("airconMode", "DEHUMIDIFICATION"));
		d.onStartClick(null);
		assertEquals("只有在制热，制冷模式下才能启动睡眠模式", ShadowToast.getTextOfLatestToast());
		// While a sleep mode runs, the editor refuses to save, so a running mode is never
		// overwritten.
		a.update(new JSONObject().put("airconMode", "HEATING").put("sleepModeEnable", 1));
		d.onSaveClick(null);
		assertEquals("云定制正在运行，不能保存", ShadowToast.getTextOfLatestToast());
		a.update(new JSONObject().put("sleepModeEnable", 0));
		Object loaded = app.m_mdf_sleepmode;
		// Here the aircon's status was never set to 1, so the save goes through but the server
		// refuses the start. The save's reload puts a new object into app.m_mdf_sleepmode, and
		// comparing it by identity shows when that reload has landed.
		d.onStartClick(null);
		waitToast("启动失败:空调已关机");
		waitFor(() -> app.m_mdf_sleepmode != loaded);
		assertEquals(0, state().getInt("sleepModeEnable"));

		d.onAddClick(null);
		CondCustomParamMdfActivity add = next(d, CondCustomParamMdfActivity.class);
		// Time 0 gives the new step the same time as step 0, so the editor's duplicate check
		// refuses the save.
		type(add, R.id.et_time, "0");
		add.onSaveClick(null);
		shadowOf(d).receiveResult(add.getIntent(), 300, shadowOf(add).getResultIntent());
		d.onSaveClick(null);
		assertEquals("有重复的时间，不能保存", ShadowToast.getTextOfLatestToast());
		// Three deletions clear the two seeded steps and the added one, leaving no steps to start.
		for (int i = 0; i < 3; i++) {
			rows(d).performItemClick(rows(d).getAdapter().getView(0, null, rows(d)), 0, 0);
			d.onDelClick(null);
		}
		d.onStartClick(null);
		assertEquals("请添加规则参数", ShadowToast.getTextOfLatestToast());
		// Neither refusal reached the server, which still holds the two original steps.
		assertEquals(2, myMode().getJSONArray("m_listParam").length());
	}

	@Test
	public void refusedSaveStartsNothing() throws Exception {
		state().put("status", 1);
		CloudCustomDetailNewActivity d = editor();
		// The mode was deleted elsewhere, so the cloud refuses the save.
		server.sleep.modes.get("1001").remove(3);
		// The save that comes before the start is refused, so the only toast is the save error.
		d.onStartClick(null);
		settle();
		assertEquals("保存失败:没有这个睡眠模式", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stepEditorWithoutAirconCloses() {
		// Opened directly, without going through the control screen, the step editor finishes
		// itself at once.
		CondCustomParamMdfActivity add = start(CondCustomParamMdfActivity.class, new Intent(app, CondCustomParamMdfActivity.class).putExtra("operation", 1));
		assertTrue(add.isFinishing());
	}

	@Test
	public void temperatureTypeShowsItsOwnTemperatures() throws Exception {
		CloudCustomDetailNewActivity d = editor();
		pick((Spinner) d.findViewById(R.id.sp_i_temp), 0);
		assertEquals("0分钟 25℃ 低风", row(d, 0));
		pick((Spinner) d.findViewById(R.id.sp_i_temp), 1);
		// Picking type 1 stores 2 in the mode being edited, and step 0 switches from 25℃ to that
		// type's 22℃.
		assertEquals(2, app.m_mdf_sleepmode.m_temp_type);
		assertEquals("0分钟 22℃ 低风", row(d, 0));
	}

	@Test
	public void customMenuEntriesOpenTheCustomMode() throws Exception {
		controlNav();
		// controlNav() runs only for the state it sets up; its screen is not used. The menu is
		// then started on its own.
		CloundCustomMenuDialog menu = start(CloundCustomMenuDialog.class, null);
		menu.onEditClick(null);
		CloudCustomDetailNewActivity d = next(menu, CloudCustomDetailNewActivity.class);
		waitFor(() -> rows(d).getCount() == 2);
		assertEquals("我的睡眠", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
	}

	private CloudAdaptActivity adapt() throws Exception {
		ControlNavActivity nav = controlNav();
		nav.onAdaptClick(null);
		CloudAdaptActivity c = next(nav, CloudAdaptActivity.class);
		settle();
		return c;
	}

	@Test
	public void adaptPowersOnAndOff() throws Exception {
		CloudAdaptActivity c = adapt();
		// The seeded aircon is off, as adaptRefusals also relies on, so the first press turns it
		// on and the second turns it off.
		c.onMachineOnOffClick(null);
		waitFor(() -> app.getCurrentSelectedAircon().getStatus() == 1);
		assertEquals(1, state().getInt("status"));
		// The on/off icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.machine_on_normal, shadowOf(((ImageButton) c.findViewById(R.id.imgbtn_machin_on_off)).getDrawable()).getCreatedFromResId());
		c.onMachineOnOffClick(null);
		waitFor(() -> app.getCurrentSelectedAircon().getStatus() == 0);
		assertEquals(0, state().getInt("status"));
	}

	@Test
	public void adaptSetsCloudWorkMode() throws Exception {
		state().put("status", 1);
		CloudAdaptActivity c = adapt();
		// The tapped button is passed as the view, since the group handler tells the modes apart
		// by the view it receives.
		c.onFuncGroup1Click(c.findViewById(R.id.ca_heating));
		assertEquals(R.drawable.func_btn_selected, background(c, R.id.ca_heating));
		waitFor(() -> ((TextView) c.findViewById(R.id.tv_status)).getText().toString().contains("云定制制热"));
		// Cloud heating is stored as cloudMode 2 and also switches cadaptStatus on at the server.
		assertEquals(2, state().getInt("cloudMode"));
		assertEquals(1, state().getInt("cadaptStatus"));
	}

	@Test
	public void adaptStartsAndStopsCustomSleep() throws Exception {
		state().put("status", 1);
		CloudAdaptActivity c = adapt();
		// The sleep button starts the user's mode 4 at the server, and a second press stops it.
		// The button background follows each state.
		c.onFuncSleepClick(null);
		settle();
		assertEquals(1, app.getCurrentSelectedAircon().getSleepModeEnable());
		assertEquals("4", state().getString("sleepModelSelected"));
		assertEquals(R.drawable.func_btn_g2_selected, background(c, R.id.tv_func_sleep));
		c.onFuncSleepClick(null);
		settle();
		assertEquals(0, app.getCurrentSelectedAircon().getSleepModeEnable());
		assertEquals(0, state().getInt("sleepModeEnable"));
		assertEquals(R.drawable.func_btn_g2_not_selected, background(c, R.id.tv_func_sleep));
	}

	@Test
	public void adaptTogglesElectricHeat() throws Exception {
		state().put("status", 1).put("airconMode", "HEATING");
		CloudAdaptActivity c = adapt();
		// One press sets eh to "1" in both the app's copy and the server.
		c.onFuncEhClick(null);
		settle();
		assertEquals("1", app.getCurrentSelectedAircon().getEh());
		assertEquals("1", state().getString("eh"));
		assertEquals(R.drawable.func_btn_g2_not_selected, background(c, R.id.tv_func_eh));
	}

	@Test
	public void adaptTogglesBoost() throws Exception {
		state().put("status", 1);
		CloudAdaptActivity c = adapt();
		// The boost button is passed as the view of the second group's handler. The forced mode is
		// written to the server and mirrored in the app's copy.
		c.onFuncGroup2Click(c.findViewById(R.id.ca_qiangli));
		settle();
		assertEquals("BRUTE_FORCE", state().getString("airHandlingMode"));
		assertEquals(AirHandlingMode.BRUTE_FORCE, app.getCurrentSelectedAircon().getAirHandlingMode());
		assertEquals(R.drawable.func_btn_g2_selected, background(c, R.id.ca_qiangli));
	}

	@Test
	public void adaptRefusals() throws Exception {
		CloudAdaptActivity c = adapt();
		CloudAircon a = app.getCurrentSelectedAircon();
		// The aircon is still off here, so the first refusal is the power check.
		c.onFuncGroup1Click(c.findViewById(R.id.ca_heating));
		assertEquals("请先开机", ShadowToast.getTextOfLatestToast());
		a.update(new JSONObject().put("status", 1));
		c.onFuncEhClick(null);
		assertEquals("只有在云制热模式下才能开启电辅热功能", ShadowToast.getTextOfLatestToast());
		// An eh value of "-1" makes the panel report that this aircon has no electric heat.
		a.update(new JSONObject().put("airconMode", "HEATING").put("eh", "-1"));
		c.onFuncEhClick(null);
		assertEquals("该空调不支持电辅热功能", ShadowToast.getTextOfLatestToast());
		a.update(new JSONObject().put("airconMode", "BLOWING_IN"));
		c.onFuncSleepClick(null);
		assertEquals("只有在制热，制冷模式下才能启动睡眠模式", ShadowToast.getTextOfLatestToast());
		a.update(new JSONObject().put("airconMode", "HEATING").put("airHandlingMode", "BRUTE_FORCE"));
		c.onFuncSleepClick(null);
		assertEquals("在强力模式下，不能启动云定制", ShadowToast.getTextOfLatestToast());
		// With custom sleep running, boost is refused.
		a.update(new JSONObject().put("airHandlingMode", "NONE").put("sleepModeEnable", 1));
		c.onFuncGroup2Click(c.findViewById(R.id.ca_qiangli));
		assertEquals("在云定制模式下,不能启动强力", ShadowToast.getTextOfLatestToast());
		// Every refusal stayed in the app, so the server still has the aircon off, eh at "0" and
		// no forced mode.
		assertEquals(0, state().getInt("status"));
		assertEquals("0", state().getString("eh"));
		assertEquals("NONE", state().getString("airHandlingMode"));
	}
}
