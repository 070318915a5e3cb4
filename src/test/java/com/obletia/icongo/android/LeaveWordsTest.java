/*
 * Robolectric tests drive the leave-word screens against the local cloud server held in server.
 * They post a message, watch its reply status change after the server answers it, search one's own
 * messages by title, reject empty fields and list everyone's messages. service logs in and walks
 * from the main screen's services menu to the cloud services grid, then clicks the cell whose
 * itemText matches the label. write posts one message through the new-message form. Checks poll
 * the list instead of asserting at once, because the screens fill their lists after their requests
 * return.
 */
package com.obletia.icongo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletia.icongo.android.controller.activity.CloudServicesActivity;
import com.obletia.icongo.android.controller.activity.MainNavActivity;
import com.obletia.icongo.android.controller.activity.MyLeaveWordsActivity;
import com.obletia.icongo.android.controller.activity.NewMyLeavewordActivity;
import com.obletia.icongo.android.controller.activity.PubLeaveWordsActivity;
import com.obletia.icongo.android.controller.activity.QueryMyleavewordActivity;
import com.obletia.icongo.android.controller.activity.QueryPubleavewordActivity;
import com.obletia.icongo.android.controller.activity.ServicesManagerActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LeaveWordsTest extends AppTestBase {

	/** From the main screen's services menu to one of the grid's services. */
	private <T extends android.app.Activity> T service(String label, Class<T> type) {
		// Each call starts from a fresh login, so every test reaches its screen through the same
		// chain: main screen, services manager, then the cloud services grid.
		MainNavActivity main = login("13800138000", "123456");
		main.onMenuServerClick(null);
		CloudServicesActivity grid = next(next(main, ServicesManagerActivity.class), CloudServicesActivity.class);
		GridView gridView = (GridView) grid.findViewById(R.id.gridView1);
		// Grid items are maps, and every cell whose itemText equals the label is clicked; if none
		// matches, nothing is clicked and the following next call has no screen of the wanted type
		// to return.
		for (int i = 0; i < gridView.getCount(); i++) {
			if (((Map<?, ?>) gridView.getItemAtPosition(i)).get("itemText").toString().equals(label))
				gridView.performItemClick(null, i, i);
		}
		return next(grid, type);
	}

	private void write(MyLeaveWordsActivity list, String title, String text) {
		// Opens the form from the list's new-message button, fills title and text, submits, and
		// resumes the list so it reloads with the new row.
		click(list, R.id.tv_lwnew_m);
		NewMyLeavewordActivity form = next(list, NewMyLeavewordActivity.class);
		type(form, R.id.et_leaveword_title, title);
		type(form, R.id.et_leaveword_text, text);
		clickText(form, "提交");
		// Resuming only after the form is finishing ties the reload to the form's own completion,
		// so the list is not refreshed before the message is stored.
		waitFor(form::isFinishing);
		resume(list);
	}

	private static ListView rows(android.app.Activity a, int id) {
		// The condition is true at once, so this call contributes only what waitFor itself does
		// before returning; callers then look the list view up afresh every time.
		waitFor(() -> true);
		return (ListView) a.findViewById(id);
	}

	@Test
	public void writesALeaveWordAndReadsItsReply() throws Exception {
		MyLeaveWordsActivity list = service("我的留言", MyLeaveWordsActivity.class);
		write(list, "不制冷", "开机半小时仍不制冷");
		// Exactly one row is expected because the message store starts empty, and the server's
		// copy is checked as well so the title is known to have reached it.
		waitFor(() -> rows(list, R.id.lv_myleavewords).getCount() == 1);
		assertEquals("不制冷", server.leaveWords.words.get(0).getString("title"));
		assertEquals("未回复", ((TextView) rows(list, R.id.lv_myleavewords).getAdapter().getView(0, null, null)
				.findViewById(R.id.reply_status)).getText().toString());

		// Index "1" is the first stored message; after the server replies, resuming the list makes
		// it reload, and the status text is polled until the change shows.
		server.leaveWords.reply("1", "请检查滤网");
		resume(list);
		waitFor(() -> "已回复".equals(((TextView) rows(list, R.id.lv_myleavewords).getAdapter().getView(0, null, null)
				.findViewById(R.id.reply_status)).getText().toString()));
		ListView lv = rows(list, R.id.lv_myleavewords);
		// The wait checks for tv_content3 as well as the dialog, since the latest dialog can exist
		// before its content views are found.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_content3) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请检查滤网", ((TextView) dialog.findViewById(R.id.tv_content3)).getText().toString());
		assertEquals("开机半小时仍不制冷", ((TextView) dialog.findViewById(R.id.tv_content2)).getText().toString());
	}

	@Test
	public void searchesMyLeaveWordsByTitle() {
		MyLeaveWordsActivity list = service("我的留言", MyLeaveWordsActivity.class);
		write(list, "噪音大", "外机噪音大");
		write(list, "漏水", "内机漏水");
		waitFor(() -> rows(list, R.id.lv_myleavewords).getCount() == 2);
		ListView lv = rows(list, R.id.lv_myleavewords);
		// Selecting the second row before searching sets up the stale-selection check at the end
		// of the test.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		click(list, R.id.btn_search);
		QueryMyleavewordActivity query = next(list, QueryMyleavewordActivity.class);
		// The search text matches only the second title, so the filtered list should hold one row.
		type(query, R.id.et_title_leaveword, "漏");
		clickText(query, "查询");
		resume(list);
		waitFor(() -> rows(list, R.id.lv_myleavewords).getCount() == 1);
		// The row tapped before the search no longer stands at its place, so the reply button shows nothing.
		int shown = ShadowDialog.getShownDialogs().size();
		click(list, R.id.tv_lwreplyview_m);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void refusesAnEmptyTitleOrText() {
		MyLeaveWordsActivity list = service("我的留言", MyLeaveWordsActivity.class);
		// Only the text is filled first, then only the title; each submit is stopped by its own
		// toast, and the server must end with no stored message.
		click(list, R.id.tv_lwnew_m);
		NewMyLeavewordActivity form = next(list, NewMyLeavewordActivity.class);
		type(form, R.id.et_leaveword_text, "内容");
		clickText(form, "提交");
		assertEquals("请输入留言标题", ShadowToast.getTextOfLatestToast());
		type(form, R.id.et_leaveword_title, "标题");
		type(form, R.id.et_leaveword_text, "");
		clickText(form, "提交");
		assertEquals("请输入留言内容", ShadowToast.getTextOfLatestToast());
		assertTrue(server.leaveWords.words.isEmpty());
	}

	@Test
	public void listsAndSearchesEveryonesLeaveWords() throws Exception {
		// A second account's message, with status 0, is put straight into the server store, so the
		// public list has a row the app never wrote.
		server.accounts.addUser("13900139000", "654321", "李四");
		server.leaveWords.words.add(new org.json.JSONObject().put("index", "1").put("phone", "13900139000")
				.put("title", "遥控失灵").put("details", "遥控器没反应").put("status", 0).put("time", "2026-12-01 10:00:00"));
		PubLeaveWordsActivity pub = service("大家留言", PubLeaveWordsActivity.class);
		waitFor(() -> rows(pub, R.id.lv_publeavewords).getCount() == 1);
		click(pub, R.id.btn_search);
		QueryPubleavewordActivity query = next(pub, QueryPubleavewordActivity.class);
		// No stored title contains this text, so the query finds nothing; the public list keeps
		// its earlier row instead of emptying, and a no-data toast appears.
		type(query, R.id.et_title_leaveword, "制冷");
		clickText(query, "查询");
		resume(pub);
		waitFor(() -> "没查询到数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(pub, R.id.lv_publeavewords).getCount());
	}
}
