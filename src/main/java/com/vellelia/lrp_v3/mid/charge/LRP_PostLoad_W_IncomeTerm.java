/*
 * Rewrites three stored field references in each header row of LRP_W_IncomeTerm_H into readable
 * captions. For each row it loads the data object named in dataObjectKey from the meta factory and
 * walks every column of every table. Where "tableKey.columnKey" matches a stored reference,
 * ignoring case, it writes "tableCaption.columnCaption" back into that cell.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

public class LRP_PostLoad_W_IncomeTerm extends BaseMidFunctionImpl {

	@Override
	public Object evalImpl(String para, DefaultContext context, Object[] args, IExecutor executor) throws Throwable {

		DataTable dtHead = context.getDocument().get("LRP_W_IncomeTerm_H");

		dtHead.beforeFirst();

		final int size = dtHead.size();

		for (int i = 0; i < size; i++) {

			// All three references are read here, once per row, before any matching. Each column
			// is therefore compared with the stored key, not with a caption already written back;
			// if several columns match, the last one visited wins.
			final String dataObjectKey = dtHead.getString(i, "dataObjectKey");
			final String warehouseIdField = dtHead.getString(i, "WarehouseIdField");
			final String ownerIdField = dtHead.getString(i, "OwnerIdField");
			final String orderDateField = dtHead.getString(i, "OrderDateField");

			IMetaFactory metaFactory = context.getVE().getMetaFactory();

			MetaDataObject dataObject = metaFactory.getDataObject(dataObjectKey);

			final int tableSize = dataObject.getTableCollection().size();
			for (int j = 0; j < tableSize; j++) {

				String tableKey = dataObject.getTableCollection().get(j).getKey();
				String tableCaption = dataObject.getTableCollection().get(j).getCaption();

				// replace stored "table.field" keys with their "table caption.field caption" display text
				for (MetaColumn mc : dataObject.getTableCollection().get(j)) {

					String fieldKey = mc.getKey();
					String fieldCaption = mc.getCaption();

					// For table key "Ord_H", caption "Order", column "WhId" and caption
					// "Warehouse", key "ord_h.whid" matches and becomes "Order.Warehouse".
					String key = tableKey + "." + fieldKey;
					String value = tableCaption + "." + fieldCaption;

					// A null stored reference never matches, so that cell keeps its value.
					if (key.equalsIgnoreCase(warehouseIdField)) {
						dtHead.setString(i, "WarehouseIdField", value);
					}

					if (key.equalsIgnoreCase(ownerIdField)) {
						dtHead.setString(i, "OwnerIdField", value);
					}
					if (key.equalsIgnoreCase(orderDateField)) {
						dtHead.setString(i, "OrderDateField", value);
					}

				}

			}

		}

		// Rows with no matching column keep their stored key unchanged.
		return true;
	}

}
