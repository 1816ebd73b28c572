/*
 * At start, the application clears the connector's message listener list, keeps a static context,
 * cancels out the system font scale and creates the common database tables. A static list of live
 * activities lets callers find the top one or finish them from the top down; this class removes
 * entries but never adds any.
 */
package com.zenvator.coberim;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.zenvator.coberim.db.SqliteHandler;

import java.util.ArrayList;
import java.util.List;

import org.brileno.lib.CChatConnectorManager;

public class CoberIMApplication extends Application {
	public static Context context;
	public static List<Activity> aliveActivities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("CoberIMApplication", "onCreate");
		CChatConnectorManager.cchatMessageListenerList.clear();
		context = this;
		// Dividing by fontScale cancels the user's font size setting for sp sizes; for example, a
		// scaledDensity of 4.5 at a fontScale of 1.5 becomes 3.0.
		getResources().getDisplayMetrics().scaledDensity = getResources()
				.getDisplayMetrics().scaledDensity
				/ getResources().getConfiguration().fontScale;
		SqliteHandler.getInstance(this).initCommonTables();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The division is applied again with the new font scale, so text stays unscaled after the
		// user changes font size.
		getResources().getDisplayMetrics().scaledDensity = getResources()
				.getDisplayMetrics().scaledDensity
				/ newConfig.fontScale;
		super.onConfigurationChanged(newConfig);
	}

	public static void exit() {
		int len = aliveActivities.size();
		// Walking from the end means removals never shift the indices still to be visited.
		for (int i = len - 1; i >= 0; i--) {
			Activity activity = aliveActivities.get(i);
			activity.finish();
			aliveActivities.remove(activity);
		}
	}

	public static void finishPrevPages() {
		// Starting one below the last index leaves the topmost activity open; with four entries,
		// indices 2, 1 and 0 are finished and index 3 stays.
		int len = aliveActivities.size() - 1;
		for (int i = len - 1; i >= 0; i--) {
			Activity activity = aliveActivities.get(i);
			activity.finish();
			aliveActivities.remove(activity);
		}
	}

	public static Activity getTopActivity() {
		int size = aliveActivities.size();
		// The last entry counts as the top, and an empty list gives null.
		return size > 0 ? aliveActivities.get(size - 1) : null;
	}
}
