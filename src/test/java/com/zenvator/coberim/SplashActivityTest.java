package com.zenvator.coberim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.StateCategory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void firstStartLoadsCategoriesAndOpensLogin() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.default_show));
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		while (next != null && next.getComponent().getClassName().endsWith("CChatConnectorService")) {
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		List<StateCategory> chemical = FinalDb.create(splash).findAllByWhere(StateCategory.class, "parentCateId='1'");
		assertEquals(4, chemical.size());
	}
}
