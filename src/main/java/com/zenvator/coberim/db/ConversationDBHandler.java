/*
 * Stores and reads per-user message data in SQLite on top of MessageDBHandler. The conversation
 * (item) table holds one row per category, the collect table holds collected messages, and the
 * message table holds typed messages. Methods without a SQLiteDatabase parameter open the current
 * user's database and close it when done, several by delegating to an overload that takes one.
 * Those overloads leave opening, transactions and closing to the caller. Save paths first ask
 * IsContainConversationRecord whether a category's row is absent, current or older, and replace it
 * only when it is older. Failures are logged and become false, an empty list or null rather than
 * being thrown.
 */
package com.zenvator.coberim.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvator.coberim.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

public class ConversationDBHandler extends MessageDBHandler{
	private static final String TAG = ConversationDBHandler.class.getSimpleName();
	
	/**
	 * Lazily created singleton; the context passed on the first getInstance call is the one it is
	 * built with, and later contexts are ignored here.
	 */
	private static ConversationDBHandler handler = null;		
	
	protected ConversationDBHandler(Context ctx) {
		super(ctx);
	}
	
	public static ConversationDBHandler getInstance(Context ctx) {
		if (handler == null) {
			handler = new ConversationDBHandler(ctx);
		}
		
		return handler;
	}
	/**
	 * Wraps the overload in a transaction on a freshly opened database. If the overload returns
	 * false, the early return skips setTransactionSuccessful, so endTransaction in the finally
	 * block rolls back; the database is closed either way. The overload catches its own
	 * exceptions, so the catch here mainly covers the transaction calls themselves.
	 */
	public synchronized boolean saveConversation(IMMessage chatMsg) {
		boolean result = false;
		if(chatMsg == null) {
			return result;
		}
		SQLiteDatabase db = this.getCurrentUserDataBase();
		if (db == null) {
			return result;
		}
		db.beginTransaction();
		try {
			if (!saveConversation(db, chatMsg)) {
				return false;
			}
			
			db.setTransactionSuccessful();
			result = true;
		}
		catch (Exception e) {
			Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
		}
		finally {
			db.endTransaction();
			db.close();
		}
		
		return result;
	}
	
	/**
	 * Writes chatMsg as its category's conversation row only when it is newer than the stored one.
	 * Example: stored timestamp 100 and incoming 150 give ContainAndNeedUpdate, so the old row is
	 * deleted and the new one inserted. Incoming 100 or 90 gives Contain, and the method returns
	 * true without writing. The delete-then-insert is needed because cateId is that table's
	 * primary key, so a plain insert over an existing row would fail.
	 */
	public synchronized boolean saveConversation(SQLiteDatabase db, IMMessage chatMsg) {
		boolean result = false;
		if(db == null || chatMsg == null) {
			return result;
		}
		
		// Set before the work so the Contain case reports success even though nothing is written;
		// only an exception turns it back to false.
		result = true;
		
		try {
			
			String itemID = chatMsg.getCateId();
			ContainRecordState containRecordState = this.IsContainConversationRecord(db, itemID, chatMsg.getTimestamp());
			switch(containRecordState)
			{
				case ContainAndNeedUpdate:
					db.execSQL("DELETE FROM " + TABLE_MESSAGE_ITEM_NAME + " WHERE cateId = ?", new Object[] {itemID});
					break;
				case NotContain:
					break;
				default:
					return result;
			}
			
			// Values are bound in the column order of getConversationInsertSQL; isReaded is stored
			// as 1 or 0.
			db.execSQL(getConversationInsertSQL(), 
					new Object[] {chatMsg.getMsgId(), chatMsg.getTitle(), chatMsg.getContent(), chatMsg.getSendTime(), chatMsg.getTimestamp(), chatMsg.getCateId(), chatMsg.getCateName(), chatMsg.getParentCateId(), chatMsg.getParentCateName(), chatMsg.getType(), (chatMsg.isReaded() ? 1 : 0)});
		}
		catch (Exception e) {
			Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
			result = false;
		}
		
		return result;
	}

