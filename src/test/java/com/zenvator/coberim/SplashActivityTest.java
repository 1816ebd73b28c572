/*
 * Checks the splash screen's first start: it must store the category menu, start the connector
 * service and move on to LoginActivity. A second test checks that both menu parsers keep a
 * category name whole when its XML text contains an entity. That test feeds the parsers directly
 * and uses a main-looper Handler that collects each posted object in order.
 */
package com.zenvator.coberim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvator.coberim.parse.MenuDataParser;
import com.zenvator.coberim.parse.MenuDataWithoutGroupParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.StateCategory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void firstStartLoadsCategoriesAndOpensLogin() throws Exception {
		final Host host = new Host();
		Activity splash = host.launch(SplashActivity.class);
		assertNotNull(splash.findViewById(R.id.default_show));
		assertTrue(host.until(new Callable<Boolean>() {
			public Boolean call() {
				return host.top() instanceof LoginActivity;
			}
		}, 5000));
		// After the first start, four stored categories with parent id 1 are expected.
		assertEquals(4, FinalDb.create(host.app).findAllByWhere(StateCategory.class, "parentCateId='1'").size());
		assertNotNull(host.service(org.brileno.lib.CChatConnectorService.class));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void menuTextSplitByAnEntityIsKeptWhole() throws Exception {
		final List<Object> posted = new ArrayList<Object>();
		// Collects msg.obj from every message the parsers send, in the order they arrive.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				posted.add(msg.obj);
			}
		};
		// The second category's name contains an escaped ampersand, so its text can reach the
		// parser in more than one piece. The expected result is the joined, unescaped name.
		String xml = "<root><category><cate_id>1</cate_id><parent_cate_id></parent_cate_id><name>化工</name></category>"
				+ "<category><cate_id>101</cate_id><parent_cate_id>1</parent_cate_id><name>PP&amp;PE</name></category></root>";
		Context app = RuntimeEnvironment.getApplication();
		new MenuDataWithoutGroupParser(app, handler, 0).parseMenu(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		new MenuDataParser(app, handler, 0).parseMenu(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// The parsers post to the main looper, so idling it delivers their results before the
		// checks. posted[0] is the flat parser's list and posted[1] the grouped parser's list of
		// maps.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PP&PE", ((List<StateCategory>) posted.get(0)).get(0).getName());
		Map<StateCategory, List<StateCategory>> group = ((List<Map<StateCategory, List<StateCategory>>>) posted.get(1)).get(0);
		assertEquals("PP&PE", group.values().iterator().next().get(0).getName());
	}
}
