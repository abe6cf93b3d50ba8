/*
 * Applies a payment's PaymentMoney to the payable invoices listed on it, or reverses that
 * application. If the statement table has any rows, the call returns 0 and changes nothing.
 * Otherwise, a Status change from 100 to 200 walks the invoice rows in table order. For each row
 * it checks the database UnSettleMoney against the row, then loads, adjusts and saves the
 * LRP_InvoicePayable document named by SrcOID. A change from 200 to 100 walks the same order and
 * reverses the amounts.
 */
package com.vellelia.lrp_v3.mid.arap;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;

/**
 * Holds no fields; one evalImpl call does the whole validation and update against the context
 * document.
 */
public class LRP_PrePaymentConfirm extends BaseMidFunctionImpl{

	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] params, IExecutor executor) throws Throwable {
		Document doc = context.getDocument();
		DataTable dtHead = doc.get("LRP_Payment");
		DataTable dtInvoice = doc.get("LRP_InvoicePayable_Show");
		DataTable dtStatement = doc.get("LRP_ExpenseStm_L_Show");
		BigDecimal sumMoney = BigDecimal.ZERO;
		// sumInvoiceMoney is the running total across invoice rows for the whole call. At most one
		// of the two Status branches runs, so it starts at zero for either one.
		BigDecimal sumInvoiceMoney = BigDecimal.ZERO;
		// PaymentMoney comes from head row 0 and is the single budget shared by all invoice rows.
		BigDecimal paymentMoney = TypeConvertor.toBigDecimal(dtHead.getObject(0, "PaymentMoney"));
		// Any statement rows end the call with 0 before any invoice is read, which differs from
		// the null returned at the end.
		if(dtStatement.size()>0){
			return 0;
		}
		if(dtInvoice.size()>0){
			for (int i = 0; i < dtInvoice.size(); i++) {
				BigDecimal invoiceUnSettleMoney=TypeConvertor.toBigDecimal(dtInvoice.getObject(i, "InvoiceUnSettleMoney"));
				sumMoney = sumMoney.add(invoiceUnSettleMoney);
			}
			// Settlement runs only when the original Status is 100 and the current one is 200.
			if(TypeConvertor.toInteger(dtHead.getOriginalObject("Status")).equals(100)
					&&TypeConvertor.toInteger(dtHead.getObject("Status")).equals(200)){ //核销
				for (int i = 0; i < dtInvoice.size(); i++) {
					Long invoiceOID = dtInvoice.getLong(i, "SrcOID");
					BigDecimal invoiceUnSettleMoney = dtInvoice.getNumeric(i,"InvoiceUnSettleMoney");
					// The invoice's current UnSettleMoney in the database must match the row
					// value; a mismatch throws with the 1-based invoice row number before that
					// invoice is saved.
					String unSettleMoneysql = "SELECT UnSettleMoney FROM LRP_InvoicePayable h WHERE OID = ?";
					DataTable dtSettleMoney = null;
					try {
						dtSettleMoney = context.getDBManager().execPrepareQuery(unSettleMoneysql,invoiceOID);
					} catch (Throwable e) {
						throw e;
					}
					BigDecimal orgUnSettleMoney= dtSettleMoney.getNumeric(0, "UnSettleMoney");
					if(orgUnSettleMoney.compareTo(invoiceUnSettleMoney)!=0){
						String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0141", "发票信息第");
						String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0142", "条明细所引用的发票已被核销或部分核销，请重新引用！");
						throw new CustomUserException(1, errormsg1+(i+1)+errormsg2);
					}
					DefaultContext newContext = new DefaultContext(context);
					LoadData load = new LoadData("LRP_InvoicePayable", invoiceOID);

					Document invoiceDoc = load.load(newContext, null);
					DataTable invoiceHead = invoiceDoc.get("LRP_InvoicePayable");
					BigDecimal hookMoney = invoiceHead.getNumeric(0, "HookMoney");
					BigDecimal unSettleMoney= invoiceHead.getNumeric(0, "UnSettleMoney");
					
					// For example, PaymentMoney 100 with rows of 30, 50 and 40: running sums 30
					// and 80 are fully hooked with HookStatus 2. The third row gives 120 > 100, so
					// only 100 − 80 = 20 is hooked, with HookStatus 1, and the walk stops.
					BigDecimal sumInvoiceMoneyPre = sumInvoiceMoney;
					sumInvoiceMoney = sumInvoiceMoney.add(invoiceUnSettleMoney);
					boolean flag=false;
					if(paymentMoney.compareTo(sumInvoiceMoney)>=0){
						invoiceHead.setNumeric("HookMoney", hookMoney.add(invoiceUnSettleMoney));
						invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.subtract(invoiceUnSettleMoney));
						invoiceHead.setInt(0 ,"HookStatus", 2);
					}

					if(paymentMoney.compareTo(sumInvoiceMoney)==-1){
						BigDecimal thisInvoiceHookMoney =paymentMoney.subtract(sumInvoiceMoneyPre) ;
						invoiceHead.setNumeric("HookMoney", hookMoney.add(thisInvoiceHookMoney));
						invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.subtract(thisInvoiceHookMoney));
						invoiceHead.setInt(0 ,"HookStatus", 1);
						flag=true;
					}
					SaveData saInvoice = new SaveData("LRP_InvoicePayable",null,invoiceDoc);
					saInvoice.save(newContext);
					// The walk stops after a partial hook or an exact match, so the remaining rows
					// keep their amounts.
					if(flag || paymentMoney.compareTo(sumInvoiceMoney) == 0){
						break;
					}
				}
			}
			// Cancellation runs when Status changes from 200 to 100. It subtracts the same per-row
			// amounts from HookMoney and adds them back to UnSettleMoney, without the database
			// check.
			if(TypeConvertor.toInteger(dtHead.getOriginalObject("Status")).equals(200)
					&&TypeConvertor.toInteger(dtHead.getObject("Status")).equals(100)) { //取消核销
				for (int i = 0; i < dtInvoice.size(); i++) {
					Long invoiceOID = dtInvoice.getLong(i, "SrcOID");
					BigDecimal invoiceMoney= dtInvoice.getNumeric(i, "InvoiceSumMoney");
					BigDecimal invoiceUnSettleMoney = dtInvoice.getNumeric(i, "InvoiceUnSettleMoney");
					DefaultContext newContext = new DefaultContext(context);
					LoadData load = new LoadData("LRP_InvoicePayable", invoiceOID);

					Document invoiceDoc = load.load(newContext, null);
					DataTable invoiceHead = invoiceDoc.get("LRP_InvoicePayable");
					BigDecimal hookMoney = invoiceHead.getNumeric(0, "HookMoney");
					BigDecimal unSettleMoney= invoiceHead.getNumeric(0, "UnSettleMoney");
					
					BigDecimal sumInvoiceMoneyPre = sumInvoiceMoney;
					sumInvoiceMoney = sumInvoiceMoney.add(invoiceUnSettleMoney);
					boolean flag=false;
					if(paymentMoney.compareTo(sumInvoiceMoney)>=0){								
						invoiceHead.setNumeric("HookMoney", hookMoney.subtract(invoiceUnSettleMoney));
						invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.add(invoiceUnSettleMoney));
						// HookStatus returns to 0 only when the restored UnSettleMoney equals the
						// row's InvoiceSumMoney; otherwise it stays 1.
						if(unSettleMoney.add(invoiceUnSettleMoney).compareTo(invoiceMoney)==0)
							invoiceHead.setInt(0 ,"HookStatus", 0);
						else
							invoiceHead.setInt(0 ,"HookStatus", 1);
					}

					// A partial row reverses only PaymentMoney minus the earlier running total,
					// matching what settlement hooked. The status then follows the same
					// full-amount rule.
					if(paymentMoney.compareTo(sumInvoiceMoney)==-1){
						BigDecimal thisInvoiceHookMoney = paymentMoney.subtract(sumInvoiceMoneyPre);
						invoiceHead.setNumeric("HookMoney", hookMoney.subtract(thisInvoiceHookMoney));
						invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.add(thisInvoiceHookMoney));
						invoiceHead.setInt(0 ,"HookStatus", 1);
						
						if(unSettleMoney.add(thisInvoiceHookMoney).compareTo(invoiceMoney)==0) 
							invoiceHead.setInt(0 ,"HookStatus", 0);
						else
							invoiceHead.setInt(0 ,"HookStatus", 1);
						flag=true;
					}
					SaveData saInvoice = new SaveData("LRP_InvoicePayable",null,invoiceDoc);
					saInvoice.save(newContext);
					if(flag || paymentMoney.compareTo(sumInvoiceMoney) == 0){
						break;
					}
				}
			}
		}
		// Reached whenever the statement table is empty and nothing threw, including when no
		// Status transition matched.
		return null;
	}

}