	/**
	 * Classifies the stored row for recordId by comparing its timestamp column with currSendTime,
	 * which saveConversation passes as the message timestamp. Only NotContain, Contain and
	 * ContainAndNeedUpdate come out of here. A null db gives NotContain, and a query failure gives
	 * whatever state was reached before the exception.
	 */
	public synchronized ContainRecordState IsContainConversationRecord(SQLiteDatabase db, String recordId,  long currSendTime) {
		ContainRecordState containRecordState = ContainRecordState.NotContain;
		if (db == null) {
			Log.d(TAG, "IsContainMessageRecord:isContain->" + containRecordState.toString());
			return containRecordState;
		}
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select cateId,timestamp from " + TABLE_MESSAGE_ITEM_NAME + " where cateId=? ", new String[] {recordId});
			containRecordState = (cursor != null && cursor.getCount() > 0) ? ContainRecordState.Contain : ContainRecordState.NotContain;
			if(containRecordState== ContainRecordState.Contain)
			{
				// cateId is the primary key, so at most one row matches and only the first is
				// read.
				cursor.moveToFirst();
				long sendTime = cursor.getLong(cursor.getColumnIndex("timestamp"));
				// Equal timestamps stay Contain, so saving the same message again does not rewrite
				// the row.
				if (sendTime < currSendTime) {
					containRecordState = ContainRecordState.ContainAndNeedUpdate;
				}
			}
		}
		catch(Exception e) {
			Log.e(TAG, "IsContainMessageRecord Exception", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		Log.d(TAG, "IsContainMessageRecord:isContain->" + containRecordState.toString());
		return containRecordState;
	}
	
	/**
	 * 检测给定的id是否存在
	 */
	public synchronized boolean IsContainRecord(SQLiteDatabase db, String recordId) {
		boolean result = false;
		if (db == null) {
			return result;
		}
		
		Cursor cursor = null;
		try {
			// Looks in the conversation table, not the message table; deleteConversation relies on
			// this to skip ids that have no conversation row.
			cursor = db.rawQuery("select cateId from " + TABLE_MESSAGE_ITEM_NAME + " where cateId=?", new String[] {recordId});
			result = (cursor != null && cursor.getCount() > 0);
		}
		catch(Exception e) {
			Log.e(TAG, "IsContainMessageRecord Exception", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * recordId is compared against the type column with !=, so this reports whether the message
	 * table holds any row of a different type. deleteChatConversation calls it with "1" to see
	 * whether there is anything to delete.
	 */
	public synchronized boolean IsChatContainRecord(SQLiteDatabase db, String recordId) {
		boolean result = false;
		if (db == null) {
			return result;
		}
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select cateId from " + TABLE_MESSAGE_NAME + " where type!=?", new String[] {recordId});
			result = (cursor != null && cursor.getCount() > 0);
		}
		catch(Exception e) {
			Log.e(TAG, "IsContainMessageRecord Exception", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	/**
	 * Builds an 11-placeholder insert whose column order saveConversation's argument array must
	 * follow exactly.
	 */
	private String getConversationInsertSQL() {
		StringBuffer buff = new StringBuffer();
		buff.append("INSERT INTO ").append(TABLE_MESSAGE_ITEM_NAME).append("(msgId,title,content,sendTime,timestamp,cateId,cateName,parentCateId,parentCateName,type,isReaded) ")
			.append("VALUES (?,?,?,?,?,?,?,?,?,?,?)");
		return buff.toString();
	}
	
	/**
	 * 12 placeholders; isReaded comes before type here, unlike the conversation insert, and
	 * saveCollectSQL binds its values in this order.
	 */
	private String getCollectInsertSQL() {
		StringBuffer buff = new StringBuffer();
		buff.append("INSERT INTO ").append(TABLE_COLLECT_NAME).append("(msgId,title,content,sendTime,timestamp,cateId,cateName,parentCateId,parentCateName,isReaded,type,adlink) ")
			.append("VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
		return buff.toString();
	}	
	
	private String getCollectDeleteSQL() {
		StringBuffer buff = new StringBuffer();
		buff.append("DELETE FROM ").append(TABLE_COLLECT_NAME).append(" where msgId = ? ");
		return buff.toString();
	}
	
	/**
	 * The column list omits type; because cateId is the primary key, inserting an existing cateId
	 * replaces that row.
	 */
	private String getConversationInsertOrReplaceSQL() {
		StringBuffer buff = new StringBuffer();
		buff.append("INSERT OR REPLACE INTO ").append(TABLE_MESSAGE_ITEM_NAME).append("(msgId,title,content,sendTime,timestamp,cateId,cateName,parentCateId,parentCateName,isReaded) ")
			.append("VALUES (?,?,?,?,?,?,?,?,?,?)");
		return buff.toString();
	}
	
	/**
	 * cateId is both the WHERE key and the last placeholder, so updateConversation binds it last;
	 * the cateId itself is never changed.
	 */
	private String getConversationUpdateSQL() {
		StringBuffer buff = new StringBuffer();
		buff.append("UPDATE ").append(TABLE_MESSAGE_ITEM_NAME).append(" SET msgId=?,title=?,content=?,sendTime=?,timestamp=?,cateName=?,parentCateId=?,parentCateName=?,isReaded=? where cateId = ? ")
			;
		return buff.toString();
	}
	
	/**
	 * get a list of most recent conversation
	 * @return List<HashMap<StateCategory, IMMessage>>
	 */
	public synchronized List<HashMap<StateCategory, IMMessage>> getRecentConversation() {
		List<HashMap<StateCategory, IMMessage>> list = new ArrayList<HashMap<StateCategory, IMMessage>>();
		Set<String> itemsSet = new HashSet<String>();
		
		SQLiteDatabase db = this.getCurrentUserDataBase();
		Cursor c = null;
		try {
			c = db.rawQuery("select * from T_COBERIM_MESSAGE_ITEM order by timestamp desc", new String[]{});
			while (c.moveToNext()) {
				IMMessage msg = this.mappingToChatMessage(c);
				if (msg == null) {
					continue;
				}
				
				String itemId = msg.getCateId();
				if (itemsSet.contains(itemId)) {
					continue;
				}
				
				itemsSet.add(itemId);
				
				HashMap<StateCategory, IMMessage> data = new HashMap<StateCategory, IMMessage>();
				StateCategory cate = new StateCategory();
				cate.setCateId(msg.getCateId());
				cate.setName(msg.getCateName());
				cate.setParentCateId(msg.getParentCateId());
				cate.setParentCateName(msg.getParentCateName());
				data.put(cate, msg);
				list.add(data);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "getRecentConversation Exception.", e);
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		
		return list;
	}
	
	/**
	 * 返回分析类别
	 * @return List<IMMessage> 返回所有记录
	 */
	public synchronized List<IMMessage> getAnalysisConversation() {
		List<IMMessage> list = new ArrayList<IMMessage>();
		Set<String> itemsSet = new HashSet<String>();
		
		SQLiteDatabase db = this.getCurrentUserDataBase();
		Cursor c = null;
		try {
			c = db.rawQuery("select * from " + MessageDBHandler.TABLE_MESSAGE_NAME + " where type=? order by timestamp desc", new String[]{"1"});
			while (c.moveToNext()) {
				IMMessage msg = this.mappingToChatMessage(c);
				boolean isCollect = false;
				if(msg != null)
				{
					isCollect = c.getInt(c.getColumnIndex("isCollect")) == 1;
					msg.setCollect(isCollect);
				}
				list.add(msg);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "getRecentConversation Exception.", e);
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * 获取收藏消息
	 * @return 收藏的IMMessage列表
	 */
	public synchronized List<IMMessage> getCollectConversation() {
		List<IMMessage> list = new ArrayList<IMMessage>();
		Set<String> itemsSet = new HashSet<String>();
		
		SQLiteDatabase db = this.getCurrentUserDataBase();
		Cursor c = null;
		try {
			c = db.rawQuery("select * from " + MessageDBHandler.TABLE_COLLECT_NAME + " order by timestamp desc", new String[]{});
			while (c.moveToNext()) {
				IMMessage msg = this.mappingToChatMessage(c);
				list.add(msg);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "getRecentConversation Exception.", e);
		}
		finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}	
	
	/**
	 * delete a conversation with the given id
	 * @param itemId
	 */
	public synchronized boolean deleteConversation(String itemId) {
		boolean result = false;
		
		SQLiteDatabase db = this.getCurrentUserDataBase();
		if (db == null) {
			return result;
		}

		try {
			result = deleteConversation(db, itemId);
		} 
		catch (Exception e) {
			Log.e(TAG, "deleteConversation Exception.", e);
		}
		finally {
			db.close();
		}
		
		return result;
	}
	
	/**
	 * Returns false without touching the database when itemId is empty or has no conversation row.
	 * Otherwise it deletes that row and passes the same db and id to clearNewMark on the
	 * MessageDBHandler singleton, so both changes go through the caller's connection.
	 */
	public synchronized boolean deleteConversation(SQLiteDatabase db, String itemId) {
		boolean result = false;
		if (StringUtils.GetInstance(context).IsEmpty(itemId) || !this.IsContainRecord(db, itemId)) {
			return result;
		}

		result = true;
		
		try {
			db.execSQL("DELETE FROM " + TABLE_MESSAGE_ITEM_NAME + " WHERE cateId = ?", new Object[] {itemId});
			MessageDBHandler.getInstance(context).clearNewMark(db, itemId);
		} 
		catch (Exception e) {
			Log.e(TAG, "deleteConversation Exception.", e);
			result = false;
		}
		
		return result;
	}

	public synchronized boolean deleteChatConversation() {
		boolean result = false;
		SQLiteDatabase db = this.getCurrentUserDataBase();
		if (db == null) {
			return result;
		}

		try {
			result = deleteChatConversation(db);
		} 
		catch (Exception e) {
			Log.e(TAG, "deleteConversation Exception.", e);
		}
		finally {
			db.close();
		}
		return result;
	}
	
	/**
	 * Deletes every message-table row whose type is not "1", keeping the type-"1" analysis
	 * messages. It returns false when there is nothing to delete, so false alone does not mean an
	 * error occurred.
	 */
	public synchronized boolean deleteChatConversation(SQLiteDatabase db) {
		boolean result = false;
		if (!this.IsChatContainRecord(db, "1")) {
			return result;
		}
		
		result = true;
		
		try {
			db.execSQL("DELETE FROM " + TABLE_MESSAGE_NAME + " WHERE type != ?", new Object[] {"1"});
		} 
		catch (Exception e) {
			Log.e(TAG, "deleteConversation Exception.", e);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Empties the whole conversation table on the caller's db. Unlike the other methods it is not
	 * synchronized and has no null check, so a null db throws inside the try and yields false.
	 */
	public boolean deleteAllChatConversation(SQLiteDatabase db) {
		boolean result = false;
		
		try {
			db.execSQL("DELETE FROM " + TABLE_MESSAGE_ITEM_NAME, new Object[] {});
			result = true;
		} 
		catch (Exception e) {
			Log.e(TAG, "deleteAllChatConversation Exception.", e);
		}
		
		return result;
	}
	
	/**
	 * Overwrites the conversation row that matches chatMsg's cateId. If no row matches, the UPDATE
	 * affects nothing and the method still returns true; a null chatMsg throws inside the try and
	 * yields false.
	 */
	public synchronized boolean updateConversation(SQLiteDatabase db, IMMessage chatMsg) {
		boolean result = false;
		if (db == null) {
			return result;
		}

		Cursor c = null;
		
		result = true;
		
		try {
			String itemID = chatMsg.getCateId();
			db.execSQL(getConversationUpdateSQL(), 
					new Object[] {chatMsg.getMsgId(), chatMsg.getTitle(), chatMsg.getContent(), chatMsg.getSendTime(), chatMsg.getTimestamp(), chatMsg.getCateName(), chatMsg.getParentCateId(), chatMsg.getParentCateName(), (chatMsg.isReaded() ? 1 : 0), itemID});
		}
		catch (Exception e) {
			Log.e(TAG, "updateConversation Exception.", e);
			result = false;
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the same transaction pattern as saveConversation(IMMessage), around saveCollectSQL.
	 */
	public synchronized boolean saveCollect(IMMessage chatMsg) {
		boolean result = false;
		if(chatMsg == null) {
			return result;
		}
		SQLiteDatabase db = this.getCurrentUserDataBase();
		if (db == null) {
			return result;
		}
		db.beginTransaction();
		try {
			if (!saveCollectSQL(db, chatMsg)) {
				return false;
			}
			
			db.setTransactionSuccessful();
			result = true;
		}
		catch (Exception e) {
			Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
		}
		finally {
			db.endTransaction();
			db.close();
		}
		
		return result;
	}
	
	/**
	 * A plain insert keyed by msgId, so collecting an already collected message makes execSQL fail
	 * on the primary key; that failure is logged and returned as false, and saveCollect then rolls
	 * back.
	 */
	public synchronized boolean saveCollectSQL(SQLiteDatabase db, IMMessage chatMsg) {
		boolean result = false;
		if(db == null || chatMsg == null) {
			return result;
		}
		
		result = true;
		
		try {
			db.execSQL(getCollectInsertSQL(), 
					new Object[] {chatMsg.getMsgId(), chatMsg.getTitle(), chatMsg.getContent(), chatMsg.getSendTime(), chatMsg.getTimestamp(), chatMsg.getCateId(), chatMsg.getCateName(), chatMsg.getParentCateId(), chatMsg.getParentCateName(), (chatMsg.isReaded() ? 1 : 0), chatMsg.getType(), chatMsg.getAdlink()});
		}
		catch (Exception e) {
			Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
			result = false;
		}
		
		return result;
	}	
	
	public synchronized boolean deleteCollect(IMMessage chatMsg) {
		boolean result = false;
		if(chatMsg == null) {
			return result;
		}
		SQLiteDatabase db = this.getCurrentUserDataBase();
		if (db == null) {
			return result;
		}
		db.beginTransaction();
		try {
			if (!deleteCollectSQL(db, chatMsg)) {
				return false;
			}
			
			db.setTransactionSuccessful();
			result = true;
		}
		catch (Exception e) {
			Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
		}
		finally {
			db.endTransaction();
			db.close();
		}
		
		return result;
	}
	
	/**
	 * Removes the collect row with chatMsg's msgId; returns true even if no such row existed.
	 */
	public synchronized boolean deleteCollectSQL(SQLiteDatabase db, IMMessage chatMsg) {
		boolean result = false;
		if(db == null || chatMsg == null) {
			return result;
		}
		
		result = true;
		
		try {
			db.execSQL(getCollectDeleteSQL(), 
					new Object[] {chatMsg.getMsgId()});
		}
		catch (Exception e) {
			Log.e(TAG, "saveMessage(chatMsg) Exception.", e);
			result = false;
		}
		
		return result;
	}	
	

	/**
	 * 获取分析类消息(type为1)的发送时间列表,按时间倒序
	 */
	public synchronized List<String> queryMessage() {
		// Stays null when the database can't be opened or the query throws before the list is
		// created, so callers must handle null as well as an empty list.
		List<String> msgList = null;
		SQLiteDatabase db = this.getCurrentUserDataBase();
		if(db != null){
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select sendTime from "
								+ TABLE_MESSAGE_NAME
								+ " where type = ? order by timestamp DESC",
						new String[] { "1" });
				msgList = new ArrayList<String>();
				while (cursor != null && cursor.moveToNext()) {
					String daystr = "";
					daystr = cursor.getString(cursor
							.getColumnIndex("sendTime"));
					msgList.add(daystr);
				}
			} catch (Exception e) {
				Log.e(TAG, "queryMessage Exception.", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}
		return msgList;

	}

	/**
	 * IsContainConversationRecord produces only the first three values; saveConversation treats
	 * any other value like Contain and writes nothing.
	 */
	public enum ContainRecordState
	{
		NotContain, 
		Contain, 
		ContainAndNeedUpdate, 
		ContainUpdateAndSetTop,
	}

}
