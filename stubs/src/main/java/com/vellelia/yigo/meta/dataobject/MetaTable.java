/*
 * Stand-in for the host middleware's table metadata: key, caption, parent table, columns, and the
 * source type (0 a database table, 1 a query statement), and whether a head table holds many rows.
 * Not the host's code.
 */
package com.vellelia.yigo.meta.dataobject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetaTable implements Iterable<MetaColumn> {
	private final String key;
	private final String caption;
	private final String parentKey;
	private final MetaStatement statement;
	private final List<MetaColumn> columns = new ArrayList<>();
	private boolean detail;

	public MetaTable(String key, String caption, String parentKey, MetaStatement statement) {
		this.key = key;
		this.caption = caption;
		this.parentKey = parentKey;
		this.statement = statement;
	}

	public String getKey() {
		return key;
	}

	public String getCaption() {
		return caption;
	}

	/** The table whose rows are this table's parents; null for the head table. */
	public String getParentKey() {
		return parentKey;
	}

	/** A primary table in detail mode holds many rows, each a record of its own (registry: tablemode.TABLE = detail). */
	public boolean isDetail() {
		return detail;
	}

	public void setDetail(boolean detail) {
		this.detail = detail;
	}

	public int getSourceType() {
		return statement == null ? 0 : 1;
	}

	public MetaStatement getStatement() {
		return statement;
	}

	public List<MetaColumn> getColumns() {
		return columns;
	}

	public MetaColumn get(String columnKey) {
		for (MetaColumn c : columns)
			if (c.getKey().equalsIgnoreCase(columnKey))
				return c;
		return null;
	}

	@Override
	public Iterator<MetaColumn> iterator() {
		return columns.iterator();
	}
}
