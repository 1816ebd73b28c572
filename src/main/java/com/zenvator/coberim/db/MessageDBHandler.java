/*
 * Stores and reads messages in the current user's SQLite database, mainly the T_COBERIM_MESSAGE
 * table, and keeps the per-category conversation rows handled by ConversationDBHandler in step
 * with it. Callers reach one shared instance through getInstance, and each public instance method
 * is synchronized on it, so calls through that instance never overlap. Methods that fetch the
 * database themselves close it before returning. Overloads that take an SQLiteDatabase leave it
 * open for the caller, which lets saveMessage and the delete methods run several steps inside one
 * transaction. Rows whose type is "1" are kept apart from all others: they get no conversation
 * entry and have their own counts, searches and delete.
 */
package com.zenvator.coberim.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvator.coberim.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

/**
 * Relies on its superclass for getCurrentUserDataBase, the context field and TABLE_MESSAGE_NAME.
 */
public class MessageDBHandler extends SqliteHandler{
	
	/**
	 * Lazily created shared instance; the context passed on the first getInstance call is the one
	 * it keeps.
	 */
	private static MessageDBHandler handler = null;
	private static final String TAG=MessageDBHandler.class.getSimpleName();
	/**
	 * Outcome of saveMessage: Fail for a null message, a missing database or an error; Ignore when
	 * the msgId is already stored; Suc after a committed insert.
	 */
	public enum ProcessResultType
	{
		None, Ignore, Fail, Suc
	}
	protected MessageDBHandler(Context context)
	{
		super(context);
	}
	
	/**
	 * Creates the instance on first use only; later calls return it unchanged and ignore their
	 * context argument.
	 */
	public static MessageDBHandler getInstance(Context context)
	{
		if(null==handler)
		{
			handler=new MessageDBHandler(context);
		}
		return handler;
	}
	
