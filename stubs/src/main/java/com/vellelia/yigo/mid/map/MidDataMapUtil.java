/*
 * Stand-in for the host middleware's data map helper. Maps a source document into a new target
 * document by the map's registry entry: the target head (unless in detail mode) gets the first row
 * of its source table, every other target table one row per source row (under the row made from
 * the source row's parent); same-named columns copy except the system columns, then the field links
 * apply. The map's post-process then runs on the target in a child context of the caller. Nothing
 * is saved. Not the host's code.
 */
package com.vellelia.yigo.mid.map;

import com.vellelia.yigo.host.Host;
import com.vellelia.yigo.meta.datamap.MetaMap;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MidDataMapUtil {
	private static final List<String> SYSTEM_COLUMNS = Arrays.asList("oid", "soid", "poid", "verid", "dverid");

	@SuppressWarnings("unchecked")
	public Document mapWithoutSave(DefaultContext context, String mapKey, Document source, String condition) throws Throwable {
		MetaMap map = context.getVE().getMetaFactory().getDataMap(mapKey);
		MetaDataObject tgtDataObject = context.getVE().getMetaFactory().getDataObject(map.getTgtDataObjectKey());
		Document target = DocumentUtil.newDocument(tgtDataObject);
		target.setNew();
		Map<Integer, Integer> bookmarks = new HashMap<>();
		for (MetaTable t : tgtDataObject.getTableCollection()) {
			String srcKey = map.getSourceTable(t.getKey());
			if (srcKey == null)
				continue;
			DataTable src = source.get(srcKey);
			DataTable tgt = target.get(t.getKey());
			boolean head = t == tgtDataObject.getMainTable() && !t.isDetail();
			for (int i = 0; i < (head ? Math.min(1, src.size()) : src.size()); i++) {
				int row = head ? 0 : tgt.insert();
				for (int c = 0; c < src.getMetaData().getColumnCount(); c++) {
					String column = src.getMetaData().getColumnInfo(c).getColumnKey();
					if (tgt.getMetaData().constains(column) && !SYSTEM_COLUMNS.contains(column.toLowerCase()))
						tgt.setObject(row, column, src.getObject(i, c));
				}
				for (String[] link : map.getLinks(t.getKey()))
					tgt.setObject(row, link[1], value(source, src, i, link[0]));
				Integer parent = bookmarks.get(src.getParentBookmark(i));
				if (!head && parent != null)
					tgt.setParentBookmark(row, parent);
				bookmarks.put(src.getBookmark(i), tgt.getBookmark(row));
			}
			tgt.first();
		}
		if (map.getProcess() != null) {
			DefaultContext processContext = new DefaultContext(context);
			processContext.setDocument(target);
			((IServiceProcess<DefaultContext>) Host.get().plugin("serviceprocess." + map.getProcess())).process(processContext);
		}
		return target;
	}

	/** A link's source: 'text', a number, null, Table.Column (that table's first row) or a column of the source row. */
	private static Object value(Document source, DataTable src, int row, String from) {
		if (from.startsWith("'"))
			return from.substring(1, from.length() - 1);
		if (from.equals("null") || from.matches("-?\\d+(\\.\\d+)?"))
			return from.equals("null") ? null : from;
		int dot = from.indexOf('.');
		return dot < 0 ? src.getObject(row, from) : source.get(from.substring(0, dot)).getObject(0, from.substring(dot + 1));
	}
}
