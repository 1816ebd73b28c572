package com.zenvator.coberim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.Callable;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.StateCategory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals(4, FinalDb.create(host.app).findAllByWhere(StateCategory.class, "parentCateId='1'").size());
		assertNotNull(host.service(org.brileno.lib.CChatConnectorService.class));
	}
}
