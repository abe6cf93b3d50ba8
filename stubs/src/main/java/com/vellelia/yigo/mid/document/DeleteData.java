/* Stand-in for the host middleware's document delete: the head row by OID, detail rows by SOID. Not the host's code. */
package com.vellelia.yigo.mid.document;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.document.Document;

public class DeleteData {
	private final String key;
	private final Document document;

	public DeleteData(String key, Document document) {
		this.key = key;
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	protected MetaDataObject dataObject(DefaultContext context) {
		return context.getVE().getMetaFactory().getDataObject(key);
	}

	public void delete(DefaultContext context) throws Throwable {
		MetaDataObject mdo = dataObject(context);
		for (MetaTable t : mdo.getTableCollection())
			if (t.getSourceType() == 0)
				context.getDBManager().execPrepareUpdate("delete from " + t.getKey()
						+ (t == mdo.getMainTable() ? " where OID=?" : " where SOID=?"), document.getOID());
	}
}
