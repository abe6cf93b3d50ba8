/*
 * Supplies the list of session parameter choices at login, with one pair per warehouse center
 * whose OID is above zero, mapping that OID to its name.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.struct.PairItem;
import com.vellelia.yigo.common.struct.PairItemList;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.session.ISessionParaItemsProvider;
import com.vellelia.yigo.struct.datatable.DataTable;

public class LoginOrgItems implements ISessionParaItemsProvider {

	@Override
	public PairItemList loadItems(DefaultContext context, String username)	throws Throwable {
		PairItemList orgItems = new PairItemList();
		
		String orgSql = "select OID,Name from LRP_WarehouseCenter where OID>0";
		DataTable orgDt = context.getDBManager().execPrepareQuery(orgSql);
		// Moves the cursor before the first row so that the next() loop visits every row.
		orgDt.beforeFirst();
		while (orgDt.next()) {
			// Rows with an empty Name are left out of the list.
			if (orgDt.getString("Name").length() > 0) {
				PairItem item = new PairItem(TypeConvertor.toLong(orgDt.getObject("OID")),orgDt.getString("Name"));
				orgItems.add(item);
			}
		}
		
		return orgItems;
	}

}
