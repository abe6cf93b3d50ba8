/*
 * Stand-in for the host middleware's in-memory table: rows with a current position, row states
 * (0 normal, 1 new, 2 modified, 3 deleted), loaded values, bookmarks, filter and sort.
 * Written from the plug-in's calls; not the host's code.
 */
package com.vellelia.yigo.struct.datatable;

import com.vellelia.yigo.common.util.TypeConvertor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DataTable {
	public static final int NORMAL = 0, NEW = 1, MODIFIED = 2, DELETED = 3;
	private static int nextBookmark = 1;

	private static class Row {
		Object[] values;
		Object[] original;
		int state;
		int bookmark;
		int parentBookmark = -1;
	}

	private String key;
	private DataTableMetaData metaData = new DataTableMetaData();
	private final List<Row> rows = new ArrayList<>();
	private List<Row> view = new ArrayList<>();
	private int pos = -1;
	private String filter = "";
	private String sortColumn;
	private boolean sortAscending = true;
	private boolean showDeleted;

	public DataTable() {
	}

	public DataTable(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public DataTableMetaData getMetaData() {
		return metaData;
	}

	public void addColumn(ColumnInfo info) {
		metaData.addColumn(info);
		for (Row r : rows) {
			r.values = java.util.Arrays.copyOf(r.values, metaData.getColumnCount());
			if (r.original != null)
				r.original = java.util.Arrays.copyOf(r.original, metaData.getColumnCount());
		}
	}

	// ---- rows and position ----

	public int size() {
		return view.size();
	}

	public boolean isEmpty() {
		return view.isEmpty();
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public boolean first() {
		pos = 0;
		return !view.isEmpty();
	}

	public boolean last() {
		pos = view.size() - 1;
		return pos >= 0;
	}

	public void beforeFirst() {
		pos = -1;
	}

	public void afterLast() {
		pos = view.size();
	}

	public boolean next() {
		if (pos < view.size())
			pos++;
		return pos < view.size();
	}

	public boolean isFirst() {
		return pos == 0 && !view.isEmpty();
	}

	public boolean isLast() {
		return pos == view.size() - 1 && pos >= 0;
	}

	private Row row(int i) {
		if (i < 0 || i >= view.size())
			throw new IndexOutOfBoundsException("row " + i + " of " + view.size() + (key == null ? "" : " in " + key));
		return view.get(i);
	}

	/** Adds a new row at the end (at the front when positioned before the first row) and makes it current; returns its index. */
	public int insert() {
		return insert(pos < 0 ? 0 : view.size());
	}

	public int insert(int at) {
		Row r = new Row();
		r.values = new Object[metaData.getColumnCount()];
		r.state = NEW;
		r.bookmark = nextBookmark++;
		int rawAt = at >= view.size() ? rows.size() : rows.indexOf(view.get(at));
		rows.add(rawAt, r);
		view.add(Math.min(at, view.size()), r);
		pos = view.indexOf(r);
		return pos;
	}

	public int append() {
		return insert();
	}

	/** Loads a row as stored (state normal); used by the host's queries and loads. */
	public int appendLoaded(Object[] values) {
		int i = insert();
		Row r = view.get(i);
		r.values = values;
		r.original = values.clone();
		r.state = NORMAL;
		return i;
	}

	public void delete() {
		delete(pos);
	}

	public void delete(int i) {
		Row r = row(i);
		if (r.state == NEW) {
			rows.remove(r);
		} else {
			r.state = DELETED;
		}
		if (!showDeleted || r.state == NEW)
			view.remove(r);
		if (pos >= view.size())
			pos = view.size() - 1;
	}

	public void clear() {
		rows.clear();
		view.clear();
		pos = -1;
	}

	public void setShowDeleted(boolean showDeleted) {
		this.showDeleted = showDeleted;
		rebuildView();
	}

	public int getState() {
		return getState(pos);
	}

	public int getState(int i) {
		return row(i).state;
	}

	public void setState(int i, int state) {
		row(i).state = state;
	}

	/** After a save: drops deleted rows and makes the others normal with their values as loaded. */
	public void acceptChanges() {
		rows.removeIf(r -> r.state == DELETED);
		for (Row r : rows) {
			r.state = NORMAL;
			r.original = r.values.clone();
		}
		rebuildView();
	}

	/** Every row, deleted ones included, in storage order (for the host's save). */
	public int rawSize() {
		return rows.size();
	}

	public int rawState(int i) {
		return rows.get(i).state;
	}

	public Object rawObject(int i, String column) {
		return rows.get(i).values[metaData.findColumnIndexByKey(column)];
	}

	public void rawSetObject(int i, String column, Object value) {
		rows.get(i).values[metaData.findColumnIndexByKey(column)] = value;
	}

	public int rawParentBookmark(int i) {
		return rows.get(i).parentBookmark;
	}

	public int rawBookmark(int i) {
		return rows.get(i).bookmark;
	}

	// ---- bookmarks ----

	public int getBookmark() {
		return getBookmark(pos);
	}

	public int getBookmark(int i) {
		return row(i).bookmark;
	}

	public void setBookmark(int bookmark) {
		for (int i = 0; i < view.size(); i++)
			if (view.get(i).bookmark == bookmark) {
				pos = i;
				return;
			}
	}

	public int getParentBookmark() {
		return getParentBookmark(pos);
	}

	public int getParentBookmark(int i) {
		return row(i).parentBookmark;
	}

	public void setParentBookmark(int i, int bookmark) {
		row(i).parentBookmark = bookmark;
	}

	// ---- values ----

	public Object getObject(String column) {
		return getObject(pos, column);
	}

	public Object getObject(int i, String column) {
		return row(i).values[metaData.findColumnIndexByKey(column)];
	}

	public Object getObject(int i, int column) {
		return row(i).values[column];
	}

	public Object getOriginalObject(String column) {
		return getOriginalObject(pos, column);
	}

	/** The value as loaded; a new row, having none, gives its own value. */
	public Object getOriginalObject(int i, String column) {
		Row r = row(i);
		return (r.original == null ? r.values : r.original)[metaData.findColumnIndexByKey(column)];
	}

	public String getString(String column) {
		return getString(pos, column);
	}

	public String getString(int i, String column) {
		return TypeConvertor.toString(getObject(i, column));
	}

	public Long getLong(String column) {
		return getLong(pos, column);
	}

	public Long getLong(int i, String column) {
		return TypeConvertor.toLong(getObject(i, column));
	}

	public Integer getInt(String column) {
		return getInt(pos, column);
	}

	public Integer getInt(int i, String column) {
		return TypeConvertor.toInteger(getObject(i, column));
	}

	public BigDecimal getNumeric(String column) {
		return getNumeric(pos, column);
	}

	public BigDecimal getNumeric(int i, String column) {
		return TypeConvertor.toBigDecimal(getObject(i, column));
	}

	public Date getDateTime(String column) {
		return getDateTime(pos, column);
	}

	public Date getDateTime(int i, String column) {
		return TypeConvertor.toDate(getObject(i, column));
	}

	/** Converts a value to a column's data type. */
	public Object convert(int column, Object value) {
		if (value == null)
			return null;
		switch (metaData.getColumnInfo(column).getDataType()) {
		case DataType.INT:
			return TypeConvertor.toInteger(value);
		case DataType.LONG:
			return TypeConvertor.toLong(value);
		case DataType.NUMERIC:
			return TypeConvertor.toBigDecimal(value);
		case DataType.DATE:
		case DataType.DATETIME:
			return TypeConvertor.toDate(value);
		case DataType.STRING:
			return TypeConvertor.toString(value);
		default:
			return value;
		}
	}

	public void setObject(int i, int column, Object value) {
		Row r = row(i);
		r.values[column] = convert(column, value);
		if (r.state == NORMAL)
			r.state = MODIFIED;
	}

	public void setObject(int column, Object value) {
		setObject(pos, column, value);
	}

	public void setObject(int i, String column, Object value) {
		setObject(i, metaData.findColumnIndexByKey(column), value);
	}

	public void setObject(String column, Object value) {
		setObject(pos, column, value);
	}

	public void setString(String column, String value) {
		setObject(pos, column, value);
	}

	public void setString(int i, String column, String value) {
		setObject(i, column, value);
	}

	public void setLong(String column, Long value) {
		setObject(pos, column, value);
	}

	public void setLong(int i, String column, Long value) {
		setObject(i, column, value);
	}

	public void setInt(String column, Integer value) {
		setObject(pos, column, value);
	}

	public void setInt(int i, String column, Integer value) {
		setObject(i, column, value);
	}

	public void setNumeric(String column, BigDecimal value) {
		setObject(pos, column, value);
	}

	public void setNumeric(int i, String column, BigDecimal value) {
		setObject(i, column, value);
	}

	public void setDateTime(String column, Date value) {
		setObject(pos, column, value);
	}

	public void setDateTime(int i, String column, Date value) {
		setObject(i, column, value);
	}

	// ---- copies ----

	public DataTable cloneEmpty() {
		DataTable t = new DataTable(key);
		for (int i = 0; i < metaData.getColumnCount(); i++)
			t.metaData.addColumn(metaData.getColumnInfo(i));
		return t;
	}

	public DataTable deepClone() {
		DataTable t = cloneEmpty();
		for (Row r : rows) {
			Row c = new Row();
			c.values = r.values.clone();
			c.original = r.original == null ? null : r.original.clone();
			c.state = r.state;
			c.bookmark = r.bookmark;
			c.parentBookmark = r.parentBookmark;
			t.rows.add(c);
		}
		t.filter = filter;
		t.sortColumn = sortColumn;
		t.sortAscending = sortAscending;
		t.showDeleted = showDeleted;
		t.rebuildView();
		t.pos = pos;
		return t;
	}

	// ---- filter and sort ----

	/** Conditions such as {@code A==1 && T.B=='x'}; "" shows every row. Takes effect on filter(). */
	public void setFilter(String filter) {
		this.filter = filter == null ? "" : filter.trim();
	}

	public void filter() {
		rebuildView();
		pos = view.isEmpty() ? -1 : 0;
	}

	public void setSort(String column, boolean ascending) {
		sortColumn = column;
		sortAscending = ascending;
	}

	public void sort() {
		rebuildView();
	}

	private void rebuildView() {
		Row current = pos >= 0 && pos < view.size() ? view.get(pos) : null;
		List<Row> v = new ArrayList<>();
		for (Row r : rows)
			if ((showDeleted || r.state != DELETED) && matches(r))
				v.add(r);
		if (sortColumn != null) {
			int c = metaData.findColumnIndexByKey(sortColumn);
			Comparator<Row> cmp = (a, b) -> compareValues(a.values[c], b.values[c]);
			v.sort(sortAscending ? cmp : cmp.reversed());
		}
		view = v;
		pos = current == null ? -1 : view.indexOf(current);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		if (a instanceof Comparable && a.getClass() == b.getClass())
			return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}

	private boolean matches(Row r) {
		if (filter.isEmpty())
			return true;
		for (String any : filter.split("\\|\\|")) {
			boolean all = true;
			for (String cond : any.split("&&"))
				all &= test(r, cond.trim());
			if (all)
				return true;
		}
		return false;
	}

	private boolean test(Row r, String cond) {
		for (String op : new String[] { "==", "!=", ">=", "<=", ">", "<", "=" }) {
			int at = cond.indexOf(op);
			if (at < 0)
				continue;
			Object left = operand(r, cond.substring(0, at).trim());
			Object right = operand(r, cond.substring(at + op.length()).trim());
			if (left == null || right == null)
				return op.equals("!=") ? left != right : (op.contains("=") && left == right);
			int c = isNumber(left) && isNumber(right)
					? new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()))
					: left.toString().compareTo(right.toString());
			switch (op) {
			case "!=":
				return c != 0;
			case ">=":
				return c >= 0;
			case "<=":
				return c <= 0;
			case ">":
				return c > 0;
			case "<":
				return c < 0;
			default:
				return c == 0;
			}
		}
		throw new IllegalArgumentException("filter " + filter);
	}

	private static boolean isNumber(Object o) {
		return o instanceof Number || o.toString().matches("-?\\d+(\\.\\d+)?");
	}

	private Object operand(Row r, String text) {
		if (text.length() >= 2 && (text.startsWith("'") || text.startsWith("\"")))
			return text.substring(1, text.length() - 1);
		if (isNumber(text) || text.equals("null"))
			return text.equals("null") ? null : text;
		String column = text.substring(text.lastIndexOf('.') + 1);
		Object v = r.values[metaData.findColumnIndexByKey(column)];
		return v instanceof Date ? TypeConvertor.toString(v) : v;
	}
}