	/**
	 * Inserts one message and, for every type except "1" (a null type included), refreshes its
	 * category's conversation row in the same transaction, so either both writes land or neither
	 * does. The duplicate check runs inside the transaction before the insert. Returning Ignore
	 * there still passes through the finally block, which ends the transaction uncommitted and
	 * closes the database.
	 */
	public synchronized ProcessResultType saveMessage(IMMessage chatMsg){

		if (null == chatMsg)
		{
			return ProcessResultType.Fail;
		}
		SQLiteDatabase db = getCurrentUserDataBase();
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd hh:mm");  
		Date curDate=new Date(System.currentTimeMillis());
		
		if (null != db) {
			// The transaction opened here is ended in the finally block on every path; only the
			// setTransactionSuccessful call below makes its writes stick.
			db.beginTransaction();
			try {

				if (null != chatMsg) {
					String keyID=chatMsg.getMsgId();
					if(IsContainMessageRecord(db, keyID))
					{
						return ProcessResultType.Ignore;
					}

					// The thirteen arguments follow the column order of getChatMsgInsertSQL;
					// isReaded is stored as 1 or 0, and isCollect always starts at 0.
					db.execSQL(getChatMsgInsertSQL(), new Object[] { 
																	keyID,
																	chatMsg.getTitle(), 
																	chatMsg.getContent(), 
																	chatMsg.getSendTime(),
																	chatMsg.getTimestamp(),
																	chatMsg.getCateId(),
																	chatMsg.getCateName(),
																	chatMsg.getParentCateId(), 
																	chatMsg.getParentCateName(), 
																	(chatMsg.isReaded()?1:0),
																	0,
																	chatMsg.getType(), 
																	chatMsg.getAdlink() });
					
					// Passes the open db so the conversation write joins this transaction; if it
					// throws, the catch below skips the commit and the insert is rolled back as
					// well.
					if(null==chatMsg.getType()||(!chatMsg.getType().equals("1")))
					{
						ConversationDBHandler.getInstance(context).saveConversation(db, chatMsg);
					}
				}
				db.setTransactionSuccessful();
				return ProcessResultType.Suc;
			} catch (Exception e) {
				Log.e(TAG, "saveMessage Exception.", e);
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return ProcessResultType.Fail;
	}

	/**
	 * Reports whether a row with this msgId exists. Any query error is logged and yields false, so
	 * saveMessage then goes on to insert. The db is left open for the caller.
	 */
	private synchronized boolean IsContainMessageRecord(SQLiteDatabase db,String msgId)
	{
		boolean result=false;
		Cursor cursor=null;
		if (null!=db) {
			try {
				cursor=db.rawQuery("select msgId from T_COBERIM_MESSAGE where msgId == ?", new String[]{msgId});
					if (null != cursor&&cursor.getCount()>0) {
						result=true;
					}else{
						result=false;
					}
				
			} catch (Exception e) {
				Log.e(TAG, "IsContainMessageRecord Exception", e);
			}finally{
				if(null!=cursor)
				{
					cursor.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds the insert with 13 placeholders; reordering the columns here needs the same change to
	 * the argument array in saveMessage.
	 */
	private String getChatMsgInsertSQL() {
		StringBuffer buff = new StringBuffer();
		buff.append("INSERT INTO ").append(TABLE_MESSAGE_NAME).append(
				"(msgId, title, content, sendTime, timestamp, cateId, cateName, parentCateId, parentCateName, isReaded,isCollect, type, adlink) ")
				.append("VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
		return buff.toString();
	}
	
	/**
	 * Update with 11 placeholders: the ten column values come first and msgId comes last, in the
	 * where clause.
	 */
	private String getChatMsgUpdateSQL() {
		StringBuffer buff = new StringBuffer();
		buff.append("UPDATE ")
			.append(TABLE_MESSAGE_NAME)
			.append(" set title=?,content=?,sendTime=?,timestamp=?,cateId=?,cateName=?,parentCateId=?,parentCateName=?,type=?,adlink=? where msgId=?");
		return buff.toString();
	}
	
	/**
	 * Two placeholders, the new isCollect value and then msgId, bound in that order by
	 * updateCollect.
	 */
	private String getChatMsgCollectUpdateSQL() {
		StringBuffer buff = new StringBuffer();
		buff.append("UPDATE ")
			.append(TABLE_MESSAGE_NAME)
			.append(" set isCollect=? where msgId=?");
		return buff.toString();
	}

	/**
	 * Counts unread rows (isReaded 0) across all types; returns 0 when the database is missing or
	 * the query fails.
	 */
	public synchronized int queryNewMarkSum() {
		int newMarkNum = 0;

		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT count(msgId) FROM T_COBERIM_MESSAGE where isReaded=?", new String[] { "0" });
				if (null != cursor && cursor.moveToNext()) {
					newMarkNum = cursor.getInt(0);
				}
			} catch (Exception e) {
				Log.e(TAG, "queryNewMarkSum Exception.", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				db.close();
			}
		}
		return newMarkNum;
	}
	
	/**
	 * Counts every row, read or not, with the same fallback to 0.
	 */
	public synchronized int queryTotalSum() {
		int newMarkNum = 0;

		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT count(msgId) FROM T_COBERIM_MESSAGE", new String[] { });
				if (null != cursor && cursor.moveToNext()) {
					newMarkNum = cursor.getInt(0);
				}
			} catch (Exception e) {
				Log.e(TAG, "queryNewMarkSum Exception.", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				db.close();
			}
		}
		return newMarkNum;
	}
	
	/**
	 * Unread rows whose type is not "1". In SQL a NULL type fails both type!=? and type=?, so such
	 * rows appear only in the counts that do not filter on type.
	 */
	public synchronized int queryChatNewMarkSum() {
		int newMarkNum = 0;

		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT count(msgId) FROM T_COBERIM_MESSAGE where isReaded=? and type!=?", new String[] { "0","1" });
				if (null != cursor && cursor.moveToNext()) {
					newMarkNum = cursor.getInt(0);
				}
			} catch (Exception e) {
				Log.e(TAG, "queryNewMarkSum Exception.", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				db.close();
			}
		}
		return newMarkNum;
	}
	
	/**
	 * Unread rows of type "1" only; together with queryChatNewMarkSum this splits queryNewMarkSum,
	 * except for rows with a NULL type.
	 */
	public synchronized int queryAnalysisNewMarkSum() {
		int newMarkNum = 0;

		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT count(msgId) FROM T_COBERIM_MESSAGE where isReaded=? and type=?", new String[] { "0","1" });
				if (null != cursor && cursor.moveToNext()) {
					newMarkNum = cursor.getInt(0);
				}
			} catch (Exception e) {
				Log.e(TAG, "queryNewMarkSum Exception.", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				db.close();
			}
		}
		return newMarkNum;
	}
	
	/**
	 * Unread non-"1" rows of one category; the three bound values line up with isReaded, cateId
	 * and type, in that order.
	 */
	public synchronized int queryNewMarkSum(String cateId) {
		int newMarkNum = 0;

		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT count(msgId) FROM T_COBERIM_MESSAGE where isReaded=? and cateId=? and type!=?", new String[] { "0",cateId,"1" });
				if (null != cursor && cursor.moveToNext()) {
					newMarkNum = cursor.getInt(0);
				}
			} catch (Exception e) {
				Log.e(TAG, "queryNewMarkSum Exception.", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				db.close();
			}
		}
		return newMarkNum;
	}

	/**
	 * Marks a single message read by msgId. An empty id returns before any database is fetched,
	 * and nothing reports the outcome to the caller.
	 */
	public synchronized void minusNewMark(String msgId) {
		Log.v(TAG, "minusNewMark...sender->" + msgId);

		if (StringUtils.GetInstance(context).IsEmpty(msgId)) {
			return;
		}

		SQLiteDatabase db = getCurrentUserDataBase();
		try {
			db.execSQL("update T_COBERIM_MESSAGE set isReaded=1 where msgId = ? ", new String[] { msgId });

		} catch (SQLException e) {
			Log.e(TAG, "minusNewMark SQLException", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Obtains the database, delegates to the overload below and closes the database afterwards;
	 * the value passed as sender is matched against cateId.
	 */
	public synchronized boolean clearNewMark(String sender) {
		SQLiteDatabase db = getCurrentUserDataBase();

		try {
			return clearNewMark(db, sender);

		} catch (SQLException e) {
			Log.e(TAG, "clearNewMark SQLException", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return false;
	}
	
	/**
	 * Same wrapper pattern for clearNewMarkById; the first argument again becomes cateId.
	 */
	public synchronized boolean clearNewMarkById(String sender, String MsgId) {
		SQLiteDatabase db = getCurrentUserDataBase();
		
		try {
			return clearNewMarkById(db, sender, MsgId);
			
		} catch (SQLException e) {
			Log.e(TAG, "clearNewMark SQLException", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return false;
	}

	/**
	 * Marks every non-"1" message of a category read. Returns true once the statement runs, even
	 * if no row changed, and false for a null db or an empty cateId. The db stays open.
	 */
	public synchronized boolean clearNewMark(SQLiteDatabase db, String cateId) {
		Log.v(TAG, "clearNewMark...sender->" + cateId);

		if (null != db) {
			if (StringUtils.GetInstance(context).IsEmpty(cateId)) {
				return false;
			}
			try {
				db.execSQL("update T_COBERIM_MESSAGE set isReaded=1 where cateId = ? and type != ?",
						new String[] { cateId,"1" });
				return true;
			} catch (SQLException e) {
				Log.e(TAG, "clearNewMark SQLException", e);
			}
		}
		return false;
	}
	
	/**
	 * Marks one type-"1" message read, matched by category and msgId together. Only cateId is
	 * checked for emptiness, and the db stays open.
	 */
	public synchronized boolean clearNewMarkById(SQLiteDatabase db, String cateId, String MsgId) {
		Log.v(TAG, "clearNewMark...sender->" + MsgId);
		
		if (null != db) {
			if (StringUtils.GetInstance(context).IsEmpty(cateId)) {
				return false;
			}
			try {
				db.execSQL("update T_COBERIM_MESSAGE set isReaded=1 where cateId = ? and type = ? and msgId=?",
						new String[] { cateId,"1",MsgId });
				return true;
			} catch (SQLException e) {
				Log.e(TAG, "clearNewMark SQLException", e);
			}
		}
		return false;
	}

	/**
	 * Deletes one message matched by both msgId and category, then rebuilds that category's
	 * conversation from its newest remaining non-"1" message, all in one transaction. The
	 * conversation is deleted first so the rebuild starts from nothing. When no such message
	 * remains, the category ends with no conversation row.
	 */
	public synchronized boolean deleteById(String msgId, String itemID) {
		boolean isSucDel = false;
		if (null == msgId||null == itemID) {
			return false;
		}
		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			
			try
			{
				db.beginTransaction();
				
				db.execSQL("DELETE FROM T_COBERIM_MESSAGE where msgId = ? and cateId = ?", new Object[] { msgId, itemID });
				ConversationDBHandler.getInstance(context).deleteConversation(db, itemID);
				IMMessage chatMsg=queryLatestMessage(db, itemID);
				if(null!=chatMsg)
				{
					isSucDel = ConversationDBHandler.getInstance(context).saveConversation(db, chatMsg);
				}else
				{
					isSucDel =true;
				}
				
				// Commits only when the rebuild succeeded or was not needed; a false from
				// saveConversation leaves the transaction uncommitted, so the delete is undone
				// too.
				if(isSucDel) {
					db.setTransactionSuccessful();
				}
			}
			catch(Exception e)
			{
				isSucDel =false;
				Log.e(TAG, "deleteById Exception", e);
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
			
		}
		return isSucDel;
	}
	
	/**
	 * Returns the non-"1" message of a category with the largest timestamp, or null when there is
	 * none or the query fails. It runs on the caller's db, so inside deleteById it already treats
	 * the row just deleted as gone.
	 */
	public synchronized IMMessage queryLatestMessage(SQLiteDatabase db,String itemID) {

		if (null != db) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(
						"select * from T_COBERIM_MESSAGE where cateId=? and type!=? order by timestamp desc", new String[] {itemID, "1"});
				if (cursor!=null && cursor.moveToNext()) {
					return mappingToChatMessage(cursor);
				}
			} catch (Exception e) {
				Log.e(TAG, "queryLatestMessage Exception.", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * Substring search over title, content and cateName, newest first. Returns null, not an empty
	 * list, when nothing matches or the database is missing. If an error occurs mid-loop, the rows
	 * read so far are returned.
	 */
	public synchronized List<IMMessage> searchMessage(String keyboard) {
		SQLiteDatabase db = getCurrentUserDataBase();
		List<IMMessage> msgList = null;
		if (null != db) 
		{
			try {
				Cursor cursor = null;
				// The keyword is wrapped in % on both sides and not escaped, so a % or _ inside it
				// acts as a wildcard; for example "abc" becomes "%abc%".
				keyboard="%"+keyboard+"%";
				String sql="select * from T_COBERIM_MESSAGE where title like ? or content like ? or cateName like ? order by timestamp desc";
				cursor = db.rawQuery(sql,new String[]{keyboard,keyboard,keyboard});
				if (null != cursor&&cursor.getCount()>0) {
					msgList = new ArrayList<IMMessage>();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						IMMessage msg = mappingToChatMessage(cursor);
						msgList.add(msg);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.close();
			}
		}
		return msgList;
	}
	
	/**
	 * Same search limited to non-"1" rows. Each hit comes back as a one-entry map whose key is a
	 * StateCategory built from the row's own category fields and whose value is the message,
	 * flagged with setMessageType(false). The list is never null; it is empty when nothing
	 * matches.
	 */
	public synchronized List<HashMap<StateCategory, IMMessage>> searchChatMessage(String keyboard) {
		SQLiteDatabase db = getCurrentUserDataBase();
		List<HashMap<StateCategory, IMMessage>> list = new ArrayList<HashMap<StateCategory, IMMessage>>();
		if (null != db) {
			try {
				keyboard="%"+keyboard+"%";
				String sql="select * from T_COBERIM_MESSAGE where type!=? and (title like ? or content like ? or cateName like ?) order by timestamp desc";
				Cursor cursor = db.rawQuery(sql,new String[]{"1",keyboard,keyboard,keyboard});
				if (null != cursor && cursor.getCount() > 0) 
				{
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						IMMessage msg = mappingToChatMessage(cursor);
						msg.setMessageType(false);

						HashMap<StateCategory, IMMessage> data = new HashMap<StateCategory, IMMessage>();

						StateCategory cate = new StateCategory();
						cate.setCateId(msg.getCateId());
						cate.setName(msg.getCateName());
						cate.setParentCateId(msg.getParentCateId());
						cate.setParentCateName(msg.getParentCateName());
						
						data.put(cate, msg);
						list.add(data);
						cursor.moveToNext();
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
		return list;
	}
	
	/**
	 * Mirror of searchChatMessage over T_COBERIM_MESSAGE_ITEM; hits are flagged with
	 * setMessageType(true), which lets callers tell the two sources apart.
	 */
	public synchronized List<HashMap<StateCategory, IMMessage>> searchCateMessage(String keyboard) {
		SQLiteDatabase db = getCurrentUserDataBase();
		List<HashMap<StateCategory, IMMessage>> list = new ArrayList<HashMap<StateCategory, IMMessage>>();
		if (null != db) {
			try {
				keyboard="%"+keyboard+"%";
				String sql="select * from T_COBERIM_MESSAGE_ITEM where type!=? and (title like ? or content like ? or cateName like ?) order by timestamp desc";
				Cursor cursor = db.rawQuery(sql,new String[]{"1",keyboard,keyboard,keyboard});
				if (null != cursor && cursor.getCount() > 0) 
				{
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						IMMessage msg = mappingToChatMessage(cursor);
						msg.setMessageType(true);
						
						HashMap<StateCategory, IMMessage> data = new HashMap<StateCategory, IMMessage>();
						
						StateCategory cate = new StateCategory();
						cate.setCateId(msg.getCateId());
						cate.setName(msg.getCateName());
						cate.setParentCateId(msg.getParentCateId());
						cate.setParentCateName(msg.getParentCateName());
						
						data.put(cate, msg);
						list.add(data);
						cursor.moveToNext();
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
		return list;
	}
	
	/**
	 * Searches type-"1" rows only and also fills the collect flag from isCollect, true only for 1,
	 * which the mapper does not read. Returns null when nothing matches.
	 */
	public synchronized List<IMMessage> searchAnalysisMessage(String keyboard) {
		SQLiteDatabase db = getCurrentUserDataBase();
		List<IMMessage> msgList = null;
		if (null != db) {
			try {
				Cursor cursor = null;
				keyboard="%"+keyboard+"%";
				String sql="select * from T_COBERIM_MESSAGE where type=? and (title like ? or content like ? or cateName like ?) order by timestamp desc";
				cursor = db.rawQuery(sql,new String[]{"1",keyboard,keyboard,keyboard});
				if (null != cursor && cursor.getCount() > 0) {
					msgList = new ArrayList<IMMessage>();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						IMMessage msg = mappingToChatMessage(cursor);
						
						if(msg!=null){
							msg.setCollect(cursor.getInt(cursor.getColumnIndex("isCollect"))==1?true:false);
						}
						msgList.add(msg);
						cursor.moveToNext();
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
		return msgList;
	}
	
	/**
	 * Searches T_COLLECT_MESSAGE with the same wildcard rule; the collect flag is left as the
	 * mapper sets it and is not read from a column.
	 */
	public synchronized List<IMMessage> searchCollectMessage(String keyboard) {
		SQLiteDatabase db = getCurrentUserDataBase();
		List<IMMessage> msgList = null;
		if (null != db) {
			try {
				Cursor cursor = null;
				keyboard="%"+keyboard+"%";
				String sql="select * from T_COLLECT_MESSAGE where title like ? or content like ? or cateName like ? order by timestamp desc";
				cursor = db.rawQuery(sql,new String[]{keyboard,keyboard,keyboard});
				if (null != cursor && cursor.getCount() > 0) {
					msgList = new ArrayList<IMMessage>();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						IMMessage msg = mappingToChatMessage(cursor);
						msgList.add(msg);
						cursor.moveToNext();
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
		return msgList;
	}

	/**
	 * Copies the current cursor row into a new IMMessage, looking up each column by name, so the
	 * queries that call it use select * to supply all twelve columns read here. isReaded maps to
	 * true only when it equals 1. isCollect is not read here, so callers that need it set it
	 * themselves.
	 */
	public synchronized IMMessage mappingToChatMessage(Cursor cursor) {
		if (null == cursor) {
			return null;
		}

		IMMessage chatMsg = new IMMessage();
		chatMsg.setMsgId(cursor.getString(cursor.getColumnIndex("msgId")));
		chatMsg.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		chatMsg.setContent(cursor.getString(cursor.getColumnIndex("content")));
		chatMsg.setSendTime(cursor.getString(cursor.getColumnIndex("sendTime")));
		chatMsg.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
		chatMsg.setCateId(cursor.getString(cursor.getColumnIndex("cateId")));
		chatMsg.setCateName(cursor.getString(cursor.getColumnIndex("cateName")));
		chatMsg.setParentCateId(cursor.getString(cursor.getColumnIndex("parentCateId")));
		chatMsg.setParentCateName(cursor.getString(cursor.getColumnIndex("parentCateName")));
		chatMsg.setReaded(cursor.getInt(cursor.getColumnIndex("isReaded"))==1?true:false);
		chatMsg.setType(cursor.getString(cursor.getColumnIndex("type")));
		chatMsg.setAdlink(cursor.getString(cursor.getColumnIndex("adlink")));
		
		return chatMsg;
	}
	
	/**
	 * Marks every non-"1" message of the category itemID read through clearNewMark.
	 */
	public synchronized void batchReadMessage(String itemID) 
	{
		clearNewMark(itemID);
	}
	
	/**
	 * 查询某个集客分类下的消息
	 * @param cateId（集客分类ID）
	 * @param pageNow（当前页，第一页为1，以后递增）
	 * @return List<IMMessage>（消息集合）
	 */
	public synchronized List<IMMessage> queryMessage(String cateId,boolean isParentCategory,int pageNow){
		
		List<IMMessage> msgList = null;
		
		SQLiteDatabase db = getCurrentUserDataBase();
		if(null!=db){

			Cursor cursor = null;
			
			try {
				
				// Filters by parentCateId when the id names a parent category and by cateId
				// otherwise; both branches exclude type "1".
				if(isParentCategory)
				{
					// Pages hold 20 rows: LIMIT offset,count with offset (pageNow-1)*20, so
					// pageNow 1 reads rows 1 to 20 and pageNow 3 skips 40 rows to read rows 41 to
					// 60, newest first.
					cursor = db.rawQuery("select * from T_COBERIM_MESSAGE where parentCateId = ? and type != ? order by timestamp DESC LIMIT ?,?", new String[]{cateId,"1",String.valueOf((pageNow-1)*20),String.valueOf(20)});
				}else
				{
					cursor = db.rawQuery("select * from T_COBERIM_MESSAGE where cateId = ? and type != ? order by timestamp DESC LIMIT ?,?", new String[]{cateId,"1",String.valueOf((pageNow-1)*20),String.valueOf(20)});
				}
				// The list is created only after the query returns. Null therefore means no
				// database or an error before this point, while an empty list means the page has
				// no rows.
				msgList = new ArrayList<IMMessage>();
			
				while (null != cursor && cursor.moveToNext()) {
					IMMessage chatMsg = mappingToChatMessage(cursor);
					
					chatMsg.setCollect(cursor.getInt(cursor.getColumnIndex("isCollect"))==1?true:false);
					
					if (null != chatMsg ) {
						msgList.add(chatMsg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "queryMessage Exception.", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				db.close();
			}
			
		}
		return msgList;
	}
	
	/**
	 * 查询全部分类下的消息
	 * @param pageNow（当前页，第一页为1，以后递增）
	 * @return List<IMMessage>（消息集合）
	 */
	public synchronized List<IMMessage> queryMessage(String sendtime,int pageNow){
		
		List<IMMessage> msgList = null;
		
		SQLiteDatabase db = getCurrentUserDataBase();
		if(null!=db){
			
			Cursor cursor = null;
			
			try {
					// sendTime is matched as a prefix, the argument followed by %, so a value that
					// is the leading part of stored sendTime strings selects all of them; a null
					// argument becomes the literal text null%.
					cursor = db.rawQuery("select * from T_COBERIM_MESSAGE where sendTime like ? and type != ? order by timestamp DESC LIMIT ?,?", new String[]{sendtime+"%","1",String.valueOf((pageNow-1)*20),String.valueOf(20)});
				
				msgList = new ArrayList<IMMessage>();
				
				while (null != cursor && cursor.moveToNext()) {
					IMMessage chatMsg = mappingToChatMessage(cursor);
					
					chatMsg.setCollect(cursor.getInt(cursor.getColumnIndex("isCollect"))==1?true:false);
					
					if (null != chatMsg ) {
						msgList.add(chatMsg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "queryMessage Exception.", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				db.close();
			}
			
		}
		return msgList;
	}
	
	/**
	 * Combines the sendTime prefix filter with a single cateId, using the same 20-row paging and
	 * the same null-versus-empty result rule as queryMessage.
	 */
	public synchronized List<IMMessage> queryMyMessage(String sendtime,String cateId,int pageNow){
		
		List<IMMessage> msgList = null;
		
		SQLiteDatabase db = getCurrentUserDataBase();
		if(null!=db){
			
			Cursor cursor = null;
			
			try {
					cursor = db.rawQuery("select * from T_COBERIM_MESSAGE where sendTime like ? and type != ? and cateId=? order by timestamp DESC LIMIT ?,?", new String[]{sendtime+"%","1",cateId,String.valueOf((pageNow-1)*20),String.valueOf(20)});
				
				msgList = new ArrayList<IMMessage>();
				
				while (null != cursor && cursor.moveToNext()) {
					IMMessage chatMsg = mappingToChatMessage(cursor);
					
					chatMsg.setCollect(cursor.getInt(cursor.getColumnIndex("isCollect"))==1?true:false);
					
					if (null != chatMsg ) {
						msgList.add(chatMsg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "queryMessage Exception.", e);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
				db.close();
			}
			
		}
		return msgList;
	}

	/**
	 * Removes every message of one category together with its conversation row; a failure in
	 * either step rolls back both and returns false. A null itemID returns false without touching
	 * the database.
	 */
	public synchronized boolean deleteAllMessageForCateId(String itemID) {
		boolean result = false;
		if (null == itemID) {
			return result;
		}
		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			
			try
			{
				db.beginTransaction();
				
				db.execSQL("DELETE FROM T_COBERIM_MESSAGE where cateId = ?", new Object[] { itemID });
				ConversationDBHandler.getInstance(context).deleteConversation(db, itemID);
				result=true;
				
				db.setTransactionSuccessful();
			}
			catch(Exception e)
			{
				result=false;
				Log.e(TAG, "deleteAllMessageForCateId Exception", e);
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}
	
	/**
	 * Clears the whole T_COBERIM_MESSAGE_ITEM table and the chat conversations in one transaction;
	 * T_COBERIM_MESSAGE is left as it is.
	 */
	public synchronized boolean deleteAllMessage() {
		boolean isSucDel = false;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			
			try
			{
				db.beginTransaction();
				
				db.execSQL("DELETE FROM T_COBERIM_MESSAGE_ITEM");
				ConversationDBHandler.getInstance(context).deleteChatConversation(db);
				
				isSucDel =true;
				db.setTransactionSuccessful();
			}
			catch(Exception e)
			{
				isSucDel =false;
				Log.e(TAG, "deleteAllMessageForCateId Exception", e);
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
		}
		return isSucDel;
	}
	
	/**
	 * Deletes all type-"1" rows from T_COBERIM_MESSAGE. No conversation is touched, since
	 * saveMessage never creates one for that type.
	 */
	public synchronized boolean deleteAllAnalysisMessage() {
		boolean isSucDel = false;
		SQLiteDatabase db = getCurrentUserDataBase();
		if (null != db) {
			
			try
			{
				db.beginTransaction();
				
				db.execSQL("DELETE FROM T_COBERIM_MESSAGE WHERE type = ?", new Object[] { "1" });
				
				isSucDel =true;
				db.setTransactionSuccessful();
			}
			catch(Exception e)
			{
				isSucDel =false;
				Log.e(TAG, "deleteAllMessageForCateId Exception", e);
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
		}
		return isSucDel;
	}
	
	/**
	 * Writes iscollect into the isCollect column of the row with the message's msgId, on the
	 * caller's db, which stays open. Returns true whenever the statement runs, even if no row
	 * matched. Returns false on a null db or on an error such as a null chatMsg.
	 */
	public synchronized boolean updateCollect(SQLiteDatabase db, IMMessage chatMsg,String iscollect) {

		boolean result = true;
		if (null != db) {
			Cursor cursor = null;
			try {
				String itemID = chatMsg.getMsgId();
				db.execSQL(getChatMsgCollectUpdateSQL(), new Object[] {iscollect,itemID});
			} catch (Exception e) {
				Log.e(TAG, "updateConversation Exception.", e);
				result = false;
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}

			return result;
		}
		return false;
	}
}
