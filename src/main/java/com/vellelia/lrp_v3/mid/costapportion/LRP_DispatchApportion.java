/*
 * Splits each selected expense line's AdjustAmount across the transport jobs reached through the
 * line's dispatch bill, and writes one LRP_CostApportionLine row per job. doCmd loads the expense
 * lines by OID. For each line it either deletes the earlier apportion rows or skips the line when
 * it is already marked as apportioned. It then sums a per-job base from GetApportionQtyByMethod
 * and shares the amount by that base. Finally it saves the new document in a child context and
 * sets CostApportionStatus to 1 on the expense line.
 */
package com.vellelia.lrp_v3.mid.costapportion;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class LRP_DispatchApportion implements IExtService {
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// Parameters are positional: index 0 holds the comma-separated expense line OIDs, 1 the
		// apportion method and 2 the delete flag. Only the exact string "true" turns deletion on.
		String ApportionMethod = TypeConvertor.toString(paras.get(1));
		String IsDeletePar = TypeConvertor.toString(paras.get(2));
		Boolean IsDelete = false;
		if (IsDeletePar.equals("true")) {
			IsDelete = true;
		}
		
		String IDs = TypeConvertor.toString(paras.get(0));

		MetaDataObject mo = context.getVE().getMetaFactory().getDataObject("LRP_CostApportionLine");

		// 逗号分隔的ID列表转为参数占位符
		StringBuilder placeholders = new StringBuilder();
		ArrayList<Object> idParams = new ArrayList<Object>();
		// Blank entries are skipped, so placeholders and idParams always stay the same length; for
		// example, "5,,7, " yields "?,?" with parameters [5, 7].
		for (String id : IDs.split(",")) {
			String trimmed = id.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			if (placeholders.length() > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
			idParams.add(TypeConvertor.toLong(trimmed));
		}

		// An empty or all-blank ID list returns true without running any query.
		if (idParams.isEmpty()) {
			return true;
		}

		String sql = new StringBuilder("select * from LRP_ExpenseLine where OID in (").append(placeholders).append(")").toString();

		DataTable dt = context.getDBManager().execPrepareQuery(sql, idParams.toArray());

		for (int i = 0; i < dt.size(); i++) {
			Long oid = TypeConvertor.toLong(dt.getObject(i, "OID"));
			Long dispatchID = TypeConvertor.toLong(dt.getObject(i, "BillOID"));

			// 删除已经存在分摊行
			if (IsDelete) {
				// With deletion on, the status check is bypassed, so a line already marked 1 gets
				// its old rows removed and is apportioned again.
				String deleteSql = "delete from LRP_CostApportionLine where SourceExpenseLineId = ? ";

				context.getDBManager().execPrepareUpdate(deleteSql, new Object[] { oid });
			} else {
				// 检查如果已经分摊，则直接跳过，不重复分摊
				Integer CostApportionStatus = TypeConvertor.toInteger(dt.getObject(i, "CostApportionStatus"));
				// Status 1 is written at the end of this loop after a successful save, so skipping
				// here prevents duplicate apportion rows.
				if (CostApportionStatus == 1) {
					continue;
				}
			}

			// 查询派车单关联的运输作业，计算总数量

			sql = "select j.OID,j.No,j.OrderNo,sum(jd.Qty) as Qty,sum(jd.Weight) as Weight,sum(jd.Cubage) as Cubage from LRP_TransportDJ_L l join LRP_TransportJob_H j on l.TJId = j.soid join LRP_TransportJobMat_L jd on jd.soid = j.soid where l.soid = ? group by j.oid,j.No,j.OrderNo";

			// The query returns one row per transport job linked to the dispatch bill through
			// LRP_TransportDJ_L, with the job's material Qty, Weight and Cubage summed.
			DataTable dtTransportJob = context.getDBManager().execPrepareQuery(sql, new Object[] { dispatchID });

			BigDecimal total = BigDecimal.ZERO;

			for (int j = 0; j < dtTransportJob.size(); j++) {
				BigDecimal qty = GetApportionQtyByMethod(ApportionMethod, dtTransportJob, j);
				total = total.add(qty);
			}

			// A zero base with several jobs leaves the line untouched and its status unchanged.
			// With exactly one job, the last-row branch takes the whole amount, so no division by
			// the zero total happens.
			if (total.signum() == 0 && dtTransportJob.size() > 1) {
				continue;
			}

			Document doc = DocumentUtil.newDocument(mo);
			DataTable dtCostApportionLine = doc.get("LRP_CostApportionLine");

			BigDecimal totalAmount = dt.getNumeric(i, "AdjustAmount");
			// remain starts at the full amount and shrinks by each rounded share, so the last job
			// absorbs rounding. For example, 100 over three equal jobs gives 33.3333, 33.3333 and
			// 33.3334.
			BigDecimal remain = dt.getNumeric(i, "AdjustAmount");

			for (int j = 0; j < dtTransportJob.size(); j++) {
				dtCostApportionLine.append();

				dtCostApportionLine.setString("BizType", "Dispatch2Job");

				dtCostApportionLine.setDateTime("CREATETIME", new Date());
				dtCostApportionLine.setDateTime("MODIFYTIME", new Date());

				dtCostApportionLine.setLong("ExpenseId", TypeConvertor.toLong(dt.getObject(i, "ExpenseId")));
				dtCostApportionLine.setObject("BizDate", dt.getObject(i, "BizDate"));

				dtCostApportionLine.setString("ApportionMethod", ApportionMethod);
				dtCostApportionLine.setNumeric("SourceAmount", TypeConvertor.toBigDecimal(dt.getObject(i, "AdjustAmount")));

				dtCostApportionLine.setLong("BillOID", TypeConvertor.toLong(dtTransportJob.getObject(j, "OID")));
				dtCostApportionLine.setString("BillNo", TypeConvertor.toString(dtTransportJob.getObject(j, "No")));
				dtCostApportionLine.setString("ParentNo", TypeConvertor.toString(dtTransportJob.getObject(j, "OrderNo")));
				dtCostApportionLine.setLong("SourceExpenseLineId", TypeConvertor.toLong(dt.getObject(i, "OID")));
				dtCostApportionLine.setString("SourceBillNo", TypeConvertor.toString(dt.getObject(i, "BillNo")));

				BigDecimal qty = GetApportionQtyByMethod(ApportionMethod, dtTransportJob, j);

				dtCostApportionLine.setNumeric("ApportionQty", qty);

				if (j == dtTransportJob.size() - 1) {
					dtCostApportionLine.setNumeric("ApportionAmount", remain);
				} else {
					// Share = AdjustAmount × job base ÷ total, rounded half-up to 4 decimals.
					BigDecimal amount = totalAmount.multiply(qty).divide(total, 4, BigDecimal.ROUND_HALF_UP).setScale(4, BigDecimal.ROUND_HALF_UP);
					dtCostApportionLine.setNumeric("ApportionAmount", amount);
					remain = remain.subtract(amount);
				}
			}

			// When no jobs are found, nothing is saved and the line is not marked, so a later call
			// will try it again.
			if (dtCostApportionLine.size() > 0) {
				DefaultContext ncontext = new DefaultContext(context);

				SaveData save = new SaveData(mo, null, doc);
				save.save(ncontext);

				sql = new StringBuilder("update LRP_ExpenseLine set CostApportionStatus=1 where oid=").append(oid).toString();
				context.getDBManager().execUpdate(sql);
			}
		}

		return true;
	}

	/**
	 * Returns the job row's Qty, Weight or Cubage for "qty", "weight" or "cubage". "count" and any
	 * other string give 1, so each job weighs equally. The comparisons are case-sensitive.
	 */
	private BigDecimal GetApportionQtyByMethod(String ApportionMethod, DataTable dtTransportJob, int j) {
		BigDecimal r = new BigDecimal(1);

		if (ApportionMethod.equals("qty")) {
			r = dtTransportJob.getNumeric(j, "Qty");
		}

		if (ApportionMethod.equals("weight")) {
			r = dtTransportJob.getNumeric(j, "Weight");
		}

		if (ApportionMethod.equals("cubage")) {
			r = dtTransportJob.getNumeric(j, "Cubage");
		}

		if (ApportionMethod.equals("count")) {
			r = new BigDecimal(1);
		}

		return r;
	}
}
