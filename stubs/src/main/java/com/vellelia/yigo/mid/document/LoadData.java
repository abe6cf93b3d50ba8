/*
 * Stand-in for the host middleware's document load: the head row by OID and the detail rows (and
 * the rows of a head table in detail mode) by SOID, parents linked by POID; OID -1 gives an empty
 * document. The loaded document becomes the context's document when the context has none. Not the
 * host's code.
 */
package com.vellelia.yigo.mid.document;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.struct.document.FilterMap;
import com.vellelia.yigo.tools.document.DocumentUtil;

public class LoadData {
	private final String key;
	private final MetaDataObject dataObject;
	private final long oid;

	public LoadData(String key, long oid) {
		this.key = key;
		this.dataObject = null;
		this.oid = oid;
	}

	public LoadData(MetaDataObject dataObject, long oid) {
		this.key = dataObject.getKey();
		this.dataObject = dataObject;
		this.oid = oid;
	}

	public LoadData(String key, FilterMap filterMap, Object condition) {
		this(key, filterMap.getOID() == null ? -1 : filterMap.getOID());
	}

	public Document load(DefaultContext context, Document unused) throws Throwable {
		MetaDataObject mdo = dataObject != null ? dataObject : context.getVE().getMetaFactory().getDataObject(key);
		Document doc = DocumentUtil.emptyDocument(mdo, oid);
		if (oid != -1) {
			for (MetaTable t : mdo.getTableCollection()) {
				boolean head = t == mdo.getMainTable() && !t.isDetail();
				String sql = "select * from " + t.getKey() + (head ? " where OID=?" : " where SOID=?")
						+ (!head && t.get("Sequence") != null ? " order by Sequence, OID" : " order by OID");
				DataTable rows = context.getDBManager().execPrepareQuery(sql, oid);
				DataTable dt = doc.get(t.getKey());
				for (int i = 0; i < rows.size(); i++) {
					Object[] values = new Object[dt.getMetaData().getColumnCount()];
					for (int c = 0; c < values.length; c++)
						values[c] = rows.getObject(i, dt.getMetaData().getColumnInfo(c).getColumnKey());
					dt.appendLoaded(values);
				}
				linkParents(doc, t, dt);
				dt.first();
			}
		}
		if (context.getDocument() == null)
			context.setDocument(doc);
		return doc;
	}

	private static void linkParents(Document doc, MetaTable t, DataTable dt) {
		if (t.getParentKey() == null)
			return;
		DataTable parent = doc.get(t.getParentKey());
		for (int i = 0; i < dt.size(); i++)
			for (int p = 0; p < parent.size(); p++)
				if (parent.getLong(p, "OID").equals(dt.getLong(i, "POID")))
					dt.setParentBookmark(i, parent.getBookmark(p));
	}
}
