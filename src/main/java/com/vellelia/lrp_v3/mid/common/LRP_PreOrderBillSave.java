/*
 * Before a bill that carries a LogisticsOrderNo is saved, compares its Status in the database with
 * the Status in the document and moves the matching LRP_LogisticsOrder_H row to a new status.
 * Params[0] names the bill's header table, and row 0 of that table in the document is the bill.
 * New documents and bills without an order number change nothing. Each status check is a separate
 * if, so every one that matches runs. The method always returns true.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

public class LRP_PreOrderBillSave extends BaseMidFunctionImpl {
	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor _executor) throws Throwable {
		String tableName = (String) Params[0];
		DataTable headdt = context.getDocument().get(tableName);

		Long oID = headdt.getLong(0, "OID");
		Integer status = headdt.getInt(0, "Status");
		Integer oldStatus = 0;

		// Only stored bills are handled, because a new document has no database row to compare
		// against.
		if (!context.getDocument().isNew()) {
			String logisticsOrderNo = headdt.getString(0, "LogisticsOrderNo");
			if (logisticsOrderNo == null || logisticsOrderNo.length() == 0) {
				return true;
			}

			// If the stored row is not found, oldStatus stays 0, so only the move to 900 can still
			// fire.
			String sql = new StringBuilder("select Status from ").append(tableName).append(" where OID=")
					.append(oID).toString();
			DataTable dtOld = context.getDBManager().execPrepareQuery(sql);
			if (dtOld.size() > 0) {
				oldStatus = dtOld.getInt(0, "Status");
			}

			if (oldStatus.intValue() == 100 && status.intValue() == 200) {
				sql = "update LRP_LogisticsOrder_H set Status=500 where No=?";
				context.getDBManager().execPrepareUpdate(sql, new Object[] { logisticsOrderNo });
			}

			// Going from 200 back to 100 resets the order to 200 only if no other bill linked to
			// the same order, in either notice table, is above 100. The current bill is skipped by
			// OID. For example, a sibling outbound notice at 200 sets b to false and leaves the
			// order as it is.
			if (oldStatus.intValue() == 200 && status.intValue() == 100) {
				String[] billTables = { "LRP_OutboundNotice_H", "LRP_BackNotice_H" };

				boolean b = true;
				for (String billName : billTables) {
					sql = new StringBuilder("select OID,No,Status from ").append(billName)
							.append(" where LogisticsOrderNo=?").toString();
					dtOld = context.getDBManager().execPrepareQuery(sql, new Object[] { logisticsOrderNo });
					for (int i = 0; i < dtOld.size(); i++) {
						if (oID.equals(dtOld.getLong(i, "OID"))) {
							continue;
						}
						Integer billStatus = dtOld.getInt(i, "Status");
						System.out.print(billStatus + "||");
						if (billStatus.intValue() > 100) {
							b = false;
							break;
						}
					}
					if (!b) {
						break;
					}
				}

				if (b) {
					sql = "update LRP_LogisticsOrder_H set Status=200 where No=?";
					context.getDBManager().execPrepareUpdate(sql, new Object[] { logisticsOrderNo });
				}
			}

			// The order goes to 900 only when every other linked bill in both tables is already at
			// 900 or higher. One sibling at 500 blocks it.
			if (oldStatus.intValue() < 900 && status.intValue() == 900) {
				String[] billTables = { "LRP_OutboundNotice_H", "LRP_BackNotice_H" };

				boolean b = true;
				for (String billName : billTables) {
					sql = new StringBuilder("select OID,No,Status from ").append(billName)
							.append(" where LogisticsOrderNo=?").toString();
					dtOld = context.getDBManager().execPrepareQuery(sql, new Object[] { logisticsOrderNo });
					for (int i = 0; i < dtOld.size(); i++) {
						if (oID.equals(dtOld.getLong(i, "OID"))) {
							continue;
						}
						Integer billStatus = dtOld.getInt(i, "Status");
						if (billStatus.intValue() < 900) {
							b = false;
							break;
						}
					}
					if (!b) {
						break;
					}
				}

				if (b) {
					sql = "update LRP_LogisticsOrder_H set Status=900 where No=?";
					context.getDBManager().execPrepareUpdate(sql, new Object[] { logisticsOrderNo });
				}
			}

			if (oldStatus.intValue() == 900 && status.intValue() < 900) {
				sql = "update LRP_LogisticsOrder_H set Status=500 where No=?";
				context.getDBManager().execPrepareUpdate(sql, new Object[] { logisticsOrderNo });
			}
		}

		return true;
	}

}
