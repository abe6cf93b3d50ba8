/* Stand-in for the host middleware's document: the data object's tables by key (case-insensitive). Not the host's code. */
package com.vellelia.yigo.struct.document;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.List;

public class Document {
	private MetaDataObject metaDataObject;
	private long oid;
	private boolean isNew;
	private boolean modified;
	private final List<DataTable> tables = new ArrayList<>();

	public Document(MetaDataObject metaDataObject, long oid) {
		this.metaDataObject = metaDataObject;
		this.oid = oid;
	}

	public void add(String key, DataTable table) {
		tables.removeIf(t -> t.getKey().equalsIgnoreCase(key));
		tables.add(table);
	}

	public DataTable get(String key) {
		for (DataTable t : tables)
			if (t.getKey().equalsIgnoreCase(key))
				return t;
		return null;
	}

	public DataTable get(int index) {
		return tables.get(index);
	}

	public int size() {
		return tables.size();
	}

	public long getOID() {
		return oid;
	}

	public void setOID(long oid) {
		this.oid = oid;
	}

	public MetaDataObject getMetaDataObject() {
		return metaDataObject;
	}

	public void setMetaDataObject(MetaDataObject metaDataObject) {
		this.metaDataObject = metaDataObject;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew() {
		isNew = true;
	}

	public void setModified() {
		modified = true;
	}

	public boolean isModified() {
		return modified;
	}

	public void setNormal() {
		isNew = false;
		modified = false;
	}
}
