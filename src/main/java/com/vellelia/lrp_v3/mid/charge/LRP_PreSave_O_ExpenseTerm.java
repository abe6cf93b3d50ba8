/*
 * Validates an LRP_O_ExpenseTerm document whose single header has Status 100, checking header
 * fields first, then the condition SQL, then the three line tables. The condition SQL is checked
 * by running it against a query that returns no rows, built from the first table of the data
 * object named in DataObjectKey. The first failed rule throws CustomUserException with a localized
 * message. The early exits return 1, while a full pass returns true.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

public class LRP_PreSave_O_ExpenseTerm extends BaseMidFunctionImpl {

	@Override
	public Object evalImpl(String para, DefaultContext context, Object[] args, IExecutor executor) throws Throwable {

		DataTable dtHead = context.getDocument().get("LRP_O_ExpenseTerm_H");
		DataTable dtLine = context.getDocument().get("LRP_O_ExpenseTermCond_L");
		DataTable dtChargeLine = context.getDocument().get("LRP_O_ExpenseTermCharge_L");
		DataTable dtSumLine = context.getDocument().get("LRP_O_ExpenseTermSum_L");

		// Only the first header row is read; every check below uses it.
		dtHead.first();

		// Any Status other than 100 skips all validation.
		if (dtHead.getInt("Status").intValue() != 100) {
			return 1;
		}
		// A header that was 200 before this edit is also skipped, even if it is now 100.
		if (dtHead.getOriginalObject("Status").toString().equals("200")) {
			return 1;
		}

		String warehouseIdField = TypeConvertor.toString(dtHead.getObject("WarehouseIdField"));
		String dispatchOrgIdField = TypeConvertor.toString(dtHead.getObject("DispatchOrgIdField"));
		String carrierIdField = TypeConvertor.toString(dtHead.getObject("CarrierIdField"));
		String settlementIdField = TypeConvertor.toString(dtHead.getObject("SettlementIdField"));
		Integer needSummaryApportion = TypeConvertor.toInteger(dtHead.getObject("NeedSummaryApportion"));
		String apportionType = TypeConvertor.toString(dtHead.getObject("ApportionType"));

		// When NeedSummaryApportion is 1, an apportion type is required.
		if (needSummaryApportion.intValue() == 1 && apportionType.equals("")) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0156", "保存失败，汇总分摊勾选时，分摊方式不可为空。");
			throw new CustomUserException(1, errormsg);
		}
		// At least one of the warehouse and dispatch-org fields must be set, and likewise one of
		// carrier and settlement below.
		if (warehouseIdField.equals("") && dispatchOrgIdField.equals("")) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0157", "保存失败，仓储中心字段和调度组织字段不能同时为空。");
			throw new CustomUserException(1, errormsg);
		}
		if (carrierIdField.equals("") && settlementIdField.equals("")) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0158", "保存失败，货主字段和结算方字段不能同时为空。");
			throw new CustomUserException(1, errormsg);
		}

		String dataObjectKey = TypeConvertor.toString(dtHead.getString("DataObjectKey"));
		IMetaFactory metaFactory = context.getVE().getMetaFactory();
		MetaDataObject dataObject = metaFactory.getDataObject(dataObjectKey);
		// The first table of the data object is the one the condition SQL is checked against.
		String tableKey = dataObject.getTableCollection().get(0).getKey();

		// build an empty-result query over the primary table to check the condition SQL against
		String sql = "";
		// Source type 1 wraps the table's statement as a subquery aliased by the table key, so the
		// filter can still use that key as a qualifier. Source type 0 selects from the table key
		// directly. Any other type is refused.
		if (dataObject.getTableCollection().get(0).getSourceType() == 1) {
			sql = "select * from (" + dataObject.getTableCollection().get(0).getStatement().getContent() + ") as "
					+ tableKey + " where 1=2";
		} else if (dataObject.getTableCollection().get(0).getSourceType() == 0) {
			sql = "select OID from " + dataObject.getTableCollection().get(0).getKey() + " where 1 = 2";
		} else {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0159", "未知数据表类型");
			throw new CustomUserException(1, errormsg);
		}

		String filter = dtHead.getString("ConditionSql");
		// With filter "Qty > 0" and source type 0, the query run is "select OID from T where 1 = 2
		// and Qty > 0". It returns no rows and only fails if the SQL is invalid.
		if (filter != null && filter.length() > 0) {
			try {
				context.getDBManager().execPrepareQuery(sql + " and " + filter, new Object[] {});
			} catch (Exception e) {
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0160", "保存失败，条件SQL语句出错。\r\n");
				throw new CustomUserException(1, errormsg + sql);
			}
		}

		int count = dtLine.size();
		if (count <= 0) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0161", "保存失败，条件明细列表不可为空。");
			throw new CustomUserException(1, errormsg);
		}

		int countCharge = dtChargeLine.size();
		if (countCharge <= 0) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0162", "保存失败，计费明细列表不可为空。");
			throw new CustomUserException(1, errormsg);
		}
		int countSum = dtSumLine.size();
		// Summary lines are required only when summary apportion is on; otherwise an empty summary
		// table passes.
		if (needSummaryApportion.intValue() == 1 && countSum <= 0) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0163", "保存失败，汇总分摊勾选时，汇总明细列表不可为空。");
			throw new CustomUserException(1, errormsg);
		}

		for (int j = 0; j < countCharge; j++) {
			if (dtChargeLine.getNumeric(j, "LowerNumber").compareTo(dtChargeLine.getNumeric(j, "UpperNumber")) > 0) {
				String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0164", "保存失败，第");
				String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0165", "条计费明细中，下限不允许大于上限。");
				throw new CustomUserException(1, errormsg1 + (j + 1) + errormsg2);
			}
		}

		return true;
	}

}
