/*
 * Builds a parameterized where-clause for transport jobs from the nodes of the chosen route. Route
 * lines are read in Sequence order. Each warehouse-center, city or district node adds one column
 * test, chosen by node type and PickOrSend, and the tests are joined with "or". The NodeId values
 * are stored in para in the same order as the "?" placeholders, so getParas returns them only
 * after getFilter has run.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.condition.AbstractConditionBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.dict.ItemData;

import java.util.ArrayList;
import java.util.List;

public class TransportJobView_RouteConditionBuilder extends AbstractConditionBuilder{
	private List<Object> para = null;

	@Override
	public String getFilter() {
		Long RouteId=((ItemData) paraTable.getValue("RouteId")).getOID();
		System.out.print("RouteId"+RouteId);
		String sql = "select oid,Sequence,NodeType,NodeId,PickOrSend from LRP_Route_L where SOID ="+RouteId+" order by Sequence";

		DataTable dt = null;
		try{
			dt = dbManager.execPrepareQuery(sql);
		} catch (Throwable e) {
			// On a query error para is cleared and the error is passed on.
			para = null;
			throw new RuntimeException(e);
		}
		String where = "";
		para = new ArrayList<Object>();
		for ( int i = 0 ; i < dt.size() ; i++ ) {
			String nodeType = dt.getString(i, "NodeType");
			Integer PickOrSend = TypeConvertor.toInteger(dt.getObject(i, "PickOrSend"));
			Long NodeId = TypeConvertor.toLong(dt.getObject(i, "NodeId"));
			if ( nodeType.equalsIgnoreCase("LRP_WarehouseCenter") ) {
				// PickOrSend 1 tests the receiving-side column; any other value tests the sending
				// side.
				if (PickOrSend==1)
					{
					where += "DestOrg=? or ";
					}
				else
					{	where +="SendOrg=? or ";
					}
				// Adding exactly one NodeId per "?" keeps parameters aligned with placeholders.
				para.add(NodeId);
			}
			if ( nodeType.equalsIgnoreCase("LRP_City") ) {
				if (PickOrSend==1)
					{
					where += "RecvCityId=? or ";
					}
				else
					{	where +="SendCityId=? or ";
					}
				para.add(NodeId);
			}
			if ( nodeType.equalsIgnoreCase("LRP_District") ) {
					if (PickOrSend==1)
						{
						where += "RecvDistrictId=? or ";
						}
					else
						{	where +="SendDistrictId=? or ";
						}
				para.add(NodeId);
			}
		}
		// Cuts the trailing " or " (four characters) and wraps the rest, so two nodes give
		// "(DestOrg=? or SendCityId=?)". With no matching nodes, an empty string and an empty list
		// are returned.
		if ( where.length() > 0 ) {
			where = "(" + where.substring(0, where.length() - 4) + ")";
		}
		return where;
	}

	@Override
	public List<Object> getParas() {
		// Returns null before getFilter has run or after its query has failed.
		return para;
	}

}
