/*
 * Opens the app's SQLite databases and creates their tables. A shared coberim.db holds the user
 * table, and a per-user database named after the telephone number from SettingUtils holds the
 * message, collect, conversation, category and mark tables. The context is a static field
 * overwritten by every constructor call, so all handlers and subclasses share the last one given.
 * Callers of getCurrentUserDataBase own the returned database and close it.
 */
package com.zenvator.coberim.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenvator.coberim.util.SettingUtils;

public class SqliteHandler {
	static Context context;
	protected static final String GLOBAL_DATABASE = "coberim.db";
	protected static final String TABLE_USER_NAME = "T_COBERIM_USER";//用户表
	protected static final String TABLE_MESSAGE_NAME = "T_COBERIM_MESSAGE";//消息表
	protected static final String TABLE_COLLECT_NAME = "T_COLLECT_MESSAGE";//收藏消息表
	protected static final String TABLE_MESSAGE_ITEM_NAME = "T_COBERIM_MESSAGE_ITEM";//消息会话表
	protected static final String TABLE_STATE_CATEGORY_NAME = "T_COBERIM_CATEGORY";//消息分析分类表
	protected static final String TABLE_MESSAGE_MARK_NAME = "T_COBERIM_NEW_MARK";//消息会话记录标示表
	
	private static SqliteHandler handler = null;
	
	protected SqliteHandler(Context ctx) {
		context = ctx;
	}

	public static SqliteHandler getInstance(Context ctx) {
		if (handler == null) {
			handler = new SqliteHandler(ctx);
		}
		return handler;
	}

	/*
	 * 创建当前用户的索引表
	 */
	public void createCurrentUserTable() {
		SQLiteDatabase db = this.getCurrentUserDataBase();
		try {
			//判断数据表是否存在 如果不存在则创建
			String MRSQL = "create table if not exists " + TABLE_MESSAGE_NAME +" (msgId varchar(60) PRIMARY KEY,title varchar(100) ,content TEXT,sendTime varchar(32) ,parentCateId varchar(50),parentCateName varchar(100),cateId varchar(50) ,cateName varchar(100),telephone varchar(100),type varchar(100),adlink varchar(300),timestamp INTEGER,isCollect INTEGER,isReaded INTEGER);";
			db.execSQL(MRSQL);
			
			String COLLECTSQL = "create table if not exists " + TABLE_COLLECT_NAME +" (msgId varchar(60) PRIMARY KEY,title varchar(100) ,content TEXT,sendTime varchar(32) ,parentCateId varchar(50),parentCateName varchar(100),cateId varchar(50) ,cateName varchar(100),telephone varchar(100),type varchar(100),adlink varchar(300),timestamp INTEGER,isCollect INTEGER,isReaded INTEGER);";
			db.execSQL(COLLECTSQL);
			
			String MR_ITEM_SQL = "create table if not exists " + TABLE_MESSAGE_ITEM_NAME + " (cateId varchar(50) PRIMARY KEY,msgId varchar(60),title varchar(100) ,content TEXT,sendTime varchar(32) ,parentCateId varchar(50),parentCateName varchar(100),cateName varchar(100),telephone varchar(100),type varchar(100),adlink varchar(300),timestamp INTEGER,isReaded INTEGER);";
			db.execSQL(MR_ITEM_SQL);
			String STATE_SQL = "create table if not exists " + TABLE_STATE_CATEGORY_NAME + " (cateId varchar(50) PRIMARY KEY,cateName varchar(100),parentCateId varchar(50),parentCateName varchar(100),applyStatus INTEGER);";
			db.execSQL(STATE_SQL);			
			String MARKSQL = "create table if not exists " + TABLE_MESSAGE_MARK_NAME + " (sender varchar(32) PRIMARY KEY,mark INTEGER);";
			db.execSQL(MARKSQL);
		} catch (SQLException e) {			
			e.printStackTrace();			
		} finally {			
			if (db != null) {			
				db.close();			
			}			
		}

	}

	/*
	 * 初始化通用表格
	 */
	public void initCommonTables() {
		// Always opens the fixed global file rather than the per-user one, so the user table is
		// shared across telephone numbers.
		SQLiteDatabase db = context.openOrCreateDatabase(GLOBAL_DATABASE, Context.MODE_PRIVATE, null);
		
		String USQL = "create table if not exists " + TABLE_USER_NAME +"(userId varchar(100) PRIMARY KEY,userName varchar(100));";
		db.execSQL(USQL);
		db.close();
	}

	/**
	 * Returns null if opening fails. The database name is the stored telephone number plus ".db",
	 * so each number gets its own file, and the caller must close what it receives.
	 */
	public synchronized SQLiteDatabase getCurrentUserDataBase() {
		SQLiteDatabase database = null;
		try {
			database = context.openOrCreateDatabase(SettingUtils.getInstance(context).getTelephoneNumber() + ".db", context.MODE_PRIVATE, null);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return database;
	}
	
}
