package app.project.database;

import android.database.sqlite.SQLiteDatabase;

import app.project.App;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map.Entry;

/**
 * Fluent builder that collects clauses and renders one SQL statement per terminal call. The
 * insertion-ordered maps keep column order, and so placeholder order, equal to call order.
 */
public class QueryBuilder {

	/**
	 * Used by pkField; written verbatim after the column name in CREATE TABLE.
	 */
	public static final String TYPE_PK = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";

	/**
	 * Tags each field or index. create() builds only indexes whose mode is not MODE_DROP, and
	 * alter() fills MODE_ADD fields with their default value instead of copying them from the old
	 * table.
	 */
	protected static final int MODE_CREATE = 0;
	protected static final int MODE_ADD = 1;
	protected static final int MODE_DROP = 2;

	protected String table;
	protected LinkedList<String> listToGet = new LinkedList<String>();
	protected LinkedHashMap<String, Object> mapToSet = new LinkedHashMap<String, Object>();
	protected StringBuilder joinParts = new StringBuilder();
	protected StringBuilder whereParts = new StringBuilder();
	protected LinkedList<Object> whereParams = new LinkedList<Object>();
	protected LinkedHashMap<String, FieldSpec> fieldMap = new LinkedHashMap<String, FieldSpec>();
	protected LinkedHashMap<String, IndexSpec> indexMap = new LinkedHashMap<String, IndexSpec>();
	protected String orderPart;
	protected Integer limitTo;
	protected boolean isDistinct;

	public QueryBuilder(String table) {
		this.table = table;
	}

	public QueryBuilder get(String... fields) {
		int len = fields.length;
		for(int i = 0; i < len; i++) {
			listToGet.add(fields[i]);
		}
		return this;
	}

	public QueryBuilder set(String key, Object value) {
		mapToSet.put(key, value);
		return this;
	}

	public QueryBuilder joinPart(String part) {
		joinParts.append(" ");
		joinParts.append(part);
		return this;
	}

	/**
	 * Appended verbatim with no separator, so the caller supplies spacing and AND/OR.
	 */
	public QueryBuilder where(String part) {
		whereParts.append(part);
		return this;
	}

	/**
	 * Appends "?" right after the fragment and queues the value, so the fragment must end with its
	 * operator. For example, where("id=", 5) yields "id=?". Values bind in call order.
	 */
	public QueryBuilder where(String part, Object param) {
		whereParts.append(part);
		whereParts.append("?");
		whereParams.add(param);
		return this;
	}

	/**
	 * Stored boxed so that null means no LIMIT clause.
	 */
	public QueryBuilder limit(int limitTo) {
		this.limitTo = limitTo;
		return this;
	}

	/**
	 * Only one ordering is kept; a later orderAsc or orderDesc replaces it.
	 */
	public QueryBuilder orderAsc(String field) {
		orderPart = field + " ASC";
		return this;
	}

	public QueryBuilder orderDesc(String field) {
		orderPart = field + " DESC";
		return this;
	}

	public QueryBuilder distinct() {
		isDistinct = true;
		return this;
	}

	public QueryBuilder field(String name, String type) {
		fieldMap.put(name, new FieldSpec(type));
		return this;
	}

	public QueryBuilder pkField(String name) {
		return field(name, TYPE_PK);
	}

	public QueryBuilder addField(String name, String type, Object defaultValue) {
		fieldMap.put(name, new FieldSpec(type, MODE_ADD, defaultValue));
		return this;
	}

	/**
	 * Single-column index keyed by its column; create() names it "<table>_<name>".
	 */
	public QueryBuilder index(String name) {
		indexMap.put(name, new IndexSpec(new String[]{name}));
		return this;
	}

	public QueryBuilder addIndex(String name) {
		indexMap.put(name, new IndexSpec(new String[]{name}, MODE_ADD));
		return this;
	}

	public QueryBuilder dropIndex(String name) {
		indexMap.put(name, new IndexSpec(null, MODE_DROP));
		return this;
	}

	/**
	 * Executes current selection request on default database.
	 */
	public DbCursor select() {
		return select(App.self.db);
	}

	/**
	 * Executes current selection request on a custom database.
	 */
	public DbCursor select(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder("SELECT ");
		boolean sep = false;
		if(isDistinct) {
			sb.append("DISTINCT ");
		}
		for(String field : listToGet) {
			if(sep) sb.append(",");
			sb.append(field);
			sep = true;
		}
		sb.append(" FROM ");
		sb.append(table);
		sb.append(joinParts);
		// Returns null when there are no where params.
		Object[] params = appendWhereAndLimit(sb, null, 0);
		return DbHelper.query(db, sb.toString(), params);
	}

