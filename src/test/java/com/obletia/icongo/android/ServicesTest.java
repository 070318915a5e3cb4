/*
 * Walks each kind of service request through its screens against the AppTestBase server. open()
 * logs in the seed account and goes from the main screen through the services manager to the cloud
 * services grid. It checks that the chosen cell starts the expected list and builds it under an
 * ActivityController, so it can later be paused and resumed. Forms are opened from the list,
 * filled and submitted, and back() brings the list forward so it reloads. stored() reads what the
 * server kept: 23000 for maintenance, 24000 repairs, 25000 relocation, 26000 complaints.
 */
package com.obletia.icongo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletia.icongo.android.controller.activity.AddComplaintActivity;
import com.obletia.icongo.android.controller.activity.AddMaintainanceAppforActivity;
import com.obletia.icongo.android.controller.activity.AddRelocationActivity;
import com.obletia.icongo.android.controller.activity.AddRepairsAppforActivity;
import com.obletia.icongo.android.controller.activity.AddressPopDialog;
import com.obletia.icongo.android.controller.activity.ApplyforMaintainanceActivity;
import com.obletia.icongo.android.controller.activity.ApplyforRelocationAirconActivity;
import com.obletia.icongo.android.controller.activity.ApplyforRepairsActivity;
import com.obletia.icongo.android.controller.activity.CloudServicesActivity;
import com.obletia.icongo.android.controller.activity.ComplainActivity;
import com.obletia.icongo.android.controller.activity.MainNavActivity;
import com.obletia.icongo.android.controller.activity.QueryMaintainanceApplyforActivity;
import com.obletia.icongo.android.controller.activity.QueryRelocationApplyforActivity;
import com.obletia.icongo.android.controller.activity.QueryRepairsApplyforActivity;
import com.obletia.icongo.android.controller.activity.SearchComplaintRecordActivity;
import com.obletia.icongo.android.controller.activity.ServicesManagerActivity;
import com.obletia.icongo.android.util.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Service requests from the services grid: per kind add, list, modify, search and delete; then the forms' checks. */
public class ServicesTest extends AppTestBase {

	/**
	 * The flag lives in the shared Session; removing it keeps one test's "refresh" from carrying
	 * into the next.
	 */
	@Before
	public void clearFlag() {
		Session.getSession().remove("qma_opt");
	}

