package com.zenvator.coberim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would (not a test; the README's start command runs it): the push-server
 * stand-in, CoberIMApplication and SplashActivity; runs until the app settles, then prints the
 * activity showing with its texts and saves its picture to target/screen.png. With
 * -Dcoberim.login=NUMBER it types that number into the login screen first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoberIMLauncher {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		String login = System.getProperty("coberim.login");
		if (login != null) {
			host.loginAs(login);
		} else {
			host.launch(SplashActivity.class);
		}
		host.runFor(Long.getLong("coberim.run.ms", 4000));
		Activity top = host.top();
		View root = top.getWindow().getDecorView();
		TabHost tabs = (TabHost) root.findViewById(android.R.id.tabhost);
		if (tabs != null) {
			// Robolectric's TabHost keeps the tabs to itself: show the current one's content alone
			int current = shadowOf(tabs).getSpecByTag(tabs.getCurrentTabTag()) == null ? 0
					: shadowOf(shadowOf(tabs).getSpecByTag(tabs.getCurrentTabTag())).getContentViewId();
			for (int i = 0; i < tabs.getTabContentView().getChildCount(); i++) {
				View content = tabs.getTabContentView().getChildAt(i);
				content.setVisibility(content.getId() == current ? View.VISIBLE : View.GONE);
			}
		}
		System.out.println("Showing: " + top.getClass().getName());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null)) {
			TextView tv = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": " + (tv.length() > 0 ? tv.getText() : "(hint) " + tv.getHint()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
