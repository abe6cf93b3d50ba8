/*
 * Validates a W income-term document before it is saved. It does so only when the head Status is
 * 100 and its original Status is not "200". It requires at least one line and rejects any line
 * whose LowerNumber exceeds its UpperNumber, throwing CustomUserException with a localized message
 * that gives the 1-based row number.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

/**
 * 物流贸易条款
 */
public class LRP_PreSave_W_IncomeTerm extends BaseMidFunctionImpl {

	@Override
	public Object evalImpl(String name, DefaultContext ctx, Object[] params, IExecutor ob) throws Throwable {

		DataTable dtHead = ctx.getDocument().get("LRP_W_IncomeTerm_H");// 条款设置
		DataTable dtLine = ctx.getDocument().get("LRP_W_IncomeTerm_L");// 条款明细

		dtHead.first();
		int status = dtHead.getInt("Status");
		if (status != 100)
			// 非初始化状态不进行下面的校验
			return 1;
		Object ostatus = dtHead.getOriginalObject("Status");
		if (ostatus.toString().equals("200"))
			// 原始状态为200时不进行下面的校验
			return 1;

		/*
		 * 没有明细不允许保存
		 */
		int count = dtLine.size();
		if (count <= 0) {
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0187",
					"保存失败：计费明细列表不可为空。");
			throw new CustomUserException(1, errormsg);
		}
		/*
		 * 逐条校验明细的下限不大于上限
		 */
		for (int j = 0; j < count; j++) {
			// Every row is checked, state 3 included. Equal bounds pass, so Lower 5 with Upper 5
			// is accepted, while Lower 6 with Upper 5 on the second row reports row 2.
			if (dtLine.getNumeric(j, "LowerNumber").compareTo(dtLine.getNumeric(j, "UpperNumber")) > 0) {
				String errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0188",
						"保存失败，第");
				String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0189",
						"条计费明细中，下限不允许大于上限。");
				throw new CustomUserException(1, errormsg1 + (j + 1) + errormsg2);
			}
		}
		return true;
	}

}