	@Test
	public void repairs() throws Exception {
		// Grid cell 3 starts the repairs list; cells 2, 4 and 5 start maintenance, relocation and
		// complaints.
		ActivityController<ApplyforRepairsActivity> ctl = open(3, ApplyforRepairsActivity.class);
		ApplyforRepairsActivity list = ctl.get();
		int lv = R.id.lv_applyfor_repairs_list;
		click(list, R.id.tv_repairs_add_m);
		// The form is used only once the aircon's street address has arrived in et_address.
		AddRepairsAppforActivity add = form(list, AddRepairsAppforActivity.class, R.id.et_address, "天河路1号");
		// A date two days ahead passes the form's rule that the date must come after today.
		String day = pickDate(add);
		type(add, R.id.et_fault_desc, "不制冷");
		submit(add);
		assertEquals("数据提交成功", ShadowToast.getTextOfLatestToast());
		back(ctl, lv, "不制冷");
		// The single row joins the aircon's name and number, the address built from the spinners
		// and street, the picked date and the initial status.
		shows(list, lv, "客厅空调", "AC0001", "中国广东省广州市天河区天河路1号", "预约时间：" + day, "已登记");
		JSONObject rec = stored(24000).get(0);
		// The stored time is the picked day plus hour and minute, with seconds always 00, such as
		// day + " 9:05:00".
		assertTrue(rec.getString("subs_time").matches(day + " \\d{1,2}:\\d\\d:00"));
		// Only the last level of the address id is stored.
		assertEquals("110101", rec.getString("addr_endid"));

		select(list, lv);
		click(list, R.id.tv_repairs_modify_m);
		AddRepairsAppforActivity edit = form(list, AddRepairsAppforActivity.class, R.id.et_fault_desc, "不制冷");
		// Modifying restores the stored date into the form.
		assertEquals(day, text(edit, R.id.et_subscribe_date));
		type(edit, R.id.et_fault_desc, "漏水");
		submit(edit);
		back(ctl, lv, "漏水");
		assertEquals("漏水", stored(24000).get(0).getString("details"));

		click(list, R.id.btn_repairs_search);
		// 越秀 is not in the record's address, so the filtered list is empty; the next search with
		// 天河 brings the row back.
		search(ctl, QueryRepairsApplyforActivity.class, "AC0001", "越秀", 1, lv, null);
		click(list, R.id.btn_repairs_search);
		search(ctl, QueryRepairsApplyforActivity.class, "AC0001", "天河", 1, lv, "漏水");

		// A copy with id 99 goes straight into the server's live list, so the screen must be told
		// to reload through qma_opt.
		stored(24000).add(new JSONObject(stored(24000).get(0).toString()).put("id", "99").put("details", "异响"));
		Session.getSession().put("qma_opt", "refresh");
		ctl.pause().resume();
		waitFor(() -> rows(list, lv).size() == 2);
		select(list, lv);
		click(list, R.id.tv_repairs_del_m);
		waitFor(() -> rows(list, lv).size() == 1);
		// The reload dropped the selection, so a second press deletes nothing until a row is chosen.
		click(list, R.id.tv_repairs_del_m);
		settle();
		// The press with no row chosen sent no delete, so the server still holds one record.
		assertEquals(1, stored(24000).size());
		select(list, lv);
		click(list, R.id.tv_repairs_del_m);
		waitFor(() -> rows(list, lv).isEmpty());
		assertTrue(stored(24000).isEmpty());
		// A reply without its list leaves the rows as they are.
		server.on(24000, call -> new JSONObject());
		Session.getSession().put("qma_opt", "refresh");
		ctl.pause().resume();
		settle();
		assertTrue(rows(list, lv).isEmpty());
	}

