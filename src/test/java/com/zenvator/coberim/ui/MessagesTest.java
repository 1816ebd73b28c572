/*
 * Drives the message screens end to end under Robolectric, with the Host helper standing in for
 * the device and the push server. loggedInWithMessages logs a number in and pushes four JSON
 * messages one at a time, waiting each time until MessageDBHandler reports the new total before
 * pushing the next. The tests then read the conversation tab, its search, the per-category list
 * with copy, collect and delete, paging and the date popup, and the analysis tab. Each test logs
 * in with its own number, builds its own Host and polls with host.until rather than assuming work
 * has already finished.
 */
package com.zenvator.coberim.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvator.coberim.Host;
import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.db.MessageDBHandler;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Builds the pushed message JSON by plain concatenation with no escaping, so arguments must
	 * not contain quotes or backslashes. Every message gets the same adlink, which the analysis
	 * test later expects the web view to load.
	 */
	static String msg(String product, String title, String body, String date, String type) {
		return "{\"producename\":\"" + product + "\",\"produceclass\":\"" + title + "\",\"smsbody\":\"" + body
				+ "\",\"senddate\":\"" + date + "\",\"type\":\"" + type + "\",\"adlink\":\"http://www.app.example/about.htm\"}";
	}

	/**
	 * Polled by host.until. It checks the stored total for exact equality, so a store that
	 * overshoots the count, for example through a duplicate, also keeps it false.
	 */
	static Callable<Boolean> stored(final Host host, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return MessageDBHandler.getInstance(host.app).queryTotalSum() == count;
			}
		};
	}

	/** The texts of row i of a list, header rows counted, as the adapter draws it. */
	static String row(ListView list, int i, int id) {
		// Passing a null convertView makes the adapter inflate a fresh row, so the text comes from
		// adapter data even when the ListView has not laid out that child.
		View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void confirm() {
		// This assumes the latest alert dialog is the confirmation just opened. If none was shown,
		// the dialog is null and the click throws instead of passing quietly.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Pushes two messages for one category, one for a second category, all three of type "0", and
	 * one of type "1", which ends up in the analysis tab rather than among the conversations.
	 */
	MainActivity loggedInWithMessages(Host host, String tel) throws Exception {
		MainActivity main = host.loginAs(tel);
		String[] messages = { msg("甲醇", "甲醇日评", "甲醇港口库存下降", "2026-12-16 09:00", "0"),
				msg("尿素", "尿素快讯", "尿素出厂价持稳", "2026-12-17 09:30", "0"),
				msg("甲醇", "甲醇午评", "甲醇期货收涨", "2026-12-17 11:00", "0"),
				msg("聚丙烯", "聚丙烯周报", "聚丙烯分析报告", "2026-12-17 12:00", "1") };
		for (int i = 0; i < messages.length; i++) {
			Host.push(tel, messages[i]);
			// Waiting for the exact count i + 1 means each message is stored before the next one
			// is pushed, so the stored order follows the order of the array.
			assertTrue(host.until(stored(host, i + 1), 8000));
			Thread.sleep(1000); // the server's times are in seconds: one message a second keeps them in order
		}
		// This checks the total of four again after the last sleep. settle then runs pending
		// main-thread work so the lists are built from all four rows.
		assertTrue(host.until(stored(host, 4), 10000));
		host.settle();
		return main;
	}

	@Test
	public void conversationsShowEachCategoryWithItsUnreadCount() throws Exception {
		Host host = new Host();
		MainActivity main = loggedInWithMessages(host, "13600000001");
		ListView list = (ListView) main.findViewById(R.id.lv_conversation_List);
		assertEquals(3, list.getAdapter().getCount()); // header and two categories
		// Row 1 is the category with the newest type-0 message (11:00 against 09:30), and its row
		// shows the body of that newest message.
		assertEquals("甲醇", row(list, 1, R.id.tv_category_title));
		assertEquals("甲醇期货收涨", row(list, 1, R.id.tv_msg_content));
		host.settle();
		// The label shows three while four messages are stored, so the type-1 analysis report is
		// not counted in it.
		assertEquals("3", ((TextView) main.findViewById(R.id.unread_msg_label)).getText().toString());
	}

	@Test
	public void conversationSearchDeleteAndClearAll() throws Exception {
		Host host = new Host();
		MainActivity main = loggedInWithMessages(host, "13600000002");
		View tab = main.getSupportFragmentManager().findFragmentById(R.id.conversationFragment).getView();
		// Clicking the search bar switches the tab into search mode, which brings up the search
		// field and the result list found below.
		tab.findViewById(R.id.search_layout).performClick();
		EditText search = (EditText) tab.findViewById(R.id.et_search);
		ListView found = (ListView) tab.findViewById(R.id.lv_search_msg);
		search.setText("港口");
		assertTrue(host.until(Host.rows(found, 1), 5000));
		search.setText("尿素");
		assertTrue(host.until(Host.rows(found, 2), 5000)); // by content and by category
		search.setText("钢材");
		// A term that appears in no category and no body leaves the result list empty.
		assertTrue(host.until(Host.rows(found, 0), 5000));
		tab.findViewById(R.id.btn_search_cancel).performClick();
		host.settle(); // closing the search reloads the conversations

		ListView list = (ListView) tab.findViewById(R.id.lv_conversation_List);
		// Calls the long-click listener directly on row 1, the category holding two messages.
		// After confirmation the list drops from three rows to two: the header and the remaining
		// category.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		confirm();
		assertTrue(host.until(Host.rows(list, 2), 5000));
		// Clear-all removes the remaining conversation. Only the header row is left, while the
		// type-1 report survives in the database.
		tab.findViewById(R.id.right_delete_id).performClick();
		confirm();
		assertTrue(host.until(Host.rows(list, 1), 5000));
		assertEquals(1, MessageDBHandler.getInstance(host.app).queryTotalSum()); // the analysis report stays
	}

	@Test
	public void categoryListIsMarkedReadAndEachMessageCanBeCopiedCollectedAndDeleted() throws Exception {
		final Host host = new Host();
		MainActivity main = loggedInWithMessages(host, "13600000003");
		ListView conversations = (ListView) main.findViewById(R.id.lv_conversation_List);
		// Opening row 1 sets MsgListActivity.category, which the assertions below read back
		// through its cate id.
		conversations.performItemClick(null, 1, 1);
		assertTrue(host.showing(MsgListActivity.class));
		MsgListActivity list = (MsgListActivity) host.top();
		ListView records = (ListView) list.findViewById(R.id.listview);
		assertTrue(host.until(Host.rows(records, 2), 5000));
		// Opening the category marks all of its messages read, so its new-mark count falls to
		// zero.
		assertEquals(0, MessageDBHandler.getInstance(host.app).queryNewMarkSum(MsgListActivity.category.getCateId()));

		// Position 0 holds the category's earlier message. The list has no header, so indices
		// start at the first record.
		View first = records.getAdapter().getView(0, null, records);
		assertEquals("甲醇港口库存下降", ((TextView) first.findViewById(R.id.tv_item_content)).getText().toString());
		first.findViewById(R.id.chat_copy_id).performClick();
		android.content.ClipboardManager cm = (android.content.ClipboardManager) host.app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("甲醇港口库存下降", cm.getText().toString());
		first.findViewById(R.id.chat_collect_id).performClick();
		// Deleting the second row removes it from the adapter at once: the count checked next is
		// read without waiting.
		records.getAdapter().getView(1, null, records).findViewById(R.id.chat_delete_id).performClick();
		assertEquals(1, records.getAdapter().getCount());
		Host.push("13600000003", msg("甲醇", "甲醇晚评", "甲醇夜盘走弱", "2026-12-17 20:00", "0"));
		assertTrue(host.until(Host.rows(records, 2), 8000)); // shown as it arrives, and so read
		// This is polled because the arrival can be drawn before its read mark is stored.
		assertTrue(host.until(new Callable<Boolean>() {
			public Boolean call() {
				return MessageDBHandler.getInstance(host.app).queryNewMarkSum(MsgListActivity.category.getCateId()) == 0;
			}
		}, 5000));

		list.findViewById(R.id.btn_back).performClick();
		assertTrue(host.showing(MainActivity.class));
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("mine");
		main.findViewById(R.id.collect_id).performClick();
		assertTrue(host.showing(MyCollectActivity.class));
		ListView collected = (ListView) host.top().findViewById(R.id.lv_collect_List);
		assertTrue(host.until(Host.rows(collected, 2), 5000)); // header and the collected message
		// Clicking a collected row opens a plain Dialog, not an AlertDialog, so it is fetched
		// through ShadowDialog.
		collected.performItemClick(null, 1, 1);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.text_detail_id)).performClick(); // "删除" uncollects
		// After uncollecting, only the header row remains.
		assertTrue(host.until(Host.rows(collected, 1), 5000));
	}

	@Test
	public void olderPagesComeOnPullAndTheDatePopupFilters() throws Exception {
		Host host = new Host();
		host.loginAs("13600000004");
		// The category and its 25 messages are written straight to the database, without the
		// server, so the test controls their count, timestamps and send dates exactly.
		org.brileno.lib.bean.StateCategory cate = new org.brileno.lib.bean.StateCategory();
		cate.setCateId("101");
		cate.setName("甲醇");
		cate.setParentCateId("1");
		for (int i = 0; i < 25; i++) {
			org.brileno.lib.bean.IMMessage m = new org.brileno.lib.bean.IMMessage();
			m.setMsgId("m" + i);
			m.setCateId("101");
			m.setCateName("甲醇");
			m.setParentCateId("1");
			m.setType("0");
			m.setContent("第" + i + "条");
			// Timestamps 1000 to 1024 rise with i and give the list a fixed order.
			m.setTimestamp(1000 + i);
			// i below 5 gives today's date, and every other message falls on a past day. So the
			// "today" filter further down must leave exactly five rows.
			m.setSendTime(i < 5 ? today() : "2020-01-0" + (1 + i % 9) + " 08:00");
			MessageDBHandler.getInstance(host.app).saveMessage(m);
		}
		// MsgListActivity takes its category from this static field, so the field must be set
		// before the activity starts.
		MsgListActivity.category = cate;
		host.top().startActivity(new android.content.Intent(host.app, MsgListActivity.class));
		assertTrue(host.showing(MsgListActivity.class));
		final MsgListActivity list = (MsgListActivity) host.top();
		ListView records = (ListView) list.findViewById(R.id.listview);
		// Only the first page, 20 of the 25 messages, is shown at first.
		assertTrue(host.until(Host.rows(records, 20), 5000));
		// The list is scrolled to the top so the drag below counts as a pull for older pages.
		records.setSelection(0);
		host.settle();
		long t = android.os.SystemClock.uptimeMillis();
		// A press at y = 10 released at y = 300 after 300 ms is a downward pull. It loads the
		// remaining 5 rows, bringing the list to 25.
		records.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
		records.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, 100, 300, 0));
		assertTrue(host.until(Host.rows(records, 25), 5000));

		list.findViewById(R.id.msg_select_id).performClick();
		android.widget.PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		ListView days = (ListView) popup.getContentView().findViewById(R.id.msg_listview_id);
		days.performItemClick(null, 1, 1); // 今天
		// Of the 25 messages, exactly the five sent today pass the filter, and the title shows the
		// chosen day.
		assertEquals(5, records.getAdapter().getCount());
		assertEquals("今天", ((TextView) list.findViewById(R.id.msg_all_id)).getText().toString());
	}

	@Test
	public void withNoCategoryThePullAndTheDatePopupShowNothing() throws Exception {
		Host host = new Host();
		host.loginAs("13600000006");
		// With no category set, calling onPrevious and picking a day must not fail, and both leave
		// the list empty.
		MsgListActivity.category = null;
		host.top().startActivity(new android.content.Intent(host.app, MsgListActivity.class));
		assertTrue(host.showing(MsgListActivity.class));
		MsgListActivity list = (MsgListActivity) host.top();
		list.onPrevious();
		list.findViewById(R.id.msg_select_id).performClick();
		ListView days = (ListView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.msg_listview_id);
		days.performItemClick(null, 1, 1);
		assertEquals(0, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
	}

	static String today() {
		// Uses the default time zone and the same 08:00 time, so messages sent "today" match the
		// filter unless the test runs across midnight.
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + " 08:00";
	}

	@Test
	public void analysisReportsCountUnreadAndOpenTheirLink() throws Exception {
		Host host = new Host();
		MainActivity main = loggedInWithMessages(host, "13600000005");
		View tab = main.getSupportFragmentManager().findFragmentById(R.id.analysisFragment).getView();
		ListView list = (ListView) tab.findViewById(R.id.lv_conversation_List);
		// The analysis tab lists only the type-1 report, below a header row.
		assertTrue(host.until(Host.rows(list, 2), 5000));
		assertEquals("聚丙烯分析报告", row(list, 1, R.id.analysis_content_id));
		// The report starts unread, so the analysis new-mark count is one.
		assertEquals(1, MessageDBHandler.getInstance(host.app).queryAnalysisNewMarkSum());

		tab.findViewById(R.id.search_layout).performClick();
		EditText search = (EditText) tab.findViewById(R.id.et_search);
		ListView found = (ListView) tab.findViewById(R.id.lv_search_msg);
		search.setText("聚丙烯");
		assertTrue(host.until(Host.rows(found, 1), 5000));
		search.setText("甲醇");
		// A term that matches only type-0 messages finds nothing here, because this search covers
		// only the analysis reports.
		assertTrue(host.until(Host.rows(found, 0), 5000));
		tab.findViewById(R.id.btn_search_cancel).performClick();

		// performItemClick needs a view. If row 1 has not been laid out yet, a bare View stands in
		// so the click listener still runs.
		list.performItemClick(list.getChildAt(1) == null ? new View(host.app) : list.getChildAt(1), 1, 1);
		assertTrue(host.showing(WebUrlActivity.class));
		// The web screen's back button is labelled with the tab it came from.
		assertEquals("分析", ((TextView) host.top().findViewById(R.id.btn_back)).getText().toString());
		assertEquals("http://www.app.example/about.htm",
				shadowOf((android.webkit.WebView) host.top().findViewById(R.id.url_webview)).getLastLoadedUrl());
		// Opening the report marks it read, so the analysis count returns to zero.
		assertEquals(0, MessageDBHandler.getInstance(host.app).queryAnalysisNewMarkSum());
		host.top().finish();
		assertTrue(host.showing(MainActivity.class));
		// Clear-all in this tab removes the report and leaves only the header.
		tab.findViewById(R.id.right_delete_id).performClick();
		confirm();
		assertTrue(host.until(Host.rows(list, 1), 5000));
	}
}
