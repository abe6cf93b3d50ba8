/* Stand-in for the host middleware's document factory: empty tables from metadata, one new row in the head table (none in a detail-mode one). Not the host's code. */
package com.vellelia.yigo.tools.document;

import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

public class DocumentUtil {

	public static Document newDocument(MetaDataObject dataObject) {
		Document doc = emptyDocument(dataObject, -1);
		if (!dataObject.getMainTable().isDetail())
			doc.get(0).insert();
		return doc;
	}

	/** A document whose tables have the data object's columns and no rows. */
	public static Document emptyDocument(MetaDataObject dataObject, long oid) {
		Document doc = new Document(dataObject, oid);
		for (MetaTable t : dataObject.getTableCollection())
			doc.add(t.getKey(), newTable(t));
		return doc;
	}

	public static DataTable newTable(MetaTable table) {
		DataTable dt = new DataTable(table.getKey());
		for (MetaColumn c : table.getColumns()) {
			ColumnInfo info = new ColumnInfo(c.getKey(), c.getDataType());
			info.setScale(c.getScale());
			dt.addColumn(info);
		}
		return dt;
	}
}