	@Test
	public void relocation() throws Exception {
		ActivityController<ApplyforRelocationAirconActivity> ctl = open(4, ApplyforRelocationAirconActivity.class);
		ApplyforRelocationAirconActivity list = ctl.get();
		int lv = R.id.lv_applyfor_relocationaircon_list;
		click(list, R.id.tv_relocate_add_m);
		AddRelocationActivity add = form(list, AddRelocationActivity.class, R.id.et_address, "天河路1号");
		String day = pickDate(add);
		// With no destination chosen, submit only shows a toast and the form stays open.
		add.onSubmitClick(null);
		assertEquals("没有填充完整的目的地址信息", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// Country 0, province 1, city 0 and area 0 give the destination path 1/12/1201/120101
		// checked below.
		pick(add, R.id.sele_2country, 0);
		pick(add, R.id.sele_2province, 1);
		pick(add, R.id.sele_2city, 0);
		pick(add, R.id.sele_2area, 0);
		type(add, R.id.et_2address, "长安街1号");
		submit(add);
		back(ctl, lv, "长安街1号");
		shows(list, lv, "AC0001", "中国广东省广州市天河区天河路1号", "中国北京市北京市朝阳区长安街1号", "预约时间：" + day, "已登记");
		assertEquals("1/12/1201/120101", stored(25000).get(0).getString("d_addr_id"));

		select(list, lv);
		click(list, R.id.tv_relocate_modify_m);
		AddRelocationActivity edit = form(list, AddRelocationActivity.class, R.id.et_2address, "长安街1号");
		type(edit, R.id.et_2address, "长安街2号");
		submit(edit);
		back(ctl, lv, "中国北京市北京市朝阳区长安街2号");
		assertEquals("长安街2号", stored(25000).get(0).getString("d_address"));

		click(list, R.id.btn_relocate_search);
		// With the same number and place, state 0 shows nothing while state 1 shows the record, so
		// the state spinner filters too.
		search(ctl, QueryRelocationApplyforActivity.class, "AC0001", "北京", 0, lv, null);
		assertEquals("12345678", ShadowLog.getLogsForTag("DES encode text is ").get(1).msg);
		click(list, R.id.btn_relocate_search);
		search(ctl, QueryRelocationApplyforActivity.class, "AC0001", "北京", 1, lv, "长安街2号");

		select(list, lv);
		click(list, R.id.tv_relocate_del_m);
		waitFor(() -> rows(list, lv).isEmpty());
		assertTrue(stored(25000).isEmpty());
	}

	@Test
	public void maintenance() throws Exception {
		ActivityController<ApplyforMaintainanceActivity> ctl = open(2, ApplyforMaintainanceActivity.class);
		ApplyforMaintainanceActivity list = ctl.get();
		int lv = R.id.lv_maintainance_list;
		list.onAddClick(null);
		AddMaintainanceAppforActivity add = form(list, AddMaintainanceAppforActivity.class, R.id.et_address, "天河路1号");
		String day = pickDate(add);
		type(add, R.id.et_mtainance_desc, "清洗");
		submit(add);
		back(ctl, lv, "清洗");
		shows(list, lv, "客厅空调", "AC0001", "中国广东省广州市天河区天河路1号", "预约时间：" + day);

		select(list, lv);
		list.onModifyClick(null);
		AddMaintainanceAppforActivity edit = form(list, AddMaintainanceAppforActivity.class, R.id.et_mtainance_desc, "清洗");
		type(edit, R.id.et_mtainance_desc, "加氟");
		submit(edit);
		back(ctl, lv, "加氟");
		assertEquals("加氟", stored(23000).get(0).getString("details"));

		list.onSearchClick(null);
		// -1 leaves the state spinner alone; the unknown number AC0002 matches nothing.
		search(ctl, QueryMaintainanceApplyforActivity.class, "AC0002", "", -1, lv, null);
		list.onSearchClick(null);
		search(ctl, QueryMaintainanceApplyforActivity.class, "AC0001", "广州", -1, lv, "加氟");

		select(list, lv);
		list.onDelClick(null);
		waitFor(() -> rows(list, lv).isEmpty());
		assertTrue(stored(23000).isEmpty());
	}

	@Test
	public void complaints() throws Exception {
		ActivityController<ComplainActivity> ctl = open(5, ComplainActivity.class);
		ComplainActivity list = ctl.get();
		int lv = R.id.lv_complaint_list;
		list.onAddClick(null);
		AddComplaintActivity add = form(list, AddComplaintActivity.class, R.id.et_address, "天河路1号");
		type(add, R.id.et_complaint_desc, "上门太晚");
		submit(add);
		back(ctl, lv, "上门太晚");
		shows(list, lv, "客厅空调", "AC0001", "中国广东省广州市天河区天河路1号");

		select(list, lv);
		list.onModifyClick(null);
		AddComplaintActivity edit = form(list, AddComplaintActivity.class, R.id.et_complaint_desc, "上门太晚");
		type(edit, R.id.et_complaint_desc, "态度不好");
		submit(edit);
		back(ctl, lv, "态度不好");
		assertEquals("态度不好", stored(26000).get(0).getString("details"));

		// The complaint search screen only closes.
		list.onSearchClick(null);
		SearchComplaintRecordActivity search = next(list, SearchComplaintRecordActivity.class);
		search.onSearchClick(null);
		assertTrue(search.isFinishing());

		select(list, lv);
		list.onDelClick(null);
		waitFor(() -> rows(list, lv).isEmpty());
		assertTrue(stored(26000).isEmpty());
	}

	@Test
	public void formRefusesMalformedPhoneAndDateNotAfterToday() {
		ActivityController<ApplyforRepairsActivity> ctl = open(3, ApplyforRepairsActivity.class);
		click(ctl.get(), R.id.tv_repairs_add_m);
		AddRepairsAppforActivity add = form(ctl.get(), AddRepairsAppforActivity.class, R.id.et_address, "天河路1号");
		type(add, R.id.et_fault_desc, "不制冷");
		// An eleven-digit number starting with 12 is refused; the valid one then fails only on the
		// date, which was never picked.
		type(add, R.id.et_telnum, "12345678901");
		add.onSubmitClick(null);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(add, R.id.et_telnum, "13800138000");
		add.onSubmitClick(null);
		assertEquals("预约日期必须大当前申请日期", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// Neither refusal reached the server.
		assertTrue(stored(24000).isEmpty());
	}

	@Test
	public void formsRefuseWhenNoAirconChosen() throws Exception {
		// A new account owns no aircon, so each form refuses before any other check; the forms
		// share only the method name, so it is called reflectively.
		server.accounts.addUser("13900000000", "123456", "李四");
		login("13900000000", "123456");
		for (Class<? extends Activity> type : List.of(AddRepairsAppforActivity.class, AddRelocationActivity.class,
				AddMaintainanceAppforActivity.class, AddComplaintActivity.class)) {
			Activity form = start(type, new Intent(app, type).putExtra("opttype", "add"));
			type.getMethod("onSubmitClick", View.class).invoke(form, (View) null);
			assertEquals(type.getSimpleName(), "没有选择空调", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void formsRefuseAnAddressNotYetLoaded() throws Exception {
		login("13800138000", "123456");
		for (Class<? extends Activity> type : List.of(AddRepairsAppforActivity.class, AddMaintainanceAppforActivity.class)) {
			// Submitted while the aircon's address is still on its way to the spinners.
			synchronized (server) {
				// Opened and submitted while the server's lock is held, so the address has not
				// reached the spinners when submit checks them.
				Activity form = start(type, new Intent(app, type).putExtra("opttype", "add"));
				pickDate(form);
				type.getMethod("onSubmitClick", View.class).invoke(form, (View) null);
			}
			assertEquals(type.getSimpleName(), "没有填充完整的地址信息", ShadowToast.getTextOfLatestToast());
			// Lets the held replies land before the next form opens.
			settle();
		}
	}

	@Test
	public void addressSpinnersAskOneListAtATimeAndOutliveNoReply() throws Exception {
		login("13800138000", "123456");
		List<Activity> forms = new ArrayList<Activity>();
		for (Class<? extends Activity> type : List.of(AddressPopDialog.class, AddRepairsAppforActivity.class, AddRelocationActivity.class,
				AddMaintainanceAppforActivity.class, AddComplaintActivity.class)) {
			// The extras hand the form an aircon and its four-level address, ids and names split
			// by /, with an empty street.
			Activity form = start(type, new Intent(app, type).putExtra("opttype", "add").putExtra("aircondid", "1001")
					.putExtra("addrid", "1/11/1101/110101").putExtra("addrname", "中国/广东省/广州市/天河区").putExtra("addr", ""));
			Spinner country = (Spinner) form.findViewById(R.id.sele_country);
			Spinner province = (Spinner) form.findViewById(R.id.sele_province);
			// The province shows only once its list has come from the cloud.
			waitFor(() -> "广东省".equals(province.getSelectedItem()));
			// The province is touched while the country list is still on its way, and waits.
			synchronized (server) {
				touch(country, MotionEvent.ACTION_DOWN);
				touch(province, MotionEvent.ACTION_DOWN);
			}
			// Once the replies flow, both spinners keep their earlier choices.
			settle();
			assertEquals(type.getSimpleName(), "中国", country.getSelectedItem());
			assertEquals(type.getSimpleName(), "广东省", province.getSelectedItem());
			forms.add(form);
		}
		// With no reply the spinner stays as it was, and the next touch asks again.
		server.stop();
		for (Activity form : forms) {
			// Two touches each: a touch that got no reply still asks again, and each failure shows
			// a toast starting with 服务器.
			for (int i = 0; i < 2; i++) {
				ShadowToast.reset();
				touch(form.findViewById(R.id.sele_country), MotionEvent.ACTION_DOWN);
				settle();
				assertTrue(form.getClass().getSimpleName(), String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("服务器"));
			}
		}
	}

	/** Logs in the seed account and opens a cell of the services grid from the main screen's services menu. */
	private <T extends Activity> ActivityController<T> open(int cell, Class<T> type) {
		MainNavActivity main = login("13800138000", "123456");
		// The forms need an aircon, so the aircon list must be loaded before the services menu is
		// used.
		waitFor(() -> !app.getAirconManager().getAirconInfoList().isEmpty());
		main.onMenuServerClick(null);
		ServicesManagerActivity manager = next(main, ServicesManagerActivity.class);
		CloudServicesActivity grid = next(manager, CloudServicesActivity.class);
		((GridView) grid.findViewById(R.id.gridView1)).performItemClick(null, cell, 0);
		// The grid's click only records the intent; the list is built from it with setup() so the
		// controller can pause and resume it later.
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Opens the screen the list just started and waits until the reply fills the given field. */
	private static <T extends Activity> T form(Activity list, Class<T> type, int id, String filled) {
		T form = next(list, type);
		// Waits until the reply has filled the given field with exactly the expected text.
		waitFor(() -> text(form, id).equals(filled));
		return form;
	}

	private static void submit(Activity form) throws Exception {
		form.getClass().getMethod("onSubmitClick", View.class).invoke(form, (View) null);
		// Finishing is the sign of success: a refused form shows a toast and stays open, so this
		// wait times out.
		waitFor(form::isFinishing);
	}

	/** The list comes back to the front after the screen it opened has closed, and reloads; null waits for no rows. */
	private static void back(ActivityController<?> list, int lv, String shown) {
		// Pausing and resuming makes the list reload; it then waits for no rows, or for exactly
		// one row holding the given text.
		list.pause().resume();
		waitFor(() -> shown == null ? rows(list.get(), lv).isEmpty()
				: rows(list.get(), lv).size() == 1 && rows(list.get(), lv).get(0).contains(shown));
	}

	/** Fills the search screen the list just opened and runs it; a negative status leaves the spinner. */
	private static void search(ActivityController<?> list, Class<? extends Activity> type, String regnum, String location,
			int status, int lv, String shown) throws Exception {
		Activity query = next(list.get(), type);
		type(query, R.id.et_regnum, regnum);
		type(query, R.id.et_location, location);
		if (status >= 0)
			((Spinner) query.findViewById(R.id.sele_complete_state)).setSelection(status);
		// The query screen closes at once, and the list reloads with the filter applied.
		type.getMethod("onQueryClick", View.class).invoke(query, (View) null);
		assertTrue(query.isFinishing());
		back(list, lv, shown);
	}

	/** Picks the day after tomorrow in the form's date picker; gives it as yyyy-MM-dd. */
	private static String pickDate(Activity form) {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, as updateDate expects, so the fields pass straight
		// through.
		c.add(Calendar.DAY_OF_MONTH, 2);
		// Lifting a touch on the date field opens the picker dialog.
		touch(form.findViewById(R.id.et_subscribe_date), MotionEvent.ACTION_UP);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the dialog's listener fills the field before the date is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Touches an address spinner, which asks the cloud for its list, then picks an entry. */
	private static void pick(Activity form, int id, int position) {
		Spinner spinner = (Spinner) form.findViewById(id);
		// Pressing the spinner sends the cloud request for its list; the selection waits for rows.
		touch(spinner, MotionEvent.ACTION_DOWN);
		waitFor(() -> spinner.getCount() > 0);
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int action) {
		// An event at position and time zero, followed by a main looper run so its handlers
		// finish.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void select(Activity list, int id) {
		ListView lv = (ListView) list.findViewById(id);
		// Always selects the first row, passing its view as the clicked item.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
	}

	/** What each row of the list shows. */
	private static List<String> rows(Activity list, int id) {
		ListView lv = (ListView) list.findViewById(id);
		List<String> rows = new ArrayList<String>();
		// Each row's view is built fresh from the adapter rather than read from the ListView's
		// children.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows.add(shown(lv.getAdapter().getView(i, null, lv)));
		return rows;
	}

	private static String shown(View v) {
		// Flattens a view tree: each TextView gives its text plus |, groups recurse in child order
		// and other views give nothing, so labels A and B read "A|B|".
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += shown(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static void shows(Activity list, int lv, String... parts) {
		// Only the first row is checked, and each part must appear somewhere in its flattened
		// text.
		String row = rows(list, lv).get(0);
		for (String part : parts)
			assertTrue(row + " lacks " + part, row.contains(part));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private List<JSONObject> stored(int family) {
		// Records are keyed by the seed account's phone and the family number; the list returned
		// is the server's own, so adding to it changes what the server serves.
		return server.services.records.get("13800138000/" + family);
	}
}
