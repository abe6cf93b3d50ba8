/*
 * Validates an income-term document before it is saved and writes a charge summary into each term
 * line. As in the expense-term check, it runs only when the head Status is 100 and the original
 * Status is not "200". It test-runs FilterCondition in a no-row query against LRP_TransportOrder_H
 * and requires at least one line. Each non-deleted line's FieldName is checked against the
 * metadata of an empty transport order: header fields against its head table, line fields against
 * its material line table. The matched charge rows are then summed up with subZeroAndDot into
 * ChargeDescribe, and any failure throws CustomUserException.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;

/**
 * 物流贸易条款
 */
public class LRP_PreSave_T_IncomeTerm extends BaseMidFunctionImpl {

	/**
	 * Returns 1 when the checks are skipped and true when every line passes; failures throw
	 * instead of returning.
	 */
	@Override
	public Object evalImpl(String name, DefaultContext ctx, Object[] params, IExecutor ob) throws Throwable {

		DataTable dtHead = ctx.getDocument().get("LRP_T_IncomeTerm_H");// 条款设置
		DataTable dtLine = ctx.getDocument().get("LRP_T_IncomeTerm_L");// 条款明细
		DataTable dtChargeLine = ctx.getDocument().get("LRP_TIT_Charge_L");// 条款明细收费明细

		dtHead.first();
		int status = dtHead.getInt("Status");
		if (status != 100)
			return 1;// 非初始化状态不进行下面的校验

		// The comparison is done on the original value as text, so a record stored as "200" is
		// exempt even if it now reads 100.
		Object ostatus = dtHead.getOriginalObject("Status");
		if (ostatus.toString().equals("200"))
			return 1;// 原始状态为200时不进行下面的校验

		// 验证过滤条件正确性，按照过滤条件拼sql可执行并且不报错
		String filter = dtHead.getString("FilterCondition");
		if (filter != null && filter.length() > 0) {
			try {
				// The 1 = 2 predicate returns no rows, but the database must still parse the
				// filter, so an invalid filter raises an exception here.
				ctx.getDBManager().execPrepareQuery(
						"select OID from LRP_TransportOrder_H where 1 = 2 and (" + filter + ")");
			} catch (Exception exc) {// 拼出来的sql报错，提示无效的过滤条件设置
				String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0166",
						"保存失败，过滤条件拼运输订单sql语句时出错。");
				throw new CustomUserException(1, errormsg + exc.getMessage());
			}
		}

