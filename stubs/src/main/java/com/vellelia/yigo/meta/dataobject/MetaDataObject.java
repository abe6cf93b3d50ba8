/* Stand-in for the host middleware's data object: a head table and its detail tables. Not the host's code. */
package com.vellelia.yigo.meta.dataobject;

public class MetaDataObject {
	private final String key;
	private final String caption;
	private final MetaTableCollection tables;

	public MetaDataObject(String key, String caption, java.util.List<MetaTable> tables) {
		this.key = key;
		this.caption = caption;
		this.tables = new MetaTableCollection();
		this.tables.addAll(tables);
	}

	public String getKey() {
		return key;
	}

	public String getCaption() {
		return caption;
	}

	public MetaTableCollection getTableCollection() {
		return tables;
	}

	public MetaTable getMainTable() {
		return tables.get(0);
	}

	public MetaTable getTable(String tableKey) {
		return tables.get(tableKey);
	}

	public MetaColumn findColumn(String tableKey, String columnKey) {
		MetaTable t = getTable(tableKey);
		return t == null ? null : t.get(columnKey);
	}
}
