/*
 * Stand-in for the host middleware's document save: assigns OIDs (head OID = SOID = document OID,
 * detail SOID = document OID, POID from the parent row), inserts new rows, updates modified ones,
 * deletes deleted ones and bumps VERID. Not the host's code.
 */
package com.vellelia.yigo.mid.document;

import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.List;

public class SaveData {
	private final String key;
	private final MetaDataObject dataObject;
	private final Document document;

	public SaveData(String key, Object filter, Document document) {
		this.key = key;
		this.dataObject = null;
		this.document = document;
	}

	public SaveData(MetaDataObject dataObject, Object filter, Document document) {
		this.key = dataObject.getKey();
		this.dataObject = dataObject;
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	public Document save(DefaultContext context) throws Throwable {
		MetaDataObject mdo = dataObject != null ? dataObject : context.getVE().getMetaFactory().getDataObject(key);
		DataTable head = document.get(mdo.getMainTable().getKey());
		long oid = document.getOID();
		if (oid <= 0 && head != null && head.size() > 0 && head.getLong(0, "OID") > 0)
			oid = head.getLong(0, "OID");
		if (oid <= 0)
			oid = context.applyNewOID();
		document.setOID(oid);
		if (head != null && head.size() > 0 && head.getMetaData().constains("VERID"))
			head.setInt(0, "VERID", head.getInt(0, "VERID") + 1);
		for (MetaTable t : mdo.getTableCollection()) {
			DataTable dt = document.get(t.getKey());
			if (dt == null || t.getSourceType() != 0)
				continue;
			boolean isHead = t == mdo.getMainTable() && !t.isDetail();
			for (int i = 0; i < dt.rawSize(); i++) {
				int state = dt.rawState(i);
				if (state == DataTable.DELETED) {
					context.getDBManager().execPrepareUpdate("delete from " + t.getKey() + " where OID=?",
							dt.rawObject(i, "OID"));
				} else if (state == DataTable.NEW) {
					if (isHead)
						dt.rawSetObject(i, "OID", oid);
					else if (dt.rawObject(i, "OID") == null || ((Number) dt.rawObject(i, "OID")).longValue() <= 0)
						dt.rawSetObject(i, "OID", context.applyNewOID());
					setIfColumn(dt, i, "SOID", oid);
					if (t.getParentKey() != null)
						setIfColumn(dt, i, "POID", parentOID(document.get(t.getParentKey()), dt.rawParentBookmark(i), oid));
					insert(context, t, dt, i);
				} else if (state == DataTable.MODIFIED) {
					update(context, t, dt, i);
				}
			}
		}
		for (int i = 0; i < document.size(); i++)
			document.get(i).acceptChanges();
		document.setNormal();
		return document;
	}

	private static void setIfColumn(DataTable dt, int i, String column, Object value) {
		if (dt.getMetaData().constains(column))
			dt.rawSetObject(i, column, value);
	}

	private static Long parentOID(DataTable parent, int bookmark, long oid) {
		if (parent != null)
			for (int i = 0; i < parent.rawSize(); i++)
				if (parent.rawBookmark(i) == bookmark)
					return ((Number) parent.rawObject(i, "OID")).longValue();
		return oid;
	}

	private static List<String> columns(MetaTable t, DataTable dt) {
		List<String> keys = new ArrayList<>();
		for (MetaColumn c : t.getColumns())
			if (dt.getMetaData().constains(c.getKey()))
				keys.add(c.getKey());
		return keys;
	}

	private static void insert(DefaultContext context, MetaTable t, DataTable dt, int i) throws Throwable {
		List<String> keys = columns(t, dt);
		keys.removeIf(k -> dt.rawObject(i, k) == null);
		List<Object> values = new ArrayList<>();
		for (String k : keys)
			values.add(dt.rawObject(i, k));
		String sql = "insert into " + t.getKey() + " (" + String.join(",", keys) + ") values ("
				+ String.join(",", java.util.Collections.nCopies(keys.size(), "?")) + ")";
		context.getDBManager().execPrepareUpdate(sql, values);
	}

	private static void update(DefaultContext context, MetaTable t, DataTable dt, int i) throws Throwable {
		List<String> keys = columns(t, dt);
		List<Object> values = new ArrayList<>();
		for (String k : keys)
			values.add(dt.rawObject(i, k));
		values.add(dt.rawObject(i, "OID"));
		String sql = "update " + t.getKey() + " set " + String.join("=?,", keys) + "=? where OID=?";
		context.getDBManager().execPrepareUpdate(sql, values);
	}
}
