/*
 * Checks older fragments, each placed alone in a bare FragmentActivity that hosting builds. Each
 * test reads the fragment's views, touches them and looks at what is stored or started: the
 * category tree of the left menu, the number and settings link of the right menu, paging and
 * arrivals in MsgContentFragment, a persisted font switch, and the product pager. Messages and
 * settings are written directly through FinalDb and SettingUtils, not through the server.
 */
package com.zenvator.coberim.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.coberim.Host;
import com.zenvator.coberim.R;
import com.zenvator.coberim.RightMenuFragment;
import com.zenvator.coberim.util.SettingUtils;

import java.util.concurrent.Callable;

import org.brileno.lib.bean.IMMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens of the older menu layout that no activity hosts today, each hosted here alone. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

	/**
	 * The transaction is committed into android.R.id.content and executed at once, because commit
	 * alone is asynchronous and findViewById on the activity would otherwise find none of the
	 * fragment's views. settle then lets any work the fragment started finish.
	 */
	static FragmentActivity hosting(Host host, Fragment fragment) throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		host.settle();
		return activity;
	}

	@Test
	public void leftMenuShowsTheCategoryTree() throws Exception {
		final Host host = new Host();
		FragmentActivity activity = hosting(host, new LeftMenuFragment());
		final ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.lv_menu);
		assertTrue(host.until(new Callable<Boolean>() {
			public Boolean call() {
				// Polled because the tree fills in after the fragment's view exists. Five groups
				// are expected once loading is done.
				return menu.getExpandableListAdapter().getGroupCount() == 5;
			}
		}, 5000));
		assertEquals("化工", ((TextView) menu.getExpandableListAdapter().getGroupView(0, false, null, menu)
				.findViewById(R.id.tv_group_cate_title)).getText().toString());
		// The first group has four child categories.
		assertEquals(4, menu.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void rightMenuShowsTheNumberAndOpensItsScreens() throws Exception {
		Host host = new Host();
		// The number is saved before hosting because the fragment reads it while building its
		// view.
		SettingUtils.getInstance(host.app).saveTelephoneNumber("13300000001");
		FragmentActivity activity = hosting(host, new RightMenuFragment());
		assertEquals("13300000001", ((TextView) activity.findViewById(R.id.tv_phone_number)).getText().toString());
		activity.findViewById(R.id.setting_layout).performClick();
		// getNextStartedActivity returns the intent that the click tried to start, without running
		// that activity.
		Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutUsActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void msgContentListsTheStoredMessagesAndOpensTheirDetail() throws Exception {
		Host host = new Host();
		IMMessage msg = new IMMessage();
		msg.setMsgId("detail-1");
		msg.setTitle("甲醇日评");
		msg.setContent("甲醇港口库存下降");
		// One titled message for the detail screen and 21 untitled ones are stored. That is more
		// than one page of 20, so a second page is left to load.
		net.tsz.afinal.FinalDb.create(host.app).save(msg);
		for (int i = 0; i < 21; i++) {
			IMMessage page = new IMMessage();
			page.setMsgId("page-" + i);
			page.setContent("第" + i + "条");
			page.setTimestamp(1000 + i);
			net.tsz.afinal.FinalDb.create(host.app).save(page);
		}
		MsgContentFragment content = new MsgContentFragment();
		FragmentActivity activity = hosting(host, content);
		assertEquals("所有消息", ((TextView) activity.findViewById(R.id.tv_cate_title)).getText().toString());
		content.more(); // the first 20
		org.brileno.lib.bean.CChatMessage arrived = new org.brileno.lib.bean.CChatMessage();
		arrived.setMid("arrived-1");
		arrived.setTimestamp(5000);
		org.brileno.lib.bean.CChatMessage.MsgContentRsp body = arrived.new MsgContentRsp();
		body.setSmsbody("新到消息");
		body.setProducename("甲醇");
		arrived.setContent(body);
		content.onMessageReceived(arrived);
		content.more(); // the next page starts after the 20 stored ones, not after the arrival too
		host.settle();
		ListView list = (ListView) content.getView().findViewById(R.id.lv_msg);
		boolean shown = false;
		// Scans every non-header row for one stored item. It must be present after two pages plus
		// the arrival, which is what the second more() call has to get right.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			shown |= "第19条".equals(((IMMessage) list.getAdapter().getItem(i)).getContent());
		}
		assertTrue(shown);
		// Detaching and reattaching the fragment rebuilds its view, and with it a new ListView.
		activity.getSupportFragmentManager().beginTransaction().detach(content).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.getSupportFragmentManager().beginTransaction().attach(content).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		list = (ListView) content.getView().findViewById(R.id.lv_msg);
		assertEquals(1, list.getHeaderViewsCount()); // a new list view gets the search button too

		// The detail screen finds the message through the id passed in the extra and shows its
		// stored content.
		Intent detail = new Intent(host.app, MsgDetailActivity.class).putExtra(MsgDetailActivity.KEY_EXTRA_MSG_ID, "detail-1");
		MsgDetailActivity screen = Robolectric.buildActivity(MsgDetailActivity.class, detail).setup().get();
		assertEquals("甲醇港口库存下降", ((TextView) screen.findViewById(R.id.tv_msg_content)).getText().toString());
	}

	@Test
	public void settingFragmentSavesItsSwitches() throws Exception {
		Host host = new Host();
		FragmentActivity activity = hosting(host, new SettingFragment());
		CheckBox largeFont = (CheckBox) activity.findViewById(R.id.cb_font_large_size);
		// A fresh settings store starts with large font off.
		assertEquals(false, largeFont.isChecked());
		largeFont.performClick();
		assertTrue(SettingUtils.getInstance(host.app).isFontLargeSizeEnable());
		// A second fragment instance reads the switch back from SettingUtils, so the checked state
		// must come from storage and not from the old view.
		activity = hosting(host, new SettingFragment());
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_font_large_size)).isChecked());
	}

	@Test
	public void productFragmentPagesTheOrderedUnorderedAndAppliedPanels() throws Exception {
		Host host = new Host();
		FragmentActivity activity = hosting(host, new ProductFragment());
		android.widget.RadioGroup tabs = (android.widget.RadioGroup) activity.findViewById(R.id.product_tab_view);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.view_pager);
		// The pager holds three panels. Checking the "apply" tab moves it to index 2.
		assertEquals(3, pager.getAdapter().getCount());
		tabs.check(R.id.apply_order_model);
		assertEquals(2, pager.getCurrentItem());
		// Loading the applied panel with nothing applied shows an alert, which is detected through
		// its message text.
		assertTrue(host.until(new Callable<Boolean>() { // the applied page loads: none applied yet
			public Boolean call() {
				android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
				return d != null && org.robolectric.Shadows.shadowOf(d).getMessage().toString().contains("还没有申请");
			}
		}, 5000));
	}
}