	/**
	 * Executes current insertion request on default database.
	 */
	public long insert() {
		return insert(App.self.db);
	}

	/**
	 * Executes current insertion request on a custom database.
	 */
	public long insert(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder("INSERT INTO ");
		sb.append(table);
		sb.append(" (");
		int i = 0;
		// One placeholder per set() entry, filled in the same iteration order as the column names.
		Object[] params = new Object[mapToSet.size()];
		StringBuilder sbValues = new StringBuilder();
		for(Iterator<Entry<String, Object>> it = mapToSet.entrySet().iterator();it.hasNext();) {
			Entry<String, Object> entry = it.next();
			if(i > 0) {
				sb.append(",");
				sbValues.append(",");
			}
			sb.append(entry.getKey());
			sbValues.append("?");
			params[i] = entry.getValue();
			i++;
		}
		sb.append(") VALUES (");
		sb.append(sbValues);
		sb.append(")");
		return DbHelper.insert(db, sb.toString(), params);
	}

	/**
	 * Executes current updating request on default database.
	 */
	public void update() {
		update(App.self.db);
	}

	/**
	 * Executes current updating request on a custom database.
	 */
	public void update(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder("UPDATE ");
		sb.append(table);
		sb.append(" SET ");
		int i = 0;
		// SET values come first and WHERE values follow from index i. For example, two set() calls
		// and one where param give 3 slots, with the where param at index 2.
		Object[] params = new Object[mapToSet.size() + whereParams.size()];
		for(Iterator<Entry<String, Object>> it = mapToSet.entrySet().iterator();it.hasNext();) {
			Entry<String, Object> entry = it.next();
			if(i > 0) {
				sb.append(",");
			}
			sb.append(entry.getKey());
			sb.append("=?");
			params[i] = entry.getValue();
			i++;
		}
		params = appendWhereAndLimit(sb, params, i);
		DbHelper.exec(db, sb.toString(), params);
	}

	/**
	 * Executes current deletion request on default database.
	 */
	public void delete() {
		delete(App.self.db);
	}

	/**
	 * Executes current deletion request on a custom database.
	 */
	public void delete(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder("DELETE FROM ");
		sb.append(table);
		// Without where() every row is deleted.
		Object[] params = appendWhereAndLimit(sb, null, 0);
		DbHelper.exec(db, sb.toString(), params);
	}

	/**
	 * Executes current truncation request on default database.
	 */
	public void truncate() {
		truncate(App.self.db);
	}

	/**
	 * Executes current truncation request on a custom database.
	 */
	public void truncate(SQLiteDatabase db) {
		DbHelper.truncateTable(db, table);
	}

	/**
	 * Creates a table and defines fields that were passed earlier.
	 *
	 * @param db database to create table in.
	 */
	public void create(SQLiteDatabase db) {
		// With no fields no table is created, but indexes are still processed.
		if(!fieldMap.isEmpty()) {
			StringBuilder sb = new StringBuilder("CREATE TABLE ");
			sb.append(table);
			sb.append(" (");
			boolean sep = false;
			for(Iterator<Entry<String, FieldSpec>> it = fieldMap.entrySet().iterator();it.hasNext();) {
				Entry<String, FieldSpec> entry = it.next();
				if(sep) sb.append(",");
				sb.append(entry.getKey());
				sb.append(" ");
				sb.append(entry.getValue().type);
				sep = true;
			}
			sb.append(")");
			db.execSQL(sb.toString());
		}
		// sub indexes
		for(Iterator<Entry<String, IndexSpec>> itIndex = indexMap.entrySet().iterator();itIndex.hasNext();) {
			Entry<String, QueryBuilder.IndexSpec> entryIndex = itIndex.next();
			// Indexes in drop mode are skipped here.
			if(entryIndex.getValue().mode != MODE_DROP) {
				StringBuilder sb = new StringBuilder("CREATE INDEX ");
				sb.append(table);
				sb.append("_");
				sb.append(entryIndex.getKey());
				sb.append(" ON ");
				sb.append(table);
				sb.append(" (");
				boolean sep = false;
				for(String indexField : entryIndex.getValue().fieldList) {
					if(sep) sb.append(",");
					sb.append(indexField);
					sep = true;
				}
				sb.append(")");
				db.execSQL(sb.toString());
			}
		}
	}

