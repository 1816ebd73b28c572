/*
 * Stand-in for afinal's FinalDb (not served by any registry): stores plain objects in the app's
 * SQLite database "afinal.db", one table a class (@Table's name, else the class name with '.' as
 * '_'), one column a non-static field, keyed by the @Id field (else a field named id or _id).
 * Values go in as parameters; the where, order and limit clauses are the callers' own SQL.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

public class FinalDb {
	private static FinalDb instance;

	private final SQLiteDatabase db;
	private final Set<Class<?>> created = new HashSet<Class<?>>();

	private FinalDb(Context context) {
		db = context.getApplicationContext().openOrCreateDatabase("afinal.db", Context.MODE_PRIVATE, null);
	}

	public static synchronized FinalDb create(Context context) {
		if (instance == null || !instance.db.isOpen()) {
			instance = new FinalDb(context);
		}
		return instance;
	}

	public synchronized void save(Object entity) {
		// Every field, the id included, goes into the insert here, so an int id keeps its field
		// value (0 when unset) and a second such save clashes on the primary key; afinal leaves an
		// integer id out and lets SQLite number the row.
		db.insert(table(entity.getClass()), null, values(entity));
	}

	public synchronized void update(Object entity) {
		Field id = idField(entity.getClass());
		db.update(table(entity.getClass()), values(entity), id.getName() + "=?", new String[] { String.valueOf(get(id, entity)) });
	}

	public synchronized void delete(Object entity) {
		Field id = idField(entity.getClass());
		db.delete(table(entity.getClass()), id.getName() + "=?", new String[] { String.valueOf(get(id, entity)) });
	}

	public synchronized <T> T findById(Object id, Class<T> clazz) {
		List<T> list = query(clazz, idField(clazz).getName() + "=?", new String[] { String.valueOf(id) }, null, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized <T> List<T> findAll(Class<T> clazz) {
		return query(clazz, null, null, null, null);
	}

	public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		return query(clazz, where, null, null, null);
	}

	public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy, String limit) {
		return query(clazz, where, null, orderBy, limit);
	}

	private <T> List<T> query(Class<T> clazz, String where, String[] args, String orderBy, String limit) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(table(clazz), null, where, args, null, null, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				T entity = clazz.newInstance();
				for (Field f : fields(clazz)) {
					int i = cursor.getColumnIndex(f.getName());
					if (i < 0 || cursor.isNull(i)) {
						continue;
					}
					// Only String, int, long and boolean fields are read back in this stub, and
					// fields of any other type keep their defaults; afinal also fills float,
					// double and date fields.
					Class<?> t = f.getType();
					if (t == String.class) {
						f.set(entity, cursor.getString(i));
					} else if (t == int.class || t == Integer.class) {
						f.set(entity, cursor.getInt(i));
					} else if (t == long.class || t == Long.class) {
						f.set(entity, cursor.getLong(i));
					} else if (t == boolean.class || t == Boolean.class) {
						f.set(entity, cursor.getInt(i) != 0);
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private String table(Class<?> clazz) {
		Table t = clazz.getAnnotation(Table.class);
		String name = t != null ? t.name() : clazz.getName().replace('.', '_');
		if (created.add(clazz)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
			Field id = idField(clazz);
			for (Field f : fields(clazz)) {
				Class<?> type = f.getType();
				sql.append(f.getName()).append(type == String.class ? " TEXT" : " INTEGER");
				sql.append(f.equals(id) ? " PRIMARY KEY," : ",");
			}
			sql.setCharAt(sql.length() - 1, ')');
			db.execSQL(sql.toString());
		}
		return name;
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static Field idField(Class<?> clazz) {
		for (Field f : fields(clazz)) {
			if (f.isAnnotationPresent(Id.class) || f.getName().equals("id") || f.getName().equals("_id")) {
				return f;
			}
		}
		throw new IllegalArgumentException(clazz.getName() + " has no id field");
	}

	private static ContentValues values(Object entity) {
		ContentValues values = new ContentValues();
		for (Field f : fields(entity.getClass())) {
			Object v = get(f, entity);
			if (v == null) {
				values.putNull(f.getName());
			} else if (v instanceof Boolean) {
				values.put(f.getName(), (Boolean) v ? 1 : 0);
			} else if (v instanceof Number) {
				values.put(f.getName(), ((Number) v).longValue());
			} else {
				values.put(f.getName(), v.toString());
			}
		}
		return values;
	}

	private static Object get(Field f, Object entity) {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
