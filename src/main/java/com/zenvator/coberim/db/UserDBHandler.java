/*
 * Records the logged-in user in the global database through one shared instance, keeping only the
 * most recent user.
 */
package com.zenvator.coberim.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvator.coberim.bean.User;

public class UserDBHandler extends SqliteHandler {

	private static UserDBHandler handler = null;
	private static final String TAG = UserDBHandler.class.getSimpleName();

	protected UserDBHandler(Context context) {
		super(context);
	}

	/**
	 * Keeps the first Context it receives; later arguments are ignored.
	 */
	public static UserDBHandler getInstance(Context context) {
		if(handler==null){
			handler = new UserDBHandler(context);
		}
		return handler;
	}

	/**
	 * Clears the user table before inserting, so the table holds only this user's row. The
	 * database is closed before createCurrentUserTable runs, and a null user is only logged.
	 */
	public void loginAndSaveUser(User user) {
		if (user == null) {
			Log.e(TAG, "loginAndSaveUser Argument is empty.");
		} else {
			SQLiteDatabase db = context.openOrCreateDatabase(GLOBAL_DATABASE, Context.MODE_PRIVATE, null);
			if (db != null) {
				try {
					db.execSQL("DELETE FROM T_COBERIM_USER");
					db.execSQL(this.getUserSQL(), new Object[]{user.getUserId(), user.getUserName()});
				} catch (SQLException e) {
					Log.e(TAG, "loginAndSaveUser SQLException", e);
				} finally {
					db.close();
				}
				createCurrentUserTable();
			}
		}
	}

	private String getUserSQL() {
		StringBuffer buff = new StringBuffer();
		buff.append("INSERT INTO ").append(TABLE_USER_NAME);
		buff.append("(userId,userName) ");
		buff.append("VALUES (?,?)");
		return buff.toString();
	}
}
