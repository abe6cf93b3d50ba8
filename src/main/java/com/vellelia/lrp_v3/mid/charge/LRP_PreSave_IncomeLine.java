/*
 * For each qualifying row of LRP_IncomeLine, looks up the LRP_TransportOrder_H row whose No equals
 * BillNo and copies its OID into BillOID. Rows are filtered by state, current and original Status,
 * GenMethod and SourceType. An empty or unknown number throws CustomUserException and stops
 * processing.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

public class LRP_PreSave_IncomeLine extends BaseMidFunctionImpl {

	@Override
	public Object evalImpl(String para, DefaultContext context, Object[] args, IExecutor executor) throws Throwable {

		DataTable dt = context.getDocument().get("LRP_IncomeLine");

		dt.beforeFirst();

		while (dt.next()) {
			// Rows in state 3 need no link and are skipped.
			if (dt.getState() == 3) {
				continue;
			}
			if (dt.getInt("Status").intValue() != 100) {
				continue;
			}
			// Status must be 100 now, but a row that held 200 before this edit is still skipped.
			if (dt.getOriginalObject("Status").toString().equals("200")) {
				continue;
			}
			if (dt.getInt("GenMethod").intValue() == 1) {
				continue;
			}
			if (!dt.getString("SourceType").equals("T")) {
				continue;
			}
			String no = dt.getString("BillNo");
			if (no.length() == 0) {
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0154", "保存失败，运输订单号不可为空");
				throw new CustomUserException(1, errormsg);
			}

			// The number is passed as a bind parameter, not concatenated into the SQL.
			DataTable dtOrder = context.getDBManager().execPrepareQuery(
					"select OID from LRP_TransportOrder_H where No = ?", new Object[] { no });

			// If nothing is found, the error names the missing number; with duplicates, only the
			// first OID is taken.
			if (!dtOrder.first()) {
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0155", "保存失败，系统中不存在运输订单号：");
				throw new CustomUserException(1, errormsg + no);
			}

			dt.setLong("BillOID", dtOrder.getLong("OID"));
		}

		return 1;
	}

}
