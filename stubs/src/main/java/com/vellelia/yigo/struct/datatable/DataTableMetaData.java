/* Stand-in for the host middleware's table column list; keys are case-insensitive. Not the host's code. */
package com.vellelia.yigo.struct.datatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataTableMetaData {
	private final List<ColumnInfo> columns = new ArrayList<>();
	private final Map<String, Integer> index = new HashMap<>();

	public void addColumn(ColumnInfo info) {
		if (!constains(info.getColumnKey())) {
			index.put(info.getColumnKey().toLowerCase(Locale.ROOT), columns.size());
			columns.add(info);
		}
	}

	public int getColumnCount() {
		return columns.size();
	}

	public ColumnInfo getColumnInfo(int i) {
		return columns.get(i);
	}

	public ColumnInfo getColumnInfo(String key) {
		return columns.get(findColumnIndexByKey(key));
	}

	/** The host's own spelling of "contains". */
	public boolean constains(String key) {
		return key != null && index.containsKey(key.toLowerCase(Locale.ROOT));
	}

	public int findColumnIndexByKey(String key) {
		Integer i = key == null ? null : index.get(key.toLowerCase(Locale.ROOT));
		if (i == null)
			throw new IllegalArgumentException("column " + key + " does not exist");
		return i;
	}
}