	/**
	 * Modifies a table and assigns defaultValue to new fields.
	 *
	 * @param db database to alter table in.
	 */
	public void alter(SQLiteDatabase db) {
		// process indexes
		for(Iterator<Entry<String, IndexSpec>> itIndex = indexMap.entrySet().iterator();itIndex.hasNext();) {
			Entry<String, QueryBuilder.IndexSpec> entryIndex = itIndex.next();
			// SQLite keeps index names when a table is renamed, so every index the old table has
			// (all but the added ones) is dropped first; otherwise CREATE INDEX would fail on the
			// existing name.
			if(entryIndex.getValue().mode != MODE_ADD) {
				db.execSQL("DROP INDEX " + table + "_" + entryIndex.getKey());
			}
		}
		// process table
		db.execSQL("ALTER TABLE " + table + " RENAME TO _tmp_" + table);
		create(db);
		int numParams = 0;
		StringBuilder sb = new StringBuilder("INSERT INTO ");
		sb.append(table);
		sb.append("(");
		boolean sep = false;
		for(Iterator<Entry<String, FieldSpec>> it = fieldMap.entrySet().iterator();it.hasNext();) {
			Entry<String, FieldSpec> entry = it.next();
			if(sep) sb.append(",");
			sb.append(entry.getKey());
			// One bound parameter per added field.
			if(entry.getValue().mode == MODE_ADD) {
				numParams++;
			}
			sep = true;
		}
		sb.append(") SELECT ");
		Object[] params = new Object[numParams];
		int i = 0;
		sep = false;
		for(Iterator<Entry<String, FieldSpec>> it = fieldMap.entrySet().iterator();it.hasNext();) {
			Entry<String, FieldSpec> entry = it.next();
			if(sep) {
				sb.append(",");
			}
			FieldSpec spec = entry.getValue();
			if(spec.mode == MODE_ADD) {
				// An added field selects its default as a bound value aliased to its name; other
				// fields copy the same-named old column. For example, field a plus added b give
				// "INSERT INTO t(a,b) SELECT a,? AS b FROM _tmp_t".
				sb.append("? AS ");
				params[i] = spec.defaultValue;
				i++;
			}
			sb.append(entry.getKey());
			sep = true;
		}
		sb.append(" FROM _tmp_");
		sb.append(table);
		DbHelper.exec(db, sb.toString(), params);
		db.execSQL("DROP TABLE _tmp_" + table);
	}

	/**
	 * Appends WHERE, ORDER BY and LIMIT clauses and stores where params starting at index i.
	 */
	protected Object[] appendWhereAndLimit(StringBuilder sb, Object[] params, int i) {
		if(whereParts.length() != 0) {
			sb.append(" WHERE ");
			sb.append(whereParts);
			if(!whereParams.isEmpty()) {
				// A fresh array holds only the where params, so callers passing null must pass i =
				// 0.
				if(params == null) {
					params = new Object[whereParams.size()];
				}
				for(Iterator<Object> it = whereParams.iterator();it.hasNext();) {
					params[i] = it.next();
					i++;
				}
			}
		}
		if(orderPart != null) {
			sb.append(" ORDER BY ");
			sb.append(orderPart);
		}
		if(limitTo != null) {
			sb.append(" LIMIT ");
			sb.append(String.valueOf(limitTo));
		}
		return params;
	}

	/**
	 * Static entry point, e.g. QueryBuilder.table("x").get("a").select().
	 */
	public static QueryBuilder table(String table) {
		return new QueryBuilder(table);
	}

	protected static class IndexSpec {
		public String[] fieldList;
		public int mode;

		public IndexSpec(String[] fieldList) {
			this.fieldList = fieldList;
			this.mode = MODE_CREATE;
		}

		public IndexSpec(String[] fieldList, int mode) {
			this.fieldList = fieldList;
			this.mode = mode;
		}
	}

	protected static class FieldSpec {
		public String type;
		public int mode;
		public Object defaultValue;

		public FieldSpec(String type) {
			this.type = type;
			this.mode = MODE_CREATE;
		}

		public FieldSpec(String type, int mode, Object defaultValue) {
			this.type = type;
			this.mode = mode;
			this.defaultValue = defaultValue;
		}
	}

}