		/*
		 * 没有明细不允许保存
		 */
		int count = dtLine.size();
		// size() includes rows in state 3, so this fails only for a table with no rows at all.
		if (count <= 0) {
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0167",
					"保存失败，条款明细列表不可为空。");
			throw new CustomUserException(1, errormsg);
		}

		/*
		 * 取空的运输订单单据
		 */
		LoadData ld = new LoadData("LRP_TransportOrder", -1L);
		DefaultContext ncxt = new DefaultContext(ctx);
		// Only the metadata of the two order tables below is read; their rows are never used.
		Document doc = ld.load(ncxt, null);
		// 取运输订单结果集
		DataTable dtOrderH = doc.get("LRP_TransportOrder_H");
		DataTable dtOrderL = doc.get("LRP_TransportMaterial_L");

		/*
		 * 逐条校验明细
		 */
		for (int i = 0; i < count; i++) {
			if (dtLine.getState(i) == 3) {
				continue;// 已删除行舍弃，不参与计算。
			}
			String chargeBase = dtLine.getString(i, "chargeBase");
			// 计费基础定义为头字段
			if (chargeBase.equalsIgnoreCase("headerfield")) {
				// 被引用字段名
				String fieldName = dtLine.getString(i, "FieldName");
				if (!dtOrderH.getMetaData().constains(fieldName)) {
					String errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0178",
							"保存失败，第");
					String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0179",
							"条明细字段名'");
					String errormsg3 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0180",
							"'在运输订单头中不存在。");
					throw new CustomUserException(1, errormsg1 + (i + 1) + errormsg2 + fieldName
							+ errormsg3);
				} else {
					int userDateType = dtOrderH.getMetaData().getColumnInfo(fieldName).getDataType();
					if (userDateType != 1005) {
						String errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0181",
								"保存失败，第");
						String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0182",
								"条明细字段名'");
						String errormsg3 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0183",
								"'不是数值型字段，无法用于计算业务量。");
						throw new CustomUserException(1, errormsg1 + (i + 1) + errormsg2
								+ fieldName + errormsg3);
					}
				}
			}
			// 计费基础定义为物料明细字段
			if (chargeBase.equalsIgnoreCase("linefield")) {
				// 被引用字段名
				String fieldName = dtLine.getString(i, "FieldName");
				// Only the segment after the first dot is looked up: "t1.Weight" checks Weight,
				// "a.b.c" checks b, and a name with no dot looks up an empty string.
				String[] strarr = fieldName.split("\\.");
				String linefieldname = strarr.length > 1 ? strarr[1] : "";// 物料明细的字段名
				// 不解析t1.,而是直接在物料明细中找该字段
				if (!dtOrderL.getMetaData().constains(linefieldname)) {
					String errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0184",
							"保存失败，第");
					String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0185",
							"条明细字段名'");
					String errormsg3 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0186",
							"'在运输订单物料明细中不存在。");
					throw new CustomUserException(1, errormsg1 + (i + 1) + errormsg2 + fieldName
							+ errormsg3);
				} else {
					int userDateType = dtOrderL.getMetaData().getColumnInfo(linefieldname).getDataType();
					// This reuses the Error0181–0183 keys from the header type check, so both
					// cases show the same message text.
					if (userDateType != 1005) {
						String errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0181",
								"保存失败，第");
						String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0182",
								"条明细字段名'");
						String errormsg3 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0183",
								"'不是数值型字段，无法用于计算业务量。");
						throw new CustomUserException(1, errormsg1 + (i + 1) + errormsg2
								+ fieldName + errormsg3);
					}
				}
			}

			// 明细对应的子表必须有收费明细
			int bookmark = dtLine.getBookmark(i);
			Long poid = dtLine.getLong(i, "OID");
			String describe = "";
			dtChargeLine.beforeFirst();
			while (dtChargeLine.next()) {
				if (dtChargeLine.getState() == 3) {
					continue;// 已删除行舍弃，不参与计算。
				}
				// A row is skipped unless it is a state-1 row under this line's bookmark or its
				// POID equals this line's OID, the same match the expense-term summary uses.
				if ((dtChargeLine.getState() != 1
						|| dtChargeLine.getParentBookmark() != bookmark) && dtChargeLine.getLong("POID").compareTo(poid)!=0) {
					continue;// 若新增行其父表不匹配则不参与计算
				}

				// For example, Lower 10, Upper 20, PriceType 2, Price 300, AddPrice 15.0 and the
				// others 0 give "10-20总价300附加金额15;".
				describe += subZeroAndDot(dtChargeLine.getNumeric("LowerNumber").toString());
				describe += "-";
				describe += subZeroAndDot(dtChargeLine.getNumeric("UpperNumber").toString());
				if(dtChargeLine.getInt("PriceType") == 1) {
					describe += "单价";
				}
				else if(dtChargeLine.getInt("PriceType") == 2) {
					describe += "总价";
				}
				else if(dtChargeLine.getInt("PriceType") == 3) {
					describe += "单价（扣减下限）";
				}
				describe += subZeroAndDot(dtChargeLine.getNumeric("Price").toString());

				if(dtChargeLine.getNumeric("AddPrice").compareTo(BigDecimal.ZERO)>0) {
					describe += "附加金额"+subZeroAndDot(dtChargeLine.getNumeric("AddPrice").toString());
				}
				
				if(dtChargeLine.getNumeric("MinPrice").compareTo(BigDecimal.ZERO)>0) {
					describe += "最低金额"+subZeroAndDot(dtChargeLine.getNumeric("MinPrice").toString());
				}

				if(dtChargeLine.getNumeric("MaxPrice").compareTo(BigDecimal.ZERO)>0) {
					describe += "最高金额"+subZeroAndDot(dtChargeLine.getNumeric("MaxPrice").toString());
				}
				
				describe +=";";
			}

			// Every matched row adds at least '-' and ';', so empty text means this line has no
			// charge rows.
			if (describe.length() == 0) {
				String errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0176", "保存失败，第");
				String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0177",
						"条明细没有设置对应的计费明细。");
				throw new CustomUserException(1, errormsg1 + (i + 1) + errormsg2);
			}

			// Text over 1000 characters is truncated to its first 999 characters.
			if (describe.length() > 1000) {// 上下限加上1000字符长了，进行截断
				describe = describe.substring(0, 999);
			}
			dtLine.setString(i, "ChargeDescribe", describe);
		}

		return true;
	}

	// 去除末尾的0和小数点的处理方法
	public static String subZeroAndDot(String s) {

		// Stripping happens only when a dot sits past index 0: "2.50" becomes "2.5", "7.0" becomes
		// "7", and "70" stays "70".
		if (s.indexOf(".") > 0) {

			s = s.replaceAll("0+?$", "");// 去掉多余的0

			s = s.replaceAll("[.]$", "");// 如最后一位是.则去掉

		}

		return s;

	}

}
