/*
 * Spreads a receivable invoice's hook amount over the shown income statement rows, settling rows
 * in order. The header amount is made pre-tax when TaxRate is above zero. Each row is then fully
 * settled until one row would overshoot. That row takes the remainder and ends the loop, and any
 * later rows keep their values.
 */
package com.vellelia.lrp_v3.mid.arap;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LRP_PostInvoiceReceiveableSave extends BaseMidFunctionImpl {

	public Object evalImpl(String funcName, DefaultContext contex, Object[] parValues, IExecutor executor)
			throws Throwable {
		Document doc = contex.getDocument();
		DataTable dtHead = doc.get("LRP_InvoiceReceiveable");
		DataTable dtStatement = doc.get("LRP_IncomeStatement_L_Show");
		BigDecimal sumStatementHookMoney = BigDecimal.ZERO;
		BigDecimal hookMoney = TypeConvertor.toBigDecimal(dtHead.getObject(0, "HookMoney"));
		BigDecimal taxRate = TypeConvertor.toBigDecimal(dtHead.getObject(0, "TaxRate"));
		BigDecimal constRate = BigDecimal.ONE;
		if (taxRate.compareTo(BigDecimal.ZERO) == 1) {
			// The result keeps HookMoney's scale and rounds half down; for example 230 at rate
			// 0.15 becomes 230 / 1.15 = 200.
			hookMoney = hookMoney.divide((constRate.add(taxRate)), RoundingMode.HALF_DOWN); // 加税率
		}
		if (dtStatement.size() > 0) {
			for (int i = 0; i < dtStatement.size(); i++) {
				BigDecimal statementMoney = dtStatement.getNumeric(i, "StatementMoney"); // 算账行.核销行金额
				// The total before this row is what the partial branch subtracts to find the
				// unused remainder.
				BigDecimal sumStatementHookMoneyPre = sumStatementHookMoney; // 赋值上一明细的累计?
				sumStatementHookMoney = sumStatementHookMoney.add(statementMoney);
				boolean flag = false;
				if (hookMoney.compareTo(sumStatementHookMoney) >= 0) { // 发票核销金额大于等于这笔算账核销行，则是完全核销交易（算账）表头
					dtStatement.setNumeric(i, "StatementHookMoney", statementMoney);
					dtStatement.setNumeric(i, "StatementUnSettleMoney", BigDecimal.ZERO);
				}
				if (hookMoney.compareTo(sumStatementHookMoney) == -1) { // 发票核销金额小于这笔算账核销金额，则是部分核销交易（算账）明细
					// With 200 over rows 150 and 80, row two gets 200 - 150 = 50 hooked and 80 -
					// 50 = 30 unsettled. If the earlier total equals the amount exactly, the next
					// row gets 0 hooked.
					BigDecimal thisStatementHookMoney = hookMoney.subtract(sumStatementHookMoneyPre);
					dtStatement.setNumeric(i, "StatementHookMoney", thisStatementHookMoney);
					dtStatement.setNumeric(i, "StatementUnSettleMoney", statementMoney.subtract(thisStatementHookMoney));
					flag = true;
				}
				if (flag) {
					break;
				}
			}
		}
		return null;
	}

}
