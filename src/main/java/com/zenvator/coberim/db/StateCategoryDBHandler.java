/*
 * Stores and reads category rows in the current user's SQLite database through one shared
 * instance. Each public method gets the database from getCurrentUserDataBase, runs its query or
 * statement, and closes the cursor and the database in its finally block. Reads turn rows into
 * StateCategory objects with mappingToStateCategory and filter them by the applyStatus values
 * ApplyStatus.OK or ApplyStatus.Applied. saveProduct first calls isContainRecord on the same open
 * database, then chooses between insert and update. Failures are printed and give an empty result
 * or false rather than an exception.
 */
package com.zenvator.coberim.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvator.coberim.bean.ApplyStatus;

import java.util.ArrayList;
import java.util.List;

import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.StringUtil;

public class StateCategoryDBHandler extends SqliteHandler  {
	private static StateCategoryDBHandler handler = null;
	private static final String TAG = StateCategoryDBHandler.class.getSimpleName();
	
	protected StateCategoryDBHandler(Context context) {
		super(context);
	}
	
	/**
	 * Creates the shared instance lazily with the first Context passed in; later calls return that
	 * same instance and ignore their argument.
	 */
	public static StateCategoryDBHandler getInstance(Context context) {
		if (handler == null) {
			handler = new StateCategoryDBHandler(context);
		}
		return handler;
	}
	
	/**
	 * Returns the rows whose applyStatus equals ApplyStatus.OK, in the order the query yields
	 * them; a missing database, no rows or a query error all give an empty list, never null.
	 */
	public List<StateCategory> getOrderedProductList() {
		List<StateCategory> cateList = new ArrayList<StateCategory>();
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from T_COBERIM_CATEGORY where applyStatus=?", 
						new String[]{String.valueOf(ApplyStatus.OK.GetValue())});
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						StateCategory cate = mappingToStateCategory(cursor);
						if (cate != null) {
							cateList.add(cate);
						}
						cursor.moveToNext();
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.close();
			}
		}
		return cateList;
	}
	
	/**
	 * Updates the row when cateId already exists, otherwise inserts it, and then returns true. A
	 * null category writes nothing. An empty cateId always takes the insert branch, because
	 * isContainRecord reports false for it.
	 */
	public boolean saveProduct(StateCategory cate) {
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			try {
				if (cate != null) {
					// isContainRecord uses this same open db and leaves it open, which the execSQL
					// calls below need; only the finally block closes it.
					if (isContainRecord(db, cate.getCateId())) {
						// cateId is bound last because it fills the WHERE placeholder after the
						// four SET values.
						db.execSQL(getProductUpdateSQL(), new Object[]{cate.getName(), 
								cate.getParentCateId(), cate.getParentCateName(),
								cate.getApplyStatus(),
								cate.getCateId()});
					} else {
						db.execSQL(getProductInsertSQL(), new Object[]{cate.getCateId(),
								cate.getName(), cate.getParentCateId(), cate.getParentCateName(),
								cate.getApplyStatus()});
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
		return false;
	}

	public String getProductInsertSQL() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("INSERT INTO ").append(TABLE_STATE_CATEGORY_NAME)
			.append("(cateId, cateName, parentCateId, parentCateName, applyStatus) ")
			.append("VALUES (?,?,?,?,?)");
		return buffer.toString();
	}
	
	public String getProductUpdateSQL() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("UPDATE ").append(TABLE_STATE_CATEGORY_NAME)
			.append(" set cateName=?, parentCateId=?, parentCateName=?, applyStatus=? where cateId=?");
		return buffer.toString();
	}
	
	/**
	 * Reports whether a row with this cateId exists. The caller owns db, so the cursor is closed
	 * here but the database is not. A null db, an empty id or a query error all give false.
	 */
	public boolean isContainRecord(SQLiteDatabase db, String recordId) {
		if (db == null || StringUtil.IsEmpty(recordId)) {
			return false;
		}
		boolean result = true;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select cateId from T_COBERIM_CATEGORY where cateId=?", 
					new String[]{recordId});
			if (cursor == null || cursor.getCount() <= 0) {
				result = false;
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Joins the cateId of every row, whatever its applyStatus, into one comma-separated string.
	 * For example, rows with cateIds "a" and "b" build "a,b,", which becomes "a,b" once the
	 * trailing comma is removed. With no rows the result is the empty string.
	 */
	public String getOrderedAndAppliedProductIds() {
		StringBuffer buffer = new StringBuffer();
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select cateId from T_COBERIM_CATEGORY", new String[]{});
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String cateId = cursor.getString(0);
						if (cateId != null) {
							buffer.append(cateId).append(",");
						}
						cursor.moveToNext();
					}
					buffer.deleteCharAt(buffer.length() - 1);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}
		return buffer.toString();
	}

	/**
	 * Works like getOrderedProductList but keeps the rows whose applyStatus equals
	 * ApplyStatus.Applied.
	 */
	public List<StateCategory> getApplyOrderProductList() {
		List<StateCategory> cateList = new ArrayList<StateCategory>();
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from T_COBERIM_CATEGORY where applyStatus=?", 
						new String[]{String.valueOf(ApplyStatus.Applied.GetValue())});
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						StateCategory cate = mappingToStateCategory(cursor);
						if (cate != null) {
							cateList.add(cate);
						}
						cursor.moveToNext();
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.close();
			}
		}
		return cateList;
	}

	/**
	 * Deletes only the rows with ApplyStatus.OK, leaving Applied rows in place, and returns true
	 * once the statement runs.
	 */
	public boolean resetAllOrderedProducts() {
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			try {
				db.execSQL("DELETE FROM T_COBERIM_CATEGORY where applyStatus=" + ApplyStatus.OK.GetValue());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
		return false;
	}

	/**
	 * Empties the whole category table, regardless of applyStatus.
	 */
	public boolean resetAllProducts() {
		SQLiteDatabase db = getCurrentUserDataBase();
		if (db != null) {
			try {
				db.execSQL("DELETE FROM T_COBERIM_CATEGORY");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
		return false;
	}
	
	/**
	 * Looks up each column by name, so the cursor must come from a select * over the category
	 * table; a null cursor gives null.
	 */
	private StateCategory mappingToStateCategory(Cursor cursor) {
		StateCategory cate = null;
		if (cursor != null) {
			cate = new StateCategory();
			cate.setCateId(cursor.getString(cursor.getColumnIndex("cateId")));
			cate.setName(cursor.getString(cursor.getColumnIndex("cateName")));
			cate.setParentCateId(cursor.getString(cursor.getColumnIndex("parentCateId")));
			cate.setParentCateName(cursor.getString(cursor.getColumnIndex("parentCateName")));
			cate.setApplyStatus(cursor.getInt(cursor.getColumnIndex("applyStatus")));
		}
		return cate;
	}
}
